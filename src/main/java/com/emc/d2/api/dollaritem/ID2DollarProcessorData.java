/*
 * Lets a stored data object supply a value for a full dollar key.
 */
package com.emc.d2.api.dollaritem;

import com.documentum.fc.common.DfException;

public interface ID2DollarProcessorData {
	
	Object evaluate(String parameter) throws DfException;

}
