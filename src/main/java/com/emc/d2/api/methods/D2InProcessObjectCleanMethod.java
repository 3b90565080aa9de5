package com.emc.d2.api.methods;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Batch to delete the inprocess objects based on their age.
 * 
 */
public final class D2InProcessObjectCleanMethod implements ID2Method
{	
	private static final Logger LOG = C6Logger.getAPILogger(D2InProcessObjectCleanMethod.class.getName());
	
	private static final String ARG_AGE = "-age";
	
	/**
	 * Method called on Batch execution start
	 * 
	 * @param session the session in which the method runs
	 * @param job the job used for this method run
	 * @param locale the locale used for this method run
	 * @param argumentParser the arguments passed to this method run
	 * @return null
	 * @throws exception in case it cannot be processed
	 */
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception 
	{
		// The default of -1 deletes every in-process object regardless of age.
		int age = -1;
		if(job!=null)
		{
			age = DfJobEx.getJobArgumentInt(job, ARG_AGE, -1);
		}
		else
		{
			age = argumentParser.getIntArgument(ARG_AGE, -1);
		}
		
		deleteUnusedObjects(session, age);
		return null;
	}

	/**
	 * This is an utility method which identifies the inprocess objects using the
	 * d2_inprocess_object lookup table. All inprocess objects are checked if their
	 * age in minutes is greater than the "age" parameter provided as the input argument and delete
	 * them depending on the age. A negative age deletes all of them.
	 * 
	 * @param session : the session in which the method runs
	 * @param age : the time duration for which the In Process objects exists
	 * @throws DfException
	 */
	
	private void deleteUnusedObjects(IDfSession session, int age) throws DfException
	{
		String dql = "select r_object_id, inprocess_object_id, r_creation_date from d2_inprocess_object";
        IDfQuery query = new DfQuery();
        IDfCollection col  =null; 
        try
        {
        	query.setDQL(dql);
        	Date now = new Date();
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);			
			while (col.next()) {
				IDfId id = col.getId("r_object_id");
				IDfId objId = col.getId("inprocess_object_id");
				// Age is in whole minutes and must be strictly exceeded. With age 30, an object
				// created 30 min 59 s ago rounds down to 30 and is kept. With age 0, anything at
				// least a minute old is deleted.
				if (age > -1) {
					IDfTime creation_time = col.getTime("r_creation_date");
					Date created_date = creation_time.getDate();
					// The local clock is compared with the repository creation date.
					long diffInMins = TimeUnit.MILLISECONDS.toMinutes(now.getTime()	- created_date.getTime());
					if (diffInMins > age) {						
						delete(session, objId, id);
						
					}
				} else {
					//All in Process objects deleted.
					delete(session, objId, id);

				}
			}
        }
	     finally 
	     {
	    	 if (col != null) 
	    	 {
	    		 col.close();
	    	 }
	     }
	}
	
	/**
	 * Delete the object and entry from the look up table.
	 * 
	 * @param session : the session in which the method runs
	 * @param d2ObjectId : ID of the inprocess object
	 * @param tokenObjectId : ID of the entry in the d2_inprocess_object
	 */
	private void delete(IDfSession session, IDfId d2ObjectId, IDfId tokenObjectId) {
		
		// Deletes in this order: its containment rows, the in-process object, then the lookup
		// entry. If any step fails, the rest are skipped for this entry, and the caller moves on
		// to the next one.
		try {
			deleteInProcessVDMapping(d2ObjectId.getId(), session);
			try {
				IDfSysObject object = (IDfSysObject)session.getObject(d2ObjectId);
				object.destroy();
			} catch (DfIdNotFoundException ex) {
				// Already gone: only its lookup entry is left to destroy.
			}
			IDfSysObject in_process_object = (IDfSysObject)session.getObject(tokenObjectId);
			in_process_object.destroy();
		} catch (DfException ex) {
			LOG.error("Delete failed for inprocess objects ", ex);
		}
	}
	
	/**
	 * Delete the containment mapping between the InProcess Objects and the VD
	 * 
	 * @param childId : ID of the contained component
	 * @param session : the session in which the method runs
	 */
	private void deleteInProcessVDMapping(String childId, IDfSession session) throws DfException
	{
		IDfPersistentObject dmrContainmentObject;
		String dql = "select r_object_id from dmr_containment where component_id = '"+childId+"'";
		IDfQuery idfQuery = new DfQuery();
		IDfCollection col = null;
		try {
			idfQuery.setDQL(dql);
			col = idfQuery.execute(session, IDfQuery.DF_READ_QUERY);
			// Every matching containment row is destroyed.
			while (col != null && col.next()) {
				dmrContainmentObject = session.getObject(new DfId(col.getString("r_object_id")));
				if(dmrContainmentObject!=null)
					dmrContainmentObject.destroy();
			}

		} finally {
			if (col != null) {
				col.close();
			}
		}
	}
}
