package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.Map;

/**
 * Indicates that the imported configuration is not well formed
 * 
 * Substitution parameters: the parameters given in 'params'
 */
public final class D2ImportXmlException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param params the substitution parameters
	 */
	public D2ImportXmlException(IDfSession session, Map params) throws DfException {
		// The params map goes unchanged to initException as the substitution parameters, with the
		// session's locale.
		initException(DfSessionUtil.getLocale(session), params);
	}
}
