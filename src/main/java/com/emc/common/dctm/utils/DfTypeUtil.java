/*
 * Answers type questions from the repository's type definitions. Super-type chains come from
 * IDfType lookups one level at a time, and sub-types from repeated DQL queries on dm_type. Display
 * configurations come from a query that runs only when dm_display_config is installed. The
 * attribute checks test that the attribute exists before asking whether it repeats, so an unknown
 * attribute gives false.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfList;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions about types and attributes, answered from the repository's type definitions.
 */
public final class DfTypeUtil {
    private static final String DM_DISPLAY_CONFIG = "dm_display_config";

    private DfTypeUtil() {
    }

    public static boolean isInstalled(IDfSession session, String typeName) throws DfException {
        // A null name gives false without a lookup.
        return typeName != null && session.getType(typeName) != null;
    }

    /**
     * True when the type is the given super type or derives from it.
     */
    public static boolean isSubType(IDfSession session, String typeName, String superTypeName) throws DfException {
        // The list holds the type itself, so a type counts as its own subtype; an unknown type
        // gives an empty list and so false.
        return getListSuperType(session, typeName).contains(superTypeName);
    }

    /**
     * The type followed by its super types, nearest first; empty for an unknown type.
     */
    public static List<String> getListSuperType(IDfSession session, String typeName) throws DfException {
        List<String> result = new ArrayList<>();
        IDfType type = typeName == null ? null : session.getType(typeName);
        // The contains test stops the walk if the chain comes back to a type already seen, so a
        // cycle cannot loop forever.
        while (type != null && !result.contains(type.getName())) {
            result.add(type.getName());
            String superName = type.getSuperName();
            // A null or empty super name ends the chain at the root type.
            type = superName == null || superName.length() == 0 ? null : session.getType(superName);
        }
        return result;
    }

    /**
     * The type followed by all the types derived from it.
     */
    public static List<String> getListSubType(IDfSession session, String typeName) throws DfException {
        // Breadth-first: the result list is also the work queue, and each entry is queried once as
        // the index reaches it. If a has children c and b, the list becomes [a, b, c], then b's
        // children, then c's children, each group sorted by name.
        List<String> result = new ArrayList<>();
        result.add(typeName);
        for (int i = 0; i < result.size(); i++) {
            IDfQuery query = new DfQuery();
            query.setDQL("select name from dm_type where super_name = '" + StringUtil.escapeQuote(result.get(i)) + "' order by name");
            IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                while (col.next()) {
                    // Skips names already listed, so a type reached twice is queried only once.
                    if (!result.contains(col.getString("name"))) result.add(col.getString("name"));
                }
            } finally {
                col.close();
            }
        }
        return result;
    }

    public static boolean hasAttr(IDfTypedObject object, String attrName) throws DfException {
        return object.hasAttr(attrName);
    }

    public static boolean isAttrRepeating(IDfTypedObject object, String attrName) throws DfException {
        return object.hasAttr(attrName) && object.isAttrRepeating(attrName);
    }

    public static boolean isTypeAttrRepeating(IDfType type, String attrName) throws DfException {
        return type.findTypeAttrIndex(attrName) >= 0 && type.isTypeAttrRepeating(attrName);
    }

    /**
     * The display configurations (dm_display_config: type_name, application, display_label,
     * attribute_name repeating) of the type for an application, in the order they were created.
     * Empty when the repository has none.
     */
    public static IDfList getDisplayConfigIds(IDfSession session, String typeName, String application) throws DfException {
        IDfList result = new DfList();
        // When the type is not installed, the query is skipped and the list stays empty.
        if (isInstalled(session, DM_DISPLAY_CONFIG)) {
            IDfQuery query = new DfQuery();
            query.setDQL("select r_object_id from " + DM_DISPLAY_CONFIG + " where type_name = '" + StringUtil.escapeQuote(typeName) + "' and application = '"
                    + StringUtil.escapeQuote(application) + "' order by r_object_id");
            IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                while (col.next()) result.appendId(col.getId("r_object_id"));
            } finally {
                col.close();
            }
        }
        return result;
    }
}
