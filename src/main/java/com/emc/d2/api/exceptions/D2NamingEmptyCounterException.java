package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

/**
 * Indicates that a naming counter is empty
 * 
 * Substitution parameters : 
 * 
 */
public final class D2NamingEmptyCounterException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 */
	public D2NamingEmptyCounterException(IDfSession session) throws DfException {
		// The message uses the session's locale and has no substitution parameters.
		initException(DfSessionUtil.getLocale(session), null);
	}
}
