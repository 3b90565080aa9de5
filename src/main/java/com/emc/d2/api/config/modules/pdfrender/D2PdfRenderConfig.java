/*
 * Stores how a rendition request is made for a repository object: queue name, event, priority,
 * message, target format and whether an existing rendition is replaced. The static finders turn
 * the config names matched for an object into config instances sorted by name, and apply calls
 * queue on each in that order, collecting the queue item ids produced. Queue returns any request
 * already pending, skips objects without content, and otherwise creates the request either through
 * the TRANSCODE_CONTENT server method or through a plain queue call, then records an audit entry.
 */
package com.emc.d2.api.config.modules.pdfrender;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.C6DqlManager;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public final class D2PdfRenderConfig extends D2ModuleConfig
      implements ID2PdfRenderConfig {
   static private final Logger LOG = C6Logger.getAPILogger(D2PdfRenderConfig.class.getName());

   //
   // static
   //
   static public ID2PdfRenderConfig getInstanceByName(IDfSession session, String name) throws DfException {
      // Looks the config up by name under the pdf render type label and casts the result.
      return (ID2PdfRenderConfig) DfSessionUtil.getObjectByName(session, D2_PDFRENDER_CONFIG, name);
   }

   static public ID2PdfRenderConfig newObject(IDfSession session, String name) throws DfException {
      return (ID2PdfRenderConfig) newObject(session, D2_PDFRENDER_CONFIG, name);
   }

   //
   // Methods implementation
   //
   public int getPriority() throws DfException {
      return this.getInt(PRIORITY);
   }

   public void setPriority(int priority) throws DfException {
      this.setInt(PRIORITY, priority);
   }

   public String getQueueName() throws DfException {
      return this.getString(QUEUE_NAME);
   }

   public void setQueueName(String queueName) throws DfException {
      // The queue name must be an existing repository user; when getUser finds none, an
      // IllegalArgumentException carrying the name is thrown and nothing is stored.
      IDfUser queueNameUser = this.getSession().getUser(queueName);
      if (queueNameUser != null) {
         this.setString(QUEUE_NAME, queueName);
      } else {
         throw new IllegalArgumentException(queueName);
      }
   }

   public String getEventName() throws DfException {
      String result = this.getString(EVENT_NAME);
      // An empty stored value reads back as DEFAULT_EVENT_NAME, "rendition", matching the fallback
      // used by the setter.
      if (result.length() == 0) {
         result = DEFAULT_EVENT_NAME;
      }
      return result;
   }

   public void setEventName(String eventName) throws DfException {
      // Default back to the original definitions if the eventName passed in is null or blank
      String tmpEventName = (eventName != null && eventName.length() != 0 ? eventName : DEFAULT_EVENT_NAME);      
      this.setString(EVENT_NAME, tmpEventName);
   }

   public String getMessage() throws DfException {
      return this.getString(MESSAGE);
   }

   public void setMessage(String message) throws DfException {
      this.setString(MESSAGE, message);
   }

   public boolean isReplaceRendition() throws DfException {
      return this.getBoolean(REPLACE_RENDITION);
   }

   public void setReplaceRendition(boolean replace) throws DfException {
      this.setBoolean(REPLACE_RENDITION, replace);
   }

   //
   // Static methods
   //

   @Deprecated
   static public ID2PdfRenderConfig findValidConfig(IDfSysObject sysObject) throws DfException {
      ID2PdfRenderConfig result = null;
      List<ID2PdfRenderConfig> configList = findValidConfigs(sysObject);
      // Returns the first config in name order, or null when no config matches.
      if (configList.size() != 0) {
         result = configList.get(0);
      }
      return result;
   }

   static public List<ID2PdfRenderConfig> findValidConfigs(IDfSysObject sysObject) throws DfException {
      List<ID2PdfRenderConfig> result = new ArrayList<ID2PdfRenderConfig>();
      List<String> configNames;
      configNames = findValidConfigNames(sysObject, D2_PDFRENDER_CONFIG);
      // A null name list is treated like an empty one and yields an empty result.
      if (configNames != null) {
         // First sort the list
         Collections.sort(configNames);
         for (int i = 0; i < configNames.size(); i++) {
            // Each name is resolved again by name in the object's own session.
            result.add(getInstanceByName(sysObject.getSession(), configNames.get(i)));
         }
      }
      return result;
   }

   static public List<IDfId> apply(IDfSysObject sysObject) throws DfException {
      List<IDfId> result = new ArrayList<IDfId>();
      List<ID2PdfRenderConfig> configList = findValidConfigs(sysObject);
      for (ID2PdfRenderConfig config : configList) {
         IDfId queueId = config.queue(sysObject);
         // Configs that produce no request return a null id here and are left out, so the list
         // only holds real queue items, including requests that were already pending.
         if (queueId != null && !queueId.isNull()) {
            result.add(queueId);
         }
      }
      return result;
   }

   @Deprecated
   public static IDfId createRendition(IDfSysObject sysObject) throws DfException {
      List<IDfId> queueIds = apply(sysObject);
      // Keeps only the first queue item id, or DF_NULLID when none was produced.
      return queueIds.size() == 0 ? DfId.DF_NULLID : queueIds.get(0);
   }

   public IDfId isRenditionWorkingInProgress(IDfSysObject sysObject) throws DfException {
      C6DqlManager dqlManager = (C6DqlManager) DqlManager.getInstance(C6DqlManager.class);
      // The qualification is built from the object id, this config's queue name and its event
      // name, so a pending request is matched per object, queue and event.
      String qualification = dqlManager.getTestQueue(sysObject.getObjectId(), this.getQueueName(), this.getEventName());
      return this.getSession().getIdByQualification(qualification);
   }

   public IDfId queue(IDfSysObject sysObject) throws DfException {
      IDfId result = isRenditionWorkingInProgress(sysObject);
      // A pending request is returned as is, which keeps repeated calls from queuing the same
      // rendition twice.
      if (result.isNull()) {
         // An object without content gets no request; the null id from the lookup is returned.
         if (!sysObject.getContentsId().isNull()) {

            String renditionFormat = this.getRenditionFormat();
            // The "pdf" fallback only feeds the existence check below; the logging and transcode
            // arguments read the stored format directly.
            if (renditionFormat == null || renditionFormat.length() == 0) {
               renditionFormat = "pdf";
            }
            // A request is made when replacement is requested or no rendition of that format
            // exists yet.
            if (isReplaceRendition() || !DfObjectUtil.hasRendition(sysObject, renditionFormat)) {
               // The transcode path is taken only when both names match case-insensitively, for
               // example event "DM_TRANSCODE_CONTENT" with queue "dm_mediaserver".
               if (this.getEventName().equalsIgnoreCase("dm_transcode_content") && this.getQueueName().equalsIgnoreCase(MEDIASERVER_QUEUE_NAME)) {
                  result = createTranscodeContentQueue(sysObject);
               } else {
                  LOG.info("Creating a rendition request for Object ID [{}] with rendition format [{}], message=[{}], queue name=[{}], event=[{}], priority=[{}]",
                        sysObject.getObjectId().getId(), this.getRenditionFormat(), this.getMessage(), this.getQueueName(), this.getEventName(), this.getPriority());
                  // Arguments are queue name, event, priority, no mail notification, no due date,
                  // then the message.
                  result = sysObject.queue(this.getQueueName(), this.getEventName(), this.getPriority(), false, null, this.getMessage());
                  if (result != null & !result.isNull()) {
                     LOG.info("Transformation queue item created successfully with ID: " + result.getId());
                  }
               }
               // The audit entry is written on both request paths, named after this config's
               // object name.
               D2AuditConfig.apply(sysObject, "d2_rendition_request", this.getObjectName(), null, null, null, null);
            } else {
               LOG.info("There is already a rendition of format {} exist. No rendition request created", this.getRenditionFormat());
            }
         }
      }
      return result;
   }

   /** Creates a rendition request through the TRANSCODE_CONTENT apply method.
    * 
    * @param sysObject object to render
    * @return id of the last queue item created, or null if none
    * @throws DfException
    */
   private IDfId createTranscodeContentQueue(IDfSysObject sysObject) throws DfException {
      IDfId queueItemId = null;
      IDfCollection theCol = null;
      IDfList args = new DfList();
      IDfList dataType = new DfList();
      IDfList values = new DfList();
      // Three parallel lists describe the method arguments: names, type codes ("I" integer, "S"
      // string) and values, kept aligned by index; PAGE is always 0.
      args.appendString("PAGE");
      dataType.appendString("I");
      values.appendString("0");
      args.appendString("PRIORITY");
      dataType.appendString("I");
      values.appendInt(this.getPriority());
      args.appendString("SOURCE_FORMAT");
      dataType.appendString("S");
      values.appendString(sysObject.getFormat().getName());
      args.appendString("MESSAGE");
      dataType.appendString("S");
      values.appendString(this.getMessage());
      args.appendString("TARGET_FORMAT");
      dataType.appendString("S");
      values.appendString(this.getRenditionFormat());
      LOG.info("Creating a rendition request for Object ID [{}] with rendition format [{}], message=[{}], queue name=[{}], event=[{}], priority=[{}]",
            sysObject.getObjectId().getId(), this.getRenditionFormat(), this.getMessage(), this.getQueueName(), this.getEventName(), this.getPriority());
      // Runs the TRANSCODE_CONTENT method against the object id and returns its result rows.
      theCol = sysObject.getSession().apply(sysObject.getObjectId().getId(), "TRANSCODE_CONTENT", args, dataType, values);
      if (theCol != null) {
         try {
            // Keep the queue item id returned for the rendition request.
            while (theCol.next()) {
               System.out.println("Collection dump: " + theCol.dump());
               // Each row overwrites the id, so the last row's result_id is returned; with no rows
               // the result stays null.
               queueItemId = theCol.getId("result_id");
               LOG.info("Transformation queue item created successfully with ID: " + queueItemId.getId());
            }
         } finally {
            // Closing in finally releases the collection even when reading a row fails.
            theCol.close();
         }
      }
      return queueItemId;
   }

   public String getRenditionFormat() throws DfException {
      return this.getString(RENDITION_FORMAT);
   }

   public void setRenditionFormat(String format) throws DfException {
      this.setString(RENDITION_FORMAT, format);
   }

   public void save() throws DfException {
      // The link step runs with the type label before the inherited save persists the object.
      linkIfNew(D2_PDFRENDER_CONFIG);
      super.save();
   }

}
