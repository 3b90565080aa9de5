/*
 * Fills a template once per numbered set of data items and concatenates the results. The
 * comma-separated parameter holds the template followed by attribute base names. Data items whose
 * keys end in "_" and an integer are gathered into a map. For each index, the values stored under
 * name_index then replace the placeholders {0}, {1} and so on, in the order the names were given.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class D2DollarProcessorRepeatingskin implements ID2DollarProcessorResolver {

	public static String TYPE = "Repeatingskin";
	public static String START_SEPARATOR = "[";
	public static String END_SEPARATOR = "]";

	public Object getValue(String parameters, D2DollarDataResolver dataResolver) throws DfException {
		String result = "";
		
		List<String> listParameters = StringUtil.split(parameters, ',');
		
		// At least one attribute name must follow the template; otherwise the empty string is
		// returned.
		if(listParameters == null || listParameters.size() <=1) {
			return result;
		}
		
		Iterator<D2DollarData> iterator = dataResolver.iterator();

		HashMap<String, String> mapAttr = new HashMap<String, String>();
		
		while (iterator.hasNext()) {
			D2DollarData dollarData = iterator.next();
			
			String attrName = dollarData.getKey();
			
			int posStartIndex = attrName == null ? -1 : attrName.lastIndexOf('_');
			
			// Keys with no underscore, with a trailing underscore or with a non-integer suffix are
			// skipped, so only entries like "title_0" are kept.
			if(posStartIndex == -1 || posStartIndex == attrName.length() -1) {
				continue;
			}
			
			try {
				Integer.parseInt(attrName.substring(posStartIndex + 1));
				mapAttr.put(dollarData.getKey(), (String) dollarData.getValue());
			} catch (NumberFormatException e) {
				continue;
			}		

		}

		StringBuffer tmpValues = new StringBuffer();
		boolean noMoreAttr = false;
		// The map size only bounds the loop, which stops at the first index that lacks any name.
		// With "{0} by {1},title,author" and title_0="A", author_0="B", title_1="C", author_1="D",
		// the output is "A by B" and then "C by D", each followed by two newlines. The missing
		// title_2 ends the loop.
		for(int i = 0; i < mapAttr.size(); i++) {
			String template = listParameters.get(0);
			
			for(int j = 1; j < listParameters.size(); j++) {
				String attrName = listParameters.get(j) + "_" + i;
				String attrValue = null;
				
				if(!mapAttr.containsKey(attrName)) {
					noMoreAttr = true;
					break;
				}else {
					attrValue = mapAttr.get(attrName);
				}
				
				// values are inserted literally, so '$' and '\' in them are not treated as group references
				template = template.replaceAll("\\{" + (j-1) +"\\}", attrValue == null ? "" : Matcher.quoteReplacement(attrValue));
			}
			
			if(noMoreAttr) {
				break;
			}else {
				tmpValues.append(template + "\n\n");
			}
			
		}
		
		result = tmpValues.toString();
		
		return result;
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
