/*
 * Serializable contract for offline data that turns itself into a string, either from a given
 * session or from its own; the constants are the map keys that string carries.
 */
package com.emc.d2.api.offline;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

import java.io.Serializable;

public interface ID2BocsAbstractOfflineData extends Serializable
{
	public static final String DUMP = "__DUMP__";
	public static final String DOCBASE = "__DOCBASE__";
	public static final String USERNAME = "__USER__";
	public static final String USERLOGIN = "__login__";
	public static final String TICKET = "__TICKET__";
	public static final String LOCALE = "__LOCALE__";
	public static final String BOCS = "__BOCS__";
	public static final String DOS_EXTENSION = "__EXTENSION__";

	public String getDataSerialized(IDfSession session) throws DfException;

	public String getDataSerialized() throws DfException;
}
