/*
 * Resolves a skin key to a text. It looks first for a data item keyed by the name or by its
 * "$skin(name)" form, then in the "d2-skin" bundle, then in the "strings.interfaces.Skin.d2-skin"
 * bundle. Each later source is consulted only while result is still null.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.Iterator;

public class D2DollarProcessorSkin implements ID2DollarProcessorResolver {

    public static String TYPE = "skin";
    public static String START_SEPARATOR = "(";
    public static String END_SEPARATOR = ")";

    public Object getValue(String attrName, D2DollarDataResolver dataResolver) throws DfException {

	String result = null;
	Iterator<D2DollarData> iterator = dataResolver.iterator();
	while (iterator.hasNext()) {
	    D2DollarData dollarData = iterator.next();
	    if (attrName.equals(dollarData.getKey()) || getFullKeyName(attrName).equals(dollarData.getKey())) {
		// The first matching item wins, and its value's toString is returned even when a bundle
		// also holds the key.
		result = dollarData.getValue().toString();
		break;
	    }
	}

	// first try the d2-skin bundle
	if (result == null) {
	    try {
		MultiResourceBundle resourceBundle = MultiResourceBundle.getBundle("d2-skin");
		result = resourceBundle.getString(attrName, null);
	    } catch (Exception e) {
		// ignored: fall back to the default bundle
	    }
	}

	// second try in the default properties
	if (result == null) {
	    // Unlike the first bundle lookup, this one has no try block, so any exception it raises
	    // reaches the caller.
	    MultiResourceBundle resourceBundle = MultiResourceBundle.getBundle("strings.interfaces.Skin.d2-skin");
	    result = resourceBundle.getString(attrName, null);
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
	return ('$' + TYPE + getStartSeparatorForParameter() + attributeName + getEndSeparatorForParameter());
    }
}
