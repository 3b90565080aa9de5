/*
 * Declares a form-based search query configuration on top of the common query contract: a
 * configuration name, a map of DQL variables set and read as a whole, the resulting DQL raw or
 * formatted, the sort column and direction, and custom result columns that can be reset. Unlike
 * the DQL variant it offers no setter for the sort direction, and its raw Map types leave key and
 * value types unchecked.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.common.DfException;

import java.util.List;
import java.util.Map;

public interface ID2cQueryForm extends ID2cQueryCommon {

	public final static String D2C_QUERY_FORM = "d2c_query_form";
	public final static String CONFIG_NAME = "config_name";
	public final static String ALIAS_USER_PREF = "$USER_PREF";
	public final static String ATTR_ORDER_BY = "order_by";
	public final static String ATTR_ORDER_BY_DIRECTION = "order_by_direction";
	public final static String COL_NAME = "col_name";

	public String getConfigName() throws DfException;

	public void setConfigName(final String configName) throws DfException;

	public Map getDqlVars() throws DfException;

	public void setDqlVars(final Map vars) throws DfException;

	public String getDql() throws DfException;

	public String getDql(boolean formatted) throws DfException;

	public void setOrderBy(String newOrderBy) throws DfException;

	public String getOrderByDirection() throws DfException;

	public String getOrderBy() throws DfException;

	public void setCustomColNames(List<String> colNames) throws DfException;

	public void resetCustomColNames() throws DfException;
}
