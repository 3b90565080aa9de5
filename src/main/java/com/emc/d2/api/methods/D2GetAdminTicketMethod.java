package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.crypto.D2Crypto;
import com.emc.common.java.crypto.D2LockboxProperties;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Issues a login ticket for the calling session and returns it only in encrypted form, inside a
 * D2methodBean.
 */
public final class D2GetAdminTicketMethod implements ID2Method
{
	private static final Logger LOG = C6Logger.getAPILogger(D2GetAdminTicketMethod.class.getName());

	/**
	 * Name of the scope argument that can be passed to this method.
	 */
	public static final String ARG_SCOPE = "-scope";

	/**
	 * The docbase scope.
	 */
	public static final String SCOPE_DOCBASE = "docbase";

	/**
	 * The server scope.
	 */
	public static final String SCOPE_SERVER = "server";

	/**
	 * The global scope.
	 */
	public static final String SCOPE_GLOBAL = "global";

	/**
	 * The TimeOut argument used to set the timeout to this method.
	 */
	public static final String ARG_TIMEOUT = "-timeout";

	/**
	 * The SingleUse argument used to set the singleUse to this method.
	 */
	public static final String ARG_SINGLE_USE = "-singleUse";

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject object, Locale locale, ArgumentParser argumentParser)
			throws Exception
	{
		// Arguments that are not passed default to the server scope, a timeout of 0 and a
		// single-use ticket. Each value is logged before use, but the ticket itself is never
		// logged.
		String scope = argumentParser.getStringArgument(ARG_SCOPE, SCOPE_SERVER);
		LOG.info("-Scope : " + scope);
		int timeOut = argumentParser.getIntArgument(ARG_TIMEOUT, 0);
		LOG.info("-TimeOut : " +  Integer.toString(timeOut));
		boolean singleUse = argumentParser.getBooleanArgument(ARG_SINGLE_USE, true);
		LOG.info("-SingleUse : " +  singleUse);

		String localTicket = session.getLoginTicketEx(null, scope, timeOut, singleUse, null);
		// Encrypt the ticket with the method passphrase
		String passphrase = D2LockboxProperties.getInstance().getD2MethodPassphrase();
		// The plain ticket is overwritten here. A receiver needs the same method passphrase from
		// D2LockboxProperties to decrypt the returned value.
		localTicket = D2Crypto.getAESInstance().encrypt(localTicket,passphrase);

		// The encrypted ticket goes in the second constructor argument, and the first is left
		// null.
		return new D2methodBean(null, localTicket);
	}
}
