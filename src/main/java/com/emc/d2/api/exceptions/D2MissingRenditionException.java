package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Indicates that a rendition can not be performed
 * 
 * Substitution parameters : 
 * 
 */
public final class D2MissingRenditionException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param format content type
	 */
	public D2MissingRenditionException(IDfSession session, String format) throws DfException {
    	Map params = new HashMap();
        // The format goes under the DFC content-type attribute constant. A null format is stored
        // as null, because HashMap accepts null values.
        params.put(DfDocbaseConstants.A_CONTENT_TYPE, format);
		initException(DfSessionUtil.getLocale(session), params);
	}
}
