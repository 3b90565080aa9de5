/*
 * Gathers a list of object ids and hands them, with flags for creation, naming, auto-link,
 * security and forced security, to D2DfcUtil.postProcessFile. Ids come from the mass create queue
 * table, a DQL filter, a virtual document's descendants or an explicit id list, depending on
 * launch mode and arguments. Job launches read the flags and filter from the job; direct launches
 * read them from the argument parser. getIdsFromDql runs only statements that start with select
 * and returns an empty list for anything else.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2DfcUtil;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.methods.options.D2JmsProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * 
 * Core method
 * 		
 * 		- Control security (default 'on')
 * 		- Apply autolink (default 'on')
 * 		- Apply naming convention (default 'on')
 * 		- Apply auto-create (default 'off')
 * 
 *
 */
public final class D2CoreMethod implements ID2Method {

    private static final Logger LOG = C6Logger.getAPILogger(D2CoreMethod.class.getName());

    public static final String ARG_CREATE = "-create";
    public static final String ARG_NAMING = "-naming";
    public static final String ARG_AUTOLINK = "-autolink";
    public static final String ARG_LINK_ID = "-link_id";
    public static final String ARG_SECURITY = "-security";
    public static final String ARG_FORCE_SECURITY = "-force_security";
    public static final String ARG_DQL_FILTER = "-dql_filter";
    public static final String ARG_APPLY_FOR_VD = "-apply_for_vd";
    public static final String ARG_SCAN_QUEUE = "-scan_queue";

    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {

	// Defaults to an empty login when the argument is absent, and is passed on as the userName.
	String sCallerLogin = argumentParser.getStringArgument("-caller_login", "");
	List<IDfId> listIds = new ArrayList<IDfId>();
	boolean isScanQueue = false;

	boolean isCreate;
	boolean isApplyNaming;
	boolean isApplyAutoLink;
	boolean isApplySecurity;
	boolean isForceSecurity;

	if (job != null) {
	    LOG.info("Launched by job : {}", job.getObjectName());

	    // Defaults: create off, naming, auto-link and security on, forced security off; the direct
	    // branch uses the same defaults.
	    isCreate = DfJobEx.getJobArgumentBoolean(job, ARG_CREATE, false);
	    isApplyNaming = DfJobEx.getJobArgumentBoolean(job, ARG_NAMING, true);
	    isApplyAutoLink = DfJobEx.getJobArgumentBoolean(job, ARG_AUTOLINK, true);
	    isApplySecurity = DfJobEx.getJobArgumentBoolean(job, ARG_SECURITY, true);
	    isForceSecurity = DfJobEx.getJobArgumentBoolean(job, ARG_FORCE_SECURITY, false);

	    // getIdsFromDql keeps only r_object_id, so the list holds the ids of the queue rows and
	    // not their doc_id values; isScanQueue is forwarded so that postProcessFile is told the
	    // ids are queue entries.
	    if (DfJobEx.getJobArgumentBoolean(job, ARG_SCAN_QUEUE, false)) {
		LOG.info("Scan Mass Create Queue : {}");

		isScanQueue = true;

		StringBuffer dql = new StringBuffer(128);
		dql.append("select ").append(DfDocbaseConstants.R_OBJECT_ID);
		dql.append(", ").append("doc_id");
		dql.append(" from ").append("d2c_mass_create_queue");
		listIds = getIdsFromDql(session, dql.toString());
	    } else {
		// A missing filter stays null, so getIdsFromDql logs a warning and returns an empty list.
		// Unlike direct mode, %2C is not decoded here.
		String dql = DfJobEx.getJobArgumentString(job, ARG_DQL_FILTER, null);
		LOG.info("Document filter : {}", dql);

		listIds = getIdsFromDql(session, dql);
	    }

	} else {
	    LOG.info("Launched directly");

	    isCreate = argumentParser.getBooleanArgument(ARG_CREATE, false);
	    isApplyNaming = argumentParser.getBooleanArgument(ARG_NAMING, true);
	    isApplyAutoLink = argumentParser.getBooleanArgument(ARG_AUTOLINK, true);
	    isApplySecurity = argumentParser.getBooleanArgument(ARG_SECURITY, true);
	    isForceSecurity = argumentParser.getBooleanArgument(ARG_FORCE_SECURITY, false);

	    // apply_for_vd takes priority over the queue scan and the filter. It selects the CURRENT
	    // version of every descendant of the -id document, at any depth.
	    if (argumentParser.getBooleanArgument(ARG_APPLY_FOR_VD, false)) {
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from dm_sysobject(all) in document id('");
		dql.append(argumentParser.getIdArgument("-id"));
		dql.append("') descend with any r_version_label = 'CURRENT'");

		listIds = getIdsFromDql(session, dql.toString());
	    } else if (argumentParser.getBooleanArgument(ARG_SCAN_QUEUE, false)) {
		LOG.info("Scan Mass Create Queue : {}");

		isScanQueue = true;

		StringBuffer dql = new StringBuffer(128);
		dql.append("select ").append(DfDocbaseConstants.R_OBJECT_ID);
		dql.append(", ").append("doc_id");
		dql.append(" from ").append("d2c_mass_create_queue");
		listIds = getIdsFromDql(session, dql.toString());
	    } else {
		String dql = argumentParser.getStringArgument(ARG_DQL_FILTER, null);
		if (dql != null && dql.length() != 0) {

		    // Encoded commas are restored, so a filter passed as in ('a'%2C'b') runs as in
		    // ('a','b').
		    dql = StringUtil.replaceAll(dql, "%2C", ",");

		    LOG.debug("Document filter : {}", dql);

		    listIds = getIdsFromDql(session, dql);

		} else {

		    // With no filter, the ids are taken straight from the -id argument list.
		    listIds.addAll(argumentParser.getListIdsArgument("-id"));
		}
	    }

	}

	// Read from the argument parser in both launch modes, and null when absent.
	IDfId linkId = argumentParser.getIdArgument(ARG_LINK_ID, null);

	execute(sCallerLogin, session, job, listIds, isCreate, isApplyNaming, isApplyAutoLink, linkId, isApplySecurity, isForceSecurity, isScanQueue);

	return null;
    }

    /**
     * Main operation to run to synchronize a list of documents
     * Important parameters are highlighted
     * 
     * 
     * @param userName
     * @param session
     * @param job
     * @param listObjects
     * @param isCreate   : create this object if it's necessary
     * @param isApplyNaming : control naming convention for each document
     * @param isApplyAutoLink : control link convention for each document
     * @param isApplySecurity : control security for each document
     * @param isForceSecurity : force the security for each document
     * @throws Exception
     */
    public static void execute(String userName, IDfSession session, IDfSysObject job, List listObjects, boolean isCreate, boolean isApplyNaming, boolean isApplyAutoLink, boolean isApplySecurity, boolean isForceSecurity) throws Exception {

	// Uses no link id and no queue scan.
	execute(userName, session, job, listObjects, isCreate, isApplyNaming, isApplyAutoLink, null, isApplySecurity, isForceSecurity, false);
    }

    // Same, with a link id and the mass create queue flag (isScanQueue)
    public static void execute(String userName, IDfSession session, IDfSysObject job, List listObjects, boolean isCreate, boolean isApplyNaming, boolean isApplyAutoLink, IDfId linkId, boolean isApplySecurity, boolean isForceSecurity, boolean isScanQueue) throws Exception {

	// Null when the property is not set; the value is forwarded as is.
	String jmsOptionForceLinkAfterSecurity = D2JmsProperties.getInstance().getProperty("forceLinkAfterSecurity", null);

	D2DfcUtil.postProcessFile(userName, session, job, listObjects, isCreate, isApplyNaming, isApplyAutoLink, linkId, isApplySecurity, isForceSecurity, isScanQueue, jmsOptionForceLinkAfterSecurity);
    }

    /**
     * Take dql string, execute it if it is a SELECT statement and return the object ids.
     * (Errors are not caught here)
     * 
     * @param session
     * @param dql
     * @return the r_object_id values of the result
     * @throws DfException
     */
    public static List<IDfId> getIdsFromDql(IDfSession session, String dql) throws DfException {

	List<IDfId> result = new ArrayList<IDfId>();
	// The check trims and lowercases the statement first, so " SELECT ..." runs and an update or
	// delete statement is only warned about and yields an empty list.
	if (dql != null && dql.trim().toLowerCase().startsWith("select")) {

	    IDfQuery query = new DfQuery();
	    IDfCollection col = null;
	    try {
		query.setDQL(dql);
		col = query.execute(session, IDfQuery.DF_READ_QUERY);

		while (col.next()) {

		    // Reads only the r_object_id column, so a filter that does not select it fails here
		    // with a DfException.
		    result.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
		}
	    } finally {
		if (col != null) {

		    col.close();
		}
	    }
	} else {

	    LOG.warn("DQL used is not a SELECT statement.");
	}
	return result;
    }

    /**
     * Wraps the command-line arguments and delegates to D2Method.main.
     */
    public static void main(String[] args) throws Throwable {
	ArgumentParser argumentParser = new ArgumentParser(args);
	D2Method.main(argumentParser);
    }

}
