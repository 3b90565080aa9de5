package com.emc.d2.api.utils;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfDocument;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfRelationType;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <b>DfcObjectUtils</b> class provides static utility routines used to perform various object-related functions.
 */
public class DfcObjectUtils {
    private static Logger LOG = LoggerFactory.getLogger(DfcObjectUtils.class);
    public static final String DM_FOLDER_OBJECT_TYPE = "dm_folder";
    public static final String SYSTEM_ACL_DOMAIN = "dm_dbo";
    public static final String CURRENT_VERSION_LABEL = "CURRENT";

    private static final String ELLIPSIS_STRING = "...";

    private DfcObjectUtils() {
    }

    /**
     * Returns the {@link IDfSysObject} object for the current version of the specified object. The current version is
     * located by a query on the chronicle ID of the object.
     *
     * @param object Object for which the current version is required, or null.
     * @return The {@link IDfSysObject} object of the current version if the object exists, otherwise null.
     * @throws DfException
     */
    public static IDfSysObject getCurrentVersion(IDfSysObject object) throws DfException {
        if (object == null)
            return null;
        // Without (all), the query sees only the current version of the chronicle.
        String query = "select r_object_id from dm_sysobject where i_chronicle_id = "
                + StringUtils.quote(object.getChronicleId().getId());
        return QueryUtils.getUniqueObjectByQuery(query, object.getSession(), true, false);
    }

    /**
     * Fetches a persistent object from the repository only if the in-memory copy is out-of-date with respect to the
     * current instance in the repository.
     *
     * @param object {@link IDfPersistentObject} - Object to be re-fetched.
     * @throws DfException - if the specified object is null or no longer exists.
     */
    public static void fetchObjectIfRequired(IDfPersistentObject object) throws DfException {
        if (object == null)
            throw new DfException("Invalid object: null");
        int cachedVStamp = object.getVStamp();
        // Queries the object's own type, with (all) for sysobjects so that non-current versions are
        // found too. The default of -1 marks an ID that returned no row.
        String query = "select i_vstamp from " + object.getType().getName() + (object instanceof IDfSysObject ? "(all)" : "")
                + " where r_object_id = '" + object.getObjectId().getId() + "'";
        int currentVStamp = QueryUtils.getQueryResultAsInteger(query, -1, object.getSession());
        // i_vstamp grows on each save, so a repository value above the cached one means the
        // in-memory copy is stale. Equal or lower values leave the object untouched.
        if (currentVStamp < 0)
            throw new DfException("Invalid object ID: " + object.getObjectId().getId()
                    + ": the specified object does not exist or is no longer accessible.");
        else if (currentVStamp > cachedVStamp) {
            DfLogger.debug(DfcObjectUtils.class,
                    "Re-fetching {0} \"{1}\" (ID={2}) - cached object is out-of-date", new String[]{object.getType().getName(),
                            object.getString(object.hasAttr("object_name") ? "object_name" : "r_object_id"), object.getObjectId().getId()}, null);
            object.fetch(null);
        } else
            DfLogger.debug(DfcObjectUtils.class, "Cached {0} \"{1}\" (ID={2}) is up-to-date",
                    new String[]{object.getType().getName(), object.getString(object.hasAttr("object_name") ? "object_name" : "r_object_id"),
                            object.getObjectId().getId()}, null);
    }

    /**
     * Fetches a persistent object from the repository only if the in-memory copy is out-of-date with respect to the
     * current instance in the repository.
     *
     * @param objectId ID of the object to be re-fetched.
     * @param session  {@link IDfSession} object that specifies the repository connection.
     * @throws DfException
     */
    public static void fetchObjectIfRequired(String objectId, IDfSession session) throws DfException {
        // Rejects a null, empty or all-zero ID before any repository call. The all-zero form is
        // the literal this class also writes for null IDs.
        if (objectId == null || objectId.length() <= 0 || objectId.equals("0000000000000000"))
            throw new DfException("Invalid object ID: " + objectId);
        IDfPersistentObject object = session.getObject(new DfId(objectId));
        DfcObjectUtils.fetchObjectIfRequired(object);
    }

    /**
     * Returns an array containing the value of the specified string attribute of a repository object.
     *
     * @param object      {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute   Name of the (repeating) string attribute for which the range of values is required.
     * @param quoteValues Flag that indicates whether or not the string values to be returned are to be quoted.
     * @return An array containing the (repeating string) attribute values, or null if the attribute is not present in
     * the object.
     * @throws DfException
     */
    public static String[] getAllStringAttributeValues(IDfTypedObject object, String attribute, boolean quoteValues)
            throws DfException {
        // A missing attribute gives null, while a present attribute with no values gives an empty
        // array.
        if (object.hasAttr(attribute) == false)
            return null;
        ArrayList<String> results = new ArrayList<String>();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++) {
            // Each value is quoted separately, ready for use in a DQL list.
            if (quoteValues == true)
                results.add(StringUtils.quote(object.getRepeatingString(attribute, i)));
            else
                results.add(object.getRepeatingString(attribute, i));
        }
        return results.toArray(new String[0]);
    }

    /**
     * Returns an array containing the value of the specified Time attribute of a repository object.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) Time attribute for which the range of values is required.
     * @return An array containing the (repeating Time) attribute values, or null if the attribute is not present in
     * the object.
     * @throws DfException
     */
    public static IDfTime[] getAllTimeAttributeValues(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        ArrayList<IDfTime> results = new ArrayList<IDfTime>();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++)
            results.add(object.getRepeatingTime(attribute, i));
        return results.toArray(new IDfTime[0]);
    }

    /**
     * Returns an array containing the value of the specified Integer attribute of a repository object.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) Integer attribute for which the range of values is required.
     * @return An array containing the (repeating Integer) attribute values, or null if the attribute is not present in
     * the object.
     * @throws DfException
     */
    public static int[] getAllIntegerAttributeValues(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        int n = object.getValueCount(attribute);
        int[] results = new int[n];
        for (int i = 0; i < n; i++) {
            results[i] = object.getRepeatingInt(attribute, i);
        }
        return results;
    }

    /**
     * Returns an array containing the value of the specified double attribute of a repository object.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) double attribute for which the range of values is required.
     * @return An array containing the (repeating double) attribute values, or null if the attribute is not present in
     * the object.
     * @throws DfException
     */
    public static double[] getAllDoubleAttributeValues(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        int n = object.getValueCount(attribute);
        double[] results = new double[n];
        for (int i = 0; i < n; i++) {
            results[i] = object.getRepeatingDouble(attribute, i);
        }
        return results;
    }

    /**
     * Returns an array containing the value of the specified boolean attribute of a repository object.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) boolean attribute for which the range of values is required.
     * @return An array containing the (repeating boolean) attribute values, or null if the attribute is not present in
     * the object.
     * @throws DfException
     */
    public static boolean[] getAllBooleanAttributeValues(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        int n = object.getValueCount(attribute);
        boolean[] results = new boolean[n];
        for (int i = 0; i < n; i++) {
            results[i] = object.getRepeatingBoolean(attribute, i);
        }
        return results;
    }

    /**
     * Returns an array containing the value of the specified ID attribute of a repository object.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) ID attribute for which the range of values is required.
     * @return An array containing the (repeating ID) attribute values, or null if the attribute is not present in the
     * object.
     * @throws DfException
     */
    public static IDfId[] getAllIDAttributeValues(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        ArrayList<IDfId> results = new ArrayList<IDfId>();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++) {
            results.add(object.getRepeatingId(attribute, i));
        }
        return results.toArray(new IDfId[0]);
    }

    /**
     * Returns a string containing the list of values of a (repeating) string attribute, delimited by a comma.
     *
     * @param object      {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute   Name of the (repeating) string attribute for which the list of values is required.
     * @param quoteValues Flag that indicates whether or not the string values contained in the list returned are to be
     *                    quoted.
     * @return The list of repeating attribute values separated by a non-quoted comma, or null if the attribute is not
     * present in the object.
     * @throws DfException
     */
    public static String getAllAttributeValuesAsCSList(IDfTypedObject object, String attribute, boolean quoteValues)
            throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        StringBuffer results = new StringBuffer();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++) {
            // The comma is written before a value is checked, so a null value leaves an empty
            // slot, as in "a,,b".
            if (i > 0)
                results.append(',');
            String value = object.getRepeatingString(attribute, i);
            if (value != null)
                if (quoteValues == true)
                    results.append(StringUtils.quote(object.getRepeatingString(attribute, i)));
                else
                    results.append(object.getRepeatingString(attribute, i));
        }
        return results.toString();
    }

    /**
     * Returns a string containing the list of values of a (repeating) string attribute, delimited by a comma.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) string attribute for which the list of values is required.
     * @return The list of repeating attribute values separated by a comma, or null if the attribute is not present in
     * the object. Values containing one or more commas, double-quote or single-quote characters are quoted.
     * @throws DfException
     */
    public static String getAllAttributeValuesAsCSList(IDfTypedObject object, String attribute) throws DfException {
        if (object.hasAttr(attribute) == false)
            return null;
        StringBuffer results = new StringBuffer();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++) {
            if (i > 0)
                results.append(',');
            String value = object.getRepeatingString(attribute, i);
            if (value != null)
                if (value.indexOf(',') < 0 && value.indexOf('\"') < 0 && value.indexOf('\'') < 0)
                    results.append(value);
                else
                    results.append(StringUtils.quote(value));
        }
        return results.toString();
    }

    /**
     * Returns a string containing the list of time values of a (repeating) time attribute, delimited by a comma.
     *
     * @param object    {@link IDfTypedObject} - Typed object that contains the attribute.
     * @param attribute Name of the (repeating) time attribute for which the list of values is required.
     * @param format    {@link String} - time format; not applied, the values are returned as milliseconds since the
     *                  epoch.
     * @return The list of repeating time attribute values separated by a comma, or null if the attribute is not present
     * in the object.
     * @throws DfException
     */
    public static String getAllAttributeTimeValuesAsCSList(IDfTypedObject object, String attribute, String format)
            throws DfException {
        // format is ignored; each time is written as milliseconds since the epoch, and a time
        // without a date leaves an empty slot.
        if (object.hasAttr(attribute) == false)
            return null;
        StringBuffer results = new StringBuffer();
        int n = object.getValueCount(attribute);
        for (int i = 0; i < n; i++) {
            if (i > 0)
                results.append(',');
            @SuppressWarnings("deprecation")
            IDfTime value = object.getRepeatingTime(attribute, i);
            if (value != null) {
                Date javaDate = value.getDate();
                if (javaDate == null)
                    results.append("");
                else
                    results.append(String.valueOf(javaDate.getTime()));
            }

        }
        return results.toString();
    }

    /**
     * Returns the ID of all ancestral (direct and indirect parent) folders of a given SysObject.
     *
     * @param object {@link IDfSysObject} - SysObject for which the list of all ancestral folders is required.
     * @return IDs of all ancestral (direct and indirect parent) folders in any order.
     * @throws DfException
     */
    public static String[] getDirectAndIndirectParentFolderObjectIds(IDfSysObject object) throws DfException {
        if (object == null)
            return null;
        ArrayList<String> ancestralFolderIDList = new ArrayList<String>();
        ArrayList<String> folderIDsToExplore = new ArrayList<String>();
        // The direct parents seed both the result and the first level to explore. An unfiled
        // object therefore yields an empty array without querying.
        int n = object.getValueCount("i_folder_id");
        for (int i = 0; i < n; i++) {
            String folderId = object.getRepeatingString("i_folder_id", i);
            ancestralFolderIDList.add(folderId);
            folderIDsToExplore.add(folderId);
        }
        // Walks up the folder tree one level per query until a level yields no parents. A folder
        // reached through two paths is added once per path, so IDs may repeat.
        while (folderIDsToExplore != null && !folderIDsToExplore.isEmpty()) {
            String query = "select i_folder_id, r_object_id from dm_folder where r_object_id in ("
                    + StringUtils.listToString(folderIDsToExplore, false) + ") and any i_folder_id is not null";
            String[] nextLevelParentFolders = QueryUtils.getAllQueryResultsAsStrings(query, object.getSession());
            if (nextLevelParentFolders == null || nextLevelParentFolders.length == 0)
                folderIDsToExplore = null;
            else {
                folderIDsToExplore.clear();
                for (String nextLevelParentFolder : nextLevelParentFolders) {
                    ancestralFolderIDList.add(nextLevelParentFolder);
                    folderIDsToExplore.add(nextLevelParentFolder);
                }
            }
        }
        return ancestralFolderIDList.toArray(new String[0]);
    }

    /**
     * Used to generate a list of DQL literals for use in DQL statements.
     * <p/>
     * Each specified string value is converted to a form suitable for use in a corresponding DQL statement according to
     * the data type of the target attribute. For example, "2" is returned as the string "2" for Integer (1) attributes,
     * as "date('...')" for (4) Date attributes, or "'sample value'" for (2) string attributes.
     *
     * @param object       {@link IDfSysObject} - SysObject that contains the attribute for which the values are
     *                     required. May be of any subtype of dm_sysobject.
     * @param attribute    Name of the attribute for which the value is required.
     * @param stringValues Array of string values to be converted.
     * @return Array of converted values (empty if the object is null or the specified attribute is not part of the
     * object's attribute set)
     * @throws DfException
     */
    public static String[] getDQLLiteralValueDenotations(IDfSysObject object, String attribute, String[] stringValues)
            throws DfException {
        ArrayList<String> values = new ArrayList<String>();
        // A null object or missing attribute yields an empty array, not null.
        if (object != null && object.hasAttr(attribute) == true) {
            // A null stringValues array is not guarded and fails here.
            int n = stringValues.length;
            int t = object.getAttrDataType(attribute);
            for (int i = 0; i < n; i++) {
                switch (t) {
                    case IDfAttr.DM_INTEGER:
                        try {
                            // Unparsable integers become 0 with a warning instead of failing the
                            // statement being built.
                            int v = Integer.parseInt(stringValues[i]);
                            values.add(new Integer(v).toString());
                        } catch (NumberFormatException nfe) {
                            DfLogger.warn(DfcObjectUtils.class,
                                    "Invalid integer value specified: \"{0}\" - zero value assumed.",
                                    new String[]{stringValues[i]}, null);
                            values.add("0");
                        }
                        break;
                    case IDfAttr.DM_DOUBLE:
                        try {
                            // Unparsable doubles become 0.0 with a warning.
                            double v = Double.parseDouble(stringValues[i]);
                            values.add(new Double(v).toString());
                        } catch (NumberFormatException nfe) {
                            DfLogger.warn(DfcObjectUtils.class,
                                    "Invalid floating-point value specified: \"{0}\" - zero value assumed.",
                                    new String[]{stringValues[i]}, null);
                            values.add("0.0");
                        }
                        break;
                    case IDfAttr.DM_BOOLEAN:
                        // Anything other than "true", ignoring case, becomes false.
                        values.add(Boolean.valueOf(stringValues[i]).booleanValue() == true ? "true" : "false");
                        break;
                    case IDfAttr.DM_STRING:
                        values.add(StringUtils.quote(stringValues[i]));
                        break;
                    case IDfAttr.DM_ID:
                        // A null or empty ID string becomes the all-zero ID literal.
                        if (stringValues[i] == null || stringValues[i].length() == 0)
                            values.add("'0000000000000000'");
                        else
                            values.add("'" + stringValues[i] + "'");
                        break;
                    case IDfAttr.DM_TIME:
                        // Null, empty or "nulldate" becomes the DQL null date. Other strings are
                        // wrapped without a format, so they must already be in a form the server
                        // accepts.
                        if (stringValues[i] == null || stringValues[i].length() == 0
                                || stringValues[i].equalsIgnoreCase("nulldate"))
                            values.add("date('nulldate')");
                        else
                            values.add("date('" + stringValues[i] + "')");
                        break;
                    // Unknown type codes abort the whole call, not just one value.
                    default:
                        throw new DfException("Invalid data type code " + Integer.toString(t) + " for attribute "
                                + attribute + " of " + object.getTypeName() + " \"" + object.getObjectName()
                                + "\" (ID=" + object.getObjectId().getId() + ").");
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Used to generate a list of DQL literals for use in DQL statements.
     * <p/>
     * Each value of the attribute is converted to a form suitable for use in a corresponding DQL statement according to
     * the data type of the attribute. For example, 2 is returned as the string "2" for Integer (1) attributes, as
     * "date('...', 'yyyy/mm/dd hh:mi:ss')" for (4) Date attributes, or "'sample value'" for (2) string attributes.
     *
     * @param object    {@link IDfSysObject} - SysObject that contains the attribute for which the values are required.
     *                  May be of any subtype of dm_sysobject.
     * @param attribute Name of the attribute for which the value is required.
     * @return Array of converted values (empty if the object is null or the specified attribute is not part of the
     * object's attribute set)
     * @throws DfException
     */
    public static String[] getDQLLiteralValueDenotations(IDfSysObject object, String attribute) throws DfException {
        ArrayList<String> values = new ArrayList<String>();
        if (object != null && object.hasAttr(attribute) == true) {
            int n = object.getValueCount(attribute);
            int t = object.getAttrDataType(attribute);
            for (int i = 0; i < n; i++) {
                switch (t) {
                    case IDfAttr.DM_INTEGER:
                        values.add(Integer.toString(object.getRepeatingInt(attribute, i)));
                        break;
                    case IDfAttr.DM_DOUBLE:
                        values.add(Double.toString(object.getRepeatingDouble(attribute, i)));
                        break;
                    case IDfAttr.DM_BOOLEAN:
                        values.add(object.getRepeatingBoolean(attribute, i) == true ? "true" : "false");
                        break;
                    case IDfAttr.DM_STRING:
                        values.add(StringUtils.quote(object.getRepeatingString(attribute, i)));
                        break;
                    case IDfAttr.DM_ID:
                        IDfId id = object.getRepeatingId(attribute, i);
                        // Null IDs are written as the all-zero literal so the list has one entry
                        // per value.
                        if (id == null || id.isNull() == true)
                            values.add("'0000000000000000'");
                        else
                            values.add("'" + id.toString() + "'");
                        break;
                    case IDfAttr.DM_TIME:
                        IDfTime date = object.getRepeatingTime(attribute, i);
                        if (date == null || date.isNullDate() == true)
                            values.add("date('nulldate')");
                        else
                            values.add("date('" + date.asString("yyyy/mm/dd hh:mi:ss") + "', '"
                                    + "yyyy/mm/dd hh:mi:ss" + "')");
                        break;
                    default:
                        throw new DfException("Invalid data type code " + Integer.toString(t) + " for attribute "
                                + attribute + " of " + object.getTypeName() + " \"" + object.getObjectName()
                                + "\" (ID=" + object.getObjectId().getId() + ").");
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Returns a string that can be used in the value section of a DQL update statement to reset the value(s) of a
     * (possibly) multi-valued attribute. The null constant is used for ID attributes; 0, 0.0, an empty string,
     * 'false' and date('nulldate') are returned for the other data types.
     *
     * @param object    {@link IDfSysObject} - SysObject
     * @param attribute Attribute name.
     * @return String used in the DQL value statement ("null" if the object is null or has no such attribute).
     * @throws DfException
     */
    public static String getDQLResetValueDenotation(IDfSysObject object, String attribute) throws DfException {
        // Reset values are typed: ID attributes get the null constant, the others a zero, false,
        // empty string or null date. A null object or missing attribute also yields "null".
        if (object != null && object.hasAttr(attribute) == true) {
            int t = object.getAttrDataType(attribute);
            switch (t) {
                case IDfAttr.DM_INTEGER:
                    return "0";
                case IDfAttr.DM_DOUBLE:
                    return "0.0";
                case IDfAttr.DM_BOOLEAN:
                    return "'false'";
                case IDfAttr.DM_STRING:
                    return "''";
                case IDfAttr.DM_ID:
                    return "null";
                case IDfAttr.DM_TIME:
                    return "date('nulldate')";
                default:
                    // Unknown type codes throw rather than returning an untyped value.
                    throw new DfException("Invalid data type code " + Integer.toString(t) + " for attribute "
                            + attribute + " of " + object.getTypeName() + " \"" + object.getObjectName() + "\" (ID="
                            + object.getObjectId().getId() + ").");
            }
        } else
            return "null";
    }

    /**
     * Returns the parent folder(s) of a given SysObject, or null if the object is null or not filed in any folder.
     *
     * @param object     {@link IDfSysObject} - SysObject whose parent folders are required. May be of any sub-type of
     *                   dm_sysobject.
     * @param allFolders indicates that all parent folders should be returned. If false then only the primary parent
     *                   folder (position 0) is returned.
     * @param session    {@link IDfSession} session through which folder objects are to be retrieved.
     * @return Array of IDfFolder objects
     */
    public static IDfFolder[] getParentFolders(IDfSysObject object, boolean allFolders, IDfSession session)
            throws DfException {
        // Returns null, not an empty array, for a null or unfiled object.
        int n = (object == null ? 0 : object.getFolderIdCount());
        if (n == 0)
            return null;
        ArrayList<IDfFolder> results = new ArrayList<IDfFolder>();
        // When not all folders are wanted, only position 0, the primary folder, is loaded.
        if (allFolders == false)
            results.add((IDfFolder) session.getObject(object.getFolderId(0)));
        else if (allFolders == true)
            for (int i = 0; i < n; i++)
                results.add((IDfFolder) session.getObject(object.getFolderId(i)));
        return results.toArray(new IDfFolder[0]);
    }

    /**
     * Returns the repository path of a given SysObject: the first r_folder_path value for folders, otherwise the path
     * of the primary parent folder (position 0) followed by the object name.
     *
     * @param object {@link IDfSysObject} - SysObject for which the path is required.
     * @return Path of the object, or null if the object is null or not filed anywhere.
     */
    public static String getObjectPath(IDfSysObject object) throws DfException {
        String path = null;
        if (object != null) {
            // A folder's own first r_folder_path is returned as is. Other objects get the primary
            // parent's first path plus their name, for example "/Cab/Sub" and "doc.txt" giving
            // "/Cab/Sub/doc.txt".
            if (object.isInstanceOf(DfcObjectUtils.DM_FOLDER_OBJECT_TYPE) == true)
                return object.getRepeatingString("r_folder_path", 0);
            else {
                IDfId folderId = object.getFolderId(0);
                if (folderId != null && folderId.isNull() == false) {
                    IDfSession session = object.getSession();
                    IDfFolder folder = (IDfFolder) session.getObject(folderId);
                    return folder.getRepeatingString("r_folder_path", 0) + "/" + object.getObjectName();
                }
            }
        }
        // Reached only for a null object or one without a usable primary folder, and then null.
        return path;
    }

    /**
     * This method returns the virtual document objects that directly contain the specified object.
     *
     * @param object          - Object for which the list of parent virtual document objects it is a part of is
     *                        required.
     * @param allVdocVersions <code>true</code> if all versions of the parent virtual documents are searched, otherwise
     *                        only their current versions.
     * @return Array of virtual document objects that contain the specified object.
     * @throws DfException
     */
    public static IDfSysObject[] getParentVirtualDocumentsContaining(IDfSysObject object,
                                                                     boolean allVdocVersions) throws DfException {
        // Containment rows point at the component's chronicle and version label, so the object is
        // matched through its chronicle and each of its labels. Without allVdocVersions, only
        // current versions of parents are returned.
        String query = "select distinct p.r_object_id from dm_document"
                + (allVdocVersions ? "(all)" : "")
                + " p, dmr_containment c, dm_document(all) d"
                + " where d.r_object_id = "
                + StringUtils.quote(object.getObjectId().getId())
                + " and c.component_id = d.i_chronicle_id"
                + " and c.version_label = d.r_version_label and p.r_object_id = c.parent_id"
                + " enable(row_based)";
        return QueryUtils.getObjectsByQuery(query, object.getSession(), false);
    }

    /**
     * This method returns the related objects (an array) of <code>object</code> for the given <code>relationName</code>
     * . The parameter <code>isParent</code> determines whether <code>object</code> is the parent or child of the related
     * objects.
     *
     * @param object       - from which related objects are desired.
     * @param isParent     - indicates whether <code>object</code> is the parent or child side of the relationship.
     * @param relationName - type of relationship for which related objects are desired.
     * @param session      {@link IDfSession} - session with which database queries are to be performed.
     * @return Array of related objects.
     */
    public static IDfSysObject[] getRelatedObjects(IDfSysObject object, boolean isParent, String relationName,
                                                   IDfSession session) throws DfException {
        IDfRelationType relationType = session.getRelationType(relationName);
        if (relationType == null)
            throw new IllegalArgumentException("Invalid argument: relation type \"" + relationName + "\" not found.");
        String query = null;
        String relatedObjectType = null;
        // From the parent side, children are matched by chronicle, so every version of a related
        // child is returned. From the child side, the relation is looked up by this object's
        // chronicle and parents by exact object ID.
        if (isParent == true) {
            relatedObjectType = relationType.getChildType();
            query = "select distinct o.r_object_id from " + relatedObjectType + " o, dm_relation r" + " where"
                    + " r.parent_id = '" + object.getObjectId().getId() + "'" + " and r.relation_name = "
                    + StringUtils.quote(relationName) + " and o.i_chronicle_id = r.child_id";
        } else {
            relatedObjectType = relationType.getParentType();
            query = "select distinct o.r_object_id from " + relatedObjectType + " o, dm_relation r" + " where"
                    + " r.child_id = '" + object.getChronicleId().getId() + "'" + " and r.relation_name = "
                    + StringUtils.quote(relationName) + " and o.r_object_id = r.parent_id";
        }
        IDfSysObject[] relatedObjects = QueryUtils.getObjectsByQuery(query, session, false);
        DfLogger.debug(DfcObjectUtils.class, "{0} \"{1}\" (ID={2}) has {3} related {4} {5} object(s) of type {6}.",
                new String[]{object.getTypeName(), object.getObjectName(), object.getObjectId().getId(),
                        (relatedObjects == null ? "0" : Integer.toString(relatedObjects.length)), relationName,
                        (isParent == true ? "child" : "parent"), relatedObjectType}, null);
        return relatedObjects;
    }

    /**
     * This method returns the related objects (an array) of <code>object</code> for the given <code>relationName</code>
     * . The parameter <code>isParent</code> determines whether <code>object</code> is the parent or child of the related
     * objects.
     *
     * @param object       - from which related objects are desired.
     * @param isParent     - indicates whether <code>object</code> is the parent or child side of the relationship.
     * @param relationName - type of relationship for which related objects are desired.
     * @param session      {@link IDfSession} - session with which database queries are to be performed.
     * @return Array of related object IDs as Strings.
     */
    public static String[] getRelatedObjectIDs(IDfSysObject object, boolean isParent, String relationName,
                                               IDfSession session) throws DfException {
        IDfRelationType relationType = session.getRelationType(relationName);
        if (relationType == null)
            throw new IllegalArgumentException("Invalid argument: relation type \"" + relationName + "\" not found.");
        String query = null;
        String relatedObjectType = null;
        // The same matching rules as getRelatedObjects apply, but only IDs are returned.
        if (isParent == true) {
            relatedObjectType = relationType.getChildType();
            query = "select distinct o.r_object_id from " + relatedObjectType + " o, dm_relation r" + " where"
                    + " r.parent_id = '" + object.getObjectId().getId() + "'" + " and r.relation_name = "
                    + StringUtils.quote(relationName) + " and o.i_chronicle_id = r.child_id";
        } else {
            relatedObjectType = relationType.getParentType();
            query = "select distinct o.r_object_id from " + relatedObjectType + " o, dm_relation r" + " where"
                    + " r.child_id = '" + object.getChronicleId().getId() + "'" + " and r.relation_name = "
                    + StringUtils.quote(relationName) + " and o.r_object_id = r.parent_id";
        }
        String[] relatedObjectIDs = QueryUtils.getAllQueryResultsAsStrings(query, session);
        DfLogger.debug(DfcObjectUtils.class, "{0} \"{1}\" (ID={2}) has {3} related {4} {5} object(s) of type {6}.",
                new String[]{object.getTypeName(), object.getObjectName(), object.getObjectId().getId(),
                        (relatedObjectIDs == null ? "0" : Integer.toString(relatedObjectIDs.length)), relationName,
                        (isParent == true ? "child" : "parent"), relatedObjectType}, null);
        return relatedObjectIDs;
    }

    /**
     * Returns the primary parent folder of a SysObject.
     *
     * @param object  - SysObject for which the primary folder location is required
     * @param session {@link IDfSession} - The IDfSession object to be used to fetch the folder.
     * @return primary parent folder
     * @throws DfException
     */
    public static IDfFolder getPrimaryParentFolder(IDfSysObject object, IDfSession session) throws DfException {
        // The primary folder is always position 0 of i_folder_id.
        IDfFolder[] folders = DfcObjectUtils.getParentFolders(object, false, session);
        if (folders == null || folders.length == 0)
            return null;
        else
            return folders[0];
    }

    /**
     * Returns whether a content file or rendition of a specified format is already attached to the specified SysObject.
     *
     * @param object {@link IDfSysObject} - SysObject for which the existence of a content or rendition of the specified
     *               format is to be checked.
     * @param format File or rendition format to be checked
     * @return true if a content file or rendition of the specified format exists, otherwise false.
     */
    public static boolean hasContentFileOrRendition(IDfSysObject object, String format)
            throws DfException {
        // ANY parent_id matches content shared by several objects, and full_format covers primary
        // content as well as renditions.
        String query = "select count(*) from dmr_content where any parent_id = "
                + StringUtils.quote(object.getObjectId().getId()) + " and full_format = " + StringUtils.quote(format);
        // A missing result defaults to 0, so a failed lookup reads as "no such content".
        int result = QueryUtils.getQueryResultAsInteger(query, 0, object.getSession());
        return result > 0;
    }

    /**
     * Returns whether the specified object is a non-empty cabinet or folder. The object is checked to determine
     * whether it is instance of dm_folder. If so, then a DQL query is used to determine whether it contains at least
     * one child.
     *
     * @param object {@link IDfSysObject} - object whose contents are to be checked.
     * @return true only if the object is a non-empty folder.
     */
    public static boolean isNonEmptyFolder(IDfSysObject object) throws DfException {
        if (object != null && object.isInstanceOf(DfcObjectUtils.DM_FOLDER_OBJECT_TYPE) == true) {
            // Counts any version filed directly in the folder. The row limit lets the server stop
            // at the first match.
            String query = "select count(*) from dm_sysobject(all) where any i_folder_id = "
                    + "'" + object.getObjectId().getId() + "' enable(return_top 1)";
            return (QueryUtils.getQueryResultAsInteger(query, 0, object.getSession()) > 0);
        } else
            return false;
    }

    /**
     * Determines whether a SysObject is the current version of the same chronicle (in other words it has a "r_version_label"
     * attribute value of "CURRENT").
     *
     * @param object {@link IDfSysObject} - SysObject to be tested.
     * @return true if the specified object is the current version, false if it is not.
     * @throws DfException - if the object is null.
     */
    public static boolean isCurrentVersion(IDfSysObject object) throws DfException {
        if (object != null)
            return object.findString("r_version_label", CURRENT_VERSION_LABEL) > 0;
        else
            throw new DfException("object is null.");
    }

    /**
     * Resets (i.e. removes or reset to a null value) one of more repeating or single-valued attributes to a null or
     * empty value.
     *
     * @param object {@link IDfTypedObject} - typed object whose attributes are to be reset
     * @param attrs  String array of names of the attributes to be reset.
     * @return true if at least one attribute was reset
     */
    public static boolean resetAttributes(IDfTypedObject object, String[] attrs) throws DfException {
        boolean objectModified = false;
        for (String attr : attrs) {
            if (object.hasAttr(attr)) {
                // Repeating attributes are emptied. Single-valued ones are set to a typed empty
                // value. Nothing is saved here; the caller must save.
                if (object.isAttrRepeating(attr))
                    object.removeAll(attr);
                else {
                    switch (object.getAttrDataType(attr)) {
                        case IDfValue.DF_BOOLEAN:
                            object.setBoolean(attr, false);
                            break;
                        case IDfValue.DF_INTEGER:
                            object.setInt(attr, 0);
                            break;
                        case IDfValue.DF_STRING:
                            object.setString(attr, "");
                            break;
                        case IDfValue.DF_ID:
                            object.setId(attr, DfId.DF_NULLID);
                            break;
                        case IDfValue.DF_TIME:
                            object.setTime(attr, DfTime.DF_NULLDATE);
                            break;
                        case IDfValue.DF_DOUBLE:
                            object.setDouble(attr, 0.0);
                            break;
                        default:
                            break;
                    }
                }

                // Set for any attribute present, including those of an unhandled type that were
                // left unchanged.
                objectModified = true;
            }
        }
        return objectModified;
    }

    /**
     * Tests whether one or more other versions of the same chronicle exist
     *
     * @param object {@link IDfSysObject} - SysObject to be tested.
     * @return true if other versions exist.
     * @throws DfException
     */
    public static boolean objectHasOtherVersions(IDfSysObject object) throws DfException {
        // Any other row sharing the chronicle counts. The row limit stops at the first match.
        String query = "select count(*) from dm_sysobject(all) where i_chronicle_id = "
                + StringUtils.quote(object.getChronicleId().getId()) + " and r_object_id != "
                + StringUtils.quote(object.getObjectId().getId()) + " enable(return_top 1)";
        return (QueryUtils.getQueryResultAsInteger(query, 0, object.getSession()) > 0);
    }

    /**
     * Updates a SysObject's r_modifier attribute. This method performs an SQL query to overwrite the attributes and
     * re-fetches the object.
     *
     * @param object {@link IDfSysObject} - SysObject for which the audit trail information is to be updated.
     * @param user   new value (may not be empty).
     * @throws DfException
     */
    public static void setLastModifier(IDfSysObject object, String user) throws DfException {
        if (user == null || user.length() == 0)
            throw new IllegalArgumentException("Last modifier must not be null.");

        // Writes straight to the table, bypassing the object's own save. i_vstamp is bumped so
        // that any in-memory copy is seen as out of date, for example by fetchObjectIfRequired.
        String sql = "update dm_sysobject_s set r_modifier = " + StringUtils.quote(user)
                + ", i_vstamp = i_vstamp + 1" + " where r_object_id = " + StringUtils.quote(object.getObjectId().getId());
        QueryUtils.execSQLQuery(sql, object.getSession());
        // Re-fetches so this in-memory object reflects the row just written by SQL.
        object.fetch(null);
    }

    /**
     * Updates a SysObject's r_creator_name attribute. This method performs an SQL query to overwrite the attribute. This
     * method also updates the r_modifier attribute so it is consistent with the 'creator'.
     *
     * @param object {@link IDfSysObject} - SysObject for which the audit trail information is to be updated.
     * @param user   new value (may not be empty).
     * @throws DfException
     */
    public static void setCreator(IDfSysObject object, String user) throws DfException {
        if (user == null || user.length() == 0)
            throw new IllegalArgumentException("Creator must not be null.");

        // Creator and modifier are both set to the same user in one statement, with the same
        // i_vstamp bump as setLastModifier.
        String sql = "update dm_sysobject_s set r_creator_name = " + StringUtils.quote(user)
                + ", r_modifier = " + StringUtils.quote(user) + ", i_vstamp = i_vstamp + 1" + " where r_object_id = "
                + StringUtils.quote(object.getObjectId().getId());
        QueryUtils.execSQLQuery(sql, object.getSession());
        // Re-fetch for the same reason as in setLastModifier.
        object.fetch(null);
    }

    /**
     * Unlocks the specified objects, either temporarily or permanently.
     *
     * @param lockedObjectIds - Object IDs for locked objects to be unlocked.
     * @param tempUnlock      - Allows locked objects to be unlocked temporarily.
     * @param batchSize       - Size of batch to be used or zero if all items are to be processed in a single batch. All
     *                        items are processed as a single batch if the batchSize is not specified.
     * @param session         {@link IDfSession} object that specifies the repository connection.
     * @throws DfException
     */
    public static void unlock(String[] lockedObjectIds, boolean tempUnlock, int batchSize, IDfSession session)
            throws DfException {
        // A batch size of zero or less means one statement covering every ID.
        if (batchSize <= 0)
            batchSize = lockedObjectIds.length;
        // Processes the IDs in slices of batchSize, one SQL update per slice. For example, 5 IDs
        // with batchSize 2 give the slices [0,2), [2,4) and [4,5). An empty array runs no update
        // at all.
        for (int i = 0; i < lockedObjectIds.length; i = i + batchSize) {
            // Clamps the slice end so the last, shorter slice does not read past the array.
            int k = i + batchSize;
            if (k > lockedObjectIds.length)
                k = lockedObjectIds.length;
            StringBuffer sb = new StringBuffer();
            // A temporary unlock keeps the lock details so they can be restored later: the lock
            // owner moves to a_special_app, the lock date to a_last_review_date and the lock
            // machine to log_entry before the owner is blanked.
            if (tempUnlock == true)
                sb.append("update dm_sysobject_s set a_special_app = r_lock_owner, r_lock_owner = ' ', a_last_review_date = r_lock_date, log_entry = r_lock_machine, i_vstamp = i_vstamp + 1 where r_object_id in (");
            else
                sb.append("update dm_sysobject_s set r_lock_owner = ' ', i_vstamp = i_vstamp + 1 where r_object_id in (");
            for (int j = i; j < k; j++) {
                if (j > i)
                    sb.append(", ");
                sb.append("'" + lockedObjectIds[j] + "'");
            }
            sb.append(")");
            String result = QueryUtils.execSQLQuery(sb.toString(), session);
            // Only the result "T" counts as success. Slices already executed are not rolled back
            // when a later slice fails.
            if (result == null || !result.equals("T"))
                throw new DfException("Failed to unlock objects via SQL query: " + sb.toString());
        }
    }

    /**
     * Truncates a string value to the width of a specified object's string attribute.
     *
     * @param object        object whose attribute length is to be checked.
     * @param attributeName name of the attribute for which the length is to be checked.
     * @param value         attribute value to be truncated, if necessary.
     * @return truncated attribute value (or the same value if its length was within the maximum attribute length, or the
     * attribute length is invalid).
     */
    public static String truncateExcessAttributeValue(IDfTypedObject object, String attributeName,
                                                      String value) throws DfException {
        int attrLength = getMaxAttributeLength(object, attributeName);
        // A length of 0 means unknown and disables truncation. For example, a 40-character value
        // for a 32-character attribute keeps its first 32 characters.
        if (attrLength > 0 && value != null && value.length() > attrLength)
            value = value.substring(0, attrLength);
        return value;
    }

    /**
     * Sets the content definition of a document so that it uses the specified template document's content
     *
     * @param template document whose content is to be used as a template
     * @param doc      document whose content is to be updated
     * @param save     save after content update
     * @throws DfException
     */
    public static void useAsContentTemplate(IDfDocument template, IDfDocument doc, boolean save) throws DfException {
        // A template without a content format is rejected before any export.
        String contentFormat = template.getContentType();
        if (contentFormat == null || contentFormat.length() == 0)
            throw new DfException(template.getTypeName() + " \"" + template.getObjectName()
                    + "\" (ID=" + template.getObjectId().getId()
                    + ")  cannot be used as a template, since it has no content.");
        // Exports the template's content to a local file whose path is then attached to the target
        // document.
        String contentFilePath = template.getFile(null);
        if (DfLogger.isInfoEnabled(DfcObjectUtils.class))
            DfLogger.info(DfcObjectUtils.class, "Using {0} content of {1} \"{2}\" (ID={3}) as template for {4} \"{5}\" (ID={6})", new String[]{contentFormat,
                    template.getTypeName(), template.getObjectName(), template.getObjectId().getId(), doc.getTypeName(), doc.getObjectName(),
                    doc.getObjectId().getId()}, null);
        // Format is set before the file so the new content is stored with the template's format.
        doc.setContentType(contentFormat);
        doc.setFile(contentFilePath);
        // saveLock keeps the document's lock after saving.
        if (save == true)
            doc.saveLock();
    }

    /**
     * Test if the connected user has the specified permission code on a SysObject.
     *
     * @param object    {@link IDfSysObject} - SysObject to be tested
     * @param minPermit required permit code, one of: DF_PERMIT_NONE, DF_PERMIT_BROWSE, DF_PERMIT_READ,
     *                  DF_PERMIT_RELATE, DF_PERMIT_VERSION, DF_PERMIT_WRITE or DF_PERMIT_DELETE (see
     *                  com.documentum.fc.client.IDfACL). The method always returns true if this code is 2 or lower.
     * @return true if the permit is granted to the connected user, otherwise false
     */
    public static boolean userHasPermit(IDfSysObject object, int minPermit) throws DfException {
        if (object == null)
            throw new IllegalArgumentException("The specified object is null.");
        // Codes 2 and below succeed without reading the object's permit. This matches the string
        // overload, which treats None and Browse as always granted.
        if (minPermit <= IDfACL.DF_PERMIT_BROWSE)
            return true;
        else
            return object.getPermit() >= minPermit;
    }

    /**
     * Test if the connected user has the specified permission level on a SysObject.
     *
     * @param object    {@link IDfSysObject} - SysObject to be tested
     * @param minPermit name of the required permit, eg. "Write". The method always returns true if this name is
     *                  omitted, None or Browse.
     * @return true if the permit is granted to the connected user, otherwise false
     */
    public static boolean userHasPermit(IDfSysObject object, String minPermit) throws DfException {
        // A missing name, None or Browse needs no check. Other names are converted to a code
        // first.
        if (minPermit == null || minPermit.length() == 0 || minPermit.equalsIgnoreCase("None")
                || minPermit.equalsIgnoreCase("Browse"))
            return true;
        else
            return userHasPermit(object, DfcUtils.getPermitCode(minPermit));
    }

    /**
     * This method deletes the SysObject <code>object</code> from the associated repository. Virtual document
     * containments can optionally be deleted directly from the repository prior to destroying the object.
     *
     * @param object                   {@link IDfSysObject} - object to be destroyed.
     * @param overridePermissions      grants delete permission to the login user if required and saves the object.
     * @param overrideLock             saves a locked object before destroying it.
     * @param overrideVdocContainments deletes the virtual document containments of the object: only those of its first
     *                                 version label if other versions exist, otherwise those of all its version labels.
     * @param event                    event to be audited against the object just prior to it being destroyed.
     * @param user                     user passed to the audit
     * @param auditValues              values passed to the audit
     * @param session                  {@link IDfSession} that identifies the repository from which the object is to be destroyed.
     * @throws DfException
     */
    public static void deleteObject(IDfSysObject object, boolean overridePermissions, boolean overrideLock,
                                    boolean overrideVdocContainments, String event, String user, String[] auditValues,
                                    IDfSession session)
            throws DfException {
        if (object == null)
            return;
        // Opens a transaction only when the caller has none. In that case this method commits or
        // aborts it. Otherwise the caller's transaction decides whether the deletion is kept.
        boolean withinLocalTransaction = false;
        if (session.isTransactionActive() == false) {
            session.beginTrans();
            withinLocalTransaction = true;
        }
        try {
            // Auditing happens first because the object no longer exists after destroy.
            if (event != null && event.length() > 0)
                MethodHelper.auditEvent(object, event, user, auditValues, null);
            // Grants delete to the login user only when the current permit is below delete. The
            // grant needs a save to take effect, and overrideLock chooses a plain save over
            // saveLock.
            if (overridePermissions == true && object.getPermit() < IDfACL.DF_PERMIT_DELETE) {
                object.grant(object.getSession().getLoginUserName(), IDfACL.DF_PERMIT_DELETE, null);
                if (overrideLock == true)
                    object.save();
                else
                    object.saveLock();
            }
            // With overrideLock, a locked object is saved before it is destroyed.
            if (overrideLock == true && object.getLockOwner() != null && object.getLockOwner().length() > 0)
                object.save();
            if (overrideVdocContainments == true) {
                // Removes containment rows that reference this chronicle. If other versions exist,
                // only rows for this version's first label are removed, so the remaining versions
                // keep their vdoc memberships. Otherwise rows for every label of the object are
                // removed.
                String query = "delete dmr_containment_s where component_id = '" + object.getChronicleId().getId()
                        + "'"
                        + (objectHasOtherVersions(object) == true ? " and version_label = "
                        + StringUtils.quote(object.getVersionLabel(0))
                        : (" and version_label in ("
                        + getAllAttributeValuesAsCSList(object, "r_version_label", true) + ")"));
                QueryUtils.execSQLQuery(query, object.getSession());
            }
            object.destroy();
            if (withinLocalTransaction == true) {
                session.commitTrans();
                withinLocalTransaction = false;
            }
        } catch (DfException dfe) {
            // Only a transaction started here is aborted; the exception is always rethrown to the
            // caller.
            if (withinLocalTransaction == true) session.abortTrans();
            throw dfe;
        }
    }

    /**
     * Get the maximum length of the specified string attribute
     *
     * @param contextObject Object that contains the attribute.
     * @param attribute     Name of the (repeating) string attribute for which the length is required.
     * @return the maximum length of the attribute value, or 0 if the attribute is missing or not a string field.
     */
    public static int getMaxAttributeLength(IDfTypedObject contextObject, String attribute) {
        try {
            if (contextObject == null || attribute == null || attribute.length() == 0)
                return 0;
            if (contextObject.hasAttr(attribute) == false || contextObject.getAttrDataType(attribute) != IDfAttr.DM_STRING)
                return 0;
            // Any failure, a missing attribute or a non-string attribute gives 0.
            IDfAttr attr = contextObject.getAttr(contextObject.findAttrIndex(attribute));
            if (attr == null)
                return 0;
            return attr.getLength();
        } catch (DfException dfe) {
            // Lookup errors are logged and reported as 0 rather than thrown, so callers never fail
            // on this check.
            DfLogger.warn(DfcObjectUtils.class, dfe.getMessage(), null, null);
        }
        return 0;
    }

    public static void removeAttributeValuesFromObject(IDfSysObject object, String[] attributeNames)
            throws DfException {
        if (object == null || attributeNames == null)
            return;
        // Re-fetches first so the values are removed from the latest repository state. Nothing is
        // saved here.
        object.fetch(null);
        for (int ctr = 0; ctr < attributeNames.length; ctr++) {
            if (object.hasAttr(attributeNames[ctr])) {
                DfLogger.info(DfcObjectUtils.class, "removing values for attribute: " + attributeNames[ctr]
                        + " from IDFSysObject", null, null);
                object.removeAll(attributeNames[ctr]);
            }
        }
    }

    /**
     * Sets the value of a single-valued attribute or adds it to a repeating attribute. An existing single value is only
     * overwritten if replace is true. A value is added to a non-empty repeating attribute only if append is true and
     * the value is not present yet.
     *
     * @param object    {@link IDfSysObject} object
     * @param attribute attribute
     * @param value     value
     * @param replace   if existing value needs to be replaced or not
     * @param append    if true the value is appended to existing repeating values
     * @throws DfException exception
     */
    public static void updateValueToAttribute(IDfSysObject object,
                                              String attribute, String value, boolean replace, boolean append) throws DfException {
        // Repeating attributes go through updateRepeatedAttribute and ignore replace.
        // Single-valued ones go through updateSingleValuedAttribute and ignore append.
        if (object.isAttrRepeating(attribute)) {
            switch (object.getAttrDataType(attribute)) {
                case IDfAttr.DM_BOOLEAN:
                    // Any text other than "true", ignoring case, parses as false. Numeric parsing
                    // below throws NumberFormatException on bad input.
                    updateRepeatedAttribute(object, attribute, Boolean
                            .parseBoolean(value), append);
                    break;
                case IDfAttr.DM_DOUBLE:
                    updateRepeatedAttribute(object, attribute, Double
                            .parseDouble(value), append);
                    break;
                case IDfAttr.DM_ID:
                    updateRepeatedAttribute(object, attribute, new DfId(value),
                            append);
                    break;
                case IDfAttr.DM_INTEGER:
                    updateRepeatedAttribute(object, attribute, Integer
                            .parseInt(value), append);
                    break;
                case IDfAttr.DM_STRING:
                    updateRepeatedAttribute(object, attribute, value,
                            append);
                    break;
                case IDfAttr.DM_TIME:
                    updateRepeatedAttribute(object, attribute, DateUtils
                            .convertDateToDFCTime(DateUtils.convertStringToDate(value)),
                            append);
                    break;
                // Unrecognised data types are left unchanged without error.
                default:
                    break;
            }
        } else {
            switch (object.getAttrDataType(attribute)) {
                case IDfAttr.DM_BOOLEAN:
                    updateSingleValuedAttribute(object, attribute, object.getBoolean(attribute), Boolean
                            .parseBoolean(value), replace);
                    break;
                case IDfAttr.DM_DOUBLE:
                    updateSingleValuedAttribute(object, attribute, object.getDouble(attribute), Double
                            .parseDouble(value), replace);
                    break;
                case IDfAttr.DM_ID:
                    updateSingleValuedAttribute(object, attribute, object.getId(attribute), new DfId(value),
                            replace);
                    break;
                case IDfAttr.DM_INTEGER:
                    updateSingleValuedAttribute(object, attribute, object.getInt(attribute), Integer
                            .parseInt(value), replace);
                    break;
                case IDfAttr.DM_STRING:
                    updateSingleValuedAttribute(object, attribute, object.getString(attribute), value,
                            replace);
                    break;
                case IDfAttr.DM_TIME:
                    updateSingleValuedAttribute(object, attribute, object.getTime(attribute), DateUtils
                            .convertDateToDFCTime(DateUtils.convertStringToDate(value)), replace);
                    break;
                // Unrecognised data types are left unchanged without error.
                default:
                    break;
            }
        }
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, String existingValue, String newValue, boolean replace)
            throws DfException {
        // Without replace, a value is only filled into an empty attribute and never overwrites
        // one. An empty or null new value never replaces an empty existing value.
        if (replace || (StringUtils.isNullOrEmpty(existingValue) && StringUtils.isNullOrEmpty(newValue) == false)) {
            targetObject.setString(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    newValue}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            newValue, existingValue}, null);
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, IDfTime existingValue, IDfTime newValue, boolean replace)
            throws DfException {
        // Same fill-only-if-empty rule for times, with the null date standing for empty.
        if (replace || (existingValue.isNullDate() && newValue.isNullDate() == false)) {
            targetObject.setTime(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    newValue.toString()}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            newValue.toString(), existingValue.toString()}, null);
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, boolean existingValue, boolean newValue, boolean replace)
            throws DfException {
        // Without replace, false can become true but true is never reset to false.
        if (replace || (!existingValue && newValue)) {
            targetObject.setBoolean(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    Boolean.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            Boolean.toString(newValue), Boolean.toString(existingValue)}, null);
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, int existingValue, int newValue, boolean replace)
            throws DfException {
        // Without replace, zero counts as empty. For example, existing 0 and new 5 is set, while
        // existing 3 and new 5 is skipped.
        if (replace || (existingValue == 0 && newValue != 0)) {
            targetObject.setInt(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    Integer.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            Integer.toString(newValue), Integer.toString(existingValue)}, null);
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, double existingValue, double newValue, boolean replace)
            throws DfException {
        // Same rule as for integers, with 0.0 counting as empty.
        if (replace || (existingValue == 0 && newValue != 0)) {
            targetObject.setDouble(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    Double.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            Double.toString(newValue), Double.toString(existingValue)}, null);
    }

    public static void updateSingleValuedAttribute(IDfSysObject targetObject,
                                                   String attribute, IDfId existingValue, IDfId newValue, boolean replace)
            throws DfException {
        // Same rule for IDs, with a null ID counting as empty.
        if (replace || (existingValue.isNull() && newValue.isNull() == false)) {
            targetObject.setId(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}={1} (set)", new String[]{attribute,
                    newValue.toString()}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}={1} (value exists: {2})", new String[]{attribute,
                            newValue.toString(), existingValue.toString()}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, String newValue, boolean append) throws DfException {
        // An empty repeating attribute always receives the value, whatever append says. Otherwise
        // the value is appended only when append is true and it is not already present, so no
        // duplicates are added.
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findString(attribute, newValue) < 0)) {
            targetObject.appendString(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, newValue}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            newValue}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, IDfTime newValue, boolean append) throws DfException {
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findTime(attribute, newValue) < 0)) {
            targetObject.appendTime(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, newValue.toString()}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            newValue.toString()}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, boolean newValue, boolean append) throws DfException {
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findBoolean(attribute, newValue) < 0)) {
            targetObject.appendBoolean(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, Boolean.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            Boolean.toString(newValue)}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, int newValue, boolean append) throws DfException {
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findInt(attribute, newValue) < 0)) {
            targetObject.appendInt(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, Integer.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            Integer.toString(newValue)}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, double newValue, boolean append) throws DfException {
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findDouble(attribute, newValue) < 0)) {
            targetObject.appendDouble(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, Double.toString(newValue)}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            Double.toString(newValue)}, null);
    }

    public static void updateRepeatedAttribute(IDfSysObject targetObject,
                                               String attribute, IDfId newValue, boolean append) throws DfException {
        if ((targetObject.getValueCount(attribute) == 0)
                || (append && targetObject.findId(attribute, newValue) < 0)) {
            targetObject.appendId(attribute, newValue);
            DfLogger.debug(DfcObjectUtils.class, "    {0}[]={1} (appended)",
                    new String[]{attribute, newValue.toString()}, null);
        } else
            DfLogger.debug(DfcObjectUtils.class,
                    "    Skipping: {0}[]={1} (value exists)", new String[]{attribute,
                            newValue.toString()}, null);
    }

    public static void auditSignOff(IDfPersistentObject persistentObject,
                                    String userName, String password, String signOffIntention, boolean auditSignOffFailure,
                                    String failureAuditEvent) throws DfException {
        IDfSession auditSession = null;
        try {
            persistentObject.signoff(userName, password, signOffIntention);
        } catch (DfException e) {
            // When a transaction is open, the failure audit is written through a separate audit
            // session and the object is re-read from it, so the audit does not share the caller's
            // transaction.
            if (persistentObject.getSession().isTransactionActive()
                    || persistentObject.getSession().getSessionManager().isTransactionActive()) {
                auditSession = D2Session.getAuditSession(persistentObject.getSession());
                persistentObject = auditSession.getObject(persistentObject.getObjectId());
            }
            if (auditSignOffFailure && failureAuditEvent != null) {
                // For a queue item, the failure is audited against each attachment master document
                // of its workflow rather than against the work item. Nothing is audited if no
                // tracker or masters are found.
                if (persistentObject instanceof IDfQueueItem) {
                    ID2Workitem workItem = D2Workitem.getInstance((IDfQueueItem) persistentObject);
                    IDfWorkflow workflow = (IDfWorkflow) persistentObject.getSession().getObject(workItem.getWorkflowId());
                    ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
                    List<IDfSysObject> masterDocs = null;
                    if (tracker != null)
                        masterDocs = tracker.getAttachmentMasters(null);
                    if (masterDocs != null && masterDocs.size() > 0)
                        for (int i = 0; i < masterDocs.size(); i++) {
                            LOG.debug("Auditing " + failureAuditEvent + " for document " + masterDocs.get(i).getObjectId());
                            D2AuditConfig.apply(masterDocs.get(i), failureAuditEvent,
                                    signOffIntention, e.getLocalizedMessage(), null, null, null);
                        }
                } else
                    D2AuditConfig.apply(persistentObject, failureAuditEvent,
                            signOffIntention, e.getLocalizedMessage(), null, null, null);
            }
            // The original signoff failure is always rethrown after any auditing.
            throw e;
        } finally {
            // Only the audit session opened here is released; the object's own session is left to
            // its owner.
            if (auditSession != null)
                auditSession.getSessionManager().release(auditSession);
        }
    }

    public static String getSecureLocation(IDfSession session, String path) {
        // The masked path is built alongside temp, which holds the unmasked path used for the
        // repository lookups. Empty segments from leading, trailing or doubled slashes are
        // dropped, so "//A/" yields "/A".
        StringBuilder securePath = new StringBuilder();

        try {

            StringBuilder temp = new StringBuilder();
            String array[] = path.split("/");
            for (String folderName : array) {
                // Skipping empty segments also means a path of "/" or "" returns an empty string.
                if (!StringUtil.isNullOrEmpty(folderName)) {
                    securePath.append("/").append(folderName);
                    temp.append("/").append(folderName);
                    IDfFolder folder = session.getFolderByPath(temp.toString());

                    // Checks for a folder and for any object at the path, so a final segment that
                    // names a document is not masked just because it is not a folder.
                    IDfPersistentObject file = session.getObjectByPath(temp.toString());
                    // Path segments the session cannot see are masked
                    if (null == folder && file == null) {
                        // Replaces only the segment just appended with the ellipsis, so an
                        // unreadable segment is masked while its neighbours stay visible. For
                        // example, with path "/A/B/C" and B not reachable, the result is
                        // "/A/.../C". Lookups keep using the real path in temp, so C is still
                        // resolved as "/A/B/C".
                        securePath.replace(securePath.length() - folderName.length(), securePath.length(), ELLIPSIS_STRING);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure yields an empty string rather than a partial path. This includes a null
            // path, which fails at split.
            return "";
        }
        return securePath.toString();
    }
}
