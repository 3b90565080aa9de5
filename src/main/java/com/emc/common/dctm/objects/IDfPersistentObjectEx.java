package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

import java.util.List;

/**
 * The application's own repository objects.
 */
public interface IDfPersistentObjectEx extends IDfSysObject {
    /**
     * A new, unsaved object of the same type in the session, with the values of this object
     * except the system attributes (r_..., i_...) and the attributes listed.
     */
    IDfPersistentObject copyAsNew(IDfSession session, List<String> skipAttributes) throws DfException;
}
