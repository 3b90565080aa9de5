package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Indicates that an item of a leaf matrix can not be delete, just his children
 * 
 * Substitution parameters: - "object_name", the name of the deleted object
 */
public final class D2MatrixDependenciesException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param objectName the name of the deleted object
	 */

	public D2MatrixDependenciesException(IDfSession session, String objectName) throws DfException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the object name is substituted, under the DFC object-name attribute constant used
		// as the key.
		params.put(DfDocbaseConstants.OBJECT_NAME, objectName);
		initException(DfSessionUtil.getLocale(session), params);
	}
}
