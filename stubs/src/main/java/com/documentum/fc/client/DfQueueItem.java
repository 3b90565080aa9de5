/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

/** dmi_queue_item: an entry of a user's inbox; the dm_queue view shows those with delete_flag = 0 (stamp = r_object_id). */
public class DfQueueItem extends DfPersistentObject implements IDfQueueItem {
    private boolean sendMail;

    /** Puts the sysobject in the inbox of queueOwner (IDfSysObject.queue). */
    static IDfId queue(DfSysObject so, String queueOwner, String event, int priority, boolean sendMail, IDfTime dueDate, String message) throws DfException {
        IDfPersistentObject q = so.getSession().newObject("dmi_queue_item");
        ((DfQueueItem) q).sendMail = sendMail;
        q.setString("name", queueOwner);
        q.setId("item_id", so.getObjectId());
        q.setString("item_name", so.getString("object_name"));
        q.setString("item_type", so.getTypeName());
        q.setString("event", event == null ? "" : event);
        q.setInt("priority", priority);
        q.setString("message", message == null ? "" : message);
        q.setString("sent_by", Store.session(so.getSession()).userName());
        q.setTime("date_sent", new DfTime());
        if (dueDate != null) q.setTime("due_date", dueDate);
        q.setString("content_type", so.getContentType());
        q.setString("task_state", "dormant");
        q.save();
        return q.getObjectId();
    }

    /** A new item queued with sendMail, or a new notification on a workitem or workflow (not a task, which
     *  the workflow engine mails once the workitem holds it), runs the server's mail method. */
    @Override
    public void save() throws DfException {
        String type = isNew() && !getItemId().isNull() ? Store.session(getSession()).repository().typeOf(getItemId().getId()) : "";
        boolean mail = isNew() && (sendMail || getTaskName().isEmpty() && ("dmi_workitem".equals(type) || "dm_workflow".equals(type)));
        super.save();
        if (mail) com.documentum.fc.client.impl.workflow.WorkflowEngine.mail(this);
    }

    public String getName() throws DfException { return getString("name"); }
    public IDfId getStamp() throws DfException { return getObjectId(); }
    public IDfId getItemId() throws DfException { return getId("item_id"); }
    public String getItemType() throws DfException { return getString("item_type"); }
    public String getEvent() throws DfException { return getString("event"); }
    public int getPriority() throws DfException { return getInt("priority"); }
    public IDfId getRouterId() throws DfException { return getId("router_id"); }
    public String getSentBy() throws DfException { return getString("sent_by"); }
    public String getDequeuedBy() throws DfException { return getString("dequeued_by"); }
    public IDfTime getDueDate() throws DfException { return getTime("due_date"); }
    public String getSupervisorName() throws DfException { return getString("supervisor_name"); }
    public String getTaskName() throws DfException { return getString("task_name"); }
    public String getTaskNumber() throws DfException { return getString("task_number"); }
    public String getTaskState() throws DfException { return getString("task_state"); }
    public String getTaskSubject() throws DfException { return getString("task_subject"); }
    public boolean isDeleteFlag() throws DfException { return getBoolean("delete_flag"); }

    /** The workitem of a workflow task (item_id), or null for other items. */
    public IDfWorkitem getWorkitem() throws DfException {
        IDfId id = getItemId();
        if (id.isNull() || !"dmi_workitem".equals(Store.session(getSession()).repository().typeOf(id.getId()))) return null;
        return (IDfWorkitem) getSession().getObject(id);
    }
}
