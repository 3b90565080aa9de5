package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

/**
 * Indicates that the content is unavailable and that the user can try again later
 * 
 * Substitution parameters : 
 * 
 */
public final class D2ContentTemporarilyUnavailableException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 */
	public D2ContentTemporarilyUnavailableException(IDfSession session) throws DfException {
		// The localized text uses the session's locale and needs no substitution parameters.
		initException(DfSessionUtil.getLocale(session), null);
	}
}
