/*
 * Changes and queries repository objects through each object's own session. forceLink builds a
 * folder path segment by segment, then hands the full path to link, which linkToResourcesFolder
 * also uses with the per-user path from DfUserUtil. The content and child checks build a DQL
 * qualification and succeed when getIdByQualification finds any id. processRepeatingAttr rewrites
 * a repeating attribute from one separated text and parses dates with DfUtilEx. updateOracle
 * groups the attribute writes by the _s table of the type that declares each attribute, runs them
 * through exec_sql with an i_vstamp increment, and then fetches the object again.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.java.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operations on repository objects: folder links, contents, repeating values, and attributes
 * written straight into the tables.
 */
public final class DfObjectUtil {
    /**
     * Marks a value in processRepeatingAttr's text that keeps the existing value at that index;
     * past the current count it becomes an empty value instead.
     */
    private static final String UNAVAILABLE_VALUE = "#####";
    /**
     * Separates the values in processRepeatingAttr's text, one per repeating index.
     */
    private static final String VALUE_SEPARATOR = "\u00ac";

    private DfObjectUtil() {
    }

    /**
     * Removes every folder link, walking from the last index down so the remaining indexes stay
     * valid if each unlink drops its entry from the folder id list; with three links, indexes 2, 1
     * and 0 go in turn.
     */
    public static void allUnlink(IDfSysObject sysObject) throws DfException {
        for (int i = sysObject.getFolderIdCount() - 1; i >= 0; i--) {
            sysObject.unlink(sysObject.getFolderId(i).getId());
        }
    }

    /**
     * Links the object to the folder path, creating the missing folders of the path first: the
     * n-th segment of typePath and aclPath ("/type0/type1...", "/acl0/acl1...") gives the type and
     * the ACL of the n-th folder when it is created (a cabinet for the first one; empty segments
     * give dm_folder and the default ACL). With unlinkOthers the other links are removed.
     */
    public static void forceLink(IDfSysObject sysObject, String path, String typePath, String aclPath, boolean unlinkOthers) throws DfException {
        IDfSession session = sysObject.getSession();
        // split drops only a leading empty segment, so "/a/b" gives [a, b], and a null typePath or
        // aclPath gives an empty list so every folder gets the defaults.
        List<String> names = split(path);
        List<String> types = split(typePath);
        List<String> acls = split(aclPath);
        // Grows one segment per pass ("/a", then "/a/b"), so at the end it holds the full path.
        String current = "";
        for (int i = 0; i < names.size(); i++) {
            // Keeps the path built so far, because a new folder must be linked under the segment
            // before it.
            String parent = current;
            current = current + "/" + names.get(i);
            // Only missing folders are created; existing ones keep their own type and ACL whatever
            // typePath and aclPath say.
            if (session.getFolderByPath(current) == null) {
                // The first segment is always a cabinet, whatever types holds at index 0; with
                // typePath "/x/my_type", folder 1 is my_type and folder 2, past the list, is
                // dm_folder.
                String type = i == 0 ? "dm_cabinet" : (i < types.size() && types.get(i).length() != 0 ? types.get(i) : "dm_folder");
                IDfFolder folder = (IDfFolder) session.newObject(type);
                folder.setObjectName(names.get(i));
                if (i < acls.size() && acls.get(i).length() != 0) folder.setACL(DfSessionUtil.getACL(session, acls.get(i)));
                // A cabinet has no parent, so only the later folders are linked to the previous
                // path.
                if (i != 0) folder.link(parent);
                // Saving now makes this folder exist before the next pass links its child to this
                // path.
                folder.save();
            }
        }
        link(sysObject, current, unlinkOthers);
    }

    /**
     * With unlinkOthers the object is unlinked everywhere first; if the folder is then not found,
     * no new link is made, so the object ends with no folder links.
     */
    private static void link(IDfSysObject sysObject, String path, boolean unlinkOthers) throws DfException {
        if (unlinkOthers) allUnlink(sysObject);
        IDfFolder folder = sysObject.getSession().getFolderByPath(path);
        // findId returns -1 when the folder id is not yet in i_folder_id, which prevents linking
        // the object twice to the same folder.
        if (folder != null && sysObject.findId("i_folder_id", folder.getObjectId()) == -1) sysObject.link(path);
    }

    private static List<String> split(String path) {
        List<String> result = new ArrayList<>();
        if (path != null) {
            // The -1 limit keeps trailing and inner empty segments, so positions stay aligned with
            // folder indexes: "/a//c" gives [a, "", c], where the empty entry selects the
            // defaults.
            for (String name : path.split("/", -1)) result.add(name);
            if (!result.isEmpty() && result.get(0).length() == 0) result.remove(0);
        }
        return result;
    }

    /**
     * Links the object to the user's resource folder (created when missing).
     */
    public static void linkToResourcesFolder(IDfSysObject sysObject, String userName, boolean unlinkOthers) throws DfException {
        // create=true makes the folder through DfSessionUtil before link looks it up by path.
        link(sysObject, DfUserUtil.getUserResourceFolderPath(sysObject.getSession(), userName, true), unlinkOthers);
    }

    public static void setACL(IDfSysObject sysObject, String aclName) throws DfException {
        sysObject.setACL(DfSessionUtil.getACL(sysObject.getSession(), aclName));
    }

    /**
     * The full paths of an object: the paths of a folder, else the paths of its folders followed
     * by its name.
     */
    public static String[] getAllCompleteObjectName(IDfSession session, IDfId objectId) throws DfException {
        // A folder may have several paths, and each is listed; a document named x in a folder with
        // paths /A/B and /C gives /A/B/x and /C/x; any other persistent object gives an empty
        // array.
        IDfPersistentObject object = session.getObject(objectId);
        List<String> result = new ArrayList<>();
        if (object instanceof IDfFolder) {
            IDfFolder folder = (IDfFolder) object;
            for (int i = 0; i < folder.getFolderPathCount(); i++) result.add(folder.getFolderPath(i));
        } else if (object instanceof IDfSysObject) {
            IDfSysObject sysObject = (IDfSysObject) object;
            for (int i = 0; i < sysObject.getFolderIdCount(); i++) {
                IDfFolder folder = (IDfFolder) session.getObject(sysObject.getFolderId(i));
                for (int j = 0; j < folder.getFolderPathCount(); j++) result.add(folder.getFolderPath(j) + "/" + sysObject.getObjectName());
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * True when a (current, unless allVersions) sysobject is linked to the folder, of one of the
     * given types when folderType or documentType are set.
     */
    public static boolean hasChildFolderOrDocument(IDfSession session, IDfId folderId, boolean allVersions, String folderType, String documentType)
            throws DfException {
        // "(all)" widens the search to non-current versions; the type filter compares
        // r_object_type exactly, so subtypes of the given types do not match.
        StringBuilder qualification = new StringBuilder("dm_sysobject");
        if (allVersions) qualification.append("(all)");
        qualification.append(" where any i_folder_id = '").append(folderId.getId()).append('\'');
        List<String> types = new ArrayList<>();
        if (folderType != null) types.add(folderType);
        if (documentType != null) types.add(documentType);
        if (!types.isEmpty()) qualification.append(" and r_object_type in (").append(new DqlRepeatingValuesList(types, true)).append(')');
        // One matching object is enough; getIdByQualification gives a null id when nothing
        // matches.
        return !session.getIdByQualification(qualification.toString()).isNull();
    }

    public static boolean hasContent(IDfSysObject sysObject, String format) throws DfException {
        return hasContent(sysObject, format, false);
    }

    public static boolean hasRendition(IDfSysObject sysObject, String format) throws DfException {
        return hasContent(sysObject, format, true);
    }

    private static boolean hasContent(IDfSysObject sysObject, String format, boolean renditionOnly) throws DfException {
        // Matching on any parent_id also finds content shared with other objects; the format name
        // must equal full_format exactly and goes through StringUtil.escapeQuote before being put
        // inside the quoted literal.
        String qualification = "dmr_content where any parent_id = '" + sysObject.getObjectId().getId() + "' and full_format = '" + StringUtil.escapeQuote(format) + "'";
        // rendition > 0 leaves out the primary content; without it, either kind counts.
        if (renditionOnly) qualification += " and rendition > 0";
        return !sysObject.getSession().getIdByQualification(qualification).isNull();
    }

    /**
     * The version labels other than the implicit (numeric) one and CURRENT.
     */
    public static List<String> getSymbolicVersionLabels(IDfSysObject sysObject) throws DfException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < sysObject.getValueCount("r_version_label"); i++) {
            String label = sysObject.getRepeatingString("r_version_label", i);
            // Labels made only of digits and dots, such as "1.0" or "2.3.1", count as implicit;
            // the CURRENT test is case-sensitive; a label like "Approved" is kept.
            if (!label.matches("[0-9.]+") && !"CURRENT".equals(label)) result.add(label);
        }
        return result;
    }

    public static List<String> getRepeatingString(IDfTypedObject object, String attrName) throws DfException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < object.getValueCount(attrName); i++) result.add(object.getRepeatingString(attrName, i));
        return result;
    }

    public static String getAllSortRepeatingStrings(IDfTypedObject object, String attrName, String separator) throws DfException {
        List<String> values = getRepeatingString(object, attrName);
        // Sorts a fresh list in natural string order, so "10" comes before "9"; the object's own
        // values keep their order.
        Collections.sort(values);
        return String.join(separator, values);
    }

    /**
     * Sets the repeating values given as one text separated by "\u00ac"; "#####" keeps the value
     * the object has at that position. Dates are read with the date format.
     */
    public static void processRepeatingAttr(IDfSysObject sysObject, List<String> inGridAttributes, SimpleDateFormat dateFormat, String attrName, String text)
            throws DfException {
        List<String> values = StringUtil.split(text, VALUE_SEPARATOR);
        int count = sysObject.getValueCount(attrName);
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            // With two values on the object and text "a", "#####", "#####" in turn: index 0
            // becomes "a", index 1 is left as it is, and index 2, past the old count, is written
            // empty.
            if (UNAVAILABLE_VALUE.equals(value) && i < count) continue;
            if (UNAVAILABLE_VALUE.equals(value)) value = "";
            // For DM_TIME, empty or unparsable text becomes the null date through getDfTime rather
            // than raising an error.
            if (sysObject.getAttrDataType(attrName) == IDfAttr.DM_TIME) sysObject.setRepeatingTime(attrName, i, DfUtilEx.getDfTime(value, dateFormat));
            else sysObject.setRepeatingString(attrName, i, value);
        }
        // Cuts off the values past those in the text, so the attribute ends with exactly one value
        // per text entry.
        if (count > values.size()) sysObject.truncate(attrName, values.size());
    }

    /**
     * The attributes and values of the object, one "name: value" line each.
     */
    public static String[] dump(IDfSysObject sysObject) throws DfException {
        // Splits on both LF and CRLF line ends.
        return sysObject.dump().split("\\r?\\n");
    }

    /**
     * Destroys the relations of which the (destroyed) object was the parent or the child.
     */
    public static void destroyOrphanRelations(IDfPersistentObject object) throws DfException {
        String id = object.getObjectId().getId();
        IDfQuery query = new DfQuery();
        query.setDQL("delete dm_relation objects where parent_id = '" + id + "' or child_id = '" + id + "'");
        // The collection the delete returns is closed at once, since only the side effect is
        // needed.
        query.execute(object.getSession(), IDfQuery.DF_QUERY).close();
    }

    /**
     * Writes the values into the tables of the object with SQL, bypassing its save (for
     * attributes that a save would set itself, such as r_modifier or r_modify_date), then fetches
     * the object again. A null value writes the attribute's empty value.
     */
    public static void updateOracle(IDfSysObject sysObject, Map<String, Object> attributes) throws DfException {
        IDfSession session = sysObject.getSession();
        // LinkedHashMap keeps the tables in the order their first attribute appears, so the
        // updates run in a stable order.
        Map<String, StringBuilder> tables = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Each attribute is written to the _s table of the highest type that still has it,
            // found by getDeclaringType.
            String table = getDeclaringType(session, sysObject.getTypeName(), entry.getKey()) + "_s";
            StringBuilder set = tables.computeIfAbsent(table, k -> new StringBuilder());
            if (set.length() != 0) set.append(", ");
            set.append(entry.getKey()).append(" = ").append(toSql(entry.getValue(), sysObject.getAttrDataType(entry.getKey())));
        }
        String vstampTable = getDeclaringType(session, sysObject.getTypeName(), "i_vstamp") + "_s";
        // Adds the i_vstamp table even when no attribute lives there, so every call raises the
        // stamp by one.
        tables.computeIfAbsent(vstampTable, k -> new StringBuilder());
        for (Map.Entry<String, StringBuilder> entry : tables.entrySet()) {
            StringBuilder set = entry.getValue();
            if (entry.getKey().equals(vstampTable)) set.append(set.length() != 0 ? ", " : "").append("i_vstamp = i_vstamp + 1");
            // One update per table, limited to this object's r_object_id; if execSql throws
            // partway, the tables updated before it stay changed.
            execSql(session, "update " + entry.getKey() + " set " + set + " where r_object_id = '" + sysObject.getObjectId().getId() + "'");
        }
        // Fetching again makes the in-memory object show the values just written to the tables.
        sysObject.fetch(null);
    }

    /**
     * Climbs the super types while the next one still has the attribute; because inherited
     * attributes are found too, it stops at the type that declares it. For an attribute present on
     * my_doc and dm_document but not above, the result is dm_document.
     */
    private static String getDeclaringType(IDfSession session, String typeName, String attrName) throws DfException {
        IDfType type = session.getType(typeName);
        while (type.getSuperName() != null && type.getSuperName().length() != 0) {
            IDfType superType = session.getType(type.getSuperName());
            if (superType == null || superType.findTypeAttrIndex(attrName) < 0) break;
            type = superType;
        }
        return type.getName();
    }

    /**
     * IDfTime becomes a Date, or null for the null date, and Boolean becomes 1 or 0. Null gives an
     * empty literal chosen by the attribute's data type. Dates become a TIMESTAMP literal with
     * milliseconds in the JVM's default time zone, numbers are written bare, and everything else,
     * including an IDfId as its id string, is quoted with its quotes escaped.
     */
    private static String toSql(Object value, int dataType) {
        if (value instanceof IDfTime) value = ((IDfTime) value).isNullDate() ? null : ((IDfTime) value).getDate();
        if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
        if (value == null) {
            switch (dataType) {
            case IDfAttr.DM_TIME:
                return "NULL";
            case IDfAttr.DM_BOOLEAN:
            case IDfAttr.DM_INTEGER:
            case IDfAttr.DM_DOUBLE:
                return "0";
            case IDfAttr.DM_ID:
                return "'0000000000000000'";
            default:
                return "''";
            }
        }
        if (value instanceof Date) return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
        if (value instanceof Number) return value.toString();
        if (value instanceof IDfId) value = ((IDfId) value).getId();
        return "'" + StringUtil.escapeQuote(value.toString()) + "'";
    }

    /**
     * The SQL is quote-escaped because it goes inside a DQL string literal. exec_sql must return a
     * row whose boolean result is true, else a DfException carries the SQL. The collection is
     * closed even when that exception is thrown.
     */
    private static void execSql(IDfSession session, String sql) throws DfException {
        IDfQuery query = new DfQuery();
        query.setDQL("execute exec_sql with query = '" + StringUtil.escapeQuote(sql) + "'");
        IDfCollection col = query.execute(session, IDfQuery.DF_QUERY);
        try {
            if (!col.next() || !col.getBoolean("result")) throw new DfException("SQL not executed: " + sql);
        } finally {
            col.close();
        }
    }
}
