package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;

import java.util.List;

/**
 * A delegation object. The two DQL fragments below decide, at day granularity, whether it is
 * current or expired.
 */
public interface ID2cDelegation extends IDfPersistentObject {
	// ---------------------------------------------------------------------------------------------------------------
	public static final String D2C_DELEGATION = "d2c_delegation";

	public static final String DATE_BEGIN = "date_begin";

	public static final String DATE_END = "date_end";

	public static final String OBJECT_NAME = "object_name";

	public static final String DESCRIPTION = "description";

	public static final String USER_TO = "user_to";

	public static final String WORKFLOWS = "workflows";

	public static final String D2_DELEGATED_WORKITEM = "D2_DELEGATED_WORKITEM";

	/**
	 * Current means date_begin is set and is not after today, and date_end is null or not before
	 * today. A begin date of today gives datediff 1 to tomorrow, so it is current; tomorrow gives
	 * 0, not yet. An end date of today gives 0, still current; yesterday gives 1, no longer
	 * current.
	 */
	public static final String CURRENT_DELEGATION_DQL = " (datediff(day,date_begin,date(TOMORROW))>=1 and date_begin is not nulldate) and (datediff(day,date_end,date(TODAY))<1 or date_end is nulldate)";

	/**
	 * Expired requires a set date_end at least one day before today, so a delegation starting
	 * tomorrow is neither current nor expired. The leading space lets either fragment be appended
	 * directly to other DQL.
	 */
	public static final String EXPIRED_DELEGATION_DQL = " (datediff(day,date_end,date(TODAY))>=1 and date_end is not nulldate)";

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * check if delegation is current (date_begin is set or null and date end is not set)
	 * 
	 * @return true, if is current delegation
	 * @throws DfException
	 *             the df exception
	 */
	boolean isCurrentDelegation() throws DfException;

	/**
	 * Checks if is expired delegation.
	 * 
	 * @return true, if is expired for current date
	 * @throws DfException
	 *             the df exception
	 */
	boolean isExpiredDelegation() throws DfException;

	/**
	 * Gets the tasks that can be delegated
	 * 
	 * @return the tasks
	 * @throws DfException
	 *             the df exception
	 */
	List<IDfQueueItem> getQueueItemsToDelegate() throws DfException;

	/**
	 * Delegate task.
	 * 
	 * @param queueItem
	 *            the queue item
	 * @throws DfException
	 *             the df exception
	 */
	void delegateTask(IDfQueueItem queueItem) throws DfException;

	/**
	 * Undoes the delegation of a task.
	 * 
	 * @param queueItem
	 *            the queue item
	 * @throws DfException
	 *             the df exception
	 */
	void undoDelegateTask(IDfQueueItem queueItem) throws DfException;

    /**
     * Gets the delegated workitems.
     *
     * @return the delegated workitems
     * @throws DfException the df exception
     */
	List<IDfWorkitem> getDelegatedWorkitems() throws DfException;
	
	/**
     * Gets the delegated queue items.
     *
     * @return the delegated queue items
     * @throws DfException the df exception
     */
	List<IDfQueueItem> getDelegatedQueueItems() throws DfException;
	

	/**
	 * Gets the workflows to which a delegation should apply.
	 * 
	 * @return A list of workflows names if workflows attribute is set or an empty list does not contains an entry for all workflows delegation
	 * @throws DfException
	 *             the df exception
	 */
	List<String> getSelectedWorkflowsList() throws DfException;

}
