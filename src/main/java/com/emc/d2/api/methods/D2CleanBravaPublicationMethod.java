/*
 * Cleans the Brava publication cache by deleting publications both from the remote publication
 * service and from the brava_publication records in the repository. Records are read oldest last
 * access first, and their publication_storage_size values are summed once. A record is removed if
 * its source document cannot be loaded, or if the document was modified after the publication
 * date. It is also removed while usage is above the threshold percentage and the space freed so
 * far is below the deletion target. One OTDS access token is fetched per run and reused for every
 * DELETE request.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.OTDSAccessTokenUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.utils.QueryUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2CleanBravaPublicationMethod implements ID2Method
{

    private static final Logger LOG = C6Logger.getAPILogger(D2CleanBravaPublicationMethod.class.getName());

    // OTDS Object Parameters
    /** this variable stores the otds_service_url in OTDS */
    public static final String OTDS_SERVICE_URL = "-otds_service_url";

    /** this variable stores the otds_grant_type in OTDS */
    public static final String OTDS_GRANT_TYPE  = "-otds_grant_type";

    /** this variable stores the otds_client_id in OTDS */
    public static final String OTDS_CLIENT_ID   = "-otds_client_id";

    /** this variable stores the otds_user_name in OTDS */
    public static final String OTDS_USER_NAME   = "-otds_user_name";

    /** this variable stores the otds_password in OTDS */
    public static final String OTDS_PASSWORD        = "-otds_password";

    /** this variable stores the otds_client_secret in OTDS */
    public static final String OTDS_CLIENT_SECRET   = "-otds_client_secret";

    /** this variable stores the otds_token_scope in OTDS */
    public static final String OTDS_TOKEN_SCOPE = "-otds_token_scope";

    // BRAVA_PUBLICATION object parameters
    /** this variable stores the brava_publication_service_url */
    public static final String BRAVA_PUBLICATION_SERVICE_URL    = "-brava_publication_service_url";

    /** this variable stores the brava_publication_cache_size */
    public static final String BRAVA_PUBLICATION_CACHE_SIZE     = "-brava_publication_cache_size";

    /** this variable stores the percentage of max cache threshold to process */
    public static final String BRAVA_PUBLICATION_CACHE_SIZE_THRESHOLD   = "-brava_publication_cache_size_threshold_percentage";

    /** this variable stores the percentage of max cache to delete */
    public static final String BRAVA_PUBLICATION_CACHE_DELETION_LIMIT   = "-brava_publication_cache_deletion_limit_percentage";

    /** DQL to retrieve all the records in the brava_publication object */
    private static final String SELECT_ALL_RECORDS_QUERY = "select * from brava_publication order by last_access_date asc;";

    /**
     * Ignores the job and locale and always returns null; the work and its status code stay in the
     * two-argument overload.
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
        execute(session, argumentParser);
        return null;
    }

    /**
     * Returns 0 at once when no service URL is configured, so OTDS and the repository are never
     * contacted in that case; otherwise it returns 0 after the loop unless an exception escapes.
     */
    public int execute(IDfSession session, ArgumentParser argumentParser) throws Exception {

        String bravaPublicationServiceUrl  = argumentParser.getStringArgument(BRAVA_PUBLICATION_SERVICE_URL);

        // Skip job computation when bravaPublicationServiceUrl not deployed
        if(null == bravaPublicationServiceUrl || "".equals(bravaPublicationServiceUrl)) {
            return 0; 
        }

        // Long.parseLong throws NumberFormatException when the cache size argument is missing or
        // not numeric, which ends the run before any deletion.
        Long configuredTotalCacheSize   = Long.parseLong(argumentParser.getStringArgument(BRAVA_PUBLICATION_CACHE_SIZE));
        String otdsServiceUrl           = argumentParser.getStringArgument(OTDS_SERVICE_URL);
        String otdsClientId             = argumentParser.getStringArgument(OTDS_CLIENT_ID);
        String otdsUserName             = argumentParser.getStringArgument(OTDS_USER_NAME);
        String otdsPassword             = argumentParser.getStringArgument(OTDS_PASSWORD);
        String otdsClientSecret         = argumentParser.getStringArgument(OTDS_CLIENT_SECRET);
        // The grant type and scope are fixed here, so the OTDS_GRANT_TYPE and OTDS_TOKEN_SCOPE
        // argument names are not read by this method.
        String otdsGrantType            = "password";
        String otdsTokenScope           = "create_publications delete_publications view_publications";
        // Falls back to 90 percent for the threshold and 25 percent for the deletion target when
        // these arguments are absent.
        int maxCacheSizeThresholdToProcessCleanupPercentage = argumentParser.getIntArgument(BRAVA_PUBLICATION_CACHE_SIZE_THRESHOLD, 90);
        int cacheSizeToCleanupPercentage                    = argumentParser.getIntArgument(BRAVA_PUBLICATION_CACHE_DELETION_LIMIT, 25);

        OTDSAccessTokenUtil.OTDSAccessTokenInput otdsAccessTokenInput   = new OTDSAccessTokenUtil.OTDSAccessTokenInput(otdsGrantType, otdsClientId, otdsUserName, otdsPassword,
                                                                            otdsClientSecret, otdsTokenScope);
        String otdsAccessToken      = OTDSAccessTokenUtil.getAccessToken(otdsServiceUrl, otdsAccessTokenInput);
        // Ascending last_access_date order means the size-based cutoff removes the least recently
        // accessed publications first.
        IDfTypedObject[] bravaPublications  = QueryUtils.getAllQueryResults(SELECT_ALL_RECORDS_QUERY, session);
        // Computed once and never reduced inside the loop, so the threshold test gives the same
        // answer for every record; only cacheSizeAlreadyCleared limits the size-based deletions.
        Long totalConsumedCacheSize = calculateTotalCacheSize(bravaPublications);

        LOG.debug("Important job params are: " + "maxCacheSizeThresholdToProcessCleanupPercentage : " + maxCacheSizeThresholdToProcessCleanupPercentage
                            + " cacheSizeToCleanupPercentage : " + cacheSizeToCleanupPercentage + " configuredTotalCacheSize : " + configuredTotalCacheSize
                            + " total number of brava_publication records: " + bravaPublications.length 
                            + " Got total Consumed Cache Size: " + totalConsumedCacheSize);

        /* Variable to know total cache size cleared by one cycle of this job*/
        Long cacheSizeAlreadyCleared    = 0L;
        int countOfDeletedRecords       = 0;
        // Integer division truncates, for example a configured size of 1000 at 25 percent gives
        // 250, and 1003 at 25 percent gives 250 as well.
        Long cacheSizeToClear           = (configuredTotalCacheSize * cacheSizeToCleanupPercentage)/100L;

        // Only logs; whether each record is deleted is decided again inside the loop.
        if (hasReachedMaximumCacheSizeThreshold(configuredTotalCacheSize, maxCacheSizeThresholdToProcessCleanupPercentage, totalConsumedCacheSize)) {
            LOG.info("More than " + maxCacheSizeThresholdToProcessCleanupPercentage + "% of cache size is consumed: Total Consumed is" + totalConsumedCacheSize
                            + " and total available is " + configuredTotalCacheSize + ". Performinmg deleteion now..");
        }

        for (IDfTypedObject bravaPublication : bravaPublications) {
            String documentId       = bravaPublication.getString("source_object_id");
            String publicationId    = bravaPublication.getString("publication_id");
            String rObjectId        = bravaPublication.getString("r_object_id");
            Long publicationStorageSize = bravaPublication.getLong("publication_storage_size");
            IDfTime publicationCreationDate = bravaPublication.getTime("publication_date");
            IDfTime documentModifiedDate    = null;

            IDfSysObject document   = null;
            try {
                // A DfException here leaves document null, which on its own makes the record
                // eligible for deletion.
                document        = (IDfSysObject) session.getObject(new DfId(documentId)); 
                documentModifiedDate  = document.getModifyDate();
            } catch (DfException ex) {
                LOG.info("Not able to get the document with documentID, Publication will be deleted: " + documentId);
            }

            // Logging only; the same modified-after-publication test is repeated in
            // doesPublicationCacheDeletionRequired.
            if (document != null && (document.getModifyDate() != null 
                            && document.getModifyDate().compareTo(publicationCreationDate) > 0)){
                LOG.debug("The document publication with documentID has become invalid since updated later, Publication will be deleted: " + documentId
                                    + " Publication Creation Date: " + publicationCreationDate + " Document modification date : " + documentModifiedDate);
            }

            if (doesPublicationCacheDeletionRequired(configuredTotalCacheSize, maxCacheSizeThresholdToProcessCleanupPercentage, totalConsumedCacheSize, 
                        cacheSizeAlreadyCleared, cacheSizeToClear, document, publicationCreationDate)) {

                // The remote delete runs before the repository record is destroyed, so a 5xx
                // RuntimeException stops the loop and leaves this record and all later ones in
                // place. Other non-success codes are only logged, and the record is still
                // destroyed.
                deleteBravaPublication(bravaPublicationServiceUrl, otdsAccessToken, publicationId);

                // Reloads the brava_publication row itself by r_object_id and destroys it, which
                // removes it from future runs.
                IDfSysObject iDfSysObject   = (IDfSysObject) session.getObject(new DfId(rObjectId));
                iDfSysObject.destroy();
                countOfDeletedRecords++;
                // The check happens before this addition, so the target can be overshot: with a
                // target of 250 and sizes 100, 100, 100, three records are deleted and 300 is
                // freed.
                cacheSizeAlreadyCleared = cacheSizeAlreadyCleared + publicationStorageSize;

                LOG.debug("Deleted cache for documentID: " + documentId
                                    + " with cache size " + publicationStorageSize + ". Publication creation date : " + publicationCreationDate
                                    + "Document modification date : " + documentModifiedDate);
            }
        }

        LOG.info("Total Number of Deleted Records : " + countOfDeletedRecords);
        return 0;
    }

    /**
     * Returns true in three cases: usage is over the threshold and less than cacheSizeToClear has
     * been freed; the document could not be loaded; or the document's modify date is later than
     * the publication date.
     */
    private boolean doesPublicationCacheDeletionRequired(Long configuredTotalCacheSize, int maxCacheSizeThresholdToProcessCleanupPercentage, 
                    Long totalConsumedCacheSize, Long cacheSizeAlreadyCleared, Long cacheSizeToClear, IDfSysObject document, 
                    IDfTime publicationCreationDate) throws DfException {

        return (((hasReachedMaximumCacheSizeThreshold(configuredTotalCacheSize, maxCacheSizeThresholdToProcessCleanupPercentage, totalConsumedCacheSize))
                                    && (cacheSizeAlreadyCleared < cacheSizeToClear)) 
                                || document == null || (document.getModifyDate() != null 
                                        && document.getModifyDate().compareTo(publicationCreationDate) > 0));
    }

    /**
     * Strictly greater than: with 1000 configured and 90 percent, the limit is 900, so 901
     * consumed returns true and 900 returns false.
     */
    private boolean hasReachedMaximumCacheSizeThreshold(Long configuredTotalCacheSize, int maxCacheSizeThresholdToProcessCleanupPercentage,
                    Long totalConsumedCacheSize) {

        return (totalConsumedCacheSize > (maxCacheSizeThresholdToProcessCleanupPercentage * configuredTotalCacheSize)/100L);
    }


    /**
     * Sends DELETE to the service URL followed by /publication/api/v1/publications/ and the
     * publication id, with the OTDS token as a Bearer header.
     */
    private static void deleteBravaPublication(String bravaPublicationServiceUrl, String bearerToken, String publicationId) 
                    throws ProtocolException, MalformedURLException, IOException {

        HttpURLConnection httpURLConnection   = null;
        try {
            StringBuilder bravaPublicationDeleteUrl = new StringBuilder(bravaPublicationServiceUrl);
            bravaPublicationDeleteUrl.append("/publication/api/v1/publications/").append(publicationId);

            URL url                 = new URL(bravaPublicationDeleteUrl.toString());
            httpURLConnection       = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("DELETE");
            httpURLConnection.setRequestProperty("Authorization", "Bearer "+bearerToken);

            // getResponseCode sends the request and waits for the response status.
            int HttpResult          = httpURLConnection.getResponseCode();
            // 200, 202 and 204 count as success.
            if(HttpResult != HttpURLConnection.HTTP_NO_CONTENT && HttpResult != HttpURLConnection.HTTP_ACCEPTED && HttpResult != HttpURLConnection.HTTP_OK) {
                // Only 500, 502, 503 and 504 throw; any other failure status, such as 404, is
                // logged and the caller goes on to destroy the repository record.
                if(HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR || HttpResult == HttpURLConnection.HTTP_UNAVAILABLE || HttpResult == HttpURLConnection.HTTP_BAD_GATEWAY || HttpResult == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    LOG.error("ERROR : Brava! Assest service publication not deleted due to : "+httpURLConnection.getResponseMessage() );
                    throw new RuntimeException("Error : "+httpURLConnection.getResponseMessage());
                } else {
                    LOG.error("ERROR : Brava! Assest service publication not deleted due to : "+httpURLConnection.getResponseMessage() );
                }
            } else {
                LOG.debug("Deleted brava publicastion from asset service");
            }
        } finally {
            // Disconnects in finally, so the connection is released even when a 5xx status throws.
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Sums publication_storage_size across every record; an empty array gives 0.
     */
    private Long calculateTotalCacheSize(IDfTypedObject[] bravaPublications) throws DfException {
        long totalCacheSize = 0L; 
        for (IDfTypedObject bravaPublication : bravaPublications) {
            Long cacheSize  = bravaPublication.getLong("publication_storage_size");
            totalCacheSize  += cacheSize;
        }
        return totalCacheSize;
    }
}
