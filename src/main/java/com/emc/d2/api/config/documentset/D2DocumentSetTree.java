/*
 * Loads every d2_documentset object in one query and turns the rows into a tree of beans,
 * returning the list of roots. A name-to-bean map lets a parent named before its own row is read
 * be created early and filled in later, and lets a bean with several parents be shared among them.
 * Rows arrive by order_no then upper-cased name, so roots are numbered in that order, while
 * children are keyed by their stored parent order numbers.
 */
package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.queries.DfQueryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D2DocumentSetTree {
    public static D2DocumentSetBeanList getInstance(final IDfSession session) throws DfException {
        final D2DocumentSetBeanList result = new D2DocumentSetBeanList();

        final Map<String, D2DocumentSetBean> beans = new HashMap<String, D2DocumentSetBean>();

        final StringBuilder dql = new StringBuilder(
                "select r_object_id, upper(object_name), object_name, parent_names, order_no, parent_order_no, application_names, dql_from, dql_where, group_names, user_agent");

        // The lock attribute is only queried when the type defines it
        final IDfType d2DocumentSetType = session.getType(ID2DocumentSet.D2_DOCUMENTSET);
        // findTypeAttrIndex returns -1 when the type lacks the attribute, so the query also runs
        // against a type without it.
        if (d2DocumentSetType.findTypeAttrIndex("lock_config") != -1) {
            dql.append(", lock_config");
        }

        dql.append(" from " + ID2DocumentSet.D2_DOCUMENTSET + " order by order_no, 1, i_position desc");

        final IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql.toString());

            col = query.execute(session, IDfQuery.READ_QUERY);
            while (col.next()) {
                final String documentSetName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                final List<String> parentNames = DfQueryUtil.getRepeatingList(col, ID2DocumentSet.PARENT_NAMES);
                final List<String> parentOrderNo = DfQueryUtil.getRepeatingList(col, ID2DocumentSet.PARENT_ORDER_NO);

                D2DocumentSetBean bean;
                // A placeholder created earlier as some bean's parent is reused here, keeping the
                // children already attached to it.
                if (beans.containsKey(documentSetName)) {
                    bean = beans.get(documentSetName);
                } else {
                    bean = new D2DocumentSetBean(documentSetName);
                    beans.put(documentSetName, bean);
                }
                // Every bean points at the same root list so getPaths can resolve parent names
                // from the top.
                bean.setRootList(result);
                bean.setParents(parentNames, parentOrderNo);
                bean.setApplicationNames(DfQueryUtil.getRepeatingList(col, ID2DocumentSet.APPLICATION_NAMES));
                bean.setTypeNames(DfQueryUtil.getRepeatingList(col, ID2DocumentSet.DQL_FROM));
                bean.setPredicate(col.getString(ID2DocumentSet.DQL_WHERE));
                bean.setGroupNames(DfQueryUtil.getRepeatingList(col, ID2DocumentSet.GROUP_NAMES));
                bean.setUserAgent(col.getString(ID2DocumentSet.USER_AGENT));
                if (col.hasAttr("lock_config")) {
                    bean.setLocked(col.getBoolean("lock_config"));
                }

                // Roots get the key after the highest one, so their order follows the query's
                // sort.
                if (parentNames.size() == 0) {
                    result.add(bean);
                } else {
                    for (int i = 0; i < parentNames.size(); i++) {
                        final String parentName = parentNames.get(i);

                        D2DocumentSetBean parentBean = beans.get(parentName);
                        if (parentBean == null) {
                            parentBean = new D2DocumentSetBean(parentName);
                            beans.put(parentName, parentBean);
                        }

                        // Parent names and order numbers are index-aligned: with parents [A, B]
                        // and order numbers ["3", "1"], the bean sits at key 3 under A and key 1
                        // under B. A non-numeric value throws NumberFormatException.
                        final int pos = Integer.parseInt(parentOrderNo.get(i));
                        parentBean.addChild(pos, bean);
                    }
                }
            }
        } finally {
            // Closes the collection even when reading or parsing fails.
            if (col != null) {
                col.close();
            }
        }

        return result;
    }
}
