package com.emc.d2.api.vd;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

public abstract interface ID2cCancelCheckout {

	/**
	 * Type name of the snapshot objects; these attribute names are spliced into DQL as they stand,
	 * so they must match the attributes of that type.
	 */
	public static final String D2C_CANCELCHECKOUT = "d2c_cancelcheckout";
	public static final String PARENT_ID = "parent_id";
	public static final String CHILD_ID = "child_id";
	public static final String ORDER_NO = "order_no";
	public static final String VERSION_LABEL = "version_label";
	public static final String _VD_ = "_VD_";
    public static final String _ExplicitCheckout_ = "_ExplicitCheckout_"; 
	/**
	 * Persists the component_id and their order_no in d2c_cancelcheckout
	 * 
	 * @param querySession
	 *            Session
	 * @throws DfException
	 */
	void update(IDfSession querySession) throws DfException;

	/**
	 * Restore the virtual document
	 * 
	 * @throws DfException
	 */
	void restore() throws DfException;

	/**
	 * Remove all the CancelCheckout of the Object
	 * 
	 * @throws DfException
	 */
	void destroy() throws DfException;
}
