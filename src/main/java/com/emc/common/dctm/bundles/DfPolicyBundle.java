/*
 * Builds lifecycle state labels only when the dm_policy type is installed, reading every policy
 * once at construction. Without that type the bundle stays empty and every lookup returns the
 * default.
 */
package com.emc.common.dctm.bundles;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;

/**
 * Lifecycle state labels, keyed "policy id.state number": the state names of each dm_policy.
 */
public class DfPolicyBundle extends DfBundle {

    private DfPolicyBundle(IDfSession session) throws DfException {
        super(session);
        if (DfTypeUtil.isInstalled(session, "dm_policy")) {
            IDfQuery query = new DfQuery();
            query.setDQL("select r_object_id, state_name from dm_policy");
            IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                while (col.next()) {
                    // The state number is the index in the repeating state_name, so a policy with
                    // states Draft and Approved gives keys "<id>.0" and "<id>.1". Unlike load,
                    // empty names are stored too.
                    for (int i = 0; i < col.getValueCount("state_name"); i++) {
                        m_labels.put(col.getString("r_object_id") + "." + i, col.getRepeatingString("state_name", i));
                    }
                }
            } finally {
                col.close();
            }
        }
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfPolicyBundle(session);
    }
}
