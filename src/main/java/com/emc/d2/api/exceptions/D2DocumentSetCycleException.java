package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Document Set on document set not authorized, do not avoid cycle on tree of document set
 * 
 * Substitution parameters : 
 * 
 */
public final class D2DocumentSetCycleException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param object_name object name
	 * @param parent_name parent name
	 */
	public D2DocumentSetCycleException(IDfSession session, String object_name, String parent_name) throws DfException {
		// These keys are the substitution parameter names handed to initException, so renaming
		// them changes what the localized message can refer to.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_name", object_name);
		params.put("parent_name", parent_name);
		
		initException(DfSessionUtil.getLocale(session), params);
	}
}
