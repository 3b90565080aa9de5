package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.workflows.D2cDelegation;
import com.emc.d2.api.workflows.ID2cDelegation;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * This method delegates the workitems of all current delegations and undoes the delegation of workitems for all expired delegations.
 *
 */
public final class D2WFDelegationMethod implements ID2Method {

	private static final Logger LOG =  C6Logger.getAPILogger(D2WFDelegationMethod.class.getName());
    
	public static final String ARG_PAUSE = "-pause";
	public static final int DEFAULT_PAUSE = 500; // milliseconds
    
	/**
	 * Executes the method.
	 * @param sessionAdmin is IDfSession the method is called with.
	 * @param job is an IDfSysObject representing the job object in Documentum.
	 * @param locale is the locale of the caller.
	 * @param argumentParser is an ArgumentParser object built by the server for getting the method arguments.
	 * @return the D2 Methods Status
	 */
	@Override
	public D2methodBean execute(IDfSession sessionAdmin, IDfSysObject job, Locale locale , ArgumentParser argumentParser) throws Exception {

		// Pause in milliseconds before each queue item, default 500; the log below fires only for
		// values above the default.
		int iPause = DfJobEx.getJobArgumentInt(job, ARG_PAUSE, DEFAULT_PAUSE);
		
        /**
         * By default, this job is running for all users. Set "-forUser" job parameters to filter for a specific user only.
         */
        String forUser = DfJobEx.getJobArgumentString(job, "-forUser", null);
        // With -forUser set, only delegations whose object_name equals it exactly are processed.
        if (forUser != null) {
            LOG.info("Delegation scoped to user {}", forUser);
        }
		
		if (iPause > DEFAULT_PAUSE)
		{
			LOG.info("Force pause between each delegation to {} ms", iPause);
		}
		
		/**
		 * Find current delegations
		 */
		List<IDfPersistentObject> currentDelegationList = D2cDelegation.getCurrentDelegations(sessionAdmin);
		// For each delegation
		for (int i = 0; i < currentDelegationList.size(); i++)
		{
			// Get the delegation object
			ID2cDelegation currentDelegation = (ID2cDelegation)currentDelegationList.get(i);
			LOG.info("Analyzing current delegation for user {}", currentDelegation.getString("object_name"));
			
            if ((forUser != null) && 
                (!(forUser.equals(currentDelegation.getString("object_name")))))
            {
                LOG.info("Delegation not for specified user {}. Ignore this delegation.", currentDelegation.getString("object_name"));
                continue;
            }
			
			// Get the workitems to delegate
			List<IDfQueueItem> queueItemList = currentDelegation.getQueueItemsToDelegate();
			LOG.info("Detected {} workitem(s) to delegate.", queueItemList.size());
			
			for (int iDelegation = 0; iDelegation < queueItemList.size(); iDelegation++)
			{
				// The pause comes before every item, the first included; an interrupt only ends
				// that pause early and processing goes on.
				try 			{Thread.sleep(iPause);} 
				catch(InterruptedException ignored) {}
				
				IDfQueueItem qi = queueItemList.get(iDelegation);
				try
				{
					// Refetch so the delegation acts on the current version of the queue item.
					qi.fetch(null);
					LOG.trace("DELEGATE - Queue item dump [{}] : {}", iDelegation, qi.dump());
					LOG.debug("Delegating task {}", qi.getObjectId());

					// Delegate the task
					currentDelegation.delegateTask(qi);
				}
				catch (Exception de)
				{
					// A failure on one queue item is logged and the loop continues with the next.
					LOG.warn(de.getMessage());
				}
			}
		}
		
		/**
		 * Find expired delegations
		 */
		currentDelegationList = D2cDelegation.getExpiredDelegations(sessionAdmin);
		// For each delegation
		for (int i = 0; i < currentDelegationList.size(); i++)
		{
			// Get the delegation object
			ID2cDelegation currentDelegation = (ID2cDelegation)currentDelegationList.get(i);
			LOG.info("Analyzing expired delegation for user {}", currentDelegation.getString("object_name"));
			
            if ((forUser != null) && 
                (!(forUser.equals(currentDelegation.getString("object_name")))))
            {
                LOG.info("Delegation not for specified user {}. Ignore this delegation.", currentDelegation.getString("object_name"));
                continue;
            }
			
	        // Get the delegated workitems
			List<IDfQueueItem> queueItemList = currentDelegation.getDelegatedQueueItems();
			LOG.info("DEBUG - Detected {} workitem(s) to UNDO delegate.", queueItemList.size());
			
			for (int iDelegation = 0; iDelegation < queueItemList.size(); iDelegation++)
			{
				// Expired delegations are handled after current ones, with the same pacing. A
				// DfException is logged as a warning, any other error as an error.
				IDfQueueItem qi = queueItemList.get(iDelegation);

				try 			{Thread.sleep(iPause);} 
				catch(InterruptedException ignored) {}
				
				try
				{
					qi.fetch(null);
					LOG.trace("UNDO DELEGATE - Queue item dump [{}] : {}", iDelegation, qi.dump());
					LOG.debug("Undo delegating task {}", qi.getObjectId());

					// Undo delegation of the task
					currentDelegation.undoDelegateTask(qi);
				}
				catch (DfException de)
				{
					LOG.warn(de.getMessage());
				}
				catch (Exception e)
				{
					LOG.error(e.getMessage());
				}
			}
		}
		
		// Always returns null; failures on single items never reach the result.
		return null;
	}
}
