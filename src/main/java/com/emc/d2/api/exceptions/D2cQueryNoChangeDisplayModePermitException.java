/*
 * Exception initialised only from the session's locale; the inherited initException receives null,
 * so no substitution parameters reach its message.
 */
package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

public class D2cQueryNoChangeDisplayModePermitException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 */
	public D2cQueryNoChangeDisplayModePermitException(IDfSession session) throws DfException {
		// The locale comes from the session, so it fails with DfException if that lookup does.
		initException(DfSessionUtil.getLocale(session), null);
	}
}
