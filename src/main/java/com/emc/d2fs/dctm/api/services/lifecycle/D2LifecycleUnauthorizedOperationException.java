package com.emc.d2fs.dctm.api.services.lifecycle;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Indicates that a lifecycle operation was refused.
 * 
 * Substitution parameters : - "error", the reason given by the lifecycle
 */
public final class D2LifecycleUnauthorizedOperationException extends C6Exception {
	public D2LifecycleUnauthorizedOperationException(Locale locale, String error) throws DfException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("error", error);
		initException(locale, params);
	}
}
