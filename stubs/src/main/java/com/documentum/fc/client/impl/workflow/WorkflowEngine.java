/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.workflow;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPackage;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.client.impl.dql.DqlContext;
import com.documentum.fc.client.impl.dql.DqlEngine;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The plain workflow engine of the stand-in. Starting an activity gives it a new sequence number and one
 * workitem (with its dmi_queue_item) per performer, or the next performer only for sequential performers
 * (type 9). When all workitems of that run are finished, the activity is finished and the chosen output
 * activities start. An end activity (r_act_type 2) finishes the workflow, and so does a workflow with no
 * active activity left. An automatic activity (exec_type 1) runs the dm_method named by its method_id
 * through do_method with -user, -ticket (its performer's) and -packageId, or completes at once.
 */
public final class WorkflowEngine {
    private WorkflowEngine() {}

    public static List<String> ids(IDfSession session, String qualification) throws DfException {
        return DqlEngine.selectIds((DqlContext) session, qualification);
    }

    public static IDfCollection query(IDfSession session, String dql) throws DfException {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        return query.execute(session, IDfQuery.DF_READ_QUERY);
    }

    static String q(String s) { return s.replace("'", "''"); }

    /** Sets an attribute from a Java value. */
    static void put(IDfTypedObject o, String name, Object v) throws DfException {
        if (v instanceof IDfId) o.setId(name, (IDfId) v);
        else if (v instanceof IDfTime) o.setTime(name, (IDfTime) v);
        else if (v instanceof Integer) o.setInt(name, (Integer) v);
        else if (v instanceof Boolean) o.setBoolean(name, (Boolean) v);
        else o.setString(name, String.valueOf(v));
    }

    public static void startActivity(IDfWorkflow wf, int index, List<IDfWorkitem> automatic) throws DfException {
        IDfSession s = wf.getSession();
        IDfActivity act = (IDfActivity) s.getObject(wf.getRepeatingId("r_act_def_id", index));
        int seqno = 0;
        for (int i = 0; i < wf.getActivityCount(); i++)
            seqno = Math.max(seqno, wf.getActSeqno(i));
        seqno++;
        boolean auto = act.getExecType() == 1;
        List<String> performers = auto ? Collections.singletonList(wf.getSupervisorName()) : performers(wf, act);
        boolean mail = !auto && hasPackages(wf);
        wf.setRepeatingInt("r_act_state", index, 1);
        wf.setRepeatingInt("r_act_seqno", index, seqno);
        wf.setRepeatingInt("r_total_witem", index, performers.size());
        if (!auto && act.getPerformerType() == 9) {
            int done = ids(s, "dmi_workitem where r_workflow_id = '" + wf.getObjectId().getId() + "' and r_act_def_id = '"
                + act.getObjectId().getId() + "'").size();
            performers = Collections.singletonList(performers.get(done % performers.size()));
        }
        for (String performer : performers) {
            IDfWorkitem wi = (IDfWorkitem) s.newObject("dmi_workitem");
            wi.setId("r_workflow_id", wf.getObjectId());
            wi.setId("r_act_def_id", act.getObjectId());
            wi.setInt("r_act_seqno", seqno);
            wi.setString("r_performer_name", performer);
            wi.setInt("r_runtime_state", 0);
            wi.setTime("r_creation_date", new DfTime());
            wi.save();
            IDfPersistentObject queueItem = newQueueItem(wi, performer, "dm_startedworkitem");
            wi.setId("r_queue_item_id", queueItem.getObjectId());
            wi.save();
            if (auto) automatic.add(wi);
            else if (mail) mail(queueItem);
        }
    }

    /** Whether the workflow has a package yet: until then its tasks are not mailed. */
    public static boolean hasPackages(IDfWorkflow wf) throws DfException {
        return !ids(wf.getSession(), "dmi_package where r_workflow_id = '" + wf.getObjectId().getId() + "'").isEmpty();
    }

    /** Performers of an activity run: the workflow's r_performers for it, else the activity's performer_name
     *  (%alias resolved through the workflow's alias set), else the supervisor. With performer_type 5 each
     *  member of a performer group gets its own task. */
    static List<String> performers(IDfWorkflow wf, IDfActivity act) throws DfException {
        String name = act.getObjectName();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < wf.getValueCount("r_performers"); i++)
            if (name.equals(wf.getRepeatingString("r_perf_act_name", i)))
                list.add(wf.getRepeatingString("r_performers", i));
        if (list.isEmpty())
            for (int i = 0; i < act.getValueCount("performer_name"); i++)
                list.add(resolve(wf, act.getRepeatingString("performer_name", i)));
        list.removeIf(String::isEmpty);
        if (act.getPerformerType() == 5)
            for (int i = list.size() - 1; i >= 0; i--) {
                IDfGroup group = wf.getSession().getGroup(list.get(i));
                if (group != null) {
                    list.remove(i);
                    for (int j = group.getUsersNamesCount() - 1; j >= 0; j--)
                        list.add(i, group.getUsersNames(j));
                }
            }
        if (list.isEmpty())
            list.add(wf.getSupervisorName());
        return list;
    }

    static String resolve(IDfWorkflow wf, String performer) throws DfException {
        if (!performer.startsWith("%"))
            return performer;
        IDfId aliasSetId = wf.getAliasSetId();
        if (!aliasSetId.isNull()) {
            IDfPersistentObject aliasSet = wf.getSession().getObject(aliasSetId);
            int i = aliasSet.findString("alias_name", performer.substring(1));
            if (i >= 0)
                return aliasSet.getRepeatingString("alias_value", i);
        }
        return "";
    }

    public static IDfPersistentObject newQueueItem(IDfWorkitem wi, String performer, String event) throws DfException {
        IDfSession s = wi.getSession();
        IDfWorkflow wf = (IDfWorkflow) s.getObject(wi.getWorkflowId());
        IDfActivity act = wi.getActivity();
        IDfPersistentObject qi = s.newObject("dmi_queue_item");
        put(qi, "name", performer);
        put(qi, "item_id", wi.getObjectId());
        put(qi, "router_id", wf.getObjectId());
        put(qi, "item_name", wf.getObjectName());
        put(qi, "item_type", act.getExecType() == 1 ? "auto" : "manual");
        put(qi, "event", event);
        put(qi, "task_name", act.getObjectName());
        put(qi, "task_number", String.valueOf(wi.getInt("r_act_seqno")));
        put(qi, "task_state", "dormant");
        put(qi, "sent_by", s.getLoginUserName());
        put(qi, "date_sent", new DfTime());
        put(qi, "supervisor_name", wf.getSupervisorName());
        put(qi, "due_date", wi.getDueDate());
        put(qi, "delete_flag", Boolean.FALSE);
        put(qi, "dequeued_by", "");
        qi.save();
        return qi;
    }

    /** Runs the server's mail method (dm_server_config.mail_method, if set) for a new task or notification, in named mode. */
    public static void mail(IDfPersistentObject queueItem) throws DfException {
        IDfSession s = queueItem.getSession();
        String method = s.getServerConfig().getString("mail_method");
        if (method.isEmpty()) return;
        String name = queueItem.getString("name");
        IDfUser user = name.isEmpty() ? null : s.getUser(name);
        ((Session) s).doMethod(method, "-docbase_name " + s.getDocbaseName() + " -user_name \"" + s.getDocbaseOwnerName()
            + "\" -event_name \"" + queueItem.getString("event") + "\" -package_id " + queueItem.getId("item_id").getId()
            + " -stamp " + queueItem.getObjectId().getId() + " -mail_user_name \"" + (user == null ? "" : user.getUserAddress()) + "\"");
    }

    /** Mails the open tasks of a workflow whose first package has just come (until then its tasks wait for it). */
    public static void mailTasks(IDfWorkflow wf) throws DfException {
        IDfSession s = wf.getSession();
        for (String id : ids(s, "dmi_workitem where r_workflow_id = '" + wf.getObjectId().getId() + "' and r_runtime_state < 2")) {
            IDfWorkitem wi = (IDfWorkitem) s.getObject(new DfId(id));
            if (wi.getActivity().getExecType() != 1 && !wi.getQueueItemId().isNull()) mail(s.getObject(wi.getQueueItemId()));
        }
    }

    public static void setTaskState(IDfSession s, IDfId queueItemId, String state) throws DfException {
        if (queueItemId.isNull()) return;
        IDfPersistentObject qi = s.getObject(queueItemId);
        put(qi, "task_state", state);
        qi.save();
    }

    public static void finishQueueItem(IDfSession s, IDfId queueItemId, String user) throws DfException {
        if (queueItemId.isNull()) return;
        IDfPersistentObject qi = s.getObject(queueItemId);
        put(qi, "task_state", "finished");
        put(qi, "dequeued_by", user);
        put(qi, "dequeued_date", new DfTime());
        put(qi, "delete_flag", Boolean.TRUE);
        qi.save();
    }

    /** After a workitem is finished: finishes its activity run when complete and starts the next activities. */
    public static void workitemFinished(IDfWorkflow wf, IDfWorkitem wi, List<IDfWorkitem> automatic) throws DfException {
        if (wf.getRuntimeState() != IDfWorkflow.DF_WF_STATE_RUNNING) return;
        IDfSession s = wf.getSession();
        IDfActivity act = wi.getActivity();
        int index = wf.findId("r_act_def_id", act.getObjectId());
        if (!ids(s, "dmi_workitem where r_workflow_id = '" + wf.getObjectId().getId() + "' and r_act_def_id = '"
                + act.getObjectId().getId() + "' and r_act_seqno = " + wi.getInt("r_act_seqno")
                + " and r_runtime_state < 2").isEmpty())
            return;
        wf.setRepeatingInt("r_act_state", index, 2);
        IDfProcess process = (IDfProcess) s.getObject(wf.getProcessId());
        if (process.getActivityType(index) == 2) {
            finish(wf);
            return;
        }
        Set<String> next = new LinkedHashSet<String>();
        for (int i = 0; i < wi.getValueCount("r_output_act"); i++)
            next.add(wi.getRepeatingString("r_output_act", i));
        if (next.isEmpty())
            next.addAll(nextNames(process, act.getObjectName(), false));
        for (String name : next) {
            int j = wf.findString("r_act_name", name);
            if (j >= 0 && wf.getActState(j) != 1)
                startActivity(wf, j, automatic);
        }
        if (wf.findInt("r_act_state", 1) < 0)
            finish(wf);
    }

    static void finish(IDfWorkflow wf) throws DfException {
        wf.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_FINISHED);
        closeQueueItems(wf);
    }

    /** Completes the workitems of automatic activities, through their method when they name one. */
    public static void runAutomatic(List<IDfWorkitem> workitems) throws DfException {
        for (IDfWorkitem wi : workitems) {
            IDfSession s = wi.getSession();
            IDfActivity act = wi.getActivity();
            IDfId methodId = act.getId("method_id");
            if (methodId.isNull()) {
                wi.fetch(null);
                if (wi.getRuntimeState() < 2)
                    wi.complete();
                continue;
            }
            Session session = (Session) s;
            String method = s.getObject(methodId).getString("object_name");
            DqlEngine.execute(session, "execute do_method with method = '" + q(method) + "', arguments = '-docbase_name "
                + session.repository().getName() + " -user_name " + session.repository().installOwner()
                + " -user " + wi.getPerformerName() + " -ticket " + session.getLoginTicketForUser(wi.getPerformerName())
                + " -packageId " + wi.getObjectId().getId() + "'");
        }
    }

    /** Names of the activities linked from the activity: into REVERT ports (reject) or other ports (forward). */
    static List<String> nextNames(IDfProcess process, String activityName, boolean reject) throws DfException {
        IDfSession s = process.getSession();
        List<String> result = new ArrayList<String>();
        for (int k = 0; k < process.getProcessLinkCount(); k++) {
            if (!process.getLinkSrcActivity(k).equals(activityName)) continue;
            String dest = process.getLinkDestActivity(k);
            int a = process.findString("r_act_name", dest);
            if (a < 0) continue;
            IDfActivity destAct = (IDfActivity) s.getObject(process.getActivityDefId(a));
            int port = destAct.findString("r_port_name", process.getLinkDestPort(k));
            boolean revert = port >= 0 && "REVERT".equals(destAct.getPortType(port));
            if (revert == reject && !result.contains(dest))
                result.add(dest);
        }
        return result;
    }

    public static IDfList nextActivities(IDfWorkitem wi, boolean reject) throws DfException {
        IDfSession s = wi.getSession();
        IDfWorkflow wf = (IDfWorkflow) s.getObject(wi.getWorkflowId());
        IDfProcess process = (IDfProcess) s.getObject(wf.getProcessId());
        IDfList list = new DfList();
        for (String name : nextNames(process, wi.getActivity().getObjectName(), reject))
            list.append(s.getObject(process.getActivityDefId(process.findString("r_act_name", name))));
        return list;
    }

    public static IDfPackage newPackage(IDfWorkflow wf, String name, String type, IDfList componentIds) throws DfException {
        IDfPackage pkg = (IDfPackage) wf.getSession().newObject("dmi_package");
        pkg.setId("r_workflow_id", wf.getObjectId());
        pkg.setString("r_package_name", name == null ? "" : name);
        pkg.setString("r_package_type", type == null ? "" : type);
        if (componentIds != null)
            for (int i = 0; i < componentIds.getCount(); i++) {
                IDfPersistentObject component = wf.getSession().getObject(componentIds.getId(i));
                pkg.appendId("r_component_id", component.getObjectId());
                pkg.appendId("r_component_chron_id", component.hasAttr("i_chronicle_id") ? component.getId("i_chronicle_id")
                    : component.getObjectId());
            }
        return pkg;
    }

    /** Takes the open tasks of the workflow out of the inboxes. */
    public static void closeQueueItems(IDfWorkflow wf) throws DfException {
        DqlEngine.execute((DqlContext) wf.getSession(), "update dmi_queue_item objects set delete_flag = true where router_id = '"
            + wf.getObjectId().getId() + "' and delete_flag = false");
    }

    public static void removeRuntimeObjects(IDfWorkflow wf) throws DfException {
        DqlContext ctx = (DqlContext) wf.getSession();
        String id = wf.getObjectId().getId();
        DqlEngine.execute(ctx, "delete dmi_queue_item objects where router_id = '" + id + "'");
        DqlEngine.execute(ctx, "delete dmi_workitem objects where r_workflow_id = '" + id + "'");
        DqlEngine.execute(ctx, "delete dmi_package objects where r_workflow_id = '" + id + "'");
    }
}
