/*
 * Resolves $value(...) items by scanning every resolver entry and reading the requested attribute
 * from typed repository objects, from processor-data objects that evaluate the parameter
 * themselves, or from plain entries whose key names the attribute. The parameter is split on dots
 * into an attribute name, optionally bracket-indexed, followed by a date format or dictionary
 * arguments. Names starting with web_server_urls are answered from the cached options' URL list
 * instead. getFormattedValue turns typed-object values into strings, and getDfTime parses stored
 * date strings before they are reformatted.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorData;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Resolves $value(...) items: the value of an attribute, optionally indexed (attrName[i]),
 * formatted as a date or translated through a dictionary.
 */
public class D2DollarProcessorValue implements ID2DollarProcessorResolver
{
	public static String START_SEPARATOR = "(";
	
	public static String END_SEPARATOR = ")";
	
	public static String TYPE = "value";
	

	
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
	
	/**
	 * Looks up the value described by the parameter in the resolver's data.
	 * Typed objects and processor data are evaluated directly; other entries are used
	 * only when their key matches the attribute name or the full $value(...) key.
	 */
	@Override
	public Object getValue(String parameter, D2DollarDataResolver data) throws DfException 
	{
		Object result = null;
		Iterator<D2DollarData> iterator = data.iterator();
		// Typed-object entries and processor-data entries that return a value overwrite result and
		// keep scanning, so the last such entry wins; a key-matched plain entry stops the scan.
		while(iterator.hasNext())
		{
			D2DollarData e = iterator.next();
			Object value = e.getValue();
			
			// Position 0 is the attribute name; the later parts are read as a date format or as
			// two dictionary arguments, depending on the branch and the part count.
			List<String> splitElement = StringUtil.split(parameter, '.');
			// handle a syntax like attributeName[4] to extract the index
			String attrNameIndexed = splitElement.get(POS_ATTR_NAME); 
			String attrName = attrNameIndexed;
			boolean isRepeatingIndexValid = false;
			int iRepeatingIndex = -1;
			// For authors[3], attrName becomes authors and iRepeatingIndex 3; without a closing
			// bracket the index stays invalid at -1 and the whole value is used.
			if(attrNameIndexed.indexOf("[") != -1)
			{
				List<String> splitElementAttr = StringUtil.split(attrNameIndexed, '[');
				attrName = splitElementAttr.get(0);
				
				try
				{
					String strIndex = splitElementAttr.get(1);// e.g. "4]"
					
					int posLast = strIndex.indexOf("]");
					if(posLast != -1)
					{
						strIndex= strIndex.substring(0, posLast); // extract the index without the last ]
						iRepeatingIndex = Integer.parseInt(strIndex);
						isRepeatingIndexValid = true;
					}
				}
				catch(NumberFormatException nfe)
				{
					// parseInt threw before assigning, so iRepeatingIndex is still -1 and the item
					// is treated as unindexed.
					isRepeatingIndexValid = false;
				}
				// Later helpers read position 0 as the attribute name, so the bracketed index must
				// be removed from the list too.
				splitElement.set(0, attrName);// get back the attrName without the index
			}
			// web_server_urls2 picks the second configured URL and web_server_urls the first; an
			// index above the list size or below 1 falls back to the first, and a non-numeric
			// suffix makes Integer.valueOf throw. With an empty URL list result is left unchanged,
			// and continue skips all other handling for the entry.
			if (attrName.startsWith("web_server_urls"))
			{
				D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(data.getSession());
				List<String> clientUrls = d2OptionsHelper.getWebServerURLS();

				if(clientUrls.size() > 0)
				{
					Integer index = 1;
					String sIndex = attrName.replace("web_server_urls", "");
					if(!sIndex.isEmpty())
					{
						index = Integer.valueOf(sIndex);
					}
					if(clientUrls.size() < index || index < 1)
					{
						index = 1;
					}
					value = clientUrls.get(index-1);
					result = value;
				}
				continue;
			}
			
			if(value instanceof IDfTypedObject)
			{
				IDfTypedObject typedObject = (IDfTypedObject)value;
				
				if(DfTypeUtil.hasAttr(typedObject, attrName))
				{
					if(DfTypeUtil.isAttrRepeating(typedObject, attrName))
					{
						List<Object> tmpValues = new ArrayList<Object>();
						int count = typedObject.getValueCount(attrName);
						// A valid in-range index yields a one-element list; an index at or past
						// count yields an empty list.
						if(isRepeatingIndexValid && iRepeatingIndex != -1)
						{
							if(iRepeatingIndex < count)
							{
								Object tmpValue = getFormattedValue(splitElement, typedObject, iRepeatingIndex);
								if(tmpValue != null)
									tmpValues.add(tmpValue);
							}
						}
						else
						{
							// Reached with no index or an unparsable one; an index that parsed as
							// -1, as in attr[-1], fails both tests and leaves the list empty.
							if(!isRepeatingIndexValid && iRepeatingIndex == -1)
							{
								for(int i=0; i< count; i++)
								{
									Object tmpValue = getFormattedValue(splitElement, typedObject, i);
									if(tmpValue != null)
										tmpValues.add(tmpValue);
								}
							}
						}
						// Repeating attributes produce a List even when a single index was
						// requested.
						result = tmpValues;
					}
					else
					{
						result = getFormattedValue(splitElement, typedObject, 0);
					}
				}
			}
			else
			{
				if(value instanceof ID2DollarProcessorData)
				{
					ID2DollarProcessorData d = (ID2DollarProcessorData)value;
					// The whole unsplit parameter goes to evaluate, and a null answer keeps any
					// earlier result.
					Object evaluated = d.evaluate(parameter);
					if(evaluated != null)
						result = evaluated;
				}
				else
				{
					// Plain entries match either by bare attribute name or by the full key built
					// from the original parameter, including any index.
					if(e.getKey().equals(attrName) || e.getKey().equals(getFullKeyName(parameter)) )
					{
						if(value instanceof List)
						{
							List list = (List) value;
							if(isRepeatingIndexValid && iRepeatingIndex != -1)
							{									
								// For an indexed list, an index past the end gives null and skips
								// the dictionary lookup.
								result = iRepeatingIndex < list.size() ? list.get(iRepeatingIndex) : null;
								// a repository name stored under __DOCBASE__ takes precedence over the session for dictionary labels
								String docbaseName = (String)data.getValueByKey("__DOCBASE__");
								// Translation needs at least three parts, attr.x.y, whose second
								// and third parts are passed to the label cache.
								if(result != null && docbaseName != null && splitElement.size() > 2)
								{
									result =D2DictionaryCache.getCacheLabel(docbaseName, splitElement.get(1), splitElement.get(2), result.toString());
								}
								else if(result != null && data.getSession() != null && splitElement.size() > 2)
								{
									result =D2DictionaryCache.getCacheLabel(data.getSession(), splitElement.get(1), splitElement.get(2), null, result.toString());
								}
							}
							else 
							{
								//repeatable values
								StringBuffer values = new StringBuffer(128);
									
								// Unindexed lists are joined with a bare comma after each element
								// is translated, so a list of a and b gives a,b.
								for (int i=0;i<list.size();i++)
								{
									if (i != 0) values.append(',');
									String tmpValue = list.get(i).toString();
									
									String docbaseName = (String)data.getValueByKey("__DOCBASE__");
									if(tmpValue != null && docbaseName != null && splitElement.size() > 2)
									{
										tmpValue =D2DictionaryCache.getCacheLabel(docbaseName, splitElement.get(1), splitElement.get(2), tmpValue);
									}
									else if(tmpValue != null && data.getSession() != null && splitElement.size() > 2)
									{
										tmpValue =D2DictionaryCache.getCacheLabel(data.getSession(), splitElement.get(1), splitElement.get(2), null, tmpValue.toString());
									}
									
									values.append( tmpValue);
								}
									
								result = values.toString();
							}
						}
						else
						{
						//not repeatable value
							//value is not a List and we got the value we wanted for the attrName
							if(value instanceof String)
							{
								//value is a string
									result = value;
									String docbaseName = (String)data.getValueByKey("__DOCBASE__");
									if(result != null && docbaseName != null && splitElement.size() > 2)
									{
										result =D2DictionaryCache.getCacheLabel(docbaseName, splitElement.get(1), splitElement.get(2), result.toString());
									}
									else if(result != null && data.getSession() != null && splitElement.size() > 2)
									{
										result =D2DictionaryCache.getCacheLabel(data.getSession(), splitElement.get(1), splitElement.get(2), null, result.toString());
									}

								// date formatter: attrName.format
									try
									{
										// The reformat applies only with exactly two parts, so it
										// never combines with the dictionary lookup, which needs
										// three or more. For date.dd/MM/yyyy the stored string is
										// parsed with the session locale and time zone and
										// rewritten in that pattern.
										if(splitElement.size() == 2)
										{
											Locale locale = DfSessionUtil.getLocale(data.getSession());
											String timeZoneId = DfSessionUtil.getTimeZoneId(data.getSession());
											SimpleDateFormat dateFormatter = new SimpleDateFormat(splitElement.get(POS_FORMAT_DATE));
											// The session time zone is applied only when client
											// time zones are enabled; otherwise the formatter
											// keeps the JVM default zone.
											if(DfSessionUtil.isClientTimeZoneEnable)
												dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
											IDfTime date = getDfTime((String)result, locale, timeZoneId);
											result = dateFormatter.format(date.getDate());
										}
									}
									catch(Exception e1)
									{
										// we do nothing, the result will output with normal way
									}
									
							}	
							else
							{
								result = value;	
							}
						}

						break;
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * Builds the full key form, so status gives $value(status), from TYPE and the two separators.
	 */
	public String getFullKeyName(String attributeName)
	{
		return '$' + TYPE + this.getStartSeparatorForParameter() + attributeName + this.getEndSeparatorForParameter();
	}
	
	/**
	 * Indexes into the dot-split parameter list: attribute name first, then date format.
	 */
	private final static int POS_ATTR_NAME = 0;
	private final static int POS_FORMAT_DATE = 1;
	
	/**
	 * Returns the attribute at posRepeat as a String: time attributes are formatted for the
	 * client, other attributes are read as strings and optionally translated through the
	 * dictionary. A null or empty date yields an empty string.
	 */
	private static Object getFormattedValue(List splitElement, IDfTypedObject typedObject, int posRepeat) throws DfException
	{
		Object result = null;
		int iId = posRepeat;
		StringBuffer values = new StringBuffer(256);

		String attrName = (String)splitElement.get(POS_ATTR_NAME);
		// r_object_id is never treated as a time or repeating value; it is read with getString.
		if(!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && typedObject.hasAttr(attrName) && typedObject.getAttrDataType(attrName) == IDfType.DF_TIME)
		{
			//date value repeating or not repeating
			//Date are converted in a string with localised format depending on client
			IDfTime date = null;
			
			if(DfTypeUtil.isAttrRepeating(typedObject, attrName))
			{
				if(iId < typedObject.getValueCount(attrName))
				{
					// An out-of-range position leaves date null, which also yields an empty
					// string.
					date = typedObject.getRepeatingTime(attrName,iId);
				}
			}
			else
			{
				date = typedObject.getTime(attrName);
			}
			if(date != null && !date.isNullDate())
			{
				// The client time zone comes from the thread-local and is used only when it is set
				// and client time zones are enabled.
				String timeZoneId = D2fsThreadLocal.getClientTimeZoneId();
				TimeZone timeZone = null;
				if(!StringUtil.isNullOrEmpty(timeZoneId) && DfSessionUtil.isClientTimeZoneEnable)
					timeZone = TimeZone.getTimeZone(timeZoneId);
				Locale locale = DfSessionUtil.getLocale(typedObject.getSession());
				// With a format part, as in date.yyyy-MM-dd, the date is rendered in that pattern
				// in the session locale; any further parts are ignored on this path.
				if(splitElement.size() > 1)// if parameter format is given, we format the date
				{
					String tmpFormat = (String)splitElement.get(POS_FORMAT_DATE);
					SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, locale);
					if(timeZone!= null)
						dateFormatter.setTimeZone(timeZone);
					result = dateFormatter.format(date.getDate());
				}
				else
				{
					// Without a format, a usable time zone selects a fixed month/day/year 12-hour
					// pattern; otherwise IDfTime's own string form is used.
					if(timeZone != null)//if a time zone is set, we use the standard format
					{
						SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", locale);
						dateFormatter.setTimeZone(timeZone);
						result = dateFormatter.format(date.getDate());
					}
					else
					{
						result = date.toString();
					}
				}	
				values.append( result);
			}
		
		}
		else
		{
			if(!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && DfTypeUtil.isAttrRepeating(typedObject, attrName))
			{
				if(iId < typedObject.getValueCount(attrName))
				{
					result =  typedObject.getRepeatingString(attrName,iId);
				}
			}
			else
			{
				result =  typedObject.getString(attrName);
			}
			if(result != null && splitElement.size() > 2)
			{
				// Unlike the plain-entry path, the typed object itself is passed to the label
				// cache.
				result = D2DictionaryCache.getCacheLabel(typedObject.getSession(), (String)splitElement.get(1), (String)splitElement.get(2), typedObject, result.toString() );
			}
			values.append( result);
		}
		
		return values.toString();
	}

	/**
	 * A space in the text selects a date-time format, otherwise a date-only one. An
	 * English-language locale picks the English formats and every other language the French ones,
	 * each built for the given time zone.
	 */
	private IDfTime getDfTime(String strTime, Locale locale, String timeZoneId)
	{
		DateFormat dateFormat;
		if(strTime.indexOf(' ') != -1)
		{
			// Date and time
			if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
				dateFormat = DfUtilEx.getEnglishDateTimeFormat(timeZoneId);
			else
				dateFormat = DfUtilEx.getFrenchDateTimeFormat(timeZoneId);
		}
		else
		{
			// Date
			if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
				dateFormat = DfUtilEx.getEnglishDateFormat(timeZoneId);
			else
				dateFormat = DfUtilEx.getFrenchDateFormat(timeZoneId);
		}
		IDfTime result = new DfTime(strTime, dateFormat);

		return result;
	}
	
}
