package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPackage;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailReceiver;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.HtmltoText;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.comments.D2cNote;
import com.emc.d2.api.comments.ID2cNote;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowPopHistory;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.workflows.D2WorkflowUtils;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Receive task mail method. Read the POP for accepted and rejected task. 
 * Acceptation by mail is a forward operation. The reject operation must be implemented 
 * in the activity design.
 */
public final class D2WFReceiveTaskMailMethod implements ID2Method
{
  private static final Logger LOG = C6Logger.getAPILogger(D2WFReceiveTaskMailMethod.class.getName());
  
  /** List of message localized. The messages will be returned in mail in this order. */
  public static final String [] MESSAGE_LOCALES = {"fr", "en"};
  public static final String CODE_LANG_DEFAULT = "fr";

  public static final String EXCEPTION_ID_NOT_FOUND="ExceptionIDNotFound";
  public static final String EXCEPTION_WORKITEM_FINISHED="ExceptionWorkItemFinished";
  public static final String EXCEPTION_ACTIVITY_OR_WORKFLOW_NOT_FOUND="ExceptionActivityOrWorkflowNotFound";
  public static final String EXCEPTION_WORKFLOW_NOT_RUNNING="ExceptionWorkflowNotRunning";
  public static final String EXCEPTION_WORKFLOW_CONFIG_NOT_FOUND = "ExceptionWorkflowConfigNotFound";
  public static final String EXCEPTION_INVALID_ACTIVITY_CONFIG = "ExceptionInvalidActivityConfig";
  public static final String EXCEPTION_REQUIRED_REJECT_MESSAGE = "ExceptionRequiredRejectMessage";
  public static final String EXCEPTION_REQUIRED_REJECT_FILE = "ExceptionRequiredRejectFile";
  public static final String EXCEPTION_CANNOT_REPLACE_FILE = "ExceptionCannotReplaceFile";
  public static final String EXCEPTION_CANNOT_COMPLETE_WORKITEM = "ExceptionCannotCompleteWorkitem";
  public static final String EXCEPTION_NO_FORWARD_ACTIVITY = "ExceptionNoForwardActivity";
  public static final String EXCEPTION_NO_REJECT_ACTIVITY = "ExceptionNoRejectActivity";
  
  public static final String BODY_ERROR = "BodyError";
  public static final String BODY_WARNING = "BodyWarning";
  public static final String SUBJECT_ERROR = "SubjectError";
  public static final String SUBJECT_WARNING = "SubjectWarning";
  public static final String SUBJECT_SUCCESS = "SubjectSuccess";
  public static final String BODY_SUCCESS = "BodySuccess";
    
  /** ID of the received package */
  public static final String ARG_WORKITEM_ID = "-packageId";
  public static final String ARG_USER = "-user";
  public static final String ARG_DOCBASE_NAME = "-docbase_name";
  public static final String ARG_TICKET = "-ticket";
  
  /** Pattern of the workflow, work item and activity IDs in the mail. */
  public static final String EXP_WORKFLOW_ACTIVITY_ID = "(4d[0-9a-f]{14})#(4a[0-9a-f]{14})#(4c[0-9a-f]{14})";
  
  /** all error messages. */
  public List m_AllErrors = new ArrayList();

  /**
   * Get entire id from the parameter message
   * @param sMessage The message to parse
   * @return the id
   */
  public String getUniqueID(String sMessage)
  {
    String sReturn = "";
    Pattern p = Pattern.compile(EXP_WORKFLOW_ACTIVITY_ID);
    Matcher m = p.matcher(sMessage);
    if (m.find())
    {
      sReturn=m.group();
    }
    return sReturn;
  }
  
  /**
   * Get workflow ID from the message
   * @param sMessage The message to parse
   * @return the id
   */
  public static String getWorkflowID(String sMessage)
  {
    String sReturn = "";
    Pattern p = Pattern.compile(EXP_WORKFLOW_ACTIVITY_ID);
    Matcher m = p.matcher(sMessage);
    if (m.find() && m.groupCount()>=1)
    {
      sReturn=m.group(1);
    }
    return sReturn;
  }
  
  /**
   * Get activity ID from the message
   * @param sMessage The message to parse
   * @return the id
   */
  public static String getActivityID(String sMessage)
  {
    String sReturn = "";
    Pattern p = Pattern.compile(EXP_WORKFLOW_ACTIVITY_ID);
    Matcher m = p.matcher(sMessage);
    if (m.find() && m.groupCount()>=3)
    {
      sReturn=m.group(3);
    }
    return sReturn;
  }
  
  /**
   * Get work item ID from the message
   * @param sMessage The message to parse
   * @return the id
   */
  public static String getWorkItemID(String sMessage)
  {
    String sReturn = "";
    Pattern p = Pattern.compile(EXP_WORKFLOW_ACTIVITY_ID);
    Matcher m = p.matcher(sMessage);
    if (m.find() && m.groupCount()>=2)
    {
      sReturn=m.group(2);
    }
    return sReturn;
  }
  
  /**
   * Generate the emailID.
   * @param message the mail message to parse
   * @return the unique id for this email
   */
  public static String generateMailUID(MailMessage message)
  {
    String address = message.getTo()[0].getAddress();
    Date sentDate = message.getSendDate();    
    String workItemID = D2WFReceiveTaskMailMethod.getWorkItemID(message.getMessage());
    
    StringBuilder sb = new StringBuilder(512);
    sb.append(address)
      .append(workItemID)
      .append(sentDate.getTime());
    
    return sb.toString();
  }
  
  /**
   * Main method of the task receive.
   * @param session the Dfc session
   * @param mailReceiver the mail receiver
   * @param sOperation "accepted" or "rejected"
   */
  public void popTasks(IDfSession session, MailReceiver mailReceiver, String sOperation) throws MessagingException, IOException, DfException
  {	  
	//Get current mail config
    ID2MailConfig mailConfig = D2MailConfig.getInstance(session);

    
    LOG.info("Check server messages :" + mailReceiver.getHost() + ":" +
        mailReceiver.getPort() + " as " + mailReceiver.getUserName());
    MailMessage[] messages = mailReceiver.getMessages();
    if(messages != null)
    {
      LOG.info("Found messages : {}", new Integer(messages.length));
    }
    else
      LOG.info("No messages.");

    for(int i = 0; messages != null && i < messages.length; i++)
    {
      try
      {
        
        String sMessage = D2MailConfig.getLastAnswer(session, messages[i].getMessage());
        String sSubject = messages[i].getSubject();
        String sFullMessage = messages[i].getMessage();
        Date dSentDate = messages[i].getSendDate();
        String sWorkflowID = D2WFReceiveTaskMailMethod.getWorkflowID(sFullMessage);
        String sActivityID = D2WFReceiveTaskMailMethod.getActivityID(sFullMessage);
        String sWorkItemID = D2WFReceiveTaskMailMethod.getWorkItemID(sFullMessage);
       
        String sFromAddress = messages[i].getFrom().getAddress();
        String sToAddress = messages[i].getTo()[0].getAddress();
        String sFromLabel = messages[i].getFrom().getPersonal();

        sMessage = sMessage.trim();

        String sUIDL = generateMailUID(messages[i]);        
        
        LOG.info("Check message :");
        LOG.info("UIDL : " + (sUIDL != null ? sUIDL : "none"));
        LOG.info("From : " + sFromAddress +"("+sFromLabel+")");
        LOG.info("To : {}",sToAddress);
        LOG.debug("Subject : {}",sSubject);
        LOG.debug("Full Message : {}",sFullMessage);
        LOG.debug("Extracted workflow ID : {}",sWorkflowID);
        LOG.debug("Extracted activity ID : {}",sActivityID);
        LOG.debug("Extracted work item ID : {}",sWorkItemID);
        
        //Skip the mail if it has already been received
        try{        
        	if(mailConfig.isMailHistory()) {
	        	boolean mailAlreadyReceived = D2cWorkflowPopHistory.receiveMail(session, sUIDL, dSentDate, DfUtil.toId(sWorkItemID), sToAddress);
	        	if(mailAlreadyReceived) {
	        		LOG.warn("ERROR  this mail has already been received... skipping");
	        		continue;
	        	}
        	}
        }catch (Exception e) {
        	LOG.warn("ERROR while checking if mail has already been received",e);
		}

        if(!DfUtil.isObjectId(sWorkflowID) || !DfUtil.isObjectId(sActivityID))
        {
          LOG.warn("ERROR : ID not found. Send error and delete message.");
          addLocalizedMessage(EXCEPTION_ID_NOT_FOUND);
          sendErrorNotification(session,messages[i]);
          mailReceiver.deleteMessage(messages[i]);
        }
        else
        {
          //Check the docbase of the workflow id
          DfId id = new DfId(sWorkflowID);
          if(Long.parseLong(id.getDocbaseId(), 16) != Long.parseLong(session.getDocbaseId()))
          {
        	LOG.info("Not the correct docbase. Continue to next message.");
            continue;
          }
            
          //Get the workflow and the activity
          IDfWorkflow workflow = null;
          IDfActivity activity = null;
          try
          {
            workflow = (IDfWorkflow)session.getObject(new DfId(sWorkflowID));
            activity =  (IDfActivity)session.getObject(new DfId(sActivityID));
                             
          }
          catch(DfException de)
          {
            LOG.warn("ERROR : Workflow or activity not found.");
            if(mailConfig.isSendBackMailError()) {
              addLocalizedMessage(EXCEPTION_ACTIVITY_OR_WORKFLOW_NOT_FOUND);
              addMessage(de.getMessage());
              sendErrorNotification(session,messages[i]);
            }
            LOG.warn("Delete message from POP.");
            mailReceiver.deleteMessage(messages[i]);
            continue;
          }
          
          //Runtime state above 1 (running)
          if(workflow.getRuntimeState() > IDfWorkflow.DF_WF_STATE_RUNNING)
          {
            LOG.warn("ERROR : Workflow not running (runtime state) : {}", workflow.getRuntimeState());
            if(mailConfig.isSendBackMailError()) {
              addLocalizedMessage(EXCEPTION_WORKFLOW_NOT_RUNNING);
              if(workflow != null)
                addMessage("Workflow name :"+workflow.getObjectName());
              sendErrorNotification(session,messages[i]);
            }
            //Runtime state 3 : paused
            if(workflow.getRuntimeState() == 3)
            {
              LOG.warn("Workflow paused. Keep message.");
            }
            else {
              LOG.warn("Delete message from POP.");
              mailReceiver.deleteMessage(messages[i]);
            }
            continue;
          }
          
          ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
                    
          IDfWorkitem workItem = (IDfWorkitem)session.getObject(new DfId(sWorkItemID));
          if(workItem == null)
          {
            LOG.warn("ERROR : Workflow, activity or workitem for external task not found. Remove message.");
            if(mailConfig.isSendBackMailError()) {
              addLocalizedMessage(EXCEPTION_ACTIVITY_OR_WORKFLOW_NOT_FOUND);
              sendErrorNotification(session,messages[i]);
            }
            mailReceiver.deleteMessage(messages[i]);
            continue;
          }
          else
          {
            //Runtime state 2 : finished
            if(workItem.getRuntimeState() == 2)
            {
              LOG.warn("WARNING : WorkItem Finished.");
              if(mailConfig.isSendBackMailError()) {
                addLocalizedMessage(EXCEPTION_WORKITEM_FINISHED);
                sendWarningNotification(session,messages[i]);
              }
              mailReceiver.deleteMessage(messages[i]);
              continue;
            }
            else
            {
              //Get files to be replaced
              List listSysObjects = D2WorkflowUtils.getPackagedSysObjects(workItem);
              
              ID2WorkflowConfig workflowConfig = tracker.getWorkflowConfig();
              if(workflowConfig == null)
              {
                LOG.warn("ERROR : Workflow configuration not found. Remove message.");
                if(mailConfig.isSendBackMailError()) {
                  addLocalizedMessage(EXCEPTION_WORKFLOW_CONFIG_NOT_FOUND);
                  sendErrorNotification(session,messages[i]);
                }
                mailReceiver.deleteMessage(messages[i]);
                continue;
              }
              else
              {
                //Only the address the task mail was sent to may answer it
                String sUniqueID = getUniqueID(sFullMessage);
                XmlNode xmlSentMail = tracker.getXmlEMail(sUniqueID);
                if(xmlSentMail == null || !sFromAddress.equalsIgnoreCase(xmlSentMail.getStringAttribute(ID2cWorkflowTracker.XML_EMAIL_SENT_ADDRESS_ATTR))
                    || !isValidMailResponse(workflowConfig, activity, listSysObjects, messages[i], sOperation))
                {
                  LOG.warn("ERROR : Mail is not valid.");
                  sendErrorNotification(session,messages[i]);
                  mailReceiver.deleteMessage(messages[i]);
                  continue;
                }
                else
                {
                  //Add the message into the workflow processor
                  tracker.addMailResponse(sUniqueID,
                                          sSubject,
                                          HtmltoText.getText(sMessage),
                                          sOperation,
                                          workItem.getPerformerName());
                  tracker.save();
                  String sNote = "";
                  //Checkin and complete the task
                  String sCheckinOption = workflowConfig.getStringActivityConfigOption(activity.getObjectName(), "checkin_option", "none");
                  LOG.info("Checkin option : {}", sCheckinOption);
                  if(sCheckinOption.length() > 0 && !sCheckinOption.equalsIgnoreCase("none"))
                  {
                    String sLogEntryDefaut = workflowConfig.getStringActivityConfigOption(activity.getObjectName(), "checkin_log_entry_"+this.getCodeLang(session),"");
                    LOG.info("Log entry : {}",sLogEntryDefaut);
                    if (!this.checkinWithAttachedMessageFile(messages[i], listSysObjects, sCheckinOption, sLogEntryDefaut, session))
                    {
                        LOG.warn("ERROR : Workflow or activity not found.");
                        addLocalizedMessage(EXCEPTION_CANNOT_REPLACE_FILE);
                        sendErrorNotification(session,messages[i]);
                        mailReceiver.deleteMessage(messages[i]);
                        continue;
                    }
                  }
                  LOG.info("Checkin is done, try to complete workitem.");
                                     
                  LOG.info("Messages : {}", messages);
                  LOG.info("i : {}", i);
                  LOG.info("message length : {}", messages.length);
                  
                  //Check if a note must be created : checking an option of the activity on the configuration
                  if(workflowConfig.getActivityConfigOption(activity.getObjectName(), "mail_task_add_note", false))
                  {
                    sNote = sMessage;
                  }
                  else
                    sNote = null;
                  
                  //Complete the task
                  if(!completeWorkitemAsPerformer(session, workItem, sNote, sOperation.equals("accepted"), tracker,messages[i]))
                  {                    
                    addLocalizedMessage(EXCEPTION_CANNOT_COMPLETE_WORKITEM);
                    LOG.warn("ERROR : Cannot complete the workitem.");
                    sendErrorNotification(session,messages[i]);
                    continue;
                  }
                  else
                  {
                    LOG.info("Completed workitem.");
                    //Send notification only if address is defined (ReturnNotificationTo).
                    
                    if(messages[i].getReturnNotificationTo().length() > 0)
                      sendCompletedWorkNotification(session,messages[i]);
                  }
                  
                  //Delete from POP
                  mailReceiver.deleteMessage(messages[i]);
                }
              }
            }
          }                  
        }
      }
      catch(Exception e)
      {
    	LOG.info("Exception is triggered."); 
    	e.printStackTrace();
    	LOG.info("ERROR : {}", e.getMessage());
        LOG.info("{}",e);
        LOG.info("Next message...");
      }
      finally {
        m_AllErrors.clear();
      }
    }
  }
  
  /**
   * Checkin the mail message file. 
   * @param msg the mail message
   * @param sCheckinOption the checkin option. Could be a silent checkin or a new minor
   * @param session the Dfc session
   * @return true if the work is done. false if the aim file cannot be replace.
   * @throws Exception
   */
  public boolean checkinWithAttachedMessageFile(MailMessage msg, List listSysObjects, String sCheckinOption, String sDefaultLogEntry, IDfSession session) throws Exception
  {
    LOG.info("Checkin with attached document...");
    List fileMessageList = msg.getMimeMultipartFileNames();
    LOG.info("Nb multipart files : {}", new Integer(fileMessageList.size()));
    if(fileMessageList.size() == 0)
      return true;
    
    for(int i = 0; i < listSysObjects.size(); i++)
    {
      IDfSysObject sysObject = (IDfSysObject)listSysObjects.get(i);
      try {

        //Search the file inside the mail
        if(sysObject.getFormat() != null)
        {
          String sFileSearch = sysObject.getObjectName()+"."+sysObject.getFormat().getDOSExtension();
          sFileSearch = sFileSearch.toLowerCase();
          LOG.info("Search file in mail : {}", sFileSearch);
          if(fileMessageList.contains(sFileSearch))
          {
            //The file is found
            File f = msg.getMimeMultipartFile(sFileSearch);
            if(f != null)
            {         
              try {
              LOG.info("File found in mail");
              String sMessage = D2MailConfig.getLastAnswer(session, msg.getMessage());
              if(sMessage == null || sMessage.length() == 0)
              {
                //Activate default log entry
                sMessage = sDefaultLogEntry;
              }
              
              if(sCheckinOption.equalsIgnoreCase("silent_checkin_annotation"))
              {
                LOG.info("Checkin annotation.");
                
                ID2cNote note = D2cNote.newObject(session, sysObject, msg.getFrom().getAddress());
                note.setFile(f.getPath());
                note.save();
                
              }
              else
              {
                if(sCheckinOption.equalsIgnoreCase("silent_checkin_same"))
                {
                  LOG.info("Checkin same.");
                  sysObject.setFile(f.getPath());
                }
                else
                {
                  LOG.info("Checkin minor.");
                  if(!sysObject.isCheckedOut())
                    sysObject.checkout();
                  IDfId newId = sysObject.checkin(false, null);
                  sysObject = (IDfSysObject)sysObject.getSession().getObject(newId);
                  sysObject.setFile(f.getPath());              
                }

                //Hook autonaming plugin  
                boolean autonamingApplied = D2NamingConfig.apply( session.getLoginUserName(), sysObject, false, true);
                if( autonamingApplied )
                  sysObject.saveLock(); //save the modifications
                //end hook
              }

              //apply log entry
              String sLogEntry = StringUtil.truncateUTF8String(sMessage, sysObject.getType().getTypeAttrLength("log_entry"));
              if(sLogEntry.length() != sMessage.length() && (sDefaultLogEntry != null && sDefaultLogEntry.length() > 0))
              {
                //The string has been truncated, then set the default string.
                sLogEntry = sDefaultLogEntry;
              }
              
              sysObject.setLogEntry(sLogEntry);
              sysObject.save();
              } finally {
              //Delete temporary file
              FileUtils.deleteQuietly(f);
              }
            }
          }
        }
      } catch(DfException de) {
        addMessage(de.getMessage());
        LOG.error(de.getMessage());
        return false;
      } catch(Exception ex) {
        LOG.error("Unhandled exception : {}", ex);
        ex.printStackTrace();
        throw ex;
      }
    }
    return true;
  }
  
  /**
   * Check that the mail response meets the activity requirements 
   * (mandatory reject comment, mandatory reject file).
   * @param workflowConfig the workflow configuration
   * @param activity the current activity
   * @param msg the mail message
   * @return true if the mail response is valid, false otherwise
   * @throws DfException
   */
  public boolean isValidMailResponse(ID2WorkflowConfig workflowConfig, IDfActivity activity, List listSysObjects, MailMessage msg, String sOperation) throws DfException
  {
    String sMessage = D2MailConfig.getLastAnswer(activity.getSession(), msg.getMessage());
    List fileList = msg.getMimeMultipartFileNames();

    boolean mandatoryRejectMessage = workflowConfig.getActivityConfigOption(activity.getObjectName(), "mandatory_reject_comment", false);
    if(mandatoryRejectMessage)
    {
      //Check if the command needs a message
      if(sMessage.length() == 0 && sOperation.equals("rejected"))
      {
        //Set the error message and return false
        addLocalizedMessage(EXCEPTION_REQUIRED_REJECT_MESSAGE);
        LOG.info("You must provide a reject comment for this mail. Please reply again to the original message with an added comment.");
        return false;
      }
    }
    
    //Check the mandatory file
    boolean mandatoryRejectFile = workflowConfig.getActivityConfigOption(activity.getObjectName(), "mail_task_mandatory_reject_file", false);
    if(mandatoryRejectFile && sOperation.equals("rejected"))
    {
      if(fileList.size() == 0)
      {
        //Set the error message and return false
        addLocalizedMessage(EXCEPTION_REQUIRED_REJECT_FILE);
        LOG.info("You must provide a reject file for this mail. Please reply again to the original message with an attached file.");
        return false;      
      }
      else
      {
        //Check if any file correspond to one of the file of the SysObjects
        //Verify if there is at least one sysobject export with the name in the mail
        boolean bFound = false;
        for(int i = 0; i < listSysObjects.size() && !bFound; i++)
        {
          IDfSysObject sysObject = (IDfSysObject)listSysObjects.get(i);
          
          //Search the file inside the mail
          if(sysObject.getFormat() != null)
          {
            String sFile = sysObject.getObjectName()+"."+sysObject.getFormat().getDOSExtension();
            if(fileList.contains(sFile.toLowerCase()))
            {
              bFound = true;
            }
          }
        }
        if(!bFound)
        {
          //Set the error message and return false
          addLocalizedMessage(EXCEPTION_REQUIRED_REJECT_FILE);
          LOG.info("You must provide a reject file for this mail and any of the attached file correspond to a workflow file (same name). Please reply again to the original message with a correct attached file.");
          return false;
        }
      }
    }
    return true;    
  }
  
  /**
   * Send a mail notifying that work item has been completed.
   * @param session the Dfc session
   * @param message the source mail
   * @throws DfException
   * @throws MessagingException
   */
  public void sendCompletedWorkNotification(IDfSession session, MailMessage message) throws DfException, MessagingException
  {
    //Load mail config
    ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
    
    //Create the sender
    MailSender senderMsg = mailConfig.getMailSender();
    
    //Create notification
    MailMessage notif = new MailMessage();
    
    //Send it from the receiver. 
    notif.setFrom(message.getTo()[0]);
    notif.setTo(message.getFrom());
    
    //The working information
    String sSubject = getConcatLocalizedLabels(SUBJECT_SUCCESS,"-");
    addLocalizedMessage(BODY_SUCCESS);
    String sBody = getAllLocalizedLabels("\r\n------------------------------\r\n");
    //Hook to replace dollar variables
    sBody = D2Util.replaceDollarValue(sBody, session);
    
    String sBaseSubject = D2Util.replaceDollarValue(message.getSubject(), session);
    
    notif.setSubject(sSubject+" : "+sBaseSubject);
    notif.setContent(sBody, false);
    
    //Send mail
    senderMsg.sendMessage(notif);
  }
  
  /**
   * Send a mail notifying that the receiver cannot process the mail accept mail operation.
   * @param session the Dfc session
   * @param message the source mail
   * @throws DfException
   * @throws MessagingException
   */
  public void sendErrorNotification(IDfSession session, MailMessage message) throws DfException, MessagingException
  {

    //Load mail config
    ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
    
    //Create the sender
    MailSender senderMsg = mailConfig.getMailSender();
    
    //Create notification
    MailMessage notif = new MailMessage();
    
    //Send it from the receiver. 
    notif.setFrom(message.getTo()[0]);
    notif.setTo(message.getFrom());
    
    
    //The working information
    String sSubject = getConcatLocalizedLabels(SUBJECT_ERROR,"-");
    addLocalizedMessage(BODY_ERROR);
    String sBody = getAllLocalizedLabels("\r\n------------------------------\r\n");
    
    //Hook to replace dollar variables
    sBody = D2Util.replaceDollarValue(sBody, session);

    String sBaseSubject = D2Util.replaceDollarValue(message.getSubject(), session);
    
    notif.setSubject(sSubject+" : "+sBaseSubject);
    notif.setContent(sBody, false);
    
    //Send mail
    senderMsg.sendMessage(notif);
  }
  
  /**
   * Send a mail warning that the receiver cannot receive the mail because the work item is already finished.
   * @param session the Dfc session
   * @param message the source mail
   * @throws DfException
   * @throws MessagingException
   */
  public void sendWarningNotification(IDfSession session, MailMessage message) throws DfException, MessagingException
  {

    //Load mail config
    ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
    
    //Create the sender
    MailSender senderMsg = mailConfig.getMailSender();
    
    //Create notification
    MailMessage notif = new MailMessage();
    
    //Send it from the receiver. 
    notif.setFrom(message.getTo()[0]);
    notif.setTo(message.getFrom());
    
    
    //The working information
    String sSubject = getConcatLocalizedLabels(SUBJECT_WARNING,"-");
    addLocalizedMessage(BODY_WARNING);
    String sBody = getAllLocalizedLabels("\r\n------------------------------\r\n");
    //Hook to replace dollar variables
    sBody = D2Util.replaceDollarValue(sBody, session);

    String sBaseSubject = D2Util.replaceDollarValue(message.getSubject(), session);
    
    notif.setSubject(sSubject+" : "+sBaseSubject);
    notif.setContent(sBody, false);
    
    //Send mail
    senderMsg.sendMessage(notif);
  }
  
  /**
   * Complete the workitem.
   * @param sessAdmin the admin session
   * @param workitemAdmin the workitem to complete
   * @param sMessage the custom message to add as a note
   * @param bForward true if it is a forward activity. false if the operation is a reject activity.
   * @return true if the workitem has been completed sucessfully. False otherwiser
   */
  public boolean completeWorkitemAsPerformer(IDfSession sessAdmin, IDfWorkitem workitemAdmin, String sMessage, boolean bForward, ID2cWorkflowTracker tracker, MailMessage message )
  {
    boolean bReturn = true;
            
    //Create the user session and workitem
    IDfSession sessionUser = null;
    IDfSessionManager sessMgrUser = null;
    if(sMessage == null)
      sMessage = "";
    try
    {
      //Get and attach workitem to the user session
	    String sPerformer = workitemAdmin.getPerformerName();
	    
	    IDfUser user = sessAdmin.getUser(sPerformer);
	    
	    IDfClient client = DfClient.getLocalClient();
      
	    //New session manager
	    sessMgrUser = client.newSessionManager();
	    IDfLoginInfo loginUser = new DfLoginInfo();
	    loginUser.setUser(DfUserUtil.getUserLogin(user));
	    LOG.info("User : {}", loginUser.getUser());
      LOG.info("Domain : {}", user.getUserOSDomain());

	    loginUser.setPassword(DfSessionUtil.getLoginTicketForUser(sessAdmin,DfUserUtil.getUserLogin(user)));
	    
	    LOG.info("New session manager creation.");
	    
	    LOG.info("Session manager set identity.");
	    sessMgrUser.setIdentity(sessAdmin.getDocbaseName(), loginUser);
	      
	    LOG.info("Session manager get session.");
	    sessionUser = sessMgrUser.getSession(sessAdmin.getDocbaseName());
	      
	    //Init the TBOs on the user session
			D2Session.initTBO(sessionUser);
	    
		  IDfWorkflow workflow = (IDfWorkflow)sessAdmin.getObject(workitemAdmin.getWorkflowId());
		  LOG.info("Workflow : {}",workflow.getObjectName());
		  
		  //Reattach the workitem
  		IDfWorkitem workitemUser = (IDfWorkitem) sessionUser.getObject(workitemAdmin.getObjectId());
		  
  		//Acquire it if still dormant (runtime state 0)
  		if(workitemUser.getRuntimeState() == 0)
  		  workitemUser.acquire();
  		
  		//Get all valid activity
  		IDfList activitiesList = null;
  		IDfActivity activity = workitemUser.getActivity();
  		if(bForward)
  		{  		  
        activitiesList = workitemUser.getForwardActivities();
        if(activitiesList.getCount() == 0)
        {
          //Set the error message and return false
          addLocalizedMessage(EXCEPTION_NO_FORWARD_ACTIVITY);
          LOG.info("No forward activity found.");
          return false;
        }
  		}
  		else
  		{
        activitiesList = workitemUser.getRejectActivities();
        if(activitiesList.getCount() == 0)
        {
          //Set the error message and return false
          addLocalizedMessage(EXCEPTION_NO_REJECT_ACTIVITY);
          LOG.info("No reject activity found.");
          return false;
        }
  		}
  		IDfList outputActivityList = new DfList();
      outputActivityList.append(activitiesList.get(0));
  		
  		workitemUser.setOutputByActivities(outputActivityList);
  		
		  //Get the first package
		  IDfCollection col =  workitemUser.getPackages("");
		  IDfPackage pack = null;
      if (col.next()) {
        pack = (IDfPackage)sessionUser.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID));
      }
      col.close();
		  
		  //If a comment is added, create a note
		  if(sMessage.length() > 0)
		  {
		    //Create a note
		    if(pack != null)
		      pack.appendNote(sMessage,true); //Add the message as a note.
		    
		    //Create the mail message note
		    tracker.addTrackerMailNote(new DfTime(), sPerformer, message.getFrom().getAddress(), sMessage, activity.getObjectName());
		    tracker.save();
		  }
		  
		  //Get the seqno before completing
		  int iSeqNo = D2WorkflowUtils.getWorkflowSeqNo(workflow, activity);
		  
		  workitemUser.complete();
		  
		  //Record the activity follow up
      XmlNode xmlActFrom = null;
      
      xmlActFrom = tracker.addActivityFollowup(new DfTime(),
          sessionUser.getLoginUserName(),
          activity.getObjectName(),
          iSeqNo);
      if(xmlActFrom != null)
      {
        LOG.info("Add activity follow up informations.");
        xmlActFrom.setAttribute("label", activity.getObjectName());   
        if(outputActivityList != null && outputActivityList.getCount() > 0)
        {
          IDfActivity actAudit = (IDfActivity)outputActivityList.get(0);
          String actToId = actAudit.getObjectName();
          XmlNode xmlActTo = xmlActFrom.appendChildNode("activity");
          xmlActTo.setAttribute("id", actToId);
          if(bForward)
            xmlActTo.setAttribute("operation", "forward");
          else
            xmlActTo.setAttribute("operation", "reject");
        }
        tracker.save();
      }
      
		  //Audit the task response
		  if(bForward)
		  {
			  tracker.auditTaskResponse(workitemUser, activity, outputActivityList, "d2_workflow_forwarded_task", sMessage, sessionUser.getLoginUserName());
		  }
		  else
		  {
			  tracker.auditTaskResponse(workitemUser, activity, outputActivityList, "d2_workflow_rejected_task", sMessage, sessionUser.getLoginUserName());
		  }
    }
    catch(DfException de)
    {
      addMessage(de.getMessage());
      LOG.warn(de.getMessage());
      return false;
    }
    finally
    {
    	//Release session
      if(sessionUser != null && sessMgrUser != null)
    	  sessMgrUser.release(sessionUser);
    }
    return bReturn;
  }
  
  /**
   * Execute the mail working queue. Loop on all messages
   * @param sessionAdmin the Dfc session
   */
   @Override public D2methodBean execute(IDfSession sessionAdmin, IDfSysObject job, Locale locale, ArgumentParser argumentParser ) throws Exception
  {
    LOG.info("Running workflow task receiver...");
    
    //Load mail config
    ID2MailConfig mailConfig = D2MailConfig.getInstance(sessionAdmin);
    
    //Pop the accepted tasks
    try
    {
        MailReceiver mailReceiver = mailConfig.getMailReceiverForAccept();
        if(mailReceiver != null)
        {
          popTasks(sessionAdmin, mailReceiver, "accepted");
        }
    }
    catch (MessagingException exMess) {
      LOG.error("Error messaging during POP for accepted tasks : {}", exMess.getMessage());
    }
    catch (IOException exIO) {
      LOG.error("Error IO during POP for accepted tasks : {}", exIO.getMessage());
    }
    catch (DfException e) {
      LOG.error("Error IO during POP for accepted tasks : {}", e.getMessage());
    }
    
    //Pop the rejected tasks
    try
    {
        MailReceiver mailReceiver = mailConfig.getMailReceiverForReject();
        if(mailReceiver != null)
        {
          popTasks(sessionAdmin, mailReceiver, "rejected");
        }
    }
    catch (MessagingException exMess) {
      LOG.error("Error messaging during POP for rejected tasks : {}", exMess.getMessage());
    }
    catch (IOException exIO) {
      LOG.error("Error IO during POP for rejected tasks : {}", exIO.getMessage());
    }
    catch (DfException e) {
      LOG.error("Error IO during POP for rejected tasks : {}", e.getMessage());
    }
    
    return null;
  }

  /**
   * Add a localized message on the message methods. Languages are predefined
   * @param sKey the key of the labels
   */
  public void addLocalizedMessage(String sKey)
  {
    if(m_AllErrors.size() == 0)
    {
      for(int i = 0; i < MESSAGE_LOCALES.length; i++)
        m_AllErrors.add("");        
    }
    for(int i = 0; i < MESSAGE_LOCALES.length; i++)
    {
      Locale locale = new Locale(MESSAGE_LOCALES[i]);
      String bundleName = "strings.methods." + ClassUtil.getBaseClassName(D2WFReceiveTaskMailMethod.class);
      MultiResourceBundle bundle = MultiResourceBundle.getBundle(bundleName ,locale);
      String sError = (String)m_AllErrors.get(i);
      sError = sError+bundle.getString(sKey);
      m_AllErrors.set(i, sError);
    }
  }
  
  /**
   * Get a concatenated string with all the messages
   * @param sKey the key of the label
   * @param sSeparator the separator between languages
   * @return the concatenated string
   */
  public String getConcatLocalizedLabels(String sKey, String sSeparator)
  {
    String sConcatError ="";
    for(int i = 0; i < MESSAGE_LOCALES.length; i++)
    {
      Locale locale = new Locale(MESSAGE_LOCALES[i]);
      String bundleName = "strings.methods." + ClassUtil.getBaseClassName(D2WFReceiveTaskMailMethod.class);
      MultiResourceBundle bundle = MultiResourceBundle.getBundle(bundleName ,locale);
      
      if(sConcatError.length() > 0)
        sConcatError = sConcatError+sSeparator;
      sConcatError = sConcatError+bundle.getString(sKey);
    }
    return sConcatError;
  }
  
  /**
   * Get a message including all localized message. Labels are predefined
   * @param sSeparator the separator between languages
   * @return the concatenated messages of all languages
   */
  public String getAllLocalizedLabels(String sSeparator)
  {
    String sConcatError ="";
    for(int i = 0; i < MESSAGE_LOCALES.length; i++)
    {
      String sLocalMessage = (String)m_AllErrors.get(i);
      if(sConcatError.length() > 0)
        sConcatError = sConcatError+sSeparator;
      sConcatError = sConcatError+sLocalMessage;
    }
    return sConcatError;    
  }
  
  /**
   * Simply append one message to each language list
   * @param sMessage the message to add
   */
   public void addMessage(String sMessage)
  {
    LOG.info("Add error message : {}", sMessage);
    if(m_AllErrors.size() == 0)
    {
      for(int i = 0; i < MESSAGE_LOCALES.length; i++)
        m_AllErrors.add("");        
    }
    for(int i = 0; i < MESSAGE_LOCALES.length; i++)
    {
      String sError = (String)m_AllErrors.get(i);
      sError = sError+sMessage;
      m_AllErrors.set(i, sError);
    }
    LOG.info("Error message added : {}", sMessage);
  }

   public String getCodeLang(IDfSession session)
   {
     //Get locale
     Locale locale = null;
     String sCodeLang = "";
     try {
       locale = DfSessionUtil.getLocale(session);
     } catch (DfException e) {
       sCodeLang = CODE_LANG_DEFAULT;
     }
     if(locale != null)
       sCodeLang = locale.getLanguage();
     return sCodeLang;     
   }
   
   
}
