/*
 * Declares the contract for a pdf render configuration: the type label, defaults, property keys,
 * accessors for queue, event, message, priority, format and replacement, and the operations that
 * check for or create a rendition request for an object.
 */
package com.emc.d2.api.config.modules.pdfrender;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2PdfRenderConfig extends ID2ModuleConfig {
   //
   // Label
   //
   /** pdf render type name */
   public static final String D2_PDFRENDER_CONFIG = "d2_pdfrender_config";

   public static final String DEFAULT_QUEUE_NAME = "dm_autorender_win31";
   /**
    * Used by D2PdfRenderConfig as the event name whenever the stored or supplied value is empty.
    */
   public static final String DEFAULT_EVENT_NAME = "rendition";
   public static final String DEFAULT_MESSAGE = "rendition_req_ps_pdf";
   public static final String DEFAULT_FORMAT = "pdf";

   //
   // Keys
   //
   public static final String QUEUE_NAME = "queue_name";
   public static final String EVENT_NAME = "event_name";
   public static final String MESSAGE = "message";
   public static final String PRIORITY = "priority";
   public static final String REPLACE_RENDITION = "replace_rendition";
   public static final String RENDITION_FORMAT = "rendition_format";
   /**
    * Together with an event of "dm_transcode_content", this queue name selects the
    * TRANSCODE_CONTENT path in D2PdfRenderConfig.queue.
    */
   public static final String MEDIASERVER_QUEUE_NAME = "dm_mediaserver";
   public static final String TRANSCODE_CONTENT_EVENT = "dm_transcode_content";
   //
   // Methods
   //
   public int getPriority() throws DfException;

   public void setPriority(int priority) throws DfException;

   public String getQueueName() throws DfException;

   public void setQueueName(String queueName) throws DfException;

   public String getEventName() throws DfException;

   public void setEventName(String eventName) throws DfException;

   public String getMessage() throws DfException;

   public void setMessage(String message) throws DfException;

   public String getRenditionFormat() throws DfException;

   public void setRenditionFormat(String format) throws DfException;

   public boolean isReplaceRendition() throws DfException;

   public void setReplaceRendition(boolean replace) throws DfException;

   /**
    * Returns the id of a matching pending queue item; a null id means no request is pending.
    */
   public IDfId isRenditionWorkingInProgress(IDfSysObject sysObject) throws DfException;

   /**
    * Returns the pending or newly created queue item id, or a null id when nothing was requested.
    */
   public IDfId queue(IDfSysObject sysObject) throws DfException;
}
