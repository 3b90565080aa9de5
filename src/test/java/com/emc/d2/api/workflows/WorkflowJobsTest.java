/*
 * Exercises workflow trackers, task permissions, delegation, task folders and pseudo tasks against
 * one repository that setUp creates once and shares through the static admin session and proc.
 * newRepository adds four users and a Review config, process defines ReviewProc, and tracker saves
 * a tracker of it with attachments and a reviewers alias. startAndPassStart starts such a tracker
 * and completes Start, so that Review tasks are open for the reviewers. Delegations are saved
 * objects that D2cDelegation applies directly, or that the delegation method processes when
 * started through job and run. Because all tests share one repository, each uses its own tracker
 * and document names, and queries filter by workflow id.
 */
package com.emc.d2.api.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Workflows through the API: tracker, tasks, delegation, task folders, config and inbox. */
public class WorkflowJobsTest {
    /**
     * Appended after the activity list of the Review config; documents meant to pass get the title
     * ok, the value this condition compares.
     */
    public static final String ENTRY = "<entry_conditions><attribute name=\"title\" compare=\"eq\" value=\"ok\"/></entry_conditions>";
    /**
     * Shared by every test and set once in setUp; proc is the ReviewProc built there.
     */
    static IDfSession admin;
    static IDfProcess proc;

    @BeforeAll
    static void setUp() throws Exception {
        admin = newRepository("");
        proc = process(admin);
    }

    /** A repository with users alice..dave (password pw), process ReviewProc and config "Review" (extra activity attributes). */
    public static IDfSession newRepository(String reviewAttributes) throws Exception {
        IDfSession s = TestRepository.newRepository();
        D2Session.initTBO(s);
        D2OptionsCache.getCachedValues(s); // the options object first: its creation updates every config
        // Each user gets the password pw, which the tests pass to TestRepository.login, and an
        // address of the form name@localhost.
        for (String u : new String[] { "alice", "bob", "carol", "dave" })
            TestRepository.dql(s, "create dm_user object set user_name = '" + u + "', set user_login_name = '" + u
                + "', set user_password = 'pw', set user_address = '" + u + "@localhost'");
        // reviewAttributes is spliced into the activity element just before its closing, so it
        // must be attribute text with a leading space; the empty string from setUp leaves only the
        // task subject.
        config(s, "Review", "<activity value=\"Review\" task_subject_en=\"Review $value(object_name)\"" + reviewAttributes + "/>", ENTRY);
        return s;
    }

    /**
     * Every config made here is tied to ReviewProc, with extra placed after the activity list, so
     * Review, Other and Pseudo differ only in activity attributes and entry conditions.
     */
    public static void config(IDfSession s, String name, String activities, String extra) throws Exception {
        D2WorkflowConfig cfg = (D2WorkflowConfig) s.newObject("d2_workflow_config");
        cfg.setObjectName(name);
        cfg.setAssociatedDmProcess("ReviewProc");
        cfg.setXmlContent("<config><workflow/><activity-list>" + activities + "</activity-list>" + extra + "</config>");
        cfg.save();
    }

    /**
     * Reuses the shared activity builder with performer type 5, so port specs follow the same
     * TYPE:name form.
     */
    static IDfPersistentObject activity(IDfSession s, String name, int exec, String performer, String... ports) throws DfException {
        return DiagramJobsTest.activity(s, name, exec, 5, performer, ports); // a task per member of a group performer
    }

    /** ReviewProc: Start -> Review (%reviewers) -> Publish (automatic) -> End; Review and Publish reject to Start. */
    public static IDfProcess process(IDfSession s) throws DfException {
        IDfPersistentObject[] acts = { activity(s, "Start", 0, null, "INPUT:In", "REVERT:Back", "OUTPUT:Out"),
            activity(s, "Review", 0, "%reviewers", "INPUT:In", "OUTPUT:Out", "OUTPUT:Reject"),
            activity(s, "Publish", 1, null, "INPUT:In", "OUTPUT:Out", "OUTPUT:Reject"), activity(s, "End", 1, null, "INPUT:In") };
        IDfProcess p = (IDfProcess) s.newObject("dm_process");
        p.setObjectName("ReviewProc");
        // Parallel to acts: Start 1, Review and Publish 0, End 2.
        int[] types = { 1, 0, 0, 2 };
        for (int i = 0; i < acts.length; i++) {
            p.appendString("r_act_name", acts[i].getString("object_name"));
            p.appendId("r_act_def_id", acts[i].getObjectId());
            p.appendInt("r_act_type", types[i]);
        }
        String[][] links = { { "Start", "Out", "Review", "In" }, { "Review", "Out", "Publish", "In" }, { "Review", "Reject", "Start", "Back" },
            { "Publish", "Out", "End", "In" }, { "Publish", "Reject", "Start", "Back" } };
        for (String[] l : links) {
            // Link names join source and destination, so Review-Start and Publish-Start stay
            // distinct; two links between the same pair would share a name.
            p.appendString("r_link_name", l[0] + "-" + l[2]);
            p.appendString("r_link_src_act", l[0]);
            p.appendString("r_link_src_port", l[1]);
            p.appendString("r_link_dest_act", l[2]);
            p.appendString("r_link_dest_port", l[3]);
        }
        p.save();
        return p;
    }

    public static IDfSysObject doc(IDfSession s, String name, String title) throws DfException {
        IDfSysObject d = (IDfSysObject) s.newObject("dm_document");
        d.setObjectName(name);
        d.setTitle(title);
        d.save();
        return d;
    }

    /** A tracker of ReviewProc/"Review" with master doc1 and attachment doc2, reviewers set. */
    public static ID2cWorkflowTracker tracker(IDfSession s, String name, IDfSysObject master, IDfSysObject attached, String... reviewers)
            throws DfException {
        // Uses the Review config and with it the ENTRY condition.
        return tracker(s, "Review", name, master, attached, reviewers);
    }

    public static ID2cWorkflowTracker tracker(IDfSession s, String config, String name, IDfSysObject master, IDfSysObject attached, String... reviewers)
            throws DfException {
        ID2cWorkflowTracker t = D2cWorkflowTracker.newObject(s, name);
        t.setWorkflowTemplate((IDfProcess) s.getObjectByQualification("dm_process where object_name = 'ReviewProc'"));
        t.setWorkflowConfigName(config);
        // The boolean marks the first document as master; a null document adds no attachment,
        // which is how the no-document case is built.
        if (master != null) t.addAttachment(master, "CURRENT", true);
        if (attached != null) t.addAttachment(attached, "CURRENT", false);
        // One reviewer is set as a single alias value and several as a list; no reviewers takes
        // the list branch with an empty list.
        if (reviewers.length == 1) t.updateTrackerAlias("reviewers", reviewers[0]);
        else t.updateTrackerAlias("reviewers", Arrays.asList(reviewers));
        t.save();
        return t;
    }

    public static String one(IDfSession s, String dql) throws DfException {
        // Returns what TestRepository.dql returns for the query; the tests treat null as no
        // matching row.
        return TestRepository.dql(s, dql);
    }

    /** The open workitem of the activity for the user. */
    public static IDfWorkitem workitem(IDfSession s, IDfWorkflow wf, String activity, String user) throws DfException {
        // Unlike the DiagramJobsTest lookup, this also filters by performer, so each member's task
        // in a group activity can be picked; it returns null when no open one matches.
        String id = one(s, "select w.r_object_id from dmi_workitem w, dm_activity a where w.r_act_def_id = a.r_object_id and a.object_name = '"
            + activity + "' and w.r_workflow_id = '" + wf.getObjectId() + "' and w.r_performer_name = '" + user + "' and w.r_runtime_state < 2");
        return id == null ? null : (IDfWorkitem) s.getObject(new DfId(id));
    }

    @Test
    void trackerStartsAndSchedules() throws Exception {
        IDfSysObject doc1 = doc(admin, "doc1", "ok"), doc2 = doc(admin, "doc2", "ko");
        // The two reviewers go into the alias as a list; the group query below expects carol in a
        // group named after the tracker's chronicle id.
        ID2cWorkflowTracker wf1 = tracker(admin, "wf1", doc1, doc2, "bob", "carol");
        wf1.startWorkflow("go");
        IDfWorkflow w = wf1.getWorkflow();
        assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, w.getRuntimeState());
        assertEquals("d2_acl_public", wf1.getACLName());
        assertEquals(ID2cWorkflowTracker.STATE_RUNNING, wf1.getInt("tracker_state"));
        String chron = wf1.getChronicleId().getId();
        // A package on Start shows the attachments were handed to the first activity.
        assertNotNull(one(admin, "select r_object_id from dmi_package where r_act_name = 'Start' and r_workflow_id = '" + w.getObjectId() + "'"));
        assertEquals(w.getAliasSetId().getId(), one(admin, "select r_object_id from dm_alias_set where object_name = 'alias_wf_" + chron + "'"));
        assertEquals("grp_wf_" + chron + "_reviewer", one(admin, "select group_name from dm_group where any users_names = 'carol'")); // cut to 32
        assertNotNull(one(admin, "select r_object_id from dm_audittrail where event_name = 'd2_workflow_started' and audited_obj_id = '" + wf1.getObjectId() + "'"));

        ID2cWorkflowTracker wf2 = tracker(admin, "wf2", doc1, null, "bob");
        // 86400000 ms is one day, so the start date lies a day ahead and the workflow is expected
        // to stay dormant.
        wf2.scheduleWorkflow(new DfTime(new Date(System.currentTimeMillis() + 86400000L)), "later");
        // Reloads the tracker so tracker_state and scheduled_start_date reflect what
        // scheduleWorkflow saved.
        wf2.fetch(null);
        assertEquals(ID2cWorkflowTracker.STATE_SCHEDULED, wf2.getInt("tracker_state"));
        assertFalse(wf2.getTime("scheduled_start_date").isNullDate());
        IDfId wfId = wf2.getWorkflow().getObjectId();
        assertEquals(IDfWorkflow.DF_WF_STATE_DORMANT, wf2.getWorkflow().getRuntimeState());
        // Aborting the scheduled workflow deletes it, which the empty query on its saved id
        // confirms.
        wf2.abortScheduledWorkflow();
        assertNull(one(admin, "select r_object_id from dm_workflow where r_object_id = '" + wfId + "'"));

        // No master and no attachment, so startWorkflow must fail with the message below.
        ID2cWorkflowTracker none = tracker(admin, "wf3", null, null, "bob");
        assertEquals("No document associated.", assertThrows(DfException.class, () -> none.startWorkflow("x")).getMessage());
    }

    @Test
    void trackerWithAMissingConfigStartsAndAudits() throws Exception {
        ID2cWorkflowTracker t = D2cWorkflowTracker.newObject(admin, "wf5");
        t.setWorkflowTemplate(proc);
        t.updateTrackerAlias("reviewers", "bob");
        // No config object is named Renamed, yet the tracker is expected to start and to audit
        // task responses.
        t.setWorkflowConfigName("Renamed");
        t.addAttachment(doc(admin, "doc5", "ok"), "CURRENT", true);
        t.save();
        t.startWorkflow("go");
        assertEquals(ID2cWorkflowTracker.STATE_RUNNING, t.getInt("tracker_state"));
        IDfWorkitem start = workitem(admin, t.getWorkflow(), "Start", admin.getLoginUserName());
        // The response is audited against the tracker, with a list holding only the Start
        // activity.
        t.auditTaskResponse(start, start.getActivity(), new DfList(new Object[] { start.getActivity() }), "d2_workflow_forwarded_task", "m");
        assertNotNull(one(admin, "select r_object_id from dm_audittrail where event_name = 'd2_workflow_forwarded_task' and audited_obj_id = '" + t.getObjectId() + "'"));
    }

    /** Starts a tracker and completes its Start task as the supervisor; returns the workflow. */
    public static IDfWorkflow startAndPassStart(IDfSession s, String name, IDfSysObject doc, String... reviewers) throws Exception {
        return startAndPassStart(s, "Review", name, doc, reviewers);
    }

    /**
     * The Start task is looked up by the session's login name, so it is found only for the user
     * who runs Start; it is acquired before complete, which takes its queue item.
     */
    public static IDfWorkflow startAndPassStart(IDfSession s, String config, String name, IDfSysObject doc, String... reviewers) throws Exception {
        ID2cWorkflowTracker t = tracker(s, config, name, doc, null, reviewers);
        t.startWorkflow("");
        IDfWorkflow w = t.getWorkflow();
        IDfWorkitem start = workitem(s, w, "Start", s.getLoginUserName());
        ID2Workitem d = D2Workitem.getInstance(start);
        d.acquire(s.getLoginUserName());
        d.complete((IDfQueueItem) s.getObject(start.getQueueItemId()));
        return w;
    }

    @Test
    void bobCompletesReview() throws Exception {
        // A String followed by a document selects the four-argument overload, so tasks is the
        // tracker name and the config is Review.
        IDfWorkflow w = startAndPassStart(admin, "tasks", doc(admin, "doc3", "ok"), "bob");
        IDfSession bob = TestRepository.login(admin.getDocbaseName(), "bob", "pw");
        IDfWorkitem review = workitem(bob, w, "Review", "bob");
        ID2Workitem d = D2Workitem.getInstance(review);
        d.acquire("bob");
        // Permissions are read after acquire, so isTaskAcquired is true for bob.
        java.util.Map<String, Boolean> permissions = D2WorkflowUtils.populateTaskPermissions((IDfQueueItem) bob.getObject(review.getQueueItemId()), bob);
        assertEquals(Boolean.TRUE, permissions.get("isTaskAcquired"));
        assertEquals(Boolean.TRUE, permissions.get("canAccept"));
        assertEquals(Boolean.TRUE, permissions.get("canReject"));
        // Completing Review moves the workflow on, and the query then finds a Publish workitem.
        d.complete((IDfQueueItem) bob.getObject(review.getQueueItemId()));
        assertNotNull(one(admin, "select w.r_object_id from dmi_workitem w, dm_activity a where w.r_act_def_id = a.r_object_id and a.object_name = 'Publish' and w.r_workflow_id = '"
            + w.getObjectId() + "'"));
    }

    /**
     * Dates are offsets in days from now, so -3 and 5 span three days ago to five days ahead, with
     * beginDays * 86400000L computed in long. The delegator goes in object_name, and only the
     * Review config is listed.
     */
    static IDfPersistentObject delegation(String from, String to, int beginDays, int endDays) throws DfException {
        IDfPersistentObject d = admin.newObject("d2c_delegation");
        d.setString("object_name", from);
        d.setString("user_to", to);
        d.setTime("date_begin", new DfTime(new Date(System.currentTimeMillis() + beginDays * 86400000L)));
        d.setTime("date_end", new DfTime(new Date(System.currentTimeMillis() + endDays * 86400000L)));
        d.appendString("workflows", "Review");
        d.save();
        return d;
    }

    /**
     * Runs a D2 method in process as dmadmin on s's repository, with args appended after the
     * class, docbase and user options, and returns the method's result.
     */
    public static int run(IDfSession s, Class<?> method, String... args) throws Throwable {
        List<String> all = new java.util.ArrayList<>(Arrays.asList("-class_name", method.getName(), "-docbase_name", s.getDocbaseName(), "-user_name", "dmadmin"));
        all.addAll(Arrays.asList(args));
        return com.emc.d2.api.methods.D2Method.main(new com.emc.common.java.utils.ArgumentParser(all.toArray(new String[0])));
    }

    /**
     * Saves a dm_job whose name ends in System.nanoTime, so repeated calls get distinct names;
     * each arg becomes one method_arguments value, and the returned id is passed as -job_id.
     */
    public static String job(IDfSession s, String method, String... args) throws DfException {
        IDfPersistentObject j = s.newObject("dm_job");
        j.setString("object_name", "job_" + method + System.nanoTime());
        j.setString("method_name", method);
        for (String a : args) j.appendString("method_arguments", a);
        j.save();
        return j.getObjectId().getId();
    }

    @Test
    void delegationMovesReviewTasks() throws Throwable {
        // Other has the same Review activity but no entry condition, and the delegations below
        // list only Review, so bob's task in Other is expected to stay with him.
        config(admin, "Other", "<activity value=\"Review\"/>", "");
        IDfWorkflow review = startAndPassStart(admin, "dlg1", doc(admin, "d1", "ok"), "bob");
        IDfWorkflow other = startAndPassStart(admin, "Other", "dlg2", doc(admin, "d2", "ok"), "bob");
        IDfWorkflow back = startAndPassStart(admin, "dlg3", doc(admin, "d3", "ok"), "carol");
        // Applied at once, before any job run, so carol's task is already with alice.
        IDfPersistentObject carolToAlice = delegation("carol", "alice", -3, 5);
        D2cDelegation.applyDelegation(carolToAlice.getObjectId(), admin);
        assertNotNull(workitem(admin, back, "Review", "alice"));
        // An end date two days back expires the delegation, and the unrestricted run later hands
        // that task back to carol.
        carolToAlice.setTime("date_end", new DfTime(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        carolToAlice.save();
        delegation("bob", "dave", -1, 5);

        // Restricted to erin, who has no delegation, the run leaves every task where it was.
        run(admin, com.emc.d2.api.methods.D2WFDelegationMethod.class, "-job_id", job(admin, "D2WFDelegationMethod", "-pause 0", "-forUser erin"));
        assertNotNull(workitem(admin, review, "Review", "bob"));
        assertNotNull(workitem(admin, back, "Review", "alice"));

        // An unrestricted run moves bob's Review task to dave, leaves Other alone and returns the
        // expired delegation's task to carol.
        run(admin, com.emc.d2.api.methods.D2WFDelegationMethod.class, "-job_id", job(admin, "D2WFDelegationMethod", "-pause 0"));
        assertNotNull(workitem(admin, review, "Review", "dave"));
        assertNotNull(workitem(admin, other, "Review", "bob"));
        assertNotNull(workitem(admin, back, "Review", "carol"));
        assertNotNull(one(admin, "select r_object_id from dm_relation where relation_name = 'D2_DELEGATED_WORKITEM'"));
        assertNotNull(one(admin, "select r_object_id from dm_audittrail where event_name = 'd2_delegation_delegated_task'"));
        // Delegation also rewrites the reviewers alias in the workflow's own alias set.
        IDfPersistentObject aliases = admin.getObject(((IDfWorkflow) admin.getObject(review.getObjectId())).getAliasSetId());
        assertEquals("dave", aliases.getRepeatingString("alias_value", aliases.findString("alias_name", "reviewers")));

        delegation("alice", "bob", -1, 5);
        IDfWorkflow chained = startAndPassStart(admin, "dlg4", doc(admin, "d4", "ok"), "alice");
        // The second run gives the bob-to-dave delegation a chance to pick up the task that the
        // first run moved from alice to bob.
        for (int i = 0; i < 2; i++)
            run(admin, com.emc.d2.api.methods.D2WFDelegationMethod.class, "-job_id", job(admin, "D2WFDelegationMethod", "-pause 0"));
        assertNotNull(workitem(admin, chained, "Review", "bob")); // a delegated task is not delegated again
    }

    @Test
    void taskFoldersAndCleaning() throws Throwable {
        IDfSession bob = TestRepository.login(admin.getDocbaseName(), "bob", "pw");
        D2Session.initTBO(bob);
        // The last argument creates missing folders; a slashed path nests under the user's Tasks
        // root, as the assertion on alpha shows.
        ID2cTaskFolder alpha = D2cTaskFolder.getTaskFolder(bob, "Projects/Alpha", true);
        ID2cTaskFolder empty = D2cTaskFolder.getTaskFolder(bob, "Projects/Empty", true);
        ID2cTaskFolder mine = D2cTaskUserFolder.getTaskFolder(bob, "Mine", true);
        String root = D2cTaskFolder.getUserTaskFolderRootPath(bob, "bob", false);
        assertTrue(root.endsWith("/Tasks"));
        assertEquals(root + "/Projects/Alpha", alpha.getFolderPath(0));
        assertEquals("d2c_task_user_folder", mine.getTypeName());
        IDfWorkflow w = startAndPassStart(admin, "fold", doc(admin, "f1", "ok"), "bob");
        IDfWorkitem wi = workitem(admin, w, "Review", "bob");
        IDfQueueItem qi = (IDfQueueItem) bob.getObject(wi.getQueueItemId());
        // Linking the queue item to Alpha makes it the one unread task counted there.
        D2cTaskFolder.linkTaskToFolders(qi, "D2_TASK_USER_FOLDER", Arrays.asList(alpha.getObjectId()));
        assertEquals(1, D2cTaskFolder.getUnreadTasksCount(alpha));
        // The cleaning run for bob keeps Alpha, which holds a task, keeps the user folder Mine,
        // and removes the empty folder.
        run(admin, com.emc.d2.api.methods.D2WFCleanTaskFolderMethod.class, "-users", "bob");
        assertNotNull(one(admin, "select r_object_id from d2c_task_folder where r_object_id = '" + alpha.getObjectId() + "'"));
        assertNotNull(one(admin, "select r_object_id from d2c_task_folder where r_object_id = '" + mine.getObjectId() + "'"));
        assertNull(one(admin, "select r_object_id from d2c_task_folder where r_object_id = '" + empty.getObjectId() + "'"));
    }

    @Test
    void pseudoTasksCompleteAndDelegate() throws Exception {
        // Marks Review as a pseudo task driven by the reviewers alias, so the workitem is looked
        // up under d2_pseudo_user and each reviewer has a queue item of their own.
        config(admin, "Pseudo", "<activity value=\"Review\" is_pseudo_task=\"true\" alias_name=\"reviewers\"/>", "");
        IDfWorkflow w = startAndPassStart(admin, "Pseudo", "pseudo", doc(admin, "p1", "ok"), "bob", "carol");
        IDfSession bob = TestRepository.login(admin.getDocbaseName(), "bob", "pw");
        D2Session.initTBO(bob);
        IDfWorkitem master = workitem(bob, w, "Review", "d2_pseudo_user");
        ID2Workitem d = D2Workitem.getInstance(master);
        // Bob's own queue item, not the master workitem's, is acquired and completed, which leaves
        // it finished.
        IDfQueueItem bobItem = d.getPseudoQueueItem("bob");
        d.acquire("bob", bobItem);
        d.complete(bobItem);
        bobItem.fetch(null);
        assertEquals("finished", bobItem.getString("task_state"));
        // Delegating carol's pseudo item creates a queue item named dave and relates it to the
        // master workitem.
        IDfId daveItem = D2Workitem.getInstance(master).delegateTask("carol", "dave", null);
        assertEquals("dave", admin.getObject(daveItem).getString("name"));
        assertNotNull(one(admin, "select r_object_id from dm_relation where relation_name = 'D2_PSEUDO_QUEUE_ITEM' and parent_id = '"
            + master.getObjectId() + "' and child_id = '" + daveItem + "'"));
        // Erin has no pseudo item, so nothing is delegated and null comes back.
        assertNull(D2Workitem.getInstance(master).delegateTask("erin", "dave", null));
    }

    @Test
    void endingAnOpenDelegationHandsTasksBackForGood() throws Throwable {
        IDfWorkflow kept = startAndPassStart(admin, "dlg5", doc(admin, "d5", "ok"), "carol");
        IDfWorkflow purged = startAndPassStart(admin, "dlg6", doc(admin, "d6", "ok"), "carol");
        // The end offset 0 is replaced by the null date below, which leaves the delegation with no
        // end.
        IDfPersistentObject open = delegation("carol", "dave", -1, 0);
        open.setTime("date_end", DfTime.DF_NULLDATE);
        open.save();
        D2cDelegation.applyDelegation(open.getObjectId(), admin);
        // Destroying dave's queue item for purged leaves undo one delegated task that no longer
        // exists.
        admin.getObject(workitem(admin, purged, "Review", "dave").getQueueItemId()).destroy(); // a queue item purged meanwhile
        // undoDelegateTask is expected to return an empty string even with one delegated item
        // gone, and the remaining task goes back to carol.
        assertEquals("", D2cDelegation.undoDelegateTask(open.getObjectId(), admin));
        assertNotNull(workitem(admin, kept, "Review", "carol"));
        D2cDelegation.applyDelegation(open.getObjectId(), admin);
        assertNotNull(workitem(admin, kept, "Review", "carol")); // ended: not handed over again
    }
}
