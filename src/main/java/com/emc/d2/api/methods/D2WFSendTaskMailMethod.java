/*
 * Runs as a repository method that turns dormant manual workitems queued to mail-manager
 * performers into notification emails. execute loads the repository locales and their message
 * bundles into shared fields, opens a second session as the d2_mail_manager user with a login
 * ticket, and queries the dormant queue items. For each item it calls bSendMail with objects
 * loaded through the admin session. bSendMail resolves the recipient from the activity's alias
 * through the workflow tracker, builds a localized subject and body, attaches files, sends the
 * mail and records the outcome in the tracker. The user session then acquires the workitem on
 * success, or on failure completes it toward its first reject activity.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2ProtectParams;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.D2WorkflowUtils;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;
import com.emc.d2.api.workflows.VMLProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;

public final class D2WFSendTaskMailMethod implements ID2Method {

	private static final Logger LOG = C6Logger.getAPILogger(D2WFSendTaskMailMethod.class.getName());

	public static final String ARG_WORKITEM_ID = "-packageId";
	public static final String ARG_USER = "-user";
	public static final String ARG_DOCBASE_NAME = "-docbase_name";
	public static final String ARG_TICKET = "-ticket";

	/**
	 * Attachment-map keys under which the generated notes workbook and workflow scheme are sent;
	 * the map values are the temp file paths.
	 */
	public final static String FILE_NOTE = "notes.xls";
	public final static String FILE_WORKFLOW = "workflow.html";

	/**
	 * Keys looked up in the per-language MultiResourceBundle to build the task reference and to
	 * join texts from several locales.
	 */
	public final static String LABEL_REFERENCE = "labelReference";
	public final static String SEPARATOR_REFERENCE = "separatorReference";
	public final static String SEPARATOR_MESSAGE = "separatorMessage";
	public final static String SEPARATOR_END = "separatorEnd";
	public final static String SEPARATOR_SUBJECT = "separatorSubject";

	/**
	 * Placeholders in the instruction text, replaced with the accept and reject addresses from the
	 * mail configuration.
	 */
	public final static String JOKER_REJECT_ADDRESS = "$REJECT_ADDRESS";
	public final static String JOKER_ACCEPT_ADDRESS = "$ACCEPT_ADDRESS";

	/**
	 * Holds the last error message; bSendMail overwrites it on each failure and, after a caught
	 * exception, stores it in the tracker in place of the mail body.
	 */
	public String m_errors = "";
	public int m_package_index = 0;
	/**
	 * Filled by execute from dd_locales in repository order; the fallback loops in bSendMail walk
	 * this order, so the first locale that has a bundle supplies the end separator.
	 */
	public List<Locale> m_locales = new ArrayList<Locale>();
	/**
	 * Keyed by Locale.getLanguage(), so two locales sharing a language code keep only the bundle
	 * put last; bSendMail reads it but never fills it.
	 */
	public Map m_bundles = new HashMap();

	public D2WFSendTaskMailMethod() {
	}

	/**
	 * Parses the HTML with Swing's HTMLEditorKit and returns its trimmed plain text, used for the
	 * tracker copy of the body; if parsing fails the input comes back unchanged.
	 */
	private final static String htmlToText(String html) {

		HTMLEditorKit editor = new HTMLEditorKit();
		Document document = editor.createDefaultDocument();

		try {
			editor.read(new StringReader(html), document, 0);
			return document.getText(0, document.getLength()).trim();
		} catch (IOException ioe) {
			return html;
		} catch (BadLocationException ble) {
			return html;
		}
	}

	/**
	 * Returns true only when the mail is sent and the tracker saved. The returns inside the try
	 * block set m_errors but skip the failure entry below; only the caught exceptions lead to a
	 * tracker record with the false flag.
	 */
	public boolean bSendMail(IDfSession session, List perObjects, IDfWorkitem workitem, IDfWorkflow workflow, IDfActivity activity) {

		boolean bReturn = true;
		// Retrieve the workflow tracker.
		LOG.info("Searching workflow tracker...");
		ID2cWorkflowTracker workflowTracker = null;
		try {
			// With no tracker there is nowhere to log the attempt, so both a lookup error and a
			// null result return false straight away.
			workflowTracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
		} catch (DfException e) {
			m_errors = e.getMessage();
			LOG.info(m_errors);
			return false;
		}

		if (workflowTracker == null) {
			m_errors = "Workflow tracker not found.";
			LOG.info(m_errors);
			return false;
		}

		String sUserMail = "";
		String sPerformer = "";
		String sSubject = "";
		String sMessage = "";
		String sUniqueID = "";

		try {
			LOG.info("Workflow tracker :{}", workflowTracker.getObjectName());
			LOG.info("Searching workflow config...");

			ID2WorkflowConfig workflowConfig = workflowTracker.getWorkflowConfig();

			if (workflowConfig == null) {
				m_errors = "Workflow config not found.";
				LOG.info(m_errors);
				return false;
			}
			LOG.info("Workflow config :{}", workflowConfig.getObjectName());
			LOG.info("Retrieving objects from package.");
			LOG.info("Searching send mail task configuration.");
			// Build a unique ID.
			sUniqueID = workflow.getObjectId().getId() + "#" + workitem.getObjectId().getId() + "#" + activity.getObjectId().getId();
			// Retreive the performer for this activity.
			sPerformer = activity.getPerformerName();
			String sUserLabel = null;
			// The performer must be an alias written with a leading "%": "%reviewer" becomes
			// "reviewer"; any other performer ends the method with false.
			if (sPerformer.startsWith("%")) {
				sPerformer = sPerformer.substring(1);
			} else {
				m_errors = "ERROR : User destination is not an alias.";
				LOG.info(m_errors);
				return false;
			}
			LOG.info("Mail recipient is an alias :{}", sPerformer);
			LOG.info("Resolving alias ...");
			D2WorkflowAliasValue aliasValue = workflowTracker.getTrackerAlias(sPerformer);

			if (aliasValue == null) {
				m_errors = "ERROR : Alias value '" + sPerformer + "' not found.";
				LOG.info(m_errors);
				return false;
			} else {
				LOG.info("alias found : {}", aliasValue.getSingleValue());
			}
			// For a multi-value alias the list index comes from the workitem's performer name:
			// d2_mail_manager picks entry 0, d2_mail_manager_2 picks entry 2, so a two-entry list
			// fails the size check for index 2.
			if (aliasValue.isSingleValue()) {
				sUserMail = aliasValue.getSingleValue();
			} else {
				List<String> listAlias = aliasValue.getListValues();

				String mailManager = workitem.getPerformerName();

				int mmIndex = getMailManagerIndex(mailManager);

				if (listAlias.size() <= mmIndex) {
					m_errors = "ERROR : Task index > mail numbers.";
					LOG.info(m_errors);
					return false;
				}
				sUserMail = listAlias.get(mmIndex);
			}

			if (sUserMail == null || sUserMail.length() == 0) {
				m_errors = "User address not found for performer :" + sPerformer;
				LOG.info(m_errors);
				return false;
			}

			// The recipient's language is the default language in the preferences of the first
			// user whose user_address equals the mail; no user or no preferences leaves it null,
			// which selects the multi-locale fallbacks below.
			List usersNames = DfUserUtil.getUsersNamesByAttribute(session, "user_address", sUserMail);

			String userLanguage = null;
			if (usersNames != null && usersNames.size() >= 1) {
				try {
					ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, (String) usersNames.get(0));
					userLanguage = userPreference.getDefaultLanguage();
				} catch (C6ObjectNotFoundByNameException e) {
					userLanguage = null;
				}

			}

			ID2MailConfig mailConfig = D2MailConfig.getInstance(session);

			String sAcceptAddress = mailConfig.getAddressForAccept();
			String sRejectAddress = mailConfig.getAddressForReject();

			if (userLanguage == null || "".equals(userLanguage)) {
				LOG.info("User language : No language or language not set, use default.");
			} else {
				LOG.info("User language : {}", userLanguage);
			}

			String endMessageSeparator = "";
			// An unknown language falls back to the first locale in m_locales with a bundle; if no
			// locale has one, the separator stays empty.
			if (userLanguage == null || !m_bundles.containsKey(userLanguage)) {
				for (int iLang = 0; iLang < m_locales.size(); iLang++) {
					Locale locale = m_locales.get(iLang);
					MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(locale.getLanguage());
					if (bundle != null) {
						endMessageSeparator = bundle.getString(SEPARATOR_END);
						break;
					}
				}
			} else {
				MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(userLanguage);
				endMessageSeparator = bundle.getString(SEPARATOR_END);
			}

			String sTaskRef = "";

			// A known language gives one reference line; otherwise every locale with a bundle adds
			// its own separator plus reference, so two bundled locales yield two references.
			if (userLanguage != null && m_bundles.containsKey(userLanguage)) {
				MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(userLanguage);
				String sRef = bundle.getString(LABEL_REFERENCE);
				sRef = MessageFormat.format(sRef, new String[] { sUniqueID });
				String sSep = bundle.getString(SEPARATOR_REFERENCE);
				sTaskRef = sSep + sRef;
			} else {
				for (int iLang = 0; iLang < m_locales.size(); iLang++) {
					Locale locale = m_locales.get(iLang);
					MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(locale.getLanguage());
					if (bundle != null) {
						String sRef = bundle.getString(LABEL_REFERENCE);
						sRef = MessageFormat.format(sRef, new String[] { sUniqueID });
						String sSep = bundle.getString(SEPARATOR_REFERENCE);
						sTaskRef += sSep + sRef;
					}
				}
			}

			// Texts for a known language are evaluated for that locale alone; nulls become "" so
			// the fallback loops below can test length and append.
			if (userLanguage != null && m_bundles.containsKey(userLanguage)) {
				Locale userLocale = LocaleUtil.getLocale(userLanguage);
				sSubject = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(), "task_subject", perObjects, userLocale);

				sMessage = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(), "task_instructions", perObjects, userLocale);

				if (sSubject == null)
					sSubject = "";
				if (sMessage == null)
					sMessage = "";
			}

			// Reached when the language is unknown or its instruction label is empty: instructions
			// from every locale that has one are concatenated, each after the first preceded by
			// the SEPARATOR_MESSAGE of the locale being appended, e.g. "Review" + fr separator +
			// "Relire".
			if (sMessage == null || sMessage.length() == 0) {
				for (int iLang = 0; iLang < m_locales.size(); iLang++) {
					Locale locale = m_locales.get(iLang);
					String sLabelMessage = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(), "task_instructions", perObjects, locale);
					if (sLabelMessage != null && sLabelMessage.length() > 0) {
						if (sMessage.length() > 0) {
							MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(locale.getLanguage());
							if (bundle != null) {
								sMessage += bundle.getString(SEPARATOR_MESSAGE);
							}
						}
						sMessage += sLabelMessage;
					}
				}
			}

			// Same fallback for the subject, using SEPARATOR_SUBJECT; sSubject starts as "" so its
			// length test is reached without a null.
			if (sSubject == null || sSubject.length() == 0) {

				for (int iLang = 0; iLang < m_locales.size(); iLang++) {
					Locale locale = m_locales.get(iLang);
					String sLabelSubject = workflowConfig.getEvalLabelForActivityAndLocale(activity.getObjectName(), "task_subject", perObjects, locale);
					if (sLabelSubject != null && sLabelSubject.length() > 0) {
						if (sSubject.length() > 0) {
							MultiResourceBundle bundle = (MultiResourceBundle) m_bundles.get(locale.getLanguage());
							if (bundle != null) {
								sSubject += bundle.getString(SEPARATOR_SUBJECT);
							}
						}
						sSubject += sLabelSubject;
					}
				}
			}

			// Placeholders are replaced before the end separator and reference are appended, so
			// only the instruction text is searched.
			sMessage = StringUtil.replaceAll(sMessage, JOKER_ACCEPT_ADDRESS, sAcceptAddress);
			sMessage = StringUtil.replaceAll(sMessage, JOKER_REJECT_ADDRESS, sRejectAddress);
			sMessage += endMessageSeparator;
			sMessage += sTaskRef;

			MailSender senderMsg = mailConfig.getMailSender();

			MailMessage msg = new MailMessage();

			msg.setFrom(mailConfig.getFromInternetAddress());
			if (msg.getFrom() != null)
				LOG.info("From : {}", msg.getFrom());
			else
				LOG.info("From : Not found.");

			// A display name is attached only when sUserLabel has text; otherwise the recipient is
			// the bare address.
			if (sUserLabel != null && sUserLabel.length() > 0) {
				msg.setTo(new InternetAddress(sUserMail, sUserLabel));
			} else {
				msg.setTo(new InternetAddress(sUserMail));
			}

			if (msg.getTo().length > 0) {
				LOG.info("To : " + msg.getTo()[0].toString());
			} else {
				LOG.info("To : No address.");
			}

			msg.setReplyTo(new String[]{"?"});

			// Dollar values are resolved in subject and body after the alias and placeholder
			// steps; protectParams is applied to the body only.
			sMessage = D2Util.replaceDollarValue(sMessage, session);
			sSubject = D2Util.replaceDollarValue(sSubject, session);

			sMessage = D2ProtectParams.protectParams(sMessage);

			msg.setContent(sMessage, true);
			msg.setSubject(sSubject);

			LOG.info("Subject : {}", msg.getSubject());
			LOG.debug("Content : {}", msg.getContent());

			// Option defaults: primary content is attached unless disabled; extra formats, notes
			// and the workflow scheme are off unless configured.
			boolean bAddPrimaryContent = workflowConfig.getActivityConfigOption(activity.getObjectName(), "add_native_format", true);
			String sFormatList = workflowConfig.getStringActivityConfigOption(activity.getObjectName(), "add_format_list", "");
			boolean bAddWorkflowNotes = workflowConfig.getActivityConfigOption(activity.getObjectName(), "add_notes", false);
			boolean bAddWorkflowScheme = workflowConfig.getActivityConfigOption(activity.getObjectName(), "add_workflow_scheme", false);

			// Maps attachment file name to local path; later puts replace earlier ones with the
			// same name, so a rendition sharing the primary's extension replaces it.
			Map mapFiles = new HashMap();
			if (bAddPrimaryContent)
				mapFiles.putAll(getPrimaryContentFiles(perObjects));
			if (sFormatList != null && sFormatList.length() > 0) {
				List lFormats = StringUtil.split(sFormatList, "\u00ac");
				mapFiles.putAll(getRenditionFiles(perObjects, lFormats));
			}
			if (bAddWorkflowNotes) {
				String sFile = getWorkflowNotesFile(workflowTracker);
				if (sFile != null && sFile.length() > 0)
					mapFiles.put(FILE_NOTE, sFile);
			}
			if (bAddWorkflowScheme) {
				String sFile = getWorkflowSchemeFile(workflow, workitem);
				if (sFile != null && sFile.length() > 0)
					mapFiles.put(FILE_WORKFLOW, sFile);
			}
			msg.setAttachmentFiles(mapFiles);

			LOG.info("Building message sender...");
			// The recipient is set again to the bare address just before sending, replacing the
			// value set above.
			msg.setTo(new InternetAddress(sUserMail));
			LOG.info("Sending message ...");
			senderMsg.sendMessage(msg);
			LOG.info("Message sent.");
			LOG.info("Add message sent to tracker.");
			// The tracker keeps the plain-text form of the body, and save persists the success
			// entry.
			workflowTracker.addMail(activity.getObjectName(), sPerformer, sUserMail, sSubject, htmlToText(sMessage), sUniqueID, workitem.getPerformerName(), true);
			workflowTracker.save();

		} catch (MessagingException e) {
			m_errors = e.getMessage();
			LOG.info(m_errors);
			bReturn = false;
		} catch (UnsupportedEncodingException e) {
			m_errors = e.getMessage();
			LOG.info(m_errors);
			bReturn = false;
		} catch (DfException de) {
			m_errors = de.getMessage();
			LOG.info(m_errors);
			bReturn = false;
		}

		// The failure entry stores the error text as its body with the false flag; workflowTracker
		// cannot be null here because a null tracker returned earlier.
		if (bReturn == false) {
			try {
				workflowTracker.addMail(activity.getObjectName(), sPerformer, sUserMail, sSubject, m_errors, sUniqueID, workitem.getPerformerName(), false);
			} catch (DfException e) {
				m_errors = e.getMessage();
				LOG.info(m_errors);
			}
		}

		return bReturn;

	}

	/**
	 * "d2_mail_manager" gives 0; "d2_mail_manager_3" drops the 16-character prefix and parses "3".
	 * A shorter name or a non-numeric suffix throws an unchecked exception that bSendMail does not
	 * catch.
	 */
	private int getMailManagerIndex(String mailManager) {

		if (mailManager.equals("d2_mail_manager")) {
			return 0;
		} else {
			String motif = "d2_mail_manager_";
			String returnIndex = mailManager.substring(motif.length());
			return Integer.valueOf(returnIndex);
		}

	}


	/**
	 * Writes the process diagram of the workitem's workflow as VML inside an HTML page in a temp
	 * .htm file and returns its path; on an I/O or repository error it logs and returns null, and
	 * the writer is closed in finally either way.
	 */
	public String getWorkflowSchemeFile(IDfWorkflow workflow, IDfWorkitem workitem) {
		String sFile = null;
		FileWriter fWriter = null;
		try {
			IDfProcess process = (IDfProcess) workflow.getSession().getObject(workflow.getProcessId());
			File fScheme = File.createTempFile("workflow_scheme", ".htm");
			fWriter = new FileWriter(fScheme);

			// VMLProcess renders the workflow's process and receives the current workitem; its
			// markup fills the page body written below.
			VMLProcess vmlProc = new VMLProcess(process, workitem, null);

			fWriter.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			fWriter.write("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">");
			fWriter.write("<head>");
			fWriter.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\"/>");
			fWriter.write("<style>");
			fWriter.write("v\\:* { behavior: url(#default#VML); }");
			fWriter.write("BODY {font-family : Tahoma; font-size : 8pt; margin : 0px; padding-top : 0px;}");
			fWriter.write("</style></head><body><div id=\"vml\" align=\"top\">");
			fWriter.write(vmlProc.getVML());
			fWriter.write("</div></body></html>");

			sFile = fScheme.getPath();

		} catch (IOException e) {
			LOG.error("{}", e);
		} catch (DfException e) {
			LOG.error("{}", e);
		} finally {
			if (fWriter != null) {
				try {
					fWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return sFile;
	}

	/**
	 * Builds an .xls workbook with a styled header row and one row per tracker note, writes it to
	 * a temp file and returns the path, or null after a logged error; the stream is closed in
	 * finally.
	 */
	public String getWorkflowNotesFile(ID2cWorkflowTracker tracker) {

		String sFile = null;
		FileOutputStream out = null;

		try {
			File result = File.createTempFile("workflow_notes", ".xls");
			out = new FileOutputStream(result);

			Workbook workbook = new HSSFWorkbook();
			Sheet sheet = workbook.createSheet("Notes");

			CellStyle titleCellStyle = workbook.createCellStyle();
			Font titleFont = workbook.createFont();
			titleFont.setFontHeightInPoints((short) 10);
			titleFont.setBold(true);
			titleCellStyle.setFont(titleFont);
			titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
			titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			CellStyle dateCellStyle = workbook.createCellStyle();
			// The note dates are written as Date values, so this cell format controls how they
			// display.
			dateCellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("d MMM yyyy hh:mm:ss"));

			Row row = sheet.createRow(0);
			Cell cell = row.createCell(0);
			cell.setCellStyle(titleCellStyle);
			ExcelHelper.setCellValue(cell, "Date");

			cell = row.createCell(1);
			cell.setCellStyle(titleCellStyle);
			ExcelHelper.setCellValue(cell, "User");

			cell = row.createCell(2);
			cell.setCellStyle(titleCellStyle);
			ExcelHelper.setCellValue(cell, "Note");

			// Freezes the first row so the header stays visible while scrolling.
			sheet.createFreezePane(0, 1, 0, 1);

			// Note i goes to row i + 1 because row 0 is the header; with no notes the workbook
			// holds only the header and its path is still returned.
			for (int i = 0; i < tracker.getTrackerNoteCount(); i++) {
				row = sheet.createRow(i + 1);
				IDfTime time = tracker.getTrackerNoteDate(i);
				String userName = tracker.getTrackerNoteOwner(i);
				String note = tracker.getTrackerNoteText(i);
				cell = row.createCell(0);
				ExcelHelper.setCellValue(cell, time.getDate());
				cell.setCellStyle(dateCellStyle);
				cell = row.createCell(1);
				ExcelHelper.setCellValue(cell, userName);
				cell = row.createCell(2);
				ExcelHelper.setCellValue(cell, note);
			}

			// Auto-sizing runs after all rows exist so the widths fit the longest value.
			sheet.autoSizeColumn(0);
			sheet.autoSizeColumn(1);
			sheet.autoSizeColumn(2);

			workbook.write(out);
			sFile = result.getPath();

		} catch (IOException e) {
			LOG.error("{}", e);
		} catch (DfException e) {
			LOG.error("{}", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sFile;
	}

	/**
	 * Names each file objectName.extension in lower case, e.g. "Report" in a pdf-extension format
	 * gives "report.pdf"; objects without a format or without a local file are skipped, and a
	 * repository error on one object is logged without stopping the rest.
	 */
	public Map getPrimaryContentFiles(List perObjects) {

		Map mapFileNames = new HashMap();

		for (int i = 0; i < perObjects.size(); i++) {
			IDfSysObject sysObject = (IDfSysObject) perObjects.get(i);
			try {
				if (sysObject.getFormat() != null) {
					String sFileName = sysObject.getObjectName() + "." + sysObject.getFormat().getDOSExtension();
					sFileName = sFileName.toLowerCase();
					String sFilePath = D2ContentManager.getFile(sysObject, null);
					if (sFilePath != null && sFilePath.length() > 0) {
						mapFileNames.put(sFileName, sFilePath);
					}
				}
			} catch (DfException e) {
				LOG.warn(e.getMessage());
			}
		}
		return mapFileNames;
	}

	/**
	 * Tries every listed format on every object; a format name unknown to the repository yields no
	 * file, and an error on one pair is logged and the loop moves on.
	 */
	public Map getRenditionFiles(List perObjects, List formats) {

		Map mapFileNames = new HashMap();

		for (int i = 0; i < perObjects.size(); i++) {
			IDfSysObject sysObject = (IDfSysObject) perObjects.get(i);
			for (int iFormat = 0; iFormat < formats.size(); iFormat++) {
				try {
					String sFormat = (String) formats.get(iFormat);

					IDfFormat format = sysObject.getSession().getFormat(sFormat);
					if (format != null) {
						String sFileName = sysObject.getObjectName() + "." + format.getDOSExtension();
						sFileName = sFileName.toLowerCase();
						// The rendition file is fetched by format name, page 0, and named after
						// that format's DOS extension.
						String sFilePath = D2ContentManager.getFileEx(sysObject, null, sFormat, 0, false);
						if (sFilePath != null && sFilePath.length() > 0) {
							mapFileNames.put(sFileName, sFilePath);
						}
					}
				} catch (DfException e) {
					LOG.error("{}", e);
				}
			}
		}
		return mapFileNames;
	}

	/**
	 * Always returns null; failures are logged per workitem so one bad task does not stop the
	 * rest.
	 */
	@Override
	public D2methodBean execute(IDfSession sessionAdmin, IDfSysObject job, Locale locale, ArgumentParser argumentParser)
			throws Exception {

		IDfSession sessionUser = null;
		IDfSessionManager sessMgrUser = null;

		// Retrieve the repository locales and their message bundles.
		IDfTypedObject docbaseConfig = sessionAdmin.getDocbaseConfig();

		// Each dd_locales value is added to m_locales, and the bundle named after this class is
		// loaded for it; locales without a bundle are still kept for label evaluation.
		for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
			Locale tmpLocale = LocaleUtil.getLocale(docbaseConfig.getRepeatingString("dd_locales", i));
			m_locales.add(tmpLocale);
			String bundleName = "strings.methods." + ClassUtil.getBaseClassName(getClass());
			MultiResourceBundle bundle = MultiResourceBundle.getBundle(bundleName, tmpLocale);
			if (bundle != null)
				m_bundles.put(tmpLocale.getLanguage(), bundle);
		}

		try {

			// The mail-manager user's login ticket, issued through the admin session, serves as
			// the password so the second session runs as that user.
			String sPerformer = "d2_mail_manager";

			IDfUser user = sessionAdmin.getUser(sPerformer);

			// Create new session for user
			IDfClient client = DfClient.getLocalClient();
			sessMgrUser = client.newSessionManager();

			IDfLoginInfo loginUser = new DfLoginInfo();
			loginUser.setUser(DfUserUtil.getUserLogin(user));
			LOG.info("User  : {}", loginUser.getUser());
			LOG.info("Domain  : {}", user.getUserOSDomain());
			loginUser.setPassword(DfSessionUtil.getLoginTicketForUser(sessionAdmin, DfUserUtil.getUserLogin(user)));
			LOG.info("New session manager creation.");

			LOG.info("Session manager set identity.");
			sessMgrUser.setIdentity(sessionAdmin.getDocbaseName(), loginUser);

			LOG.info("Session manager get session.");
			sessionUser = sessMgrUser.getSession(sessionAdmin.getDocbaseName());

			D2Session.initTBO(sessionUser);

			StringBuffer dql = new StringBuffer(128);
			// name like 'd2_mail_manager%' also matches the indexed performers such as
			// d2_mail_manager_2; the oldest, highest-priority dormant manual tasks come first.
			dql.append("select item_id from dmi_queue_item where name like 'd2_mail_manager%' and task_state='dormant' and item_type='manual' order by priority,date_sent");

			// Execute query for finding d2_mail_manager workitems
			List listWorkitemIDs = new ArrayList();
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				// All IDs are collected and the collection is closed before any mail is sent.
				col = query.execute(sessionUser, IDfQuery.READ_QUERY);
				while (col.next()) {
					listWorkitemIDs.add(col.getId("item_id"));
				}
			} finally {
				if (col != null)
					col.close();
			}

			LOG.info("Tasks found : {}", new Integer(listWorkitemIDs.size()));
			for (int i = 0; i < listWorkitemIDs.size(); i++) {
				try {
					// The mail is built from objects read through the admin session; state changes
					// below are made through the user session under the mail-manager identity.
					IDfWorkitem workitemAdmin = (IDfWorkitem) sessionAdmin.getObject((IDfId) listWorkitemIDs.get(i));
					LOG.info("Workitem ID:{}", workitemAdmin.getObjectId()); //NOSONAR
					IDfWorkflow workflow = (IDfWorkflow) sessionAdmin.getObject(workitemAdmin.getWorkflowId());
					IDfActivity activity = workitemAdmin.getActivity();

					List listperObjects = (List) D2WorkflowUtils.getPackagedSysObjects(workitemAdmin); //NOSONAR

					LOG.info("Sending mail...");
					if (bSendMail(sessionAdmin, listperObjects, workitemAdmin, workflow, activity)) {
						// Change state of workitem
						IDfWorkitem workitem = (IDfWorkitem) sessionUser.getObject((IDfId) listWorkitemIDs.get(i));
						LOG.info("Workitem acquire...");
						// Runtime state 0 is dormant; a successful task is acquired, not
						// completed, which takes it out of the dormant set the query selects.
						if (workitem.getRuntimeState() == 0) {
							workitem.acquire();
						}
					} else {
						LOG.info("Sending mail failed. Try to reject.");
						IDfWorkitem workitem = (IDfWorkitem) sessionUser.getObject((IDfId) listWorkitemIDs.get(i));
						// On failure the task is completed toward its first reject activity only;
						// with no reject activity it stays dormant and is selected again on the
						// next run.
						IDfList rejectActivitiesList = workitem.getRejectActivities();
						if (rejectActivitiesList != null && rejectActivitiesList.getCount() > 0) {

							IDfList outputActivityList = new DfList();
							outputActivityList.append(rejectActivitiesList.get(0));

							if (workitem.getRuntimeState() == 0) {
								workitem.acquire();
							}
							workitem.setOutputByActivities(outputActivityList);
							workitem.complete();
						}
					}

				} catch (DfException de) {
					LOG.warn(de.getMessage());
				}
			}
		} catch (DfException de) {
			LOG.warn(de.getMessage());
		} finally {
			// The user session is released only when both it and its manager were created.
			if (sessionUser != null && sessMgrUser != null)
				sessMgrUser.release(sessionUser);
		}

		return null;

	}
}
