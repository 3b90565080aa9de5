/*
 * Re-applies auto-link rules to repository objects after a dictionary changes, either immediately
 * or through a queue drained by a job. requestDocbaseUpdate either starts this method at once with
 * -event and -name, or posts a queue item carrying the event and dictionary name. execute collects
 * (event, name) pairs, from the queue when a job runs it or from its own arguments when started
 * directly. For each dictionary-update event with autolink enabled, it calls
 * updateDocbaseAutolink. That method finds the link configs whose paths use the dictionary, then
 * the document sets switched on for those configs, and reapplies D2LinkConfig to every object the
 * sets' DQL returns.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.IDfAdminSysObject;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.link.ID2LinkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class D2DocbaseUpdateMethod implements ID2Method {
    private static final Logger LOG = C6Logger.getAPILogger(D2DocbaseUpdateMethod.class.getName());

    /**
     * Queue name shared by the producer (requestDocbaseUpdate), the duplicate check and the
     * job-side reader in execute.
     */
    public static final String D2_UPDATE_DOCBASE_QUEUE = "d2_update_docbase_queue";
    public static final String EVENT_D2_DICTIONARY_UPDATE = "d2_dictionary_update";

    public static final String JOB_NAME = "D2JobDocbaseUpdate";

    /**
     * Only events in this array are collected by execute; it holds the single dictionary-update
     * event.
     */
    private static String[] EVENT_LIST = {EVENT_D2_DICTIONARY_UPDATE};

    public static final String ARG_NAMING = "-naming";
    public static final String ARG_AUTOLINK = "-autolink";
    public static final String ARG_SECURITY = "-security";
    public static final String ARG_EVENT = "-event";
    public static final String ARG_NAME = "-name";
    public static final String ARG_EVENT_FILTER = "-event_filter";


    /**
     * Exact, case-sensitive match against EVENT_LIST; a null event throws NullPointerException
     * from equals.
     */
    public static boolean isD2UpdateEvent(final String sEvent) {
        boolean result = false;
        for (int i = 0; i < EVENT_LIST.length; i++) {
            if (sEvent.equals(EVENT_LIST[i])) {
                return true;
            }
        }
        return result;
    }

    /**
     * True only when a not-yet-dequeued item with this event and name exists in the update queue;
     * a DfException is swallowed and reported as false.
     */
    public static boolean hasDocbaseUpdateRequestInQueue(final IDfSession session, final String sObjectName, final String sEvent) {
        boolean result = false;
        try {
            // The event and name are quote-escaped because they are pasted into the DQL
            // qualification.
            IDfPersistentObject perObj = session.getObjectByQualification("dmi_queue_item where name='" + D2_UPDATE_DOCBASE_QUEUE + "' and dequeued_by is nullstring and event='" + StringUtil.escapeQuote(sEvent) + "' and message='" + StringUtil.escapeQuote(sObjectName) + "'");
            result = (perObj != null);
        }
        catch(DfException e) {
        }
        return result;
    }

    /**
     * runNow true executes this method directly with -event and -name; false posts to the queue
     * for the job to pick up on its next run.
     */
    public static void requestDocbaseUpdate(final IDfSession session, final String sObjectName, final String sEvent, final boolean runNow) throws DfException {
        if (runNow) {
            Map mthParameters = new HashMap();
            mthParameters.put(D2DocbaseUpdateMethod.ARG_EVENT, sEvent);
            mthParameters.put(D2DocbaseUpdateMethod.ARG_NAME, sObjectName);
            D2Method.start(session, D2DocbaseUpdateMethod.class, mthParameters);
        }
        else {
            // When no dm_job with this name exists, the notification is sent with the literal
            // fallback id instead of a job id.
            IDfSysObject job = (IDfSysObject) session.getObjectByQualification("dm_job where object_name = '" + D2DocbaseUpdateMethod.JOB_NAME + "'");
            String jobId = "0000000000000000";
            if (job != null) {
                jobId = job.getObjectId().getId();
            }
            // The event and name become the queue item's event and message columns, which execute
            // reads back as event and name.
            DfUserUtil.sendNotification(session, jobId, D2DocbaseUpdateMethod.D2_UPDATE_DOCBASE_QUEUE, sEvent, sObjectName, 0, false);
        }
    }

    @Override
    public D2methodBean execute(final IDfSession session, final IDfSysObject job, final Locale locale, final ArgumentParser argumentParser) throws Exception {
        // Argument default; a job run replaces it with the job's own -autolink argument.
        boolean isApplyAutoLink = argumentParser.getBooleanArgument(ARG_AUTOLINK, true);
        String sCallerLogin = argumentParser.getStringArgument("-caller_login", "");

        List names = new ArrayList();
        List events = new ArrayList();

        IDfQuery query;
        IDfCollection col;
        if (job != null) {
            LOG.info("Launched by job : {}", job.getObjectName());

            String eventFilter = DfJobEx.getJobArgumentString(job, ARG_EVENT_FILTER, null);
            LOG.info("Event filter : {}", eventFilter);

            isApplyAutoLink = DfJobEx.getJobArgumentBoolean(job, ARG_AUTOLINK, true);
            LOG.info("Update autolink : {}", Boolean.toString(isApplyAutoLink));

            StringBuffer dql = new StringBuffer(128);
            dql.append("select r_object_id,event,message from dmi_queue_item where name='");
            dql.append(D2_UPDATE_DOCBASE_QUEUE);
            // Every undequeued item of the queue is fetched; filtering by event happens in Java
            // through isD2UpdateEvent.
            dql.append("' and dequeued_by is nullstring");

            query = new DfQuery();
            col = null;
            try {
                query.setDQL(dql.toString());
                col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

                while (col.next()) {
                    // Items with other events are left in the queue, undequeued.
                    if (isD2UpdateEvent(col.getString("event"))) {
                        events.add(col.getString("event"));
                        names.add(col.getString("message"));
                        // Each matched item is dequeued as soon as it is read, before its update
                        // runs, so a later failure does not leave it for the next job run.
                        session.dequeue( col.getId(DfDocbaseConstants.R_OBJECT_ID));
                    }
                }
            }
            finally {
                if (col != null) {
                    col.close();
                }
            }
        }
        else {
            LOG.info("Launched directly");

            String sName = argumentParser.getStringArgument(ARG_NAME, "");
            String sEvent = argumentParser.getStringArgument(ARG_EVENT, "");

            // An empty or unrecognised event collects nothing, so the loop below runs zero times.
            if (isD2UpdateEvent(sEvent)) {
                names.add(sName);
                events.add(sEvent);
            }
        }
        // names and events are filled in step, so index i pairs an event with its dictionary name.
        int size = names.size();
        LOG.info("Nb event to perform : {}", Integer.toString(names.size()));

        for (int i = 0; i < size; i++) {
            try {
                String event = (String) events.get(i);
                String name = (String) names.get(i);
                // Events other than dictionary update, or autolink turned off, pass through
                // without any action.
                if (EVENT_D2_DICTIONARY_UPDATE.equals(event) && isApplyAutoLink) {
                    updateDocbaseAutolink(sCallerLogin, session, name);
                }
            } catch (DfException e) {
                // A direct run rethrows the first failure to its caller; a job run logs it and
                // carries on with the next event.
                if (job == null) {
                    throw e;
                }
                else {
                    LOG.error(e.toString());
                    LOG.warn("Go to next event...");
                }
            }
        }
        return null;
    }


    /**
     * Reapplies link configs under userName, which is the caller login or the empty string. The
     * work runs in three stages: link configs that reference the dictionary, then the document
     * sets enabled for them, then the objects matched by those sets. The method returns early when
     * a stage finds nothing.
     */
    private void updateDocbaseAutolink(final String userName, final IDfSession session, final String sDicoName) throws DfException {
        // Get a list of docset that should be updated
        StringBuffer dql = new StringBuffer(128);
        dql.append("select object_name from d2_link_config");

        // Wrapping the name in dots matches it only as a whole dotted segment; for dictionary
        // "dept", path "a.dept.b" matches but "a.department.b" does not.
        String sDicoPath = "." + sDicoName + ".";

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        List listLinkConfig = new ArrayList();

        try {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                ID2LinkConfig linkConfig = D2LinkConfig.getInstanceByName(session, col.getString("object_name"));
                for (int i = 0; i < linkConfig.getPathCount(); i++) {
                    String sPath = linkConfig.getLinkPath(i);
                    if (sPath.indexOf(sDicoPath) >= 0) {
                        // A config is added once per matching path, so it can appear more than
                        // once; listDocSet still stores each set only once.
                        listLinkConfig.add(linkConfig.getObjectName());
                    }
                }
            }
        }
        finally {
            if (col != null) {
                col.close();
            }
        }
        List listDocSet = new ArrayList();

        LOG.info("Found {} link config using dictionary {}", Integer.toString(listLinkConfig.size()), sDicoName);
        if (listLinkConfig.size() == 0) {
            return;
        }

        // This switch maps document sets to link configs; when it is null, no set is found and the
        // method returns below.
        ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, "d2_link_config", false);

        if (documentSetSwitch != null) {
            for (int i = 0; i < documentSetSwitch.getDocumentSetCount(); i++) {
                String documentSetName = documentSetSwitch.getPathDocumentSetNames(i);
                for (int iConfig = 0 ; iConfig < listLinkConfig.size(); iConfig++) {
                    String configName = (String) listLinkConfig.get(iConfig);
                    // A set is kept if it is checked for at least one matching config, and the
                    // contains test stops duplicates.
                    if (documentSetSwitch.isChecked(documentSetName, configName)) {
                        if (!listDocSet.contains(documentSetName)) {
                            listDocSet.add(documentSetName);
                        }
                    }
                }
            }
        }

        LOG.info("Found {} document set using link config with dictionary {}", Integer.toString(listDocSet.size()), sDicoName);

        if (listDocSet.size() == 0) {
            return;
        }

        for (int i = 0; i < listDocSet.size(); i++) {
            ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(session, (String) listDocSet.get(i));
            // Each DQL qualification of the set becomes "select r_object_id from <qualification>",
            // run as its own query.
            for (int d = 0; d < documentSet.getDqlCount(); d++) {
                dql = new StringBuffer();
                dql.append("select r_object_id from ");
                dql.append(documentSet.getDqlQualification(d));

                LOG.info("Update objects with DQL :{}", dql.toString());
                IDfQuery queryDoc = new DfQuery();
                IDfCollection colDoc = null;

                try {
                    queryDoc.setDQL(dql.toString());
                    colDoc = queryDoc.execute(session, IDfQuery.DF_EXEC_QUERY);
                    while (colDoc.next()) {
                        IDfId objectId = colDoc.getId(DfDocbaseConstants.R_OBJECT_ID);
                        IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);

                        // The admin wrapper is created before apply, and its saveLock after apply
                        // persists the changed links.
                        IDfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);

                        D2LinkConfig.apply(userName, sysObject);

                        // Save the document
                        adminSysObject.saveLock();
                    }
                } finally {
                    // Closed in finally so the collection is released even when apply or saveLock
                    // throws; that DfException then reaches execute.
                    if (colDoc != null) {
                        colDoc.close();
                    }
                }
            }
        }
        LOG.info("Update done.");
    }
}
