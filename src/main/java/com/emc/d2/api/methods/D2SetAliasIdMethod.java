/*
 * Sets the r_alias_set_id attribute of the object given by -id to the -alias_id value and saves
 * it.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Implementation of the method to set alias ID
 */
public final class D2SetAliasIdMethod implements ID2Method
{
    /** Logger */
    private static final Logger LOG = C6Logger.getAPILogger(D2SetAliasIdMethod.class.getName());

    /** Alias ID argument */
    public static final String ALIAS_ID = "-alias_id";
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
    {
        // Without -alias_id the null ID is written, which clears the object's alias set reference.
        IDfId aliasId = argumentParser.getIdArgument(ALIAS_ID, DfId.DF_NULLID);
        IDfId objectId = argumentParser.getIdArgument("-id");
        LOG.info("Set alias ID : {} <= {}",objectId, aliasId);
        IDfPersistentObject persistentObject = session.getObject(objectId);
        persistentObject.setId("r_alias_set_id",aliasId);
        // The change is persisted here; the method then returns null.
        persistentObject.save();
        return null;
    }
}
