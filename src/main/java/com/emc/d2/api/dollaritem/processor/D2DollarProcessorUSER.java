/*
 * Resolves the USER dollar item: a value stored under the "$USER" key in the resolver's entries
 * wins, otherwise the session's login user name is returned, or null when neither exists.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.Iterator;

/**
 * Resolves $USER: the value stored under the "$USER" key, or else the session's login user name.
 */
public class D2DollarProcessorUSER implements ID2DollarProcessorResolver
{
	
	public static String TYPE = "USER";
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
			if(e.getKey()!= null && e.getKey().equals("$USER"))
			{
				// The first matching entry ends the scan; its value must be a String, and a null
				// value falls through to the session lookup.
				result = (String) e.getValue();
				break;
			}
		}
		if(result == null)
		{
			IDfSession session = data.getSession();
			if(session!= null)
			{
				// Only reached when no stored value was found, so a stored $USER overrides the
				// logged-in user.
				result = session.getLoginUserName();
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
