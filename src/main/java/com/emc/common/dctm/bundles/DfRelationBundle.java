/*
 * Fills relation labels from dm_relation_type with one query per label attribute. An attribute the
 * type lacks is skipped, so a repository whose type has only one of the two columns still loads
 * that one.
 */
package com.emc.common.dctm.bundles;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;

/**
 * Relation labels, keyed "relation name.parent_child_label" and "relation name.child_parent_label",
 * from the attributes of these names of the dm_relation_type objects.
 */
public class DfRelationBundle extends DfBundle {
    private static final String[] LABELS = { "parent_child_label", "child_parent_label" };

    private DfRelationBundle(IDfSession session) throws DfException {
        super(session);
        IDfType type = session.getType("dm_relation_type");
        for (String label : LABELS) {
            // When the type is null, both queries are skipped and the bundle stays empty.
            if (type == null || type.findTypeAttrIndex(label) < 0) continue;
            IDfQuery query = new DfQuery();
            query.setDQL("select relation_name, " + label + " from dm_relation_type");
            IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                while (col.next()) {
                    // Empty labels are not stored, so their lookups fall back to the default. A
                    // relation named "annotation" gives the key "annotation.parent_child_label".
                    if (col.getString(label).length() != 0) m_labels.put(col.getString("relation_name") + "." + label, col.getString(label));
                }
            } finally {
                col.close();
            }
        }
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfRelationBundle(session);
    }
}
