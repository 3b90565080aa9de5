/*
 * Resolves the NOW key to the current date and time as text. A data item keyed "$NOW" takes
 * precedence. Otherwise the present moment is formatted with the locale and time zone of the
 * resolver's session.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.Date;
import java.util.Iterator;

public class D2DollarProcessorNOW implements ID2DollarProcessorResolver {
    
    public static String TYPE = "NOW";
    public static String START_SEPARATOR = null;
    public static String END_SEPARATOR = null;
    
    public Object getValue(String parameter, D2DollarDataResolver dataResolver) throws DfException {
	String result = null;
	Iterator<D2DollarData> iterator = dataResolver.iterator();
	while (iterator.hasNext()) {
	    D2DollarData e = iterator.next();
	    if (e.getKey() != null && e.getKey().equals("$NOW")) {
		// The stored value must be a String. If it is null, result stays null and the current time
		// is formatted below, as if no entry existed.
		result = (String)e.getValue();
		break;
	    }
	}
	if (result == null) {
	    IDfSession session = dataResolver.getSession();
	    // Without a session nothing is formatted, and null is returned.
	    if (session != null) {
		Date date = new Date();
		result = DfUtilEx.getLocalizedDateTime(date, 
			DfSessionUtil.getLocale(session), DfSessionUtil.getTimeZoneId(session)); 
	    }
	}
	return  result;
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
