package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.bocs.D2BocsPreCacheConfig;

import java.util.Locale;

/**
 * Method applying the BOCS pre-cache configuration, run via method object or job.
 * 
 */
public final class D2BocsPreCacheMethod  implements ID2Method
{
    /**
     * Ignores job, locale and arguments, applies the BOCS pre-cache configuration on the given
     * session and always returns null.
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
    {
        D2BocsPreCacheConfig.apply(session);
        return null;        
    }
}
