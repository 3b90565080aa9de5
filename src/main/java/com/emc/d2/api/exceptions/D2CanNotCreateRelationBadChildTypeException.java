package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.Map;

/**
 * Indicates that a relation can not be created because of a bad child type
 * 
 * Substitution parameters : the parameters given in 'params'
 */
public final class D2CanNotCreateRelationBadChildTypeException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param params the substitution parameters
	 */
	public D2CanNotCreateRelationBadChildTypeException(IDfSession session, Map params) throws DfException {
		// The params map is passed through as given as the substitution parameters, and the
		// session supplies the locale.
		initException(DfSessionUtil.getLocale(session), params);
	}
}
