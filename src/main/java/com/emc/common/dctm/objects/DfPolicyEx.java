/*
 * Looks up a lifecycle through a dm_policy qualification on object_name. The name has its quotes
 * escaped by StringUtil.escapeQuote before it is placed between single quotes.
 */
package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StringUtil;

/**
 * Lifecycles (dm_policy).
 */
public final class DfPolicyEx {

    private DfPolicyEx() {
    }

    /**
     * The lifecycle of that name, or null.
     */
    public static IDfSysObject getInstanceByName(IDfSession session, String name) throws DfException {
        return (IDfSysObject) session.getObjectByQualification("dm_policy where object_name = '" + StringUtil.escapeQuote(name) + "'");
    }
}
