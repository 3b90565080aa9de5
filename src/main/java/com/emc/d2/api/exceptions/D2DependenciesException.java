package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indicates that an item with dependencies can not be deleted
 * 
 * Substitution parameters: - "object_name", the name of the deleted object -
 * "r_object_type", the type of the deleted object - "dependencies", a list of
 * objects that have dependencies
 */
public final class D2DependenciesException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param objectName the name of the deleted object
	 * @param listDependenciesNames a list of objects that have dependencies
	 */
	public D2DependenciesException(IDfSession session, String objectName, List<String> listDependenciesNames) throws DfException {
		// Delegates with a null type, which goes through the type-label lookup and not the
		// "undefined" branch.
		this(session, objectName, listDependenciesNames, null);
	}

	public D2DependenciesException(IDfSession session, String objectName, List<String> listDependenciesNames, String objectType) throws DfException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(DfDocbaseConstants.OBJECT_NAME, objectName);
		// Only an empty type string is shown as "undefined". A null type falls through to the
		// DfTypeBundle label lookup.
		if (objectType != null && objectType.length() == 0) {
			params.put(DfDocbaseConstants.R_OBJECT_TYPE, "undefined");
		} else {
	        String typeName = DfTypeBundle.getBundle(session).getLabel(objectType, objectType);
			params.put(DfDocbaseConstants.R_OBJECT_TYPE, typeName);
		}
		// Creation of the dependencies substitution parameter
		if (listDependenciesNames != null) {
			StringBuffer dependenciesNames = new StringBuffer();
			// Adding each dependency name to a StringBuffer, separated by ","
			// (comma)
			int size = listDependenciesNames.size();
			// Names are joined with ", ", so ["a", "b"] becomes "a, b".
			for (int i = 0; i < size; i++) {
				if (0 != i)
					dependenciesNames.append(", ");
				dependenciesNames.append(listDependenciesNames.get(i));
			}
			params.put("dependencies", dependenciesNames.toString());
		}
		initException(DfSessionUtil.getLocale(session), params);
	}
}
