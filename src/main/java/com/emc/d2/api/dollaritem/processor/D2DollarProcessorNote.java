/*
 * Resolves keys such as "$note(owner[0])" to the owner, date or text of one note on a workflow
 * tracker found among the resolver's data items. getValue splits the parameter on dots into an
 * attribute part carrying a bracketed index, plus optional extra parts. For dates it passes those
 * parts to getFormattedValue, which picks the output format. getFullKeyName rebuilds the full key
 * from the type and its parentheses.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class D2DollarProcessorNote implements ID2DollarProcessorResolver {

	public static String TYPE = "note";
	public static String START_SEPARATOR = "(";
	public static String END_SEPARATOR = ")";
	
	private final static int POS_ATTR_NAME = 0;
	private final static int POS_FORMAT_DATE = 1;
	
	public final static String NOTE_OWNER = "owner";
	public final static String NOTE_DATE = "date";
	public final static String NOTE_TEXT = "text";
	
	public Object getValue(String parameter, D2DollarDataResolver dataResolver) throws DfException {
		Object result = null;
		Iterator<D2DollarData> iterator = dataResolver.iterator();

		while (iterator.hasNext()) {
			D2DollarData e = iterator.next();
			Object value = e.getValue();

			// The part after the first dot is the date format, so a format cannot itself contain a
			// dot: "date[0].dd.MM" leaves only "dd" as the pattern.
			List<String> splitElement = StringUtil.split(parameter, '.');
			
			String attrNameIndexed = splitElement.get(POS_ATTR_NAME);
			String attrName = attrNameIndexed;
			boolean isRepeatingIndexValid = false;
			int iRepeatingIndex = -1;
			
			// "date[1]" gives attribute "date" and index 1. "date[x]" fails to parse, and "date[1"
			// has no closing bracket; both leave the index invalid at -1.
			if (attrNameIndexed.indexOf("[") != -1) {
				List<String> splitElementAttr = StringUtil.split(attrNameIndexed, '[');
				attrName = splitElementAttr.get(0);
				try {
					String strIndex = splitElementAttr.get(1);
					int posLast = strIndex.indexOf("]");
					if(posLast != -1) {
						strIndex = strIndex.substring(0, posLast);
						iRepeatingIndex = Integer.parseInt(strIndex);
						isRepeatingIndexValid = true;
					}
				} catch (NumberFormatException nfe) {
					isRepeatingIndexValid = false;
				}
				
				splitElement.set(POS_ATTR_NAME, attrName);
			}
			
			// Only tracker values are read, and a later tracker overwrites an earlier result. An
			// attribute name other than owner, date or text leaves result untouched, so null is
			// returned when nothing matched.
			if (value instanceof ID2cWorkflowTracker) {
				ID2cWorkflowTracker typedObject = (ID2cWorkflowTracker) value;
				
				if (NOTE_OWNER.equals(attrName)) {
					// A missing or invalid index, or one at or past the note count, gives an empty
					// string instead of a value.
					if(isRepeatingIndexValid && typedObject.getTrackerNoteCount() > iRepeatingIndex) {
						result = typedObject.getTrackerNoteOwner(iRepeatingIndex);
					}else {
						result = "";
					}
				} else if (NOTE_DATE.equals(attrName)) {
					if(isRepeatingIndexValid && typedObject.getTrackerNoteCount() > iRepeatingIndex) {
						result = getFormattedValue(splitElement, typedObject, typedObject.getTrackerNoteDate(iRepeatingIndex));
					}else if(!isRepeatingIndexValid && iRepeatingIndex == -1) {
						result = "";
					}else {
						result = "";
					}
				} else if (NOTE_TEXT.equals(attrName)) {
					if(isRepeatingIndexValid && typedObject.getTrackerNoteCount() > iRepeatingIndex) {
						result = typedObject.getTrackerNoteText(iRepeatingIndex);
					}else if(!isRepeatingIndexValid && iRepeatingIndex == -1) {
						result = "";
					}else {
						result = "";
					}
				}
			}
		}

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

	public String getFullKeyName(String attributeName) {
		// For "text[0]" this returns "$note(text[0])".
		return ('$' + TYPE + getStartSeparatorForParameter() + attributeName + getEndSeparatorForParameter());
	}
	 
	/**
	 * Returns "" for a time that is null or a null date. A time is formatted with the pattern in
	 * the second part and the session locale when that part exists, and with its own toString
	 * otherwise. Any other value becomes a dictionary label when at least three parts exist, using
	 * the second and third parts.
	 */
	private static Object getFormattedValue(List splitElement, IDfTypedObject typedObject, Object value) throws DfException {
		Object result = null;

		StringBuffer values = new StringBuffer(256);
	
		if (value instanceof IDfTime) {
			IDfTime date = (IDfTime) value;
			if (date != null && !date.isNullDate()) {
				if (splitElement.size() > 1) {
					String tmpFormat = (String) splitElement.get(POS_FORMAT_DATE);
					Locale current = DfSessionUtil.getLocale(typedObject.getSession());
					SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, current);
					result = dateFormatter.format(date.getDate());
				} else {
					result = date.toString();
				}
				values.append(result);
			}
		} else {
			result = value;
			if (result != null && splitElement.size() > 2) {
				result = D2DictionaryCache.getCacheLabel(typedObject.getSession(), (String) splitElement.get(1), (String) splitElement.get(2), typedObject, result.toString());
			}

			values.append(result);
		}

		return values.toString();
	}
}
