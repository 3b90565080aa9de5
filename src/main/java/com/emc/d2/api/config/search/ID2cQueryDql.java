/*
 * Declares the operations of a search query configuration built around a DQL statement, on top of
 * the common query contract. It covers reading the statement raw or formatted and replacing it,
 * the sort column and direction, a mandatory-attributes flag, result column names that can be
 * customised and reset, a permit value, a type name, and an indexed list of folder ids read
 * through a count plus a per-index getter. String constants give the keys tied to this query kind,
 * and every method can throw DfException.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.preferences.DqlOrder;

import java.util.List;

public interface ID2cQueryDql extends ID2cQueryCommon {

	public final static String D2C_QUERY_DQL = "d2c_query_dql";
	public final static String D2C_QUERY_DQL_WIZARD = "d2c_query_dql_wizard";
	public final static String DQL = "dql";
	public final static String ADD_MANDATORY = "add_mandatory";
	public final static String COL_NAME = "col_name";
	public final static String ATTR_ORDER_BY = "order_by";
	public final static String ATTR_ORDER_BY_DIRECTION = "order_by_direction";

	public String getDql() throws DfException;

	public String getDql(boolean formatted) throws DfException;

	public void setDql(final String dql) throws DfException;

	public DqlOrder getDqlOrder() throws DfException;

	public String getOrderBy() throws DfException;

	public void setOrderBy(final String orderBy) throws DfException;

	public String getOrderByDirection() throws DfException;

	public void setOrderByDirection(String orderByDirection) throws DfException;

	public boolean hasMandatoryAttributes() throws DfException;

	public void setHasMandatoryAttributes(boolean setMandatory)
			throws DfException;

	public void check() throws DfException;

	public int getPermit() throws DfException;

	public String getTypeName() throws DfException;

	public List<String> getColNames() throws DfException;

	public void setCustomColNames(List<String> colNames) throws DfException;

	public void resetCustomColNames() throws DfException;

	public int getFolderIdCount() throws DfException;

	public IDfId getFolderId(int i) throws DfException;

}
