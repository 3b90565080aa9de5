package com.emc.d2.api.workflows;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfAliasSet;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfVersionTreeLabels;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkflowBuilder;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.methods.D2CoreMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2WFUpdateWorkflowAliasesMethod;
import com.emc.d2.api.utils.D2fsProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * D2C Workflow tracker implementation.
 *
 * Provides storage for all D2 Classic attributes
 * that are not provided out of the box by the Workflow engine.
 *
 * Tracks Workflow and Tasks.
 *
 * Provides convenient methods to allow:<br>
 * <ul>
 * <li>the storage of workflow-related attachments</li>
 * <li>the storage of arbitrary aliases</li>
 * <li>an internal mail system</li>
 * <li>auditing of workflow</li>
 * <li>scheduling</li>
 * </ul>
 * Some of the data is stored in the object content: this is the case of
 * aliases, notes, emails, activity follow-ups and input properties.
 *
 */
public class D2cWorkflowTracker extends DfSysObject implements ID2cWorkflowTracker {
	private static final Logger LOG = C6Logger.getAPILogger(D2cWorkflowTracker.class.getName());

	public static final int MISMATCH_RETRY_MAX = 5;
	private static volatile Map<String, IDfACL> D2_WORKFLOWTRACKER_ACL_MAP = new HashMap<String, IDfACL>();

	private XmlNode m_xmlContent;
	public static final String WORKFLOW_WITH_TBO = "workflowWithTBO";

	private boolean isStartActivityPackageVersionSet = false;
	private boolean isStartActivityOptional = true;


	/**
	 * Cache the XML content of the tracker so it is not re-read each time it is
	 * accessed.
	 * @throws DfException
	 */
	public void initXmlContent() throws DfException {
		// Cached content is kept until fetch or save clears it.
		if (m_xmlContent != null)
			return;

		// With stored content, this relies on getXmlContent. If the cache lookup fails,
		// m_xmlContent stays null.
		if (getContentSize() > 0)
			getXmlContent();
		else {
			// Create initial structure.
			m_xmlContent = new XmlNodeImpl("workflow");
			m_xmlContent.appendXmlNode(new XmlNodeImpl("notes"));
			m_xmlContent.appendXmlNode(new XmlNodeImpl("aliases"));
			m_xmlContent.appendXmlNode(new XmlNodeImpl("arguments"));
			m_xmlContent.appendXmlNode(new XmlNodeImpl("e-mails"));
			m_xmlContent.appendXmlNode(new XmlNodeImpl("activities"));
			m_xmlContent.appendXmlNode(new XmlNodeImpl("properties"));

			// The supervisor node is only written when the empty skeleton is built here, so
			// getSupervisorApplicationName returns null for content created without it.
			if (D2fsThreadLocal.getApplicationName() != null && D2fsThreadLocal.getApplicationName().length() > 0)
				m_xmlContent.appendXmlNode(addSupervisorApplicationNameToTracker());
		}
	}

	/**
	 * Clears the cached XML content, then fetches the docbase object.
	 */
	public boolean fetch(String objectType) throws DfException {
		// Clearing the cache makes the next XML access reread the stored content.
		m_xmlContent = null;
		return super.fetch(objectType);
	}

	/**
	 * Read list of aliases from XML.
	 */
	public XmlNode getXmlAliases() throws DfException {
		initXmlContent();
		return m_xmlContent.getFirstXmlNode("aliases");
	}

	/**
	 * Read notes from XML.
	 */
	public XmlNode getXmlNotes() throws DfException {
		// Refetches on every call, which clears the XML cache, so notes reflect the latest saved
		// content. XML edits made through other accessors and not yet saved are dropped from the
		// cache.
		fetch(null);
		initXmlContent();
		return m_xmlContent.getFirstXmlNode("notes");
	}

	/**
	 * Read follow up activity from XML
	 */
	public XmlNode getXmlActivitiesFollowup()throws DfException{

		initXmlContent();
		XmlNode activities = m_xmlContent.getFirstXmlNode("activities");
		// Content stored without this section gets it on first access. The new section is
		// persisted only by a later save.
		if (activities == null){
			activities = m_xmlContent.appendChildNode("activities");
		}
		return activities;
	}
	
	/**
	 * Read input properties activity from XML
	 */
	public XmlNode getXmlInputProperties()throws DfException{

		initXmlContent();
		XmlNode properties = m_xmlContent.getFirstXmlNode("properties");
		if (properties == null) {
			properties = m_xmlContent.appendChildNode("properties");
		}
		return properties;
	}	
	
	public String getSupervisorApplicationName() throws DfException {

		initXmlContent();
		XmlNode supervisor = m_xmlContent.getFirstXmlNode("supervisor");
		
		if (supervisor == null){
			return null;
		} else {
			// The attribute key must match the one written by
			// addSupervisorApplicationNameToTracker exactly.
			return (String) supervisor.getAttribute("applcation_name");
		}
	}	

	/**
	 * Add in XML an activity follow up
	 */

	public XmlNode addActivityFollowup(IDfTime date, String sUser, String sActivityId, int iSeqNo) throws DfException {
		// Not saved here; the follow-up persists with the next save. Dates are stored as epoch
		// milliseconds.
		XmlNode xmlActivity = new XmlNodeImpl("activity");
		long lUniversalDate = date.getDate().getTime();
		xmlActivity.setAttribute("date", Long.toString(lUniversalDate));
		xmlActivity.setAttribute("owner", sUser);
		xmlActivity.setAttribute("id", sActivityId);
		xmlActivity.setAttribute("seqno", iSeqNo);

		getXmlActivitiesFollowup().appendXmlNode(xmlActivity);

		return xmlActivity;
	}

	/**
	 * Get from XML the highest sequence number followed for an activity
	 */

	private int getLastSeqNoActivityFollowed(String sActivityId) throws DfException {

		XmlNode activities = getXmlActivitiesFollowup();
		List<XmlNode> childNodes = activities.getChildNodes();
		int lastSeqNo = 0;
		for (int i = 0; childNodes != null && i < childNodes.size(); i++) {
			XmlNode childNode = childNodes.get(i);
			String childId = childNode.getStringAttribute("id");
			int seqNo = 0;
			try {
				seqNo = childNode.getIntAttribute("seqno", 0);
			} catch (Exception e) {
			}
			if (childId != null && childId.equals(sActivityId)) {
				if (seqNo > lastSeqNo)
					lastSeqNo = seqNo;
			}
		}
		return lastSeqNo;
	}

	/**
	 * Retrieve in XML an activity follow up
	 */

	private List<String> getActivitiesFollowup(String sActivityId, int seqNo, boolean getForward, boolean getReject) throws DfException {

		List<String> result = new ArrayList<String>();

		XmlNode activities = getXmlActivitiesFollowup();
		List<XmlNode> childNodes = activities.getChildNodes();
		for (int i = 0; childNodes != null && i < childNodes.size(); i++) {
			int actSeqNo = 0;
			XmlNode childNode = childNodes.get(i);
			String childId = childNode.getStringAttribute("id");
			try {

				actSeqNo = childNode.getIntAttribute("seqno", 0);
			} catch (Exception e) {
			}
			if (childId != null && childId.equals(sActivityId) && actSeqNo == seqNo) {

				List<XmlNode> activitiesOperation = childNode.getChildNodes();
				for (int j = 0; activitiesOperation != null && j < activitiesOperation.size(); j++) {
					String sOperation = activitiesOperation.get(j).getStringAttribute("operation", "");
					String sTargetActivityId = activitiesOperation.get(j).getStringAttribute("id", "");
					if (!result.contains(sTargetActivityId)){
						if ((sOperation.equalsIgnoreCase("reject") && getReject) || (!sOperation.equalsIgnoreCase("reject") && getForward)) {
							result.add(sTargetActivityId);
						}
					}
				}

			}
		}

		return result;
	}
	
	/**
	 * Returns true when the latest follow-up of any listed activity has a reject target that is
	 * sActivity or leads to it through later activities. A match is skipped when that activity
	 * also has forward targets and its transition flag is 2 or 4. A listed activity missing from
	 * the process never matches.
	 */
	public boolean isRejectedActivityFollowup(IDfProcess process, String sActivity, List rejectedFollowup) throws DfException {

		boolean result = false;
		for (int i = 0; i < rejectedFollowup.size(); i++) {
			String followActivityName = (String) rejectedFollowup.get(i);
			/**
			 * Ne prendre q'un follow up : le dernier
			 */
			int iLastSeq = getLastSeqNoActivityFollowed(followActivityName);

			List<String> targetRejectNames = getActivitiesFollowup(followActivityName, iLastSeq, false, true);
			List<String> targetForwardNames = getActivitiesFollowup(followActivityName, iLastSeq, true, false);

			boolean hasForward = targetForwardNames != null && targetForwardNames.size() > 0;
			boolean hasReject = targetRejectNames != null && targetRejectNames.size() > 0;

			if (hasReject) {

				boolean hasRejectToActivity = false;
				for (String sActivityTo : targetRejectNames) {
					Set<String> nextActivitiesForTo = D2WorkflowUtils.getAllNextActivitiesNames(process, sActivityTo, new HashSet<String>());
					// && binds before ||, so a target equal to sActivity matches even when it has
					// no next activities.
					if (!nextActivitiesForTo.isEmpty() && nextActivitiesForTo.contains(sActivity) || sActivity.equals(sActivityTo)) {
						hasRejectToActivity = true;
						break;
					}
				}

				if (hasRejectToActivity) {
					IDfActivity activity = D2WorkflowUtils.getActivity(process, followActivityName);
					if (activity != null) {
						int transitionFlag = activity.getTransitionFlag();

						if (hasForward && (transitionFlag == ID2Workitem.DM_TRANSITION_FLAG_OUTPUT_ONLY_FORWARD || transitionFlag == ID2Workitem.DM_TRANSITION_FLAG_OUTPUT_ONLY_FORWARD_NOWAIT)) {
							continue;
						}

						return true;
					}

				}

			}

		}

		return result;
	}	

	/**
	 * Set in XML the date and owner of the input properties
	 */

	public XmlNode addInputProperties(IDfTime date, String sUser) throws DfException {
		
		// Overwrites date and owner on the single properties node, so a second call replaces the
		// first.
		XmlNode xmlProperty = getXmlInputProperties();	
		long lUniversalDate = date.getDate().getTime();
		xmlProperty.setAttribute("date", Long.toString(lUniversalDate));
		xmlProperty.setAttribute("owner", sUser);

		return xmlProperty;
	}
	
	/**
	 * Read emails from XML.
	 */
	public XmlNode getXmlEMails() throws DfException {
		initXmlContent();
		return m_xmlContent.getFirstXmlNode("e-mails");
	}

	public boolean isOutOfScheduledStartDate() throws DfException {
		IDfTime dPlanned = getTime("scheduled_start_date");
		IDfTime dToday = new DfTime();
		// True only once the current time is strictly after the scheduled start.
		if (dToday.compareTo(dPlanned) > 0)
			return true;
		return false;
	}

	public boolean isOverFinishDate() throws DfException {
		// False unless notifications before the end are enabled and an end date is set.
		if (!getBoolean("send_notif_before_end"))
			return false;
		IDfTime dPlanned = getTime("scheduled_end_date");
		if (dPlanned.isNullDate())
			return false;
		IDfTime dToday = new DfTime();
		if (dToday.compareTo(dPlanned) > 0)
			return true;
		return false;
	}

	public List<IDfSysObject> getAttachmentMasters(IDfWorkitem workitem) throws DfException{

		List<IDfId> ids = getAttachmentMasterIds(workitem);
		List<IDfSysObject> result = new ArrayList<IDfSysObject>();
		// When ids exist but none can be loaded, an empty list is returned rather than null.
		// Objects that fail to load or are not sysobjects are skipped.
		if (ids != null && ids.size()!= 0) {
			for (IDfId idchild : ids) {
				if (idchild != null && !idchild.isNull()) {
					try {
						IDfPersistentObject perObj = getSession().getObject(idchild);
						if (perObj instanceof IDfSysObject){
							result.add((IDfSysObject)perObj);
						}
					} catch (DfException e) {
					}
				}
			}
		} else {
			return null;// Returns null instead of an empty list.
		}

		return result;

	}
	
	public List<IDfId> getAttachmentMasterIds(IDfWorkitem workitem) throws DfException{
		return getAttachmentsIds(true, false, workitem);
	}	

	public List<IDfId> getAttachmentMasterChronicleIds(IDfWorkitem workitem) throws DfException{
		return getRelatedChronicleIds(true, false);
	}
	
	/**
	 * Get the list of all the referenced objects by this tracker.
	 *
	 * @param includeMaster true if the list should include master objects.
	 * @param includeAttached true if the resulting list should include attached objects.
	 * @param workitem
	 * @return List of {@link IDfSysObject}.
	 * @throws DfException
	 */
	public List getAttachments(boolean includeMaster, boolean includeAttached, IDfWorkitem workitem) throws DfException {

		ArrayList listPacks = new ArrayList();
		List ids = getAttachmentsIds(includeMaster,includeAttached,workitem);
		
		if (ids != null && ids.size()!= 0) {
			for (int i=0;i<ids.size();i++) {
				IDfId idchild = (IDfId) ids.get(i);
				if (idchild != null && !idchild.isNull()) {
					try {
						IDfSysObject sysObject = (IDfSysObject) getSession().getObject(idchild);
						listPacks.add(sysObject);
					} catch (DfException e) { 
					}
				}				
			}
		} else {
			return listPacks;
		}

		return listPacks;
	}

	/**
	 * Shortcut method with default values.
	 *
	 * @param workitem
	 * @return List of {@link IDfSysObject}.
	 * @throws DfException
	 */
	public List getAttachments(IDfWorkitem workitem) throws DfException {
		return getAttachments(true, true, workitem);
	}

	/**
	 * Get the list of all the referenced object IDs by this tracker.
	 *
	 * @param includeMaster true if the list should include master objects.
	 * @param includeAttached true if the resulting list should include attached objects.
	 * @param workitem
	 * @return List of {@link IDfId}.
	 * @throws DfException
	 */	
	@SuppressWarnings("unchecked")
	public List<IDfId> getAttachmentsIds(boolean includeMaster, boolean includeAttached, IDfWorkitem workitem) throws DfException {

		// Returns object ids. When the workitem, or the tracker's workflow, carries packaged
		// objects, the ids come from those objects filtered by the tracker's relations. Otherwise
		// they are rebuilt from the D2_WF_TRACKER_DOCUMENT relations.
		ArrayList<IDfId> listPacksIds = new ArrayList<IDfId>();
		ArrayList listPacksChronIds = new ArrayList();
		ArrayList<IDfId> listPacksIdsTemp = new ArrayList<IDfId>();
		ArrayList listPacksChronIdsTemp = new ArrayList();
		int masterIds = 0;

		List<IDfId> filterIds = getRelatedChronicleIds(includeMaster, includeAttached);
		List<IDfId> filterObjectIds = getRelatedObjectIds(includeMaster, includeAttached);
		List<IDfSysObject> attachments = null;
		// With no workitem, the tracker's workflow is used. If there is none, attachments stays
		// null and the relation branch runs.
		if(workitem != null){
			attachments = D2WorkflowUtils.getPackagedSysObjects(workitem);
		} else {
			IDfWorkflow workflow = getWorkflow();
			if(workflow != null){
				attachments = D2WorkflowUtils.getPackagedSysObjects(workflow);
			}
		}

		if (attachments != null && attachments.size() != 0){ 
			List<IDfId> chronicleIds = new ArrayList<IDfId>();
			List<IDfId> sysObjectIds = new ArrayList<IDfId>();

			for(IDfSysObject sysObject: attachments){

				if (!isOptionalPackage(workitem)){
					if(!chronicleIds.contains(sysObject.getChronicleId())){
						chronicleIds.add(sysObject.getChronicleId());
						if(filterIds.contains(sysObject.getChronicleId())){
							listPacksIds.add(sysObject.getObjectId());
						}
					}
				} else {
					if(!sysObjectIds.contains(sysObject.getObjectId())){
						sysObjectIds.add(sysObject.getObjectId());
						if(filterObjectIds.contains(sysObject.getObjectId())){
							listPacksIds.add(sysObject.getObjectId());
						}
					}
				}
			}
		} else {
			IDfCollection col = null;
			try {
				// In these relations, order_no 0 marks a master and any positive value an
				// attachment, the same convention addAttachment writes.
				col = getChildRelatives("D2_WF_TRACKER_DOCUMENT");
				Map<IDfId, String> pushedVersionMaster = new HashMap<IDfId, String>();
				while (col.next()) {
					try {
						IDfId idchild = col.getId("child_id");
						IDfId idChronChild = idchild;
						String sLabel = col.getString("child_label");
						int iOrder = col.getInt("order_no");
						// A non-empty child_label means child_id holds a chronicle id. The object
						// is then found through its version tree by that label.
						if (sLabel.length() > 0) {
							idChronChild = idchild;
							IDfVersionTreeLabels treeLabels = getSession().getVersionTreeLabels(idchild);
							idchild = treeLabels.getObjectIdFromVersionLabel(sLabel);
							if (idchild == null || idchild.isNull() && !isOptionalPackage(workitem)) {
								// Fall back to the CURRENT version.
								idchild = treeLabels.getObjectIdFromVersionLabel(DfDocbaseConstants.CURRENT);
							}
						}

						// In optional-package mode, relations labelled CURRENT are skipped, so
						// only relations pinned to a specific version label are returned.
						if (idchild != null &&!idchild.isNull() && !(isOptionalPackage(workitem)
								&& DfDocbaseConstants.CURRENT.equals(sLabel))) {
							if (iOrder > 0) {
								if (includeAttached) {
									listPacksIds.add(idchild);
								} 

							} else {
								if (includeMaster) {
									// Masters are recorded under both object id and chronicle id,
									// so the first relation read for a document wins. For example,
									// a master with a "1.0" relation and a CURRENT relation is
									// listed once. In optional-package mode every master relation
									// is kept.
									if (pushedVersionMaster.get(idchild) == null && pushedVersionMaster.get(idChronChild) == null
											|| (isOptionalPackage(workitem))) {
										listPacksIdsTemp.add(masterIds, idchild);
										listPacksChronIdsTemp.add(masterIds, idChronChild);
										masterIds++;
										pushedVersionMaster.put(idchild, sLabel);
										pushedVersionMaster.put(idChronChild, sLabel);
									} else if (listPacksChronIds.contains(idChronChild) &&
											pushedVersionMaster.get(idChronChild).equals(DfDocbaseConstants.CURRENT) &&
											listPacksChronIds.size() <= listPacksIds.size()) {
										listPacksIds.set(listPacksChronIds.indexOf(idChronChild), idchild);
									}

								}
							}
						}
					} catch (DfException e) {}

				}
			} finally {
				if (col != null)
					col.close();
			}
		}
		// Masters are prepended, so masters come before attachments. Example: reading attachment A
		// (order 1) and then master M (order 0) gives [M, A].
		if (!listPacksIdsTemp.isEmpty()) {
			listPacksIds.addAll(0, listPacksIdsTemp);
		}

		if (!listPacksChronIdsTemp.isEmpty()) {
			listPacksChronIds.addAll(0, listPacksChronIdsTemp);
		}

		return listPacksIds;
	}

	@Deprecated
	public void addAttachment(IDfSysObject sysObject, String sVersion) throws DfException {
		addAttachment(sysObject, sVersion, false);
	}

	public void addAttachment(IDfSysObject sysObject, String sVersion, boolean isMaster) throws DfException {

		addAttachment(sysObject, sVersion, isMaster, null);
	}

	/**
	 * Relations point from this tracker to the document's chronicle id. A master given version
	 * "1.0" gets two relations, one labelled "1.0" and one labelled CURRENT, both with order 0. An
	 * attachment gets order 1 on each relation.
	 */
	private void addAttachment(IDfSysObject sysObject, String sVersion, boolean isMaster, IDfWorkitem workitem) throws DfException {

		IDfRelation relation = null ;
		IDfRelation relationCurrent = null;
		if (sVersion != null && sVersion.length() > 0&& !sVersion.equals(DfDocbaseConstants.CURRENT)) {
			relation = addChildRelative("D2_WF_TRACKER_DOCUMENT", sysObject.getChronicleId(), sVersion, false, "");
		}

		// For an attachment in optional-package mode, the second relation carries the object's
		// first version label instead of CURRENT, and it is saved straight away.
		if (!isMaster && isOptionalPackage(workitem)){
			IDfRelation relationAttachment = addChildRelative("D2_WF_TRACKER_DOCUMENT", sysObject.getChronicleId(),
					sysObject.getVersionLabel(0), false, "");
			relationAttachment.setOrderNumber(1);
			relationAttachment.save();
		}else {
			relationCurrent = addChildRelative("D2_WF_TRACKER_DOCUMENT", sysObject.getChronicleId(), DfDocbaseConstants.CURRENT, false, "");
		}

		if (relation!=null && !isMaster)
			relation.setOrderNumber(1);
		if (relation!=null)
			relation.save();

		if (relationCurrent!=null && !isMaster)
			relationCurrent.setOrderNumber(1);
		if (relationCurrent!=null)
			relationCurrent.save();
	}

	/**
	 * Creates a new d2c_workflow_tracker object.
	 *
	 * @param session
	 * @param objectName
	 * @return {@link ID2cWorkflowTracker}
	 * @throws DfException
	 */
	public static ID2cWorkflowTracker newObject(IDfSession session, String objectName) throws DfException {
		ID2cWorkflowTracker tracker = (ID2cWorkflowTracker) session.newObject("d2c_workflow_tracker");
		tracker.setObjectName(objectName);
		// Null dates let getScheduledTrackers test start_date is nulldate until the workflow
		// starts.
		tracker.setTime("scheduled_start_date", DfTime.DF_NULLDATE);
		tracker.setTime("start_date", DfTime.DF_NULLDATE);
		tracker.setTime("scheduled_end_date", DfTime.DF_NULLDATE);
		tracker.setTime("end_date", DfTime.DF_NULLDATE);

		// Create default structure of XML. This prevents null pointer
		// exception when saving.
		tracker.initXmlContent();

		IDfACL workflowTrackerAcl =  getWorkflowTrackerACL(session);
		tracker.setACL(workflowTrackerAcl);

		DfObjectUtil.linkToResourcesFolder(tracker, session.getUser(null).getUserName(), false);

		tracker.save();
		return tracker;
	}

	/**
	 * 
	 * Retrieves the ACL whose object_name is equal to d2_acl_public. 
	 * 
	 * @param session
	 * @return The {@link IDfACL} named d2_acl_public
	 * @throws DfException
	 */
	private static IDfACL getWorkflowTrackerACL(IDfSession session) throws DfException {
		// Caches the d2_acl_public ACL per repository name. The map is read again under the class
		// lock, so concurrent first calls for the same repository run a single query. The ACL
		// fetched with the first session is then returned to later sessions on that repository.
		String docbaseName = session.getDocbaseName();
		Map<String, IDfACL> local_D2_WORKFLOWTRACKER_ACL_MAP = D2_WORKFLOWTRACKER_ACL_MAP;
		IDfACL acl = local_D2_WORKFLOWTRACKER_ACL_MAP.get(docbaseName);
		
		if (acl == null) {
			synchronized (D2cWorkflowTracker.class) {
				local_D2_WORKFLOWTRACKER_ACL_MAP = D2_WORKFLOWTRACKER_ACL_MAP;
				acl = local_D2_WORKFLOWTRACKER_ACL_MAP.get(docbaseName);
				if (acl == null) {
					acl = (IDfACL) session.getObjectByQualification("dm_acl where object_name='d2_acl_public'");
					// If no such ACL exists, null is stored and the next call queries again.
					Map<String, IDfACL> newMap = new HashMap<String, IDfACL>(local_D2_WORKFLOWTRACKER_ACL_MAP);
					newMap.put(docbaseName, acl);
					D2_WORKFLOWTRACKER_ACL_MAP = newMap;
				}
			}
		}
		return acl;
	}

	/**
	 * Sets the XML object content from its string representation.
	 *
	 * @param sXmlContent
	 * @throws DfException
	 * @throws SAXException
	 */
	public void setXmlContent(String sXmlContent) throws DfException, SAXException {
		setXmlContent(XmlUtil.loadFromString(sXmlContent).getRootXmlNode());
	}

	/**
	 * Returns the XML root node from the XML content:
	 *
	 * <p><b>/workflow<br/>
	 * </b></p>
	 *
	 * @throws DfException
	 *
	 */
	public XmlNode getXmlContent() throws DfException {
		if (m_xmlContent == null) {
			try {
				// Read through the D2 XML cache. Errors are logged and the result stays null.
				XmlDocument xmlDocument  = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
				if (xmlDocument!= null){
					m_xmlContent = xmlDocument.getRootXmlNode();
				}
			} catch(Exception e){
				LOG.error("{}", e);
			}
		}

		return m_xmlContent;
	}

	/**
	 * Sets the whole XML content for this object. The object is still not saved
	 * after this call, and a call to {@link #save()} should be made.
	 *
	 * @param xmlRoot
	 *            the XML root node that includes the /workflow node.
	 *
	 * @throws DfException
	 */
	public void setXmlContent(XmlNode xmlRoot) throws DfException {
		// Updates the cache and the content as xml, but does not save.
		m_xmlContent = xmlRoot;
		XmlDocument xmlDocument = new XmlDocumentImpl();
		xmlDocument.setRootXmlNode(xmlRoot);
		setContentType("xml");
		setContent(xmlDocument.getOutputStream(true));
	}

	/**
	 * Get the associated workflow object.
	 *
	 * @return {@link IDfWorkflow}
	 */
	public IDfWorkflow getWorkflow() throws DfException {
		IDfCollection col = null;
		IDfWorkflow workflow = null;

		try {
			col = getChildRelatives("D2_WF_TRACKER_WORKFLOW");

			// With several workflow relations, the last row read wins. A DfException returns
			// whatever was found so far, possibly null, while getWorkflowTemplate lets the
			// exception propagate.
			while (col.next()) {
				IDfId idchild = col.getId("child_id");
				if (idchild != null && !idchild.isNull()) {
					workflow = (IDfWorkflow) getSession().getObject(idchild);
				}
			}
		} catch(DfException e) {
			return workflow;
		} finally {
			if (col != null)
				col.close();
		}

		return workflow;
	}

	/**
	 * Set the associated workflow object.
	 *
	 * @param workflow
	 *            {@link IDfWorkflow}
	 * @throws DfException
	 */
	public void setWorkflow(IDfWorkflow workflow) throws DfException {
		addChildRelative("D2_WF_TRACKER_WORKFLOW", workflow.getObjectId(), null, false, "");
	}

	/**
	 * Set the associated workflow template object.
	 *
	 * @param process
	 *            {@link IDfProcess}
	 * @throws DfException
	 */
	public void setWorkflowTemplate(IDfProcess process) throws DfException {
		addChildRelative("D2_WF_TRACKER_TEMPLATE", process.getObjectId(), null, false, "");
	}

	/**
	 * Sets the corresponding workflow configuration name.
	 *
	 * @param sName
	 * @throws DfException
	 */
	public void setWorkflowConfigName(String sName) throws DfException {
		setString("workflow_config_name", sName);
	}

	/**
	 * Gets the corresponding workflow configuration name.
	 *
	 * @return workflow configuration name
	 * @throws DfException
	 */
	public String getWorkflowConfigName() throws DfException {
		return getString("workflow_config_name");
	}

	/**
	 * Instantiates the corresponding workflow configuration.
	 *
	 * @return {@link ID2WorkflowConfig}
	 * @throws DfException
	 */
	public ID2WorkflowConfig getWorkflowConfig() throws DfException {
		String sConfigName = getWorkflowConfigName();
		ID2WorkflowConfig config = null;
		try {
			config = D2WorkflowConfig.getInstanceByName(getSession(), sConfigName);
		} catch (DfException e) {
		}

		return config;
	}

	/**
	 * Gets the associated workflow template object.
	 *
	 * @return {@link IDfProcess}
	 */
	public IDfProcess getWorkflowTemplate() throws DfException {
		IDfCollection col = null;
		IDfProcess process = null;

		try {
			col = getChildRelatives("D2_WF_TRACKER_TEMPLATE");

			while (col.next()) {
				IDfId idchild = col.getId("child_id");
				if (idchild != null && !idchild.isNull()) {
					process = (IDfProcess) getSession().getObject(idchild);
				}
			}
		} finally {
			if (col != null)
				col.close();
		}

		return process;
	}

	/**
	 * Gets the tracker associated to a {@link IDfWorkitem}.
	 *
	 * @param workitem
	 *            {@link IDfWorkitem}
	 * @return {@link ID2cWorkflowTracker}
	 * @throws DfException
	 */
	public static ID2cWorkflowTracker getTrackerForWorkItem(IDfWorkitem workitem) throws DfException {
		IDfWorkflow workflow = (IDfWorkflow) workitem.getSession().getObject(workitem.getWorkflowId());

		return getTrackerForWorkflow(workflow);
	}

	/**
	 * Gets the tracker associated to a {@link IDfWorkflow}.
	 *
	 * @param workflow
	 *            {@link IDfWorkflow}
	 * @return {@link ID2cWorkflowTracker}
	 * @throws DfException
	 */
	public static ID2cWorkflowTracker getTrackerForWorkflow(IDfWorkflow workflow) throws DfException {
		IDfCollection col = null;
		ID2cWorkflowTracker workflowTracker = null;
		IDfSession session = workflow.getSession();

		try {
			col = workflow.getParentRelatives("D2_WF_TRACKER_WORKFLOW");
			// The last related tracker read wins. Null is returned when there is none.
			while (col.next()) {
				IDfId idparent = col.getId("parent_id");

				if (idparent != null && !idparent.isNull()) {
					workflowTracker = (ID2cWorkflowTracker) session.getObject(idparent);
				}

			}
		} finally {
			if (col != null)
				col.close();
		}

		return workflowTracker;
	}

	/**
	 * Gets the trackers associated to a objects.
	 *
	 * @param sysObject
	 *            {@link IDfSysObject}
	 * @return {@link List}
	 * @throws DfException
	 */
	public static List<ID2cWorkflowTracker> getTrackersForSysObject(IDfSysObject sysObject) throws DfException {
		return getTrackersForSysObject(sysObject, false);
	}

	/**
	 * Gets the trackers associated to a objects.
	 *
	 * @param sysObject
	 *            {@link IDfSysObject}
	 * @param all
	 *            get all trackers with this chronicle id.
	 * @return {@link List}
	 * @throws DfException
	 */
	public static List<ID2cWorkflowTracker> getTrackersForSysObject(IDfSysObject sysObject, boolean all) throws DfException {
		IDfSession session = sysObject.getSession();
		ArrayList<ID2cWorkflowTracker> listTrackers = new ArrayList<ID2cWorkflowTracker>();
		IDfCollection col = null;

		try {

			// all=true finds relations by chronicle id through DQL. Otherwise only the object's
			// own parent relations are used. Each tracker is listed once, and trackers that fail
			// to load are skipped.
			if (all) {
				IDfQuery query = new DfQuery();
				query.setDQL("select distinct parent_id from dm_relation where relation_name='D2_WF_TRACKER_DOCUMENT' and (child_id = '"
						+ sysObject.getChronicleId() + "' or child_id = '" + sysObject.getChronicleId() + "')");
				col = query.execute(session, IDfQuery.DF_READ_QUERY);
			}else {
				col = sysObject.getParentRelatives("D2_WF_TRACKER_DOCUMENT");
			}
			List<IDfId>  idTrackersFound  =  new  ArrayList<IDfId>();
			
			while (col.next()) {
				IDfId idparent = col.getId("parent_id");

				if (idparent != null && !idparent.isNull()) {
					try {
						ID2cWorkflowTracker workflowTracker = (ID2cWorkflowTracker) session.getObject(idparent);
						if (workflowTracker != null && !idTrackersFound.contains(idparent)) {
							listTrackers.add(workflowTracker);
							idTrackersFound.add(idparent);
						}
					} catch (DfException e) {
					}
				}
			}
		} finally {
			if (col != null)
				col.close();
		}
		return listTrackers;
	}

	/**
	 * Gets the trackers that run the specified template.
	 *
	 * @return A {@link List} of {@link ID2cWorkflowTracker}
	 * @throws DfException
	 */
	public static List getTrackersForTemplate(IDfProcess process) throws DfException {
		IDfSession session = process.getSession();
		ArrayList listTrackers = new ArrayList();
		IDfCollection col = null;

		try {
			col = process.getParentRelatives("D2_WF_TRACKER_TEMPLATE");

			while (col.next()) {
				IDfId idparent = col.getId("parent_id");

				if (idparent != null && !idparent.isNull()) {
					try {
						ID2cWorkflowTracker workflowTracker = (ID2cWorkflowTracker) session.getObject(idparent);
						if (workflowTracker != null) {
							listTrackers.add(workflowTracker);
						}
					} catch (DfException e) {
					}
				}
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}

	/**
	 * Gets the trackers that run the specified configuration name.
	 *
	 * @param session
	 * @param sName
	 * @return A {@link List} of {@link ID2cWorkflowTracker}
	 * @throws DfException
	 */
	public static List getTrackersForConfigName(IDfSession session, String sName) throws DfException {
		ArrayList listTrackers = new ArrayList();
		StringBuffer dql = new StringBuffer(128);
		// The name is escaped for the quoted DQL literal. A tracker that fails to load here
		// propagates, unlike getTrackersForTemplate.
		dql.append("select r_object_id from d2c_workflow_tracker where workflow_config_name='" + DfUtil.escapeQuotedString(sName) + "'");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				IDfId idTracker = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				ID2cWorkflowTracker workflowTracker = (ID2cWorkflowTracker) session.getObject(idTracker);
				listTrackers.add(workflowTracker);
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}

	/**
	 * Update Alias list into the tracker.
	 * 
	 * @param lstAliasValues
	 *            A {@link List} of {@link D2WorkflowAliasValue} objects.
	 * @throws DfException
	 */
	public void updateTrackerAliases(List lstAliasValues) throws DfException {
		XmlNode xmlAliases = getXmlAliases();
		if (xmlAliases == null) {
			throw new DfException("Error updating tracker aliases. Invalid XML.");
		}

		// Each value replaces the first node with the same name and is appended at the end.
		// Nothing is saved until save(). A missing aliases section throws.
		for (int i = 0; i < lstAliasValues.size(); i++) {
			D2WorkflowAliasValue aliasValue = (D2WorkflowAliasValue) lstAliasValues.get(i);
			String sName = aliasValue.getName();

			XmlNode toRemove = xmlAliases.getFirstXmlNodeByAttribute("name", sName);
			if (toRemove != null) {
				xmlAliases.removeXmlNode(toRemove);
			}

			xmlAliases.appendXmlNode(aliasValue.toXMLNode());
		}
	}

	/**
	 * Update an Alias in the tracker.
	 * 
	 * @param sAliasName
	 *            Name of the alias.
	 * @param value
	 *            {@link D2WorkflowAliasValue} representing the value of the
	 *            alias.
	 * @throws DfException
	 */
	public void updateTrackerAlias(String sAliasName, D2WorkflowAliasValue value) throws DfException {
		if (value == null) {
			return;
		}

		if (value.isSingleValue()) {
			String sAliasValue = value.getSingleValue();
			updateTrackerAlias(sAliasName, sAliasValue);
		} else {
			List lAliasValues = value.getListValues();
			updateTrackerAlias(sAliasName, lAliasValues);
		}

	}

	/**
	 * Add information to the tracker about an email sent to a user.
	 *
	 * @param sActivityName
	 * @param sAliasName
	 *            The name of the user alias.
	 * @param sUserAddress
	 *            The e-mail address of the recipent.
	 * @param sSubject
	 * @param sMessage
	 * @param sIDMail
	 *            The e-mail ID returned by email server, or a custom ID.
	 * @param sSenderUserName 
	 * @param success
	 *            False if the e-mail sending failed (SMTP exception).
	 * @throws DfException
	 */
	public void addMail(String sActivityName, String sAliasName, String sUserAddress, String sSubject, String sMessage, String sIDMail, String sSenderUserName, boolean success)
			throws DfException {
		XmlNode xmlMail = new XmlNodeImpl("e-mail");
		long lUniversalDate = new Date().getTime();
		xmlMail.setAttribute("sent_date", Long.toString(lUniversalDate));
		xmlMail.setAttribute("sent_alias", sAliasName);
		xmlMail.setAttribute("sent_address", sUserAddress);
		xmlMail.setAttribute("id", sIDMail);
		xmlMail.setAttribute("activity", sActivityName);
		xmlMail.setAttribute("sent_subject", sSubject);
		xmlMail.setAttribute("sent_message", sMessage);

		// Saved before the audit entry. The audit event depends on success, and the sender
		// defaults to the login user.
		getXmlEMails().appendXmlNode(xmlMail);
		save();
		
		String event = "d2_workflow_sent_mail";
		if (!success)
			event = "d2_workflow_send_mail_failed";

		if (sSenderUserName == null || sSenderUserName.length() == 0) {
			sSenderUserName = getSession().getLoginUserName();
		}
		
		DfAuditTrailEx.create(this, event, sSenderUserName, sUserAddress, sSubject, sMessage, sActivityName, null, null, sActivityName);
	}

	/**
	 * Add information to the tracker about a response to an email.
	 *
	 * @param sID
	 *            The e-mail ID identifying the sent e-mail.
	 * @param sSubject
	 * @param sMessage
	 * @param sType
	 * @param sRecipientUserName
	 * @throws DfException
	 */
	public void addMailResponse(String sID, String sSubject, String sMessage, String sType, String sRecipientUserName) throws DfException {
		XmlNode xmlMail = getXmlEMail(sID);

		// An unknown id records nothing, saves nothing and writes no audit entry.
		if (xmlMail == null)
			return;

		long lUniversalDate = new Date().getTime();
		xmlMail.setAttribute("response_date", Long.toString(lUniversalDate));
		xmlMail.setAttribute("response_type", sType);
		xmlMail.setAttribute("response_subject", sSubject);
		xmlMail.setAttribute("response_message", sMessage);

		save();

		if (sRecipientUserName == null || sRecipientUserName.length() == 0) {
			sRecipientUserName = getSession().getLoginUserName();
		}

		DfAuditTrailEx.create(this, "d2_workflow_received_mail", sRecipientUserName, xmlMail.getStringAttribute("sent_address"), sSubject,
				sMessage, xmlMail.getStringAttribute("activity"), sType,null);
	}

	/**
	 * Get the associated XML node for an e-mail, identified by its ID.
	 *
	 * @param sSearchID
	 *            The e-mail ID identifying the sent e-mail.
	 * @return An {@link XmlNode}.
	 * @throws DfException
	 */
	public XmlNode getXmlEMail(String sSearchID) throws DfException {
		List listMails = getXmlEMails().getChildNodes();
		if (listMails == null || listMails.size() == 0)
			return null;
		// The first mail with a matching id is returned.
		for (int i=0;i<listMails.size();i++) {
			XmlNode mail = (XmlNode) listMails.get(i);
			String sID = mail.getStringAttribute("id");
			if (sID != null) {
				if (sID.equals(sSearchID))
					return mail;
			}
		}
		return null;
	}

	/**
	 * Initializes the associated workflow, without starting it.
	 * 
	 * @throws DfException
	 */
	public void initWorkflow() throws DfException {
		StopWatch stopWatch = new StopWatch(true);
		IDfProcess process = getWorkflowTemplate();
		LOG.info("D2cWorkflowTracker::initWorkflow after getWorkflowTemplate ({})", stopWatch);

		if (process == null) {
			throw new DfException("Associated workflow template not found.");
		}

		IDfWorkflowBuilder wfBuilder = getSession().newWorkflowBuilder(process.getObjectId());
		LOG.info("D2cWorkflowTracker::initWorkflow after newWorkflowBuilder ({})", stopWatch);

		wfBuilder.initWorkflow();
		LOG.info("D2cWorkflowTracker::initWorkflow after initWorkflow ({})", stopWatch);

		IDfWorkflow workflow = wfBuilder.getWorkflow();
		LOG.info("D2cWorkflowTracker::initWorkflow after getWorkflow ({})", stopWatch);

		// Adds a D2_WF_TRACKER_WORKFLOW relation for the new workflow, so each call adds another
		// relation.
		setWorkflow(workflow);
		LOG.info("D2cWorkflowTracker::initWorkflow after setWorkflow ({})", stopWatch);

	}

	/**
	 * Starts the associated workflow instantly. The workflow is initialized if
	 * it is not already.
	 *
	 * @param sNote
	 *            A comment entered by the user.
	 * @throws DfException
	 */

	public void startWorkflow(String sNote) throws DfException {
		startWorkflow(null, null, sNote);
	}

	public void startWorkflow(IDfSession adminSession, String sNote) throws DfException {
		startWorkflow(null, adminSession, sNote);
	}

	/**
	 * Starts the associated workflow instantly. The workflow is initialized if
	 * it is not already.
	 *
	 * @param sNote
	 *            A comment entered by the user.
	 * @throws DfException
	 */
	public void startWorkflow(String workflowWithTBO, IDfSession adminSession, String sNote) throws DfException {

		StopWatch stopWatch = new StopWatch(true);
		IDfWorkflow workflow = getWorkflow();
		LOG.info("D2cWorkflowTracker::startWorkflow after getWorkflow ({})", stopWatch);
		LOG.debug("workflowWithTBO value is {}", workflowWithTBO);

		if (workflow == null) {
			initWorkflow();
			workflow = getWorkflow();
			LOG.info("D2cWorkflowTracker::startWorkflow after init and getWorkflow ({})", stopWatch);
		}

		IDfProcess process = getWorkflowTemplate();
		LOG.info("D2cWorkflowTracker::startWorkflow after getWorkflowTemplate ({})", stopWatch);

		if (workflow == null) {
			throw new DfException("Process not exists.");
		}

		// Read with no workitem, so masters come first and the ids come from the tracker relations
		// or from packages already on the workflow.
		List listAttachments = getAttachments(null);
		LOG.info("D2cWorkflowTracker::startWorkflow after getAttachments ({})", stopWatch);

		// Fails before aliases are pushed or the workflow is executed. A workflow created just
		// above by initWorkflow stays related.
		if (listAttachments == null || listAttachments.size() == 0) {
			throw new DfException("No document associated.");
		}

		updateWorkflowAliasSet(workflowWithTBO, adminSession);
		LOG.info("D2cWorkflowTracker::startWorkflow after updateWorkflowAliasSet ({})", stopWatch);

		int iNbAct = process.getActivityCount();
		LOG.info("D2cWorkflowTracker::startWorkflow after getActivityCount {} ({})", iNbAct, stopWatch);

		IDfActivity startActivity = null;

		for (int i = 0; i < iNbAct; i++) {
			IDfActivity activity = (IDfActivity) getSession().getObject(process.getActivityDefId(i));
			if (process.getActivityType(i) == 1) {
				startActivity = activity;
			}
			// Detect sequential task
			if (activity.getPerformerType() == 9) {
				String performerName = activity.getPerformerName();
				// A leading % is stripped before the tracker alias lookup, so "%reviewers" looks
				// up the alias "reviewers".
				if (performerName.startsWith("%"))
					performerName = performerName.substring(1); // Remove special sequential char.

				D2WorkflowAliasValue aliasValue = getTrackerAlias(performerName);
				if (aliasValue != null) {
					List usersGroups = aliasValue.getListValues();
					if (usersGroups != null && usersGroups.size() > 0) {
						IDfList listUsers = new DfList(usersGroups.toArray());
						// Performers are replaced only when the alias holds at least one value.
						// Otherwise the activity's performers are left as they are.
						workflow.setPerformers(activity.getObjectName(), listUsers);
					}
				}
			}
		}

		LOG.info("D2cWorkflowTracker::startWorkflow after Detect sequential task ({})", stopWatch);

		workflow.fetch(null);

		LOG.info("D2cWorkflowTracker::startWorkflow after workflow.fetch ({})", stopWatch);

		workflow.execute();

		LOG.info("D2cWorkflowTracker::startWorkflow after workflow.execute ({})", stopWatch);

		String activityName = null, packageName = null, portName = null, packageType = null;
		activityName = startActivity.getObjectName();
		// The package is added to the first INPUT port of the start activity.
		for (int cntrPort = 0; cntrPort < startActivity.getPortCount(); cntrPort++) {
			if (startActivity.getPortType(cntrPort).equals("INPUT")) {
				portName = startActivity.getPortName(cntrPort);
				packageName = startActivity.getPackageName(cntrPort);
				packageType = startActivity.getPackageType(cntrPort);
				break;
			}
		}

		IDfList list = new DfList();
		for (int i = 0; i < listAttachments.size(); i++) {
			list.append(((IDfPersistentObject) listAttachments.get(i)).getObjectId());
		}
		workflow.addPackage(activityName, portName, packageName, packageType, sNote, true, list);

		LOG.info("Started workflow with id: {} ({})", workflow.getObjectId().getId(), stopWatch);

		ID2WorkflowConfig config = getWorkflowConfig();
		ID2Workitem workitem = null;
		String sActivity = "";

		if (config != null)
			config.getEvalLabelForActivity(workitem, activityName, "task_subject", listAttachments);

		List<IDfSysObject> masterDocuments = getAttachmentMasters(null);
		IDfPersistentObject perObj;

		if (masterDocuments != null) {
			for (int i = 0; i < masterDocuments.size(); i++) {
				perObj = (IDfPersistentObject) masterDocuments.get(i);
				if (perObj != null) {
					D2AuditConfig.applyWithWorkflowId(perObj, "d2_workflow_started", getSession().getLoginUserName(), workflow.getObjectName(),
							process.getObjectName(), sNote, getWorkflowConfigName(), null, workflow.getObjectId());
				}
			}

			LOG.info("D2cWorkflowTracker::startWorkflow after auditing attachment masters count {} ({})", masterDocuments.size(), stopWatch);
		}

		DfAuditTrailEx.create(this, "d2_workflow_started", workflow.getObjectName(), process.getObjectName(), sNote, getWorkflowConfigName(),
				null, null, getWorkflowConfigName(), workflow.getObjectId());

		if (getBoolean("send_notif_on_start")) {
			// The notification object returned is destroyed right after sending. A failure to
			// destroy it is ignored.
			IDfId idNotif = DfUserUtil.sendNotification(getSession(), workflow.getObjectId().getId(), getOwnerName(), "d2_workflow_started",
					getObjectName(), 0, true);
			if (idNotif != null && !idNotif.isNull()) {
				try {
					IDfPersistentObject notif = getSession().getObject(idNotif);
					if (notif != null)
						notif.destroy();
				} catch(DfException e) {
				}
			}
		}

		if (sNote != null && sNote.length() > 0) {
			addTrackerNote(new DfTime(), getSession().getLoginUserName(), sNote);
		}

		LOG.info("D2cWorkflowTracker::startWorkflow after notifications ({})", stopWatch);

		// State 1 together with a non-null start_date takes the tracker out of
		// getScheduledTrackers and puts it into getRunningTrackers.
		setInt("tracker_state", STATE_RUNNING);
		setTime("start_date", new DfTime());
		save();
		LOG.info("D2cWorkflowTracker::startWorkflow end after save ({})", stopWatch);
	}

	/**
	 * Gets the associated workflow state as defined in {@link IDfWorkflow}.
	 *
	 * @return The workflow state, or 2 if there is no associated workflow.
	 */
	public int getWorkflowState() throws DfException {
		IDfWorkflow workflow = getWorkflow();
		if (workflow == null)
			return 2;
		return workflow.getRuntimeState();
	}

	/**
	 * Schedules the associated workflow.
	 *
	 * @param scheduledDate
	 *            The desired starting date for the workflow.
	 * @param sNote
	 *            A comment entered by the user.
	 * @throws DfException
	 */
	public void scheduleWorkflow(IDfTime scheduledDate, String sNote) throws DfException {
		// Always builds a new workflow and adds another workflow relation, even if one already
		// exists.
		initWorkflow();
		IDfWorkflow workflow = getWorkflow();

		setTime("scheduled_start_date", scheduledDate);

		// State 0, a scheduled start date and the null start_date set by newObject are exactly
		// what getScheduledTrackers selects.
		setInt("tracker_state", STATE_SCHEDULED);

		// Get related SysObjects to audit: master documents
		List<IDfSysObject> listSysObj = getAttachmentMasters(null);
		if (listSysObj != null) {

			// Audit the event.
			IDfSysObject sysObject = null;
			for (int i = 0; i < listSysObj.size(); i++) {
				sysObject = listSysObj.get(i);
				if (sysObject != null) {
					D2AuditConfig.apply(sysObject, "d2_workflow_scheduled", workflow.getObjectName(), scheduledDate.toString(), sNote, getWorkflowConfigName(), null);
				}
			}
		}

		DfAuditTrailEx.create(this, "d2_workflow_scheduled", workflow.getObjectName(), scheduledDate.toString(), sNote, getWorkflowConfigName(), null,null);

		if (sNote != null && sNote.length() > 0) {
			setScheduledStartNote(sNote);
		}

		save();
	}

	/**
	 * Aborts the workflow, and cleans after it. If there is no associated
	 * workflow, nothing is done.
	 * 
	 * @see {@link ID2cWorkflowTracker#cleanAfterWorkflowEnded()}
	 *
	 */
	public void abortScheduledWorkflow() throws DfException {
		IDfWorkflow workflow = getWorkflow();
		if (workflow == null)
			return;

		// Destroy must come before cleaning, since cleanAfterWorkflowEnded does nothing while
		// getWorkflow still finds a workflow.
		workflow.abort();
		workflow.destroy();

		cleanAfterWorkflowEnded();
	}

	/**
	 * Destroys the created alias set (if any) and the created groups (if any).
	 */
	public void cleanAfterWorkflowEnded() throws DfException {
		// Only do this once the workflow no longer exists.
		IDfWorkflow workflow = getWorkflow();
		if (workflow != null) {
			LOG.info("Workflow still exists. No clean.");
			return;
		}

		IDfAliasSet aliasSet = null;

		try {
			// Alias sets and groups are matched by a name prefix built from the tracker's
			// chronicle id, such as alias_wf_<chronicle id>. Only one alias set is destroyed, and
			// a failure there is logged without stopping the group cleanup.
			aliasSet = (IDfAliasSet) getSession().getObjectByQualification("dm_alias_set where object_name like 'alias_wf_" + getChronicleId().getId() + "%'");
			if (aliasSet != null) {
				LOG.info("Destroy alias : {}", aliasSet.getObjectName());
				aliasSet.destroy();
				LOG.info("Destroy alias : OK");
			}
		} catch(DfException de) {
			LOG.error("{}", de);
		}

		List groupsToDelete = getTrackerCreatedGroups();
		IDfGroup group = null;
		for (int i = 0; i < groupsToDelete.size(); i++) {
			group = (IDfGroup) groupsToDelete.get(i);
			if (group != null) {
				LOG.info("Destroy group : {}", group.getGroupName());
				try {
					// Each group is destroyed on its own. A failure is logged and the remaining
					// groups are still processed.
					group.destroy();
					LOG.info("Destroy group : OK");
				} catch(DfException de) {
					LOG.error("{}", de);
				}
			}
		}
	}

	/**
	 * Saves the object, and updates the content from the XML data, if
	 * necessary.
	 */
	public void save() throws DfException {
		// Copies the cached XML into the object content before saving. Edits made through the XML
		// accessors therefore reach the repository only here and in updateWorkflowAliasSet. With
		// no cache, the stored content is left as it is.
		if (m_xmlContent != null) {
			setXmlContent(m_xmlContent);
		}

		// Press on and save if failure
		// happens because of concurrent
		// update by re-reading the latest version.
		boolean isTransaction = false;
		boolean success = false;
		// success is set to true before each attempt and only a mismatch resets it, so the loop
		// stops after the first good save. With MISMATCH_RETRY_MAX at 5 there are at most five
		// saves and four refetches, and the fifth mismatch is rethrown.
		for (int iRetry = 1; iRetry <= MISMATCH_RETRY_MAX && !success; iRetry++) {
			try {
				success = true;
				super.save();
				if (iRetry > 1) {
					LOG.warn("Success after retry.");
				}
			} catch(DfException e) {
				// Only these two repository errors are retried. Any other DfException leaves save
				// at once.
				if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1 || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
					success = false;
					if (iRetry >= MISMATCH_RETRY_MAX) {
						LOG.error("Concurrent access problem detected during save. Max number of attempts reached. Save failed.");
						throw e;
					}

					// Redo a fetch and a save
					LOG.warn("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
					try {
						// super.fetch is used rather than the override, so m_xmlContent keeps the
						// pending XML while retrying. A failed refetch is only logged, and the
						// next attempt still runs.
						super.fetch(null);
						if (m_xmlContent != null) {
							setXmlContent(m_xmlContent);
						}
					} catch (DfException e1) {
						LOG.warn("Error during fetch: {}", e1);
					}

				} else
					throw e;
			}
		}

		// Drops the cache once saved, so the next XML read comes from the stored content.
		m_xmlContent = null;

		// A transaction the caller has open is committed here, before the link method runs and the
		// object is refetched. A new transaction is begun at the end, so work done after this call
		// can no longer roll back this save.
		if (getSession().isTransactionActive()) {
			getSession().getSessionManager().commitTransaction();
			isTransaction = true;
		}

		try {
		// Init Structure of Link config.
		List<String> configs = D2LinkConfig.findValidConfigNames(this);

		if (configs != null && configs.size() > 0) {
			Map arguments = new HashMap();
			arguments.put("-id", getObjectId());
			arguments.put("-naming", Boolean.FALSE);
			arguments.put("-security", Boolean.FALSE);

			success = false;

			// Same rule as the save loop: the link configuration method runs at most five times,
			// with a refetch between runs.
			for (int iRetry = 1; iRetry <= MISMATCH_RETRY_MAX && !success; iRetry++) {
				try {
					success = true;
					D2Method.start(getSession(), D2CoreMethod.class, arguments);
					if (iRetry > 1) {
						LOG.warn("Success after retry.");
					}
				} catch(DfException e) {
					if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1 || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
						success = false;
						if (iRetry >= MISMATCH_RETRY_MAX) {
							LOG.error("Concurrent access problem detected when running D2CoreMethod. Max number of attempts reached. Save failed.");
							throw e;
						}

						// Redo a fetch and a save
						LOG.warn("Concurrent access problem detected where running D2CoreMethod. Retry number {}", new Integer(iRetry));
						try {
							super.fetch(null);
						} catch (DfException e1) {
							LOG.warn("Error during fetch: {}", e1);
						}

					} else
						throw e;
				}
			}
		}

		// Goes through the override, so the XML cache is cleared again.
		fetch(null);
		} finally {
		if (isTransaction && getSession().getSessionManager() != null) {
			getSession().getSessionManager().beginTransaction();
		}
		}
	}

	/**
	 * Set Start Note for scheduled workflow.
	 * 
	 * @param sNote
	 * @throws DfException
	 */
	public void setScheduledStartNote(String sNote) throws DfException {
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return;

		xmlNotes.setAttribute("start_note", sNote);
	}

	/**
	 * Get Start Note for scheduled workflow.
	 * 
	 * @return note
	 * @throws DfException
	 */
	public String getScheduledStartNote() throws DfException {
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return "";

		String sNote = xmlNotes.getStringAttribute("start_note");

		return sNote;
	}

	/**
	 * Add information about a note entered by the user.
	 * 
	 * @param date
	 * @param sUser
	 * @param sNote
	 * @throws DfException
	 */
	public void addTrackerNote(IDfTime date, String sUser, String sNote) throws DfException {
		addTrackerNote(date, sUser, sNote, null);
	}
	
	public void addTrackerNote(IDfTime date, String sUser, String sNote, String eventSource) throws DfException {
		XmlNode xmlNote = new XmlNodeImpl("note");
		long lUniversalDate = date.getDate().getTime();
		xmlNote.setAttribute("date", Long.toString(lUniversalDate));
		xmlNote.setAttribute("owner", sUser);
		xmlNote.setValue(sNote);

		getXmlNotes().appendXmlNode(xmlNote);
		save();
		DfAuditTrailEx.create(this, "d2_workflow_added_note", sUser, sNote,null,null,null,null,eventSource);
	}

	public XmlNode addSupervisorApplicationNameToTracker() throws DfException {

		XmlNode xmlSupervisor = new XmlNodeImpl("supervisor");
		xmlSupervisor.setAttribute("applcation_name", D2fsThreadLocal.getApplicationName());
	
		return xmlSupervisor;
	}
	
	/**
	 * Use by mail notification to add a tracker note of the form
	 * <from>(to): <subject> <note> with proper audit trail entry.
	 *
	 * @param date
	 * @param sPerformer user who performer the task
	 * @param sUser user who received the mail
	 * @param sNote
	 * @throws DfException
	 */
	public void addTrackerMailNote(IDfTime date, String sPerformer, String sUser, String sNote, String eventSource) throws DfException {
		XmlNode xmlNote = new XmlNodeImpl("note");
		long lUniversalDate = date.getDate().getTime();
		xmlNote.setAttribute("date", Long.toString(lUniversalDate));
		xmlNote.setAttribute("owner", sUser);
		xmlNote.setValue(sNote);

		getXmlNotes().appendXmlNode(xmlNote);
		save();
		DfAuditTrailEx.create(this, "d2_workflow_added_note", sPerformer, sUser, sNote,null,null,null,null,eventSource);
	}

	@Override
	public void refreshTrackerNotes() {
	}

	/**
	 * Gets the total number of notes.
	 * 
	 * @return total number of notes.
	 * @throws DfException
	 */
	public int getTrackerNoteCount() throws DfException {
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return 0;

		if (xmlNotes.getChildNodes() == null)
			return 0;

		return xmlNotes.getChildNodes().size();
	}

	/**
	 * Get the owner of a note, based on the note index.
	 * 
	 * @param i
	 *            note index.
	 * @return the user name of the note owner.
	 * @throws DfException
	 */
	public String getTrackerNoteOwner(int i) throws DfException {
		// i is a 0-based position among the note nodes. An index out of range throws from the list
		// instead of returning "". Each call refetches the tracker.
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return "";

		XmlNode xmlNote = xmlNotes.getChildNodes().get(i);

		if (xmlNote == null)
			return "";

		return xmlNote.getStringAttribute("owner");
	}

	/**
	 * Gets the date of a note, based on the note index.
	 * 
	 * @param i
	 *            note index.
	 * @return the IDfTime when the note was created from the tracker.
	 * @throws DfException
	 */
	public IDfTime getTrackerNoteDate(int i) throws DfException {
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return null;

		XmlNode xmlNote = xmlNotes.getChildNodes().get(i);

		if (xmlNote == null)
			return null;

		String sLongDate = xmlNote.getStringAttribute("date");
		// Dates are stored as epoch milliseconds. "1000" reads back as one second after
		// 1970-01-01T00:00:00Z.
		return new DfTime(new Date(Long.parseLong(sLongDate)));
	}

	/**
	 * Gets the contents of a note, based on the note index.
	 * 
	 * @param i
	 *            note index.
	 * @return a string representing the note.
	 * @throws DfException
	 */
	public String getTrackerNoteText(int i) throws DfException {
		XmlNode xmlNotes = getXmlNotes();

		if (xmlNotes == null)
			return "";

		XmlNode xmlNote = xmlNotes.getChildNodes().get(i);

		if (xmlNote == null)
			return "";

		return xmlNote.getValue();
	}

	/**
	 * Gets the list of all aliases stored in the tracker.
	 * 
	 * @return A {@link List} of {@link D2WorkflowAliasValue}.
	 */
	public List getTrackerAliases() throws DfException {
		XmlNode aliases = getXmlAliases();
		List listAliases = new ArrayList();

		if (aliases == null)
			return listAliases;

		List lAliases = aliases.getChildNodes();
		if (lAliases == null || lAliases.size() == 0)
			return listAliases;

		XmlNode nodeAlias = null;
		D2WorkflowAliasValue aliasValue = null;

		for (int i = 0; i < lAliases.size(); i++) {
			nodeAlias = (XmlNode) lAliases.get(i);
			aliasValue = new D2WorkflowAliasValue(nodeAlias);

			// Alias nodes without a name are skipped.
			if (aliasValue.getName() != null && aliasValue.getName().length() > 0) {
				listAliases.add(aliasValue);
			}
		}

		return listAliases;
	}

	/**
	 * Gets the map of {@link D2WorkflowAliasValue}.
	 * 
	 * @return A {@link Map} of {@link D2WorkflowAliasValue}.
	 */
	public Map getTrackerAliasesMap() throws DfException {
		Map result = new HashMap();
		List aliases = getTrackerAliases();
		D2WorkflowAliasValue aliasValue = null;

		for (int i = 0; i < aliases.size(); i++) {
			aliasValue = (D2WorkflowAliasValue) aliases.get(i);
			// If two aliases share a name, the later one wins.
			result.put(aliasValue.getName(), aliasValue);
		}

		return result;
	}

	/**
	 * Gets the tracker alias associated to the specified workflow alias.
	 * 
	 * @return A {@link D2WorkflowAliasValue}.
	 * @throws DfException
	 */
	public D2WorkflowAliasValue getTrackerAlias(String sName) throws DfException {
		List listAliases = getTrackerAliases();

		if (listAliases == null)
			return null;

		D2WorkflowAliasValue alias = null;

		for (int i = 0; i < listAliases.size(); i++) {
			alias = (D2WorkflowAliasValue) listAliases.get(i);
			// Matched case-insensitively; the first match is returned.
			if (alias.getName().equalsIgnoreCase(sName)) {
				return alias;
			}
		}

		return null;
	}

	/**
	 * Updates the workflow alias set based on tracker's aliases.
	 */
	public void updateWorkflowAliasSet() throws DfException {
		updateWorkflowAliasSet(null, null);
	}

	public void updateWorkflowAliasSet(IDfSession adminSession) throws DfException {
		updateWorkflowAliasSet(null, adminSession);
	}

	@SuppressWarnings("unchecked")
	public void updateWorkflowAliasSet(String workflowWithTBO, IDfSession adminSession) throws DfException {


		// Pending attribute and content changes are written with saveLock first, because the
		// method is given only the tracker id. The cache is dropped since it has just been
		// persisted.
		if (m_xmlContent != null) {
			setXmlContent(m_xmlContent);
		}
		if (isDirty()){
			saveLock();
			m_xmlContent = null;
		}

		Map mapArguments = new HashMap();
		IDfId id = getObjectId();
		mapArguments.put("-id", id);

		// An explicit value wins over the workflowWithTBO property. When both are null, the
		// argument is left out.
		if(workflowWithTBO == null) {
			workflowWithTBO =  D2fsProperties.getProperty( WORKFLOW_WITH_TBO);
		}

		if(workflowWithTBO != null) {
			LOG.debug("workflowWithTBO value is : {}", workflowWithTBO);
			mapArguments.put("-workflow_with_tbo", workflowWithTBO);
		}

		boolean runLocally = false;

		// The method runs locally only when an admin session is supplied.
		if (adminSession != null) {
			runLocally = true;
		}

		LOG.debug("mapArguments: {}", mapArguments);
		D2Method.startWithCallerInfo(getSession(), adminSession, D2WFUpdateWorkflowAliasesMethod.class, Boolean.FALSE, mapArguments, runLocally);

		// Tracker content changed
		m_xmlContent = null;
	}

	/**
	 * Updates the specified alias with a single value.
	 * 
	 * @param sAliasName
	 * @param sAliasValue
	 */
	public void updateTrackerAlias(String sAliasName, String sAliasValue) throws DfException {
		List lstAliasValues = new ArrayList();
		lstAliasValues.add(new D2WorkflowAliasValue(sAliasName, sAliasValue, D2WorkflowAliasValue.INPUT_TYPE_SINGLE));
		updateTrackerAliases(lstAliasValues);
	}

	/**
	 * Updates the specified alias with multiple values.
	 * 
	 * @param sAliasName
	 * @param lAliasValues
	 */
	public void updateTrackerAlias(String sAliasName, List lAliasValues) throws DfException {
		List lstAliasValues = new ArrayList();
		lstAliasValues.add(new D2WorkflowAliasValue(sAliasName, lAliasValues, D2WorkflowAliasValue.INPUT_TYPE_LIST));
		updateTrackerAliases(lstAliasValues);
	}

	/**
	 * Gets the list of non-started yet but scheduled workflows.
	 * @return {@link List}
	 * @throws DfException
	 */
	public static List getScheduledTrackers(IDfSession session) throws DfException {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from d2c_workflow_tracker where start_date is nulldate and scheduled_start_date is not nulldate and tracker_state=0");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		List listTrackers = new ArrayList();

		try {
			query.setDQL(dql.toString());

			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				listTrackers.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}

	/**
	 * Get all d2c_workflow_tracker set with status equal to running (tracker_state =1)
	 * @param session
	 * @return {@link List}
	 * @throws DfException
	 * @see #getRunningTrackersByTextSearch
	 */
	public static List getRunningTrackers(IDfSession session) throws DfException {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from d2c_workflow_tracker where tracker_state=1");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		List listTrackers = new ArrayList();

		try {
			query.setDQL(dql.toString());

			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				listTrackers.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}


	/**
	 * Get all running tracker on text basis matching text passed as parameter
	 * @param session
	 * @param text Text to find
	 * @return {@link List}
	 * @throws DfException
	 * @see #getRunningTrackers(IDfSession)
	 */
	public static List getRunningTrackersByTextSearch(IDfSession session, String text) throws DfException {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from d2c_workflow_tracker");
		String escapedText = text == null ? null : DfUtil.escapeQuotedString(text);
		dql.append(" search document contains '"+escapedText+"' where ");
		dql.append("tracker_state"+"="+STATE_RUNNING);



		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		List listTrackers = new ArrayList();

		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				listTrackers.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}

	/**
	 * Gets the list of trackers that have not been cleaned yet.
	 * @return {@link List}
	 * @throws DfException
	 */
	public static List getNotCleaningTrackers(IDfSession session) throws DfException {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from d2c_workflow_tracker where is_clean=0 OR is_clean is NULL");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		List listTrackers = new ArrayList();

		try {
			query.setDQL(dql.toString());

			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				listTrackers.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listTrackers;
	}

	/**
	 * Audit task responses. For each response, the workflow configuration is checked
	 * and the audit operation is performed if the activity where the response
	 * was set does not have audit_response=0 defined in its configuration.
	 *
	 * @param workitem
	 * @param actFrom
	 * @param listOutputAct
	 * @param sOperation
	 * @param sMessage
	 * @throws DfException
	 */
	public void auditTaskResponse(IDfWorkitem workitem, IDfActivity actFrom, IDfList listOutputAct, String sOperation, String sMessage) throws DfException {
		auditTaskResponse(workitem, actFrom, listOutputAct, sOperation, sMessage, getSession().getLoginUserName());
	}

	public void auditTaskResponse(IDfWorkitem workitem, IDfActivity actFrom, IDfList listOutputAct, String sOperation, String sMessage, String userName)
			throws DfException {
		ID2WorkflowConfig config = getWorkflowConfig();
		IDfProcess process = getWorkflowTemplate();
		List sysObjects = D2WorkflowUtils.getPackagedSysObjects(workitem);

		String sLabelFrom = config == null ? null : config.getEvalLabelForActivity(actFrom.getObjectName(), "task_subject", sysObjects);

		if (sLabelFrom == null || sLabelFrom.length() == 0) {
			// Problem: no label on source, set source activity name instead.
			sLabelFrom = actFrom.getObjectName();
		}

		// When audit_response is false the loop never runs and nothing is audited. Operations
		// other than the two forwarded/rejected names are not audited. Master documents are
		// reloaded for every output activity.
		boolean bAuditResponse = config == null || config.getActivityConfigOption(actFrom.getObjectName(), "audit_response", true);

		// Audit for all activities
		for (int iAct = 0; iAct < listOutputAct.getCount() && bAuditResponse; iAct++) {
			IDfActivity actAudit = (IDfActivity) listOutputAct.get(iAct);

			String sLabelTo = config == null ? null : config.getNextTaskLabel(process, actAudit, sysObjects);

			if (sLabelTo == null || sLabelTo.length() == 0) {
				// Problem: no label on dest, set dest activity name instead.
				sLabelTo = actAudit.getObjectName();
			}

			List<IDfSysObject> masterDocs = getAttachmentMasters(null);
			IDfPersistentObject perObj;

			if (masterDocs != null) {
				for (int iDoc = 0; iDoc < masterDocs.size(); iDoc++) {
					perObj = (IDfPersistentObject) masterDocs.get(iDoc);
					if (perObj != null) {

						if (sOperation.equalsIgnoreCase("d2_workflow_forwarded_task")) {
							D2AuditConfig.apply(perObj, "d2_workflow_forwarded_task", userName, sLabelFrom, sLabelTo, sMessage, null,null);
						} else if (sOperation.equalsIgnoreCase("d2_workflow_rejected_task")) {
							D2AuditConfig.apply(perObj, "d2_workflow_rejected_task", userName, sLabelFrom, sLabelTo, sMessage, null,null);
						}
					}
				}
			}

			if (sOperation.equalsIgnoreCase("d2_workflow_forwarded_task")) {
				DfAuditTrailEx.create(this, "d2_workflow_forwarded_task", userName, sLabelFrom, sLabelTo, sMessage,null,null,null,actFrom.getObjectName());
			} else if (sOperation.equalsIgnoreCase("d2_workflow_rejected_task")) {
				DfAuditTrailEx.create(this, "d2_workflow_rejected_task", userName, sLabelFrom, sLabelTo, sMessage,null,null,null,actFrom.getObjectName());
			}
		}
	}

	/**
	 * Audits task acquisition by a user. An audit trail entry is also set.
	 * @param workItem an ID2Workitem.
	 * @param queueItem
	 * @throws DfException
	 */
	public void auditTaskAcquisition(ID2Workitem workItem, IDfQueueItem queueItem) throws DfException {

		// Create audit trail entry
		DfAuditTrailEx.create(this, "d2_workflow_acquired_task", getSession().getLoginUserName(), queueItem.getTaskSubject(), null, null,null, null,workItem.getActivity().getObjectName());


		// The tracker's audit entry is written even without a configuration. Master documents are
		// audited only when a configuration exists and audit_acquired is not false.
		ID2WorkflowConfig config = getWorkflowConfig();
		if (config == null)
			return;

		// Audit the master documents if the activity configuration allows it
		boolean bAuditResponse = config.getActivityConfigOption(workItem.getActivity().getObjectName(), "audit_acquired", true);
		if (bAuditResponse) {
			List<IDfSysObject> sysObjects = getAttachmentMasters(null);
			IDfPersistentObject perObj;

			if (sysObjects != null) {
				for (int iDoc = 0; iDoc < sysObjects.size(); iDoc++) {
					perObj = (IDfPersistentObject) sysObjects.get(iDoc);

					if (perObj != null) {
						D2AuditConfig.apply(perObj, "d2_workflow_acquired_task", getSession().getLoginUserName(), queueItem.getTaskSubject(), null, null, null , null);
					}
				}
			}
		}

	}

	/**
	 * The groups created as an ACL for this workflow.
	 * @return the list of groups created by the Workflow Tracker for this workflow.
	 */
	public List getTrackerCreatedGroups() throws DfException {
		List listGroups = new ArrayList();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from dm_group where group_name like 'grp_wf_" + getChronicleId().getId() + "%'");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		try {
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				listGroups.add(getSession().getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null)
				col.close();
		}

		return listGroups;
	}

	/**
	 * Sets the package components to the current master documents followed by
	 * the given attached objects, and records the new attachments in the tracker.
	 *
	 * @param workitem
	 * @param attachedObjs List of {@link IDfSysObject} that are <b>attachments</b>. This list should not include any
	 *  master document.
	 * @throws DfException
	 */
	public void setAttachedObjects(IDfWorkitem workitem, List<IDfSysObject> attachedObjs) throws DfException {
		List<IDfSysObject> oldMasters = getAttachmentMasters(workitem);
		List<IDfId> oldAttachedChronIds = getRelatedChronicleIds(false, true);
		List<IDfId> oldAttachedIds = getRelatedObjectIds(false, true);


		// Masters followed by the new attachments
		List<IDfSysObject> components = new ArrayList<IDfSysObject>(oldMasters);
		// The new package holds the current masters followed by the given attachments.
		components.addAll(attachedObjs);

		IDfId newPackId = D2WorkflowUtils.setPackageComponents(workitem, null, null, components);

		// Relations are added only when the package update returned an id.
		if (newPackId != null && !newPackId.isNull()) {
			boolean isOptionalPackage = isOptionalPackage (workitem);
			for (IDfSysObject sysObj: attachedObjs){
				// Without optional packages, another version of an already-tracked attachment is
				// not added again. In optional mode, each distinct object id gets its own
				// relation.
				if (!isOptionalPackage && !oldAttachedChronIds.contains(sysObj.getChronicleId())) {
					addAttachment(sysObj,null, false, workitem);
				}

				if(isOptionalPackage && !oldAttachedIds.contains(sysObj.getObjectId())){
					addAttachment(sysObj,null, false, workitem);
				}
			}
		}

	}

	/**
	 * Get related chronicle ids (master of none).
	 *
	 * @param includeMaster
	 * @param includeAttached
	 * @return List of chronicle ids.
	 * @throws DfException
	 */
	public List<IDfId> getRelatedChronicleIds(boolean includeMaster, boolean includeAttached) throws DfException {
		List<IDfId> result = new ArrayList<IDfId>();

		IDfCollection col = null;
		try {
			col = getChildRelatives("D2_WF_TRACKER_DOCUMENT");

			while (col.next()) {
				try {
					IDfId idchild = col.getId("child_id");
					String sLabel = col.getString("child_label");
					int iOrder = col.getInt("order_no");

					if ((iOrder == 0 && includeMaster) || (iOrder != 0 && includeAttached)) {

						// Labelled rows already hold the chronicle id. Unlabelled rows hold an
						// object id, which is loaded to read its chronicle id. Rows that fail are
						// skipped.
						if (sLabel.length() > 0) {
							// Has label.
							if (idchild != null && !idchild.isNull()) {
								result.add(idchild);
							}
						} else {
							if (idchild != null && !idchild.isNull()) {
								IDfSysObject sysObject = (IDfSysObject) getSession().getObject(idchild);
								result.add(sysObject.getChronicleId());
							}
						}
					}
				} catch (DfException e) {}

			}
		} finally {
			if (col != null)
				col.close();
		}

		return result;
	}

	/**
	 * Get related Object Ids (master of none).
	 *
	 * @param includeMaster
	 * @param includeAttached
	 * @return List of Object ids.
	 * @throws DfException
	 */
	public List<IDfId> getRelatedObjectIds(boolean includeMaster, boolean includeAttached) throws DfException {
		List<IDfId> result = new ArrayList<IDfId>();

		IDfCollection col = null;
		try {
			col = getChildRelatives("D2_WF_TRACKER_DOCUMENT");

			while (col.next()) {
				try {
					IDfId idchild = col.getId("child_id");
					String sLabel = col.getString("child_label");
					int iOrder = col.getInt("order_no");

					if ((iOrder == 0 && includeMaster) || (iOrder != 0 && includeAttached)) {

						if (sLabel.length() > 0) {
							// Labelled rows resolve to the version carrying that label. If no
							// version carries it, the row is dropped.
							IDfVersionTreeLabels treeLabels = getSession().getVersionTreeLabels(idchild);
							idchild = treeLabels.getObjectIdFromVersionLabel(sLabel);
							if (idchild != null && !idchild.isNull()) {
								result.add(idchild);
							}
						} else {
							if (idchild != null && !idchild.isNull()) {
								IDfSysObject sysObject = (IDfSysObject) getSession().getObject(idchild);
								result.add(sysObject.getObjectId());
							}
						}
					}

				} catch (DfException e) {}
			}
		} finally {
			if (col != null)
				col.close();
		}

		return result;
	}

	@Override
	public boolean isOptionalPackage(IDfWorkitem workitem) {
		// With a workitem, the workitem's own setting is used instead of the template's.
		if (workitem != null) {
			ID2Workitem d2Workitem = D2Workitem.getInstance(workitem);
			return d2Workitem.isOptionalPackage();
		} else {
			return isOptionalPackage();
		}
	}

	@Override
	public boolean isOptionalPackage() {
		if(isStartActivityPackageVersionSet){
			LOG.debug("packageVersionSet - return - " + isStartActivityOptional);
			return isStartActivityOptional;
		}
		try {
			IDfProcess process = getWorkflowTemplate();
			int iNbAct = process.getActivityCount();
			LOG.info("D2cWorkflowTracker::startWorkflow after getActivityCount {}", iNbAct);

			IDfActivity startActivity = null;

			for (int i = 0; i < iNbAct; i++) {
				IDfActivity activity = (IDfActivity) getSession().getObject(process.getActivityDefId(i));
				if (process.getActivityType(i) == 1) {
					startActivity = activity;
					break;
				}
			}

			String packageLabel = null;
			// The loop does not stop at the first INPUT port, so the last one decides.
			for (int cntrPort = 0; cntrPort < startActivity.getPortCount(); cntrPort++) {
				if (startActivity.getPortType(cntrPort).equals("INPUT")) {
					
					packageLabel = startActivity.getPackageLabel(cntrPort);
					LOG.debug("startActivity packageLabel - " + packageLabel);
					if (packageLabel != null && !"".equals(packageLabel) && !packageLabel.isEmpty()) {
						isStartActivityOptional = false;

					} else {
						isStartActivityOptional = true;
					}
					LOG.debug("this.isStartActivityOptional - " + isStartActivityOptional);
					isStartActivityPackageVersionSet = true;

				}

			}

		} catch (DfException e) {}

		LOG.debug("returning isOptional : " + isStartActivityOptional);
		return isStartActivityOptional;
	}
}
