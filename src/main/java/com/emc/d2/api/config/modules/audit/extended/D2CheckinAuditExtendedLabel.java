/*
 * Labels a check-in entry with the plain event label when string_1 is null or empty, and with the
 * event's extended label otherwise.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.emc.common.java.utils.StringUtil;

public class D2CheckinAuditExtendedLabel extends D2AbstractAuditExtendedLabel implements ID2AuditExtendedLabel
{
   public String getLabel() throws Exception
   {
      String l_result;
      
      if (StringUtil.isNullOrEmpty(getString1()) == true)
      {
         l_result = getDefaultLabel();
      }
      else
      {
         l_result = getDefaultExtendedLabel();
      }
      
      return l_result;
   }
}
