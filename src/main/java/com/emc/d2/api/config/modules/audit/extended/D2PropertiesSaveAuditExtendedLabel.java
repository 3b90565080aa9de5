/*
 * Labels a properties-save entry with the plain event label when string_1 is empty, or else with
 * the label under <event>.extended.workflow. The attribute changes from getProperties are then
 * appended after " : " if there are any.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.emc.common.java.utils.StringUtil;

public class D2PropertiesSaveAuditExtendedLabel extends D2AbstractPropertiesAuditExtendedLabel implements ID2AuditExtendedLabel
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
         l_result = getExtendedLabel("workflow");
      }

      String l_prop = getProperties();
      
      if (StringUtil.isNullOrEmpty(l_prop) == false)
      {
         l_result += " : " + l_prop;
      }
      
      return l_result;
   }
}
