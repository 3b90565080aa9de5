/*
 * Records audit trail entries for repository objects, and provides a command-line entry point that
 * parses its arguments with ArgumentParser and hands them to D2Method.main. The two shorter
 * auditEvent overloads fill in nulls and delegate to the full overload. The full overload builds a
 * dm_audittrail object in the audited object's session and copies identifying attributes, the
 * event, the user, up to five strings and up to five IDs into it. Old and new attribute-value
 * lists longer than 2000 characters are split into chunks. Chunks after the first go to a
 * dmi_audittrail_attrs object that both records point at, and that object is saved before the
 * entry itself.
 */
package com.emc.d2.api.utils;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.methods.D2Method;

import java.util.Date;

public class MethodHelper {
    /**
     * The parsed arguments are passed unchanged to D2Method.main, and any Throwable it raises
     * propagates to the caller.
     */
    public static void main(String[] argv) throws Throwable {
        ArgumentParser argp = new ArgumentParser(argv);
        D2Method.main(argp);
    }
    /**
     * Records no old or new attribute values and leaves event_source null.
     */
    public static void auditEvent(IDfPersistentObject auditedObject, String event, String user, String[] args, IDfId[] ids) throws DfException {
        auditEvent(auditedObject, event, user, args, ids, null, null);
    }
    public static void auditEvent(IDfPersistentObject auditedObject, String event, String user, String[] args, IDfId[] ids, String newAttributeValues, String oldAttributeValues) throws DfException {
        auditEvent(auditedObject, event, null, user, args, ids, newAttributeValues, oldAttributeValues);
    }
    /**
     * Only auditedObject is checked for null; null event, user, args or ids are passed through,
     * and null args or ids simply skip those fields.
     */
    public static void auditEvent(IDfPersistentObject auditedObject, String event, String eventSource, String user, String[] args, IDfId[] ids, String newAttributeValues, String oldAttributeValues) throws DfException {
        if (auditedObject == null) {
            throw new IllegalArgumentException("Audited object cannot be null.");
        }
        // The entry is created in the audited object's session, so it is written in the same
        // session as that object.
        IDfSession session = auditedObject.getSession();
        IDfPersistentObject auditTrailEntry = session.newObject("dm_audittrail");
        auditTrailEntry.setId("audited_obj_id", auditedObject.getObjectId());
        // For objects that are not sysobjects, audited_obj_id is the only field taken from the
        // object.
        if (auditedObject instanceof IDfSysObject) {
            IDfSysObject auditedSysObject = (IDfSysObject)auditedObject;
            auditTrailEntry.setId("chronicle_id", auditedSysObject.getChronicleId());
            auditTrailEntry.setString("object_name", auditedSysObject.getObjectName());
            auditTrailEntry.setString("object_type", auditedSysObject.getTypeName());
            auditTrailEntry.setId("policy_id", auditedSysObject.getPolicyId());
            auditTrailEntry.setString("current_state", auditedSysObject.getCurrentStateName());
            auditTrailEntry.setString("owner_name", auditedSysObject.getOwnerName());
            auditTrailEntry.setString("acl_name", auditedSysObject.getACLName());
            auditTrailEntry.setString("acl_domain", auditedSysObject.getACLDomain());
        }
        auditTrailEntry.setString("event_name", event);
        auditTrailEntry.setString("event_source", eventSource);
        auditTrailEntry.setString("user_name", user);
        // The timestamp is the client clock at the moment of the call, not the time the object was
        // last changed.
        auditTrailEntry.setTime("time_stamp", new DfTime(new Date(System.currentTimeMillis())));
        if (args != null) {
            int numArgs = args.length;
            // Only five string slots are filled; with 7 args a warning is logged, string_1 to
            // string_5 get args[0] to args[4], and the last two are dropped.
            if (numArgs > 5) {
                DfLogger.warn(MethodHelper.class, "Audit event {0} for {1} \"{2}\" (ID={3}) has too many string arguments - only the first 5 arguments will be audited.", new String[] {event, auditedObject.getString("r_object_type"), (auditedObject instanceof IDfSysObject) ? ((IDfSysObject)auditedObject).getObjectName() : "", auditedObject.getObjectId().getId()}, null);
                numArgs = 5;
            }
            for (int i=0; i<numArgs; i++) {
                auditTrailEntry.setString("string_" + Integer.toString(i+1), args[i]);
            }
        }
        if (ids != null) {
            int numIds = ids.length;
            // IDs follow the same five-slot rule as strings, filling id_1 to id_5.
            if (numIds > 5) {
                DfLogger.warn(MethodHelper.class, "Audit event {0} for {1} \"{2}\" (ID={3}) has too many ID arguments - only the first 5 arguments will be audited.", new String[] {event, auditedObject.getString("r_object_type"), (auditedObject instanceof IDfSysObject) ? ((IDfSysObject)auditedObject).getObjectName() : "", auditedObject.getObjectId().getId()}, null);
                numIds = 5;
            }
            for (int i=0; i<numIds; i++) {
                auditTrailEntry.setId("id_" + Integer.toString(i+1), ids[i]);
            }
        }      
        
        // One attrs object holds the rest of both the old and the new values.
        IDfPersistentObject auditTrailEntryAttr = null;
        // A null or empty old-values string leaves attribute_list_old unset and creates no attrs
        // object.
        if (oldAttributeValues != null && oldAttributeValues.length() > 0) {
            int start = 0;
            int end = 0;
            int maxlen = 0;
            
            // determine whether to save as one-string or multiple strings 
            maxlen = oldAttributeValues.length();
            if ( maxlen > 2000 ) {
                //save as multiple attributes
                auditTrailEntryAttr = session.newObject("dmi_audittrail_attrs");
            
                // The string is cut into 2000-character chunks; for 4500 characters the chunks are
                // [0,2000), [2000,4000) and [4000,4500). The first goes on the entry and the other
                // two are appended to the attrs object.
                for (int i=0; 2000*i < maxlen; i++) {
                    start = 2000*i;
                    end = 2000*(i+1);
                    if (end > maxlen) end = maxlen;
                    String attributeValueString = oldAttributeValues.substring(start, end);
                  
                    if (i == 0) {
                        auditTrailEntry.setString("attribute_list_old", attributeValueString);
                        // This links the two objects in both directions, so the entry finds its
                        // overflow values through attribute_list_id and the attrs object points
                        // back through audit_obj_id.
                        auditTrailEntry.setId("attribute_list_id", auditTrailEntryAttr.getObjectId());
                        auditTrailEntryAttr.setId("audit_obj_id", auditTrailEntry.getObjectId());                    
                    } else {
                        auditTrailEntryAttr.appendString("attribute_list_old", attributeValueString);
                    }
                }                  
                auditTrailEntryAttr.save();
            } else {
                //save as one attribute, at most 2000 characters
                auditTrailEntry.setString("attribute_list_old", oldAttributeValues);
            }
        }
        
        if (newAttributeValues != null && newAttributeValues.length() > 0) {
            int start = 0;
            int end = 0;
            int maxlen = 0;
            
            // determine whether to save as one-string or multiple strings 
            maxlen = newAttributeValues.length();
            if ( maxlen > 2000 ) {
                //save as multiple attributes
                if (auditTrailEntryAttr == null) auditTrailEntryAttr = session.newObject("dmi_audittrail_attrs");
                
                for (int i=0; 2000*i < maxlen; i++) {
                    start = 2000*i;
                    end = 2000*(i+1);
                    if (end > maxlen) end = maxlen;
                    String attributeValueString = newAttributeValues.substring(start, end);
                  
                    if (i == 0) {
                        auditTrailEntry.setString("attribute_list", attributeValueString);
                        auditTrailEntry.setId("attribute_list_id", auditTrailEntryAttr.getObjectId());
                        auditTrailEntryAttr.setId("audit_obj_id", auditTrailEntry.getObjectId());                    
                    } else {
                        auditTrailEntryAttr.appendString("attribute_list", attributeValueString);
                    }
                }                  
                // When the old values also overflowed, this save writes the old chunks as well,
                // because they sit on the same object.
                auditTrailEntryAttr.save();
            } else {
                //save as one attribute, at most 2000 characters
                auditTrailEntry.setString("attribute_list", newAttributeValues);
            }
        }
        
        // The entry is saved last, after any attrs object it refers to has already been saved.
        auditTrailEntry.save();
    }
}
