/*
 * Labels an aborted-workflow entry. When event_source is empty it uses the generic extended label.
 * Otherwise it uses the fixed key <event>.extended.event_source, so only the emptiness of the
 * value matters, not its content.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.emc.common.java.utils.StringUtil;

public class D2WorkflowAbortedAuditExtendedLabel extends D2AbstractAuditExtendedLabel implements ID2AuditExtendedLabel
{
   /**
    * @see com.emc.d2.api.config.modules.audit.extended.ID2AuditExtendedLabel#getLabel()
    */
   public String getLabel() throws Exception
   {
      String l_result;
      
      if (StringUtil.isNullOrEmpty(getEventSource()) == true)
      {
         l_result = getDefaultExtendedLabel();
      }
      else
      {
         l_result = getExtendedLabel("event_source");
      }
      
      return l_result;
   }
}
