/*
 * Uploads content into repository objects, checks in new versions with properties, and runs
 * naming, linking and ACL configuration over batches of documents through DFC. setFile and checkin
 * follow the same path: check the object out if it is not already, commit any open transaction,
 * build a checkin operation (with an inbound package, ACS/BOCS transfer preferences and a
 * D2ContentMover when content travels through BOCS), execute it, then cancel in a finally block
 * only a checkout they took themselves. A failed execute goes to handleCheckinOperationFailure,
 * which always throws. Two static values are shared by all callers: the client host name, computed
 * once at class load, and a server URL that getNormalizedURL uses to rewrite URLs. getDfValue and
 * getDataValue map plain Java values onto DFC value types for attribute writes.
 */
package com.emc.common.dctm.contents;

import com.documentum.com.DfClientX;
import com.documentum.com.IDfClientX;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.common.DfBasicAttributes;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfProperties;
import com.documentum.fc.common.IDfValue;
import com.documentum.operations.IDfCheckinNode;
import com.documentum.operations.IDfCheckinOperation;
import com.documentum.operations.IDfOperationError;
import com.documentum.operations.contentpackage.IDfCheckinPackage;
import com.documentum.operations.contentpackage.IDfCheckinPackageItem;
import com.documentum.operations.contentpackage.IDfClientServerFile;
import com.documentum.operations.contentpackage.IDfContentPackageFactory;
import com.documentum.operations.contentpackage.IDfDataValue;
import com.documentum.operations.contentpackage.IDfInboundRemoteClientFile;
import com.documentum.operations.contentpackage.impl.DfDataValue;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.IDfAdminSysObject;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.massupdate.ID2cMassCreateQueue;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2fs.dctm.api.services.checkin.D2CheckinProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2DfcUtil {

    private final static Logger LOG = LoggerFactory.getLogger(D2DfcUtil.class.getName());

    // Server base URL
    private static URL s_serverUrl;

    // Get the hostname of the client
    private static String s_hostname = initHostName();

    /**
     * Upper bound on attempts in the ACL retry loop of postProcessFile. With 5, attempts 1 to 5
     * run, and a version mismatch or cannot-save error on attempt 5 is rethrown.
     */
    public static final int MISMATCH_RETRY_MAX = 5;
    
    /**
     * Static helpers only; the private constructor stops instantiation.
     */
    private D2DfcUtil() {
    }
    
    /**
     * Replaces the content of sysObject with uploadFile in formatName on the same version, through
     * an inbound checkin package and a content mover. uploadFileName chooses the client file name
     * sent to the server. When a GET_BOCS_UPLOAD_URL_ONLY mover has produced an upload URL, the
     * method throws D2ContentMoverGetBocsUploadUrlSuccessful instead of returning.
     */
    public static void setFile(IDfSysObject sysObject, File uploadFile, long fileLength, String formatName,
            String location, boolean asynchronous, D2ContentMover contentMover, String uploadFileName) throws DfException {

        IDfSession session = sysObject.getSession();

        // Records whether this call took the lock. The finally block then cancels only a checkout
        // made here and leaves a caller's existing checkout in place.
        boolean checkout = false;
        try
        {
            if (!sysObject.isCheckedOut()) {
                sysObject.checkout();

                IDfSessionManager sessionManager = session.getSessionManager();
                // Any transaction open on the session manager and then on the session is committed
                // right after checkout, so the checkin operation starts with no open transaction.
                if (sessionManager.isTransactionActive()) {
                    sessionManager.commitTransaction();
                }

                if (session.isTransactionActive()) {
                    session.commitTrans();
                }

                checkout = true;
            }

            IDfClientX clientX = new DfClientX();

            IDfCheckinOperation checkinOperation = clientX.getCheckinOperation();
            // SAME_VERSION writes the content into the current version instead of creating a new
            // one.
            checkinOperation.setCheckinVersion(IDfCheckinOperation.SAME_VERSION);
            checkinOperation.disableRegistryUpdates(true);

            IDfAcsTransferPreferences transferPreferences = clientX.getAcsTransferPreferences();
            transferPreferences.preferAcsTransfer(true);
            transferPreferences.allowBocsTransfer(true);
            // BOCS synchronous mode and the client network location are set only when a non-empty
            // location is given. Otherwise the defaults of the preferences object remain.
            if ((location != null) && (location.length() != 0)) {
                transferPreferences.setSynchronousBocsTransfer(!asynchronous);
                transferPreferences.setClientNetworkLocationId(location);
            }
            checkinOperation.setAcsTransferPreferences(transferPreferences);

            checkinOperation.setSession(session);
            checkinOperation.setKeepLocalFile(true);

            IDfContentPackageFactory contentPackageFactory = clientX.getContentPackageFactory();

            IDfCheckinPackage checkinPackage = contentPackageFactory.newCheckinPackage();
            checkinPackage.setAcsTransferPreferences(checkinOperation.getAcsTransferPreferences());
            // Without a caller-supplied mover, a FULL-mode mover is built. Compression is on only
            // for a synchronous upload of a format that D2BocsUtil reports as compressed, so
            // asynchronous=true always gives false. An unknown format name gives a null format and
            // also false.
            if (contentMover == null) {
                IDfFormat format = session.getFormat(formatName);
                boolean compression = (!asynchronous) && (format != null) && (D2BocsUtil.isCompressedFormat(format));
                LOG.debug("Compression upload : {}", compression);
                checkinPackage.setContentMover(
                        new D2ContentMover(uploadFile, compression, D2ContentMover.ContentMoverMode.FULL));
            } else {
                checkinPackage.setContentMover(contentMover);
            }

            String fileName = uploadFile.toString();
            IDfClientServerFile csFile = contentPackageFactory.newClientServerFile();

            // The pattern matches a drive-letter path such as C:\docs\a.txt. For such a name the
            // local uploadFile path is sent. Any other name, for example /tmp/a.txt, is sent as
            // uploadFileName itself.
            if (!uploadFileName.matches("^[a-zA-Z]:\\\\.*")) {
                fileName = uploadFileName; // For Linux file
                LOG.debug("Linux File " + fileName);
            } else {
                LOG.debug("Windows File " + fileName);
            }

            // The remote file describes the client-side file by name, host and length; it is
            // wrapped in the client/server file that is attached to the package item.
            IDfInboundRemoteClientFile remoteFile = contentPackageFactory.newInboundRemoteClientFile(fileName);

            String computerName = s_hostname;
            LOG.debug("Computer name : {}", computerName);

            // Set client hostname and file length
            remoteFile.setClientHostName(computerName);
            remoteFile.setLength(fileLength);
            remoteFile.setIsDirectory(false);

            csFile.setClientFile(remoteFile);

            // The package item targets the existing object id. Its format is set to formatName, so
            // the upload replaces the content in that format.
            IDfCheckinPackageItem checkinPackageItem = checkinPackage.add(sysObject.getObjectId());
            checkinPackageItem.setXMLApplicationName("Ignore");
            checkinPackageItem.setFile(csFile);
            checkinPackageItem.setFormat(formatName);

            // preProcess runs before the package is added to the operation, and postProcess runs
            // only after execute succeeds, because a failure always ends in a throw first.
            DfcInboundPackageProcessor inboundPackageProcessor = new DfcInboundPackageProcessor(checkinPackage,
                    checkinOperation);
            inboundPackageProcessor.preProcess();

            // Add the Inbound Package into the Checkin Operation
            checkinOperation.add(checkinPackage);

            // execute returns false on failure. In GET_BOCS_UPLOAD_URL_ONLY mode with a non-empty
            // upload URL, that outcome is reported as D2ContentMoverGetBocsUploadUrlSuccessful,
            // and the collected operation errors are neither logged nor thrown.
            if (!checkinOperation.execute()) {
                if ((contentMover != null)
                        && (contentMover.getMode() == D2ContentMover.ContentMoverMode.GET_BOCS_UPLOAD_URL_ONLY)
                        && (StringUtils.isNotEmpty(contentMover.getBocsUploadUrl()))) {
                    throw new D2ContentMoverGetBocsUploadUrlSuccessful();
                }
                handleCheckinOperationFailure(checkinOperation);
            }
            inboundPackageProcessor.postProcess();
        } finally {
            // Runs after a normal return and after any throw, including the marker exception, so a
            // checkout taken here never outlives the call.
            if (checkout) {
                sysObject.cancelCheckout();
            }
        }
    }

    /**
     * Checks in sysObject with the given properties, log entry, version policy and labels, and
     * returns the new object id read from the checkin node. With useBocs, content and attributes
     * go through an inbound package; without it, the object is added to the operation directly and
     * attributes go into the node's persistent properties. uploadFile and formatName may be null,
     * giving a properties-only checkin. properties must not be null because getProperties is
     * called on it.
     */
    public static IDfId checkin(IDfSysObject sysObject, File uploadFile, long fileLength, String formatName,
            IDfProperties properties, String logEntry, D2CheckinProfile.CheckinVersion checkinVersion,
            boolean retainLock, boolean keepSymbolicLabel, boolean makeCurrent, String location,
            boolean asynchronous, boolean useBocs, D2ContentMover contentMover) throws DfException {

        IDfSession session = sysObject.getSession();

        IDfId newId = null;
        
        boolean checkout = false;

        LOG.debug("---------- sysObject.getObjectId() parameter : {}", sysObject.getObjectId());
        LOG.debug("---------- File uploadFile parameter         : {}", uploadFile);
        LOG.debug("---------- File fileLength parameter         : {}", fileLength);

        try {
            if (!sysObject.isCheckedOut()) {
                sysObject.checkout();

                IDfSessionManager sessionManager = session.getSessionManager();
                if (sessionManager.isTransactionActive()) {
                    sessionManager.commitTransaction();
                }

                if (session.isTransactionActive()) {
                    session.commitTrans();
                }

                checkout = true;
            }

            IDfClientX clientX = new DfClientX();

            IDfCheckinOperation checkinOperation = clientX.getCheckinOperation();
            checkinOperation.setCheckinVersion(checkinVersion.getIntValue());
            checkinOperation.setRetainLock(retainLock);
            checkinOperation.disableRegistryUpdates(true);

            // The log entry is set on the object itself, not on the checkin node, before the
            // operation is built.
            sysObject.setLogEntry(logEntry);

            // Comma-joined symbolic labels carried onto the checked-in object. An empty string
            // means none.
            String addMarkVersions = "";

            // Get the other symbolic label of the document
            if (keepSymbolicLabel) {
                // Internal labels _NEW_, NOT_CURRENT_D2 and _VD_ are dropped before joining. For
                // example, labels [_NEW_, Approved, Draft] give "Approved,Draft".
                List<String> symbolicVersions = DfObjectUtil.getSymbolicVersionLabels(sysObject);
                symbolicVersions.remove("_NEW_");
                symbolicVersions.remove("NOT_CURRENT_D2");
                symbolicVersions.remove("_VD_");
                if (symbolicVersions.size() > 0) {
                    addMarkVersions = ArrayUtil.join(symbolicVersions, ',');
                }
            }

            StringBuilder versionLabels = new StringBuilder();
            // For a new version, the label list always starts with CURRENT or NOT_CURRENT_D2,
            // followed by the kept labels. For example, makeCurrent=false with "Approved" gives
            // "NOT_CURRENT_D2,Approved".
            if (!checkinVersion.equals(D2CheckinProfile.CheckinVersion.SAME_VERSION)) {
                if (makeCurrent) {
                    versionLabels.append("CURRENT");
                } else {
                    versionLabels.append("NOT_CURRENT_D2");
                }
                if (addMarkVersions.length() > 0) {
                    if (versionLabels.length() > 0) {
                        versionLabels.append(',');
                    }
                    versionLabels.append(addMarkVersions);
                }
            } else {
                // For a same-version checkin, CURRENT is added only when makeCurrent is true, and
                // an existing NOT_CURRENT_D2 mark is then removed from the object. With
                // makeCurrent false and no kept labels, the string stays empty and
                // setVersionLabels is skipped later.
                if (makeCurrent) {
                    versionLabels.append("CURRENT");

                    if (DfObjectUtil.getSymbolicVersionLabels(sysObject).contains("NOT_CURRENT_D2")) {
                        sysObject.unmark("NOT_CURRENT_D2");
                    }
                }
                if (addMarkVersions.length() > 0) {
                    if (versionLabels.length() > 0) {
                        versionLabels.append(',');
                    }
                    versionLabels.append(addMarkVersions);
                }
            }

            // BOCS path: the object id goes into a checkin package, so attributes, content and
            // transfer preferences travel with the package item rather than the object.
            if (useBocs) {
                IDfAcsTransferPreferences transferPreferences = clientX.getAcsTransferPreferences();
                transferPreferences.preferAcsTransfer(true);
                transferPreferences.allowBocsTransfer(true);
                if ((location != null) && (location.length() != 0)) {
                    transferPreferences.setSynchronousBocsTransfer(!asynchronous);
                    transferPreferences.setClientNetworkLocationId(location);
                }
                checkinOperation.setAcsTransferPreferences(transferPreferences);

                checkinOperation.setSession(session);
                checkinOperation.setKeepLocalFile(true);

                IDfContentPackageFactory contentPackageFactory = clientX.getContentPackageFactory();

                IDfCheckinPackage checkinPackage = contentPackageFactory.newCheckinPackage();
                checkinPackage.setAcsTransferPreferences(checkinOperation.getAcsTransferPreferences());

                // Set property
                IDfCheckinPackageItem checkinPackageItem = checkinPackage.add(sysObject.getObjectId());

                // Each property is written onto the package item. An IDfList value replaces the
                // whole repeating attribute with converted elements; any other value sets a single
                // value through getDataValue.
                IDfList listAttrNames = properties.getProperties();
                for (int i = 0; i < listAttrNames.getCount(); i++) {
                    String attrName = (String) listAttrNames.get(i);
                    Object attrValue = properties.get(attrName);
                    LOG.debug("Checkin with property : {} = {}", attrName, attrValue);
                    if (attrValue instanceof IDfList) {
                        IDfList list = (IDfList) attrValue;
                        checkinPackageItem.replaceRepeatingAttrValues(attrName, getListDataValue(list));
                    } else {
                        checkinPackageItem.setAttrValue(attrName, getDataValue(attrValue));
                    }
                }

                checkinPackageItem.setXMLApplicationName("Ignore");

                // Set content ?
                if (uploadFile != null) {
                    if (contentMover == null) {
                        IDfFormat format = null;
                        // formatName may be null on this path; the format then stays null and
                        // compression is off.
                        if (formatName != null) {
                            format = session.getFormat(formatName);
                        }
                        boolean compression = (!asynchronous) && (format != null)
                                && (D2BocsUtil.isCompressedFormat(format));
                        LOG.debug("Format : {}", formatName != null ? formatName : "null");
                        LOG.debug("Compression upload : {}", compression);
                        checkinPackage.setContentMover(
                                new D2ContentMover(uploadFile, compression, D2ContentMover.ContentMoverMode.FULL));
                    } else {
                        checkinPackage.setContentMover(contentMover);
                    }

                    IDfClientServerFile csFile = contentPackageFactory.newClientServerFile();
                    // Unlike setFile, the remote file name here is always the path of uploadFile.
                    IDfInboundRemoteClientFile remoteFile = contentPackageFactory
                            .newInboundRemoteClientFile(uploadFile.toString());

                    String computerName = s_hostname;
                    LOG.debug("Computer name : {}", computerName);

                    // Set client hostname and file length
                    remoteFile.setClientHostName(computerName);
                    remoteFile.setLength(fileLength);
                    remoteFile.setIsDirectory(false);

                    csFile.setClientFile(remoteFile);

                    checkinPackageItem.setFile(csFile);
                    checkinPackageItem.setFormat(formatName);
                }

                DfcInboundPackageProcessor inboundPackageProcessor = new DfcInboundPackageProcessor(checkinPackage,
                        checkinOperation);
                inboundPackageProcessor.preProcess();

                // Add the Inbound Package into the Checkin Operation
                IDfCheckinNode checkinNode = checkinOperation.add(checkinPackage);
                // OLE link processing is off and the XML application name is "Ignore" on both the
                // item and the node.
                checkinNode.enableOLELinksProcessing(false);
                checkinNode.setXMLApplicationName("Ignore");

                // Labels are set only when non-empty, so the operation's default labelling applies
                // otherwise.
                if (versionLabels.length() > 0) {
                    checkinNode.setVersionLabels(versionLabels.toString());
                }

                // Same rule as in setFile: a mover that only fetched a BOCS upload URL ends the
                // call with the marker exception instead of an operation error.
                if (!checkinOperation.execute()) {
                    if ((contentMover != null)
                            && (contentMover.getMode() == D2ContentMover.ContentMoverMode.GET_BOCS_UPLOAD_URL_ONLY)
                            && (StringUtils.isNotEmpty(contentMover.getBocsUploadUrl()))) {
                        throw new D2ContentMoverGetBocsUploadUrlSuccessful();
                    }
                    handleCheckinOperationFailure(checkinOperation);
                }
                inboundPackageProcessor.postProcess();

                // The new object id is read from the node only after a successful execute, because
                // every failure ends in a throw.
                newId = checkinNode.getNewObjectId();
            } else {
                // Direct path: the object itself is added to the operation, and attributes go into
                // the node's persistent properties by value type.
                IDfCheckinNode checkinNode = checkinOperation.add(sysObject);
                checkinNode.enableOLELinksProcessing(false);

                IDfList listAttrNames = properties.getProperties();

                IDfProperties props = checkinNode.getPersistentProperties();

                for (int i = 0; i < listAttrNames.getCount(); i++) {
                    String attrName = (String) listAttrNames.get(i);
                    Object attrValue = properties.get(attrName);
                    LOG.debug("Checkin with property : {} = {}", attrName, attrValue);
                    if (attrValue instanceof IDfList) {
                        // Repeating values are written only when the property container is a
                        // DfBasicAttributes; otherwise the list value is not written.
                        if (props instanceof DfBasicAttributes) {
                            ((DfBasicAttributes) props).setRepeatingValues(attrName,
                                    getListDfValue((IDfList) attrValue));
                        }
                    } else if (attrValue instanceof DfTime) {
                        DfTime castValue = (DfTime) attrValue;
                        props.putTime(attrName, castValue);
                    } else if (attrValue instanceof Boolean) {
                        Boolean castValue = (Boolean) attrValue;
                        props.putBoolean(attrName, castValue);
                    } else if (attrValue instanceof Integer) {
                        Integer castValue = (Integer) attrValue;
                        props.putInt(attrName, castValue);
                    } else if (attrValue instanceof Double) {
                        Double castValue = (Double) attrValue;
                        props.putDouble(attrName, castValue);
                    } else {
                        // Any other type, including String and Long, is stored as its toString
                        // text. A null value reaches toString and throws NullPointerException.
                        props.putString(attrName, attrValue.toString());
                    }
                }

                checkinNode.setXMLApplicationName("Ignore");
                // File path and format are set only when present, so a null uploadFile checks in
                // attributes without new content.
                if (uploadFile != null) {
                    checkinNode.setFilePath(uploadFile.getPath());
                }
                if (formatName != null) {
                    checkinNode.setFormat(formatName);
                }
                checkinNode.setKeepLocalFile(true);
                // The version policy is applied to the node here, and to the operation earlier.
                checkinNode.setCheckinVersion(checkinVersion.getIntValue());
                if (versionLabels.length() > 0) {
                    checkinNode.setVersionLabels(versionLabels.toString());
                }

                // No mover is used on this path, so every failed execute goes straight to the
                // error handler.
                if (!checkinOperation.execute()) {
                    handleCheckinOperationFailure(checkinOperation);
                }

                newId = checkinNode.getNewObjectId();
            }
        } finally {
            if (checkout) {
                sysObject.cancelCheckout();
            }
        }
        return newId;
    }

    /**
     * Logs the stack trace of every error collected by the operation, then throws a DfException
     * carrying only the first error's message. If the error list is empty, it throws a
     * RuntimeException with the text E_FAILED_EXECUTE_CHECKIN. It never returns normally, so
     * callers never continue past a failed execute.
     */
    private static void handleCheckinOperationFailure(IDfCheckinOperation checkinOperation)
            throws DfException,
            RuntimeException {
        IDfOperationError e0 = null;
        for (int i = 0; i < checkinOperation.getErrors().getCount(); i++) {
            IDfOperationError e = (IDfOperationError) checkinOperation.getErrors().get(i);
            LOG.error("{}", e.getException().getStackTraceAsString());
            if (i == 0) {
                e0 = e;
            }
        }
        if (e0 != null) {
            throw new DfException(e0.getMessage());
        } else {
            throw new RuntimeException("E_FAILED_EXECUTE_CHECKIN");
        }
    }

    /**
     * Attaches uploadFile to sysObject as a rendition in formatName through addRenditionEx,
     * passing the page number and page modifier straight through.
     */
    public static void addRendition(IDfSysObject sysObject, File uploadFile, String formatName, int pageNumber,
            String pageModifier, String location, boolean asynchronous) throws DfException {
        sysObject.addRenditionEx(uploadFile.toString(), formatName, pageNumber, pageModifier, false);
    }

    /**
     * Sets the process-wide base URL that the one-argument getNormalizedURL uses; the last call
     * wins for all callers.
     */
    public static void setServerURL(URL serverUrl) {
        s_serverUrl = serverUrl;
    }

    /**
     * Returns url unchanged until setServerURL has been called with a non-null URL.
     */
    public static URL getNormalizedURL(URL url) {

        URL result = url;

        if (s_serverUrl != null) {
            result = getNormalizedURL(url, s_serverUrl);
        }

        return result;
    }

    public static URL getNormalizedURL(URL url, URL serverUrl) {

        URL result = url;

        if (serverUrl != null) {
            try {
                URL startUrl = new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(),
                        serverUrl.getPath());

                String query = url.getQuery();
                result = new URL(startUrl.toString() + ((query != null) ? "?" + query : ""));

                LOG.debug("Normalize URL : {} => {}", url, result);
            } catch (MalformedURLException e) {
                LOG.error("{}", e);
            }
        }

        return result;
    }

    /**
     * Runs once, through the static initializer of s_hostname. It tries the COMPUTERNAME variable,
     * then HOSTNAME, then the first output line of the hostname command, read after the process
     * ends. An IOException or interrupt gives "". A command with no output gives null, because
     * readLine returns null at end of stream.
     */
    private static String initHostName() {

        String value = System.getenv("COMPUTERNAME");
        if ((value == null) || (value.isEmpty())) {
            value = System.getenv("HOSTNAME");
            if ((value == null) || (value.isEmpty())) {
                try {
                    Process process = Runtime.getRuntime().exec("hostname");
                    process.waitFor();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    value = reader.readLine();
                } catch (IOException e) {
                    value = "";
                } catch (InterruptedException e) {
                    value = "";
                }
            }
        }
        return value;
    }

    /**
     * Launch naming, link and security.
     *
     * @param userName userName
     * @param session DFC session
     * @param job job; when null, DFC errors are rethrown instead of skipping to the next document
     * @param listObjects list of IDfSysObject or IDfId
     * @param isCreate isCreate
     * @param isApplyNaming isApplyNaming
     * @param isApplyAutoLink isApplyAutoLink
     * @param linkId linkId
     * @param isApplySecurity isApplySecurity
     * @param isForceSecurity isForceSecurity
     * @param isScanQueue isScanQueue check if the list is a List of Id of ID2cMassCreateQueue
     * @param forceLinkAfterSecurityOption forceLinkAfterSecurityOption
     * @throws Exception Exception
     */
    public static void postProcessFile(String userName, IDfSession session, IDfSysObject job, @SuppressWarnings("rawtypes") List listObjects,
            boolean isCreate, boolean isApplyNaming, boolean isApplyAutoLink, IDfId linkId, boolean isApplySecurity,
            boolean isForceSecurity, boolean isScanQueue, String forceLinkAfterSecurityOption) throws Exception {
        // Profile
        StopWatch stopWatchNaming= null;
        StopWatch stopWatchLink= null;
        StopWatch stopWatchAcl= null;

        boolean isDump = false;
        
        if (LOG.isInfoEnabled()) {
            LOG.info ("Nb document to perform : {}", Integer.toString(listObjects.size()));
        }
        
        // ACL names already force-regenerated in this call. With isForceSecurity, each name is
        // forced at most once per batch; for example, ten documents sharing one ACL name force it
        // only for the first.
        Set<String> aclCreated = new HashSet<String>();
        
        String[] dumpBefore = null;

        // Items are processed one at a time. With a non-null job, a DfException on one item is
        // logged and the loop moves on, so one bad document does not stop the batch.
        for (int i = 0; i < listObjects.size(); i++) {
            // Holds the exception from the naming, link or security step; a later failing step
            // overwrites an earlier one. Each failing step reverts the object and processing
            // continues, and the error is rethrown only after the final saveLock.
            Exception error = null;

            try {
                ID2cMassCreateQueue queueItem = null;
                IDfSysObject sysObject;
                // if listObjects is a List of ID2cMassCreateQueue ids.
                if (isScanQueue) {
                    // With isScanQueue, the list holds queue item ids. The document comes from the
                    // queue item's getDocId, and the queue item is destroyed only after every step
                    // succeeds.
                    IDfId queueId = (IDfId) listObjects.get(i);
                    queueItem = (ID2cMassCreateQueue) session.getObject(queueId);
                    IDfId objectId = queueItem.getDocId();
                    sysObject = (IDfSysObject) session.getObject(objectId);
                } else {
                    Object value = listObjects.get(i);
                    if (value instanceof IDfSysObject) {
                        sysObject = (IDfSysObject) value;
                    } else {
                        // If loading by id fails, the object is flushed from the session cache and
                        // loaded once more. A second failure, or a value that is neither a sys
                        // object nor an id, leaves the method; a non-DfException is not caught by
                        // the per-item handler.
                        try {
                            IDfId objectId = (IDfId) value;
                            sysObject = (IDfSysObject) session.getObject(objectId);
                        } catch (Exception e) {
                            LOG.error("Error on getObject. Try again after a Flushobject.");
                            IDfId objectId = (IDfId) value;
                            session.flushObject(objectId);
                            sysObject = (IDfSysObject) session.getObject(objectId);
                        }
                    }
                }

                // Wraps the same object; its saveLock at the end persists whatever the steps left.
                IDfAdminSysObject adminSysObject = new DfAdminSysObject((sysObject));

                if (isDump) {
                    dumpBefore = DfObjectUtil.dump(sysObject);
                }
                
                if (LOG.isInfoEnabled()) {
                    LOG.info("");
                    LOG.info("Performing object {}, {}", sysObject.getObjectId(), sysObject.getObjectName());
                }

                // START NAMING
                if (isApplyNaming) {
                    stopWatchNaming = new StopWatch(true);

                    try {
                        // apply returns true when naming changed the object, and only then is it
                        // saved. Any exception reverts unsaved changes, and linking still runs.
                        if (D2NamingConfig.apply(userName, sysObject, isCreate)) {
                            LOG.info("Naming\t{}", stopWatchNaming);
                            sysObject.saveLock();
                        }
                    } catch (Exception e) {
                        LOG.warn("Error on D2 naming config");

                        error = e;
                        sysObject.revert();
                    }
                }

                // START LINK
                // Link after security by default when Retention Policy Service or IRM Server is installed
                boolean forceLinkAfterSecurity = DfTypeUtil.isInstalled(session, "dmc_rps_retention_policy") || DfTypeUtil.isInstalled(session, "irm_server");

                // A non-null option overrides the installed-type detection through
                // Boolean.parseBoolean, so "TRUE" gives true but "yes" gives false.
                if (forceLinkAfterSecurityOption != null) {
                    forceLinkAfterSecurity = Boolean.parseBoolean(forceLinkAfterSecurityOption);
                }

                LOG.info("Force link after security :" + forceLinkAfterSecurity);

                // When isApplyAutoLink is set, exactly one of the two link blocks runs: this one
                // before security, or the one after it when forceLinkAfterSecurity is true.
                if (isApplyAutoLink && !forceLinkAfterSecurity) {
                    stopWatchLink = new StopWatch(true);

                    try {
                        // If no link config applies, the object falls back to linkId.
                        if (D2LinkConfig.apply(userName, sysObject)) {
                            LOG.info("Link\t{}", stopWatchLink);
                            sysObject.saveLock();
                        } else {
                            boolean isLinkToFolder = false;

                            if ((linkId != null) && (!linkId.isNull()) && linkId.isObjectId()) {
                                int linkIdTypePart = linkId.getTypePart();

                                // Cabinet or folder id
                                isLinkToFolder = (linkIdTypePart == 12)
                                        || (linkIdTypePart == 11);
                            }

                            // Only when linkId is a cabinet or folder that does not already hold
                            // the object (findId below 0) are all existing links removed and the
                            // object linked to linkId alone.
                            if ((isLinkToFolder) && (sysObject.findId(DfDocbaseConstants.I_FOLDER_ID, linkId) < 0)) {
                                DfObjectUtil.allUnlink(sysObject);
                                sysObject.link(linkId.toString());
                                sysObject.saveLock();

                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Link in {}\t{}", linkId, stopWatchLink);

                                }

                                // After a move, a FOLDER security config is applied again, so an
                                // ACL taken from the folder follows the new location.
                                String securityConfig = D2AclConfig.findValidConfigName(userName, sysObject);
                                if ((securityConfig != null) && (securityConfig.equals("FOLDER"))) {
                                    if (D2AclConfig.apply(userName, sysObject)) {
                                        sysObject.saveLock();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.warn("Error on D2 autolink config");
                        error = e;
                        sysObject.revert();
                    }
                }

                if (isApplySecurity) {
                    // START ACL
                    stopWatchAcl = new StopWatch(true);

                    try {
                        boolean success = false;
                        // Each attempt sets success to true at its start. Only a version mismatch
                        // or cannot-save error sets it back to false and causes another attempt.
                        // For example, failures on attempts 1 and 2 followed by a clean attempt 3
                        // end the loop after attempt 3.
                        for (int iRetry = 1; iRetry <= MISMATCH_RETRY_MAX && !success; iRetry++) {
                            try {
                                success = true;
                                if (iRetry > 1) {
                                    LOG.info("Success after retry.");
                                }
                                boolean aclConfigApplied = false;

                                String aclConfigName = D2AclConfig.findValidConfigName(userName, sysObject);
                                if (aclConfigName != null) {
                                    // USER, TYPE and FOLDER are applied directly through useACL;
                                    // any other name is looked up as an ACL configuration object.
                                    if ((aclConfigName.equals("USER")) || (aclConfigName.equals("TYPE"))
                                            || (aclConfigName.equals("FOLDER"))) {
                                        sysObject.useACL(aclConfigName);
                                        aclConfigApplied = true;
                                    } else {
                                        ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(session,  aclConfigName);

                                        IDfACL acl;

                                        String newAclName;

                                        // A dynamic config derives the ACL name from the object; a
                                        // static one has a fixed name. That name decides whether
                                        // forcing is still allowed in this batch.
                                        if (aclConfig.isDynamic()) {
                                            newAclName = aclConfig.getACLName(sysObject);
                                        } else {
                                            newAclName = aclConfig.getStaticACLName();
                                        }

                                        boolean tmpForce = false;
                                        if ((isForceSecurity) && (!aclCreated.contains(newAclName))) {
                                            tmpForce = true;
                                            aclCreated.add(newAclName);
                                        }

                                        acl = aclConfig.getACL(sysObject, tmpForce);

                                        // setACL runs only when the ACL name or domain differs
                                        // from the object's, so an unchanged ACL causes no save
                                        // and no audit entry.
                                        if ((!acl.getObjectName().equals(sysObject.getACLName()))
                                                || (!acl.getDomain().equals(sysObject.getACLDomain()))) {
                                            sysObject.setACL(acl);
                                            aclConfigApplied = true;
                                        }
                                    }

                                    // A d2_security audit entry is written only when an ACL was
                                    // actually applied.
                                    if (aclConfigApplied) {
                                        D2AuditConfig.apply(sysObject, "d2_security", aclConfigName, null, null, null,
                                                null);
                                    }

                                    if (aclConfigApplied) {
                                        if (LOG.isInfoEnabled()) {
                                            LOG.info("Security\t{}", stopWatchAcl);
                                        }
                                        sysObject.saveLock();
                                    }
                                }
                            } catch (DfException e) {
                                // A version mismatch or cannot-save error refetches the object and
                                // tries again; a failed refetch is only logged before the next
                                // attempt. Any other DfException is rethrown at once, and the
                                // outer catch records it and reverts.
                                if ((e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1)
                                        || (e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1)) {
                                    success = false;
                                    // With MISMATCH_RETRY_MAX at 5, a fifth consecutive
                                    // concurrency error is rethrown.
                                    if (iRetry >= MISMATCH_RETRY_MAX) {
                                        LOG.error("Concurrent access problem detected during save. Max number of attempts reached. Save failed.");
                                        throw e;
                                    } else {
                                        LOG.info("Concurrent access problem detected during save. Retry number {}",
                                                new Integer(iRetry));
                                        try {
                                            sysObject.fetch(null);  // Try to reload object from repository
                                            LOG.info("Object Dump : " + sysObject.dump());
                                        } catch (DfException e1) {
                                            LOG.info("Error during fetch: {}", e1);
                                        }
                                    }
                                } else {
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.warn("Error on D2 security config");
                        error = e;
                        sysObject.revert();
                    }
                }

                // Same linking logic as the block before security, run here when
                // forceLinkAfterSecurity is true.
                if (isApplyAutoLink && forceLinkAfterSecurity) {
                    stopWatchLink = new StopWatch(true);

                    try {
                        if (D2LinkConfig.apply(userName, sysObject)) {
                            LOG.info("Link\t{}", stopWatchLink);
                            sysObject.saveLock();
                        } else {
                            boolean isLinkToFolder = false;

                            if ((linkId != null) && (!linkId.isNull()) && linkId.isObjectId()) {
                                int linkIdTypePart = linkId.getTypePart();

                                // Cabinet or folder id
                                isLinkToFolder = (linkIdTypePart == 12)
                                        || (linkIdTypePart == 11);
                            }

                            if ((isLinkToFolder) && (sysObject.findId(DfDocbaseConstants.I_FOLDER_ID, linkId) < 0)) {
                                DfObjectUtil.allUnlink(sysObject);
                                sysObject.link(linkId.toString());
                                sysObject.saveLock();

                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Link in {}\t{}", linkId, stopWatchLink);

                                }

                                String securityConfig = D2AclConfig.findValidConfigName(userName, sysObject);
                                if ((securityConfig != null) && (securityConfig.equals("FOLDER"))) {
                                    if (D2AclConfig.apply(userName, sysObject)) {
                                        sysObject.saveLock();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.warn("Error on D2 autolink config");
                        error = e;
                        sysObject.revert();
                    }
                }

                // Refetching after linking loads values that the configs changed in the
                // repository.
                if (isApplyAutoLink) {
                    // Reload object to load values changed by configs
                    sysObject.fetch(null);
                }

                // The final save runs even when a step failed and reverted. The stored error is
                // thrown afterwards: a DfException then follows the job rule below, and any other
                // exception type leaves the method whatever job is.
                adminSysObject.saveLock();

                if (error != null) {
                    throw error;
                }

                if (isDump) {
                    LOG.info("==== DUMP DIFF ===========================================");

                    String[] dumpAfter = DfObjectUtil.dump(sysObject);

                    String[] dumpDiff = StringUtil.dumpDiff(dumpBefore, dumpAfter);                    
                    for (int j = 0 ; i < dumpDiff.length ; j++) {
                        LOG.info(dumpDiff[j]);
                    }
                }
                
                // Execution in queue => Delete objects in queue
                if (isScanQueue && queueItem != null) {
                    // Reached only when no step stored an error, so a failed document keeps its
                    // queue entry.
                    queueItem.destroy();
                }
            } catch (DfException e) {
                // Without a job, the first DfException stops the whole batch; with a job, it is
                // logged and the next document is processed.
                if (job == null) {
                    throw e;
                } else {
                    LOG.error("{}", e.toString());
                    LOG.warn("Go to next document...");
                }
            }
        }

    }

    /**
     * Builds a new DfList with each element converted by getDfValue; the input list is not
     * changed. checkin uses it for repeating attributes on the direct path.
     */
    public static IDfList getListDfValue(IDfList value) throws DfException {

        IDfList list = new DfList();

        for (int i = 0; i < value.getCount(); i++) {
            list.append(getDfValue(value.get(i)));
        }

        return list;
    }

    /**
     * DfTime, Boolean, Integer and Double become DfValue objects of the matching type. Anything
     * else becomes a string value through toString, so a Long 7 becomes "7". A null value throws
     * NullPointerException.
     */
    public static IDfValue getDfValue(Object value) {

        IDfValue result = null;
        if (value instanceof DfTime) {
            DfTime castValue = (DfTime) value;
            result = new DfValue(castValue);
        } else if (value instanceof Boolean) {
            Boolean castValue = (Boolean) value;
            result = new DfValue(castValue, IDfValue.DF_BOOLEAN);
        } else if (value instanceof Integer) {
            Integer castValue = (Integer) value;
            result = new DfValue(castValue, IDfValue.DF_INTEGER);
        } else if (value instanceof Double) {
            Double castValue = (Double) value;
            result = new DfValue(castValue, IDfValue.DF_DOUBLE);
        } else {
            result = new DfValue(value.toString());
        }
        return result;
    }

    /**
     * Same element-by-element conversion as getListDfValue, but producing data values for checkin
     * package items.
     */
    public static IDfList getListDataValue(IDfList value) throws DfException {

        IDfList list = new DfList();

        for (int i = 0; i < value.getCount(); i++) {
            list.append(getDataValue(value.get(i)));
        }
        return list;
    }

    /**
     * Same type mapping as getDfValue, producing DfDataValue objects from unboxed primitives. For
     * example, Boolean.TRUE becomes a boolean value and a Long 7 becomes the string "7".
     */
    public static IDfDataValue getDataValue(Object value) {

        DfDataValue result = null;
        if (value instanceof DfTime) {
            DfTime castValue = (DfTime) value;
            result = new DfDataValue(castValue);
        } else if (value instanceof Boolean) {
            Boolean castValue = (Boolean) value;
            result = new DfDataValue(castValue.booleanValue());
        } else if (value instanceof Integer) {
            Integer castValue = (Integer) value;
            result = new DfDataValue(castValue.intValue());
        } else if (value instanceof Double) {
            Double castValue = (Double) value;
            result = new DfDataValue(castValue.doubleValue());
        } else {
            result = new DfDataValue(value.toString());
        }
        return result;
    }
}
