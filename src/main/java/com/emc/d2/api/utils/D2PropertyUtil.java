package com.emc.d2.api.utils;

import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.xml.XmlNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class D2PropertyUtil
{
	/**
	 * Joined after a dot to an attribute name to form its metadata key, e.g. "created" gives
	 * "created.format".
	 */
	public static final String FORMAT_PREFIX = "format";
	/**
	 * A key "name.D2REST" makes the SimpleDateFormat overload parse that attribute with the DfTime
	 * constructor instead of DfUtilEx.
	 */
	public static final String D2REST        = "D2REST";
	/**
	 * Format marking a value as epoch milliseconds written as decimal text.
	 */
	public static final String FORMAT_UNIVERSAL = "UNIVERSAL";
	public static final String NODE_VALUE   = "value";
	private static final Logger LOG = C6Logger.getAPILogger(D2PropertyUtil.class.getName());
    private D2PropertyUtil()
    {
    	
    }

    public static Map<String, Object> extractXmlProperties(XmlNode p_xmlConfig)
    {
    	// Repeating values are joined into a single string rather than kept as a list.
    	return extractXmlProperties (p_xmlConfig, false);
    }
    /**
     * 
     * @param p_xmlConfig
     * @param useListForRepeating - true to store repeating values as a List<String>, else false (the values are joined into a single String).
     * @return - a map containing the key-value pairs
     */
    public static Map<String, Object> extractXmlProperties(XmlNode p_xmlConfig, boolean useListForRepeating)
    {
    	return extractXmlProperties(p_xmlConfig, useListForRepeating, null);
    }
    
	/**
	 * A null p_filter keeps every child; otherwise only children whose name it contains. If two
	 * children share a name, the later one overwrites the earlier in the map.
	 */
	public static Map<String, Object> extractXmlProperties(XmlNode p_xmlConfig, boolean useListForRepeating, List p_filter)
	{
		Map<String, Object> l_result = new HashMap<String, Object>();
		if (p_xmlConfig.hasChildNodes()) 
		{
			int l_nbChilds = p_xmlConfig.getChildNodeCount();
			for(int i=0; i<l_nbChilds; i++) 
			{
	 			XmlNode l_xmlChild = p_xmlConfig.getChildNode(i);
				String l_attrName = l_xmlChild.getName();
				//check if in the list and then add the child
				if (p_filter == null || p_filter.contains(l_attrName))
				{
					// Stays null for a child without nested nodes, so a single value is never
					// stored as a list even when useListForRepeating is true.
					List<String> l_attrObjectValue = null;
					
					String l_attrValue = "";
					// Any child with nested nodes is treated as repeating; each non-null nested
					// value goes both into the list and into the joined string.
					if (l_xmlChild.hasChildNodes())
					{	
						l_attrObjectValue = new ArrayList<String>();
						for (int j=0; j<l_xmlChild.getChildNodeCount(); j++)
						{
							XmlNode l_xmlRepeatingChild = l_xmlChild.getChildNode(j);
							if (l_xmlRepeatingChild.getValue() != null)
							{
								String value =l_xmlRepeatingChild.getValue();
								l_attrObjectValue.add(value);
								l_attrValue+=value;
							}
							if (j < l_xmlChild.getChildNodeCount()-1){ 
								l_attrValue += "\u00ac";
							}
						}
					} else
						l_attrValue = l_xmlChild.getValue();
					if (useListForRepeating == true && l_attrObjectValue != null)
						l_result.put(l_attrName, l_attrObjectValue);
					else
						l_result.put(l_attrName, l_attrValue == null ? "" : l_attrValue);

					//check if there is a format specified
					if (l_xmlChild.hasAttribute("format"))
					{
						String l_formatValue = (String) l_xmlChild.getAttribute("format");
						// An empty format attribute adds no ".format" key.
						if (l_formatValue != null && l_formatValue.length() != 0)
							l_result.put(l_attrName + "." + FORMAT_PREFIX, l_formatValue);
					}
				}
			}
		}
		return l_result;
	}

    /**
     * Formats UNIVERSAL format date attributes from the Map resulting from the extractXmlProperties method 
     * and standardize them into a com.documentum.fc.common.DfTime object
     * @param p_attributes
     * @return
     */
    public static Map<String, Object> formatUniversalDateEntries(Map<String, Object> p_attributes, Locale p_locale)
    {
    	// Builds a new map and leaves p_attributes unchanged; ".format" keys are not copied into
    	// the result.
    	Map<String, Object> l_attributesConverted = new HashMap<String, Object>();
    	
    	Iterator<Map.Entry<String, Object>> i = p_attributes.entrySet().iterator();
    	while(i.hasNext())
    	{
    		Map.Entry<String, Object> entry = i.next();
    		String l_attrName = entry.getKey();
	        Object l_attrValue = entry.getValue();
	        
			if (l_attrName.indexOf("."+FORMAT_PREFIX) != -1)
				continue;
			
			//check the format of l_attrValue to know if we have to convert it or not
			String keyFormat = l_attrName+"."+FORMAT_PREFIX;
			// Entries with no format key, or a format other than UNIVERSAL, are copied as they
			// are. The format value is cast to String.
			if (!p_attributes.containsKey(keyFormat) || !((String)p_attributes.get(keyFormat)).equals(FORMAT_UNIVERSAL))
			{
				l_attributesConverted.put(l_attrName, l_attrValue);
				continue;
			}
			
			// Each list element must be a String of epoch milliseconds; other text makes
			// Long.parseLong throw NumberFormatException out of this method. A UNIVERSAL entry
			// that is neither a List nor a String is not put in the result.
			if (l_attrValue instanceof List)
			{
				// construct a list of Dates then
				List<IDfTime> convertedValues = new ArrayList<IDfTime>();
				for (Object value : (List)l_attrValue)
				{
					Date date = new Date();
					date.setTime(Long.parseLong((String) value));
					convertedValues.add(new DfTime(date));
				}
				l_attributesConverted.put(l_attrName, convertedValues);
				
			} else if (l_attrValue instanceof String)
			{
				String [] tempAttrValue = ((String)l_attrValue).split("\u00ac", -1);
				if (tempAttrValue.length<=1)
				{
					// single value 
					Date date = new Date();
					IDfTime dfTime = null;
					
					// An empty single value becomes DF_NULLDATE rather than failing to parse.
					if(StringUtils.isNullOrEmpty((String)l_attrValue)) { 
						dfTime = DfTime.DF_NULLDATE;
					} else {
						date.setTime(Long.parseLong((String) l_attrValue));
						dfTime = new DfTime(date);
					}
					l_attributesConverted.put(l_attrName, dfTime);
					
				} else
				{
					List<IDfTime> convertedValues = new ArrayList<IDfTime>();
					for (int i2=0; i2<tempAttrValue.length; i2++)
					{
						Date tempDate = new Date();
						IDfTime dfTime = null;
						
					    if(StringUtils.isNullOrEmpty(tempAttrValue[i2])) { 
						   dfTime = DfTime.DF_NULLDATE;
					    } else {
						   tempDate.setTime(Long.parseLong(tempAttrValue[i2]));
						   dfTime = new DfTime(tempDate);
					    }
					    
					    convertedValues.add(dfTime);
						
					}
					l_attributesConverted.put(l_attrName, convertedValues);
				}
			}
    	}
    	
    	return l_attributesConverted;
    }
    
    /**
     * Writes each non-metadata entry into a child of p_node named after it. A non-empty value
     * whose name has any ".format" key is parsed with DfUtilEx using p_locale and p_tz; all other
     * values are written unchanged.
     */
    public static void setPropertiesIntoXmlNode(XmlNode p_node, Map<String, Object> p_attributes, 
    		Locale p_locale, String p_tz)
    {
    	for (Map.Entry<String, Object> entry : p_attributes.entrySet())
        {
	        String l_attrName = entry.getKey();
	        Object l_attrValue = entry.getValue();
	        
	        if (l_attrName.indexOf("."+FORMAT_PREFIX) != -1)
				continue;
	        
	        // An existing child is reused and its nested nodes removed, so repeated calls replace
	        // list values instead of appending to them.
	        XmlNode l_subNode = p_node.getFirstXmlNode(l_attrName);
	        if (l_subNode == null)
	        	l_subNode = p_node.appendChildNode(l_attrName);
	        else 
	        	l_subNode.removeAllXmlNode();
	        
	        // format
	        String keyFormat = l_attrName+"."+FORMAT_PREFIX;
			
	        // Values that are neither List nor String leave the child created or cleared but with
	        // no value set.
	        if (l_attrValue instanceof List)
			{
	        	// construct a list of Dates then
				for (Object value : (List)l_attrValue)
				{
					// List elements are cast to String. A null or empty element, or one without a
					// format key, is appended as a plain value node.
					if (value != null && ((String)value).length() > 0 && p_attributes.containsKey(keyFormat))
					{
					    IDfTime date = DfUtilEx.getDfTime((String) value, p_locale, p_tz);
					    // A value that parses to a null date adds no node at all, so the list
					    // written can be shorter than the input.
					    if(!date.isNullDate())
					    {
                            l_subNode.appendChildNode(NODE_VALUE, Long.toString(date.getDate().getTime()));
                            l_subNode.setAttribute(FORMAT_PREFIX, FORMAT_UNIVERSAL);
					    }
					} else
						l_subNode.appendChildNode(NODE_VALUE, (String)value);
				}
				
			} else if (l_attrValue instanceof String)
			{
				// For a parsed date that turns out null, setValue is not called.
				if (l_attrValue != null && ((String)l_attrValue).length() > 0 && p_attributes.containsKey(keyFormat))
				{	
				        IDfTime date = DfUtilEx.getDfTime((String) l_attrValue, p_locale, p_tz);
                        if(!date.isNullDate())
                        {
                            l_subNode.setValue(Long.toString(date.getDate().getTime()));
                            l_subNode.setAttribute(FORMAT_PREFIX, FORMAT_UNIVERSAL);
                        }
				} else
					l_subNode.setValue((String)l_attrValue);
			}	
        }
    }
    
    /**
     * Sets XML properties into the node.
     * 
     * @param p_node the XML node
     * @param p_attributes map of attributes. Dates are expected as strings parsed with dateInputFormat.
     * @param dateInputFormat use SimpleDateFormat for the dates coming
     */
	public static void setPropertiesIntoXmlNode(XmlNode p_node, Map<String, Object> p_attributes, SimpleDateFormat dateInputFormat)
	{
		// Same flow as the locale overload, but dates are parsed with dateInputFormat, and
		// ".D2REST" keys are skipped as values along with ".format" keys.
		for (Map.Entry<String, Object> entry : p_attributes.entrySet())
		{
			String l_attrName = entry.getKey();
			Object l_attrValue = entry.getValue();

			if (l_attrName.indexOf("." + FORMAT_PREFIX) != -1 || l_attrName.indexOf("." + D2REST) != -1)
				continue;

			XmlNode l_subNode = p_node.getFirstXmlNode(l_attrName);
			if (l_subNode == null)
				l_subNode = p_node.appendChildNode(l_attrName);
			else
				l_subNode.removeAllXmlNode();

			// format
			String keyFormat = l_attrName + "." + FORMAT_PREFIX;

			if (l_attrValue instanceof List)
			{
				// construct a list of Dates then
				for (Object value : (List) l_attrValue)
				{
					if (value != null && ((String) value).length() > 0 && p_attributes.containsKey(keyFormat))
					{
						IDfTime date = null;
						// The ".D2REST" marker chooses the DfTime constructor; without it DfUtilEx
						// parses the text.
						if (p_attributes.containsKey(l_attrName + "." + D2REST))
						{
							date = new DfTime((String) value, dateInputFormat);
						} else
						{
							date = DfUtilEx.getDfTime((String) value, dateInputFormat);
						}
						
						if (!date.isNullDate())
						{
							// The date is stored as epoch milliseconds, the form
							// formatUniversalDateEntries reads back.
							l_subNode.appendChildNode(NODE_VALUE, Long.toString(date.getDate().getTime()));
							l_subNode.setAttribute(FORMAT_PREFIX, FORMAT_UNIVERSAL);
						}
					} else
						l_subNode.appendChildNode(NODE_VALUE, (String) value);
				}

			} else if (l_attrValue instanceof String)
			{
				if (l_attrValue != null && ((String) l_attrValue).length() > 0 && p_attributes.containsKey(keyFormat))
				{
					IDfTime date = null;
					if (p_attributes.containsKey(l_attrName + "." + D2REST))
					{
						date = new DfTime((String) l_attrValue, dateInputFormat);
					} else
					{
						date = DfUtilEx.getDfTime((String) l_attrValue, dateInputFormat);
					}
					
					if (!date.isNullDate())
					{
						l_subNode.setValue(Long.toString(date.getDate().getTime()));
						l_subNode.setAttribute(FORMAT_PREFIX, FORMAT_UNIVERSAL);
					}
				} else
					l_subNode.setValue((String) l_attrValue);
			}
		}
	}
}
