package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.Map;

/**
 * Indicates that a relation can not be created
 * 
 * Substitution parameters : the parameters given in 'params'
 */
public final class D2CanNotCreateRelationException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param params the substitution parameters
	 */
	public D2CanNotCreateRelationException(IDfSession session, Map params) throws DfException {
		// The caller's params map becomes the substitution parameters, localized with the
		// session's locale.
		initException(DfSessionUtil.getLocale(session), params);
	}
}
