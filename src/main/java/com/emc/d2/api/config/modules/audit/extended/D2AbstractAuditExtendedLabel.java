/*
 * Base for audit-entry label builders. It holds the current audit result row, the audit
 * configuration and the event name, and exposes the row's session, bundles, value mapping, date
 * format and columns. Label text comes from the audit bundle under the event name, its ".extended"
 * form or its ".extended.<key>" form, always with a null default. setCollection and setEventName
 * must be called before the label and row getters, because those dereference m_collection or build
 * keys from m_eventName.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.queries.D2Collection;
import com.emc.common.dctm.queries.D2DateFormat;
import com.emc.common.dctm.queries.IDfMapping;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.audit.ID2AuditConfig;

import java.util.Locale;

public abstract class D2AbstractAuditExtendedLabel implements ID2AuditExtendedLabel
{
   private String m_eventName;

   /**
    * Null until setCollection is called. Subclasses read row columns from it directly.
    */
   protected D2Collection m_collection;
   protected ID2AuditConfig m_auditConfig;
   
   /**
    * @see com.emc.d2.api.config.modules.audit.extended.ID2AuditExtendedLabel#setCollection(com.emc.common.dctm.queries.D2Collection)
    */
   public void setCollection(D2Collection p_collection)
   {
      m_collection = p_collection;
   }

   /**
    * @see com.emc.d2.api.config.modules.audit.extended.ID2AuditExtendedLabel#setAuditConfig(com.emc.d2.api.config.modules.audit.ID2AuditConfig)
    */
   public void setAuditConfig(ID2AuditConfig p_auditConfig)
   {
      m_auditConfig = p_auditConfig;
   }
   
   public Locale getLocale() throws DfException
   {
      // The locale comes from the row's session rather than from the JVM default.
      return DfSessionUtil.getLocale(getSession());
   }

   public D2DateFormat getDateFormat()
   {
      return m_collection.getDateFormat();
   }
   
   public IDfSession getSession()
   {
      return m_collection.getSession();
   }

   public IDfBundle getAuditBundle()
   {
      return m_collection.getAuditBundle();
   }
   
   public IDfBundle getAttributeBundle()
   {
      return m_collection.getAttributeBundle();
   }
   
   public IDfMapping getMapping()
   {
      return m_collection.getMapping();
   }

   public String getDefaultLabel()
   {
      // Looks up the bare event name, for example d2_checkin, with no fallback text.
      return getAuditBundle().getLabel(getEventName(), null);
   }

   public String getDefaultExtendedLabel()
   {
      return getAuditBundle().getLabel(getEventName() + ".extended", null);
   }

   public String getExtendedLabel(String p_key)
   {
      // For example, event d2_change_state with key promote is looked up as
      // d2_change_state.extended.promote.
      return getAuditBundle().getLabel(getEventName() + ".extended." + p_key, null);
   }

   /**
    * @param p_eventName the eventName to set
    */
   public void setEventName(String p_eventName)
   {
      m_eventName = p_eventName;
   }

   /**
    * @return the eventName
    */
   public String getEventName()
   {
      return m_eventName;
   }
   
   public String getObjectType() throws DfException
   {
      // object_type is read with getString, while event_source and string_1 to string_5 go through
      // getLabel, so the two kinds of column are not read the same way.
      return m_collection.getString("object_type");
   }
   
   public String getEventSource() throws DfException
   {
      return m_collection.getLabel("event_source");       
   }
   
   public String getString1() throws DfException
   {
      return m_collection.getLabel("string_1");
   }
   
   public String getString2() throws DfException
   {
      return m_collection.getLabel("string_2");
   }
   
   public String getString3() throws DfException
   {
      return m_collection.getLabel("string_3");
   }
   
   public String getString4() throws DfException
   {
      return m_collection.getLabel("string_4");
   }
   
   public String getString5() throws DfException
   {
      return m_collection.getLabel("string_5");
   }
}
