/*
 * Resolves the TODAY dollar item by scanning the resolver's entries for one keyed "$TODAY" and
 * returning its value. Otherwise the current moment is formatted as a localized date using the
 * session's locale and time zone. Null comes back when there is neither a stored value nor a
 * session.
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

/**
 * Resolves $TODAY: the value stored under the "$TODAY" key, or else the current date
 * localized for the session.
 */
public class D2DollarProcessorTODAY implements ID2DollarProcessorResolver
{
	public static String TYPE = "TODAY";
	public static String START_SEPARATOR = null;
	public static String END_SEPARATOR = null;

	
	@Override
	public Object getValue(String param, D2DollarDataResolver data) throws DfException
	{
		String result = null;
		
		Iterator<D2DollarData> iterator = data.iterator();

		while(iterator.hasNext())
		{
			D2DollarData e = iterator.next();
			if(e.getKey()!= null && e.getKey().equals("$TODAY"))
			{
				// The stored value must be a String; a null value leads to the session-based
				// fallback below, just as a missing key does.
				result = (String) e.getValue();
				break;
			}
		}
		if(result == null) 
		{
			IDfSession session = data.getSession();
			if(session!= null)
			{
				Date date = new Date();
				result = DfUtilEx.getLocalizedDate(date, DfSessionUtil.getLocale(session),DfSessionUtil.getTimeZoneId(session));
			}
		}
		return result;
	}	
	
	
	@Override
	public String getType()
	{
		return TYPE;
	}


	@Override
	public String getStartSeparatorForParameter()
	{
		return START_SEPARATOR;
	}


	@Override
	public String getEndSeparatorForParameter()
	{
		return END_SEPARATOR;
	}

}
