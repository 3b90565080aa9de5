/*
 * Picks the label for a change-state audit entry from string_1. A listed transition name selects
 * that transition's extended label, and any other value selects the generic extended label.
 */
package com.emc.d2.api.config.modules.audit.extended;

import java.util.HashSet;
import java.util.Set;

public class D2ChangeStateAuditExtendedLabel extends D2AbstractAuditExtendedLabel implements ID2AuditExtendedLabel
{
   /**
    * Matching is exact and case-sensitive. For example, "Promote" or a null string_1 falls back to
    * the default extended label.
    */
   private static final Set<String> TRANSITION;
   
   static
   {
      TRANSITION = new HashSet<String>();
      
      TRANSITION.add("start");
      TRANSITION.add("promote");
      TRANSITION.add("demote");
      TRANSITION.add("suspend");
      TRANSITION.add("resume");
   }
   
   public String getLabel() throws Exception
   {
      String l_result;
      
      if (TRANSITION.contains(getString1()))
      {
         l_result = getExtendedLabel(getString1());
      }
      else
      {
         l_result = getDefaultExtendedLabel();
      }
      
      return l_result;
   }
}
