/*
 * Labels a mass-update entry with the event's extended label, followed by " : " and the attribute
 * changes when getProperties returns any text.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.emc.common.java.utils.StringUtil;

public class D2MassUpdateAuditExtendedLabel extends D2AbstractPropertiesAuditExtendedLabel implements ID2AuditExtendedLabel
{
   public String getLabel() throws Exception
   {
      String l_result = getDefaultExtendedLabel();
      String l_prop = getProperties();
      
      if (StringUtil.isNullOrEmpty(l_prop) == false)
      {
         l_result += " : " + l_prop;
      }
      
      return l_result;
   }
}
