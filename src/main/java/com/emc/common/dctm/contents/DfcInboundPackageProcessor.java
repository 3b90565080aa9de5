package com.emc.common.dctm.contents;

import com.documentum.com.DfClientX;
import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.acs.IDfAcsContentRequest;
import com.documentum.fc.client.acs.IDfAcsRequest;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.content.saver.IAcsProcessable;
import com.documentum.fc.client.acs.impl.content.saver.IAcsRequestSource;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfCheckinOperation;
import com.documentum.operations.IDfImportOperation;
import com.documentum.operations.IDfOperation;
import com.documentum.operations.contentpackage.IDfClientFile;
import com.documentum.operations.contentpackage.IDfContentParking;
import com.documentum.operations.contentpackage.IDfInboundPackage;
import com.documentum.operations.contentpackage.IDfInboundPackageItem;
import com.documentum.operations.contentpackage.IDfInboundRemoteClientFile;
import com.documentum.operations.contentpackage.impl.IDfInboundPackageItemInternal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parks inbound package content in ACS or BOCS before the operation runs (preProcess). Afterwards
 * it processes parked content and posts the queued request URLs (postProcess).
 */
public class DfcInboundPackageProcessor
{

    /**
     * Dedicated LOG instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(DfcInboundPackageProcessor.class.getName());

    /**
     * Inbound package currently processed.
     */
    private final IDfInboundPackage m_inboundPackage;

    /**
     * Operation containing the inbound package.
     */
    private final IDfOperation m_operation;

    /**
     * Creates a new DfcInboundPackageProcessor object.
     *
     * @param inboundPackage
     *            inbound package to process
     * @param operation
     *            operation containing the inbound package
     */
    public DfcInboundPackageProcessor(final IDfInboundPackage inboundPackage, final IDfOperation operation){
        m_inboundPackage = inboundPackage;
        m_operation = operation;
    }

    /**
     * This method does the following: 1. checks if the inbound package contains
     * content. 2. copies the ACS transfer preferences of the operation to the
     * package if the package has none. 3. parks the content of the package
     * items when parking is allowed.
     *
     * @throws DfException
     *             on DFC failure
     */
    public void preProcess() throws DfException{
        // An empty package gets no preference copy and no parking.
        if (m_inboundPackage.getItemCount() == 0){
            return;
        }

        // Operation preferences are copied only when the package has none. Other operation types
        // copy nothing.
        if (m_operation instanceof IDfImportOperation){
            IDfImportOperation inbOperation = (IDfImportOperation)m_operation;
            if (inbOperation.getAcsTransferPreferences() != null && m_inboundPackage.getAcsTransferPreferences() == null){
                m_inboundPackage.setAcsTransferPreferences(inbOperation.getAcsTransferPreferences());
            }
        }else if (m_operation instanceof IDfCheckinOperation){
            IDfCheckinOperation inbOperation = (IDfCheckinOperation)m_operation;
            if (inbOperation.getAcsTransferPreferences() != null && m_inboundPackage.getAcsTransferPreferences() == null){
                m_inboundPackage.setAcsTransferPreferences(inbOperation.getAcsTransferPreferences());
            }
        }

        // populated package inbound items.
        List<IDfInboundPackageItem> pkgItems = new ArrayList<IDfInboundPackageItem>();
        IDfEnumeration pkgItemsIter = m_inboundPackage.getItems();
        while (pkgItemsIter.hasMoreElements()){
            pkgItems.add((IDfInboundPackageItem)pkgItemsIter.nextElement());
        }
        // get the files from 'management' nodes.
        getFiles(pkgItems);
    }

    /**
     * Parks the items when there are any and parking is allowed.
     *
     * @param pkgItems
     *            package items
     *
     * @throws DfException
     *             on DFC failure
     */
    protected void getFiles(List<IDfInboundPackageItem> pkgItems) throws DfException{
        if (pkgItems == null || pkgItems.size() <= 0){
            return;
        }
        // Without transfer preferences on the package, parking is allowed only when a
        // transaction is used.
        if (!canParkContent()){
            return;
        }
        // Within a transaction content is parked on ACS only; otherwise it is parked on BOCS only.
        IDfContentParking.Mode mode = m_inboundPackage.useTransaction() ? IDfContentParking.Mode.ACS_ONLY : IDfContentParking.Mode.BOCS_ONLY;

        park(pkgItems, mode);
    }

    /**
     * Parks the content into ACS/BOCS.
     *
     * @param pkgItems
     *            package items
     * @param mode
     *            parking mode
     * @throws DfException
     *             on DFC failure
     */
    private void park(List<IDfInboundPackageItem> pkgItems, IDfContentParking.Mode mode) throws DfException{
        DfClientX clientX = new DfClientX();
        IDfContentParking parker = clientX.getContentPackageFactory().newContentParking();
        // Items without a file, such as attachment-only ones, are skipped. Of the rest, only
        // remote client files are parked.
        for (IDfInboundPackageItem item : pkgItems){
            LOG.debug("---------- Processing IDfInboundPackageItem : {}" , item.getObjectId());

            // Handling Attachment-only import/propagation processing
            if(item.getFile() == null){
                LOG.debug("---------- No File to Procees BOCS park opration");
                continue;
            }
            IDfClientFile clientFile = item.getFile().getClientFile();
            if (clientFile instanceof IDfInboundRemoteClientFile){
                    parker.park(m_operation.getSession(), item, mode);
            }
        }
    }

    /**
     * Tells whether the content can be parked.
     *
     * @return true if BOCS transfer is allowed and asynchronous, or the package uses a transaction
     */
    private boolean canParkContent(){
        IDfAcsTransferPreferences prefs = m_inboundPackage.getAcsTransferPreferences();
        // Transaction use allows parking whatever the BOCS preferences say. Otherwise BOCS must be
        // allowed and asynchronous.
        return (prefs != null && prefs.isBocsTransferAllowed() && !prefs.isSynchronousBocsTransfer()) || m_inboundPackage.useTransaction();
    }

    /**
     * The purpose of this method is to call the 'makeURL' method on each
     * IDfAcsRequest object that has been queued for this source. Thus, the
     * AcsContentSaver's post-processing will begin.
     *
     * @throws DfException
     *             on DFC failure
     */
    public void postProcess() throws DfException{
        // Each item's parked content is processed as the loop reaches it. All URLs are posted only
        // after every item has been visited.
        List<IAcsRequestSource> sources = new ArrayList<IAcsRequestSource>();
        IDfEnumeration enu = m_inboundPackage.getItems();

        while (enu.hasMoreElements()){
            IDfInboundPackageItem item = (IDfInboundPackageItem)enu.nextElement();
            Iterator<IAcsRequestSource> acsRequestSourceIter = ((IDfInboundPackageItemInternal)item).getAcsRequestSourceIterator();
            if (acsRequestSourceIter != null){
                while (acsRequestSourceIter.hasNext()){
                    IAcsRequestSource source = acsRequestSourceIter.next();
                    sources.add(source);
                }
            }
            processParkedContent(item, m_operation.getSession());
        }

        preparePostProcessRequests(sources, m_operation.getSession());
    }

    /**
     * Posts the URL of every request of the given sources.
     *
     * @param sources
     *            request sources
     * @param session
     *            session
     *
     * @throws DfException
     *             on DFC failure
     */
    private void preparePostProcessRequests(List<IAcsRequestSource> sources, IDfSession session) throws DfException{
        LOG.debug("Prepare post Process requests.");
        for (IAcsRequestSource source : sources){
            // Get all the requests associated with this source object. If the
            // source
            // object has been properly processed, the requests should now
            // include
            // the URLs.
            IDfAcsRequest[] requests = source.getRequests(session);
            if (requests != null && requests.length > 0){
                // for each request,
                for (IDfAcsRequest request : requests){

                    // 1. call makeURL
                    String contentUrl = request.makeURL();

                    LOG.debug("Post content URL :{}",contentUrl);

                    // A failed post is logged and the remaining requests still go out. A
                    // DfException from getRequests or makeURL ends the whole pass.
                    try {
                        connectAndPost(contentUrl, null);
                    } catch (IOException e) {
                        LOG.warn("Failed to post URL : {}", contentUrl);
                    }

                    // 2. if there's a mac resource fork, it is called too.
                    IDfAcsContentRequest fork = request.getMacResourceFork();
                    // The resource fork is posted the same way, right after its request.
                    if (fork != null){
                        String forkUrl = fork.makeURL();
                        LOG.debug("Post fork URL :{}", forkUrl);
                        try {
                            connectAndPost(forkUrl, null);
                        } catch (IOException e) {
                            LOG.warn("Failed to post URL : {}",forkUrl);
                        }

                    }
                }
            }
        }

    }

    /**
     * With a null fileBuffer, as every caller here passes, the body is just the query and CRLF.
     */
    private static HttpURLConnection connectAndPost(String url, byte[] fileBuffer) throws IOException{
        URL acsRequestUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)DfcInboundPackageProcessor.getConnection(acsRequestUrl);
        try{
        // Establish connection
        urlConnection.connect();

        // A URL without a query gives null here, and the resulting NullPointerException escapes
        // the caller's IOException handling.
        String query = acsRequestUrl.getQuery();

        DfcInboundPackageProcessor.postUrl(urlConnection, query.getBytes(), fileBuffer);

        int status = urlConnection.getResponseCode();
        // Any status other than OK is reported to the caller as a failed post.
        if (status != HttpURLConnection.HTTP_OK){
            throw new IOException("Unexpected response status " + status + " for URL : " + url);
        }
        } finally{
            urlConnection.disconnect();
        }

        return urlConnection;
    }

    /**
     * No chunked mode is set, so HttpURLConnection buffers the whole body before sending. 10 *
     * 1000 = 10,000 ms bounds only the connect attempt, and no read timeout is set.
     */
    private static URLConnection getConnection(URL url) throws IOException{
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

        // Let the run-time system (RTS) know that we want to do output.
        urlConnection.setDoOutput(true);
        // Let the RTS know that we want input.
        urlConnection.setDoInput(true);
        // Further we need to disable user interaction.
        urlConnection.setAllowUserInteraction(false);
        // Specified HTTP method for POST
        urlConnection.setRequestMethod("POST");
        // Finally we need to set the user agent to inform the server who we
        // are.
        urlConnection.setRequestProperty("user-agent", "User_Agent_DFC");
        // Set timeout on connection attempt
        urlConnection.setConnectTimeout(10 * 1000);

        return urlConnection;
    }

    /**
     * Writes the message, CRLF, then fileBuffer if given, all to the connection's output stream.
     */
    private static void postUrl(URLConnection urlConnection, byte[] message, byte[] fileBuffer) throws IOException{
        OutputStream messageStream = null;
        OutputStream fileStream = null;

        try{
            // Send POST output.
            messageStream = urlConnection.getOutputStream();
            messageStream.write(message);
            messageStream.write("\r\n".getBytes());
            fileStream = urlConnection.getOutputStream();
            if (fileBuffer != null){
                fileStream.write(fileBuffer, 0, fileBuffer.length);
            }
            // Important to flush
            fileStream.flush();

        } finally{
            if (messageStream != null){
                try{
                    messageStream.close();
                } catch (IOException ioe){
                    ioe.printStackTrace();
                }
            }
            // Unlike the close above, an IOException here propagates to the caller.
            if (fileStream != null){
                fileStream.close();
            }
        }
    }

    /**
     * Parked content are the IDfAcsProcessable objects of the item. After the
     * content are parked, these objects are called back and these content can
     * be made available as needed(for example, persistence in the docbase(s)).
     *
     * @param item
     *            package item
     * @param session
     *            session
     * @throws DfException
     *             when a processable fails
     */
    private void processParkedContent(IDfInboundPackageItem item, IDfSession session) throws DfException{
        // Each processable runs in turn. A failure of one is thrown to the caller, and the rest
        // do not run.
        Iterator<IAcsProcessable> iter = ((IDfInboundPackageItemInternal)item).getAcsProcessableIterator();
        if (iter != null){
            while (iter.hasNext()){
                try
                {
                    iter.next().process(session);
                }
                catch (Throwable e)
                {
                    throw e instanceof DfException ? (DfException) e : new DfException(e);
                }
            }
        }
    }
}
