/*
 * Answers a request with the full version string of the D2 API, ignoring all arguments, the job
 * and the locale.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.D2ApiVersion;

import java.util.Locale;

public final class D2GetApiServerVersionMethod implements ID2Method {

	 /**
     * Executes method.
     */
    @Override
    public D2methodBean execute(IDfSession poSession, IDfSysObject poJob,  Locale poLocale, ArgumentParser poArguments) throws Exception {
    	D2ApiVersion oD2ApiVersion  = new D2ApiVersion();
    	// The version text is the bean's only content.
    	return new D2methodBean(oD2ApiVersion.getFullVersion());
    }
	

}
