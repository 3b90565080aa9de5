package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

/**
 * Indicates that the DocApplication in DA is not compatible with D2
 * 
 * Substitution parameters : 
 * 
 */
public final class D2DocAppOldVersionException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 */
	public D2DocAppOldVersionException(IDfSession session) throws DfException {
		// The message is built in the session's locale with no substitution parameters.
		initException(DfSessionUtil.getLocale(session), null);
	}
}
