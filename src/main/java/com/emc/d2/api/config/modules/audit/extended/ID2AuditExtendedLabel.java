/*
 * Contract for audit label builders: callers set the result row, the audit configuration and the
 * event name, then call getLabel for the display text.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.emc.common.dctm.queries.D2Collection;
import com.emc.d2.api.config.modules.audit.ID2AuditConfig;

public interface ID2AuditExtendedLabel
{
   public String getLabel() throws Exception;
   public void setCollection(D2Collection p_collection);
   public void setAuditConfig(ID2AuditConfig p_auditConfig);
   public void setEventName(String p_eventName);
}
