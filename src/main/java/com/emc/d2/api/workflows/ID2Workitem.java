package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPackage;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;

import java.util.List;

/**
 * The D2 interface for extended Workitem. This Workitem type gives access to pseudo Workitem behavior.
 */
public interface ID2Workitem {
	//----------------------------------------------------------------------------
    static final int DM_PERFORMER_NO_DELEGATION_EXTEND              =  0;
    /**
     * Performer flags combine as bits: ALLOW_DELEGATION_AND_EXTEND (3) equals ALLOW_DELEGATION (1)
     * | ALLOW_EXTEND (2). NO_DELEGATION_EXTEND (0) has neither bit.
     */
    static final int DM_PERFORMER_ALLOW_DELEGATION                   =  1;
    static final int DM_PERFORMER_ALLOW_EXTEND                       =  2;
    static final int DM_PERFORMER_ALLOW_DELEGATION_AND_EXTEND        =  3;

    /**
     * transition type on activity definition.
     */
    static final int DM_TRANSITION_TYPE_ALL                          =  0;
    /**
     * Transition types are exclusive codes, not bits, so compare them with equality.
     */
    static final int DM_TRANSITION_TYPE_CHOOSE                       =  1;
    static final int DM_TRANSITION_TYPE_AUTO                         =  2;

    /**
     * transition output-flag on activity definition.
     */
    static final int DM_TRANSITION_FLAG_OUTPUT_ALL                   =  0;
    /**
     * Output flags are also plain codes: REJECT_NOWAIT (3) is not REJECT (1) | FORWARD (2). Test
     * them with equality, not bit masks.
     */
    static final int DM_TRANSITION_FLAG_OUTPUT_ONLY_REJECT           =  1;
    static final int DM_TRANSITION_FLAG_OUTPUT_ONLY_FORWARD          =  2;
    static final int DM_TRANSITION_FLAG_OUTPUT_ONLY_REJECT_NOWAIT    =  3;
    static final int DM_TRANSITION_FLAG_OUTPUT_ONLY_FORWARD_NOWAIT   =  4;

    /**
     * transition count_wait-flag on activity definition.
     **/
    static final int DM_TRANSITION_COUNT_WAIT_ALL                    =  0;
    
    // For Pseudo activity
    static final String D2_PSEUDO_USER = "d2_pseudo_user";
    static final String REL_D2_PSEUDO_QUEUE_ITEM = "D2_PSEUDO_QUEUE_ITEM";
	static final String REL_D2_PSEUDO_WORKITEM_OUTPUT = "D2_PSEUDO_WORKITEM_OUTPUT";
    static final String TASK_TYPE_PSEUDO = "D2_PSEUDO";
    static final String TASK_STATE_PSEUDO_FINISHED = "pfinished"; // this state can only exist in dmi_queue_item_sv
    static final String EVT_D2_STARTEDPSEUDOWORKITEM = "d2_startedpseudoworkitem";
    static final String EVT_D2_DELEGATEDPSEUDOWORKITEM = "d2_delegatedpseudoworkitem";

	/**
	 * Test if activity behavior is not Automatic.
	 * @return true if performer_name doesnt start with 'dm_'*
	 * @throws DfException the df exception
	 */
    boolean isPseudo() throws DfException;

	/**
	 * Test if activity behavior is not Automatic.
	 * @param workflowConfig the current configuration used during normal processing
	 * @return true if current workitem should receive a d2_pseudo_user
	 * @throws DfException the df exception
	 */
    boolean isPseudo(ID2WorkflowConfig workflowConfig) throws DfException;

	/**
	 * Gets the workflow configuration based on the current workitem current activity.
	 * @return the workflow config
	 * @throws DfException the df exception
	 */
    ID2WorkflowConfig getWorkflowConfig() throws DfException;

	/**
	 * Gets the workflow tracker attached during the workflow creation (if none we assume that there is no tracking required, this can happen mainly when subprocessor of a master workflow are used)
	 * @return the workflow tracker or null
	 * @throws DfException the df exception
	 */
    ID2cWorkflowTracker getWorkflowTracker() throws DfException;

	/**
	 * Gets a persistent queue item implementing the workitem in the repository.
	 * 
	 * @return the queue item
	 * @throws DfException the df exception
	 */
    IDfQueueItem getQueueItem() throws DfException;
    
	/**
	 * Return the workflow Id for current Workitem.
	 * @return the workflow id
	 * @throws DfException
	 *             the df exception
	 */
	IDfId getWorkflowId() throws DfException;
    
	/**
	 * Gets the current workflow.
	 *
	 * @return the workflow
	 * @throws DfException the df exception
	 */
    IDfWorkflow getWorkflow() throws DfException;

    /**
     * Gets the packaged sys objects.
     *
     * @return the packaged sysobjects
     * @throws DfException the df exception
     */
    List<IDfSysObject> getPackagedSysObjects() throws DfException;

    /**
     * Gets the packaged sys objects.
     *
     * @param workflowTracker the workflow tracker
     * @return the packaged sysobjects
     * @throws DfException the df exception
     */
    List<IDfSysObject> getPackagedSysObjects(ID2cWorkflowTracker workflowTracker) throws DfException;

    /**
     * Get the collection of (attached) pack IDs for a given workitem
     * @return A collection of IDfId of all of the attached packages
     * @throws DfException the df exception
     */
    List<IDfId> getPackIDs() throws DfException;

    /**
     * Gets the activity.
     *
     * @return the activity
     * @throws DfException the df exception
     */
    IDfActivity getActivity() throws DfException;

	/**
	 * Checks if is the current workitem can be delegated.
	 *
	 * @return true, if delegable
	 * @throws DfException
	 *             the df exception
	 */
	boolean isDelegatable() throws DfException;

	/**
	 * Checks if is sign off required.
	 * 
	 * @return true, if current Workitem should be signed by the current performer before being able to be completed.
	 * @throws DfException
	 *             the df exception
	 */
	boolean isSignOffRequired() throws DfException;

	/**
	 * Check and returns the first  activity available after completing workitem
	 * 
	 * @return the Names  of the first activity for the non-Auto Workitem
	 * @throws DfException
	 *             the df exception
	 */
	IDfList getRejectActivities() throws DfException;

	/**
	 * Gets the pseudo completed outputs.
	 * @return A list of performer name that failed to acquire the Workitem in the time defined during pseudo Workitem setup.
	 * @throws DfException
	 *             the df exception
	 */
	IDfList getPseudoCompletedOutputs() throws DfException;

	/**
	 * Check and returns the first  activity available after completing workitem
	 * 
	 * @return the Names  of the first activity for the non-Auto Workitem
	 * @throws DfException
	 *             the df exception
	 */
	IDfList getForwardActivities() throws DfException;

	/**
	 * Sets the output of the current workitem by activities.
	 *
	 * @param activities the activities
	 * @throws DfException
	 *             the df exception
	 */
	void setOutputByActivities(IDfList activities) throws DfException;

	/**
	 * Find out if there is any missing packages for auto Workitems. 
	 * If so then calling completeAuto() will fail. The pack type has to be set using setOutputByActivities() 
	 * @return the set of packages not set
	 * @throws DfException
	 *             the df exception
	 */
	IDfCollection getMissingOutputPackages()
		throws DfException;

	/**
	 * Checks if is the current workitem can be repeated.
	 *
	 * @return true, if repeatable The current workitem can always be repeated. The Pseudo behavior of an activity will shortly reassigned the current Workitem to a list of user
	 * @throws DfException
	 *             the df exception
	 */
	boolean isRepeatable() throws DfException;	

	/**
	 * Gets the session.
	 *
	 * @return the workflow session
	 */
	IDfSession getSession();
	
	/**
	 * Gets the current workitem managed.
	 *
	 * @return the current workitem managed by this interface
	 */
	IDfWorkitem getWorkitem();
	
	/**
	 * Gets all the created pseudo queue items.
	 *
	 * @return the list of queue item managed via the pseudo workitem
	 * @throws DfException the df Dtexception
	 */
	List<IDfQueueItem> getPseudoQueueItems() throws DfException;
	
	/**
	 * Gets all not finished pseudo queue items.
	 *
	 * @return the list of not finished queue item managed via the pseudo workitem
	 * @throws DfException the df Dtexception
	 */
	List<IDfQueueItem> getPseudoPendingQueueItems() throws DfException;
	
	/**
	 * Gets all finished pseudo queue items.
	 *
	 * @return the list of queue item managed via the pseudo workitem
	 * @throws DfException the df Dtexception
	 */
	List<IDfQueueItem> getPseudoFinishedQueueItems() throws DfException;
	
	/**
	 * Add pseudo Completed Outputs to the current pseudo Workitem.
	 *
	 * @param outputList the output list
	 * @throws DfException the df Dtexception
	 */
	void addPseudoCompletedOutputs(IDfList outputList) throws DfException;
	
	/**
	 * Gets the alias name.
	 *
	 * @return the the name of the current alias prefix use by this workitem for the Pseudo Activity behavior (d2_pseudo_user by default) 
	 * @throws DfException the df exception
	 */
	String getAliasName() throws DfException;
	
	/**
	 * Checks if is pseudo users names.
	 * 
	 * @return a list of pseudo Workitem Alias name for the current Workitem
	 * @throws DfException
	 *             the df exception
	 */
	List<String>  getPseudoUsersNames() throws DfException;
	
	/**
	 * Creates the pseudo queue item for current user.
	 *
	 * @param userName the user name
	 * @return the pseudo queue item
	 * @throws DfException the df exception
	 */
	IDfQueueItem createPseudoQueueItem(String userName) throws DfException;
	
	/**
	 * Destroy pseudo queue item for current user.
	 *
	 * @param userName the user name
	 * @return the destroyed queue item to returned back to the user with a 'dm_delegated'status
	 * @throws DfException the df exception
	 */
	IDfQueueItem destroyPseudoQueueItem(String userName) throws DfException;
	
	/**
	 * Adds the pseudo workitem as an output from a given input queue item for the current pseudo workitem.
	 *
	 * @param queueItem the input queue item
	 * @param event the event to set on the queue item
	 * @throws DfException the df exception
	 */
    void addPseudoWorkitem(IDfQueueItem queueItem, String event) throws DfException;
    
    /**
     * Get the current runtime_state of the pseudo Workitem.
     *
     * @param userName the user name
     * @return the runtime state
     * @throws DfException the df exception
     */
    int getRuntimeState(String userName) throws DfException;
    
    /**
     * Gets the pseudo queue item.
     * @param  userName the  current performer name
     * @return the pseudo queue item
     * @throws DfException the df exception
     */
    IDfQueueItem getPseudoQueueItem(String userName) throws DfException;
    
    /**
     * Gets the pseudo queue items.
     * @param  userName the  current performer name
     * @return a list of current pseudo queueitems
     * @throws DfException the df exception
     */
    List<IDfQueueItem> getPseudoQueueItems(String userName) throws DfException;
        
    
    /**
     * Acquires the workitem for the current pseudoUser on behalf of the given user.
     * Note that only workitem with a d2_pseudo_user as owner can be acquired. 
     * @param userName the user name
     * @throws DfException the df exception
     */
    void acquire(String userName) throws DfException;

    /**
     * Acquires the workitem on behalf of the given user.
     * Note that only workitem with a d2_pseudo_user as owner can be acquired. 
     * @param userName the user name
     * @param newQueueItem the new queue item
     * @throws DfException the df exception
     */
    void acquire(String userName, IDfQueueItem newQueueItem) throws DfException;
    
    /**
     * Delegate the pseudo workitem  on behalf of the given user to the fromUser . 
     * Note that only workitem with a d2_pseudo_user as owner can be delegated
     * The user may be replaced by a fromAlias if there is a pseudo activity associated to the queueItem
     * @param fromUser the delegated from user
     * @param toUser the delegated to user
     * @throws DfException the df exception
     */
    boolean delegateTask(String fromUser, String toUser) throws DfException;

    /**
     * Delegate the pseudo workitem  on behalf of the given user to the fromUser . 
     * Note that only workitem with a d2_pseudo_user as owner can be delegated
     * Use queueItem provided by daemon or workflow config.
     * @param fromUser the delegated from user
     * @param toUser the delegated to user
     * @param queueItem the current queue item
     * @throws DfException the df exception
     */
    IDfId delegateTask(String fromUser, String toUser, IDfQueueItem queueItem) throws DfException;

	/**
	 * Gets the object id for the current workitem.
	 *
	 * @return the object id
	 * @throws DfException the df exception
	 */
	IDfId getObjectId() throws DfException;
	
	/**
	 * Signoff the current Workitem before completion.
	 *
	 * @param user the user
	 * @param userLogin the user login
	 * @param os_password the os_password
	 * @param reason the reason
	 * @throws DfException the df exception
	 */
 	void signoff(String user, String userLogin, String os_password, String reason) throws DfException;
	
	/**
	 * Gets the package.
	 * Creates a new attached package for this workitem with the type of latest activity having at least one package
	 * @param packageId the pk
	 * @return a new package with the previous pack parameters when the workitem is an automatic 
	 * @throws DfException the df exception
	 */
	IDfPackage getPackage(IDfId packageId) throws DfException;
    
    /**
     * Complete workitem with queueItem provided as parameter.
     *
     * @param queueItem the queue item representing pseudoWorkitem for target user (output a form)
     * @throws DfException the df exception
     */
    void complete(IDfQueueItem queueItem) throws DfException;

    /**
     * Complete Pseudo Workitem automatically with Linked or Missing Package on behalf of the given user using the User queue item.  
     * @throws DfException the df exception
     */
    void completePseudoAuto() throws DfException;

    /**
     * Complete a Pseudo Workitem automatically using the first available transition. 
     * @return the first Workitem generated after completion
     * @throws DfException the df exception
     */
    IDfWorkitem getPseudoFirstOutputWorkitem() throws DfException;

    /**
     * Complete Workitem automatically using the first available transition and return a list of source Workitem 
     * @return a list of completed workitem generated after completion
     * @throws DfException the df exception
     */
	List<IDfWorkitem> getPseudoAllOutputWorkitems() throws DfException;

	/**
	 * Get the current first performer for the workitem .
	 *
	 * @return the current user name
	 * @throws DfException the df exception
	 */
	String getPerformerName() throws DfException;

	/**
	 * Gets the user queue items. The current pseudoUser is passed as parameter
	 *
	 * @return the user queue items
	 * @throws DfException the df exception
	 */
	List<IDfQueueItem> getUserQueueItems() throws DfException;

	/**
	 * Delete pseudoWorkitem rows from dmi_queue_item_s.
	 *
	 * @throws DfException the df exception
	 */
	void completeQueueItemOnDmPseudoCompletedWorkItem() throws DfException;

	/**
	 * Get the current Master Workitem when we discover that we are just a subprocess target of a todolist (when the onPoll is called on a subprocess workflow).
	 *
	 * @return Master Workitem if applicable
	 * @throws DfException the df exception
	 */
	ID2Workitem getMasterWorkitem() throws DfException;

	/**
	 * set the current Workitem readable by performer with Draw attribute via browser user interface .
	 *
	 * @param bCanSelectOutput can select output
	 * @throws DfException the df exception
	 */
	void setCanSelectOutput(boolean bCanSelectOutput) throws DfException;

	/**
	 * Checks if it is readable by performer with Draw attribute via browser user interface .
	 *
	 * @return the output activity
	 * @throws DfException the df exception
	 */
	boolean canSelectOutput() throws DfException;

	/**
	 * checks if the current workitem is sequential.
	 *
	 * @return true, if sequential
	 * @throws DfException the df exception
	 */
	boolean isSequential() throws DfException;

	/**
	 * checks if the current workitem refer to a dynamic sequential performer.
	 *
	 * @return true, if dynamic sequential
	 * @throws DfException the df exception
	 */
	boolean isDynamicSequential() throws DfException;

	/**
	 * checks if the current workitem has linked package pointing to attached objects (could be replaced using package api).
	 *
	 * @return true, if successful
	 * @throws DfException the df exception
	 */
	boolean hasLinkedAttribute()throws DfException;

	/**
	 * checks if the current workitem has missing package ie. without attached objects or linked objects.
	 *
	 * @return true, if successful
	 * @throws DfException the df exception
	 */
	boolean hasMissingPackage()throws DfException;

	/**
	 * checks if the current workitem is behind an optional package 'delegable' attribute
	 *
	 * @return true, if successful
	 * @throws DfException the df exception
	 */
	boolean isOptionalPackage();
    
}
