/*
 * Builds ACS and BOCS URLs for reading and writing Documentum content, checks content availability
 * per network location, and pushes renditions to a location through predictive caching. All
 * callers share the class's static state. That state is a per-docbase cache of ACS base URLs
 * filled by getAcsUrls, plus three values set from outside through setters: a flag that keeps ACS
 * URLs in results, the DOS extensions treated as compressed, and a location id to name map. The
 * read and write URL methods both reduce each request URL to protocol, authority and path. They
 * drop the URL when that start matches an ACS base URL unless the flag is set, so by default only
 * non-ACS URLs are returned.
 */
package com.emc.common.dctm.contents;

import com.documentum.com.DfClientX;
import com.documentum.com.IDfClientX;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfDocbrokerClient;
import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfNetworkLocationEntry;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.acs.IDfAcsClient;
import com.documentum.fc.client.acs.IDfAcsRequest;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.DfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.inbound.write.AcsWriteManager;
import com.documentum.fc.client.acs.impl.inbound.write.content.ContentMetaData;
import com.documentum.fc.client.acs.impl.inbound.write.request.AcsWriteRequestBean;
import com.documentum.fc.client.acs.internal.IAcsUrlCommand;
import com.documentum.fc.client.acs.internal.IDocbaseId;
import com.documentum.fc.client.content.IDfContent;
import com.documentum.fc.client.content.IDfContentAvailability;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.operations.IDfExportNode;
import com.documentum.operations.IDfExportOperation;
import com.documentum.operations.IDfOperationError;
import com.documentum.operations.IDfPredictiveCachingNode;
import com.documentum.operations.IDfPredictiveCachingOperation;
import com.emc.common.dctm.utils.DfContentUtil;
import com.emc.common.dctm.utils.DfObjectUtilCore;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class D2BocsUtil {

	private static final Logger LOG = LoggerFactory.getLogger(D2BocsUtil.class.getName());

	public static final String COMMAND_READ = "read";
	public static final String COMMAND_WRITE = "write";
	public static final String COMMAND_CHECKIN = "checkin";
	public static final String COMMAND_CHECKIN_WITH_LC = "checkinWithLifeCycle";
	public static final String RUN_CHANGE_STATE_PARAM = "runLCChangeState";
	public static final String COMMAND_EXTRACT = "extract";
	public static final String COMMAND_IMPORT_STRUCTURE = "import_structure";
	public static final String COMMAND_VIEW_LINK_DESTINATION = "view_link_destination";
	public static final String COMMAND_CHECKIN_PDF_FILE = "checkin_pdf_file";
	public static final String DFS_DEFAULT_PORT = "8888";

	/**
	 * Keyed by docbase name. Entries are added once and never refreshed or removed by this class,
	 * so later dm_acs_config changes are not seen. Only the synchronized getAcsUrls touches it.
	 */
	private static Map<String, Set<URL>> s_acsUrls = new HashMap<String, Set<URL>>();
	/**
	 * False by default, so read and write results leave out any URL whose start matches an ACS
	 * base URL.
	 */
	private static boolean s_includeAcsServer = false;
	/**
	 * Empty by default, so no read request asks for compression until setCompressedExtensions is
	 * called. The given set is stored itself, not copied.
	 */
	private static Set<String> s_compressedExtensions = new HashSet<String>();

	/**
	 * Null until setNetworkLocationIdNameMap is called, and getLocationNameFromId needs it set.
	 */
	private static Map<String, String> s_networkLocationIdNameMap = null;

	public static final String AUTO_LOCATION = "(auto)";
	public static final String LOCAL_LOCATION = "(local)";

	/**
	 * Retrieve the ACS server base urls of the docbase, cached per docbase name.
	 * 
	 * @param session
	 * @return
	 * @throws DfException
	 */
	public static synchronized Set<URL> getAcsUrls(IDfSession session) throws DfException {
		Set<URL> result;
		String key = session.getDocbaseName();
		// Uses containsKey rather than a null check, so an empty set cached for a docbase without
		// usable URLs is reused and the query is not run again.
		if (s_acsUrls.containsKey(key)) {
			result = s_acsUrls.get(key);
		} else {
			result = new HashSet<URL>();
			StringBuilder dql = new StringBuilder();
			dql.append("select distinct acs_base_url from dm_acs_config");
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.DF_READ_QUERY);
				while (col.next()) {
					String strUrl = col.getString("acs_base_url");
					// Blank and unparsable values are skipped, so the set can be empty.
					if (!StringUtil.isNullOrEmpty(strUrl)) {
						try {
							result.add(new URL(strUrl));
						} catch (MalformedURLException e) {
							// malformed urls are skipped
						}
					}
				}
			} finally {
				// Closed whether or not the query throws. On an exception nothing is cached, so
				// the next call queries again.
				if (col != null) {
					col.close();
				}
			}
			// Callers get this cached set object itself, not a copy.
			s_acsUrls.put(key, result);
		}
		return result;
	}

	public static String getAcsPageServingUrls(IDfSession session, String objectId, String format, String pageModifier)
			throws DfException {

		String result = null;

		try {

			IDfClientX clientX = new DfClientX();
			clientX.getAcsClient();

			IDfAcsTransferPreferences prefs = clientX.getAcsTransferPreferences();

			IDfEnumeration acsRequests = null;
			IDfSysObject docObj = (IDfSysObject) session.getObject(new DfId(objectId));

			IDfExportOperation exportOp = clientX.getExportOperation();
			exportOp.setAcsTransferPreferences(prefs);

			IDfExportNode exportNode = exportOp.add(docObj);
			exportNode.setFormat(format);
			exportNode.setPageModifier(pageModifier);
			exportNode.setLogicalPageRange(-1, -1);

			if (exportOp.execute()) {
				acsRequests = exportNode.getAcsRequests();
				if (acsRequests != null && acsRequests.hasMoreElements()) {
					IDfAcsRequest acsRequest = (IDfAcsRequest) acsRequests.nextElement();
					result = acsRequest.makeURL();
				}

				else if (exportNode.getFilePath() != null) {
					result = "file://" + exportNode.getFilePath();
				}

			} else {
				throw new DfException("Get url operation failed");
			}

		} catch (DfException dfe) {
			LOG.warn("Page access exception", dfe);
			throw dfe;
		}

		return result;

	}

	/**
	 * Asks the object for ACS requests for format "xml", page 0, page modifier "search_xml_info"
	 * and returns the first URL. It returns null when there is no request or when a DfException
	 * occurs, which is logged without its details and not rethrown.
	 */
	public static String getSearchInfoUrl(IDfSession session, String objectId) throws DfException {

		String result = null;

		try {

			IDfClientX clientX = new DfClientX();
			clientX.getAcsClient();

			IDfAcsTransferPreferences prefs = clientX.getAcsTransferPreferences();

			IDfEnumeration acsRequests = null;
			IDfSysObject docObj = (IDfSysObject) session.getObject(new DfId(objectId));

			acsRequests = docObj.getAcsRequests("xml", 0, "search_xml_info", prefs);

			if (acsRequests.hasMoreElements()) {
				IDfAcsRequest acsRequest = (IDfAcsRequest) acsRequests.nextElement();
				result = acsRequest.makeURL();
			}

		} catch (DfException dfe) {
			LOG.warn("Page access exception");
		}

		return result;

	}

	/**
	 * Get the BOCS urls for a specific file
	 * 
	 * @param sysObject
	 * @param clientNetworkLocationId
	 * @param formatName
	 * 
	 * @return
	 * @throws DfException
	 */
	public static List<URL> getReadBocsUrls(IDfSysObject sysObject, String clientNetworkLocationId, String formatName)
			throws DfException, MalformedURLException {
		// Delegates for page 0 with no page modifier.
		return getReadBocsUrls(sysObject, clientNetworkLocationId, formatName, 0, null);
	}

	/**
	 * Get the BOCS urls for a specific file
	 * 
	 * @param sysObject
	 * @param clientNetworkLocationId
	 * @param formatName
	 * @param pageNumber
	 * @param pageModifier
	 * 
	 * @return
	 * @throws DfException
	 */
	public static List<URL> getReadBocsUrls(IDfSysObject sysObject, String clientNetworkLocationId, String formatName,
			int pageNumber, String pageModifier) throws DfException, MalformedURLException {
		List<URL> result = new ArrayList<URL>();
		StopWatch stopWatch = new StopWatch(true);
		IDfSession session = sysObject.getSession();
		IDfClientX clientX = new DfClientX();
		IDfAcsTransferPreferences transferPreferences = clientX.getAcsTransferPreferences();
		// The client location and BOCS transfer are set only when a location id is given. Without
		// one, only the ACS preference below applies.
		if (!StringUtil.isNullOrEmpty(clientNetworkLocationId)) {
			transferPreferences.setClientNetworkLocationId(clientNetworkLocationId);
			transferPreferences.allowBocsTransfer(true);
		}
		transferPreferences.preferAcsTransfer(true);
		Set<URL> acsUrls = getAcsUrls(session);
		if (!StringUtil.isNullOrEmpty(formatName)) {
			// "_DEFAULT_" turns into "pdf" when DfContentUtil finds a non-null content id for pdf
			// page 0. Otherwise it takes the object's content type. For example, an object with a
			// pdf rendition is read as pdf and one without is read in its own type.
			if (formatName.equals("_DEFAULT_")) {
				formatName = "pdf";
				IDfId contentId = DfContentUtil.getContentId(session, sysObject.getObjectId(), "pdf", 0, null);
				if (contentId.isNull()) {
					formatName = sysObject.getContentType();
				}
			}
		}
		IDfEnumeration acsRequests = sysObject.getAcsRequests(formatName, pageNumber, pageModifier, transferPreferences);
		while (acsRequests.hasMoreElements()) {
			IDfAcsRequest acsRequest = (IDfAcsRequest) acsRequests.nextElement();
			// A null format name falls back to the object's primary format. That format decides
			// both compression and the file name.
			IDfFormat format = formatName == null ? sysObject.getFormat() : session.getFormat(formatName);
			if (isCompressedFormat(format)) {
				acsRequest.setCompression(true);
			}
			try {
				String filename = DfObjectUtilCore.getCompatibleFilenameForWindows(sysObject, format);
				// The file name is added as a query parameter, UTF-8 encoded with "+" turned into
				// "%20". For example, "My File.pdf" becomes filename=My%20File.pdf.
				URL url = new URL(acsRequest.makeURL() + "&filename="
						+ URLEncoder.encode(filename, "UTF-8").replace("+", "%20"));
				URL startUrl = new URL(url.getProtocol() + "://" + url.getAuthority() + url.getPath());
				if (s_includeAcsServer || !acsUrls.contains(startUrl)) {
					result.add(url);
				}
			} catch (UnsupportedEncodingException e) {
				// Nothing
			}
		}
		LOG.debug("Calculate read BOCS urls - {}", stopWatch);
		return result;
	}

	/**
	 * return true if format is a compressed file
	 * 
	 * @param format
	 * @return
	 * @throws DfException
	 */
	public static boolean isCompressedFormat(IDfFormat format) throws DfException {
		// A null format gives false. The match is on the exact DOS extension string, so case
		// matters.
		return format != null && s_compressedExtensions.contains(format.getDOSExtension());
	}

	public static void setCompressedExtensions(Set<String> compressedExtensions) {
		s_compressedExtensions = compressedExtensions;
	}

	/**
	 * Get the BOCS write urls for a specific file
	 * 
	 * @param sysObject
	 * @param clientNetworkLocationId
	 * 
	 * @return
	 * @throws DfException
	 */
	public static List<URL> getWriteBocsUrls(IDfSysObject sysObject, String clientNetworkLocationId)
			throws DfException, MalformedURLException {
		List<URL> result = new ArrayList<URL>();
		IDfSession session = sysObject.getSession();
		IDfClientX clientX = new DfClientX();
		Set<URL> acsUrls = getAcsUrls(session);
		IDfAcsTransferPreferences transferPreferences = clientX.getAcsTransferPreferences();
		transferPreferences.setClientNetworkLocationId(clientNetworkLocationId);
		IDfFormat format = sysObject.getFormat();
		// An object without content first gets an empty content of type "unknown" and is saved
		// with saveLock. That way a content object and storage id exist for the write request, and
		// the object in the repository is changed as a side effect.
		if (sysObject.getContentsId().isNull()) {
			sysObject.setContentType("unknown");
			sysObject.setContent(new ByteArrayOutputStream());
			sysObject.saveLock();
		}
		IDfId contentObjectId = sysObject.getContentsId();
		// Read after the possible saveLock above, so it refers to the content just created when
		// there was none.
		IDfContent content = contentObjectId.isNull() ? null : (IDfContent) session.getObject(contentObjectId);
		IAcsUrlCommand command = IAcsUrlCommand.WRITE;
		long length = 0;
		long resourceForkLength = -1;
		IDfId objectId = sysObject.getObjectId();
		IDfId formatId = format == null ? DfId.DF_NULLID : format.getObjectId();
		IDfId storeId = content == null ? DfId.DF_NULLID : content.getStorageId();
		String formatName = format == null ? null : format.getName();
		int pageNumber = 0;
		String pageModifier = null;
		String objectName = sysObject.getObjectName();
		String contentStorerExtraData = null;
		int partition = 0;
		Boolean calculateHash = null;
		IDocbaseId docbaseId = null;
		// Describes a write of page 0 of the object's primary format into the storage of its
		// current content, with length 0 and no page modifier.
		ContentMetaData contentMetaData = new ContentMetaData(command, length, resourceForkLength, objectId,
				contentObjectId, formatId, storeId, formatName, pageNumber, pageModifier, objectName,
				contentStorerExtraData, partition, calculateHash, docbaseId);
		boolean skipUnavailableServers = true;
		AcsWriteManager acsWriteManager = new AcsWriteManager(contentMetaData,
				((DfAcsTransferPreferences) transferPreferences).getImmutable(), skipUnavailableServers);
		AcsWriteRequestBean[] requests;
		try {
			requests = acsWriteManager.getRequests(session);
			for (int i = 0; i < requests.length; i++) {
				((IDfAcsRequest) requests[i]).setCompression(false);
				URL url = new URL(((IDfAcsRequest) requests[i]).makeURL());
				URL startUrl = new URL(url.getProtocol() + "://" + url.getAuthority() + url.getPath());
				// Same ACS filter as in getReadBocsUrls.
				if (s_includeAcsServer || !acsUrls.contains(startUrl)) {
					result.add(url);
				}
			}
		} catch (Exception e) {
			LOG.error("{}", e);
		}
		return result;
	}

	/**
	 * Returns the name of the first network location DFC reports for the IP, or null when there is
	 * none.
	 */
	public static String getLocationName(String ip) throws DfException {
		String result = null;
		IDfEnumeration enumLocations = getClientNetworkLocations(ip);
		if (enumLocations.hasMoreElements()) {
			IDfNetworkLocationEntry entry = (IDfNetworkLocationEntry) enumLocations.nextElement();
			result = entry.getName();
		}
		return result;
	}

	/**
	 * Returns null for ids not in the map.
	 */
	public static String getLocationNameFromId(String id) {
		return s_networkLocationIdNameMap.get(id);
	}

	/**
	 * Same lookup as getLocationName but returns the location id.
	 */
	public static String getLocationId(String ip) throws DfException {
		String result = null;
		IDfEnumeration enumLocations = getClientNetworkLocations(ip);
		if (enumLocations.hasMoreElements()) {
			IDfNetworkLocationEntry entry = (IDfNetworkLocationEntry) enumLocations.nextElement();
			result = entry.getId();
		}
		return result;
	}

	public static void setNetworkLocationIdNameMap(Map<String, String> idNameMap) {
		s_networkLocationIdNameMap = idNameMap;
	}

	public static IDfEnumeration getClientNetworkLocations(String ip) throws DfException {
		IDfClientX clientX = new DfClientX();
		IDfAcsClient acsClient = clientX.getAcsClient();
		return acsClient.getClientNetworkLocations(ip, null);
	}

	/**
	 * Adds one predictive caching node per rendition of the object, each set to that rendition's
	 * full_format, all aimed at the one network location id given, then runs the operation. It
	 * returns false without doing anything for a null or empty location. It also returns false
	 * when execution fails (errors are logged) or throws (logged, not rethrown). Exceptions while
	 * reading renditions do propagate.
	 */
	public static boolean pushAllContent(String location, IDfSysObject sysObject) throws Exception {
		boolean result = false;
		if (location != null && location.length() != 0) {
			IDfPredictiveCachingOperation operation;
			IDfClientX clientX;
			IDfList list;
			clientX = new DfClientX();
			operation = clientX.getPredictiveCachingOperation();
			list = new DfList();
			list.append(location);
			operation.setNetworkLocationIds(list);
			IDfCollection col = null;
			try {
				col = sysObject.getRenditions("r_object_id,full_format");
				while (col.next()) {
					String formatName = col.getString("full_format");
					LOG.info("id={}, name={}, format={} => {}", sysObject.getObjectId(), sysObject.getObjectName(),
							formatName, location);
					IDfPredictiveCachingNode node = operation.add(sysObject);
					node.setFormat(formatName);
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
			try {
				result = operation.execute();
				LOG.info("Result of pushAllContent is " + result);
				if (!result) {
					IDfList errors = operation.getErrors();
					for (int i = 0; i < errors.getCount(); i++) {
						IDfOperationError e = (IDfOperationError) errors.get(i);
						LOG.error("Error " + e.getMessage());
					}
				}
			} catch (Exception e) {
				LOG.error("Error in pushAllContent function", e);
			}
			LOG.info("=========================================================================");
		}
		return result;
	}

	/**
	 * Reads r_last_status from the docbroker's ACS server map for the docbase. Any exception on
	 * the way yields the text "Not started".
	 */
	public static String getAcsServerStatus(String docbase) {
		String result;
		try {
			IDfClientX clientX = new DfClientX();
			IDfDocbrokerClient docbrokerClient = clientX.getDocbrokerClient();
			IDfTypedObject typedObject = docbrokerClient.getAcsServerMap(docbase);
			result = typedObject.getString("r_last_status");
		} catch (Exception e) {
			result = "Not started";
		}
		return result;
	}


	/**
	 * Return true if content is available for a specific locationId
	 * @param sysObject sysObject
	 * @param locationId target location Id
	 * @return true if content is available
	 * @throws DfException
	 */
	public static boolean isContentAvailable(final IDfSysObject sysObject, String locationId) throws DfException {
		boolean result = false;
		// DFC is asked only when the user has at least read permit and the object has content.
		// Otherwise the answer is false.
		if (sysObject.getPermit() >= IDfACL.DF_PERMIT_READ && !sysObject.getContentsId().isNull()) {
			// Checks the primary format, page 0, with no page modifier.
			result = D2BocsUtil.isContentAvailable(sysObject, null, 0, null, locationId);
		}
		return result;
	}

	/**
	 * Return true if content is available for a specific locationId
	 * @param sysObject sysObject
	 * @param formatName format name
	 * @param pageNumber page number
	 * @param pageModifier page modifier
	 * @param locationId target locationId
	 * @return true if content is available
	 * @throws DfException
	 */
	public static boolean isContentAvailable(final IDfSysObject sysObject, String formatName, int pageNumber, String pageModifier,
			String locationId) throws DfException {
		// This start value is always replaced: by the availability answer, or by false on a
		// NullPointerException. Other DfExceptions propagate.
		boolean result = true;
		try {
			IDfContentAvailability availability;
			availability = sysObject.getContentAvailability(formatName, pageNumber, pageModifier, locationId);
			// True when the content is available at the location either directly or through ACS.
			result = availability.isContentAvailable() || availability.isContentAcsAvailable();
			LOG.debug("isContentAvailable = {}", availability.isContentAvailable());
			LOG.debug("isContentAcsAvailable = {}", availability.isContentAcsAvailable());
		} catch (NullPointerException e) {
			result = false;
		}
		LOG.debug("Content of {} available for {} = {}", sysObject.getObjectId(), locationId, result);
		return result;
	}

	/**
	 * Affects every later read and write URL call in the process.
	 */
	public static void setIncludeAcsServer(boolean includeAcsServer) {
		s_includeAcsServer = includeAcsServer;
	}

}
