package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

/**
 * Keeps no state and reads no arguments. A successful run only shows that the method server could
 * load and invoke an ID2Method.
 */
public class D2IsJMSRunning implements ID2Method
{
	/**
	 * Does nothing; completes successfully when the method server is able to run it.
	 * @param session The session to use 
	 * @param job The job running this method.
	 * @param locale The Users Locale.
	 * @param argumentParser The parsed arguments of the batch.
	 * 
	 * @return null
	 * @throws Exception Abort the execution of the method.
	 */
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser)throws Exception
	{
		return null;
	}
}
