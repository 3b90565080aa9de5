package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.ArrayUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indicates that an item of a document set not empty can not be deleted, method archive overrided for document set
 * 
 * Substitution parameters : 
 * 
 */
public final class D2DocumentSetNotEmptyException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param object_name object name
	 * @param list_children_names children names
	 */
	public D2DocumentSetNotEmptyException(IDfSession session, String object_name, List<String> list_children_names) throws DfException {
    	// The keys "object_name" and "children_names" are the substitution parameter names handed
    	// to initException. ArrayUtil joins the child names with ", ", so ["a", "b"] gives "a, b".
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_name", object_name);
		params.put("children_names", ArrayUtil.join(list_children_names, ", "));
		
		initException(DfSessionUtil.getLocale(session), params);
	}
}
