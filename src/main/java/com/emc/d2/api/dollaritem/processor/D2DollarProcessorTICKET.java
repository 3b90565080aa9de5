/*
 * Resolves the TICKET key to a login ticket obtained through DfSessionUtil for the resolver's
 * session. The parameter and the data items are ignored, and both parameter separators are null.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

public class D2DollarProcessorTICKET implements ID2DollarProcessorResolver {
	
	public static String TYPE = "TICKET";
	public static String START_SEPARATOR = null;
	public static String END_SEPARATOR = null;
	
	public Object getValue(String name, D2DollarDataResolver dataResolver) throws DfException {
	    return DfSessionUtil.getLoginTicket(dataResolver.getSession());
	}
	
	public String getType() {
	    return TYPE;
	}
	
	public String getStartSeparatorForParameter() {
	    return START_SEPARATOR;
	}
	
	public String getEndSeparatorForParameter() {
	    return END_SEPARATOR;
	}
	
}
