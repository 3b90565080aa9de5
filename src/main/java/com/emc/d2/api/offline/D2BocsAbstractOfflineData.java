/*
 * Carries what a separate process needs to fetch one repository object's content: a map of
 * docbase, user login, login ticket, locale, attribute dump, file extension and BOCS read URLs.
 * The creating side fills the map in getDataSerialized and gets it back as a gzipped string. The
 * receiving side rebuilds the map through the string constructor. Then getSession logs in with the
 * ticket, getFile downloads from the first URL that works, and release returns the session.
 */
package com.emc.d2.api.offline;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.contents.ChunkedInputStream;
import com.emc.common.dctm.contents.D2BocsUtil;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.utils.DfDumpUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public abstract class D2BocsAbstractOfflineData implements ID2BocsAbstractOfflineData
{
    private static final Logger LOG = C6Logger.getAPILogger(D2BocsAbstractOfflineData.class.getName());
	/**
	 * Set only by the object constructor; when present, getDataSerialized adds its dump, extension
	 * and content URLs and uses its session.
	 */
	protected IDfSysObject m_sysObject;
	protected String m_clientNetworkLocationId;

	/**
	 * Created only when getSession logs in itself, so sessions passed to the constructor are never
	 * released here.
	 */
	private IDfSessionManager m_sessionManager;
	private IDfSession m_session;
	private Map<String, Object> m_data = new HashMap<String, Object>();
	private String m_formatName = null;
	/**
	 * Format, page and page modifier of the content to read; without setFormat the format stays
	 * null, so the object's own format gives the extension and 0 and null go to the URL lookup.
	 */
	private int m_pageNumber = 0;
	private String m_pageModifier = null;

	public D2BocsAbstractOfflineData(String serializedData)
	{
		m_data = (Map<String, Object>) SerializerUtil.unzipObject(serializedData);
	}

	public D2BocsAbstractOfflineData(IDfSysObject sysObject, String networkLocationId)
	{
		m_sysObject = sysObject;
		m_clientNetworkLocationId = networkLocationId;
	}

	public D2BocsAbstractOfflineData(IDfSession session, String networkLocationId)
	{
		m_session = session;
		m_clientNetworkLocationId = networkLocationId;
	}

	public void setClientNetworkLocationId(String clientNetworkLocationId)
	{
		m_clientNetworkLocationId = clientNetworkLocationId;
	}

	public void addData(String key, Object value) { m_data.put(key, value); }
	public Object getData(String key) { return m_data.get(key); }
	public boolean hasData(String key) { return m_data.containsKey(key); }

	/**
	 * Splits the stored locale at most three ways: "fr_FR" gives language fr and country FR, while
	 * "en_US_POSIX_x" keeps "POSIX_x" as the variant.
	 */
	public Locale getLocale() 
	{
        String strLocale = (String) getData(LOCALE);
		String[] parts = strLocale.split("_", 3);
		if (parts.length == 1) return new Locale(parts[0]);
		if (parts.length == 2) return new Locale(parts[0], parts[1]);
		return new Locale(parts[0], parts[1], parts[2]); 
	}

	public String getDocbaseName() { return (String) getData(DOCBASE); }

	public Object getObjectId() { return getDumpData("r_object_id"); }
	public IDfPersistentObject getPersistentObject() throws DfException 
	{ 
		return getSession().getObject(new DfId((String) getObjectId())); 
	}

	/**
	 * The dump also holds the docbase name under DOCBASE, next to the object's attributes.
	 */
	public Object getDumpData(String attrName)
	{
		Map<String, Object> dump = (Map<String, Object>) getData(DUMP);
		return dump.get(attrName);
	}

    public void setFormat(String formatName, int pageNumber, String pageModifier)
    {
    	LOG.debug("Set format : {}, {}, {}", formatName, pageNumber, pageModifier);
    	m_formatName = formatName;
    	m_pageNumber = pageNumber;
		m_pageModifier = pageModifier;
    }

	/**
	 * Get this object serialized into a string
	 * @return The data serialized into a string
	 */
    @Override
	public String getDataSerialized(IDfSession session) throws DfException
	{
		// Writes into the shared map, so a second call overwrites earlier values; the ticket later
		// lets getSession log in as the same user without a password.
		addData(DOCBASE, session.getDocbaseName());
		addData(USERNAME, session.getUser(null).getUserName());
		addData(USERLOGIN, session.getLoginInfo().getUser());
		addData(TICKET, DfSessionUtil.getLoginTicket(session));
        Locale locale = DfSessionUtil.getLocale(session);
        addData(LOCALE, locale.toString());
		Map<String, Object> dump;
		if (m_sysObject != null)
			dump = DfDumpUtil.getDump(m_sysObject);
		else
			dump = new HashMap<String, Object>();
		dump.put(DOCBASE, session.getDocbaseName());
		addData(DUMP, dump);
		if (m_sysObject != null)
		{
        	// With a format chosen through setFormat, the extension comes from that format as
        	// looked up in the object's session, not from the object's own format.
        	String dosExtension = (m_formatName == null) ? m_sysObject.getFormat().getDOSExtension() : m_sysObject.getSession().getFormat(m_formatName).getDOSExtension();
			addData(DOS_EXTENSION, dosExtension);
			try
			{
				List<URL> urls = D2BocsUtil.getReadBocsUrls(m_sysObject, m_clientNetworkLocationId, m_formatName, m_pageNumber, m_pageModifier);
				List<String> bocs = new ArrayList<String>();
				for (URL u : urls)
				{
					bocs.add(u.toString());
				}
				addData(BOCS, bocs);
			}
			catch (MalformedURLException e)
			{
		        // A malformed URL is only logged, and this call then stores no URL list.
		        LOG.error("{}", e);
			}
		}
		return SerializerUtil.gzipObject(m_data);
	}
    
    @Override
	public String getDataSerialized() throws DfException 
	{
		// Prefers the system object's session over the stored one; with neither, an empty string
		// is returned.
		if (m_sysObject != null) return getDataSerialized(m_sysObject.getSession());
		if (m_session != null) return getDataSerialized(m_session);
		return "";
	}

	public Map<String, Object> getDump() { return (Map<String, Object>) getData(DUMP); }

	/**
	 * Tries each stored URL in order and stops at the first success, writing every attempt to the
	 * same temp file named after the object id and stored extension. If all attempts fail, the
	 * file is deleted and an IOException is thrown.
	 */
	public File getFile() throws IOException
	{
		StopWatch stopWatch = new StopWatch(true);
		File result = FileUtil.createTempFile("offline_" + getObjectId() + "_", "." + getDosExtension());

		URL workingUrl = null;
		List<String> strBocsUrls = (List<String>) getData(BOCS);
		for (String strUrl : strBocsUrls)
		{
			URL url = new URL(strUrl);
			
			// Remove the 'parallel_streaming' parameter from the URL query if it exists.
			url = new URL(StringUtil.replaceAll(url.toString(),"parallel_streaming=true",""));
			
			try
			{
				// URLs that ask for compression return a deflated body that must be inflated;
				// other URLs are copied as they are.
				if (url.toString().contains("&compression=true"))
				{
			LOG.debug("Compressed content...");
			copyCompressedURLToFile(url, result);
				}
				else
					FileUtils.copyURLToFile(url, result);
				workingUrl = url;
				break;
			}
			catch (Exception e)
			{
				LOG.warn("{} : {}", url, e.getMessage());
			}
		}
		if (workingUrl == null)
		{
			FileUtils.deleteQuietly(result);
			throw new IOException("Unable to get content from any content server URL");
		}
		LOG.debug("Get file from {} to {} : {}", workingUrl, result, stopWatch);
		return result;

	}
	/**
	 * Streams the HTTP response through ChunkedInputStream and a zlib Inflater with a 32 KB buffer
	 * into the file. The Inflater is passed in explicitly, so closing the inflating stream does
	 * not free it, and end() is called separately.
	 */
	private void copyCompressedURLToFile(URL url, File result) throws Exception 
	{
		int BUFFER_SIZE = 32*1024;
	    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    // Asks the server to close the connection after this response instead of keeping it alive.
	    urlConnection.setRequestProperty("Connection", "Close");
	    urlConnection.connect();
	    InputStream inputStream = null;
	    InputStream inflatedStream = null;
	    Inflater inflater = null;
	    OutputStream outputStream = null;
	    try 
	    {
	        inputStream = urlConnection.getInputStream();
	        ChunkedInputStream chunkedInputStream = new ChunkedInputStream(inputStream, 10);
	        inflater = new Inflater();
	        inflatedStream = new InflaterInputStream(chunkedInputStream,inflater, BUFFER_SIZE);
	        outputStream = new BufferedOutputStream(new FileOutputStream(result));
	        IOUtils.copy(inflatedStream, outputStream);
	    } 
	    finally 
	    {
	    	if (inputStream != null) try { inputStream.close(); } catch (IOException e) {  LOG.error("{}", e); }
	    	if (inflatedStream != null) try { inflatedStream.close(); } catch (IOException e) {  LOG.error("{}", e); }
	    	if (inflater != null) inflater.end();
	    	if (outputStream != null) try { outputStream.close(); } catch (IOException e) {  LOG.error("{}", e); }
	    }
	}

	private String getDosExtension() { return (String) getData(DOS_EXTENSION); }

	/**
	 * Logs in lazily with the stored login name, using the ticket as the password, and keeps the
	 * session manager for release before calling D2Session.initTBO. A session passed to the
	 * constructor is returned unchanged.
	 */
	public IDfSession getSession() throws DfException
	{
		if (m_session == null)
		{
			String docbase = (String) getData(DOCBASE);
			String username = (String) getData(USERLOGIN);
			String ticket = (String) getData(TICKET);
		    String domain = null;

	        IDfClient client = DfClient.getLocalClient();
	        m_sessionManager = client.newSessionManager();
		    IDfLoginInfo loginInfo = new DfLoginInfo();
		    loginInfo.setUser(username);
		    loginInfo.setPassword(ticket);
		    loginInfo.setDomain(domain);
		    m_sessionManager.setIdentity(docbase, loginInfo);
		    m_session = m_sessionManager.getSession(docbase);
		    D2Session.initTBO(m_session);
			LOG.info("Get session from offline data");
		}
		return m_session;
	}

	public void release()
	{
		// Does nothing unless getSession created the session itself.
		if (m_sessionManager != null && m_session != null)
		{
			m_sessionManager.release(m_session);
			LOG.info("Release session from offline data");
		}
	}
	/**
	 * Writes one entry per line as key, tab, colon, tab, value with CRLF endings; a nested map
	 * starts on the next line, one tab deeper, so the dump appears under its key.
	 */
	private String toString(Map map, int indent)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry e = (Map.Entry) iterator.next();
			for (int i=0; i<indent; i++)
				buffer.append('\t');
			buffer.append(e.getKey());
			buffer.append("\t:\t");

			Object value = e.getValue();

			if (value instanceof Map)
			{
				Map childMap = (Map) value;
				buffer.append("\r\n");
				buffer.append(toString(childMap, indent + 1));
			}
			else
			{
				buffer.append(e.getValue());
				buffer.append("\r\n");
			}
		}
		return buffer.toString();
	}

    @Override
	public String toString()
	{
		return toString(m_data, 0); 
	}
}
