/*
 * Resolves the LOGIN key to the user from the login info of the resolver's session. The parameter
 * and the data items are ignored, and both parameter separators are null.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

public class D2DollarProcessorLOGIN implements ID2DollarProcessorResolver {
	
	public static String TYPE = "LOGIN";
	public static String START_SEPARATOR = null;
	public static String END_SEPARATOR = null;
	
	public Object getValue(String name, D2DollarDataResolver dataResolver) throws DfException {
	    return dataResolver.getSession().getLoginInfo().getUser();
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
