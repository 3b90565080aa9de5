/*
 * Wraps a map of one application's attribute values, keyed by attribute name, and reads typed
 * fields from it without going back to the repository. getLabel picks a display label from the
 * parallel label_locale and label_value lists, and falls back to object_name when no usable label
 * exists.
 */
package com.emc.d2.api.config.application;

import com.emc.common.dctm.logs.C6Logger;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class D2CachedApplication
{
	private static final Logger LOG = C6Logger.getAPILogger(D2ApplicationCache.class.getName());
	/**
	 * Holds the caller's map by reference, not a copy. Values are cast when read, so each key must
	 * hold the type its getter expects.
	 */
	Map cacheMap;
	
	public D2CachedApplication(Map theMap)
	{
		this.cacheMap = theMap;
	}
	
	public String getApplicationName(){
		return (String) this.cacheMap.get("object_name");
	}
	
	public boolean isIncludedAtLogin(){
		// The flag is stored as an Integer: 1 means included and any other number means not
		// included.
		return ((Integer) this.cacheMap.get(ID2Application.IS_INCLUDED_AT_LOGIN)).intValue() == 1;
	}
	
	public String getAppParameter(){
		return (String) this.cacheMap.get(ID2Application.APP_PARAMETER);
	}
	
	public List <String> getParentApplications(){
		return (List<String>) this.cacheMap.get("parents_config");
	}
	
	/**
	 * Labels come from two parallel lists: the value at index i belongs to the locale at index i.
	 * A locale stored exactly as given is matched first; otherwise only the first two characters
	 * are compared, e.g. "fr_FR" matches "fr".
	 */
	public String getLabel(String localeStr)
	{
	    String labelLocaleStr;
	    if (localeStr != null && localeStr.length() != 0) {
	      List <String> locales = (List<String>)this.cacheMap.get(ID2Application.LABEL_LOCALE);
	      // Unless the exact string is listed, the locale needs at least two characters for
	      // substring. Null or empty input uses the English code "en".
	      labelLocaleStr = (locales != null && locales.contains(localeStr)) ? localeStr : localeStr.substring(0, 2);
	    } else {
	      labelLocaleStr = Locale.ENGLISH.getLanguage();
	    }

	    String title = null;
	    if (labelLocaleStr != null) {
	      int idx = -1;
	      List <String> labels = (List<String>)this.cacheMap.get(ID2Application.LABEL_LOCALE);
	      if ((labels != null) && (labels.size() > 0)) {
	        // Finds the position of the resolved locale. For example, locales [en, fr] with input
	        // "fr_FR" give index 1, so label_value[1] is used.
	        for (int i = 0; i < labels.size(); i++) {
	          String str = labels.get(i);
	          if ((str != null) && (str.equals(labelLocaleStr))) {
	            idx = i;
	            break;
	          }
	        }

	        if (idx != -1) {
	          List<String> label_values = (List<String>)this.cacheMap.get(ID2Application.LABEL_VALUE);
	          if ((label_values != null) && (label_values.size() > idx))
	          {
	            String temp = label_values.get(idx);
	            // A missing or empty label at that index, or a value list that is too short,
	            // leaves title null, so the application name is returned instead.
	            if ((temp != null) && (!temp.isEmpty())) {
	              title = temp;
	            }
	          }
	        }
	      }
	    }

	    if (title == null) {
	      title = getApplicationName();
	    }

	    return title;
	}
	
}
