/*
 * Adds execute2, which runs with both an admin and a user session, plus the job object, locale and
 * parsed arguments.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

public interface ID2Method2 extends ID2Method
{
	public abstract D2methodBean execute2(IDfSession sessionAdmin, IDfSession sessionUser, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception;

}
