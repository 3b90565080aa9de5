package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;

import java.util.List;
import java.util.Map;

/**
 * interface defining workflow tracker interface
 *
 */
public interface ID2cWorkflowTracker extends IDfSysObject
{

    public static final String D2_MAIL_MANAGER_QUEUE = "d2_mail_manager";           //queue to handle sending mail user activity manager
    public static final String D2_PSEUDO_USER = "d2_pseudo_user";                   //pseudo user that receives workitems and sends e-mails
    public static final String ACL_TRACKER = "d2_acl_public";                       //public ACL for tracker
    /**
     * ISO-8859-1 uses one byte per character and covers only code points up to U+00FF, so text
     * outside that range can't be represented in this encoding.
     */
    public static final String CHARSET_ENCODING = "ISO-8859-1"; 
    
    public static final String D2C_WORKFLOW_TRACKER = "d2c_workflow_tracker";
    /*input_properties XML attributes*/
    public static final String XML_INPUT_TYPE_ATTR = "input";              //attribute containing input XML properties type (single, list)
    public static final String XML_START_NOTE_ATTR = "start_note";         //attribute contraining note written in tracker by starter
    public static final String XML_INPUT_SINGLE = "single";                //type of input properties passed to a single workflow (static)
    public static final String XML_INPUT_LIST = "list";                    //type of input properties passed as a list, updated each package revision
    /*content XML attributes*/
    public static final String XML_ROOT = "workflow";

    /**
     * The values below are the literal element and attribute names inside the tracker's XML
     * content. Changing a value changes what is looked up and written, not just the Java constant.
     */
    public static final String XML_ALIASES = "aliases";

    public static final String XML_NOTES = "notes";
    public static final String XML_NOTE = "note";

    /**
     * A hyphen is legal inside an XML name but not as its first character, so any new name built
     * from this one must keep a letter in front.
     */
    public static final String XML_EMAILS = "e-mails";
    public static final String XML_EMAIL = "e-mail";
    /**
     * Mail dates come into addMail and addMailResponse as String, unlike the IDfTime used for
     * notes and activities, so the text format is whatever the caller passes.
     */
    public static final String XML_EMAIL_SENT_DATE_ATTR = "sent_date";
    public static final String XML_EMAIL_SENT_SUBJECT_ATTR = "sent_subject";
    public static final String XML_EMAIL_ACTIVITY_ATTR = "activity";
    /**
     * getXmlEMail and addMailResponse both take this id and address one e-mail by it, so two mails
     * logged under the same id can't each be reached through it.
     */
    public static final String XML_EMAIL_ID_ATTR = "id";
    /**
     * This is separate from XML_EMAIL_ACTIVITY_ATTR, so one e-mail element can carry both activity
     * and sent_activity.
     */
    public static final String XML_EMAIL_SENT_ACITIVTY_ATTR = "sent_activity";
    public static final String XML_EMAIL_SENT_MESSAGE_ATTR = "sent_message";
    public static final String XML_EMAIL_RESPONSE_DATE_ATTR = "response_date";
    public static final String XML_EMAIL_RESPONSE_TYPE_ATTR = "response_type";
    public static final String XML_EMAIL_RESPONSE_SUBJECT_ATTR = "response_subject";
    public static final String XML_EMAIL_RESPONSE_MESSAGE_ATTR = "response_message";
    public static final String XML_EMAIL_SENT_ALIAS_ATTR = "sent_alias";
    public static final String XML_EMAIL_SENT_ADDRESS_ATTR = "sent_address";
    
    public static final String XML_ACTIVITIES = "activities";
    /**
     * Same text as XML_EMAIL_ACTIVITY_ATTR. This one is an element name and that one an attribute
     * on an e-mail, and XML keeps element and attribute names apart, so they don't collide.
     */
    public static final String XML_ACTIVITY = "activity";
    public static final String XML_PROPERTIES = "properties";
    /**
     * Same "id" as XML_EMAIL_ID_ATTR. Attributes are scoped to the element that carries them, so
     * an activity id and an e-mail id never clash.
     */
    public static final String XML_ACTIVITY_ID_ATTR = "id";
    public static final String XML_ACTIVITY_DATE_ATTR = "date";
    public static final String XML_ACTIVITY_SEQ_NO = "seqno";
    public static final String XML_ACTIVITY_OWNER_ATTR = "owner";
    public static final String XML_ACTIVITY_OPERATION_ATTR = "operation";
    public static final String XML_ACTIVITY_LABEL_ATTR = "label";
    public static final String XML_ACTIVITY_COMMENT_ATTR = "comment";
    public static final String XML_ACTIVITY_SIGNOFF_ATTR = "signoff";
    /**
     * Only the six-argument auditTaskResponse takes an intention argument; the five-argument form
     * has none.
     */
    public static final String XML_ACTIVITY_INTENTION_ATTR = "intention";

    
    /**
     * Shares "date", and "owner" below, with the activity attributes. They are told apart only by
     * the note element they sit on.
     */
    public static final String XML_NOTE_DATE_ATTR = "date";
    public static final String XML_NOTE_OWNER_ATTR = "owner";
    
    public static final String XML_ARGUMENTS = "arguments";
    public static final String XML_SUPERVISOR_APPLICATION = "applcation_name";

    
    //tracker attributes
    public static final String ATTR_WORKFLOW_RUNTIME_STATE = "workflow_runtime_state";    //runtime state of workflow
    public static final String ATTR_TRACKER_STATE = "tracker_state";
    public static final String ATTR_IS_CLEAN = "is_clean";
    public static final String ATTR_START_DATE = "start_date";
    public static final String ATTR_SCHEDULED_START_DATE = "scheduled_start_date";
    public static final String ATTR_END_DATE = "end_date";
    public static final String ATTR_SCHEDULED_END_DATE = "scheduled_end_date";
    public static final String ATTR_WORKFLOW_CONFIG_NAME = "workflow_config_name";
    public static final String ATTR_SEND_NOTIF_ON_START = "send_notif_on_start";
    public static final String ATTR_SEND_NOTIF_BEFORE_END = "send_notif_before_end";
    public static final String ATTR_NOTIF_FREQUENCY = "notif_frequency";
    
    //constants
    public static final int CLEAN = 1;
    /**
     * The clean flag is an int pair rather than a boolean, and only 1 and 0 are defined.
     */
    public static final int NOT_CLEAN = 0;
    
    //tracker states
    public static final int STATE_SCHEDULED = 0;
    /**
     * These tracker states reuse the numbers 0 to 3 from the codes listed on getWorkflowState, but
     * that list names 0 not started and 3 dropped, and 4 appears only here.
     */
    public static final int STATE_RUNNING = 1;
    public static final int STATE_TERMINATED = 2;
    public static final int STATE_ABORTED = 3;
    public static final int STATE_DUE_DATE_OVER = 4;    //workflow is past its due date

    public static final String REL_TRACKER_WORKFLOW = "D2_WF_TRACKER_WORKFLOW";             //relation between tracker and running workflow
    public static final String REL_TRACKER_DOCUMENT = "D2_WF_TRACKER_DOCUMENT";             //relation betwen tracker and an attached document
    public static final String REL_TRACKER_TEMPLATE = "D2_WF_TRACKER_TEMPLATE";             //relation betwen tracker and workflow template
    
    
    public static final String GRP_STATIC_PREFIX = "grp_wf_";                //prefix for static groups created by workflow tracker
    public static final String ALIAS_STATIC_PREFIX = "alias_wf_";            //prefix for workflow aliases
    
    public static final String XML_SUPERVISOR = "supervisor";
    
    /**
     * These are plain lowercase strings, and any String.equals comparison against them is
     * case-sensitive.
     */
    public static final String TASK_ACCEPTED = "accepted";
    public static final String TASK_REJECTED = "rejected";
    
    /**
     * returns the XML containing workflow aliases
     * @return
     */
    public XmlNode getXmlAliases() throws DfException;

    /**
     * returns the XML with list of e-mails sent in the context of workflow..
     * @return
     * @throws DfException
     */
    public XmlNode getXmlEMails() throws DfException;

    /**
     * adds the new e-mail to log
     * @param sActivityName
     * @param sAliasName
     * @param sUserAddress
     * @param sSubject
     * @param sMessage
     * @param sIDMail
     * @param sSenderUserName
     * @param success - is Mail really set? 
     * @throws DfException
     */
    public void addMail(String sActivityName, String sAliasName, String sUserAddress, String sSubject, String sMessage, String sIDMail, String sSenderUserName, boolean success) throws DfException;    

    /**
     * adds a response to mail sent for activity
     * @param sID
     * @param sSubject
     * @param sMessage
     * @param sType
     * @param sRecipientUserName
     */
    public void addMailResponse(String sID, String sSubject, String sMessage, String sType, String sRecipientUserName) throws DfException;
    
    /**
     * returns the XML of the e-mail with the given id
     * @param id
     * @return
     * @throws DfException
     */
    public XmlNode getXmlEMail(String id) throws DfException;

    /**
     * returns the XML document with the list of tracker notes
     * @return
     * @throws DfException
     */
    public XmlNode getXmlNotes() throws DfException;


    /**
     * the name of the application that the activity has to be invoked in
     *
     * @return
     * @throws DfException
     */
    public String getSupervisorApplicationName() throws DfException;

    /**
     * checks if this is a rejection during followups for regular
     * reviewers
     * @param process
     * @param sActivity
     * @param rejectedFollowup
     * @return
     * @throws DfException
     */
    public boolean isRejectedActivityFollowup(IDfProcess process, String sActivity, List rejectedFollowup) throws DfException;

    /**
     * returns XML containing the properties of workflows
     * @return
     */
    public XmlNode getXmlInputProperties() throws DfException;
    
    /**
     * creates XML contents with base elements
     * @throws DfException
     */
    public void initXmlContent() throws DfException;
    
    /**
     * returns the XML with the content of workflow notes, aliases, notes etc..
     * @return
     * @throws DfException
     */
    public XmlNode getXmlContent() throws DfException;
    
    /**
     * checks whether current date is before scheduled start date (even if current state is DORMANT)
     */
    public boolean isOutOfScheduledStartDate() throws DfException;

    /**
     * checks whether current date is after end date (even if current state is RUNNING)
     */
    public boolean isOverFinishDate() throws DfException;
    
    /*returns the workflow state
     * 0 - not started
     * 1 - running
     * 2 - terminated
     * 3 - dropped
     */
    public int getWorkflowState() throws DfException;

    /*returns a list of attached objects (without any relations!)*/
    public List<IDfSysObject> getAttachments(IDfWorkitem workitem) throws DfException;

    /**
     * return all attached objects for given workitem
     * includeMaster = true, master documents are returned
     * includeAttached = true, other attached documents are returned
     * @param includeMaster
     * @param includeAttached
     * @param workitem
     * @return
     * @throws DfException
     */
    public List<IDfSysObject> getAttachments(boolean includeMaster, boolean includeAttached, IDfWorkitem workitem) throws DfException;

    
    /*returns the list of object ids attached to workflow (without any relations)*/
    public List<IDfId> getAttachmentsIds(boolean includeMaster, boolean includeAttached, IDfWorkitem workitem) throws DfException;
    
    /*adds a new object to tracker*/
    public void addAttachment(IDfSysObject sysObject, String sVersion, boolean isMaster) throws DfException;
    
    /*initializes workflow attachments */
    public void initWorkflow() throws DfException;
    
    /*to be called while starting workflow*/
    public void startWorkflow(String sNote) throws DfException;
    
    /**
     * Takes the session first, while the three-argument startWorkflow takes it second, after the
     * TBO flag, so the two overloads can't be swapped by argument position.
     */
    public void startWorkflow(IDfSession adminSession, String sNote) throws DfException;
    
    
    /*starts the workflow corresponding to the tracker*/
    public void startWorkflow(String workflowWithTBO, IDfSession adminSession, String sNote) throws DfException;

    /**
     * schedules the workflow to be started at the given date
     * @throws DfException
     */
    public void scheduleWorkflow(IDfTime aScheduleDate, String aNote) throws DfException;
    
    /**
     * aborts scheduled workflow
     */
    public void abortScheduledWorkflow() throws DfException;
    
    /*returns the workflow configuration name*/
    public String getWorkflowConfigName() throws DfException;

    /*returns the workflow configuration corresponding to the package*/
    public ID2WorkflowConfig getWorkflowConfig() throws DfException;
    
    public IDfProcess getWorkflowTemplate() throws DfException;
    
    /*returns the workflow that corresponds to the started tracker*/
    public IDfWorkflow getWorkflow() throws DfException;
    
    public void setWorkflow(IDfWorkflow workflow) throws DfException;
    
    public void setWorkflowTemplate(IDfProcess template) throws DfException;
    
    public void setWorkflowConfigName(String sWorkflowConfigName) throws DfException;
  
    /**
     * updates group aliases with proper values
     * @throws DfException
     */
    public void updateWorkflowAliasSet() throws DfException;
    
    public void updateWorkflowAliasSet(IDfSession session) throws DfException;
    
    /**
     * updates a tracker alias
     * @param aliasName
     * @param aAliasValue
     * @throws DfException
     */
    public void updateTrackerAlias(String aliasName, String aAliasValue) throws DfException;
    
    /**
     * With a raw List the element type isn't checked at compile time, so passing the wrong element
     * type can only surface at run time.
     */
    public void updateTrackerAlias(String aliasName, List aAliasValues) throws DfException;
    
    /**
     * Updates a single value to tracker alias
     * @param aliasName
     * @param aAliasValue
     * @throws DfException
     */
    public void updateTrackerAlias(String aliasName, D2WorkflowAliasValue aAliasValue) throws DfException;
    
    /**
     * updates tracker aliases
     * @param aAliases
     * @throws DfException
     */
    public void updateTrackerAliases(List aAliases) throws DfException;

    /**
     * returns a list of original aliases from tracker
     * @return
     * @throws DfException
     */
    public List getTrackerAliases() throws DfException;

    /**
     * returns value map of tracker aliases
     * @return
     * @throws DfException
     */
    public Map getTrackerAliasesMap() throws DfException;

    
    /**
     * returns alias value
     * @param aliasName
     * @return
     * @throws DfException
     */
    public D2WorkflowAliasValue getTrackerAlias(String aliasName) throws DfException;
    
    
    /**
     * cleans up the tracker after the workflow has ended
     */
    public void cleanAfterWorkflowEnded() throws DfException;

    /**
     * adds a volume item to log
     */
    public void addTrackerNote(IDfTime date, String sUser, String sNote, String eventSource) throws DfException;


    public void addTrackerMailNote(IDfTime date, String sPerformer, String sUser, String sNote, String eventSource) throws DfException;

    /**
     * adds a volume item to log
     */
    public void addTrackerNote(IDfTime aDate, String aOwner, String aText) throws DfException;

    /**
     * Adds a follow up date to an activity
     * @param date
     * @param owner
     * @param taskName
     * @param seqNo
     * @return
     */
    public XmlNode addActivityFollowup(IDfTime date, String owner, String taskName, int seqNo) throws DfException;

    /**
     * Adds properties to the attributes
     * @param date
     * @param owner
     * @return
     * @throws DfException
     */
    public XmlNode addInputProperties(IDfTime date, String owner) throws DfException;

    /**
     * stores the scheduled start note and adds it to log
     */
    public void setScheduledStartNote(String scheduledStartNote) throws DfException;
    
    /**
     * returns the scheduled start note contents
     */
    public String getScheduledStartNote() throws DfException;
    
    /**
     * The note getters below address a note by position, so the owner, date and text of one note
     * come from calls with the same index.
     */
    public void refreshTrackerNotes() throws DfException;
    
    public int getTrackerNoteCount() throws DfException;
    
    public String getTrackerNoteOwner(int aIndex) throws DfException;
    
    /**
     * Note dates come back as IDfTime, while mail dates are handled as plain strings.
     */
    public IDfTime getTrackerNoteDate(int aIndex) throws DfException;
    
    /**
     * Raw List: callers get no compile-time element type and have to cast each entry.
     */
    public List getTrackerCreatedGroups() throws DfException;
    
    public String getTrackerNoteText(int aIndex) throws DfException;

    /**
     * saves the tracker object
     */
    public void save() throws DfException;


    /**
     *
     * @param workitem
     * @param actFrom
     * @param listOutputAct
     * @param sOperation
     * @param sMessage
     * @param userName
     */
    public void auditTaskResponse(IDfWorkitem workitem, IDfActivity actFrom, IDfList listOutputAct, String sOperation, String sMessage, String userName) throws DfException;

    /**
     * Put the activity response to xml
     * @param workitem
     * @param actFrom
     * @param listOutputAct
     * @param sOperation
     * @param sMessage
     *
     */
    public void auditTaskResponse(IDfWorkitem workitem, IDfActivity actFrom, IDfList listOutputAct, String sOperation, String sMessage) throws DfException;

    /*returns the list of master documents attached to workflow*/
    public List<IDfSysObject> getAttachmentMasters(IDfWorkitem workitem) throws DfException;

    /*returns the list of master documents object ids attached to workflow*/
    public List<IDfId> getAttachmentMasterIds(IDfWorkitem workitem) throws DfException;

    /*returns the list of master documents chronicle ids attached to workflow*/
    public List<IDfId> getAttachmentMasterChronicleIds(IDfWorkitem workitem) throws DfException;

    /**
     * Add activity acquisition audit
     * @param workitem
     * @param itm
     */
    public void auditTaskAcquisition(ID2Workitem workitem, IDfQueueItem itm) throws DfException;


    /**
     * Set linked objects to tracker, removes all objects
     * @param workitem
     * @param objs
     */
    public void setAttachedObjects(IDfWorkitem workitem, List<IDfSysObject> objs) throws DfException;

    /**
     * return list of all chronicle objects related
     * @param includeMaster
     * @param includeAttached
     * @return
     */
    public List<IDfId> getRelatedChronicleIds(boolean includeMaster,boolean includeAttached) throws DfException;

    /**
     * gets the related object ids
     * @param includeMaster
     * @param includeAttached
     * @return
     */
    public List<IDfId> getRelatedObjectIds(boolean includeMaster, boolean includeAttached) throws DfException;


    /**
     * Checks if workflow uses optional packages or current task uses optional packages (for reviewers, etc)
     * @return
     */
    public boolean isOptionalPackage();
    
    /**
     * Checks if the given workitem points to from forms using optional package
     * @param workitem
     * @return
     */
    public boolean isOptionalPackage(IDfWorkitem workitem);

}
