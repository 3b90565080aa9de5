/*
 * Completes one user's pseudo queue item, which stands for that user's share of a workflow task,
 * and decides whether real workitems must move forward. execute loads the object named by -id and
 * decides whether a new output must be forced. It does this by comparing the caller's requested
 * activities with those already pseudo-completed. If so, it completes an output workitem, or else
 * the master workitem, and then marks the queue item finished. It then refetches the master: if it
 * has finished, the remaining pseudo queue items are closed through saveRetry; if no pending items
 * remain, every unfinished output workitem and then the master are completed, the master through
 * completeWorkitem in a session of the caller. A DfException in that last phase reverts the queue
 * item to acquired and is rethrown.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.client.security.DfPrivilegedExceptionActionInRole;
import com.documentum.fc.client.security.DfRoleSpec;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.ID2Workitem;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2WFCompletePseudoWorkitemMethod implements ID2Method {

    /**
     * The -output value is a list of activity names, resolved against the process definition's
     * r_act_name values in convertActNamesToActDfList.
     */
    public static String ARG_OUTPUT_ACTIVITIES = "-output";
    public static String ARG_CAN_SELECT_OUTPUT = "-canselectoutput";
    public static String ARG_COMPLETE_AUTO = "-completeauto";
    public static String ARG_CALLER_LOGIN = "-caller_login";

    private static final Logger LOG =  C6Logger.getAPILogger(D2WFCompletePseudoWorkitemMethod.class.getName());

    /**
     * Counts the first attempt, so with 5 a queue item gets one save plus at most four retries.
     */
    public static final int MISMATCH_RETRY_MAX = 5;

    /**
     * Executes the method.
     * An ArgumentParser object is built for providing information about the method arguments set.
     * Available arguments are:
     * -id, {@link #ARG_OUTPUT_ACTIVITIES}, {@link #ARG_CAN_SELECT_OUTPUT}, {@link #ARG_COMPLETE_AUTO},
     * {@link #ARG_CALLER_LOGIN}.
     *
     * @param session is IDfSession the method is called with.
     * @param job is an IDfSysObject representing the job object in Documentum.
     * @param locale is the locale of the caller.
     * @param argumentParser is an ArgumentParser object built by the server for getting the method arguments.
     * @return a D2methodBean.
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale , ArgumentParser argumentParser) throws Exception {
        LOG.info("Running D2WFCompletePseudoWorkitemMethod.execute...");
        // The -id argument must name a queue item; any other object falls through to the fatal
        // result at the end of the method.
        IDfPersistentObject dfInputPO  = session.getObject (argumentParser.getIdArgument("-id"));
        // When no caller is resolved from the arguments, the session's own user is used; this
        // user's name is written to dequeued_by.
        IDfUser caller = D2Method.getCallerUser(session, argumentParser);
        if(caller == null)
            caller = session.getUser(null);

        List actNames = argumentParser.getListArgument(ARG_OUTPUT_ACTIVITIES, new ArrayList());
        // Output selection is allowed unless the argument turns it off, and auto-complete is off
        // by default.
        boolean bCanSelectOutput = argumentParser.getBooleanArgument(ARG_CAN_SELECT_OUTPUT, true);
        boolean isAutoComplete = argumentParser.getBooleanArgument(ARG_COMPLETE_AUTO, false);
         // The caller login has no default and is only used later by completeWorkitem as the user
         // whose session completes the master.
         String sCallerLogin = argumentParser.getStringArgument(ARG_CALLER_LOGIN);

        if (dfInputPO instanceof IDfQueueItem){
            IDfQueueItem iqi = (IDfQueueItem)dfInputPO;
            ID2Workitem d2wi = D2Workitem.getInstance(iqi);
            LOG.debug("Queue item :");
            LOG.debug("Output : {}", actNames);
            LOG.debug("ID = {}", iqi.getObjectId());
            LOG.debug("Worklow ID = {}",  iqi.getRouterId());
            LOG.debug("Name = {}", iqi.getName());
            LOG.debug("Event = {}", iqi.getEvent());
            LOG.debug("State = {}", iqi.getTaskState());
            // Activities already chosen by earlier pseudo completions of this same task.
            IDfList dlOutputs = d2wi.getPseudoCompletedOutputs();
            boolean bForceOutput = false;
            LOG.info("Is auto complete request ? {}", isAutoComplete);
            // Auto-complete never forces an output. With recorded outputs, forcing depends on
            // whether any requested name is left after removing the recorded ones. With none
            // recorded, it forces exactly when the workitem allows output selection.
            if(isAutoComplete){
            	bForceOutput = false;
            }
            else if(dlOutputs.getCount() > 0){
                List outputList = new ArrayList();
                for( int i = 0; i < dlOutputs.getCount() ; i++){
                    IDfActivity outAct = (IDfActivity)dlOutputs.get(i);
                    String actName = outAct.getObjectName();
                    LOG.info("Already completed Output :{}", actName);
                    outputList.add(actName);
                }

                //remove common names from pass actNames and outputList
                List optionalOutputs = ArrayUtil.removeAll(actNames,outputList);
            	bForceOutput = optionalOutputs.size() > 0;
            }
            else if(!d2wi.canSelectOutput()){
            	bForceOutput = false;
            }
            else {
            	bForceOutput = true;
            }
            LOG.info("New output ? {}", String.valueOf(bForceOutput));
            // Names not found in the process definition are dropped, so dlActs may be empty; every
            // later setOutputByActivities is then skipped and outputs are left as they are.
            IDfList dlActs = convertActNamesToActDfList(d2wi, actNames);
            if (bForceOutput)
            {
                // An output workitem is preferred; the master is completed directly only when none
                // exists.
                IDfWorkitem dfWI = d2wi.getPseudoFirstOutputWorkitem();
                if(dfWI != null){
                    LOG.info("Output workitem found : {}[{}]", dfWI.getPerformerName(), dfWI.getObjectId());
                    // A dormant workitem is acquired first because DFC completes only acquired
                    // workitems; already acquired ones go straight on.
                    if(dfWI.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant")){
                    	
                        dfWI.acquire();
                    }
                    if (dlActs.getCount() > 0 && bCanSelectOutput)
                        dfWI.setOutputByActivities(dlActs);

                    dfWI.complete();
                }
                else{
                    LOG.info("Output workitem not found. Using the master.");
                    if(d2wi.getWorkitem().getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant"))
                    	d2wi.getWorkitem().acquire();
                    if (dlActs.getCount() > 0 && bCanSelectOutput)
                        d2wi.getWorkitem().setOutputByActivities(dlActs);

                    d2wi.getWorkitem().complete();
                }
                // Add the completed outputs to the master workitem
                LOG.info("Add pseudo completed outputs.");
                // Refetched because completing a workitem may change the master on the server. The
                // outputs are recorded only while it is still below the finished state.
                d2wi.getWorkitem().fetch(null);
                if(d2wi.getWorkitem().getRuntimeState() < DfQueueItemEx.getRuntimeState("finished")){
                    d2wi.addPseudoCompletedOutputs(dlActs);
                }
            }

            LOG.info("Dequeue the user pseudo task.");
            // Fetching first picks up the current object version before the attributes are changed
            // and saved.
            iqi.fetch(null);
            iqi.setString("task_state", "finished");
            iqi.setString("dequeued_by", caller.getUserName());
            iqi.setTime("dequeued_date", new DfTime());

            // complete the pseudo queue item
            iqi.save();

            LOG.info("Done.");
            // Only failures from here on trigger the rollback below; a failure in the save above
            // is thrown without any revert.
            try{
                // look for the status of the master
            	d2wi.getWorkitem().fetch(null);
                LOG.info("Master runtime state : {}", DfQueueItemEx.getQueueState(d2wi.getWorkitem().getRuntimeState()));
                // The master is done, so the other users' pseudo items are closed as well, each
                // marked as dequeued by this caller.
                if(d2wi.getWorkitem().getRuntimeState() >= DfQueueItemEx.getRuntimeState("finished")){
                    LOG.info("Workitem master completed. Remove the pseudo queue items.");
                    List pendingqi = d2wi.getPseudoPendingQueueItems();
                    for(int i = 0; i < pendingqi.size(); i++){
                        IDfQueueItem dfqi = (IDfQueueItem)pendingqi.get(i);
                        saveRetry(dfqi, caller.getUserName());
                        
                    }
                }
                else{
                    // look for pending queue items
                    LOG.info("Master workitem not completed. Search for pending queue items.");
                    List pendingqi = d2wi.getPseudoPendingQueueItems();
                    LOG.info("Found pending queue items :{}", String.valueOf(pendingqi.size()));

                    // No user item is pending, so this caller was the last one: each output
                    // workitem still below finished is completed with the same outputs, then the
                    // master.
                    if(pendingqi.size() == 0){
                        // complete all outputs
                        LOG.info("Pending user queue items not found. Complete automatically all pseudo outputs.");
                        List pendingwi = d2wi.getPseudoAllOutputWorkitems();
                        for(int i = 0 ; i < pendingwi.size(); i++){
                            IDfWorkitem pwi = (IDfWorkitem)pendingwi.get(i);
                            LOG.info("Complete workitem :{}[{}]", pwi.getPerformerName(), pwi.getObjectId());
                            if(pwi.getRuntimeState() < DfQueueItemEx.getRuntimeState("finished")){
                                if(pwi.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant"))
                                	pwi.acquire();
                                if (dlActs.getCount() > 0 && bCanSelectOutput){
                                    pwi.setOutputByActivities(dlActs);
                                }
                                pwi.complete();
                                LOG.info("Workitem completed.");
                            }
                            else{
                                LOG.info("Workitem already completed.");
                            }

                        }

                        if(d2wi.getWorkitem().getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant"))
                        	d2wi.getWorkitem().acquire();

                        if (dlActs.getCount() > 0 && bCanSelectOutput){
                            d2wi.getWorkitem().setOutputByActivities(dlActs);
                        }

                        // The master is completed through the caller's own session rather than the
                        // method's session.
                        completeWorkitem(d2wi.getWorkitem(), session, sCallerLogin);
                    }
                }
            }
            catch(DfException dfe){
                LOG.error("{}",dfe);
                // rollback the queue item
                LOG.info("Revert the queue item state.");
                // Restores the acquired state, an empty dequeued_by and a null date, then
                // rethrows; workitems already completed above are not reverted.
                iqi.fetch(null);
                iqi.setString("task_state", "acquired");
                iqi.setString("dequeued_by", "");
                iqi.setTime("dequeued_date", DfTime.DF_NULLDATE);
                iqi.save();
                LOG.info("Done.");
                throw dfe;
            }
        }
        else{
            LOG.warn("Wrong parameter.");
            // A run that reaches the end without an error returns null instead of a bean.
            return new D2methodBean(D2Method.RETURN_FATAL, "Pseudo queue item not found.");
        }
        return null;
    }
    
    /**
     * Sets and saves the finished state, retrying only when the DfException message contains one
     * of two concurrent-save codes. For example, mismatches on attempts 1 and 2 followed by
     * success on attempt 3 return true. A failure on attempt 5, or any other error, is rethrown,
     * so the method never returns false.
     */
    public boolean saveRetry(IDfQueueItem queueItem, String caller) throws DfException {
        boolean saved = false;
        for (int i = 1; (i <= MISMATCH_RETRY_MAX) && !saved; i++) {
            try {
                // Set before the attempt so that a successful save ends the loop; the catch resets
                // it.
                saved = true;
                if (i > 1) {
                    LOG.info("Success after retry.");
                }
        		// complete the pseudo queue item
            	queueItem.setString("task_state", "finished");
            	queueItem.setString("dequeued_by", caller);
            	queueItem.setTime("dequeued_date", new DfTime());
            	queueItem.save();

            } catch (DfException e) {
                // The error is recognised by a substring match on the message text, not by an
                // error code field.
                if ((e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") == -1) &&
                    (e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") == -1)) {
                    throw e;
                }
                saved = false;
                if (i >= MISMATCH_RETRY_MAX) {
                    LOG.error("Concurrent access problem detected during save. Max number of attempts reached. Save failed.");
                    throw e;
                }
                LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(i));
                try {
                	// The refetch loads the newer version before the next attempt; if it fails,
                	// the failure is only logged and the loop still retries.
                	queueItem.fetch(null);
                    LOG.info("Object Dump : " + queueItem.dump());
                }
                catch (DfException e1) {
                	LOG.info("Error during fetch: {}", e1);
                }
            }
        }
        
        return saved;
    }

    /**
     * Each name is looked up in the process's repeating r_act_name attribute. The index found
     * selects the activity definition id at the same position. Results keep the input order, and
     * unmatched names are skipped.
     */
    private IDfList convertActNamesToActDfList(ID2Workitem d2wi, List actnames)
        throws DfException{
        IDfSession session = d2wi.getSession();
        IDfProcess process = (IDfProcess)session.getObject(d2wi.getWorkflow().getProcessId());
        IDfList l = new DfList();
        for(int i = 0; i < actnames.size();i++){
            String sActName = (String)actnames.get(i);
            LOG.debug("Search id for Activity name : {}", sActName);
            int iActIndex = process.findString("r_act_name", sActName );
            if(iActIndex >= 0){
                IDfActivity iact = (IDfActivity)session.getObject( process.getActivityDefId( iActIndex ));
                LOG.debug("Add Activity name : {} Id : {}", iact.getObjectName(), iact.getObjectId());
                l.append(iact);
            }
        }
        return l;
    }

    /**
     * Requests a login ticket for the caller from the method's session and uses it as the password
     * for a new session manager. It then initialises D2 type-based objects on that session and
     * completes the workitem inside a privileged action in the d2_privileged_users role. Any
     * exception falls back to completing the original session's workitem.
     */
    private void completeWorkitem(final IDfWorkitem workitem, IDfSession session, String sCallerUserOsName) throws DfException
    {
        LOG.info("**completeWorkitem - start with user ** : "+sCallerUserOsName);
        IDfSessionManager callerSessionManager = null;
        IDfSession callerSession = null;

		final String callerUserOsName = sCallerUserOsName;
		IDfSession originalSession = session;

        try
        {
		String sCallerOSUserTicket = originalSession.getLoginTicketForUser(callerUserOsName);

        IDfClient client = DfClient.getLocalClient();
        callerSessionManager = client.newSessionManager();
        IDfLoginInfo lo = new DfLoginInfo();
        lo.setUser(callerUserOsName);
        lo.setPassword(sCallerOSUserTicket);
        callerSessionManager.setIdentity(originalSession.getDocbaseName(), lo);
        callerSession = callerSessionManager.getSession(originalSession.getDocbaseName());
        D2Session.initTBO(callerSession);
        final IDfSession callerUserSession = callerSession;

	        AccessController.doPrivileged(new DfPrivilegedExceptionActionInRole(new DfRoleSpec("d2_privileged_users"), true, new PrivilegedExceptionAction<String>()
    	        {
    	            public String run() throws DfException
    	            {
    	                // The workitem is reloaded by id in the caller's session so that the
    	                // completion runs in that session.
    	                IDfWorkitem callerWorkitem = (IDfWorkitem)callerUserSession.getObject(workitem.getObjectId());
    	                callerWorkitem.complete();
    	                return "";
    	            }
    	        }));
        }
        catch (Exception e)
        {
            LOG.error("{}",e);
			LOG.info ("Error occurred while completing the workitem using user session, complete using original session");
			// If this fallback also fails, its DfException reaches execute's catch, which reverts
			// the queue item.
			workitem.complete();
			LOG.info ("Workitem completed");
        }
        finally
        {
        	LOG.info ("D2WFPseudoCompleteWorkitem ... finally");
        	if (callerSessionManager != null)
        	{
        	    if (callerSession != null)
        	    {
        	    	// The session is released before the manager's sessions are flushed; both
        	    	// steps are skipped if the manager was never created.
        	    	callerSessionManager.release(callerSession);
        	    }
        		callerSessionManager.flushSessions();
        	}
        }
    }
}
