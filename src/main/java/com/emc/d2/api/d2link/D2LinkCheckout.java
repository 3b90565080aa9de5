package com.emc.d2.api.d2link;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.HashMap;
import java.util.Map;

/**
 * <H1>D2Link Checkout API</H1>
 * Represents the checkout of a document by a user for D2 links.
 */
public class D2LinkCheckout extends D2SysObject implements ID2LinkCheckout
{

	/**
	 * Creates a new ID2LinkCheckout object.
	 * @param session the session object
	 * @return an ID2LinkCheckout object
	 * @throws DfException
	 */
	public static ID2LinkCheckout newObject( IDfSession session ) throws DfException
	{
		return (ID2LinkCheckout) session.newObject( "d2_link_checkout" );
	}
	/**
	 * Creates and saves a new ID2LinkCheckout object.
	 * @param session the session object
	 * @throws DfException
	 */
	public static void newObject(IDfSession session, IDfId documentId,
			String localMachine, String userName) throws DfException
	{
		// Created and saved in one step, so the checkout record exists as soon as this returns.
		final ID2LinkCheckout result = newObject( session );

		result.setId( "document_id", documentId);
		result.setString( "local_machine", localMachine);
		result.setString( "user_name", userName);

		result.save();
	}

	/**
	 * Is objectId checked out by any user.<br>
	 * @param session the session object
	 * @param objectId
	 * @return true or false
	 */
	public static boolean isCheckout( IDfSession session, IDfId objectId) throws DfException
	{
		final ID2LinkCheckout d2linkCheckout = getCheckout(session, objectId);
		return d2linkCheckout != null;
	}
	/**
	 * Is objectId checked out by session user.<br>
	 * @param session the session object
	 * @param objectId
	 * @return true or false
	 */
	public static boolean isCheckoutByUser( IDfSession session, IDfId objectId ) throws DfException
	{
		final ID2LinkCheckout d2linkCheckout = getCheckout(session, objectId);
		// Compares the recorded user_name with the session login name using case-sensitive equals.
		return d2linkCheckout != null && d2linkCheckout.getString("user_name").equals(session.getLoginUserName());
	}
	/**
	 * Checkout object if not previously checked out,
	 * by session user.<br>
	 * @param session the session object
	 * @param objectId the Id of the object to examine
	 * @param localMachine machine name recorded for the checkout
	 * @return true or false
	 * @throws DfException
	 */
	public static boolean checkoutByUser(IDfSession session, IDfId objectId, String localMachine) throws DfException
	{
		final String userName = session.getLoginUserName();
		// If the session user already holds the checkout, true is returned and no second record is
		// created.
		boolean isCheckoutByYou =  isCheckoutByUser(session, objectId);
		// A checkout held by another user returns false and creates nothing.
		if ( !isCheckoutByYou && !isCheckout(session, objectId))
		{
			newObject(session, objectId, localMachine, userName);
			isCheckoutByYou = true;
		}
		return isCheckoutByYou;
	}
	/**
	 * get checked out object.<br>
	 * @param session the session object
	 * @param objectId the Id of the object to examine
	 * @return d2linkCheckout object if found otherwise null
	 * @throws DfException
	 */
	public static ID2LinkCheckout getCheckout( IDfSession session, IDfId objectId) throws DfException
	{
		// The first record for the document is returned, or null when none exists.
		final String qualification =
				"d2_link_checkout where "
						+ "document_id" + "='" + objectId + "'";
		return (ID2LinkCheckout)session.getObjectByQualification(qualification);
	}
	/**
	 * Gets all checked out objects.<br>
	 * @param session the session object
	 * @return Map of objects checked
	 * @throws DfException
	 */
	public static Map<IDfId, String> getCheckoutDocument( IDfSession session ) throws DfException
	{
		final Map<IDfId, String> result = new HashMap<IDfId, String>();
		// When the d2_link_checkout type is not installed, an empty map is returned without
		// querying.
		if ( DfTypeUtil.isInstalled( session, "d2_link_checkout" ) )
		{
			final StringBuffer dql = new StringBuffer(128);
			dql.append("select ");
			dql.append("document_id");
			dql.append(" , ");
			dql.append("user_name");
			dql.append(" from ");
			dql.append("d2_link_checkout");
	        final IDfQuery query =  new DfQuery();
	        IDfCollection col = null;
		    try {
		    	query.setDQL(dql.toString());
		        col = query.execute(session, IDfQuery.DF_READ_QUERY);
				while ( col.next() )
				{
					final IDfId objectId = col.getId("document_id");
					final String userName = col.getString("user_name");
					// One entry per document id. If several records share an id, the last row read
					// wins.
					result.put(objectId, userName);
				}			
		    } finally {
		    	// The collection is closed even when iteration throws.
		    	if (col != null) {col.close();}
		    }			
		}
		return result;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save() throws DfException
	{
		linkIfNew( "d2_link_checkout" );
		// call save for the root object
		super.save();
		// Set default ACL
		D2Config.setDefaultACL( this );
	}
}
