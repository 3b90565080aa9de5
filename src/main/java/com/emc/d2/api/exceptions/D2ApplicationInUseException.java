package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

/**
 * Indicates that an application is already opened by someone
 * 
 * Substitution parameters : 
 * 
 */
public final class D2ApplicationInUseException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 */
	public D2ApplicationInUseException(IDfSession session) throws DfException {
		// The message comes from the session's locale, and there are no substitution parameters to
		// fill in.
		initException(DfSessionUtil.getLocale(session), null);
	}
}
