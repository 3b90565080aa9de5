/*
 * Runs up to three independent cleanup passes, each switched on by a flag that defaults to off.
 * The passes destroy orphan D2 notes, destroy unused d2 ACLs, and delete d2_link objects whose
 * source chronicle no longer exists. Flags come from the job's arguments when a job is given,
 * otherwise from the argument parser, which can also supply one document id for the note pass.
 * Passes run in the order notes, ACLs, hyperlinks. A failure on a single note or ACL is logged and
 * skipped, while a query failure propagates and stops the remaining passes.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.comments.D2cNote;
import com.emc.d2.api.comments.ID2cNote;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Used for cleaning objects in Documentum
 */

public final class D2CleanMethod implements ID2Method
{
	
	private static final Logger LOG = C6Logger.getAPILogger(D2CleanMethod.class.getName());	
	
	public static final String ARG_CLEAN_NATIVE_NOTE 	= "-clean_native_note";
	public static final String ARG_CLEAN_ACL 			= "-clean_acl";
	public static final String ARG_CLEAN_HYPERLINK 		= "-clean_hyperlink";
	
	/**
	 * Always returns null; the result of each pass is visible only in the logs.
	 */
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
	{

		boolean isCleanNote 	= false;
		boolean isCleanAcl	 	= false;
		boolean isCleanHyperlink= false;
		// Set only in direct mode, so a job run always uses the orphan-note query.
		IDfId	docId			= null;
		
		if (job != null) {
			
			isCleanNote 	= DfJobEx.getJobArgumentBoolean(job, ARG_CLEAN_NATIVE_NOTE, 	false);
			isCleanAcl 		= DfJobEx.getJobArgumentBoolean(job, ARG_CLEAN_ACL, 			false);
			isCleanHyperlink= DfJobEx.getJobArgumentBoolean(job, ARG_CLEAN_HYPERLINK, 		false);
			
		} else {
			
			isCleanNote 	= argumentParser.getBooleanArgument(ARG_CLEAN_NATIVE_NOTE, 	false);
			isCleanAcl 		= argumentParser.getBooleanArgument(ARG_CLEAN_ACL, 			false);
			isCleanHyperlink= argumentParser.getBooleanArgument(ARG_CLEAN_HYPERLINK, 	false);
			docId			= argumentParser.getIdArgument("-id", null);	// Used to test only one document
		}
		
		if (isCleanNote) {
			
			LOG.info("Delete orphan D2 notes...");
			deleteUnusedNotes(session, docId);
		}
		
		if (isCleanAcl) {
			
			LOG.info("Delete unused D2 acls...");
			deleteUnusedACL(session);
		}
		
		if (isCleanHyperlink) {
			
			LOG.info("Delete unused D2 hyperlink...");
			deleteUnusedHyperlinks(session);
		}
		
		
		return null;
	}

	
	/**
	 * Try to destroy all D2 notes fully unused
	 * 
	 * @param session
	 * @param docId
	 * @throws DfException
	 */
	public static void deleteUnusedNotes(IDfSession session, IDfId docId) throws DfException {
		
		// All ids are gathered first, and the query collection is closed before any note is
		// modified or destroyed.
		List<IDfId> idNotes = new ArrayList<IDfId>();
		
		// With a document id, every note of that document is deleted, not only orphan ones.
		if (docId != null) { //If the Id is in argument then take all D2cNote's notes for this document
			
			IDfSysObject sysObject = (IDfSysObject)session.getObject(docId);
			List<IDfSysObject> notes = D2cNote.getNotes(sysObject);
			for (int i = 0; i < notes.size(); i++) {
			
				idNotes.add(((ID2cNote) notes.get(i)).getObjectId());
			}	
			
		} else {	//Else take all D2cNote's notes to delete
			
			IDfCollection col = null;
	        try {
	        	D2DqlManager dqlManager = (D2DqlManager)DqlManager.getInstance(D2DqlManager.class);
	        	String dql = dqlManager.getOrphanD2cNote();
	    		IDfQuery query = new DfQuery();
	    		query.setDQL(dql);
	    		col = query.execute(session, IDfQuery.DF_READ_QUERY);
		        while (col.next()) {

		        	idNotes.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
		        }	
	        } finally {
		        if (col != null) {
		        	
		            col.close();
		        }
	        }
		}
        for (int i = 0; i < idNotes.size(); i++) {
        	
        	// Loaded outside the try, so a DfException from getObject stops the pass instead of
        	// skipping this note.
        	ID2cNote note = (ID2cNote)session.getObject(idNotes.get(i));
        	try{
	        	if (note.isCheckedOut()) {
	        		
	        		note.cancelCheckout();
	        	}
	        	// Below delete permit, delete permit is granted to the login user and saved, so
	        	// that the later destroy can run.
	        	if (note.getPermit() < IDfACL.DF_PERMIT_DELETE) {
	        		
	        		note.grant(session.getLoginUserName(), IDfACL.DF_PERMIT_DELETE, null);
	        		note.saveLock();
	        	}
	        	// The immutable and frozen flags are cleared, so these notes can be destroyed by
	        	// the destroy call below.
	        	if (note.isImmutable()) {
	        		
	        		note.setBoolean("r_immutable_flag", false);
	        	}
	        	if (note.isFrozen()) {
	        		
	        		note.setBoolean("r_frozen_flag", false);
	        	}
	        	// Saves only when a flag change is pending, so notes that needed no change are not
	        	// saved again.
	        	if (note.isDirty()){
	        		note.saveLock();
	        	}
	        	LOG.info("Delete note : {}", note.getObjectName());
	        	note.destroy();
        	} catch (DfException de) {
        		LOG.info(de.getMessage());
        	}
		}
	}
	
	/**
	 * Removing of unused d2acl, except the predefined D2 acls
	 */
	public static void deleteUnusedACL(IDfSession session) throws Exception {
		
		// Selects ACLs named like d2_x_y, with the escaped underscores matched literally, whose
		// name is not the acl_name of any sysobject, deleted versions included.
		String dql = "select r_object_id, object_name from dm_acl"
				+ " where object_name like 'd2\\_%\\_%' escape '\\'"
				+ " and object_name not in"
				+ " (select distinct acl_name from dm_sysobject(deleted)"
				+ " where acl_name like 'd2\\_%\\_%' escape '\\')";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		
		// These four predefined ACL names are never destroyed, even when the query returns them.
		Set<String> aclFilter = new HashSet<String>();
		aclFilter.add("d2_acl_public");
		aclFilter.add("d2_acl_config");
		aclFilter.add("d2_acl_private_query");
		aclFilter.add("d2_acl_public_query");
		
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
	        while (col.next()) {

	        	IDfId aclId = col.getId("r_object_id");
	        	String aclName = col.getString("object_name");
	        	if (!aclFilter.contains(aclName)) {
		        	try {
		        		
		        		LOG.info("Delete acl : {}", aclName);
		        		IDfACL acl = (IDfACL) session.getObject(aclId);
		        		acl.destroy();
		        	} catch (Exception e) {
		        		
		        		LOG.warn("{}", e.getMessage());
		        	}
	        	}
	        }	
		} finally {
	        if (col != null) {
	        	
	            col.close();
	        }	
		}
	}
	
	/**
	 * Delete orphan of d2_link objects
	 * 
	 * @param session
	 * @throws Exception
	 */
	public static void deleteUnusedHyperlinks(IDfSession session) throws Exception {
		
		// A single server-side delete of every d2_link whose src_doc_chron_id matches no chronicle
		// id among all versions of any sysobject.
		String dql = "delete d2_link objects"
				+ " where src_doc_chron_id not in"
				+ " (select distinct i_chronicle_id from dm_sysobject(all))";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
	        // Advances once over the result of the delete statement; the value it holds is not
	        // read.
	        col.next();
		} finally {
			if (col != null) {
				
				col.close();
			}
		}
	}
}
