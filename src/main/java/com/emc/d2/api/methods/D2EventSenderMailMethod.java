/*
 * Handles one workflow event notification: it decides whether the event belongs to a D2-tracked
 * workflow, then either passes it to the dm_event_sender server method or builds and sends
 * localized D2 mails itself. Two entry points, main for command-line runs and execute for the
 * ID2Method contract, follow the same path. They parse the arguments into a name-to-value map,
 * preload the package object, call isWorkflowEventNotD2 and, for D2 workflows, gather the
 * repository locales and let computePseudoWorkitem rewrite the map. They then audit selected
 * events and choose between runDmEventSenderMethod and sendD2Mail from the mail config's event
 * list. The shared argument map is changed along the way, so later steps read the event name and
 * task fields that earlier steps wrote. Environment variables such as addWebServerPort,
 * sanitizeParameters and argumentsNamesMailMethod change how the arguments are parsed and
 * forwarded.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2ProtectParams;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.workflows.D2WorkflowUtils;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

/**
 * Holds no instance state. Every helper is static and works on the session and argument map it is
 * given; execute is the only instance method and delegates to those helpers.
 */
public final class D2EventSenderMailMethod implements ID2Method {
	/**
	 * Named after this class; most messages go through s_logger instead, which is registered under
	 * the D2Method class name.
	 */
	private static final org.slf4j.Logger LOG = C6Logger.getAPILogger(D2EventSenderMailMethod.class.getName());

	/**
	 * Keys of the argument map; they match entries of ARGUMENT_NAMES, and router_id and
	 * router_name hold the workflow id and name.
	 */
	public final static String ARG_WORKFLOW_ID = "router_id";
	public final static String ARG_WORKFLOW_NAME = "router_name";
	public final static String ARG_EVENT = "event_name";
	public final static String ARG_PACKAGE_ID = "package_id";
	public final static String ARG_PACKAGE_TYPE = "package_type";
	/**
	 * Splits the argumentsNamesMailMethod environment variable into parameter names, so
	 * "docbase_name,event_name" gives two names.
	 */
	public final static String STR_VALUE_SEPARATOR = ",";

	public final static String ARG_SENDER_NAME = "sender_name";
	public final static String ARG_SUPERVISOR_NAME = "supervisor_name";

	public final static String PROPERTIES_SUBJECT_SUFFIX = "Subject";
	public final static String PROPERTIES_MESSAGE_SUFFIX = "Message";
	/**
	 * Prefixes of $value() wildcards in mail templates: "document." is read from the first
	 * packaged object, "task." from the activity labels and "tracker." from the workflow tracker.
	 */
	public final static String D2_VALUE_DOC_PREFIX = "document.";
	public final static String D2_VALUE_TASK_PREFIX = "task.";
	public final static String D2_VALUE_TRACKER_PREFIX = "tracker.";
	/**
	 * recipient_name is the first source of the single recipient address; mail_user_name is used
	 * only when recipient_name is blank.
	 */
	public final static String ARG_RECIPIENT_NAME = "recipient_name";
	public final static String ARG_RECIPIENT_LOGIN_NAME = "recipient_login_name";

	public final static String ARG_MAIL_USER_NAME = "mail_user_name";
	public final static String ARG_MESSAGE_TEXT = "message_text";
	public final static String ARG_STAMP = "stamp";
	public final static String ARG_TASK_NUMBER = "task_number";
	public final static String ARG_TASK_NAME = "task_name";
	/**
	 * Path of a file with one recipient per line; the address is the second pipe-separated token
	 * of each line.
	 */
	public final static String ARG_BULK_MAIL_FILE = "bulk_mail_file";
	public final static String ARG_TEMP_FILE_NAME = "temp_file_name";
	public final static String ARG_WEB_SERVER = "web_server";
	public final static String ARG_WEB_SERVER_PORT = "web_server_port";
	
	/**
	 * Order matters: in positional mode the i-th command-line token is stored under the i-th name,
	 * and the same order fixes the order of the quoted values sent to dm_event_sender. The list
	 * holds 31 names; user_name is not among them.
	 */
	private static final String[] ARGUMENT_NAMES = { 
		"docbase_name",
		"due_date",
		"event_name",
		"message_text",
		"object_name",
		"package_id",
		"planned_start_date",
		"task_priority",
		"router_id",
		"router_name",
		"sender_name",
		"supervisor_name",
		"task_name",
		"task_number",
		"recipient_login_name",
		"recipient_name",
		"platform",
		"mail_user_name",
		"stamp",
		"date_sent",
		"link_cnt",
		"package_type",
		"content_type",
		"content_size",
		"dos_extension",
		"web_server",
		"web_server_type",
		"temp_file_name",
		"mail_script",
		"bulk_mail_file",
		"smtp_server"
	};

	/**
	 * Same 32-name layout as ARGUMENT_NAMES with web_server_port inserted right after web_server,
	 * so every later positional index shifts by one; for example web_server_type moves from index
	 * 26 to 27. It is chosen when argumentsWithAddtionalParameter returns true.
	 */
	private static final String[] ARGUMENT_NAMES_UPDATED = { 
		"docbase_name",
		"due_date",
		"event_name",
		"message_text",
		"object_name",
		"package_id",
		"planned_start_date",
		"task_priority",
		"router_id",
		"router_name",
		"sender_name",
		"supervisor_name",
		"task_name",
		"task_number",
		"recipient_login_name",
		"recipient_name",
		"platform",
		"mail_user_name",
		"stamp",
		"date_sent",
		"link_cnt",
		"package_type",
		"content_type",
		"content_size",
		"dos_extension",
		"web_server",
		"web_server_port",
		"web_server_type",
		"temp_file_name",
		"mail_script",
		"bulk_mail_file",
		"smtp_server"
	};
	
	/**
	 * Server method invoked through DO_METHOD for events that D2 does not handle itself.
	 */
	private static String DM_EVENT_SENDER = "dm_event_sender";

	/**
	 * Registered under D2Method's class name rather than this class, so its output appears under
	 * that logger.
	 */
	private static Logger s_logger = C6Logger.getAPILogger(D2Method.class.getName());

	public static final int RETURN_FATAL = -1;
	public static final String RETURN_FATAL_STR = "-1";
	public static final int RETURN_SUCCESS = 0;
	public static final String RETURN_SUCCESS_STR = "0";
	public static final int RETURN_WARNING = 1;
	public static final String RETURN_WARNING_STR = "1";

	/**
	 * Besides naming an argument, "-docbase_name" on the command line is what
	 * argumentsWithParamterName uses to detect the "-name value" layout.
	 */
	public static final String ARG_DOCBASE = "docbase_name";
	public static final String ARG_USERNAME = "user_name";
	public static final String ARG_PASSWORD = "password";
	public static final String ARG_DOMAIN = "domain_name";
	public static final String LAUNCH_ASYNC = "launch_async";

	/**
	 * "task.subject" and "task.message" are the two task wildcards with special handling; they
	 * resolve to the activity's task_subject and task_instructions labels.
	 */
	public static final String TASK_SUBJECT = D2_VALUE_TASK_PREFIX + "subject";
	public static final String TASK_MESSAGE = D2_VALUE_TASK_PREFIX + "message";

	/**
	 * Opening text of a placeholder; its length of 7 is skipped to reach the attribute name inside
	 * "$value(name)".
	 */
	public final static String DOLLAR_VALUE = "$value(";
	public final static int DOLLAR_VALUE_LENGTH = DOLLAR_VALUE.length();

	/**
	 * Join the texts of several locales into the common subject and message; for example, subjects
	 * "Review" and "Revue" give "Review - Revue".
	 */
	public final static String DEFAULT_SEPARATOR_SUBJECT = " - ";
	public final static String DEFAULT_SEPARATOR_MESSAGE = "<BR><HR><BR>";

	/**
	 * Membership is tested with indexOf on this joined string, so any substring of it counts as a
	 * match, not only a whole entry.
	 */
	public final static String AUDITED_EVENTS = "dm_startedworkitem,dm_terminateworkflow,dm_delegatedworkitem";

	/**
	 * Replacement table applied in turn to each value forwarded to dm_event_sender while
	 * sanitizing is on.
	 */
	public static Map<String, String> SANITIZER = new HashMap<String, String>();

	static {
		// A value such as "a|b" is forwarded as "a:b". The web_server split on "|" in
		// runDmEventSenderMethod happens before this table is applied, so it still sees the pipe.
		SANITIZER.put("|", ":");
	}

	/**
	 * Runs the standard dm_event_sender method with the given arguments.
	 * 
	 * @param session
	 *            IDfSession reference
	 * @param arguments
	 *            Arguments of the method
	 * @param parameterNames
	 *            Ordered names of the arguments to pass
	 * @return Attributes of the method result
	 * @throws DfException
	 */
	public static Map runDmEventSenderMethod(IDfSession session, Map<String, String> arguments, List<String> parameterNames) throws DfException {
		// Filled from the first row of the DO_METHOD result, mapping each attribute name to its
		// string value; it stays empty when the collection has no row.
		Map result = new HashMap();

		// DO_METHOD takes three parallel lists: parameter names, their types ("S" for string) and
		// their values. Index 0 pairs METHOD with dm_event_sender, and index 1 pairs ARGUMENTS
		// with the joined argument string appended further down, so values must be appended in the
		// same order as the names.
		IDfList listParms = new DfList();
		IDfList listTypes = new DfList();
		IDfList listVals = new DfList();

		listParms.appendString("METHOD");
		listParms.appendString("ARGUMENTS");
		listTypes.appendString("S");
		listTypes.appendString("S");
		listVals.appendString(DM_EVENT_SENDER);

		StringBuffer bufferArguments = new StringBuffer(512);

		// get web_server_port as an addtional parameter
		boolean addWebServerPort = false;
		// The flag stays false unless the variable is set; Boolean.parseBoolean returns true only
		// for "true", ignoring case, so any other text also leaves it false.
		try {
			if (System.getenv("addWebServerPort") != null) {
				addWebServerPort = Boolean.parseBoolean(System.getenv("addWebServerPort"));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		// With the flag on, a web_server value of "srv|8080" is split into web_server "srv" and
		// web_server_port "8080", and the new name is inserted into the order just after
		// web_server. A value without a pipe is forwarded unchanged.
		if (addWebServerPort) {
			s_logger.info("Adding web_server_port to default arguments ? {}", addWebServerPort);
			String webServer = arguments.get(ARG_WEB_SERVER);
			List<String> values = StringUtil.split(webServer, "|");
			if (values.size() >= 2) {
				arguments.put(ARG_WEB_SERVER, values.get(0));
				arguments.put(ARG_WEB_SERVER_PORT, values.get(1));
				// Copied first because the list may come from Arrays.asList, which is fixed-size
				// and rejects add.
				parameterNames = new ArrayList<String>(parameterNames);
				parameterNames.add(parameterNames.indexOf(ARG_WEB_SERVER) + 1, ARG_WEB_SERVER_PORT);
			}
		}

		// Builds the single ARGUMENTS string, one quoted value per name in parameterNames order.
		bufferArguments = bufferArgumentsforEventSender(parameterNames, arguments);

		s_logger.info("Arguments being sent to dm_event_sender: " + bufferArguments.toString());
		listVals.appendString(bufferArguments.toString());

		// execute METHOD
		IDfCollection col = null;
		try {
			// apply with a null object id runs the server method; the finally block closes the
			// collection even when reading the row throws.
			col = session.apply(null, "DO_METHOD", listParms, listTypes, listVals);

			if (col.next()) {
				int count = col.getAttrCount();
				for (int i = 0; i < count; i++) {
					IDfAttr attr = col.getAttr(i);
					String attrName = attr.getName();
					String attrValue = col.getString(attrName);

					result.put(attrName, attrValue);
				}
			}
		}

		finally {
			if (col != null) {
				col.close();
			}
		}

		return result;
	}

	/**
	 * Walks paramNames in order, looks up each value, optionally runs it through SANITIZER, swaps
	 * double quotes for single quotes and appends it quoted. A name with no value is appended as
	 * "null", because StringBuffer.append writes that text for a null String; names [event_name,
	 * router_id] with only event_name set give  "dm_startedworkitem"  "null".
	 */
	private static StringBuffer bufferArgumentsforEventSender(List<String> paramNames, final Map arguments) {
		// Sanitizing is on by default; only a sanitizeParameters variable that does not parse as
		// true turns it off.
		boolean sanitizeParameters = true;
		try {
			if (System.getenv("sanitizeParameters") != null) {
				sanitizeParameters = Boolean.parseBoolean(System.getenv("sanitizeParameters"));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		s_logger.info("Sanitizer enabled ? : {}", sanitizeParameters);

		StringBuffer bufferArguments = new StringBuffer(512);
		for (int i = 0; i < paramNames.size(); i++) {

			String sKey = paramNames.get(i);
			String sVal = (String) arguments.get(sKey);

			if (sanitizeParameters) {
				// Each table entry is applied to the result of the previous one, and a log line is
				// written only when the value changed.
				for (Map.Entry<String, String> entry : SANITIZER.entrySet()) {
					if (sVal != null) {
						String oldValue = sVal;
						sVal = StringUtil.replaceAll(sVal, entry.getKey(), entry.getValue());
						if (!oldValue.equals(sVal)) {
							s_logger.info("Sanitized : {} -> {}", oldValue, sVal);
						}
					}
				}
			}

			if (sVal != null) {
				// Each value is passed as a quoted argument, so it cannot hold a double quote
				sVal = StringUtil.replaceAll(sVal, "\"", "'");
			}

			// Each value is preceded by two spaces and wrapped in double quotes, so an empty value
			// still takes its own position as "".
			bufferArguments.append(' ');
			bufferArguments.append(" \"");
			bufferArguments.append(sVal);
			bufferArguments.append('"');
		}
		return bufferArguments;
	}

	/**
	 * Permits to send a D2 mail.
	 * 
	 * @param session
	 *            IDfSession reference
	 * @param arguments
	 *            Arguments of the method
	 * @param sEvent
	 *            Current D2 event
	 * @param mailConfig
	 *            D2 mail config
	 * @param locales
	 *            Locales list
	 * @throws DfException
	 *             the DfException
	 * @throws AddressException
	 *             the AddressException
	 * @throws MessagingException
	 *             the MessagingException
	 * @throws FileNotFoundException
	 *             the FileNotFoundException
	 * @throws IOException
	 *             the IOException
	 */
	@SuppressWarnings("unused")
	public static void sendD2Mail(final IDfSession session, final Map<String, String> arguments, String sEvent, ID2MailConfig mailConfig, final List locales)
			throws DfException, AddressException, MessagingException, FileNotFoundException, IOException {
		// Recipients come from one source, tried in order: the users of the pseudo pending queue
		// items for timer events, the bulk mail file, or the recipient_name or mail_user_name
		// argument. A later source is used only while the list is still empty.
		List<InternetAddress> userMails = new ArrayList<InternetAddress>();
		String mailSubject = "";
		String mailObject = "";

		// Starts as a copy of all arguments, so a template can use any of them, such as
		// $value(task_name); wildcard values resolved below are added to the same map.
		HashMap mapValues = new HashMap(arguments);
		IDfPersistentObject perObj = null;

		// A package id that is not an object id, or an object that cannot be loaded, leaves perObj
		// null; then no packaged objects, tracker or activity are found and the document wildcards
		// resolve to empty strings.
		if (arguments.containsKey(ARG_PACKAGE_ID)) {
			String sID = arguments.get(ARG_PACKAGE_ID);
			if (DfUtil.isObjectId(sID)) {
				try {
					perObj = session.getObject(new DfId(sID));
				} catch (DfException e) {
				}
			}
		}

		String recipientLoginName = arguments.get(ARG_RECIPIENT_LOGIN_NAME);

		// Timer events addressed to d2_pseudo_user are resolved to the real users owning the
		// pseudo pending queue items; each user's user_address is read and empty addresses are
		// skipped.
		if ((sEvent.equals("Pre Timer Expires") || sEvent.equals("Post Timer Expires")) && recipientLoginName.equals("d2_pseudo_user")) {
			s_logger.info("Event : {}", sEvent);

			if (perObj != null && perObj instanceof IDfWorkitem) {
				ID2Workitem d2workitem = D2Workitem.getInstance((IDfWorkitem) perObj);

				List<IDfQueueItem> queueItems = d2workitem.getPseudoPendingQueueItems();

				for (IDfQueueItem queueItem : queueItems) {
					IDfUser user = session.getUser(queueItem.getName());
					String address = user.getUserAddress();
					if (!StringUtil.isNullOrEmpty(address)) {
						userMails.add(new InternetAddress(address));
					}
				}
			}

			s_logger.info("Calculate user mails from pseudo pending queue items : {}", userMails);
		}

		ID2WorkflowConfig workflowConfig = null;
		IDfActivity activity = null;
		ID2cWorkflowTracker tracker = null;
		List listObjects = new ArrayList();

		// Handles three shapes of package object. A workitem yields its activity, packaged objects
		// and tracker; a workflow yields packaged objects and a tracker but no activity; any other
		// object is the only document. Only the workitem branch sets activity, so the
		// no_notification check and the task wildcards apply only to workitems.
		if (perObj != null && perObj instanceof IDfWorkitem) {
			s_logger.debug("Detected workitem.");
			ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem) perObj);
			activity = workitem.getActivity();
			if (activity != null) {
				s_logger.trace("Dump of activity : {}", activity.dump());
			} else {
				s_logger.info("Activity is NULL or not found.");
			}

			List listPackaged = workitem.getPackagedSysObjects();
			if (listPackaged != null && listPackaged.size() > 0) {
				listObjects.addAll(listPackaged);
			}

			s_logger.debug("Found packaged objects count : {}", listObjects.size());

			tracker = workitem.getWorkflowTracker();
			if (tracker != null) {
				s_logger.trace("Dump of tracker : {}", tracker);
				workflowConfig = tracker.getWorkflowConfig();
				if (workflowConfig != null) {
					s_logger.debug("Worklfow config found : {}", workflowConfig.getObjectName());
				} else {
					s_logger.info("Config not found !");
				}
			} else {
				s_logger.info("Tracker not found !");
			}
		} else if (perObj != null && perObj instanceof IDfWorkflow) {
			IDfWorkflow workflow = (IDfWorkflow) perObj;
			List listPackaged = D2WorkflowUtils.getPackagedSysObjects(workflow);
			if (listPackaged != null && listPackaged.size() > 0) {
				listObjects.addAll(listPackaged);
			}

			tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
			if (tracker != null) {
				workflowConfig = tracker.getWorkflowConfig();
			}
		}

		else if (perObj != null) {
			listObjects.add(perObj);
		}

		// The activity option no_notification defaults to false; when true, the method returns
		// before any text is built or any mail is sent, without raising an error.
		if ((workflowConfig != null) && (activity) != null) {
			s_logger.info("Check flag for not sending mail.");
			boolean bFlagNotSendNotif = workflowConfig.getActivityConfigOption(activity.getObjectName(),
					"no_notification", false);
			s_logger.info("Not sending mail={}", new Boolean(bFlagNotSendNotif));
			if (bFlagNotSendNotif) {
				s_logger.info("Do not send notification for this activity. Abort sending mail.");
				return;
			}
		}

		// Keyed by the locale's language code, such as "en"; they hold that locale's own texts for
		// addresses whose users all share that language.
		HashMap mailSubjects = new HashMap();
		HashMap mailObjects = new HashMap();

		// Each locale fetches its templates, resolves their wildcards into mapValues, substitutes
		// them and appends the result to the common texts. mapValues is shared across locales:
		// document, task and tracker values are stored again for every locale, while the last
		// branch only fills names not already present.
		for (int i = 0; i < locales.size(); i++) {
			Locale locale = (Locale) locales.get(i);

			s_logger.debug("Locale found : {}", locale.toString());

			String sSubjectLocalized = mailConfig.getSubjectForEventNotification(sEvent, locale);
			s_logger.debug("Subject for locale  : {}", sSubjectLocalized);
			String sMessageLocalized = mailConfig.getMessageForEventNotification(sEvent, locale);
			s_logger.debug("Message for locale  : {}", sMessageLocalized);

			List attributesSubject = DfUtilEx.getDollarValueAttributes(sSubjectLocalized);
			if (attributesSubject == null) {
				attributesSubject = new ArrayList();
			}

			List attributesMessage = DfUtilEx.getDollarValueAttributes(sMessageLocalized);
			if (attributesMessage == null) {
				attributesMessage = new ArrayList();
			}

			List allAttributes = new ArrayList();
			allAttributes.addAll(attributesSubject);
			allAttributes.addAll(attributesMessage);
			s_logger.debug("Found wildcards  : {}", allAttributes.size());

			// Picks the resolution rule by wildcard prefix; a null entry is ignored.
			for (int iAttr = 0; iAttr < allAttributes.size(); iAttr++) {
				String sAttr = (String) allAttributes.get(iAttr);
				String sAttrValue = "";

				if (sAttr != null) {
					s_logger.trace("Wildcard  : {}", sAttr);
					// For "document.object_name", the text "$value(object_name)" is evaluated
					// against the first packaged object. If the result still equals that
					// placeholder, the attribute was not resolved and an empty string is stored,
					// which removes the placeholder from the mail.
					if (sAttr.startsWith(D2_VALUE_DOC_PREFIX)) {
						String sDocAttr = sAttr.substring(D2_VALUE_DOC_PREFIX.length());
						if (listObjects.size() > 0) {
							IDfPersistentObject attrObj = (IDfPersistentObject) listObjects.get(0);
							// Retrieve document attribute value
							String sTmpValue = "";
							sTmpValue = D2Util.replaceDollarValue(DOLLAR_VALUE + sDocAttr + ")", attrObj);

							if (sTmpValue.equals(DOLLAR_VALUE + sDocAttr + ")")) {
								sTmpValue = "";
							} else {
								sAttrValue = sTmpValue;
							}
						}

						mapValues.put(sAttr, sAttrValue);
					} else if (sAttr.startsWith(D2_VALUE_TASK_PREFIX) && (workflowConfig != null) && (activity != null)) {
						s_logger.trace("Trying to evaluate label...");
						if (sAttr.equalsIgnoreCase(TASK_SUBJECT)) {
							String sLabel = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(), "task_subject",
									listObjects, locale);
							if ((sLabel != null) && (sLabel.length() > 0)) {
								sAttrValue = sLabel;
							} else {
								sAttrValue = activity.getObjectName();
							}
						} else if (sAttr.equalsIgnoreCase(TASK_MESSAGE)) {
							String sLabel = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(),
									"task_instructions", listObjects, locale);
							if ((sLabel != null) && (sLabel.length() > 0)) {
								sAttrValue = sLabel;
							}
						}

						mapValues.put(sAttr, sAttrValue);
					} else if (sAttr.startsWith(D2_VALUE_TRACKER_PREFIX) && (tracker != null)) {
						String sDocAttr = StringUtil.replaceAll(sAttr, D2_VALUE_TRACKER_PREFIX, "");
						sAttrValue = D2Util.replaceDollarValue(DOLLAR_VALUE + sDocAttr + ")", tracker);
						sAttrValue = DfUtilEx.replaceDollarAlias(sAttrValue, session, false);
						mapValues.put(sAttr, sAttrValue);
					} else if (!mapValues.containsKey(sAttr)) {
						mapValues.put(sAttr, sAttrValue);
					}

					s_logger.debug("Wildcard value :{} = {}", sAttr, sAttrValue);
				}
			}

			// Replace localize current subject
			sSubjectLocalized = replaceDollarValue(sSubjectLocalized, mapValues, false);
			// Three passes run in order: the map pass just above replaces $value() placeholders,
			// this one resolves alias references through the session, and the tracker pass handles
			// the remaining D2 dollar expressions.
			sSubjectLocalized = DfUtilEx.replaceDollarAlias(sSubjectLocalized, session, false);
			if (tracker != null) {
				sSubjectLocalized = D2DollarReplace.getString(sSubjectLocalized, tracker);
			}
			s_logger.trace("Updated localized subject : {}", sSubjectLocalized);
			// An empty localized subject is neither appended nor stored under its language, so
			// recipients of that language receive the common subject.
			if (sSubjectLocalized.length() > 0) {
				if (mailSubject.length() > 0) {
					mailSubject += DEFAULT_SEPARATOR_SUBJECT;
				}

				mailSubject += sSubjectLocalized;
				mailSubjects.put(locale.getLanguage(), sSubjectLocalized);
			}

			// Replace localize current message
			sMessageLocalized = replaceDollarValue(sMessageLocalized, mapValues, false);
			sMessageLocalized = DfUtilEx.replaceDollarAlias(sMessageLocalized, session, false);

			if (tracker != null) {
				sMessageLocalized = D2DollarReplace.getString(sMessageLocalized, tracker);
			}

			s_logger.trace("Updated localized message : {}", sMessageLocalized);
			// Messages of several locales are joined with the HTML rule separator, and each
			// non-empty message is stored under its language code.
			if (sMessageLocalized.length() > 0) {
				if (mailObject.length() > 0) {
					mailObject += DEFAULT_SEPARATOR_MESSAGE;
				}

				mailObject += sMessageLocalized;
				mailObjects.put(locale.getLanguage(), sMessageLocalized);
			}
		}

		// Get user mails
		if (userMails.size() == 0) {
			// Read only when no pseudo-queue recipients were found and the argument holds a
			// non-blank path.
			String sBulkMailFile = arguments.get(ARG_BULK_MAIL_FILE);
			if ((sBulkMailFile != null) && (sBulkMailFile.trim().length() > 0)) {
				s_logger.info("Calculate user mails from bulk mail file");

				// Get user mail from bulk file
				sBulkMailFile = sBulkMailFile.trim();
				File fMsg = new File(sBulkMailFile);
				// A missing file raises DfException, and a FileNotFoundException from opening it
				// is rethrown. An IOException while reading is logged and stops reading, and the
				// finally block always closes the reader.
				if (fMsg.exists()) {
					try {
						// Open the file
						BufferedReader reader = new BufferedReader(new FileReader(fMsg));
						String sLine = "";

						try {
							// Read file line by line
							while ((sLine = reader.readLine()) != null) {
								// Split line
								List<String> lTokens = StringUtil.split(sLine, "|");
								String sUserMail = null;

								// A line "name|address|rest" gives "address", which is trimmed and
								// validated; lines with fewer than two tokens or an invalid
								// address are skipped, the latter with a log entry.
								if ((lTokens != null) && (lTokens.size() >= 2)) {
									sUserMail = lTokens.get(1);
								}

								// Only keep not empty address
								if (sUserMail != null && sUserMail.length() > 0) {
									// Check the format of the mail address
									try {
										sUserMail = sUserMail.trim();
										InternetAddress address = new InternetAddress(sUserMail);
										// Raises an exception if the address is invalid
										address.validate();
										// Add to mail list
										userMails.add(address);
									} catch (AddressException e) {
										s_logger.info("Invalid mail address '" + sUserMail + "': " + " " + e.getMessage());
									}
								}
							}
						} catch (IOException e) {
							LOG.error("{}", e);
						} finally {
							// Close the reader
							reader.close();
						}
					} catch (FileNotFoundException e) {
						throw e;
					}

					// delete the file
					if (!userMails.isEmpty()) {
						FileUtil.deleteQuietly(fMsg);
					} else {
						s_logger.warn("File '" + sBulkMailFile + "' not deleted: " + " no valid mail addresses found");
					}
				} else {
					throw new DfException("File '" + sBulkMailFile + "' not found. Cannot find user addresses.");
				}
			} else {
				s_logger.info("Calculate user mail from argument");

				// Get single user mail
				String sUserMail = arguments.get(ARG_RECIPIENT_NAME);
				// A recipient_name that is null, empty or only whitespace falls back to
				// mail_user_name; if both are blank a DfException is thrown. The InternetAddress
				// constructor parses the text and throws AddressException on malformed input.
				if ((sUserMail == null) || (sUserMail.length() == 0) || (sUserMail.trim().length() == 0)) {
					sUserMail = arguments.get(ARG_MAIL_USER_NAME);
				}

				if ((sUserMail != null) && (sUserMail.length() > 0) && (sUserMail.trim().length() > 0)) {
					userMails.add(new InternetAddress(sUserMail));
				} else {
					throw new DfException("User mail address not found.");
				}
			}
		}

		// Send mail(s)
		s_logger.info("Building message ...");

		// Check mail list
		if (userMails != null && userMails.size() > 0) {
			// Clean D2 pseudo user mail address
			List toRemove = new ArrayList();

			// Addresses containing d2_pseudo_user are collected first and removed afterwards, so
			// the indexes stay valid while the loop runs.
			for (int i = 0; i < userMails.size(); i++) {
				InternetAddress address = userMails.get(i);

				if (address != null && address.getAddress().length() > 0) {
					if (address.getAddress().indexOf("d2_pseudo_user") != -1) {
						s_logger.info("D2 pseudo user detected : {}", address.getAddress());
						toRemove.add(address);
					}
				}
			}

			// Remove pseudo user address
			if (toRemove.size() > 0) {
				s_logger.info("Clean D2 pseudo user mail.");
				userMails.removeAll(toRemove);
			}
		}

		// Check (again) mail list
		if (userMails != null && userMails.size() > 0) {
			// Get users(s) name for this mail
			for (int i = 0; i < userMails.size(); i++) {
				// Each address gets its own mail. Every repository user with that user_address is
				// looked up, and the default language from that user's D2 preferences is read.
				InternetAddress userMail = userMails.get(i);

				List usersNames = DfUserUtil.getUsersNamesByAttribute(session, "user_address", userMail.getAddress());

				String language = null;

				for (int j = 0; j < usersNames.size(); j++) {
					String userName = (String) usersNames.get(j);

					s_logger.debug("Trying for find language to use for user : {}", userName);

					String userLanguage = null;

					try {
						ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, userName);
						userLanguage = userPreference.getDefaultLanguage();

						s_logger.info("User language : {}", userLanguage);
					} catch (C6ObjectNotFoundByNameException e) {
						s_logger.info("No preferences found for user : {}", userName);
					}

					// We keep the first language found
					if (language == null) {
						// The first language found is kept, and any user who differs or has none
						// resets it to null. For example, users with "en" and "en" give "en", "en"
						// and "fr" give null, and a user without preferences gives null; an
						// address matching no user leaves it null.
						language = userLanguage;
					}
					// Language must be the same for each users
					if ((userLanguage == null) || ("".equals(userLanguage)) || ((language != null) && (!userLanguage.equals(language)))) {
						language = null;
						break;
					}
				}

				s_logger.info("Using language : {}", language);

				// The localized texts are used only when all users agreed on a language and a
				// subject was stored for it; otherwise the joined multi-locale subject and message
				// are sent.
				if ((language != null) && (!"".equals(language)) && mailSubjects.containsKey(language)) {
					s_logger.trace("Using localized subject : {}", mailSubjects.get(language));
					s_logger.trace("Using localized message : {}", mailObjects.get(language));

					// Sending is sequential, so a DfException from one send stops the loop and the
					// remaining addresses receive nothing.
					sendMessage(session, mailConfig.getMailSender(), (String) mailSubjects.get(language), (String) mailObjects.get(language), userMail,
							mailConfig.getFromInternetAddress());
				} else {
					s_logger.trace("Using common subject : {}", mailSubject);
					s_logger.trace("Using common message : {}", mailObject);

					sendMessage(session, mailConfig.getMailSender(), mailSubject, mailObject, userMail, mailConfig.getFromInternetAddress());
				}
			}
		} else if (userMails != null && userMails.size() == 0) {
			// Just to allow clean return from the method
			s_logger.info("User mail address empty.");
		} else {
			throw new DfException("User mail address not found or invalid.");
		}
	}

	/**
	 * Sends a message.
	 * 
	 * @param session
	 *            IDfSession reference
	 * @param mailSender
	 *            The MailSender instance
	 * @param mailSubject
	 *            Mail subject to send
	 * @param mailObject
	 *            Mail object to send
	 * @param addressTo
	 *            Mail "TO" recipient address
	 * @param addressFrom
	 *            Mail "FROM" address
	 * @throws DfException
	 *             the DfException
	 */
	private static void sendMessage(IDfSession session, MailSender mailSender, String mailSubject, String mailObject, InternetAddress addressTo,
			InternetAddress addressFrom) throws DfException {
		// Builds one message from the given sender, recipient and texts, resolves remaining dollar
		// expressions through the session and sends it with the configured MailSender.
		MailMessage msg = new MailMessage();

		s_logger.info("Sending message ...");
		s_logger.info("From : {}", addressFrom);
		msg.setFrom(addressFrom);
		s_logger.info("To : {}", addressTo);
		msg.setTo(addressTo);
		s_logger.info("Subject : {}", mailSubject);
		s_logger.info("Message : {}", mailObject);
		// Replace $ and $value()
		String sSubject = D2Util.replaceDollarValue(mailSubject, session);
		// Both texts get dollar resolution, but only the message body also goes through
		// D2ProtectParams before being set as content.
		String sInstructions = D2Util.replaceDollarValue(mailObject, session);
		msg.setSubject(sSubject);
		// Protect content if necessary and set it
		msg.setContent(D2ProtectParams.protectParams(sInstructions), true);
		// A MessagingException is rethrown as a DfException carrying only its message text.
		try {
			// Send message
			mailSender.sendMessage(msg);
		} catch (MessagingException e) {
			throw new DfException("Error during message sending : " + e.getMessage());
		}

		s_logger.info("Message sent.");
	}

	/**
	 * Permits to write audit event (only for D2 workflow). audit current workflow event.
	 * 
	 * @param session
	 *            IDfSession reference
	 * @param sEvent
	 *            Current D2 event
	 * @param arguments
	 *            Arguments of the method
	 * @throws DfException
	 *             the the DfException
	 */
	@SuppressWarnings("rawtypes")
	public static void auditEvents(IDfSession session, String sEvent, Map arguments) throws DfException {
		// Does nothing without a package_id argument, and a package that cannot be loaded leaves
		// perObj null, so nothing is audited.
		IDfPersistentObject perObj = null;

		s_logger.info("Audit event : {}", sEvent);

		if (arguments.containsKey(ARG_PACKAGE_ID)) {
			String sID = (String) arguments.get(ARG_PACKAGE_ID);
			s_logger.debug("Package ID : {}", sID);
			if (DfUtil.isObjectId(sID)) {
				try {
					perObj = session.getObject(new DfId(sID));
				} catch (DfException e) {
				}
			}

			// Normalize event
			if (sEvent.equals("dm_startedworkitem") || sEvent.equals("dm_delegatedworkitem")) {
				// Started and delegated events, both standard and pseudo, are recorded under one
				// event name, d2_workflow_sent_task; other events such as dm_terminateworkflow
				// keep their own name.
				sEvent = "d2_workflow_sent_task";
			} else if (sEvent.equals("d2_delegatedpseudoworkitem") || sEvent.equals("d2_startedpseudoworkitem")) {
				sEvent = "d2_workflow_sent_task";
			}

			s_logger.info("Event : {}", sEvent);

			// Only workitem packages are audited; a workflow or other object passes through
			// without an audit entry or a queue item change.
			if (perObj != null && perObj instanceof IDfWorkitem) {
				ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem) perObj);
				IDfActivity activity = workitem.getActivity();
				ID2cWorkflowTracker tracker = workitem.getWorkflowTracker();
				List userQueueItems = new ArrayList();

				// A pseudo workitem audits only the queue item named by the stamp argument; a
				// normal workitem audits all of its user queue items.
				if (workitem.isPseudo()) {
					s_logger.info("Workitem is a pseudo workitem. Extract ID from stamp.");

					if (arguments.containsKey(ARG_STAMP)) {
						String sStampID = (String) arguments.get(ARG_STAMP);

						s_logger.info("Stamp ID : {}", sStampID);

						IDfQueueItem queueItem = null;

						if (DfUtil.isObjectId(sStampID)) {
							try {
								queueItem = (IDfQueueItem) session.getObject(new DfId(sStampID));
							} catch (DfException de) {
								s_logger.warn(de.getMessage());
							}
						}

						// Any queue item whose name starts with d2_pseudo_user is treated as the
						// pseudo user's own queue and is skipped.
						if (queueItem != null && !queueItem.getName().startsWith("d2_pseudo_user")) {
							s_logger.info("It is a user queue. Audit the event.");
							userQueueItems.add(queueItem);
						} else {
							s_logger.info("It is a pseudo user queue. Do not audit.");
						}
					}
				} else {
					userQueueItems = workitem.getUserQueueItems();
				}

				// Audit event for each queue items
				for (int i = 0; i < userQueueItems.size(); i++) {
					IDfQueueItem queueItem = (IDfQueueItem) userQueueItems.get(i);

					s_logger.info("Queue item : " + queueItem.getName() + " [" + queueItem.getObjectId() + "]");

					// An audit trail is written only when the tracker has a workflow config and
					// the workitem has attachments. The evaluated task_subject label is recorded,
					// falling back to the activity name when it is empty.
					if (tracker != null) {
						ID2WorkflowConfig config = tracker.getWorkflowConfig();
						List sysObjPackage = tracker.getAttachments(workitem.getWorkitem());
						if (config != null && sysObjPackage.size() != 0) {
							String activityName = config.getEvalLabelForActivity(activity.getObjectName(), "task_subject",
									sysObjPackage);
							if (activityName == null || activityName.length() == 0) {
								activityName = activity.getObjectName();
							}
							DfAuditTrailEx.create(tracker, sEvent, queueItem.getName(), activityName, null, null, null, null, null, activity.getObjectName());
						}
					}

					// Set seen
					queueItem.fetch(null);
					// Runs whether or not an audit entry was written: fetch(null) reloads the
					// queue item from the repository so the read_flag change is saved against its
					// current state.
					queueItem.setBoolean("read_flag", true);
					queueItem.save();
				}
			}
		}
	}

	/**
	 * Computes pseudo workitem.
	 * 
	 * @param session
	 *            IDfSession reference
	 * @param arguments
	 *            Arguments of the method
	 * @param sEvent
	 *            the current event
	 * @throws DfException
	 *             the DfException
	 */
	@SuppressWarnings("rawtypes")
	public static void computePseudoWorkitem(IDfSession session, Map arguments, String sEvent) throws DfException {

		// Changes the shared argument map for pseudo workitems so the caller's later steps see a
		// standard event; the caller reads the event name back from the map afterwards.
		IDfPersistentObject perObj = null;
		IDfQueueItem queueItem;

		// All three of package_id, event_name and stamp must be present; otherwise the map is left
		// as it is.
		if (arguments.containsKey(ARG_PACKAGE_ID) && arguments.containsKey(ARG_EVENT) && arguments.containsKey(ARG_STAMP)) {
			try {
				// If the package cannot be loaded, the method returns with the arguments
				// untouched.
				perObj = session.getObject(new DfId((String) arguments.get(ARG_PACKAGE_ID)));
			} catch (DfException de) {
				return;
			}

			if (perObj != null && perObj instanceof IDfWorkitem) {
				ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem) perObj);
				try {
					// A started event on a pseudo workitem is handled here and always returns
					// without changing the arguments, so the caller continues with the original
					// event.
					if (sEvent.equals("dm_startedworkitem") && workitem.isPseudo()) {
						String performerName = workitem.getWorkitem().getPerformerName();

						s_logger.info("D2 pseudo workitem detected.");
						s_logger.info("PerformerName : {}", performerName);

						// The performer exactly equal to d2_pseudo_user marks the master workitem;
						// longer names with that prefix are per-user pseudo workitems that only
						// simulate the output.
						if (performerName.equals("d2_pseudo_user")) {
							s_logger.info("Master pseudo workitem detected.");

							// Switches to the master workitem before reading its alias; with an
							// empty alias no pseudo queue items are created.
							workitem = workitem.getMasterWorkitem();

							String aliasName = workitem.getAliasName();

							s_logger.info("Alias : {}", aliasName);

							// Create a pseudo queue item for each user
							if ((aliasName != null) && (aliasName.length() > 0)) {
								List usersNames = workitem.getPseudoUsersNames();
								for (int i = 0; i < usersNames.size(); i++) {
									String userName = (String) usersNames.get(i);
									s_logger.info("Create pseudo workitem for user : {}", userName);
									workitem.createPseudoQueueItem(userName);
								}
							}

							s_logger.info("D2 pseudo workitem master done.");
							return;
						} else if (performerName.startsWith("d2_pseudo_user")) {
							s_logger.info("False pseudo workitem detected. Used only to simulate the output.");
						}

						return;
					} else if (sEvent.equals("d2_startedpseudoworkitem")) {
						s_logger.info("D2 pseudo workitem started.");

						// The stamp argument holds the id of the pseudo queue item; if it cannot
						// be loaded, the method returns before any argument is rewritten.
						String sIDQueue = (String) arguments.get(ARG_STAMP);
						queueItem = null;

						try {
							queueItem = (IDfQueueItem) session.getObject(new DfId(sIDQueue));
						} catch (DfException de) {
							return;
						}

						if (queueItem == null) {
							return;
						}

						// Start the pseudo queue item
						s_logger.info("Add reference to the pseudo workitem.");

						// The queue item is registered on the workitem under the standard event
						// name, then refetched so the getters below read its updated values.
						workitem.addPseudoWorkitem(queueItem, "dm_startedworkitem");

						queueItem.fetch(null);

						// Update the arguments
						s_logger.info("Update arguments.");
						// Rewrites the map to look like a standard started-workitem notification.
						// For example, d2_startedpseudoworkitem becomes dm_startedworkitem, which
						// the caller then audits and matches against the mail config; the message
						// text is cleared and the task fields are copied from the queue item.
						arguments.put(ARG_EVENT, "dm_startedworkitem");
						arguments.put(ARG_MESSAGE_TEXT, "");
						arguments.put(ARG_WORKFLOW_ID, workitem.getWorkflowId().toString());

						IDfWorkflow workflow = workitem.getWorkflow();
						if (workflow != null) {
							arguments.put(ARG_WORKFLOW_NAME, workflow.getObjectName());
						}

						arguments.put(ARG_SENDER_NAME, queueItem.getSentBy());
						arguments.put(ARG_SUPERVISOR_NAME, queueItem.getSupervisorName());
						arguments.put(ARG_TASK_NAME, queueItem.getTaskName());
						arguments.put(ARG_TASK_NUMBER, queueItem.getTaskNumber());
						arguments.put(ARG_PACKAGE_TYPE, "manual");

						s_logger.info("D2 pseudo workitem done.");
					} else if (sEvent.equals("d2_delegatedpseudoworkitem")) {
						s_logger.info("D2 pseudo delegated workitem started.");

						String sIDQueue = (String) arguments.get(ARG_STAMP);
						queueItem = null;

						try {
							queueItem = (IDfQueueItem) session.getObject(new DfId(sIDQueue));
						} catch (DfException de) {
							return;
						}

						if (queueItem == null) {
							return;
						}

						// Start the pseudo queue item
						s_logger.info("Pseudo delegation. Update the queueitem.");

						workitem.addPseudoWorkitem(queueItem, "dm_delegatedworkitem");

						queueItem.fetch(null);
						// Update the arguments
						s_logger.info("Update arguments.");
						arguments.put(ARG_EVENT, "dm_delegatedworkitem");
						arguments.put(ARG_MESSAGE_TEXT, "");
						arguments.put(ARG_WORKFLOW_ID, workitem.getWorkflowId().toString());

						IDfWorkflow workflow = workitem.getWorkflow();
						if (workflow != null) {
							arguments.put(ARG_WORKFLOW_NAME, workflow.getObjectName());
						}

						arguments.put(ARG_SENDER_NAME, queueItem.getSentBy());
						arguments.put(ARG_SUPERVISOR_NAME, queueItem.getSupervisorName());
						arguments.put(ARG_TASK_NAME, queueItem.getTaskName());
						arguments.put(ARG_TASK_NUMBER, queueItem.getTaskNumber());
						arguments.put(ARG_PACKAGE_TYPE, "manual");

						// due_date is replaced only when the queue item has a non-null due date;
						// otherwise the incoming value is kept.
						if (!queueItem.getDueDate().isNullDate()) {
							arguments.put("due_date", queueItem.getDueDate().toString());
						}

						s_logger.info("D2 pseudo workitem done.");
					} else if (sEvent.equals("dm_pseudocompletedworkitem")) {
						s_logger.info("Dm pseudo Completed Workitem.");
						// Completion changes the queue item but leaves the arguments as they were.
						workitem.completeQueueItemOnDmPseudoCompletedWorkItem();
						s_logger.info("Complete of pseudo QueueItem done.");
					}

				} catch (Exception e) {
					// Any failure in these branches is logged and swallowed, so the caller goes on
					// with whatever arguments were already written.
					LOG.error("{}", e);
					return;
				}
			}
		}

	}

	/**
	 * Gets the parameter value.
	 * 
	 * @param arguments
	 *            Parameters to parse
	 * @param paramName
	 *            Parameter name to find value
	 * @param valueNotFound
	 *            Value to return if not found
	 * @return String value or valueNotFound if parameter not found
	 */
	public static String getParameterValue(String[] arguments, String paramName, String valueNotFound) {
		// Scans for a "-name" token, matched ignoring case, and returns the token right after it;
		// for ["-event_name", "dm_startedworkitem"] and "event_name" it returns
		// "dm_startedworkitem". The first match followed by a token wins; a flag in last position
		// is skipped and scanning continues.
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].equalsIgnoreCase("-" + paramName)) {
				if (arguments.length > (i + 1)) {
					return arguments[i + 1];
				}
			}

		}

		return valueNotFound;
	}

	/**
	 * Gets the parameter value from command line arguments.
	 * 
	 * @param arguments
	 *            Parameters to parse
	 * @param paramName
	 *            Parameter name to find value
	 * @param valueNotFound
	 *            Value to return if not found
	 * @return String value or valueNotFound if parameter not found
	 */
	public static String getParameterValueCommandLine(String[] arguments, String paramName, String valueNotFound, List<String> parameterNames) {
		// The name's position in parameterNames is the index into arguments; with the default
		// lists "event_name" is at 2, so args[2] is returned. A name not in the list, or an index
		// past the end of arguments, gives valueNotFound.
		int paramIndex = parameterNames.indexOf(paramName);
		if (paramIndex >= 0 && paramIndex < arguments.length) {
			return arguments[paramIndex];
		}

		return valueNotFound;
	}

	/**
	 * Check if arguments passed in the camand line with the parameter name before value
	 * 
	 * @param arguments
	 *            Parameters to parse
	 * @return true if the values are preceded by parameter names
	 */
	public static boolean argumentsWithParamterName(String[] arguments) {
		// The environment variable, when set, decides alone; otherwise the named layout is
		// detected by an exact, case-sensitive "-docbase_name" token.
		try {
			if (System.getenv("argumentsWithParamterName") != null) {
				return Boolean.parseBoolean(System.getenv("argumentsWithParamterName"));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		return Arrays.asList(arguments).contains("-" + ARG_DOCBASE);
	}

	/**
	 * Check if arguments has a addtional parameter
	 * 
	 * @param arguments
	 *            Parameters to parse
	 * @return true if the web_server_port parameter is to be expected
	 */
	public static boolean argumentsWithAddtionalParameter(String[] arguments) {
		// The environment variable decides when set. Otherwise an explicit "-web_server_port"
		// means the port is a separate argument, and a pipe in web_server or in any token means
		// the port is packed into web_server. With neither, the default is true and the 32-name
		// list is used.
		try {
			if (System.getenv("argumentsWithAddtionalParameter") != null) {
				return Boolean.parseBoolean(System.getenv("argumentsWithAddtionalParameter"));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		if (Arrays.asList(arguments).contains("-" + ARG_WEB_SERVER_PORT)) {
			s_logger.info("Detected in command line :{}", ARG_WEB_SERVER_PORT);
			return true;
		}

		// In positional mode no "-web_server" flag exists, so this yields "" and the decision
		// falls to the scan over every token.
		String webServer = getParameterValue(arguments, ARG_WEB_SERVER, "");
		if (webServer != null && webServer.indexOf("|") >= 0) {
			s_logger.info("Detected pipe character into web_server :{}", webServer);
			return false;
		}

		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].indexOf("|") >= 0) {
				s_logger.info("Detected pipe character into a parameter :{}", arguments[i]);
				return false;
			}
		}

		return true;
	}

	/**
	 * Check if arguments has a addtional parameter
	 * 
	 * @param arguments
	 *            Parameters to parse
	 * @return true if the web_server_port parameter is to be expected
	 */
	public static boolean argumentsWithAddtionalParameter(ArgumentParser arguments) {
		// Same decision for parsed arguments, except that no token other than web_server is
		// checked for a pipe.
		try {
			if (System.getenv("argumentsWithAddtionalParameter") != null) {
				return Boolean.parseBoolean(System.getenv("argumentsWithAddtionalParameter"));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		if (arguments.getStringArgument("-" + ARG_WEB_SERVER_PORT, null) != null) {
			s_logger.info("Detected in command line :{}", ARG_WEB_SERVER_PORT);
			return true;
		}

		String webServer = arguments.getStringArgument("-" + ARG_WEB_SERVER, "");
		if (webServer != null && webServer.indexOf("|") >= 0) {
			s_logger.info("Detected pipe character into web_server :{}", webServer);
			return false;
		}
		return true;
	}

	/**
	 * Entry point when run from the command line.
	 * 
	 * @param args
	 *            Method arguments
	 */
	public static void main(String[] args) throws Exception {
		// The stopwatch is started here and printed in both END log lines, so they show the time
		// spent in the whole run.
		StopWatch stopWatch = new StopWatch(true);
		List<Locale> locales = new ArrayList<Locale>();

		Map<String, String> arguments = new HashMap<String, String>();
		s_logger.info("========= GET MAIL ARGUMENTS =========");
		s_logger.info("Arguments recieved by D2EventSenderMailMethod: " + Arrays.toString(args));

		IDfClient client;
		IDfSessionManager sessionManager;
		IDfSession session = null;
		String sEvent;
		String docbase;
		String username;
		String password = null;

		// The layout is detected first because positional parsing depends on which name list is
		// chosen next.
		boolean useParameterName = argumentsWithParamterName(args);
		s_logger.info("Argument with parameter names ? {}", useParameterName);

		boolean useAdditionalParameter = argumentsWithAddtionalParameter(args);
		s_logger.info("Argument with addtional parameter ? {}", useAdditionalParameter);
		
		List<String> parameterNames = new ArrayList<String>();

		
		// The argumentsNamesMailMethod variable, when set, replaces the chosen list entirely;
		// "docbase_name,event_name" would read args[0] as the docbase and args[1] as the event.
		if (useAdditionalParameter) {
			parameterNames = Arrays.asList(ARGUMENT_NAMES_UPDATED);
		} else {
			parameterNames = Arrays.asList(ARGUMENT_NAMES);
		}
		
		try {
			if (System.getenv("argumentsNamesMailMethod") != null) {
				String argumentsNamesMailMethod = System.getenv("argumentsNamesMailMethod");
				parameterNames = StringUtil.split(argumentsNamesMailMethod, STR_VALUE_SEPARATOR);
			}
		} catch (Exception e) {
			e.getMessage();
		}

		if (useParameterName) {
			// Arguments given as "-name value" pairs
			sEvent = getParameterValue(args, ARG_EVENT, "");
			// user_name is not in either default list, so in positional mode it resolves to null
			// unless the environment list includes it.
			docbase = getParameterValue(args, ARG_DOCBASE, "");
			username = getParameterValue(args, ARG_USERNAME, null);

		} else {
			// Positional arguments
			sEvent = getParameterValueCommandLine(args, ARG_EVENT, "", parameterNames);
			docbase = getParameterValueCommandLine(args, ARG_DOCBASE, "", parameterNames);
			username = getParameterValueCommandLine(args, ARG_USERNAME, null, parameterNames);
		}

		// Fall back to the user name from the system property "user.name"
		if (username == null) {
			// The user.name system property is the account running the JVM.
			username = System.getProperty("user.name");
		}

		// Named mode stores every name, with "" for absent ones; positional mode stores only names
		// that have a matching token.
		if (useParameterName) {
			arguments = populateMap(args, parameterNames);
		} else {
			arguments = populateMapCommandLine(args, parameterNames);
		}

		s_logger.info("Trying to connect as {}", username);

		client = DfClient.getLocalClient();
		sessionManager = client.newSessionManager();

		try {
			IDfLoginInfo loginInfo = new DfLoginInfo();
			loginInfo.setUser(username);
			loginInfo.setPassword(password);
			loginInfo.setDomain(null);
			sessionManager.setIdentity(docbase, loginInfo);

			session = sessionManager.getSession(docbase);

			s_logger.debug("Trying to fetch package ID...");

			// Preloads the package only to check that the object is visible. The loaded object is
			// only logged, because each later step loads the package again itself.
			if (arguments.containsKey(ARG_PACKAGE_ID) && DfId.isObjectId(arguments.get(ARG_PACKAGE_ID))) {
				String packageId = arguments.get(ARG_PACKAGE_ID);

				s_logger.debug("Package ID detected : {}", packageId);
				IDfPersistentObject persistentObject = null;

				try {
					persistentObject = session.getObject(new DfId(packageId));
				} catch (DfException de) {
					de.printStackTrace();
					s_logger.warn("Cannot load object with ID : {}", packageId);
					s_logger.info(de.getMessage());
					s_logger.info(de.getStackTraceAsString());
					// Wait some times to let Documentum finish the refresh cache
					s_logger.warn("Paused during 5 seconds to let Documentum finish cache refresh for this object.");
					// After a failed load the method waits five seconds, flushes the caches,
					// rebuilds the session manager and session, and retries once; a second failure
					// is only logged.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					s_logger.debug("2nd flush.");
					session.flushCache(Boolean.TRUE);

					s_logger.warn("Trying to consolidate by disconnect/connect and fetching local session cache.");
					session.flushCache(Boolean.TRUE);

					sessionManager.flushSessions();

					// The old session is released and the identities cleared before the new
					// manager is created, so the finally block releases the new session through
					// the new manager.
					sessionManager.release(session);
					sessionManager.clearIdentities();

					// Reconnect with a new session manager
					client = DfClient.getLocalClient();
					sessionManager = client.newSessionManager();

					loginInfo = new DfLoginInfo();
					loginInfo.setUser(username);
					loginInfo.setPassword(password);
					loginInfo.setDomain(null);
					sessionManager.setIdentity(docbase, loginInfo);
					session = sessionManager.getSession(docbase);

					s_logger.warn("Try to load again object....");
					// Retry one again
					try {
						persistentObject = session.getObject(new DfId(packageId));
					} catch (DfException de2) {
						s_logger.warn("Cannot load again object with ID : {}", packageId);
						s_logger.info(de2.getMessage());
						s_logger.info(de2.getStackTraceAsString());
					}

				}

				if (persistentObject != null) {
					s_logger.warn("Package object loaded.");
				} else {
					s_logger.warn("Cannot load package object.");
				}
			}

			// Runs before any D2 workflow lookup below.
			D2Session.initTBO(session);

			s_logger.info("==== START ======================================================================");
			s_logger.info("Verify workflow source...");

			// A workitem or workflow without a D2 tracker goes straight to dm_event_sender with
			// the arguments as parsed, skipping locales, pseudo handling and audit.
			if (isWorkflowEventNotD2(session, arguments)) {
				s_logger.info("Not a D2 workflow.");
				s_logger.info("Running dm_event_sender...");
				runDmEventSenderMethod(session, arguments, parameterNames);
				s_logger.info("==== END (" + stopWatch + ") ================================================");
				return;
			} else {
				s_logger.info("D2 workflow.");
			}

			// Get mails subjects and messages.....by user preference
			s_logger.info("Get all locales and keys...");

			// Locales come from the repeating dd_locales attribute in stored order, and that order
			// sets the order of texts in the combined mail.
			IDfTypedObject docbaseConfig = session.getDocbaseConfig();
			for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
				String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
				Locale locale = LocaleUtil.getLocale(strLocale);
				locales.add(locale);
			}

			List d2Events = new ArrayList();
			ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
			// computePseudoWorkitem may rewrite event_name, which is why the event is read back
			// from the map right after.
			computePseudoWorkitem(session, arguments, sEvent);

			sEvent = arguments.get(ARG_EVENT);

			// Without a mail config the event list stays empty, so every event goes to
			// dm_event_sender.
			if (mailConfig != null) {
				d2Events = mailConfig.getEventNotificationsType();
			}

			// Auditing runs before sending, so a DfException from it reaches the catch below and
			// no mail or dm_event_sender call follows.
			if (AUDITED_EVENTS.indexOf(sEvent) != -1) {
				auditEvents(session, sEvent, arguments);
			}

			// Events listed in the D2 mail config are mailed by sendD2Mail; all others, including
			// rewritten pseudo events, are forwarded with the current arguments.
			if (!d2Events.contains(sEvent)) {
				s_logger.info("Running dm_event_sender...");
				runDmEventSenderMethod(session, arguments, parameterNames);
			} else {
				s_logger.info("Sending D2 mail...");
				sendD2Mail(session, arguments, sEvent, mailConfig, locales);
			}

		} catch (Throwable e) {
			// Every error is logged and not rethrown, so main returns normally after logging the
			// END line.
			s_logger.error(e.toString());
			LOG.error("{}", e);
		} finally {
			if (sessionManager != null) {
				if (session != null) {
					sessionManager.release(session);
				}
			}
		}

		s_logger.info("==== END (" + stopWatch + ") ================================================");
	}

	private static Map<String, String> populateMap(String[] args, List<String> paramNames) {
		// Every name gets an entry, "" when its flag is absent, so containsKey(package_id) is
		// always true in this mode and the later checks rely on isObjectId.
		Map<String, String> arguments = new HashMap<String, String>();

		for (int i = 0; i < paramNames.size(); i++) {
			String value = getParameterValue(args, paramNames.get(i), "");
			s_logger.info("{}:{}", paramNames.get(i), value);
			arguments.put(paramNames.get(i), value);
		}

		return arguments;
	}

	private static Map<String, String> populateMapCommandLine(String[] args, List<String> paramNames) {
		// Stops at the shorter of the two: with 10 tokens only the first 10 names get entries, and
		// extra tokens beyond the list are ignored.
		Map<String, String> arguments = new HashMap<String, String>();

		for (int i = 0; i < paramNames.size() && args.length > i; i++) {
			s_logger.info("{}:{}", paramNames.get(i), args[i]);
			arguments.put(paramNames.get(i), args[i]);
		}

		return arguments;
	}

	/**
	 * Replaces all $value() in a text , with the values of the set of attributes with same name in map if found. If param escape is true, symbol ' is escaped.
	 * 
	 * @param text
	 *            the Text to replace
	 * @param attributes
	 *            PersistentObject , Map or any object to search values
	 * @param escape
	 *            escape character ?
	 * @return Text with replaced $values()s
	 * @throws DfException
	 *             the DfException
	 */
	public static String replaceDollarValue(String text, Object attributes, boolean escape) throws DfException {
		// Copies the text, replacing each "$value(name)" with a value looked up in attributes. For
		// example "Hi $value(name)!" with a map holding name=Ann gives "Hi Ann!"; a name with no
		// value leaves its placeholder unchanged.
		StringBuffer result = new StringBuffer(256);

		int pos = 0;
		int posStart, posEnd;

		// The closing ')' is the first one after the opening, so a name cannot itself contain
		// parentheses.
		posStart = text.indexOf(DOLLAR_VALUE);
		while (posStart != -1) {
			// Add previous
			result.append(text.substring(pos, posStart));
			// Check end pattern
			posEnd = text.indexOf(')', posStart);
			if (posEnd != -1) {
				String attrName = text.substring(posStart + DOLLAR_VALUE_LENGTH, posEnd);
				String value = null;

				// With a Map, String values are optionally passed through escapeQuote, other
				// values use toString, and a missing key keeps the placeholder.
				if (attributes instanceof Map) {
					Map mapAttributes = (Map) attributes;
					if (mapAttributes.containsKey(attrName)) {
						Object objectValue = mapAttributes.get(attrName);
						if (objectValue instanceof String) {
							value = (String) objectValue;
							if (escape) {
								value = StringUtil.escapeQuote(value);
							}
						} else {
							value = mapAttributes.get(attrName).toString();
						}
					}
				} else if (attributes instanceof IDfPersistentObject) {
					// On a repository object, repeating attributes other than r_object_id are
					// joined as 'a','b', single values use getString, and an attribute the object
					// lacks keeps the placeholder.
					IDfPersistentObject persistentObject = (IDfPersistentObject) attributes;
					if (persistentObject.hasAttr(attrName)) {
						if (!attrName.equals(DfDocbaseConstants.R_OBJECT_ID) && DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
							StringBuffer values = new StringBuffer(128);

							int count = persistentObject.getValueCount(attrName);
							for (int i = 0; i < count; i++) {
								if (i != 0) {
									values.append(',');
								}
								values.append('\'');
								String tmpValue = persistentObject.getRepeatingString(attrName, i);
								if (escape) {
									tmpValue = StringUtil.escapeQuote(tmpValue);
								}
								values.append(tmpValue);
								values.append('\'');
							}

							value = values.toString();
						} else {
							value = persistentObject.getString(attrName);
							if (escape) {
								value = StringUtil.escapeQuote(value);
							}
						}
					}
				} else {
					// Any other object replaces every placeholder with its own toString, whatever
					// name the placeholder holds.
					value = attributes.toString();
					if (escape) {
						value = StringUtil.escapeQuote(value);
					}
				}

				if (value == null) {
					result.append(DOLLAR_VALUE);
					result.append(attrName);
					result.append(')');
				} else {
					result.append(value);
				}

				pos = posEnd + 1;
			} else {
				// Unclosed pattern: keep it as is from its start
				pos = posStart;
				// An opening without a closing ')' is left in place: pos stays at its start, so
				// the text from there is copied by the next append or by the tail append, and the
				// search resumes one character further.
				posEnd = posStart + 1;
			}

			posStart = text.indexOf(DOLLAR_VALUE, posEnd);
		}

		// Appends whatever follows the last replaced placeholder, including any unclosed opening.
		if (pos < text.length()) {
			result.append(text.substring(pos));
		}

		return result.toString();
	}

	/**
	 * Checks if it is a D2 workflow or not .
	 * 
	 * @param session
	 *            the session
	 * @param arguments
	 *            Arguments of the method
	 * @return true, if successful
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isWorkflowEventNotD2(IDfSession session, Map arguments) {
		// Returns true only when the package loads as a workitem or workflow without a D2 tracker.
		// A missing or unloadable package, any other object type or any exception yields false,
		// which callers treat as a D2 workflow.
		boolean result = false;

		try {
			IDfPersistentObject perObj = null;

			if (arguments.containsKey(ARG_PACKAGE_ID)) {
				String sID = (String) arguments.get(ARG_PACKAGE_ID);
				if (DfUtil.isObjectId(sID)) {
					try {
						perObj = session.getObject(new DfId(sID));
					} catch (DfException e) {
					}
				}
			}

			if (perObj != null && perObj instanceof IDfWorkitem) {
				ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem) perObj);
				if (workitem.getWorkflowTracker() == null) {
					result = true;
				}
			} else if (perObj != null && perObj instanceof IDfWorkflow) {
				IDfWorkflow workflow = (IDfWorkflow) perObj;
				if (D2cWorkflowTracker.getTrackerForWorkflow(workflow) == null) {
					result = true;
				}
			}
		} catch (Exception e) {
			LOG.warn("Cannot analyze current workflow, consider it as a D2 workflow : {}", e);
		}

		return result;
	}

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		// Follows the same path as main, but the session comes from the caller and is not released
		// here, the arguments come from argumentParser under "-name" keys, and every path returns
		// null.
		LOG.info("Running D2EventSenderMethod.execute from JMS...");
		StopWatch stopWatch = new StopWatch(true);
		List<Locale> locales = new ArrayList<Locale>();

		s_logger.info("========= GET MAIL ARGUMENTS =========");
		s_logger.info("Arguments recieved by D2EventSenderMailMethod: " + argumentParser.toString());

		String sEvent = argumentParser.getStringArgument(ARG_EVENT, "");

		// There is no positional mode here; the flag only chooses between the 31-name and 32-name
		// lists, unless the environment list replaces them.
		boolean useAdditionalParameter = argumentsWithAddtionalParameter(argumentParser);
		s_logger.info("Argument with addtional parameter ? {}", useAdditionalParameter);
		
		List<String> parameterNames = new ArrayList<String>();

		
		if (useAdditionalParameter) {
			parameterNames = Arrays.asList(ARGUMENT_NAMES_UPDATED);
		} else {
			parameterNames = Arrays.asList(ARGUMENT_NAMES);
		}
		
		try {
			if (System.getenv("argumentsNamesMailMethod") != null) {
				String argumentsNamesMailMethod = System.getenv("argumentsNamesMailMethod");
				parameterNames = StringUtil.split(argumentsNamesMailMethod, STR_VALUE_SEPARATOR);
			}
		} catch (Exception e) {
			e.getMessage();
		}

		Map<String, String> arguments = new HashMap<String, String>();

		s_logger.info("Building map of parameters...");

		String value;
		String paramName;
		for (int i = 0; i < parameterNames.size(); i++) {
			paramName = parameterNames.get(i);
			// Each name gets an entry, "" when the parser has no value for it.
			value = argumentParser.getStringArgument("-" + paramName, "");
			arguments.put(paramName, value);
			s_logger.info("{}:{}", paramName, value);
		}

		try {
			s_logger.info("Trying to fetch package ID...");

			if (arguments.containsKey(ARG_PACKAGE_ID) && DfId.isObjectId(arguments.get(ARG_PACKAGE_ID))) {
				String packageId = arguments.get(ARG_PACKAGE_ID);

				s_logger.info("Package ID detected : {}", packageId);
				IDfPersistentObject persistentObject = null;

				try {
					persistentObject = session.getObject(new DfId(packageId));
				} catch (DfException de) {
					de.printStackTrace();
					s_logger.warn("Cannot load object with ID : {}", packageId);
					s_logger.info(de.getMessage());
					s_logger.info(de.getStackTraceAsString());

					// Wait some times to let Documentum finish the refresh cache
					s_logger.warn("Paused during 5 seconds to let Documentum finish cache refresh for this object.");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					s_logger.info("2nd flush.");

					// Unlike main, the retry keeps the caller's session and only flushes its cache
					// before loading once more.
					session.flushCache(true);
					s_logger.warn("Trying to consolidate by disconnect/connect and fetching local session cache.");
					session.flushCache(Boolean.TRUE);

					s_logger.warn("Try to load again object....");
					// Retry one again
					try {
						persistentObject = session.getObject(new DfId(packageId));
					} catch (DfException de2) {
						s_logger.warn("Cannot load again object with ID : {}", packageId);
						s_logger.info(de2.getMessage());
						s_logger.info(de2.getStackTraceAsString());
					}

				}

				if (persistentObject != null) {
					s_logger.warn("Package object loaded.");
				} else {
					s_logger.warn("Cannot load package object.");
				}
			}

			s_logger.info("==== START ======================================================================");

			s_logger.info("Verify workflow source...");

			if (isWorkflowEventNotD2(session, arguments)) {
				s_logger.info("Not a D2 workflow.");
				s_logger.info("Running dm_event_sender...");
				runDmEventSenderMethod(session, arguments, parameterNames);
				s_logger.info("==== END (" + stopWatch + ") ================================================");
				return null;
			} else {
				s_logger.info("D2 workflow.");
			}

			// Get mails subjects and messages.....by user preference
			s_logger.info("Get all locales and keys...");

			IDfTypedObject docbaseConfig = session.getDocbaseConfig();

			Locale tmpLocale;
			for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
				String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
				tmpLocale = LocaleUtil.getLocale(strLocale);
				locales.add(tmpLocale);
			}

			List d2Events = new ArrayList();
			ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
			// The event is taken from the built map rather than the earlier parser value, and
			// sEventNew is read after computePseudoWorkitem so it reflects any rewrite.
			sEvent = arguments.get(ARG_EVENT);
			computePseudoWorkitem(session, arguments, sEvent);

			final String sEventNew = arguments.get(ARG_EVENT);

			if (mailConfig != null) {
				d2Events = mailConfig.getEventNotificationsType();
			}

			// As in main, auditing comes before sending, and a failure there skips the
			// notification.
			if (AUDITED_EVENTS.indexOf(sEventNew) != -1) {
				auditEvents(session, sEventNew, arguments);
			}

			if (!d2Events.contains(sEventNew)) {
				s_logger.info("Running dm_event_sender...");
				runDmEventSenderMethod(session, arguments, parameterNames);
			} else {
				s_logger.info("Sending D2 mail...");
				sendD2Mail(session, arguments, sEventNew, mailConfig, locales);
			}
		} catch (Throwable e) {
			// Errors are logged and swallowed, so the caller receives null whether or not the
			// notification was sent.
			s_logger.error(e.toString());
			LOG.error("{}", e);
		}

		s_logger.info("==== END (" + stopWatch + ") ================================================");
		return null;
	}

}
