package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.utils.D2fsProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Loads and caches the queue items (tasks) of a user's inbox.
 * 
 */
public class D2InboxManager
{
	/** The max groups. */
	public static int MAX_GROUPS = 220;

	private static final Logger LOG = C6Logger.getAPILogger(D2InboxManager.class.getName());

	/** The attr names. */
	static String[] s_attrNames = 
	{ 
		"stamp", // The id of this entry 
		"stamp as r_object_id",
		"task_state", // The state of the task expressed by the Java constants / dmi_queue_item.task_state attribute domain 
		"item_type", // The type of the entry expressed by the Java constants / dmi_queue_item.item_type attribute domain 
		"priority", // The priority of the entry 
		"item_name", // Workflow process name (when it is a workflow task) 
		"item_id", // The id of he object to be reviewed 
		"item_id as associate_id", // Associated Item Id – which can be used for filtering the tasks relating to the same item
		"task_name", // The name as seen in workflow definition, the activity template 
		"task_subject", // The task subject 
		"event",
		"name", // The user or group this entry is dispatched to 
		"sent_by", // The user that sent the task 
		"date_sent", // The date the tasks are sent to the user 
		"due_date", // Due date for a task 
		"instruction_page", // Bitmask holding the read flag of the task 
		"content_type", // The content type of the task 
		"read_flag", 
		"router_id",
		"supervisor_name",
		"dependency_type"
	};
	/** The select list. */
	static String s_select = ArrayUtil.join(s_attrNames,",");

	/** The Constant ATTR_COMPUTED. */
	public static String ATTR_COMPUTED = "content_type";

	/** The Constant ATTR_COMPUTED_VALUE. */
	public static String ATTR_COMPUTED_VALUE = "computed";

	/** The Constant ATTR_NAME. */
	static String ATTR_NAME = "name";

	/** The m_queue items. */
	List<Map<String, IDfValue>> m_queueItems = new ArrayList<>();

	boolean limitExceeded = false;

	int returnCount = 0;

	/** The m_dql loader. */
	String m_dqlLoader = "";

	/** The m_loaded. */
	boolean m_loaded = false;

	/** The m_unread task. */
	int m_unreadTask = 0;

	/** The m_user name. */
	String m_userName = "";

	/**
	 * Sets the dQL loader.
	 * 
	 * @param dql
	 *            the new dQL loader
	 */
	public void setDQLLoader(String dql)
	{
		m_dqlLoader = dql;
	}

	/** This is the property primarily checked for filtering user tasks. If the property is  "true", only the d2 tasks are shown else
	 * all tasks are shown i.e  d2 tasks + external tasks
	 */
	private static final boolean showD2TasksOnly = Boolean.parseBoolean(D2fsProperties
			.getProperty("showD2TasksOnly"));

	/**
	 * If true, the workflow config name, the tracker id and the workflow name of each task
	 * are fetched from its workflow tracker object.
	 * 
	 */
	public static final boolean	includeWorkflowConfigName =
			Boolean.parseBoolean (
					D2fsProperties.getProperty ("includeWorkflowConfigName", "false")
			);

	/**
	 * Checks if is loaded.
	 * 
	 * @return true, if is loaded
	 */
	public boolean isLoaded()
	{
		return m_loaded;
	}

	/**
	 * Gets the dql loader.
	 * 
	 * @return the dql loader
	 */
	public String getDqlLoader()
	{
		return m_dqlLoader;
	}

	/**
	 * Gets the condition for name ex.
	 * 
	 * @param session
	 *            the session
	 * @param userName
	 *            the user name
	 * @param dqlAttrName
	 *            the dql attr name
	 * @return the condition for name ex
	 * @throws DfException
	 *             the df exception
	 */
	public static String getConditionForNameEx(final IDfSession session, String userName, String dqlAttrName)
			throws DfException
	{
		String result;

		if (dqlAttrName == null || dqlAttrName.length() == 0)
			dqlAttrName = "name";
		List<String> groupNames = getListOfGroupNamesForUser(session, userName);
		if (groupNames.size() > 0)
		{
			if (groupNames.size() > MAX_GROUPS)
			{	
				String dqlGroupNames = getDqlToFetchGroupNames(userName);
				result = " ("
						+ dqlAttrName
						+ " = USER or " + dqlAttrName
						+ " in ("
						+ dqlGroupNames
						+ "))";
			}
			else
			{
				// the number of groups is small, so we can directly pass this list
				// to the query
				String names = ArrayUtil.join(groupNames, ",");
				// the user itself is added to the list of names
				if (userName == null)
				{
					names += ",USER";
				}
				else
				{
					names += ",'" + StringUtil.escapeQuote(userName) + "'";
				}
				result = " " + dqlAttrName + " in (" + names + ")";
			}
		}
		else
		{
			if (userName == null)			
			{
				result = " " + dqlAttrName + " = USER";
			}
			else
			{
				result = " " + dqlAttrName + " = '" + StringUtil.escapeQuote(userName) + "'";
			}
		}
		return result;
	}

	/**
	 * Gets the list of group names for user.
	 * 
	 * @param session
	 *            the session
	 * @param userName
	 *            the user name
	 * @return the list of group names for user
	 * @throws DfException
	 *             the df exception
	 */
	public static List<String> getListOfGroupNamesForUser(IDfSession session, String userName) throws DfException
	{
		List<String> groupNames = new ArrayList<>();
		IDfCollection colGrp = null;
		try
		{
			IDfQuery queryGrp = new DfQuery();
			queryGrp.setDQL(getDqlToFetchGroupNames(userName));
			colGrp = queryGrp.execute(session, IDfQuery.DF_READ_QUERY);
			while (colGrp.next())
			{
				groupNames.add("'" + colGrp.getString("name") + "'");
			}
		}
		catch (DfException e)
		{
			return groupNames;
		}
		finally
		{
			if (colGrp != null)
				colGrp.close();
		}
		return groupNames;
	}

	/**
	 * Gets the dql to fetch group names.
	 * 
	 * @param userName
	 *            the user name
	 * @return the dql to fetch group names
	 */
	public static String getDqlToFetchGroupNames(String userName)
	{
		StringBuilder dqlGroupNames = new StringBuilder(128);
		dqlGroupNames.append("select distinct name from dmi_queue_item,dm_group,dmi_workitem w where ");
		dqlGroupNames.append("delete_flag=false and item_id=w.r_object_id and w.a_wq_policy_id='")
				.append("0000000000000000").append("' ");
		dqlGroupNames.append("and name=group_name and any i_all_users_names=");
		if (userName == null)
		{
			dqlGroupNames.append("USER");
		}
		else
		{
			dqlGroupNames.append("'").append(StringUtil.escapeQuote(userName)).append("'");
		}
		return dqlGroupNames.toString();
	}

	/**
	 * Gets the condition on the "name" attribute.
	 * 
	 * @param session
	 * @param userName
	 * @return the condition for name.
	 */
	public static String getConditionForName(IDfSession session, String userName) throws DfException
	{
		return getConditionForNameEx(session, userName, "name");
	}

	/**
	 * Gets the dql.
	 *
	 * @param session
	 *            the session
	 * @return the dql
	 * @throws DfException
	 *             the df exception
	 */
	public static String getDql(IDfSession session, String userName)
			throws DfException
	{
		LOG.info("D2InboxManager : showD2TasksOnly : " + showD2TasksOnly);

		StringBuffer dql = new StringBuffer(128);

		if (showD2TasksOnly)
		{
			if (!includeWorkflowConfigName)
			{
				dql.append("select ");
				dql.append(s_select);
				dql.append(" from dmi_queue_item where item_id in ");
				dql.append("(select distinct b.r_object_id from dm_workflow a, dmi_workitem b, dm_relation c where ");
				dql.append("c.relation_name ").append("='").append("D2_WF_TRACKER_WORKFLOW").append("' and ");
				dql.append("a.r_object_id =c.child_id ");
				dql.append("and a.r_runtime_state in (0,1) ");
				dql.append("and a.r_object_id =b.r_workflow_id and b.a_wq_policy_id='0000000000000000') ");
				dql.append("and delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
				dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure')");
				dql.append(" and ");
				dql.append(getConditionForName(session, userName));
			}
			else
			{
				dql.append("select ");
				dql.append(s_select);
				dql.append(", r_tracker.workflow_config_name as workflow_config_name,");
				dql.append(" r_tracker.r_object_id as tracker_id,");
				dql.append("  r_tracker.object_name as workflow_name  ");
				dql.append(" from dmi_queue_item q,");
				dql.append(" (select ");
				dql.append("r_object_id, object_name, workflow_config_name");
				dql.append(" from d2c_workflow_tracker) r_tracker,");
				dql.append(" (select ");
				dql.append("b.r_object_id as r_object_id , c.parent_id as tracker_id");
				dql.append(" from dm_workflow a, dmi_workitem b, dm_relation c where ");
				dql.append("c.relation_name ").append("='").append("D2_WF_TRACKER_WORKFLOW").append("' and ");
				dql.append("a.r_object_id =c.child_id ");
				dql.append("and a.r_runtime_state in (0,1) ");
				dql.append("and a.r_object_id = b.r_workflow_id and b.a_wq_policy_id='0000000000000000') r_workflow ");
				dql.append(" where q.item_id = (r_workflow.r_object_id) and ");
				dql.append("  r_workflow.tracker_id= r_tracker.r_object_id");
				dql.append(" and delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
				dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure') and ");
				dql.append(getConditionForName(session, userName));
			}
		}
		else
		{
			dql.append("select ").append(s_select);
			dql.append(" from dmi_queue_item,dmi_workitem w where delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
			dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure')");
			dql.append(" and ").append(getConditionForName(session, userName));
			dql.append(" and item_id=w.r_object_id and w.a_wq_policy_id='").append("0000000000000000").append("'");
		}
		return dql.toString();
	}

	/**
	 * @param session
	 * @param taskCategoryIds
	 * @param userName
	 * @param filterQualification
	 * @param getNonCategorizedTasksOnly
	 * @param maxResultSetSize
	 *            The number of tasks to be returned in resultset.
	 * @return
	 * @throws DfException
	 */
	public static String getDqlWithTaskCategories(IDfSession session, List<String> taskCategoryIds, String userName, String filterQualification, boolean getNonCategorizedTasksOnly, int maxResultSetSize)
			throws DfException
	{
		StringBuilder dql = new StringBuilder();
		String selectAttributes = ArrayUtil.join(s_attrNames,",s1.");

		dql.append("select distinct s1.").append(selectAttributes).append(", r.child_id as task_category_id").append(" from");
		dql.append(" (")
				.append(getDql(session, userName)).append(" and router_id in (select r_object_id from dm_workflow where r_runtime_state<")
				.append(IDfWorkflow.DF_WF_STATE_TERMINATED).append(")");
		if (getNonCategorizedTasksOnly)
		{
			dql.append(" and stamp not in (select parent_id from dm_relation where relation_name in ('").append("D2_TASK_AUTO_FOLDER").append("','").append("D2_TASK_USER_FOLDER").append("'))");
		}
		else if (taskCategoryIds!= null && taskCategoryIds.size()>0)
		{
			dql.append(" and stamp in (select parent_id from dm_relation where relation_name in ('").append("D2_TASK_AUTO_FOLDER").append("','").append("D2_TASK_USER_FOLDER").append("')").append(" and child_id in ('").append(StringUtil.escapeQuote(taskCategoryIds.get(0))).append("'");
			for (int i = 1; i < taskCategoryIds.size(); i++)
			{
				dql.append(",'").append(StringUtil.escapeQuote(taskCategoryIds.get(i))).append("'");
			}
			dql.append("))");
		}
		if (!StringUtil.isNullOrEmpty(filterQualification))
		{
			if (filterQualification.contains("due_date")) {
				filterQualification += " and due_date is not nulldate";
			}
			if (filterQualification.contains("date_sent")) {
				filterQualification += " and date_sent is not nulldate";
			}
			dql.append(" and (").append(filterQualification).append(")");
		}
		dql.append(")");

		dql.append(" s1 left join ").append("dm_relation").append(" r on s1.r_object_id=r.parent_id and relation_name in ");
		dql.append(" ('").append("D2_TASK_AUTO_FOLDER").append("','").append("D2_TASK_USER_FOLDER").append("')");
		dql.append(" and (description=USER or (description is ")
		.append("nullstring").append(" and s1.task_state='")
		.append("acquired").append("'))");

		dql.append(" order by s1.date_sent DESC enable (RETURN_TOP ").append(Math.max(maxResultSetSize,1)).append(")");

		return dql.toString();
	}

	/**
	 * Gets the dql for non computed tasks.
	 * 
	 * @param session
	 *            the session
	 * @return the dql for non computed tasks
	 * @throws DfException
	 *             the df exception
	 */
	public static String getDqlForNonComputedTasks(IDfSession session, String userName) throws DfException
	{
		StringBuilder dql = new StringBuilder(128);

		StringBuilder conditionForComputed = new StringBuilder();
		List<String> groupNames = getListOfGroupNamesForUser(session, userName);

		// tasks assigned directly to the user that are not computed,
		// or tasks assigned to one of the user's groups
		conditionForComputed.append("((name='").append(userName == null ? null : StringUtil.escapeQuote(userName)).append("' and content_type<>'").append("computed").append("')");
		if (groupNames.size() > MAX_GROUPS)
		{
			conditionForComputed.append(" or (name in (");
			conditionForComputed.append(getDqlToFetchGroupNames(userName)).append("))");
		}
		else if (!groupNames.isEmpty())
		{
			String names = ArrayUtil.join(groupNames, ",");
			conditionForComputed.append(" or (name in (").append(names).append("))");
		}
		conditionForComputed.append(")");

		dql.append("select ").append(s_select);
		dql.append(" from dmi_queue_item where item_id in ");
		dql.append("(select distinct b.r_object_id from dm_workflow a, dmi_workitem b, dm_relation c where ");
		dql.append("c.relation_name ").append("='").append("D2_WF_TRACKER_WORKFLOW").append("' and ");
		dql.append("a.r_object_id =c.child_id ");
		dql.append("and a.r_runtime_state in (0,1) ");
		dql.append("and a.r_object_id =b.r_workflow_id and b.a_wq_policy_id='0000000000000000') ");
		dql.append("and delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
		dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure')");
		dql.append(" and ").append(conditionForComputed);

		return dql.toString();
	}

	/**
	 * Return DQL to get total task count.
	 *
	 * @param session
	 *            the session
	 * @param taskCategoryIds
	 * @param userName
	 * @param filterQualification
	 * @param getNonCategorizedTasksOnly
	 * @return
	 * @throws Exception
	 */
	public static String getDQLForTotalTaskCount(IDfSession session, String[] taskCategoryIds, String userName, String filterQualification, boolean getNonCategorizedTasksOnly)
			throws Exception
	{
		StringBuilder dql = new StringBuilder(128);
		dql.append("select count(r_object_id) as total_count from").append(" (");

		if (showD2TasksOnly)
		{
			dql.append("select stamp, stamp as r_object_id, task_state");
			dql.append(" from dmi_queue_item where item_id in ");
			dql.append("(select distinct b.r_object_id from dm_workflow a, dmi_workitem b, dm_relation c where ");
			dql.append("c.relation_name ").append("='").append("D2_WF_TRACKER_WORKFLOW").append("' and ");
			dql.append("a.r_object_id =c.child_id ");
			dql.append("and a.r_runtime_state in (0,1) ");
			dql.append("and a.r_object_id =b.r_workflow_id and b.a_wq_policy_id='0000000000000000') ");
			dql.append("and delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
			dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure')");
			dql.append(" and ").append(getConditionForName(session, userName));
			dql.append(" and router_id in (select r_object_id from dm_workflow where r_runtime_state<")
			.append(IDfWorkflow.DF_WF_STATE_TERMINATED).append(")");
		}
		else
		{
			dql.append("select stamp, stamp as r_object_id, task_state");
			dql.append(" from dmi_queue_item,dmi_workitem w where delete_flag=false and dequeued_by is nullstring and task_state<>'finished' ");
			dql.append("and event not in('dm_changedactivityinstancestate','dm_wf_autodelegate_failure')");
			dql.append(" and ").append(getConditionForName(session, userName));
			dql.append(" and item_id=w.r_object_id and w.a_wq_policy_id='").append("0000000000000000").append("'");
			dql.append(" and router_id in (select r_object_id from dm_workflow where r_runtime_state<")
			.append(IDfWorkflow.DF_WF_STATE_TERMINATED).append(")");
		}

		if (!StringUtil.isNullOrEmpty(filterQualification))
		{
			if (filterQualification.contains("due_date")) {
				filterQualification += " and due_date is not nulldate";
			}
			if (filterQualification.contains("date_sent")) {
				filterQualification += " and date_sent is not nulldate";
			}
			dql.append(" and (").append(filterQualification).append(")");
		}

		if (getNonCategorizedTasksOnly)
		{
			dql.append(" and stamp not in (select parent_id from dm_relation where relation_name in ('").append("D2_TASK_AUTO_FOLDER").append("','").append("D2_TASK_USER_FOLDER").append("'))");
		}
		else if (taskCategoryIds != null && taskCategoryIds.length > 0)
		{
			dql.append(" and stamp in (select parent_id from dm_relation where relation_name in ('").append("D2_TASK_AUTO_FOLDER").append("','").append("D2_TASK_USER_FOLDER").append("')").append(" and child_id in ('").append(StringUtil.escapeQuote(taskCategoryIds[0])).append("'");
			for (int i = 1; i < taskCategoryIds.length; i++)
			{
				dql.append(",'").append(StringUtil.escapeQuote(taskCategoryIds[i])).append("'");
			}
			dql.append("))");
		}
		dql.append(")");
		return dql.toString();
	}

	/**
	 * Load.
	 * 
	 * @param session
	 *            the session
	 * @throws DfException
	 *             the df exception
	 */
	public void load(IDfSession session, String userName)
			throws DfException
	{
		load(session, userName, true);
	}

	public void reload(IDfSession aSession)
			throws DfException
	{
		load(aSession, null, false);
	}

	private List<IDfId> getRunningWorkflows(IDfSession session) throws DfException
	{
		List<IDfId> result = new ArrayList<>();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from dm_workflow where r_runtime_state<")
		.append(IDfWorkflow.DF_WF_STATE_TERMINATED);

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());

			if (session.getDBMSName().equalsIgnoreCase("oracle"))
				col = query.execute(session, IDfQuery.DF_QUERY);
			else
				col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while(col.next())
			{
				result.add(col.getId("r_object_id"));
			}
		}finally{
			if (col != null)
				col.close();
		}
		return result;
	}

	/**
	 * Load.
	 * 
	 * @param session
	 *            the session
	 * @param userName
	 *            the user name
	 * @throws DfException
	 *             the df exception
	 */
	private void load(
			IDfSession session,
			String userName,
			boolean useUserNameAsParam)
					throws DfException
	{
		load(session, userName, useUserNameAsParam, 0, false);
	}

	public boolean load(IDfSession session, String userName, boolean useUserNameAsParam,
			int maxResultSetSize,
			boolean useSQLServerPerfHint /*
					 * set enable summary hint to (SQL_DEF_RESULT_SET <RESULTSET SIZE>,
					 * OBJECT_BASED)
					 */) throws DfException
	{
		StopWatch stopWatch = new StopWatch(true);
		if (userName != null)
		{
			m_userName = userName;
		}
		else
		{
			m_userName = session.getLoginUserName();
		}
		m_loaded = true;
		m_unreadTask = 0;
		m_queueItems = new ArrayList<>();
		if (useUserNameAsParam || m_dqlLoader == null || m_dqlLoader.length() == 0)
			m_dqlLoader = getDql(session, userName);

		// Fetch one task more than the limit so that an exceeded limit can be detected
		if (maxResultSetSize > 0)
		{
			if (useSQLServerPerfHint && session.getDBMSName().equalsIgnoreCase("sqlserver"))
			{
				m_dqlLoader += " order by 1 enable (SQL_DEF_RESULT_SET " + (maxResultSetSize + 1) + ", OBJECT_BASED)";
			}
			else
			{
				m_dqlLoader += " order by 1 enable (RETURN_TOP " + (maxResultSetSize + 1) + ")";
			}
		}

		LOG.debug("{}",m_dqlLoader);
		LOG.debug("D2InboxManager::load before getRunningWorkflows time: {}",stopWatch);
		List<IDfId> workflowIds = getRunningWorkflows(session);
		LOG.debug("D2InboxManager::load after getRunningWorkflows count {} time: {}",workflowIds.size(),stopWatch);
		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		limitExceeded = false;
		returnCount = 0;

		try
		{
			LOG.debug("D2InboxManager::load before setDQL of {} time: {}",m_dqlLoader,stopWatch);

			query.setDQL(m_dqlLoader);

			if (session.getDBMSName().equalsIgnoreCase("oracle"))
				col = query.execute(session, IDfQuery.DF_QUERY);
			else
				col = query.execute(session, IDfQuery.DF_READ_QUERY);

			LOG.debug("D2InboxManager::load after query.execute time: {}",stopWatch);
			LOG.debug("{}",stopWatch);

			while (col.next())
			{
				if ( maxResultSetSize > 0 && returnCount == maxResultSetSize)
				{
					limitExceeded = true;
					break;
				}

				IDfId routerId = col.getId("router_id");
				if (!workflowIds.contains(routerId))
				{
					continue;
				}

				if (!col.getId("stamp").isNull() && col.getId("stamp").isObjectId() && col.getId("stamp").getTypePart() == 27)
				{
					Map<String, IDfValue> properties = new HashMap<>();
					for(String attrName:s_attrNames)
					{
						if(attrName.contains(" "))
						{
							attrName = attrName.substring(attrName.lastIndexOf(" ")+1);
						}
						properties.put(attrName, col.getValue(attrName));
					}
					if (includeWorkflowConfigName)
					{
						properties.put("workflow_config_name", col.getValue("workflow_config_name"));
						properties.put("workflow_id", col.getValue("router_id"));
						properties.put("workflow_name", col.getValue("workflow_name"));
					}
					m_queueItems.add(properties);
					if("acquired".equals(col.getString("task_state"))
							&& DfQueueItemEx.isFlagOn(1, col.getInt("instruction_page")))
					{
						; // Do nothing. This already read acquired task
					}
					else
					{
						m_unreadTask++;
					}

				}

				returnCount ++;
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}

		LOG.debug("D2InboxManager::load after processing query results time: {}",stopWatch);
		return limitExceeded;
	}

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	public int getCount()
	{
		return m_queueItems.size();
	}

	public IDfId getId(int i)
	{
		if (i < m_queueItems.size())
		{
			return m_queueItems.get(i).get("stamp").asId();
		}
		else
			return null;
	}

	public Map<String, IDfValue> getRow(int i)
	{
		if (i < m_queueItems.size())
		{
			return m_queueItems.get(i);
		}
		else
			return null;
	}

	public IDfValue getDfValue(int i, final String attrName)
	{
		if (i < m_queueItems.size() && m_queueItems.get(i).containsKey(attrName))
		{
			return m_queueItems.get(i).get(attrName);
		}
		else
			return null;
	}

	public int getReturnCount()
	{
		return returnCount;
	}


	public void setReturnCount(int returnCount)
	{
		this.returnCount = returnCount;
	}


	/**
	 * @return the limitExceeded
	 */
	public boolean isLimitExceeded()
	{
		return limitExceeded;
	}

	/**
	 * @param limitExceeded
	 *            the limitExceeded to set
	 */
	public void setLimitExceeded(boolean limitExceeded)
	{
		this.limitExceeded = limitExceeded;
	}

	public String getString(int i, final String attrName)
	{
		if (i < m_queueItems.size() && m_queueItems.get(i).containsKey(attrName))
		{
			return m_queueItems.get(i).get(attrName).asString();
		}
		else
			return null;
	}

	public boolean getBoolean(int i, final String attrName)
	{
		if (i < m_queueItems.size() && m_queueItems.get(i).containsKey(attrName))
		{
			return m_queueItems.get(i).get(attrName).asBoolean();
		}
		else
			return false;
	}

	public IDfId getId(int i, final String attrName)
	{
		if (i < m_queueItems.size() && m_queueItems.get(i).containsKey(attrName))
		{
			return m_queueItems.get(i).get(attrName).asId();
		}
		else
			return DfId.DF_NULLID;
	}

	public int getInt(int i, final String attrName)
	{
		if (i < m_queueItems.size() && m_queueItems.get(i).containsKey(attrName))
		{
			return m_queueItems.get(i).get(attrName).asInteger();
		}
		else
			return 0;
	}

	public boolean hasAttr(int i, final String attrName)
	{
		if (i < m_queueItems.size())
		{
			return m_queueItems.get(i).containsKey(attrName);
		}
		else
			return false;
	}

	public int getBitmask(int i)
	{
		return getInt(i, "instruction_page");
	}

	public String getTaskState(int i)
	{
		return getString(i, "task_state");
	}

	public boolean isAcquired(int i)
	{
		return "acquired".equals(getTaskState(i));
	}

	public boolean isRead(int i)
	{
		int bitMask = getBitmask(i);
		return DfQueueItemEx.isFlagOn(1, bitMask);
	}

	public boolean isUnRead(int i)
	{
		return !isAcquired(i) || !isRead(i);
	}

	boolean isComputed(int i)
	{
		return getString(i, ATTR_COMPUTED).equals(ATTR_COMPUTED_VALUE);
	}

	boolean isGroupTask(int i)
	{
		return !getString(i, ATTR_NAME).equals(m_userName);
	}

	/**
	 * Gets the unread task count.
	 * 
	 * @return the unread task count
	 */
	public int getUnreadTasksCount()
	{
		return m_unreadTask;
	}

	/* Finds the index of the queue item with the given stamp id, -1 if not found */
	public int findId(IDfId idSearch)
	{
		int result= -1;
		for(int i=0; i<getCount(); i++)
		{
			IDfId queueId = getId(i);
			if(queueId!=null && queueId.equals(idSearch))
			{
				return i;
			}
		}
		return result;
	}

	/* Removes the queue item with the particular item stamp Id*/
	public void remove(IDfId queueId)
	{
		int i = findId(queueId);
		if (i < 0)
			return;
		if (isUnRead(i))
			--m_unreadTask;
		if (m_unreadTask < 0)
			m_unreadTask = 0;
		m_queueItems.remove(i);
	}

	/* Updates the cached attributes of the given queue item.*/
	public void update(IDfQueueItem queueItem) throws DfException
	{
		if (queueItem == null)
		{
			return;
		}
		int ifind = findId(queueItem.getStamp());

		if(ifind <0)
		{
			return;
		}

		boolean oldIsUnRead = isUnRead(ifind);
		Map<String, IDfValue> values = m_queueItems.get(ifind);

		for(int i=0; i<s_attrNames.length; i++)
		{
			String attrName = s_attrNames[i];
			if (queueItem.findAttrIndex(attrName) >=0)
			{
				values.put(attrName, queueItem.getValue(attrName));
			}
		}
		if (oldIsUnRead && !isUnRead(ifind))
			--m_unreadTask;
		else if (!oldIsUnRead && isUnRead(ifind))
			++m_unreadTask;
	}
}
