/*
 * Contract for job methods: execute receives the session, job object, locale and parsed arguments,
 * and may throw anything.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

public abstract interface ID2Method
{
  public abstract D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser)
    throws Exception;
}
