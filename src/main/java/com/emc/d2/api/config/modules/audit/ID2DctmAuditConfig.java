package com.emc.d2.api.config.modules.audit;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

/**
 * Event lists kept per object type, plus a connection audit flag.
 */
public interface ID2DctmAuditConfig extends ID2StandardMethods
{
   static final public String D2_DCTMAUDIT_CONFIG = "d2_dctmaudit_config";
   static final public String EVENT = "event";
   static final public String TYPE = "type";
   static final public String IS_CONNECTION_AUDITED = "is_connection_audited";
   
   @Override
   void save() throws DfException;
   
   /**
    * Iterate with getObjectType for each index below this count.
    */
   int getObjectTypeCount() throws DfException;
   String getObjectType(int p_index) throws DfException;
    
   /** 
    * Remove all entries from dctm audit.
    */
   void reset() throws DfException;
   /**
    * Set the events for an object type.
    */
   void setEvents(String p_objectType, List p_events) throws DfException;
   /** 
    * Remove an entry for an object type.
    */
   void removeEvents(String p_objectType) throws DfException;
   
   /** 
    * Tell if Connection to repository is audited
    */
   boolean isConnectionAudited() throws DfException;
   
   /** 
    * Set connection audit enabled or disabled
    */
   void setConnectionAudited(boolean p_flag) throws DfException;
   
   /** 
    * Lock to avoid overwrite by client.
    */
   boolean isLocked() throws DfException;
   /** 
    * Lock to avoid overwrite by client.
    */
   void setLocked(boolean p_locked) throws DfException;
}
