/*
 * Reads and edits a workflow configuration object whose content is an XML document, and answers
 * questions about it: workflow-wide options, per-activity options under the activity-list node,
 * performer controls in the dialog node, entry conditions and localized task labels. Each read
 * goes through getXmlContent, which takes the parsed document from a shared XML cache, and most
 * accessors log parse or repository errors and return the caller's default instead of throwing.
 * The static inbox helpers fetch each queue item, evaluate its subject, priority and auto-folder
 * category from the config found through the workflow tracker, close finished pseudo tasks, and
 * save the item. They record in a bounded static map whether group tasks of an activity must be
 * recomputed. Further statics abort a workflow, clean orphan pseudo tasks and change a queue
 * item's priority or read flag, switching to an admin session when the item belongs to another
 * user.
 */
package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.D2ConditionReturn;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.D2TestCondition;
import com.emc.d2.api.config.modules.ID2ConditionReturn;
import com.emc.d2.api.config.modules.ID2Return;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleManager;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.utils.D2fsProperties;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.D2WorkflowUtils;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.D2cTaskFolder;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cTaskFolder;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Final; instances come from the config cache or newObject and are backed by a d2_workflow_config
 * repository object.
 */
public final class D2WorkflowConfig
		extends D2ModuleDocConfig implements ID2WorkflowConfig
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WorkflowConfig.class.getName());

	/**
	 * Prefix of dollar items that updateTaskFolder rewrites to a plain $value( item and evaluates
	 * against the workflow tracker instead of the packaged documents.
	 */
	public static final String DOLLAR_VALUE_TRACKER = "$value(tracker.";

	/**
	 * Package-private and not final; removeEldestEntry reads it on every insertion, so a changed
	 * value governs the next put.
	 */
	static int MAX_CACHE_SIZE = 10000;

	// Bounded cache: activity id -> whether its group tasks must always be recomputed
	public static LinkedHashMap<String, Boolean> s_needAlwaysComputeActivity = new LinkedHashMap<String, Boolean>() {

		// LinkedHashMap calls this after each put and drops the eldest entry when it returns true.
		// The map keeps insertion order, so a put on a key already present does not move it; with
		// the limit at 10000, the 10001st distinct id evicts the first id inserted.
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_CACHE_SIZE;
		}
	};

	/**
	 * LinkedHashMap is not thread-safe, so every access locks the map itself; any other code
	 * touching the public field must lock the same object.
	 */
	public static void addCachedIsDynamicActivityId(String id, boolean isDynamic)
	{
		synchronized (s_needAlwaysComputeActivity) {
			s_needAlwaysComputeActivity.put(id, isDynamic);
		}
	}

	/**
	 * An id never seen yields true, so the first inbox load of an activity always computes its
	 * group tasks; only an id cached as false lets updateInboxTaskLabels skip a computed group
	 * task. Example: after addCachedIsDynamicActivityId("x", false), alwaysCompute("x") is false
	 * and alwaysCompute("y") is true.
	 */
	public static boolean alwaysCompute(String activityId)
	{
		synchronized (s_needAlwaysComputeActivity) {
			return (!s_needAlwaysComputeActivity.containsKey(activityId))
					|| (s_needAlwaysComputeActivity.get(activityId));
		}
	}

	/**
	 * Resolves each config name that findValidConfigNames returns for the object through the
	 * cache, keeping that order and skipping names whose lookup yields null.
	 */
	public static List<ID2WorkflowConfig> getInstancesForObject(IDfPersistentObject persistentObject) throws DfException {
		List<ID2WorkflowConfig> result = new ArrayList<>();
		List<String> listNames = findValidConfigNames(persistentObject, "d2_workflow_config");
		for (int i = 0; i < listNames.size(); i++) {
			ID2WorkflowConfig workflowConfig = getInstanceByName(persistentObject.getSession(),
					listNames.get(i));
			if (workflowConfig != null) {
				result.add(workflowConfig);
			}
		}

		return result;
	}

	/**
	 * Delegates to D2WorkflowConfigCache, so repeated lookups by name are answered from that
	 * cache.
	 */
	public static ID2WorkflowConfig getInstanceByName(IDfSession session, String objectName)
			throws DfException, C6ObjectNotFoundByNameException {
		return D2WorkflowConfigCache.getCachedValues(session, objectName);
	}

	public static ID2WorkflowConfig newObject(IDfSession session, String objectName) throws DfException {
		// Creates the repository object with type d2_workflow_config through the inherited factory
		// and casts it to this interface.
		return (ID2WorkflowConfig) newObject(session, "d2_workflow_config", objectName);
	}

	@Override
	public String getDefaultPath() throws DfException {
		return "/System/D2/Workflows";
	}

	/**
	 * The caller passes XML without a declaration; a UTF-8 declaration is prepended before
	 * parsing. A parse failure throws SAXException before the content type or content is touched.
	 */
	@Override
	public void setXmlContent(String xmlContent) throws DfException, SAXException {
		XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
		setContentType("xml");
		setContent(xmlDocument.getOutputStream(true));
	}

	/**
	 * The root node comes from the shared XML cache, not a fresh parse, so callers must not assume
	 * a private copy. Null is returned when the cache has no document; a DfException is logged and
	 * rethrown, any other failure is logged and yields null.
	 */
	@Override
	public XmlNode getXmlContent() throws DfException {
		XmlNode result = null;

		try {
			XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
			if (xmlDocument != null)
				result = xmlDocument.getRootXmlNode();

		} catch (Exception e) {
			LOG.error("{}", e);
			if ((e instanceof DfException))
				throw ((DfException) e);
		}

		return result;
	}

	@Override
	public XmlNode getXmlForDialog() throws DfException, SAXException {
		// Returns a clone of the dialog node so that updateDialog, evaluateDialog and similar
		// edits by callers leave the cached document unchanged.
		XmlNode result = getXmlContent().getXPathNode("dialog");
		if (result != null) {
			result = result.getClone();
		}

		return result;
	}

	@Override
	public void setAssociatedDmProcess(String dmProcessName) throws DfException {
		// Names the dm_process behind this config; getPseudoActivities, fixConfig and getActivity
		// look the process up by this name.
		setString("associated_dm_process", dmProcessName);
	}

	@Override
	public String getAssociatedDmProcess() throws DfException {
		return getString("associated_dm_process");
	}

	/**
	 * Clone of the workflow node, which holds the workflow-wide options read by the getters below.
	 */
	private XmlNode getXmlForWorkflow() throws DfException, SAXException {
		XmlNode result = getXmlContent().getXPathNode("workflow");
		if (result != null) {
			result = result.getClone();
		}

		return result;
	}

	@Override
	public String getStringWorkflowConfigOption(String sOption, String notFoundValue) {
		XmlNode node = null;

		try {
			node = getXmlForWorkflow();
		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		if (node != null) {
			return node.getStringAttribute(sOption, notFoundValue);
		}
		return notFoundValue;
	}

	@Override
	public boolean getBooleanWorkflowConfigOption(String sOption, boolean notFoundValue) {
		XmlNode node = null;

		try {
			node = getXmlForWorkflow();
		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		if (node != null) {
			return node.getBooleanAttribute(sOption, notFoundValue);
		}
		return notFoundValue;
	}

	@Override
	public XmlNode getActivityNodeByName(String activityName) throws DfException, SAXException {
		return getXmlContent().getXPathNode("activity-list").getFirstXmlNodeByAttribute("value", activityName);
	}

	/**
	 * Appends a new activity element to activity-list in the document returned by getXmlContent;
	 * fixConfig serializes that same document back afterwards.
	 */
	public XmlNode addActivityNode(String activityName) throws DfException, SAXException {
		XmlNode activity = getXmlContent().getXPathNode("activity-list").appendChildNode("activity");
		activity.setAttribute("value", activityName);
		return activity;
	}

	@Override
	public boolean getActivityConfigOption(String activityName, String sOption, boolean notFoundValue) {
		XmlNode nodeActivity = null;

		try {
			nodeActivity = getActivityNodeByName(activityName);
		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		if (nodeActivity != null) {
			return nodeActivity.getBooleanAttribute(sOption, notFoundValue);
		}
		return notFoundValue;
	}

	@Override
	public String getStringActivityConfigOption(String activityName, String sOption, String notFoundValue) {
		XmlNode nodeActivity = null;

		try {
			nodeActivity = getActivityNodeByName(activityName);
		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		if (nodeActivity != null) {
			String sReturn = nodeActivity.getStringAttribute(sOption);
			if (sReturn != null) {
				return sReturn;
			}
		}

		return notFoundValue;
	}

	@Override
	public List<XmlNode> getActivityNodes() throws DfException, SAXException {
		return getXmlContent().getXPathNode("activity-list").getChildNodes();
	}

	@Override
	public ID2ConditionReturn verifyEntryCriteria(IDfSysObject sysObject) {
		XmlNode xmlConfig = null;

		ID2ConditionReturn testVerifReturn = new D2ConditionReturn(true);
		try {
			xmlConfig = getXmlContent();
		} catch (Exception e) {
			testVerifReturn.addError(e.getMessage());
			return testVerifReturn;
		}

		if ((xmlConfig == null) || (xmlConfig.getXPathNode("entry_conditions") == null)) {
			return testVerifReturn;
		}

		List<XmlNode> listConditions = xmlConfig.getXPathNode("entry_conditions").getChildNodes();

		if ((listConditions == null) || (listConditions.size() == 0)) {
			return testVerifReturn;
		}

		for (int i = 0; i < listConditions.size(); i++) {
			ID2WorkflowCondition condition = new D2WorkflowCondition(listConditions.get(i));

			ID2ConditionReturn testCondReturn = testCondition(sysObject, condition);

			if ((testCondReturn != null) && (testCondReturn.isFailed())) {
				testVerifReturn.addErrors(testCondReturn.getAllErrors());
			}
		}

		return testVerifReturn;
	}

	/**
	 * Dispatches on the condition type, compared case-insensitively; an unrecognized type leaves
	 * bRet true and counts as passed. Every failure gets the condition's own failure message
	 * through insertError, and only uniquenesscheck also carries the specific error of the test.
	 */
	private ID2ConditionReturn testCondition(IDfSysObject sysObject, ID2WorkflowCondition cond) {
		boolean bRet = true;
		String sTypeCond = cond.getType();

		ID2ConditionReturn testReturnSuccess = new D2ConditionReturn(true);
		ID2ConditionReturn testReturnFailed = new D2ConditionReturn(false);

		if ("attribute".equalsIgnoreCase(sTypeCond)) {
			String sAttr = cond.getValue("name");
			String sValue = cond.getValue("value");
			String sComp = cond.getValue("compare");

			ID2ConditionReturn returnCondition = D2TestCondition.testAttribute(sysObject, sAttr, sComp, sValue);

			if ((returnCondition != null) && (returnCondition.isFailed())) {
				bRet = false;
			}

		} else {
			if ("hasrendition".equalsIgnoreCase(sTypeCond)) {
				String sFormat = cond.getValue("rendition_format");
				ID2ConditionReturn returnCondition = D2TestCondition.testHasRendition(sysObject, sFormat);
				if ((returnCondition != null) && (returnCondition.isFailed())) {
					bRet = false;
				}

			} else {
				if ("callmethod".equalsIgnoreCase(sTypeCond)) {
					String sMethodName = cond.getValue("name");
					String sArgument = cond.getValue("argument");

					// The argument may hold expressions; it is evaluated against the object id and
					// session locale, and on failure the unevaluated argument is passed to the
					// method.
					if (sArgument != null) {

						try {
							sArgument = D2LifecycleConfig.eval(sArgument, sysObject.getObjectId().toString(),
									sysObject.getSession(), DfSessionUtil.getLocale(sysObject.getSession()));
						} catch (DfException e) {
							LOG.error("{}", e);
						}
					}

					ID2ConditionReturn returnCondition = D2TestCondition.testByMethod(sysObject, sMethodName, sArgument);

					if ((returnCondition != null) && (returnCondition.isFailed())) {
						bRet = false;
					}

				} else {
					if ("group".equalsIgnoreCase(sTypeCond)) {
						// Tests the user of the object's session; a DfException counts as a failed
						// condition, not a pass.
						String sGroup = cond.getValue("name");
						try {
							ID2ConditionReturn returnCondition = D2TestCondition
									.testUserInGroup(sysObject.getSession().getUser(null), sGroup);
							if ((returnCondition != null) && (returnCondition.isFailed())) {
								bRet = false;
							}

						} catch (DfException e) {
							LOG.error("{}", e);
							bRet = false;
						}

					} else {
						if ("groupdicoalias".equalsIgnoreCase(sTypeCond)) {
							// Checks the session user against a group resolved from the source,
							// name, dico and alias values; errors count as failure, as for the
							// group type.
							String sSource = cond.getValue("source");
							String sName = cond.getValue("name");
							String sDico = cond.getValue("dico");
							String sAlias = cond.getValue("alias");

							try {
								ID2ConditionReturn returnCondition = D2TestCondition.testUserInGroupDicoAlias(
										sysObject.getSession().getUser(null), sysObject, sSource, sName, sDico, sAlias);
								if ((returnCondition != null) && (returnCondition.isFailed())) {
									bRet = false;
								}

							} catch (DfException e) {
								LOG.error("{}", e);
								bRet = false;
							}

						} else {
							if ("permit".equalsIgnoreCase(sTypeCond)) {
								String sPermit = cond.getValue("value");

								ID2ConditionReturn returnCondition = D2TestCondition.testPermit(sysObject, sPermit);

								if ((returnCondition != null) && (returnCondition.isFailed())) {
									bRet = false;
								}

							} else {
								if ("uniquenesscheck".equalsIgnoreCase(sTypeCond)) {
									// The uniqueness config name comes from the uniqueness
									// attribute; its specific error is kept so the caller sees why
									// the check failed.
									String sConfigName = cond.getValue("uniqueness");

									ID2ConditionReturn returnCondition = D2TestCondition.testUniqueness(sysObject,
											sConfigName);
									if ((returnCondition != null) && (returnCondition.isFailed())) {
										bRet = false;
										testReturnFailed.addError(returnCondition.getError());
									}
								}
							}
						}
					}
				}
			}
		}

		if (bRet) {
			return testReturnSuccess;
		}

		testReturnFailed.insertError(cond.getMessageFailed(sysObject));
		return testReturnFailed;
	}

	@Override
	public String getEvalLabelForActivityAndLocale(String sActivityName, String sTypeLabel,
			List<IDfSysObject> sysObjects, Locale locale) {
		// Label without a workitem; escaping is off.
		return getEvalLabelForActivityAndLocale(null, sActivityName, sTypeLabel, sysObjects, locale);
	}

	@Override
	public String getEvalLabelForActivityAndLocale(ID2Workitem workitem, String sActivityName, String sTypeLabel,
			List<IDfSysObject> sysObjects, Locale locale) {
		// Same label without HTML escaping.
		return getEvalLabelForActivityAndLocale(workitem, sActivityName, sTypeLabel, sysObjects, locale, false);
	}

	/**
	 * Reads attribute <type>_<language>, such as task_subject_en for locale en, defaulting the
	 * language to fr when the locale is null. An empty value retries with the localeFallback
	 * property language, whose default is the same language; a null value there returns "".
	 * Repository and parse errors are logged and whatever was built so far is returned.
	 */
	public String getEvalLabelForActivityAndLocale(ID2Workitem workitem, String sActivityName, String sTypeLabel,
			List<IDfSysObject> sysObjects, Locale locale, boolean escapeHtml) {
		String sResult = "";

		try {
			String sCodeLang = "fr";
			if (locale != null) {
				sCodeLang = locale.getLanguage();
			}

			XmlNode activityNode = getActivityNodeByName(sActivityName);

			if (activityNode == null) {
				return sResult;
			}
			// Example: sTypeLabel task_category and a German locale read task_category_de; when
			// that is empty and localeFallback is en, task_category_en is read instead.
			String sEval = activityNode.getStringAttribute(sTypeLabel + "_" + sCodeLang);
			if ((sEval == null) || (sEval.length() == 0)) {
				String tempLang = D2fsProperties.getProperty("localeFallback", sCodeLang);
				LOG.info("sEval is null for the given local, checking with fallback locale : " + tempLang);
				sEval = activityNode.getStringAttribute(sTypeLabel + "_" + tempLang);
				LOG.info("sEval with fallback locale " + sEval);
				if (sEval == null) {
					return "";
				}
			}

			// Without explicit objects the workitem's packaged objects are used, and an empty list
			// when there is no workitem or the package read fails.
			if (sysObjects == null) {
				if (workitem == null) {
					sysObjects = new ArrayList();
				} else {
					try {
						sysObjects = workitem.getPackagedSysObjects();
					} catch (DfException de) {
						LOG.error("{}", de);
						sysObjects = new ArrayList();
					}
				}
			}

			// Only the first object feeds dollar replacement; further objects never affect the
			// label.
			if (sysObjects.size() > 0) {
				sResult = D2Util.replaceDollarValue(sEval, sysObjects.get(0));
			} else {
				sResult = sEval;
			}

			// Alias items are resolved with this config's session; a second replacement pass runs
			// only when a $ is left and an object exists to evaluate against.
			sResult = DfUtilEx.replaceDollarAlias(sResult, getSession(), false);
			if ((sResult.contains("$")) && (sysObjects.size() > 0)) {
				sResult = D2DollarReplace.getString(sResult, sysObjects.get(0));
			}

		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		// Escaping is done last, so values inserted by the replacements are escaped too.
		if (escapeHtml) {
			sResult = StringEscapeUtils.escapeHtml(sResult);
		}

		return sResult;
	}

	/**
	 * True only when the category attribute for the session locale's language is non-empty; unlike
	 * the label evaluation, no localeFallback language is tried. A missing activity or any error
	 * gives false.
	 */
	public static boolean isActivityHasCategory(String sActivityName, String category, IDfSession session,
			ID2WorkflowConfig config) {
		try {
			Locale locale = DfSessionUtil.getLocale(session);

			try {
				String sCodeLang = "fr";
				if (locale != null) {
					sCodeLang = locale.getLanguage();
				}

				XmlNode activityNode = config.getActivityNodeByName(sActivityName);

				if (activityNode == null) {
					return false;
				}

				String sEval = activityNode.getStringAttribute(category + "_" + sCodeLang);
				if ((sEval != null) && (sEval.length() != 0)) {
					return true;
				}

			} catch (DfException e) {
				LOG.error("{}", e);
				return false;

			} catch (SAXException e) {
				LOG.error("{}", e);
				return false;
			}

			return false;

		} catch (DfException e) {
			LOG.error("{}", e);
			return false;
		}
	}

	/**
	 * A queue item whose name attribute differs from the login user, compared case-sensitively, is
	 * treated as a group task.
	 */
	public static boolean isGroupTask(IDfQueueItem queueItem, IDfSession session) throws DfException {
		return !queueItem.getString(D2InboxManager.ATTR_NAME).equals(session.getLoginUserName());
	}

	@Override
	public String getEvalLabelForActivity(String sActivityName, String sTypeLabel, List<IDfSysObject> sysObjects) {
		return getEvalLabelForActivity(null, sActivityName, sTypeLabel, sysObjects);
	}

	@Override
	public String getEvalLabelForActivity(ID2Workitem workitem, String sActivityName, String sTypeLabel,
			List<IDfSysObject> sysObjects) {
		return getEvalLabelForActivity(workitem, sActivityName, sTypeLabel, sysObjects, false);
	}

	@Override
	public String getEvalLabelForActivity(ID2Workitem workitem, String sActivityName, String sTypeLabel,
			List<IDfSysObject> sysObjects, boolean escapeHtml) {
		Locale locale = null;
		try {
			locale = DfSessionUtil.getLocale(getSession());
		} catch (DfException e) {
			LOG.error("{}", e);
		}

		return getEvalLabelForActivityAndLocale(workitem, sActivityName, sTypeLabel, sysObjects, locale, escapeHtml);
	}

	@Override
	public List<String> getExternalPerformerAliasNames() {
		List<String> lPerformers = new ArrayList();

		List<XmlNode> xmlActivities = null;
		try {
			xmlActivities = getActivityNodes();
		} catch (Exception e) {
			return lPerformers;
		}

		if (xmlActivities == null) {
			return lPerformers;
		}

		for (int i = 0; i < xmlActivities.size(); i++) {
			XmlNode xmlActivity = xmlActivities.get(i);
			if (xmlActivity.getBooleanAttribute("is_mail_task", false)) {
				String sPerformer = xmlActivity.getStringAttribute("alias_name");
				if ((sPerformer != null) && (sPerformer.length() > 0) && (!lPerformers.contains(sPerformer))) {
					lPerformers.add(sPerformer);
				}
			}
		}

		return lPerformers;
	}

	@Override
	public List<IDfActivity> getPseudoActivities() throws DfException {
		List<IDfActivity> lActivities = new ArrayList();
		IDfProcess process = (IDfProcess) DfSessionUtil.getObjectByName(getSession(), "dm_process",
				DfUtil.escapeQuotedString(getAssociatedDmProcess()));
		for (int i = 0; i < process.getActivityCount(); i++) {
			if (getActivityConfigOption(process.getActivityName(i), "is_pseudo_task", false)) {
				IDfActivity activity = (IDfActivity) getSession().getObject(process.getActivityDefId(i));
				if (!D2WorkflowUtils.isSequentialActivity(activity)) {
					lActivities.add(activity);
				}
			}
		}

		return lActivities;
	}

	@Override
	public boolean isDynamicActivity(IDfActivity activity) throws DfException {
		if (activity == null) {
			return false;
		}

		return getActivityConfigOption(activity.getObjectName(), "is_pseudo_task", false);
	}

	@Override
	public boolean isDynamicSequentialActivity(IDfActivity activity) throws DfException {
		if (activity == null) {
			return false;
		}

		return (getActivityConfigOption(activity.getObjectName(), "is_pseudo_task", false))
				&& (D2WorkflowUtils.isSequentialActivity(activity));
	}

	@Override
	public boolean isPseudoActivity(IDfActivity activity) throws DfException {
		if (activity == null) {
			return false;
		}

		boolean result = getActivityConfigOption(activity.getObjectName(), "is_pseudo_task", false);
		if (!result) {
			return result;
		}

		return (result) && (!D2WorkflowUtils.isSequentialActivity(activity));
	}

	@Override
	public String getActivityPerformerAliasName(String activityName) {
		String result = "";
		try {
			XmlNode actNode = getActivityNodeByName(activityName);
			if (actNode != null) {
				result = actNode.getStringAttribute("alias_name", "");
			}

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public List<String> getPerformerAliasNames() {
		List<String> lPerformers = new ArrayList();

		List<XmlNode> xmlActivities = null;
		try {
			xmlActivities = getActivityNodes();
		} catch (Exception e) {
			return lPerformers;
		}

		if (xmlActivities == null) {
			return lPerformers;
		}

		for (int i = 0; i < xmlActivities.size(); i++) {
			XmlNode xmlActivity = xmlActivities.get(i);
			if (xmlActivity.hasAttribute("alias_name")) {
				String sPerformer = xmlActivity.getStringAttribute("alias_name");
				if ((sPerformer != null) && (sPerformer.length() > 0) && (!lPerformers.contains(sPerformer))) {
					lPerformers.add(sPerformer);
				}
			}
		}

		return lPerformers;
	}

	/**
	 * Walks the whole tree depth-first and sets the attribute on every node whose id equals
	 * sControlId ignoring case, not only the first match.
	 */
	public static void updateDialog(XmlNode xmlNode, String sControlId, String sAttr, String sVal) {
		if (xmlNode.hasAttribute("id")) {
			String sID = xmlNode.getStringAttribute("id");
			if ((sID != null) && (sID.equalsIgnoreCase(sControlId))) {
				xmlNode.setAttribute(sAttr, sVal);
			}
		}

		if (xmlNode.hasChildNodes()) {
			List<XmlNode> childs = xmlNode.getChildNodes();
			for (int i = 0; i < childs.size(); i++) {
				updateDialog(childs.get(i), sControlId, sAttr, sVal);
			}
		}
	}

	/**
	 * Replaces each non-empty value of sAttr with its dollar-evaluated form, parent before
	 * children; escapeQuote chooses the DQL-quoting variant so the result can sit inside a query.
	 */
	public static void evaluateDialog(XmlNode xmlNode, String sAttr, Object useForEval, boolean escapeQuote)
			throws DfException {
		if (xmlNode.hasAttribute(sAttr)) {
			String sToEval = xmlNode.getStringAttribute(sAttr);
			if ((sToEval != null) && (sToEval.length() > 0)) {
				if (escapeQuote)
					xmlNode.setAttribute(sAttr, D2DollarReplace.getStringForDql(sToEval, useForEval));
				else {
					xmlNode.setAttribute(sAttr, D2DollarReplace.getString(sToEval, useForEval));
				}
			}
		}

		if (xmlNode.hasChildNodes()) {
			List<XmlNode> childs = xmlNode.getChildNodes();
			for (int i = 0; i < childs.size(); i++) {
				evaluateDialog(childs.get(i), sAttr, useForEval, escapeQuote);
			}
		}
	}

	/**
	 * Post-order: children are updated first so a parent sees their new values. Example with sVal
	 * "x": children carrying x and X give the parent x, since the match ignores case; if one child
	 * lacks the attribute the parent is left unchanged. Nodes without children are never set.
	 */
	public static void updateParentsNodeDialog(XmlNode xmlNode, String sAttr, String sVal) {
		if (xmlNode.hasChildNodes()) {
			List<XmlNode> childs = xmlNode.getChildNodes();
			for (int i = 0; i < childs.size(); i++) {
				updateParentsNodeDialog(childs.get(i), sAttr, sVal);
			}

			// The parent takes the value only when every child already carries it
			boolean bUpdate = true;
			for (int i = 0; (i < childs.size()) && (bUpdate); i++) {
				XmlNode child = childs.get(i);
				if (child.hasAttribute(sAttr)) {
					String sChildVal = child.getStringAttribute(sAttr);
					if (!sVal.equalsIgnoreCase(sChildVal))
						bUpdate = false;
				} else {
					bUpdate = false;
				}
			}

			if (bUpdate) {
				xmlNode.setAttribute(sAttr, sVal);
			}
		}
	}

	/**
	 * Pre-order depth-first search returning the first node whose attribute equals sValue exactly,
	 * case-sensitive, unlike updateDialog. A null root, no match or any exception gives null.
	 */
	public static XmlNode getMatchingXmlNode(XmlNode nodeXML, String sAttribute, String sValue) {
		try {
			if (nodeXML == null) {
				return null;
			}

			if ((nodeXML.hasAttribute(sAttribute))
					&& (sValue.equals(nodeXML.getStringAttribute(sAttribute)))) {
				return nodeXML;
			}

			if (!nodeXML.hasChildNodes()) {
				return null;
			}

			List<XmlNode> childs = nodeXML.getChildNodes();

			for (int i = 0; (childs != null) && (i < childs.size()); i++) {
				XmlNode nodeRecursive = getMatchingXmlNode(childs.get(i), sAttribute, sValue);
				if (nodeRecursive != null) {
					return nodeRecursive;
				}
			}

			return null;
		} catch (Exception e) {
			LOG.error("{}", e);
		}
		return null;
	}

	@Override
	public String getAliasTypeForPerformer(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return D2WorkflowAliasValue.INPUT_TYPE_SINGLE;
		} catch (SAXException e) {
			LOG.error("{}", e);
			return D2WorkflowAliasValue.INPUT_TYPE_SINGLE;
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		if (performer != null) {
			return getAliasValueInputTypeForControlName(performer.getName());
		}

		return D2WorkflowAliasValue.INPUT_TYPE_SINGLE;
	}

	@Override
	public String getPerformerAliasLabel(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return sPerformer;
		} catch (SAXException e) {
			LOG.error("{}", e);
			return sPerformer;
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		if (performer != null) {

			try {
				Locale sessionLocale = DfSessionUtil.getLocale(getSession());
				String sAttrName = "label_" + sessionLocale.getLanguage();
				if (performer.hasAttribute(sAttrName)) {
					return performer.getStringAttribute(sAttrName);
				}

				return sPerformer;
			} catch (DfException de) {
			}
			return sPerformer;
		}

		return sPerformer;
	}

	@Override
	public boolean hasPerformerConfig(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return false;
		} catch (SAXException e) {
			LOG.error("{}", e);
			return false;
		}

		if (sPerformer == null) {
			return false;
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		return performer != null;
	}

	@Override
	public int getPerformerRequiredValuesCountMin(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return 0;
		} catch (SAXException e) {
			LOG.error("{}", e);
			return 0;
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		if ((performer != null) && (performer.hasAttribute("required_values_count_min"))) {
			return performer.getIntAttribute("required_values_count_min", 0);
		}

		return 0;
	}

	@Override
	public boolean isValidateDatesEnabled() {
		boolean result = false;

		try {
			XmlNode dialog = getXmlForDialog();
			if (dialog != null) {
				result = dialog.getBooleanAttribute("validate_dates", false);
			}

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int getPerformerRequiredValuesCountMax(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return 0;
		} catch (SAXException e) {
			LOG.error("{}", e);
			return 0;
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		if ((performer != null) && (performer.hasAttribute("required_values_count_max"))) {
			return performer.getIntAttribute("required_values_count_max", 0);
		}

		return 0;
	}

	@Override
	public String getLinkedAttribute(String sPerformer) {
		XmlNode xmlConfigDialog = null;
		try {
			xmlConfigDialog = getXmlForDialog();
		} catch (DfException e) {
			LOG.error("{}", e);
			return "";
		} catch (SAXException e) {
			LOG.error("{}", e);
			return "";
		}

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);
		if ((performer != null) && (performer.hasAttribute("linked_attribute"))) {
			return performer.getStringAttribute("linked_attribute", "");
		}

		return "";
	}

	/**
	 * Only element names starting with list give the list type; text, memo, names starting with
	 * combo and every other name give single. Example: listbox gives list, combobox gives single.
	 */
	public static String getAliasValueInputTypeForControlName(String sControlName) {
		if ((sControlName.equals("text")) || (sControlName.equals("memo"))
				|| (sControlName.startsWith("combo"))) {
			return D2WorkflowAliasValue.INPUT_TYPE_SINGLE;
		}

		if (sControlName.startsWith("list")) {
			return D2WorkflowAliasValue.INPUT_TYPE_LIST;
		}

		return D2WorkflowAliasValue.INPUT_TYPE_SINGLE;
	}

	/**
	 * Builds the default performer value from the control's value attribute: commas become the ¬
	 * separator, dollar DQL, alias and value items and $USER are resolved, empty and unresolved
	 * entries are removed. Returns null when the control or its value attribute is missing; XML
	 * errors propagate.
	 */
	@Override
	public D2WorkflowAliasValue getDefaultAliasValueForPerformer(String sPerformer, IDfPersistentObject perObj)
			throws DfException, SAXException {
		XmlNode xmlConfigDialog = getXmlForDialog();

		XmlNode performer = getMatchingXmlNode(xmlConfigDialog, "id", sPerformer);

		if ((performer != null) && (performer.hasAttribute("value"))) {
			String sTypeInput = getAliasValueInputTypeForControlName(performer.getName());
			String sValue = performer.getStringAttribute("value");

			// Re-join the comma separated parts with "¬", keeping commas that sit inside parentheses
			List<String> listCommaSep = StringUtil.split(sValue, ",");
			String sNewValue = "";

			for (int i = 0; i < listCommaSep.size(); i++) {
				String append = listCommaSep.get(i);

				// Counts unmatched opening parentheses in the text built so far; while inside
				// parentheses the comma is restored. Example: "a,f(x,y),b" splits to a, f(x, y), b
				// and rejoins as "a¬f(x,y)¬b".
				int opened = StringUtils.countMatches(sNewValue, "(") - StringUtils.countMatches(sNewValue, ")");

				String sep = "¬";
				if (opened > 0) {
					sep = ",";
				}

				if (sNewValue.length() > 0) {
					sNewValue = sNewValue + sep;
				}

				sNewValue = sNewValue + append;
			}

			if (sNewValue.length() >= 0) {
				sValue = sNewValue;
			}

			// Expansions use ¬ between values so multi-valued results stay separable; $USER is the
			// user of perObj's session.
			sValue = DfUtilEx.replaceDollarDqlValue(sValue, perObj, getSession(), "¬", "");

			sValue = DfUtilEx.replaceDollarAlias(sValue, getSession(), false);

			sValue = D2Util.replaceDollarValue(sValue, perObj, "¬");

			sValue = StringUtil.replaceAll(sValue, "$USER", perObj.getSession().getUser(null).getUserName());

			// Collapses runs of separators and strips one at each end. Example: "¬¬a¬¬¬b¬" becomes
			// "¬a¬b¬" and then "a¬b".
			while (sValue.indexOf("¬¬") >= 0) {
				sValue = StringUtil.replaceAll(sValue, "¬¬", "¬");
			}

			if (sValue.startsWith("¬")) {
				sValue = sValue.substring(1);
			}

			if (sValue.endsWith("¬")) {
				if (sValue.length() > 1)
					sValue = sValue.substring(0, sValue.length() - 1);
				else {
					sValue = "";
				}
			}

			// Splits the cleaned text and keeps each distinct entry that is not blank and does not
			// still start with $, which marks an item left unresolved.
			List<String> listToClean = StringUtil.split(sValue, "¬");

			List<String> listUsers = new ArrayList();
			String sUsers = "";
			for (int i = 0; i < listToClean.size(); i++) {
				String sUser = listToClean.get(i);
				if ((!listUsers.contains(sUser)) && (!sUser.startsWith("$"))
						&& (!sUser.trim().isEmpty())) {
					listUsers.add(sUser);
					if (sUsers.length() > 0) {
						sUsers = sUsers + "¬";
					}

					sUsers = sUsers + sUser;
				}
			}

			D2WorkflowAliasValue aliasValue = null;
			// Single input yields the ¬-joined names, or null when none remain; list input expands
			// groups in the kept names into user names through DfUserUtil.
			if (D2WorkflowAliasValue.INPUT_TYPE_SINGLE.equals(sTypeInput)) {
				aliasValue = new D2WorkflowAliasValue(sPerformer, sUsers.trim().isEmpty() ? null : sUsers, sTypeInput);
			} else {
				if (D2WorkflowAliasValue.INPUT_TYPE_LIST.equals(sTypeInput)) {
					Collection<String> cUsers = DfUserUtil.computeUserNamesInGroups(getSession(), listUsers);
					aliasValue = new D2WorkflowAliasValue(sPerformer, cUsers, sTypeInput);
				}
			}

			return aliasValue;
		}

		return null;
	}

	public static void updateInboxTaskLabels(IDfSession session, D2InboxManager inbox) throws DfException {
		// Defaults: skip computed regular tasks and process every inbox entry.
		updateInboxTaskLabels(session, inbox, true, null);
	}

	/**
	 * Recomputes the subject and priority of one queue item from the config of its workflow's
	 * tracker, then falls back to the task name when the subject is still empty. Any exception,
	 * including a missing workflow, is logged at trace level only and the item keeps its earlier
	 * values.
	 */
	public static void updateSingleTaskLabel(IDfQueueItem queueItem, ID2Workitem workitem) {
		try {
			IDfWorkflow workflow = (IDfWorkflow) queueItem.getSession()
					.getObject(workitem.getWorkflowId());
			if (workflow == null) {
				return;
			}

			ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);

			if (tracker != null) {
				ID2WorkflowConfig config = tracker.getWorkflowConfig();
				if (config != null) {
					List<IDfSysObject> sysObjects = null;
					String sActivity = workitem.getActivity().getObjectName();
					// A null object list makes the evaluation read the workitem's packaged
					// objects.
					String sSubject = config.getEvalLabelForActivity(workitem, sActivity,
							"task_subject", sysObjects);
					if ((sSubject != null) && (sSubject.length() > 0)) {
						queueItem.setString("task_subject", sSubject);
					}

					// A task_priority of 0 or none keeps the item's current priority.
					int priority = config.getPriorityOverrideForActivity(sActivity, queueItem.getPriority());
					queueItem.setInt("priority", priority);

					queueItem.save();
				}
			}

			if ((queueItem != null) && (queueItem.getTaskSubject().length() == 0)) {
				queueItem.setString("task_subject", queueItem.getTaskName());
				queueItem.save();
			}

		} catch (Exception e) {
			LOG.trace("Cannot update single task label : {}", e);
		}
	}

	/**
	 * Walks the inbox and, for non-computed or group tasks in the ids filter, links the queue item
	 * to the folder named by the activity's task_category. A null or empty ids list selects every
	 * entry. Finished pseudo tasks are closed and removed instead, and every processed item is
	 * refreshed in the inbox.
	 */
	public static void updateInboxTaskFolders(IDfSession session, D2InboxManager inbox, boolean excludeComputed,
			List<String> ids) throws DfException {
		StopWatch stopWatch = new StopWatch(true);
		LOG.debug("D2WorkflowConfig::updateInboxTaskFolders start for {} items time: {}",
				new Object[] { Integer.valueOf(inbox.getCount()), stopWatch });
		for (int i = 0; i < inbox.getCount(); i++) {
			ID2Workitem workitem = null;
			IDfQueueItem queueItem = null;
			if ((ids == null) || (ids.size() <= 0)
					|| (ids.contains(inbox.getId(i).getId()))) {
				// Computed regular tasks need no folder update; group tasks are handled even when
				// computed.
				if ((excludeComputed) && (inbox.isComputed(i)) && (!inbox.isGroupTask(i))) {
					LOG.debug(
							" D2WorkflowConfig::updateInboxTaskFolders taskId : {} is a regularTask and computed"
									+ inbox.getId(i), new Object[0]);

					continue;
				}

				queueItem = (IDfQueueItem) session.getObject(inbox.getId(i));
				workitem = D2Workitem.getInstance(queueItem);
				// The pseudo-task check applies only to non-group tasks; the braceless if governs
				// the whole try and its catch.
				if (!inbox.isGroupTask(i))
					try {
						// Finished pseudo tasks are closed and dropped from the inbox
						if ((queueItem != null) && (!queueItem.getRouterId().isNull())
								&& (queueItem.getRouterId().isObjectId()) && (workitem != null)
								&& (workitem.isPseudo()) && (workitem.getWorkitem().getRuntimeState() >= 2))
						{
							queueItem.setString("task_state", "finished");
							queueItem.setString("dequeued_by", session.getLoginUserName());
							queueItem.setTime("dequeued_date", new DfTime());
							queueItem.save();

							inbox.remove(queueItem.getStamp());
							// After the removal the following entries move down one index, so
							// decrementing keeps the loop from skipping the entry now at this
							// position.
							i--;

							continue;
						}
					} catch (DfException e) {
						LOG.error(
								" D2WorkflowConfig::updateInboxTaskFolders Error while Fetching Queue Item for taskId : "
										+ inbox.getId(i),
								e);

						// Entries whose workitem could not be built are closed and removed; in
						// every error case the loop moves on to the next entry.
						if (workitem == null) {
							LOG.error("D2WorkflowConfig::updateInboxTaskFolders no workitem for task Id : {} remove it",
									inbox.getId(i));

							if (queueItem != null) {
								queueItem.setString("task_state", "finished");
								queueItem.setString("dequeued_by", session.getLoginUserName());
								queueItem.setTime("dequeued_date", new DfTime());
								queueItem.save();

								inbox.remove(queueItem.getStamp());
								i--;
							}
						}

						continue;
					}

				try {
					LOG.debug(
							"D2WorkflowConfig::updateInboxTaskFolders checking the taskfolder relation for index {} {}",
							new Object[] { Integer.valueOf(i), stopWatch });
					if ((queueItem != null) && (!queueItem.getRouterId().isNull())
							&& (queueItem.getRouterId().isObjectId()) && (workitem != null)) {
						IDfWorkflow workflow = (IDfWorkflow) session.getObject(workitem.getWorkflowId());

						ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
						LOG.debug("D2WorkflowConfig::updateInboxTaskFolders after getTracker {}", stopWatch);

						if (tracker != null) {
							ID2WorkflowConfig config = tracker.getWorkflowConfig();
							if (config != null) {
								LOG.debug("D2WorkflowConfig::updateInboxTaskFolders found config: {}", stopWatch);

								boolean queueItemNeedSave = false;

								// Only activities with a category for the session language get
								// folder work; hasSubject is passed as true so updateTaskFolder
								// does not set the computed flag here.
								if (isActivityHasCategory(workitem.getActivity().getObjectName(),
										"task_category", session, config)) {
									queueItemNeedSave = true;
									List<IDfSysObject> sysObjects = null;
									try {
										sysObjects = workitem.getPackagedSysObjects();
									} catch (DfException de) {
										LOG.error("{}", de);
									}

									LOG.debug("D2WorkflowConfig:: UpdateTaskFolder  category check {}", stopWatch);
									String sCategory = updateTaskFolder(session, tracker, workitem, queueItem, config,
											sysObjects, excludeComputed, true);
									LOG.debug(
											"D2WorkflowConfig:: UpdateTaskFolder category : {} assigned for task {}",
											sCategory, stopWatch);
								}

								if (queueItemNeedSave) {
									queueItem.save();
								}
							}
						}
					}

					LOG.debug("D2WorkflowConfig::updateInboxTaskFolders before TaskFolderInbox update {}",
							stopWatch);
					// The inbox entry is refreshed even when nothing was saved for this item.
					inbox.update(queueItem);
					LOG.debug("D2WorkflowConfig::updateInboxTaskFolders after TaskFolderInbox update {}", stopWatch);
				} catch (DfException de) {
					LOG.error("D2WorkflowConfig::updateInboxTaskFolders exception {} {}",
							new Object[] { de, stopWatch });
				}
			}
		}

		LOG.debug("D2WorkflowConfig::updateInboxTaskFolders complete time: {}", stopWatch);
	}

	public static void updateInboxTaskLabels(IDfSession session, D2InboxManager inbox, boolean excludeComputed,
			List<String> ids) throws DfException {
		updateInboxTaskLabels(session, inbox, excludeComputed, ids, false);
	}

	/**
	 * For each selected inbox entry, closes finished pseudo tasks or evaluates subject, priority,
	 * category folder and reject follow-up flag from the tracker's config, marking items computed
	 * when the subject need not be recomputed. Group tasks and personal tasks take separate
	 * branches. A finally block saves any pending change with a retry on concurrent modification.
	 */
	public static void updateInboxTaskLabels(IDfSession session, D2InboxManager inbox, boolean excludeComputed,
			List<String> ids, boolean quickLoad) throws DfException {
		StopWatch stopWatch = new StopWatch(true);
		LOG.debug("D2WorkflowConfig::updateInboxTaskLabels start for {} items time: {}",
				new Object[] { Integer.valueOf(inbox.getCount()), stopWatch });
		for (int i = 0; i < inbox.getCount(); i++) {
			ID2Workitem workitem = null;
			IDfQueueItem queueItem = null;
			boolean isMarkedComputed = false;
			if ((ids == null) || (ids.size() <= 0)
					|| (ids.contains(inbox.getId(i).getId()))) {
				// With quickLoad, computed group tasks are skipped too; otherwise they go on to
				// the per-activity alwaysCompute check below.
				if ((excludeComputed) && (inbox.isComputed(i)) && ((quickLoad) || (!inbox.isGroupTask(i)))) {
					LOG.debug(
							" D2WorkflowConfig::updateInboxTaskLabels taskId : {} is a regularTask and computed"
									+ inbox.getId(i), new Object[0]);

					continue;
				}

				try {
					queueItem = (IDfQueueItem) session.getObject(inbox.getId(i));
					// Only items whose router id is a real object id have a workitem; other items
					// reach only the subject fallback below.
					if ((queueItem != null) && (!queueItem.getRouterId().isNull())
							&& (queueItem.getRouterId().isObjectId())) {
						workitem = D2Workitem.getInstance(queueItem);
						// Finished pseudo tasks are closed and dropped from the inbox
						if ((workitem != null) &&
								(workitem.isPseudo()) &&
								(workitem.getWorkitem().getRuntimeState() >= 2))
						{
							queueItem.setString("task_state", "finished");
							queueItem.setString("dequeued_by", session.getLoginUserName());
							queueItem.setTime("dequeued_date", new DfTime());
							queueItem.save();

							inbox.remove(queueItem.getStamp());
							i--;

							continue;
						}
					}
				} catch (DfException e) {
					LOG.error(
							" D2WorkflowConfig::updateInboxTaskLabels Error while Fetching Queue Item for taskId : "
									+ inbox.getId(i),
							e);

					if (workitem == null) {
						LOG.error("D2WorkflowConfig::updateInboxTaskLabels no workitem for task Id : {} remove it",
								inbox.getId(i));

						if (queueItem != null) {
							queueItem.setString("task_state", "finished");
							queueItem.setString("dequeued_by", session.getLoginUserName());
							queueItem.setTime("dequeued_date", new DfTime());
							queueItem.save();

							inbox.remove(queueItem.getStamp());
							i--;
						}
					}

					continue;
				}

				// Because the finally block also runs after the continue statements inside this
				// try, the save-retry loop runs for every item that gets this far.
				boolean success = false;
				try {
					LOG.debug(
							"D2WorkflowConfig::updateInboxTaskLabels need to update label for index {} {}",
							new Object[] { Integer.valueOf(i), stopWatch });
					if ((queueItem != null) && (!queueItem.getRouterId().isNull())
							&& (queueItem.getRouterId().isObjectId()) && (workitem != null))
					{
						// A computed group task is recomputed only while its activity is unknown
						// to the cache or cached as needing it.
						if ((excludeComputed) && (inbox.isComputed(i)) && (isGroupTask(queueItem, session))) {
							String activityId = workitem.getWorkitem().getActDefId().toString();
							if (!alwaysCompute(activityId)) {
								LOG.debug(
										" D2WorkflowConfig::updateInboxTaskLabels taskId : {} is a groupTask but no category"
												+ queueItem.getObjectId(), new Object[0]);

								continue;
							}
						}

						IDfWorkflow workflow = (IDfWorkflow) session.getObject(workitem.getWorkflowId());

						ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
						LOG.debug("D2WorkflowConfig::updateInboxTaskLabels after getTracker {}", stopWatch);

						if (tracker != null) {
							ID2WorkflowConfig config = tracker.getWorkflowConfig();
							if (config != null) {
								LOG.debug("D2WorkflowConfig::updateInboxTaskLabels found config: {}",
										stopWatch);

								List<IDfSysObject> sysObjects = null;
								IDfActivity activity = workitem.getActivity();
								String sActivity = activity.getObjectName();
								String sActivityId = activity.getObjectId().getId();
								if (isGroupTask(queueItem, session)) {
									boolean needAlwaysCompute = false;

									String taskLabel = queueItem.getString("task_subject");

									boolean queueItemNeedSave = false;
									// The subject is recomputed when the item is not computed, the
									// label is empty, or it still holds a $ from an unresolved
									// item.
									if ((!inbox.isComputed(i)) || (taskLabel.length() == 0)
											|| (taskLabel.contains("$"))) {
										queueItemNeedSave = true;
										try {
											sysObjects = workitem.getPackagedSysObjects();
										} catch (DfException de) {
											LOG.error("{}", de);
										}

										String sSubject = config.getEvalLabelForActivity(sActivity,
												"task_subject", sysObjects);
										if ((sSubject != null) && (sSubject.length() > 0)) {
											queueItem.setString("task_subject", sSubject);
										}

										// The computed mark is set under quickLoad or when
										// canGroupTaskBeSetAsComputed finds the subject the same
										// for every locale and free of user- and time-dependent
										// items.
										if ((quickLoad) || (canGroupTaskBeSetAsComputed(session, config, sActivity)))
											queueItem.setString(D2InboxManager.ATTR_COMPUTED,
													D2InboxManager.ATTR_COMPUTED_VALUE);

										int priority = config.getPriorityOverrideForActivity(sActivity,
												queueItem.getPriority());
										queueItem.setInt("priority", priority);
									}

									// A category makes the activity always recomputed, because the
									// folder link belongs to the current user and must be made for
									// each user who loads the task.
									if (isActivityHasCategory(workitem.getActivity().getObjectName(),
											"task_category", session, config)) {
										needAlwaysCompute = true;
										queueItemNeedSave = true;
										if (sysObjects == null) {
											try {
												sysObjects = workitem.getPackagedSysObjects();
											} catch (DfException de) {
												LOG.error("{}", de);
											}
										}

										updateTaskFolder(session, tracker, workitem, queueItem, config, sysObjects,
												excludeComputed, true);
									}
									if (queueItemNeedSave) {
										queueItem.save();
									}
									// Reject activities also force recomputation; the
									// instruction_page flag 2 is set only when the tracker reports
									// this activity as a rejected follow-up.
									List<String> rejectedFollowup = config.getRejectActivitiesForActivity(sActivity);
									if (rejectedFollowup.size() > 0) {
										needAlwaysCompute = true;
									}

									if ((rejectedFollowup.size() > 0)
											&& (tracker
											.isRejectedActivityFollowup((IDfProcess) session.getObject(workflow
													.getProcessId()), sActivity, rejectedFollowup))) {
										int value = queueItem.getInt("instruction_page");
										queueItem.setInt("instruction_page", DfQueueItemEx.forceFlagOn(value, 2));

										queueItem.save();
									}

									// Caches the decision under the activity's object id for later
									// alwaysCompute checks.
									addCachedIsDynamicActivityId(sActivityId, needAlwaysCompute);

								} else {
									// Personal task: only the first package component is loaded as
									// the evaluation object; with no package the list stays null
									// and the label evaluation falls back to the workitem's
									// packaged objects. The collection is closed in every case.
									IDfWorkitem workItem = workitem.getWorkitem();
									IDfCollection packages = workItem.getPackages("r_component_id");
									IDfId idObj = null;
									try {
										if (packages.next()) {
											idObj = packages.getId("r_component_id");
											if (idObj != null) {
												sysObjects = new ArrayList();
												IDfSysObject obj = (IDfSysObject) session.getObject(idObj);

												sysObjects.add(obj);
											}
										}

									} catch (DfException e) {
										LOG.error(
												"D2WorkflowConfig::updateInboxTaskLabels failed to get sysObject {}",
												e);
									} finally {
										packages.close();
									}

									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after get sysObject {}",
											stopWatch);

									String sSubject = config.getEvalLabelForActivity(workitem, sActivity,
											"task_subject", sysObjects);
									boolean hasSubject = (sSubject != null) && (sSubject.length() > 0);
									if (hasSubject) {
										queueItem.setString("task_subject", sSubject);
									}

									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after set subject {}",
											stopWatch);

									// Unlike the group-task test, $USER, $TODAY and $NOW do not
									// prevent the computed mark; an acquired task or quickLoad is
									// marked computed regardless.
									if ((quickLoad)
											|| (queueItem.getString("task_state").equals("acquired"))
											|| (canSubjectBeSetAsComputed(session, config, sActivity))) {
										queueItem.setString(D2InboxManager.ATTR_COMPUTED,
												D2InboxManager.ATTR_COMPUTED_VALUE);

										isMarkedComputed = true;
									}

									int priority = config.getPriorityOverrideForActivity(sActivity,
											queueItem.getPriority());
									queueItem.setInt("priority", priority);

									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after set priority {}",
											stopWatch);

									// hasSubject tells updateTaskFolder whether the category alone
									// should set the computed mark.
									updateTaskFolder(session, tracker, workitem, queueItem, config, sysObjects,
											excludeComputed, hasSubject);
									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after update task folder {}",
											stopWatch);

									queueItem.save();
									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after save {}",
											stopWatch);

									IDfProcess process = (IDfProcess) session.getObject(workflow.getProcessId());

									List<String> rejectedFollowup = config.getRejectActivitiesForActivity(sActivity);
									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after get rejected {}",
											stopWatch);

									// Here the follow-up check runs even when the reject list is
									// empty.
									if (tracker.isRejectedActivityFollowup(process, sActivity, rejectedFollowup)) {
										int value = queueItem.getInt("instruction_page");
										queueItem.setInt("instruction_page", DfQueueItemEx.forceFlagOn(value, 2));

										queueItem.save();
									}

									LOG.debug(
											"D2WorkflowConfig::updateInboxTaskLabels after reject update {}",
											stopWatch);
								}
							}
						}
					}

					// Items still without a subject show their task name.
					if ((queueItem != null) && (queueItem.getTaskSubject().length() == 0)) {
						queueItem.setString("task_subject", queueItem.getTaskName());
						queueItem.save();
					}

					inbox.update(queueItem);
					LOG.debug("D2WorkflowConfig::updateInboxTaskLabels after inbox update {}", stopWatch);
				} catch (DfException de) {
					LOG.error("D2WorkflowConfig::updateInboxTaskLabels exception {} {}",
							new Object[] { de, stopWatch });
				} finally {
					// Saves pending changes, retrying when another session modified the item concurrently
					for (int iRetry2 = 1; (iRetry2 <= 5) && (!success); iRetry2++) {
						// success is set before the attempt so an error other than the two
						// concurrency codes leaves it true and ends the loop without a retry or a
						// log entry.
						try {
							success = true;
							if (iRetry2 > 1) {
								LOG.debug(
										"D2WorkflowConfig::updateInboxTaskLabels Success after retry for task id : {}",
										queueItem.getObjectId());
							}

							// Any dirty item gets the computed mark unless it was already set
							// above, so changes left by an interrupted update are saved as
							// computed.
							if ((queueItem != null) && (queueItem.isDirty())) {
								if (!isMarkedComputed)
									queueItem.setString(D2InboxManager.ATTR_COMPUTED,
											D2InboxManager.ATTR_COMPUTED_VALUE);
								LOG.debug(
										"D2WorkflowConfig::updateInboxTaskLabels saving group task id : {} in finally block",
										queueItem.getObjectId());

								queueItem.save();
							}
						} catch (DfException de) {
							// Only version-mismatch and cannot-save errors are retried: the item
							// is refetched and saved again, up to 5 attempts; after the 5th
							// failure an error is logged and the loop ends.
							if ((de.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") == -1)
									&& (de.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") == -1)) {
								continue;
							}

							success = false;
							if (iRetry2 < 5) {
								LOG.debug(
										"D2WorkflowConfig::updateInboxTaskLabels Concurrent access problem detected during save. Retry number {}",
										new Integer(iRetry2));
								try {
									queueItem.fetch(null);
								} catch (DfException e) {
									LOG.error(
											"D2WorkflowConfig::updateInboxTaskLabels Error during fetch: {}",
											e);
								}

							} else {
								LOG.error(
										"D2WorkflowConfig::updateInboxTaskLabels Concurrent access problem detected during save. Max number of attempts reached. Save failed for task id : ",
										queueItem.getObjectId());
							}
						}
					}
				}
			}
		}

		LOG.debug("D2WorkflowConfig::updateInboxTaskLabels complete time: {}", stopWatch);
	}

	/**
	 * Returns false when any two non-empty task_subject_<locale> values differ across the
	 * repository's dd_locales, or one holds an auto-locale dico item, $USER, $TODAY or $NOW.
	 * Example: task_subject_en "Approve" and task_subject_fr "Approuver" give false. A missing
	 * activity node or any DfException gives true.
	 */
	private static boolean canGroupTaskBeSetAsComputed(IDfSession session, ID2WorkflowConfig config, String sActivity) {
		XmlNode activityNode = null;
		try {
			activityNode = config.getActivityNodeByName(sActivity);
		} catch (Exception e) {
		}
		if (activityNode == null) {
			return true;
		}

		try {
			IDfTypedObject docbaseConfig = session.getDocbaseConfig();
			int count = docbaseConfig.getValueCount("dd_locales");

			// The subject is computable once only if it is identical for every locale and user/time independent
			String sEvalRef = null;
			for (int j = 0; j < count; j++) {
				String sCodeLang = docbaseConfig.getRepeatingString("dd_locales", j);
				String sEval = activityNode.getStringAttribute("task_subject_" + sCodeLang);
				if ((sEval != null) && (sEval.length() != 0)) {
					if (sEvalRef == null) {
						sEvalRef = sEval;
					}

					if ((!sEval.equals(sEvalRef))
							|| (hasDollarDicoWithAutoLocale(sEval))
							|| (sEval.contains("$USER")) || (sEval.contains("$TODAY"))
							|| (sEval.contains("$NOW"))) {
						return false;
					}
				}
			}

			return true;
		} catch (DfException e) {
		}
		return true;
	}

	/**
	 * Same locale comparison as canGroupTaskBeSetAsComputed but without the $USER, $TODAY and $NOW
	 * checks, so a user- or time-dependent subject still counts as computable for personal tasks.
	 */
	private static boolean canSubjectBeSetAsComputed(IDfSession session, ID2WorkflowConfig config, String sActivity) {
		XmlNode activityNode = null;
		try {
			activityNode = config.getActivityNodeByName(sActivity);
		} catch (Exception e) {
		}
		if (activityNode == null) {
			return true;
		}

		try {
			IDfTypedObject docbaseConfig = session.getDocbaseConfig();
			int count = docbaseConfig.getValueCount("dd_locales");

			String sEvalRef = null;
			for (int j = 0; j < count; j++) {
				String sCodeLang = docbaseConfig.getRepeatingString("dd_locales", j);
				String sEval = activityNode.getStringAttribute("task_subject_" + sCodeLang);
				if ((sEval != null) && (sEval.length() != 0)) {
					if (sEvalRef == null) {
						sEvalRef = sEval;
					}

					if ((!sEval.equals(sEvalRef)) || (hasDollarDicoWithAutoLocale(sEval))) {
						return false;
					}
				}
			}

			return true;
		} catch (DfException e) {
		}
		return true;
	}

	/**
	 * Returns true when any $value(...) item has "auto" as its third dot-separated part. For
	 * example "$value(dico.alias.auto)" gives dico, alias, auto and returns true.
	 */
	private static boolean hasDollarDicoWithAutoLocale(String text) {
		if (text != null) {
			int posEnd;
			for (int posStart = text.indexOf("$value("); posStart != -1; posStart = text.indexOf("$value(",
					posEnd))
			{
				// Looks for the closing parenthesis of this item; nested parentheses are not
				// tracked, so the first ) ends it.
				posEnd = text.indexOf(')', posStart);

				if (posEnd != -1) {
					// DOLLAR_VALUE_LENGTH skips the $value( prefix, leaving the inner dotted text.
					String element = text.substring(posStart + DfUtilEx.DOLLAR_VALUE_LENGTH, posEnd);

					List<String> splitElement = StringUtil.split(element, '.');

					// Third part of $value(dico.alias.locale) is the locale
					String aliasLocale = splitElement.size() > 2 ? splitElement.get(2) : null;

					if ((aliasLocale != null) && (aliasLocale.equals("auto"))) {
						return true;
					}

					// The next search starts at the closing parenthesis of this item.
					continue;
				}

				// With no closing parenthesis the search resumes one character later. Example:
				// "$value(dico.alias" finds no ), so posStart becomes 1, the next search from
				// index 1 finds nothing and false is returned.
				posStart++;
				posEnd = posStart;
			}
		}

		return false;
	}

	/**
	 * Removes D2_TASK_AUTO_FOLDER relations owned by a user: null means the login user, "" means
	 * every relation, otherwise relations whose description is empty or equals the name. Each
	 * removal is saved on its own and failures are ignored; the final fetch reloads the item after
	 * these saves.
	 */
	private static void cleanAllAutoFolderTaskRelation(IDfSession session, IDfQueueItem queueItem, String userName)
			throws DfException {
		IDfCollection col2 = null;
		try {
			col2 = queueItem.getChildRelatives("D2_TASK_AUTO_FOLDER");
			while (col2.next()) {
				String description = col2.getString(DfDocbaseConstants.DESCRIPTION);
				boolean isOwnedbyCurrentUser = false;
				if (userName == null) {
					userName = session.getLoginUserName();
				}

				if (userName.length() == 0) {
					isOwnedbyCurrentUser = true;
				} else {
					isOwnedbyCurrentUser = (description.length() == 0) || (description.equals(userName));
				}

				if (isOwnedbyCurrentUser) {
					try {
						queueItem.removeChildRelative("D2_TASK_AUTO_FOLDER",
								col2.getId(DfDocbaseConstants.CHILD_ID), null);
						queueItem.save();
					} catch (DfException e) {
					}
				}
			}

		} finally {
			if (col2 != null) {
				col2.close();
			}
		}

		queueItem.fetch(null);
	}

	/**
	 * Evaluates the activity's task_category and links the queue item to that task folder for the
	 * login user, whose name is stored as the relation description. When excludeComputed is false,
	 * the user's old links are cleared first so a changed category does not leave a stale folder.
	 * Returns the evaluated category, possibly "".
	 */
	private static String updateTaskFolder(IDfSession session, ID2cWorkflowTracker tracker, ID2Workitem workitem,
			IDfQueueItem queueItem, ID2WorkflowConfig config, List<IDfSysObject> sysObjects, boolean excludeComputed,
			boolean hasSubject)
			throws DfException {
		String sCategory;
		if (!excludeComputed) {
			cleanAllAutoFolderTaskRelation(session, queueItem, null);
		}

		sCategory = config.getEvalLabelForActivity(workitem, workitem.getActivity().getObjectName(),
				"task_category", sysObjects);

		// $value(tracker.xxx) items are resolved against the workflow tracker
		if (sCategory.contains("$value(tracker.")) {
			// Example: "$value(tracker.owner)" becomes "$value(owner)" and is evaluated against
			// the tracker object.
			sCategory = sCategory.replace("$value(tracker.", "$value(");
			sCategory = D2DollarReplace.getString(sCategory, tracker);
		}

		LOG.debug(" sCategory " + sCategory, new Object[0]);
		if ((sCategory != null) && (sCategory.length() > 0)) {
			ID2cTaskFolder taskFolder = D2cTaskFolder.getTaskFolder(session, sCategory, true);

			boolean relationExists = false;
			IDfCollection col2 = null;
			try {
				col2 = queueItem.getChildRelatives("D2_TASK_AUTO_FOLDER");
				// Scans for a link to the same folder already owned by this user, or with no
				// owner, so the relation is not added twice.
				while (col2.next())
					try {
						IDfId objId = col2.getId(DfDocbaseConstants.CHILD_ID);
						String description = col2.getString(DfDocbaseConstants.DESCRIPTION);
						boolean isOwnedbyCurrentUser = (description.length() == 0)
						|| (description.equals(session.getLoginUserName()));
						if ((!isOwnedbyCurrentUser) ||
								(!objId.equals(taskFolder.getObjectId())))
							continue;
						relationExists = true;

						break;
					} catch (DfException e) {
					}

			} finally {
				if (col2 != null) {
					col2.close();
				}
			}

			if (!relationExists) {
				queueItem.addChildRelative("D2_TASK_AUTO_FOLDER", taskFolder.getObjectId(), null, false,
						session.getLoginUserName());
			}

			// Without a subject the category alone completes the computation, so the computed mark
			// is set here.
			if (!hasSubject) {
				queueItem.setString(D2InboxManager.ATTR_COMPUTED, D2InboxManager.ATTR_COMPUTED_VALUE);
			}
		}

		return sCategory;
	}

	/**
	 * Closes undeleted pseudo-task queue items whose router is not among the workflows matched by
	 * the subquery. userName null filters by the current user through the DQL USER keyword, ""
	 * matches every user, any other name is quoted with quotes escaped. Items are collected first
	 * and the collection closed before any update.
	 */
	public static void cleanOrphanPseudoTasks(IDfSession session, String userName) throws DfException {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select stamp from dm_queue where delete_flag=false ");
		if (userName == null) {
			dql.append(" and name=USER");
		} else if (userName.length() > 0) {
			dql.append(" and name='");
			dql.append(StringUtil.escapeQuote(userName));
			dql.append("'");
		}

		dql.append(
				" and item_id like '4a%' and router_id<>'0000000000000000' and task_type='D2_PSEUDO' and not router_id in (select r_object_id from dm_workflow where r_runtime_state<4)");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		List<IDfQueueItem> listQueueItems = new ArrayList();
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				if ((col.getId("stamp").isNull()) || (!col.getId("stamp").isObjectId()))
					continue;
				IDfPersistentObject perObj = session.getObject(col.getId("stamp"));
				if ((perObj instanceof IDfQueueItem)) {
					listQueueItems.add((IDfQueueItem) perObj);
				}
			}

		} finally {
			if (col != null) {
				col.close();
			}
		}

		// Each item is marked finished and deleted and loses its folder links for the same user
		// scope; an error on one item is logged and the rest continue.
		for (int i = 0; i < listQueueItems.size(); i++) {
			IDfQueueItem queueItem = listQueueItems.get(i);
			try {
				queueItem.setString("task_state", "finished");
				queueItem.setString("dequeued_by", session.getLoginUserName());
				queueItem.setTime("dequeued_date", new DfTime());
				queueItem.setBoolean("delete_flag", true);
				queueItem.save();

				cleanAllAutoFolderTaskRelation(session, queueItem, userName);
			} catch (DfException de) {
				LOG.error("{}", de);
			}
		}
	}

	public static void cleanAllOrphanPseudoTasks(IDfSession session) throws DfException {
		// The empty name removes the owner filter and clears every user's folder links.
		cleanOrphanPseudoTasks(session, "");
	}

	@Override
	public List<String> getCustomAliasNamesForActivity(String sActName) {
		// custom_alias_list holds ¬-separated alias names; an absent or empty value yields an
		// empty list.
		String sCustomAliases = getStringActivityConfigOption(sActName, "custom_alias_list", "");
		List<String> listCustomAliasNames = new ArrayList();
		if (sCustomAliases.length() > 0) {
			listCustomAliasNames = StringUtil.split(sCustomAliases, "¬");
		}

		return listCustomAliasNames;
	}

	@Override
	public String getRejectPropertyPageForActivity(String sActName) {
		return getStringActivityConfigOption(sActName, "property_page_reject", "");
	}

	@Override
	public String getForwardPropertyPageForActivity(String sActName) {
		return getStringActivityConfigOption(sActName, "property_page_forward", "");
	}

	@Override
	public List<String> getRejectActivitiesForActivity(String sActName) {
		String sRejectActivities = getStringActivityConfigOption(sActName, "reject_activities_list", "");
		List<String> listRejectActivities = new ArrayList();
		if (sRejectActivities.length() > 0) {
			listRejectActivities = StringUtil.split(sRejectActivities, "¬");
		}

		return listRejectActivities;
	}

	@Override
	public String getLabel(Locale locale) throws DfException {
		String result = null;

		try {
			String path = "workflow_label_" + locale.getLanguage();
			XmlNode labelNode = getXmlContent().getFirstXmlNode(path);
			if (labelNode != null) {
				result = labelNode.getValue();
			}

		} catch (Exception e) {
			LOG.error("{}", e);
		}

		return result;
	}

	@Override
	public String getNextTaskLabel(IDfProcess process, IDfActivity act, List<IDfSysObject> listSysObjects)
			throws DfException {
		String sName = act.getObjectName();
		String sLabel = "";

		sLabel = getEvalLabelForActivity(null, sName, "task_subject", listSysObjects);
		if (sLabel.length() > 0) {
			return sLabel;
		}

		List<String> nextManualTaskNames = D2WorkflowUtils.getNextForwardManualActivitiesNames(process, sName);

		for (int i = 0; i < nextManualTaskNames.size(); i++) {
			String sManualName = nextManualTaskNames.get(i);
			String sTmpLabel = getEvalLabelForActivity(null, sManualName, "task_subject", listSysObjects);
			if ((sTmpLabel != null) && (sTmpLabel.length() > 0)) {
				if (sLabel.length() > 0) {
					sLabel = sLabel + ",";
				}
				sLabel = sLabel + sTmpLabel;
			}
		}

		if (sLabel.length() > 0) {
			return sLabel;
		}

		if (sLabel.length() == 0) {
			sLabel = act.getTitle();
		}

		if ((sLabel == null) || (sLabel.length() == 0)) {
			sLabel = act.getSubject();
		}

		if ((sLabel == null) || (sLabel.length() == 0)) {
			sLabel = sName;
		}

		sLabel = StringEscapeUtils.escapeHtml(sLabel);

		return sLabel;
	}

	@Override
	public String getDialogHeight() {
		String result = null;
		try {
			XmlNode dialog = getXmlForDialog();
			if (dialog != null) {
				result = dialog.getStringAttribute("height");
			}

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public String getDialogWidth() {
		String result = null;
		try {
			XmlNode dialog = getXmlForDialog();
			if (dialog != null) {
				result = dialog.getStringAttribute("width");
			}

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public boolean fixConfig() throws DfException {
		boolean fixed = false;
		getXmlContent();

		IDfSession session = getSession();
		IDfProcess procObj = (IDfProcess) session.getObjectByQualification("dm_process where object_name='"
				+ StringUtil.escapeQuote(getAssociatedDmProcess()) + "'");

		int iNbAct = procObj.getActivityCount();

		for (int i = 0; i < iNbAct; i++) {
			IDfActivity act = (IDfActivity) session.getObject(procObj.getActivityDefId(i));
			String activityName = act.getObjectName();

			XmlNode nodeActivity = null;

			try {
				nodeActivity = getActivityNodeByName(activityName);
				if (nodeActivity == null) {
					nodeActivity = addActivityNode(activityName);
					fixed = true;
				}

			} catch (SAXException e) {
			}
			// A method attribute is dropped only on activities whose exec type is 0.
			if ((nodeActivity != null) && (act.getExecType() == 0)
					&& (nodeActivity.hasAttribute("method"))) {
				nodeActivity.removeAttribute("method");
				fixed = true;
			}
		}

		if (fixed) {
			// Serializes the edited cached document and stores it through setXmlContent, which
			// adds the XML declaration; save then persists the object.
			XmlNode xmlConfig = getXmlContent();
			try {
				setXmlContent(xmlConfig.toString());
			} catch (SAXException e) {
				LOG.error("{}", e);
			}

			save();
		}

		return fixed;
	}

	/**
	 * Finds the activity by its index in the process's r_act_name values; a name not found gives
	 * null.
	 */
	private IDfActivity getActivity(String activityName) throws DfException {
		IDfActivity result = null;
		IDfSession session = getSession();
		IDfProcess process = (IDfProcess) getSession()
				.getObjectByQualification("dm_process where object_name='"
						+ DfUtil.escapeQuotedString(getAssociatedDmProcess()) + "'");
		int actIndex = process.findString("r_act_name", activityName);
		if (actIndex >= 0) {
			result = (IDfActivity) session.getObject(process.getActivityDefId(actIndex));
		}

		return result;
	}

	@Override
	public boolean isSignOffRequired(String activityName) {
		boolean result = getActivityConfigOption(activityName, "signoff_required", false);
		if (!result) {
			try {
				IDfActivity activity = getActivity(activityName);
				if (activity != null) {
					result = activity.getSignoffRequired();
				}

			} catch (DfException e) {
			}
		}
		return result;
	}

	@Override
	public boolean isSignOffRequiredForForward(String activityName) {
		String sRequiredFor = getStringActivityConfigOption(activityName, "signoff_required_for", "all");
		if ((sRequiredFor == null) || (sRequiredFor.length() == 0)) {
			sRequiredFor = "all";
		}

		return (isSignOffRequired(activityName))
				&& ((sRequiredFor.equals("all")) || (sRequiredFor
						.equals("forward")));
	}

	@Override
	public boolean isSignOffRequiredForReject(String activityName) {
		String sRequiredFor = getStringActivityConfigOption(activityName, "signoff_required_for", "all");
		if ((sRequiredFor == null) || (sRequiredFor.length() == 0)) {
			sRequiredFor = "all";
		}

		return (isSignOffRequired(activityName))
				&& ((sRequiredFor.equals("all")) || (sRequiredFor.equals("reject")));
	}

	@Override
	public String getAuditInfoAddon(String activityName, IDfPersistentObject perObj) throws DfException {
		List<XmlNode> activityList = getXmlContent().getXPathNode("activity-list").getChildNodes();
		String auditInfoAddon = "";
		for (int i = 0; i < activityList.size(); i++) {
			XmlNode activityNode = activityList.get(i);
			if (!activityNode.getStringAttribute("value").equals(activityName))
				continue;
			if (activityNode.hasAttribute("audit_info_addon")) {
				auditInfoAddon = activityNode.getStringAttribute("audit_info_addon", "");

				break;
			}

			break;
		}

		if (auditInfoAddon.length() != 0) {
			auditInfoAddon = DfUtilEx.replaceDollarDqlValue(auditInfoAddon, perObj, perObj.getSession(), ",", "");

			auditInfoAddon = DfUtilEx.replaceDollarAlias(auditInfoAddon, perObj.getSession(), false);

			auditInfoAddon = D2Util.replaceDollarValue(auditInfoAddon, perObj, ",");
		}

		return auditInfoAddon;
	}

	@Override
	public boolean isSignOffRequiredEachDocument(String activityName) {
		return getActivityConfigOption(activityName, "signoff_each_document", false);
	}

	/**
	 * Aborts the workflow and, through its tracker, records the abort, audits each master document
	 * and moves the work documents to abort_target_state when configured. The result starts
	 * successful and gathers HTML-escaped errors from failed state-change tests or moves; the
	 * abort itself is not undone on such errors.
	 */
	public static ID2Return abortWorkflow(IDfWorkflow workflow, String eventSource) throws DfException {
		ID2Return result = new D2WorkflowReturn(true);
		String workflowName = workflow.getObjectName();
		ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
		ID2WorkflowConfig config = null;
		if (tracker != null) {
			config = tracker.getWorkflowConfig();
		}

		List<IDfSysObject> workDocs = new ArrayList();

		// Work documents are masters only, or all attachments when abort_apply_on_attachments is
		// set; an error leaves the list empty so no lifecycle move happens.
		try {
			if (tracker != null) {
				boolean includeAttachments = (config != null)
						&& config.getBooleanWorkflowConfigOption("abort_apply_on_attachments", false);
				workDocs = tracker.getAttachments(true, includeAttachments, null);
				if (!includeAttachments)
					LOG.debug("Abort considering masters...");
				else {
					LOG.debug("Abort considering all attachments...");
				}
			}

		} catch (DfException e) {
		}
		workflow.abort();

		if (tracker != null) {
			// The tracker is set to the aborted state and audited once; each master document gets
			// its own abort audit.
			tracker.setInt("tracker_state", ID2cWorkflowTracker.STATE_ABORTED);
			tracker.save();
			DfAuditTrailEx.create(tracker, "d2_workflow_aborted", workflowName, null, null, null, null, null,
					eventSource);
		}

		// Master documents are read after the abort, and only when a tracker exists.
		List<IDfSysObject> masterDocs = tracker != null ? tracker.getAttachmentMasters(null) : null;
		if (masterDocs != null) {
			for (int iDoc = 0; iDoc < masterDocs.size(); iDoc++) {
				IDfPersistentObject perObj = (IDfPersistentObject) masterDocs.get(iDoc);
				D2AuditConfig.apply(perObj, "d2_workflow_aborted", workflowName, null, null, null, null);
			}
		}

		if (config != null) {
			String abortState = config.getStringWorkflowConfigOption("abort_target_state", null);

			if (abortState != null)
				for (int iDoc = 0; iDoc < workDocs.size(); iDoc++) {
					IDfSysObject sysObject = workDocs.get(iDoc);

					D2LifecycleManager manager = new D2LifecycleManager(sysObject);

					// A document is moved only when it is not already in the target state and the
					// lifecycle has that state as a next state; the change conditions are tested
					// first and a failure skips the move.
					if ((manager != null) &&
							(!manager.isCurrentState(sysObject, abortState))
							&&
							(manager.hasNextState(sysObject, abortState))) {
						ID2Return testReturn = manager.testChangeStateConditions(sysObject, null,
								abortState, null, false);

						if ((testReturn != null) && (testReturn.isFailed())) {
							List<String> htmlSafeErrors = new LinkedList();
							for (Object error : testReturn.getAllErrors()) {
								htmlSafeErrors.add(StringEscapeUtils.escapeHtml(error.toString()));
							}

							result.addErrors(htmlSafeErrors);

						} else {
							ID2Return returnExec = manager.applyByMethod(sysObject, abortState,
									null, null, null);

							if ((returnExec != null) && (returnExec.isFailed())) {
								List<String> htmlSafeErrors = new LinkedList();
								for (Object error : returnExec.getAllErrors()) {
									htmlSafeErrors.add(StringEscapeUtils.escapeHtml(error.toString()));
								}

								result.addErrors(htmlSafeErrors);
							}
						}
					}
				}
		}

		return result;
	}

	@Override
	public List<D2WorkflowFollowUpNotification> getFollowUpTaskNodeListByActivityName(String activityName,
			List<String> locales)
			throws DfException {
		List<XmlNode> followUpNodes = null;

		List<D2WorkflowFollowUpNotification> notifications = new ArrayList();

		try {
			XmlNode activityNode = getActivityNodeByName(activityName);
			if (activityNode == null) {
				return notifications;
			}
			followUpNodes = activityNode.getChildNodes();
		} catch (SAXException e) {
			return notifications;
		}

		if (followUpNodes == null) {
			return notifications;
		}

		for (XmlNode xmlNode : followUpNodes) {
			if (!xmlNode.getName().equals("follow-up"))
				continue;
			D2WorkflowFollowUpNotification wfun = new D2WorkflowFollowUpNotification(xmlNode, locales);
			notifications.add(wfun);
		}

		return notifications;
	}

	public static boolean updateQueueItemPriority(IDfQueueItem queueItemToUpdate, int priorityToSet)
			throws DfException {
		boolean updated = false;
		if ((queueItemToUpdate != null) && (priorityToSet >= 0) && (priorityToSet <= 10)
				&& (queueItemToUpdate.getPriority() != priorityToSet))
		{
			// Items owned by another user are updated through an admin session
			if (queueItemToUpdate.getName().equals(queueItemToUpdate.getSession().getLoginUserName())) {
				queueItemToUpdate.setInt("priority", priorityToSet);
				queueItemToUpdate.save();
				updated = true;

			} else {
				IDfSession adminSession = null;
				try {
					adminSession = D2Session.getAdminSession(queueItemToUpdate.getSession(), false);
					IDfQueueItem queueItem = (IDfQueueItem) adminSession.getObject(queueItemToUpdate.getObjectId());
					queueItem.setInt("priority", priorityToSet);
					queueItem.save();
					updated = true;
					queueItemToUpdate.fetch(null);
				} finally {
					try {
						if (adminSession != null)
							adminSession.getSessionManager().release(adminSession);
					} catch (Exception e) {
					}
				}
			}
		}

		return updated;
	}

	/**
	 * Read state is flag 1 of instruction_page; a null item counts as unread.
	 */
	public static boolean isTaskQueueItemRead(IDfQueueItem queueItemToTest) throws DfException {
		boolean read = false;
		if (queueItemToTest != null) {
			read = DfQueueItemEx.isFlagOn(1, queueItemToTest.getInt("instruction_page"));
		}

		return read;
	}

	/**
	 * Toggles flag 1 of instruction_page only when the state changes, saving directly for the
	 * item's owner and through a released admin session otherwise, then refetching the caller's
	 * copy.
	 */
	public static void setTaskQueueItemRead(IDfQueueItem queueItemToSet, boolean read) throws DfException {
		if (queueItemToSet != null) {
			boolean isCurrentlyRead = isTaskQueueItemRead(queueItemToSet);
			if (read != isCurrentlyRead) {
				if (queueItemToSet.getName().equals(queueItemToSet.getSession().getLoginUserName())) {
					int value = queueItemToSet.getInt("instruction_page");
					queueItemToSet.setInt("instruction_page", read ? DfQueueItemEx.forceFlagOn(value, 1)
							: DfQueueItemEx.forceFlagOff(value, 1));

					queueItemToSet.save();

				} else {
					IDfSession adminSession = null;
					try {
						adminSession = D2Session.getAdminSession(queueItemToSet.getSession(), false);
						IDfQueueItem queueItem = (IDfQueueItem) adminSession.getObject(queueItemToSet.getObjectId());
						int value = queueItem.getInt("instruction_page");
						queueItem.setInt("instruction_page", read ? DfQueueItemEx.forceFlagOn(value, 1)
								: DfQueueItemEx.forceFlagOff(value, 1));

						queueItem.save();
						queueItemToSet.fetch(null);
					} finally {
						try {
							if (adminSession != null)
								adminSession.getSessionManager().release(adminSession);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	@Override
	public int getPriorityOverrideForActivity(String activityName, int valueNotFound) {
		int result = valueNotFound;
		try {
			XmlNode activityNode = getActivityNodeByName(activityName);
			if (activityNode != null) {
				result = activityNode.getIntAttribute("task_priority", 0);
				if (result == 0) {
					result = valueNotFound;
				}
			}

		} catch (Exception e) {
			LOG.error("{}", e);
		}

		return result;
	}

	@Override
	public List<String> getWorkflowPropertiesListForActivity(String sActivity) {
		List<String> result = new ArrayList();
		String sValue = getStringActivityConfigOption(sActivity, "workflow_properties_list", null);
		if ((sValue != null) && (sValue.length() > 0)) {
			result = StringUtil.split(sValue, "¬");
		}

		return result;
	}

	@Override
	public boolean getCheckLockState(String activityName) {
		return getActivityConfigOption(activityName, "check_lock", false);
	}

	/**
	 * Clone of any named top-level node, so option reads do not depend on the cached document
	 * afterwards.
	 */
	private XmlNode getXmlForWorkflow(String nodeName) throws DfException, SAXException {
		XmlNode result = getXmlContent().getXPathNode(nodeName);
		if (result != null) {
			result = result.getClone();
		}

		return result;
	}

	@Override
	public boolean getBooleanWorkflowConfigOption(String sOption, boolean notFoundValue, String nodeName) {
		XmlNode node = null;

		try {
			node = getXmlForWorkflow(nodeName);
		} catch (DfException e) {
			LOG.error("{}", e);
		} catch (SAXException e) {
			LOG.error("{}", e);
		}

		if (node != null) {
			return node.getBooleanAttribute(sOption, notFoundValue);
		}
		return notFoundValue;
	}

	@Override
	public boolean getWorkflowSVBooleanConfigAttribute(IDfWorkflow workflow, ID2WorkflowConfig config,
			String configAttribute) throws DfException {
		boolean result = false;
		if (config == null) {
			ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
			if (tracker != null) {
				config = tracker.getWorkflowConfig();
			}
		}

		if (config != null) {
			result = config.getBooleanWorkflowConfigOption(configAttribute, false, "sv_workflow_options");
		}

		return result;
	}
}
