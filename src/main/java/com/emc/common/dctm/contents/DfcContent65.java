/*
 * Fetches a sys object's content into a local file. It first tries read URLs built for this
 * client's network location, and uses the object's own getFileEx2 if none of them succeeds. The
 * location id comes from a static override set by setLocation or, failing that, from the first
 * network location found for the local host's IP address. Each URL is normalized; URLs flagged for
 * compression are chunk-decoded and inflated, and the rest are copied as they are. Temp files made
 * when no file name is given are registered with D2FileCleaningTracker.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.IDfNetworkLocationEntry;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StopWatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DfcContent65 implements ID2Content {
    private static final Logger LOG = LoggerFactory.getLogger(DfcContent65.class.getName());
    /**
     * Static override shared by all instances; when it is non-null it is returned and no lookup
     * runs.
     */
    private static String s_location;

    /**
     * setLocation.
     *
     * @param location
     *            String
     */
    public static void setLocation(final String location) {
        s_location = location;
    }


    /**
     * Returns the override, or the id of the first entry D2BocsUtil gives for the local IP. The
     * result is not cached, so the lookup repeats on every call, and it returns null when the host
     * can't be resolved or nothing matches.
     */
    private static String getLocalLocationId() throws DfException{
        String result = null;
        if (s_location != null){
            result = s_location;
        }else{
            final StopWatch sw = new StopWatch(true);
            String ip = null;
            try {
                // Returns the IP address string in textual presentation.
            	final InetAddress addr = InetAddress.getLocalHost();
                ip = addr.getHostAddress();
                final IDfEnumeration enumLocations = D2BocsUtil.getClientNetworkLocations(ip);
                if (enumLocations.hasMoreElements()){
                	final IDfNetworkLocationEntry entry = (IDfNetworkLocationEntry)enumLocations.nextElement();
                    result = entry.getId();
                }
            } catch (final UnknownHostException e) {
                // No op
            }
            // ip is still null here only when resolving the local host failed.
            LOG.debug("Network Location '{}' for ip {} - {}", result, ip, sw);
        }
        return result;
    }


    @Override
    public String getFileEx2(final IDfSysObject sysObject, final String fileName, final String formatName, final int pageNumber, final String pageModifier, final boolean other) throws DfException {
        // Stays null until one download succeeds; null sends control to the DFC fallback below.
        String result = null;

        LOG.debug("--- getFileEx2 : {} - {}", sysObject.getObjectId(), sysObject.getObjectName());
        try {
            // If building the URL list throws MalformedURLException, the loop is skipped and the
            // fallback runs.
            final List<URL> urls = D2BocsUtil.getReadBocsUrls(sysObject, getLocalLocationId(), formatName, pageNumber, pageModifier);
            // The first URL that downloads without an exception sets the result and ends the loop;
            // a failing URL is logged and the next one is tried.
            for (final URL url : urls) {
                LOG.debug("url : {}",url);
                try {
                    final URL tmpUrl = D2DfcUtil.getNormalizedURL(url);
                    // Detection relies only on this literal fragment: "...?id=1&compression=true"
                    // takes the inflating path, but "...?compression=true" does not, because it
                    // lacks the leading '&'.
                    if ((tmpUrl.toString()).contains("&compression=true")) {
                        LOG.debug("Compressed content...");
                        final File tmpFile = getCompressedContent(sysObject, tmpUrl, fileName);
                        result = tmpFile.getAbsolutePath();
                    } else {
                        final File tmpFile = getContent(sysObject, tmpUrl, fileName);
                        result = tmpFile.getAbsolutePath();
                    }
                    break;
                } catch (final Exception e) {
                    e.printStackTrace();
                    LOG.error("Error during save to file '{}'", e.getMessage());
                }
            }
        } catch (final MalformedURLException e) {
            // No op
        }

        try {
            if (result == null) {
                final StopWatch sw = new StopWatch(true);
                LOG.debug("---IN getFileEx2, will be creating temp file-----------");
                // With no caller file name, DFC is given a fresh temp path built from the contents
                // id and the current millis, for example prefix "<contentsId>_<millis>" plus the
                // format's DOS extension. createTempFile adds its own random part before the
                // extension. If the contents id is null, the null file name goes straight to DFC.
                if (fileName == null && sysObject.getContentsId() != null ) {

                    final String timestamp = new Long(new Date().getTime()).toString();
                    final String prefix = sysObject.getContentsId() + "_" + timestamp;
                    final File tmpFile = File.createTempFile(prefix, '.' + sysObject.getFormat().getDOSExtension());

                    D2FileCleaningTracker.add(tmpFile);
                    LOG.info("After creating a temp file with prefix {}  full name is {} - {}",
                            prefix, tmpFile.getAbsolutePath(), sw);
                    // The path returned by DFC becomes the result, not tmpFile's own path.
                    result = sysObject.getFileEx2(tmpFile.getAbsolutePath(), formatName, pageNumber, pageModifier, other);
                } else {
                    result = sysObject.getFileEx2(fileName, formatName, pageNumber, pageModifier, other);
                }
                LOG.debug("Get file from DFC for {} is {} - {}",sysObject.getObjectId(), result, sw);
                LOG.info("Result is {} - {}", result, sw);
            }
        } catch (final IOException e) {
            LOG.error("Error during the file operation: {}", e.getMessage());
            // Only an IOException from creating the temp file is wrapped here; a DfException from
            // a DFC call passes through unchanged.
            throw new DfException(e);
        }
        return result;
    }

    /**
     * Writes the URL body to the named file, or to a new temp file named "<objectId>_" plus the
     * DOS extension. A temp file is registered with the tracker only when fileName is null.
     */
    private static File getContent(final IDfSysObject sysObject, final URL url, final String fileName)
            throws Exception {
        final File result = (fileName == null)? File.createTempFile(sysObject.getObjectId().toString() + "_", "." + sysObject.getFormat().getDOSExtension()) : new File(fileName);
        if (fileName == null) {
            D2FileCleaningTracker.add(result);
        }

        FileUtils.copyURLToFile(url, result);

        LOG.debug("Saved to file : {}",result.getAbsolutePath());
        // The repository size and the written size are only logged, so a mismatch does not fail
        // the call.
        LOG.debug("Content size : {}, file size : {}",String.valueOf(sysObject.getContentSize()),String.valueOf(result.length()));
        return result;
    }

    /**
     * Uses the same target-file rules as getContent, but reads the response through chunk decoding
     * and then inflation before writing.
     */
    private static File getCompressedContent(final IDfSysObject sysObject, final URL url, final String fileName)
            throws Exception {
        final File result = (fileName == null)? File.createTempFile(sysObject.getObjectId().toString() + "_", "." + sysObject.getFormat().getDOSExtension()) : new File(fileName);
        if (fileName == null) {
            D2FileCleaningTracker.add(result);
        }

        // Buffer size in bytes (32 KiB) for the InflaterInputStream.
        final int BUFFER_SIZE = 32768;

        final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        // Asks the server to close the connection after this response.
        urlConnection.setRequestProperty("Connection", "Close");

        urlConnection.connect();
        InputStream inputStream = null;
        InputStream inflaterStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = urlConnection.getInputStream();
            // Chunk decoding runs before inflation, so the Inflater receives only the joined
            // compressed bytes.
            final ChunkedInputStream chunkedInputStream = new ChunkedInputStream(inputStream,10);
            // A default Inflater expects zlib-wrapped data, not raw deflate or gzip.
            inflaterStream = new InflaterInputStream(chunkedInputStream,new Inflater(),BUFFER_SIZE);

            outputStream = new BufferedOutputStream(new FileOutputStream(result));
            IOUtils.copy(inflaterStream, outputStream);

        } finally {
            // Each close has its own catch, so one failing close does not skip the others or fail
            // the download.
            if (inputStream != null) {
                try {inputStream.close();} catch (final IOException e) {e.printStackTrace();}
            }
            if (inflaterStream != null) {
                try {inflaterStream.close();} catch (final IOException e) {e.printStackTrace();}
            }
            if (outputStream != null) {
                try {outputStream.close();} catch (final IOException e) {e.printStackTrace();}
            }
        }

        LOG.debug("Saved to file : {}",result.getAbsolutePath());
        LOG.debug("Content size : {}, file size : {}",String.valueOf(sysObject.getContentSize()),String.valueOf(result.length()));
        return result;
    }
}
