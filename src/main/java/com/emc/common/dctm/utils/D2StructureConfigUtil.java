/*
 * Resolves the repository folder that content is linked to, copies JSON property values onto a
 * repository object's attributes, and normalises ISO timestamps for time attributes. fetchLinkId
 * picks the folder from a given id, from a cabinet/folder path or from the user's default folder.
 * For the path case it calls getLinkIdFromLinkPath, which queries existing folders and creates any
 * that are missing. applyPropertiesToRootFolder flattens each JSON value into a list through
 * getPropertiesTempValuesFromJSONObject and sends time strings through
 * validateAndSanitizeDateFormat. The only shared state is the static logger and the date-format
 * pattern.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.link.ID2LinkConfig;
import com.emc.d2.api.exceptions.D2FolderNoWritePermitException;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class D2StructureConfigUtil {
	private final static Logger LOG = C6Logger.getAPILogger(D2StructureConfigUtil.class.getName());

	/**
	 * ISO date-format used for time attribute values.
	 **/
	static final String D2REST_ISODATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

	/**
	 * Method to resolve the folder to link to, checking that it has at least
	 * "Write" permit when it is given by id or taken from the user's default
	 * folder.
	 * 
	 * @param session
	 * @param linkConfig
	 * @param contentId
	 * @param linkPath
	 * @return IDfId
	 * @throws D2FolderNoWritePermitException, DfException
	 */

	public static IDfId fetchLinkId(IDfSession session, ID2LinkConfig linkConfig, IDfId contentId, String linkPath)
			throws D2FolderNoWritePermitException, DfException {
		// A non-null linkConfig returns contentId unchanged with no permit check; otherwise the
		// order of choice is a non-null id, then a non-empty linkPath, then the user's default
		// folder.
		if (null == linkConfig) {
			// Folder to store crawled content is not configured.
			if (!contentId.isNull() && !contentId.getId().equals(DfId.DF_NULLID)) {

				// Linking directly to a folder by passing the folder_id.
				IDfSysObject contentObject = (IDfSysObject) session.getObject(contentId);

				// The permit check runs only in the id branch and the default-folder branch; the
				// path branch resolves or creates folders without one.
				if (!checkForObjectPermission(contentObject)) {
					throw new D2FolderNoWritePermitException(session);
				}

			} else if (null != linkPath && !linkPath.isEmpty()) {

				// One leading and one trailing slash are stripped after trimming, so " /Cab/A/ "
				// becomes "Cab/A", whose first segment is taken as the cabinet.
				linkPath = linkPath.trim();

				if (linkPath.endsWith("/")) {
					linkPath = linkPath.substring(0, linkPath.length() - 1);
				}

				if (linkPath.startsWith("/")) {
					linkPath = linkPath.substring(1, linkPath.length());
				}

				contentId = new DfId(getLinkIdFromLinkPath(session, linkPath));

			} else {
				// Both link_id and link_path are not passed, hence get users
				// default folder for linking.
				String defaultFolder = session.getUser(null).getDefaultFolder();

				// With no default folder set, contentId falls through as passed, typically a null
				// id, and that is what the method returns.
				if (null != defaultFolder && !defaultFolder.isEmpty()) {

					IDfSysObject defaultFolderObject = (IDfSysObject) session.getObjectByPath(defaultFolder);

					if (!checkForObjectPermission(defaultFolderObject)) {
						throw new D2FolderNoWritePermitException(session);
					}

					contentId = defaultFolderObject.getObjectId();
				}
			}
		}

		LOG.debug("contentId= " + contentId);

		return contentId;
	}

	/**
	 * Only the exact write and delete permit levels pass; any lower level, such as read or
	 * version, returns false.
	 */
	private static boolean checkForObjectPermission(IDfSysObject sysObject) throws DfException {
		int intObjectPermit = sysObject.getPermit();
		if (intObjectPermit == IDfACL.DF_PERMIT_WRITE || intObjectPermit == IDfACL.DF_PERMIT_DELETE) {
			return true;
		}
		return false;
	}

	public static void applyPropertiesToRootFolder(IDfSession session, IDfSysObject linkedObject, JSONObject jsonObject,
			boolean isImport) throws DfException, ParseException {
		// Attributes are driven by the object's own attribute list, so JSON keys that name no
		// attribute of the type are ignored.
		int count = linkedObject.getAttrCount();

		for (int i = 0; i < count; i++) {
			IDfAttr srcAttr = linkedObject.getAttr(i);
			String attrName = srcAttr.getName();

			try {
				if (jsonObject.has(attrName) && null != jsonObject.get(attrName)) {
					// On an immutable object, an attribute is written only if its type description
					// flags ignore_immutable; otherwise it is skipped.
					if (linkedObject.isImmutable()) {
						IDfTypedObject attrDesc = session.getTypeDescription(linkedObject.getTypeName(), attrName,
								null, null);
						if (!attrDesc.getBoolean("ignore_immutable"))
							continue;
					}
					// if this attr is a r_ or i_ attr we don't add it
					if (attrName.startsWith("r_") || attrName.startsWith("i_")) {
						continue;
					}

					// When isImport is false, the loop runs its checks but changes no attribute.
					if (isImport) {
					
						linkedObject.getType();
						String tmpValue = null;
						
						// A scalar JSON value becomes a one-element list, and an array keeps its
						// order, so index j below maps to repeating position j.
						List tmpValues = getPropertiesTempValuesFromJSONObject(jsonObject, attrName);
						
						switch (linkedObject.getAttrDataType(attrName)) {
							case IDfType.DF_BOOLEAN:
								if (linkedObject.isAttrRepeating(attrName)) {

									// Values are written to positions 0 to size-1; any existing
									// repeating values past the list length are not removed here.
									for (int j = 0; j < tmpValues.size(); j++) {
										String sValue = String.valueOf(tmpValues.get(j));
										boolean booleanValue = DfUtil.toBoolean(sValue);
										linkedObject.setRepeatingBoolean(attrName, j, booleanValue);
									}
								
								} else {
									// An empty JSON array yields an empty list, so get(0) throws
									// and the catch below rethrows it as a RuntimeException.
									tmpValue = String.valueOf(tmpValues.get(0));
									boolean booleanValue = DfUtil.toBoolean(tmpValue);
									linkedObject.setBoolean(attrName, booleanValue);
								}
								break;
								
							case IDfType.DF_INTEGER:
								if (linkedObject.isAttrRepeating(attrName)) {
									
									for (int j = 0; j < tmpValues.size(); j++) {
										// A JSON number 12 arrives as Integer 12 and a string "12"
										// is converted by DfUtil.toInt; any other type, such as
										// Long or Double, leaves the value 0.
										int intValue = 0;
										if (tmpValues.get(j) instanceof Integer) 
											intValue  = (Integer) tmpValues.get(j);
										else if (tmpValues.get(j) instanceof String)
											intValue  = DfUtil.toInt((String) tmpValues.get(j));										
										
										linkedObject.setRepeatingInt(attrName, j, intValue);
									}									
									
								} else {
									
									int intValue = 0;									
									if (tmpValues.get(0) instanceof Integer) 
										intValue  = (Integer) tmpValues.get(0);
									else if (tmpValues.get(0) instanceof String)
										intValue  = DfUtil.toInt((String) tmpValues.get(0));			

									linkedObject.setInt(attrName, intValue);
								}
								break;
								
							case IDfType.DF_TIME:
								IDfTime time = null; 
								if (linkedObject.isAttrRepeating(attrName)) {

									for (int j = 0; j < tmpValues.size(); j++) {
										// Time values must be JSON strings; any other type fails
										// the cast and is rethrown as a RuntimeException.
										String sValue = (String) tmpValues.get(j);
										time = new DfTime(validateAndSanitizeDateFormat(sValue),
												D2REST_ISODATE_FORMAT);
										linkedObject.setRepeatingTime(attrName, j, time);
									}
									
								} else {
									
									time = new DfTime(validateAndSanitizeDateFormat((String) tmpValues.get(0)),
											D2REST_ISODATE_FORMAT);
									linkedObject.setTime(attrName, time);									
								}								
								
								break;
								
							// Other data types (string, double, id) are written through DfValue
							// built from the value's string form, so 3.5 is passed as "3.5".
							default:

								if (linkedObject.isAttrRepeating(attrName)) {

									for (int j = 0; j < tmpValues.size(); j++) {
										String sValue = String.valueOf(tmpValues.get(j));
										IDfValue value = new DfValue(sValue);
										linkedObject.setRepeatingValue(attrName, j, value);
									}
									
								} else {
									IDfValue value = new DfValue(String.valueOf(tmpValues.get(0)));
									linkedObject.setValue(attrName, value);
								}
						}
					}

				}
			} catch (Exception e) {
				// Each failure on an attribute, including DfException and ParseException, stops
				// the whole loop as an unchecked exception, so earlier attributes may already be
				// set.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns an empty list when the key is absent; callers then see no values.
	 */
	public static List getPropertiesTempValuesFromJSONObject(JSONObject jsonObject, String attrName) {
		List result = new ArrayList();

		try {
			if (jsonObject.has(attrName)) {
				if (jsonObject.get(attrName) instanceof JSONArray) {
					JSONArray values = (JSONArray) jsonObject.get(attrName);
					for (int j = 0; j < values.length(); j++) {
						result.add(values.get(j));
					}
				} else {
					result.add(jsonObject.get(attrName));
				}
			}
			return result;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Method to get the id of the folder at a path like A/B/C/D, where A is
	 * always a cabinet and (B,C,D) are folders in a hierarchy under it.
	 * Missing folders are created.
	 * 
	 * @param session
	 * @param linkPath
	 * @return linkId
	 * @throws DfException
	 */
	private static String getLinkIdFromLinkPath(IDfSession session, String linkPath) throws DfException {

		// "Cab/A/B" splits into ["Cab", "A", "B"]; index 0 is looked up as a cabinet and the rest
		// are folder levels.
		List<String> folders = StringUtil.split(linkPath, '/');
		String cabinetName = folders.get(0);
		IDfId cabinetId = C6DfSessionUtil.getObjectIdByName(session, DfDocbaseConstants.DM_CABINET, cabinetName);

		String parentId = cabinetId.getId();
		String folderInClause = "";
		// For levels A and O'Neil this builds 'A','O''Neil' for the DQL IN list.
		for (int i = 1; i < folders.size(); i++) {
			// single quotes are doubled to keep the DQL literal intact
			folderInClause += "'" + folders.get(i).replace("'", "''") + "',";
		}
		if (folderInClause.endsWith(",")) {
			folderInClause = folderInClause.substring(0, folderInClause.length() - 1);
		}

		// With a path that names only the cabinet, the list is empty and the cabinet id is
		// returned with no query.
		if (null != folderInClause && !folderInClause.isEmpty()) {

			StringBuffer dql = new StringBuffer(128);

			// The query returns ancestor folders of any folder bearing one of the names, with each
			// row's name, i_folder_id and id, which are then matched level by level.
			dql.append(
					"select f.r_object_id, f.object_name, f.i_folder_id from dm_folder f where r_object_id in ( select i_ancestor_id from dm_folder f  where f.object_name in (");
			dql.append(folderInClause);
			dql.append("))");

			LOG.debug("DQL= " + dql);

			IDfQuery query = new DfQuery();
			IDfCollection col = null;

			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.DF_READ_QUERY);
				List<String[]> rows = new ArrayList<String[]>();
				// All rows are buffered so the collection can be matched repeatedly and closed in
				// the finally block.
				while (col.next()) {
					rows.add(new String[] { col.getString("object_name"), col.getString("i_folder_id"), col.getString("r_object_id") });
				}

				// Each level looks for a row with the expected name whose i_folder_id equals the
				// current parent, then descends. For example, with Cab/A/B where only A exists,
				// A's id becomes the parent and B is created under it.
				boolean keepLooping = true;
				for (int i = 1; i < folders.size(); i++) {

					boolean isFound = false;

					for (int r = 0; keepLooping && r < rows.size(); r++) {

						if (rows.get(r)[0].equals(folders.get(i))
								&& rows.get(r)[1].equals(parentId)) {
							isFound = true;
							parentId = rows.get(r)[2];
							break;
						}
					}
					// Once one level is missing, keepLooping stays false and the row search is
					// skipped. Every deeper level is then created new under the folder just made.
					keepLooping = isFound;
					if (!keepLooping) {
						IDfSysObject folder = (IDfSysObject) session.newObject(DfDocbaseConstants.DM_FOLDER);
						folder.setObjectName(folders.get(i));
						// The folder is linked before save so it is stored under its parent.
						folder.link(parentId.toString());
						folder.save();
						parentId = folder.getObjectId().getId();
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		}
		// The result is the id string of the deepest folder, found or created.
		return parentId;
	}

	/**
	 * Method validates the date format and converts a date in the alternate
	 * ISO date-format (yyyy-MM-dd'T'HH:mm:ss.SSSXXX) to
	 * yyyy-MM-dd'T'HH:mm:ss.SSSZZ in UTC.
	 * 
	 * @param dateParam
	 * @return date in D2REST_ISODATE_FORMAT
	 * @throws ParseException
	 */
	private static String validateAndSanitizeDateFormat(String dateParam) throws ParseException {

		String D2REST_ISODATE_FORMAT_ALTERNATE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

		// Only originalFormat is set to UTC, so a value parsed by the alternate pattern is
		// rewritten in UTC with a +0000-style offset.
		SimpleDateFormat originalFormat = new SimpleDateFormat(D2REST_ISODATE_FORMAT);

		SimpleDateFormat alternateFormat = new SimpleDateFormat(D2REST_ISODATE_FORMAT_ALTERNATE);

		originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		ParsePosition pp = new ParsePosition(0);

		// Try parsing with original-format first.
		originalFormat.parse(dateParam, pp);

		// A ParsePosition parse does not throw; success means the whole string was consumed, so
		// trailing text counts as failure.
		if (pp.getIndex() == dateParam.length()) {

			// A value that already matches the main pattern is returned unchanged, not shifted to
			// UTC.
			return dateParam;

		} else {
			// Either parsing failed or there is unparsed part, add check for
			// alternate format.
			pp.setIndex(0);
			// The index is reset so the second parse starts from the beginning; a failed parse
			// returns null and leaves the index short of the length.
			Date date = alternateFormat.parse(dateParam, pp);

			if (pp.getIndex() == dateParam.length()) {

				// Change timeZone to UTC
				return originalFormat.format(date);
			}
		}

		// If parsing using both formats failed, throw ParseException.
		throw new ParseException("Invalid date-format passed, only ISO date-format accepted.", pp.getIndex());

	}

	
}
