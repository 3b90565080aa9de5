/*
 * Runs the workflow server methods through the same start path D2Method uses and checks what each
 * run leaves in one repository: tracker states, workflow runtime states, alias sets and groups,
 * queue items, audit entries, document attributes and mails caught by a local SMTP server. All
 * tests share the repository and the process built once in setUp. A test that changes shared
 * objects, such as the method on the Publish activity or the server's SMTP setting, puts them back
 * in a finally block so later tests see the default. Helpers from WorkflowJobsTest build
 * documents, trackers and workflows and read values back with DQL queries.
 */
package com.emc.d2.api.methods;

import static com.emc.d2.api.workflows.WorkflowJobsTest.doc;
import static com.emc.d2.api.workflows.WorkflowJobsTest.job;
import static com.emc.d2.api.workflows.WorkflowJobsTest.one;
import static com.emc.d2.api.workflows.WorkflowJobsTest.run;
import static com.emc.d2.api.workflows.WorkflowJobsTest.startAndPassStart;
import static com.emc.d2.api.workflows.WorkflowJobsTest.tracker;
import static com.emc.d2.api.workflows.WorkflowJobsTest.workitem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.modules.workflow.D2InboxManager;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;
import com.emc.d2.api.workflows.WorkflowJobsTest;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workflow server methods, run as D2Method starts them, and the config and inbox they rest on. */
public class WorkflowMethodsJobsTest {
    /**
     * Superuser session shared by every test; trackers built on it have it as the owner unless a
     * test logs in as another user.
     */
    static IDfSession admin;

    @BeforeAll
    static void setUp() throws Exception {
        // Built once per class, so tracker, workflow and document names in each test must differ
        // from those of the other tests.
        admin = WorkflowJobsTest.newRepository("");
        WorkflowJobsTest.process(admin);
    }

    /**
     * Shifts now by whole days; the long literal keeps the product in long arithmetic, so days(-5)
     * is now minus 432,000,000 ms with no int overflow.
     */
    static DfTime days(int n) {
        return new DfTime(new Date(System.currentTimeMillis() + n * 86400000L));
    }

    @Test
    void launchScheduledStartsDueTrackersOnly() throws Throwable {
        IDfSession alice = TestRepository.login(admin.getDocbaseName(), "alice", "pw");
        D2Session.initTBO(alice);
        ID2cWorkflowTracker due = tracker(alice, "due", doc(alice, "s1", "ok"), null, "bob");
        // Due yesterday, so a launch run should pick it up; the second tracker below is due
        // tomorrow and must be left alone.
        due.scheduleWorkflow(days(-1), "");
        ID2cWorkflowTracker later = tracker(alice, "later", doc(alice, "s2", "ok"), null, "bob");
        later.scheduleWorkflow(days(1), "");
        // Without a job id the run launches nothing, as the next assertion shows: the due tracker
        // is still scheduled.
        run(admin, D2WFLaunchScheduledWorkflowsMethod.class);
        due.fetch(null);
        assertEquals(ID2cWorkflowTracker.STATE_SCHEDULED, due.getInt("tracker_state"));
        // With the job id the due tracker starts, its workflow runs with the scheduling user as
        // supervisor, and the one due tomorrow stays scheduled with a dormant workflow.
        run(admin, D2WFLaunchScheduledWorkflowsMethod.class, "-job_id", job(admin, "D2WFLaunchScheduledWorkflowsMethod"));
        due.fetch(null);
        later.fetch(null);
        assertEquals(ID2cWorkflowTracker.STATE_RUNNING, due.getInt("tracker_state"));
        assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, due.getWorkflow().getRuntimeState());
        assertEquals("alice", due.getWorkflow().getSupervisorName());
        assertEquals(ID2cWorkflowTracker.STATE_SCHEDULED, later.getInt("tracker_state"));
        assertEquals(IDfWorkflow.DF_WF_STATE_DORMANT, later.getWorkflow().getRuntimeState());
    }

    @Test
    void cleanerDestroysEndedWorkflows() throws Throwable {
        IDfWorkflow finished = startAndPassStart(admin, "c-fin", doc(admin, "c1", "ok"), "bob");
        IDfWorkitem review = workitem(admin, finished, "Review", "bob");
        ID2Workitem d = D2Workitem.getInstance(review);
        // The task must be acquired before it can be completed; completing the only review
        // finishes this workflow.
        d.acquire("bob");
        d.complete((IDfQueueItem) admin.getObject(review.getQueueItemId()));
        IDfWorkflow aborted = startAndPassStart(admin, "c-abo", doc(admin, "c2", "ok"), "bob", "carol");
        aborted.fetch(null);
        // Fetched first so the abort acts on the current version of the workflow object.
        aborted.abort();
        IDfWorkflow running = startAndPassStart(admin, "c-run", doc(admin, "c3", "ok"), "bob");
        // Read before the cleaner runs, because the alias set and its group are destroyed by it
        // and could no longer be looked up afterwards.
        String group = one(admin, "select alias_value from dm_alias_set where r_object_id = '" + aborted.getAliasSetId() + "'");
        // A queue item made by hand, not by any workflow this test starts; the cleaner is expected
        // to mark it finished and flag it for deletion.
        String orphan = admin.getIdByQualification("dmi_queue_item where r_object_id = '" + TestRepository.dql(admin, "create dmi_queue_item object set name = 'bob', "
            + "set item_id = '4a00000000ffffff', set router_id = '4d00000000ffffff', set task_type = 'D2_PSEUDO', set task_state = 'dormant'") + "'").getId();
        // A task-folder relation with fixed ids that no object in this test has; the cleaner must
        // remove it.
        TestRepository.dql(admin, "create dm_relation object set relation_name = 'D2_TASK_USER_FOLDER', set parent_id = '1b00000000ffffff', set child_id = '0b00000000ffffff'");
        run(admin, D2WFCleanerWorkflowsMethod.class);
        assertEquals("1", one(admin, "select count(*) from dmi_queue_item where task_state = 'finished' and delete_flag = true and r_object_id = '" + orphan + "'"));
        assertNull(one(admin, "select r_object_id from dm_relation where parent_id = '1b00000000ffffff'"));
        // Both ended workflows, finished and aborted, get their own tracker state value and the
        // clean flag set; the running one is checked separately and must survive.
        for (String[] t : new String[][] { { "c-fin", "2" }, { "c-abo", "3" } }) {
            assertEquals(t[1], one(admin, "select tracker_state from d2c_workflow_tracker where object_name = '" + t[0] + "'"));
            assertEquals("1", one(admin, "select count(*) from d2c_workflow_tracker where is_clean = true and object_name = '" + t[0] + "'"));
        }
        assertNull(one(admin, "select r_object_id from dm_workflow where r_object_id in ('" + finished.getObjectId() + "', '" + aborted.getObjectId() + "')"));
        assertNull(one(admin, "select group_name from dm_group where group_name = '" + group + "'"));
        assertNull(one(admin, "select r_object_id from dm_alias_set where r_object_id = '" + aborted.getAliasSetId() + "'"));
        assertNotNull(one(admin, "select r_object_id from dm_workflow where r_object_id = '" + running.getObjectId() + "'"));
    }

    @Test
    void updateAliasesFromTheTracker() throws Throwable {
        // The Publish activity is a mail task whose alias gets special handling in the alias set.
        WorkflowJobsTest.config(admin, "Ext", "<activity value=\"Review\"/><activity value=\"Publish\" is_mail_task=\"true\" alias_name=\"external\"/>", "");
        ID2cWorkflowTracker t = tracker(admin, "Ext", "ali", doc(admin, "a1", "ok"), null, "bob", "carol");
        // Alias edits go only to the tracker here; the workflow's alias set receives them when the
        // update method runs.
        t.updateTrackerAlias("approver", "dave");
        t.updateTrackerAlias("external", "x@p.test");
        t.initWorkflow();
        t.save();
        // The update method copies the tracker aliases into the workflow's alias set: a plain user
        // alias keeps its value, the mail-task alias holds d2_mail_manager, and the multi-user
        // reviewers alias holds a generated group.
        run(admin, D2WFUpdateWorkflowAliasesMethod.class, "-id", t.getObjectId().getId());
        IDfWorkflow w = t.getWorkflow();
        String set = "dm_alias_set where r_object_id = '" + w.getAliasSetId() + "'";
        assertEquals("dave", value(set, "approver"));
        assertEquals("d2_mail_manager", value(set, "external"));
        String group = value(set, "reviewers");
        assertTrue(group.startsWith("grp_wf_"));
        // Two names for the reviewers alias; updateWorkflowAliasSet then refreshes the existing
        // group rather than making a new one, so its members are read through the saved group
        // name.
        t.updateTrackerAlias("reviewers", Arrays.asList("bob", "erin"));
        t.save();
        t.updateWorkflowAliasSet();
        assertEquals("bob", admin.getGroup(group).getAllRepeatingStrings("users_names", ","));
        assertEquals("erin", admin.getGroup(group).getAllRepeatingStrings("groups_names", ",")); // not a user: added as a group name
    }

    static String value(String set, String alias) throws Exception {
        // Looks the alias up by index, so the set read is the one saved in the repository at call
        // time.
        com.documentum.fc.client.IDfAliasSet s = (com.documentum.fc.client.IDfAliasSet) admin.getObjectByQualification(set);
        return s.getAliasValue(s.findAliasIndex(alias));
    }

    @Test
    void configEntryCriteriaAndInbox() throws Throwable {
        ID2WorkflowConfig cfg = D2WorkflowConfig.getInstanceByName(admin, "Review");
        IDfSysObject doc1 = doc(admin, "doc1", "ok"), doc2 = doc(admin, "doc2", "ko");
        // The entry criteria pass for the document built with "ok" and fail for the one built with
        // "ko".
        assertTrue(cfg.verifyEntryCriteria(doc1).isSuccess());
        assertTrue(cfg.verifyEntryCriteria(doc2).isFailed());
        for (int i = 0; i < 3; i++)
            startAndPassStart(admin, "inbox" + i, doc1, "dave");
        IDfSession dave = TestRepository.login(admin.getDocbaseName(), "dave", "pw");
        D2Session.initTBO(dave);
        D2InboxManager inbox = new D2InboxManager();
        // The fourth argument caps the load: three tasks with a cap of 2 give a count of 2 and set
        // the limit flag.
        inbox.load(dave, "dave", true, 2, false);
        assertEquals(2, inbox.getCount());
        assertTrue(inbox.isLimitExceeded());
        // Labels are written onto the queue items, so the subject is read back from the repository
        // rather than from the inbox object.
        D2WorkflowConfig.updateInboxTaskLabels(dave, inbox);
        assertEquals("Review doc1", ((IDfQueueItem) dave.getObject(inbox.getId(0))).getString("task_subject"));
    }

    @Test
    void completePseudoWorkitemMethod() throws Throwable {
        WorkflowJobsTest.config(admin, "Pseudo", "<activity value=\"Review\" is_pseudo_task=\"true\" alias_name=\"reviewers\"/>", "");
        IDfWorkflow w = startAndPassStart(admin, "Pseudo", "cp", doc(admin, "cp1", "ok"), "bob", "carol");
        // A pseudo task has one master workitem, performed by d2_pseudo_user, with one pseudo
        // queue item per reviewer.
        IDfWorkitem master = workitem(admin, w, "Review", "d2_pseudo_user");
        ID2Workitem d = D2Workitem.getInstance(master);
        IDfQueueItem bobItem = d.getPseudoQueueItem("bob"), carolItem = d.getPseudoQueueItem("carol");
        // The first reviewer's completion finishes only that queue item; the master workitem stays
        // until every reviewer has finished.
        run(admin, D2WFCompletePseudoWorkitemMethod.class, "-id", bobItem.getObjectId().getId(), "-output", "Publish", "-caller_login", "bob");
        bobItem.fetch(null);
        assertEquals("finished", bobItem.getString("task_state"));
        assertNotNull(workitem(admin, w, "Review", "d2_pseudo_user"));
        // The last reviewer's completion finishes the master workitem and the workflow moves on
        // along the chosen output to Publish.
        run(admin, D2WFCompletePseudoWorkitemMethod.class, "-id", carolItem.getObjectId().getId(), "-output", "Publish", "-caller_login", "carol");
        assertNull(workitem(admin, w, "Review", "d2_pseudo_user"));
        assertNotNull(one(admin, "select w.r_object_id from dmi_workitem w, dm_activity a where w.r_act_def_id = a.r_object_id and a.object_name = 'Publish' and w.r_workflow_id = '"
            + w.getObjectId() + "'"));
        // The id given is a workflow, not a queue item, so the method returns the fatal code
        // through its result map instead of throwing.
        java.util.Map<?, ?> r = D2Method.start(admin, null, D2WFCompletePseudoWorkitemMethod.class, java.util.Map.of("-id", w.getObjectId()), false);
        assertEquals(D2Method.RETURN_FATAL_STR, String.valueOf(r.get("code")));
    }

    @Test
    void completePseudoWorkitemByOsLogin() throws Throwable {
        // A user whose OS name differs from the login name, to show the caller login is also
        // matched against the OS name.
        TestRepository.dql(admin, "create dm_user object set user_name = 'frank', set user_login_name = 'frank', set user_os_name = 'frank_os', set user_password = 'pw'");
        WorkflowJobsTest.config(admin, "PseudoOs", "<activity value=\"Review\" is_pseudo_task=\"true\" alias_name=\"reviewers\"/>", "");
        IDfWorkflow w = startAndPassStart(admin, "PseudoOs", "cpo", doc(admin, "cpo1", "ok"), "frank");
        IDfQueueItem item = D2Workitem.getInstance(workitem(admin, w, "Review", "d2_pseudo_user")).getPseudoQueueItem("frank");
        // The caller is passed by OS name; with the only reviewer done, the master workitem is
        // gone.
        run(admin, D2WFCompletePseudoWorkitemMethod.class, "-id", item.getObjectId().getId(), "-output", "Publish", "-caller_login", "frank_os");
        item.fetch(null);
        assertEquals("finished", item.getString("task_state"));
        assertNull(workitem(admin, w, "Review", "d2_pseudo_user"));
    }

    static IDfWorkflow reviewedBy(String config, String name, IDfSysObject doc) throws Exception {
        // Starts the workflow with one reviewer and completes that review, so the workflow reaches
        // the automatic Publish activity before this returns.
        IDfWorkflow w = startAndPassStart(admin, config, name, doc, "bob");
        IDfWorkitem review = workitem(admin, w, "Review", "bob");
        ID2Workitem d = D2Workitem.getInstance(review);
        d.acquire("bob");
        d.complete((IDfQueueItem) admin.getObject(review.getQueueItemId()));
        return w;
    }

    /** Sets the dm_method (or none) that the automatic Publish activity runs. */
    static void publishMethod(String method) throws Exception {
        com.documentum.fc.client.IDfPersistentObject publish = admin.getObjectByQualification("dm_activity where object_name = 'Publish'");
        // Null clears the method id, so Publish runs no method again once a test is done with it.
        publish.setId("method_id", method == null ? DfId.DF_NULLID : admin.getIdByQualification("dm_method where object_name = '" + method + "'"));
        publish.save();
    }

    static String audits(String event, IDfWorkflow w) throws Exception {
        // Counts audit entries on the tracker linked to the given workflow through dm_relation,
        // filtered by event name.
        return one(admin, "select count(*) from dm_audittrail a, d2c_workflow_tracker t, dm_relation r where a.audited_obj_id = t.r_object_id and r.parent_id = t.r_object_id and r.child_id = '"
            + w.getObjectId() + "' and a.event_name = '" + event + "'");
    }

    @Test
    void lifecycleStepOfTheAutomaticActivity() throws Throwable {
        // A document set matching every dm_document, mapped by the switch to the lifecycle config
        // below, so both test documents get that lifecycle.
        TestRepository.dql(admin, "create d2_documentset object set object_name = 'AllDocs', append dql_from = 'dm_document'");
        TestRepository.dql(admin, "create d2_documentset_switch object set object_name = 'd2_lifecycle_config', append documentset_name = 'AllDocs', append config_name = 'Doc LC'");
        com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig lc = (com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig) admin.newObject("d2_lifecycle_config");
        lc.setObjectName("Doc LC");
        // Promotion from Draft to Approved requires a non-empty title; entering Approved sets
        // a_status to Approved.
        lc.setXmlContent("<lc><s name=\"Draft\" entry=\"true\"><next_states><n name=\"Approved\" type=\"promote\"><transition_conditions>"
            + "<attribute name=\"title\" compare=\"not_eq\" value=\"\" message_failed_en=\"Title required\"/></transition_conditions></n></next_states><actions/></s>"
            + "<s name=\"Approved\"><actions><set name=\"a_status\" value=\"Approved\"/></actions></s></lc>");
        lc.save();
        // The Publish activity asks for a promotion to Approved.
        WorkflowJobsTest.config(admin, "LC", "<activity value=\"Review\"/><activity value=\"Publish\" target_state=\"Approved\" transition_type=\"promote\"/>", "");
        IDfSysObject doc1 = doc(admin, "lc1", "Plan"), doc2 = doc(admin, "lc2", "");
        for (IDfSysObject d : new IDfSysObject[] { doc1, doc2 }) {
            d.setString("a_status", "Draft");
            d.save();
        }
        // Publish now runs the lifecycle method; the finally block puts it back even if an
        // assertion fails.
        publishMethod("D2WFLifeCycleMethod");
        try {
            // The promotion succeeds: the status changes, the change-state and forwarded audits
            // are written once each, and the workflow finishes.
            IDfWorkflow w1 = reviewedBy("LC", "lcw1", doc1);
            doc1.fetch(null);
            assertEquals("Approved", doc1.getString("a_status"));
            assertEquals("1", audits("d2_workflow_change_state_task", w1));
            assertEquals("1", audits("d2_workflow_forwarded_task", w1));
            assertEquals(IDfWorkflow.DF_WF_STATE_FINISHED, ((IDfWorkflow) admin.getObject(w1.getObjectId())).getRuntimeState());

            // The promotion fails the transition condition: the status stays Draft, failure and
            // rejection are audited, and the workflow goes back to a Start task.
            IDfWorkflow w2 = reviewedBy("LC", "lcw2", doc2);
            doc2.fetch(null);
            assertEquals("Draft", doc2.getString("a_status"));
            assertEquals("1", audits("d2_workflow_change_state_task_failed", w2));
            assertEquals("1", audits("d2_workflow_rejected_task", w2));
            assertNotNull(workitem(admin, w2, "Start", "dmadmin"));
        } finally {
            publishMethod(null);
        }
        D2WorkflowConfig abort = (D2WorkflowConfig) admin.newObject("d2_workflow_config");
        abort.setObjectName("LCA");
        abort.setAssociatedDmProcess("ReviewProc");
        // A zero task duration with a zero-delay Abort follow-up makes the follow-up method abort
        // the workflow on its first run, and the workflow-level abort target promotes the
        // documents on abort.
        abort.setXmlContent("<config><workflow abort_target_state=\"Approved\"/><activity-list><activity value=\"Review\" task_duration=\"0\">"
            + "<follow-up delay=\"0\" action=\"Abort\"/></activity></activity-list></config>");
        abort.save();
        IDfSysObject doc3 = doc(admin, "lc3", "Plan"), doc4 = doc(admin, "lc4", "");
        for (IDfSysObject d : new IDfSysObject[] { doc3, doc4 }) {
            d.setString("a_status", "Draft");
            d.save();
        }
        IDfWorkflow w3 = startAndPassStart(admin, "LCA", "lcw3", doc3, "bob");
        startAndPassStart(admin, "LCA", "lcw4", doc4, "bob");
        run(admin, D2WFFollowUpTaskNotificationsMethod.class);
        // Only the first workflow's runtime state is asserted; for the other the document status
        // is checked.
        assertEquals(IDfWorkflow.DF_WF_STATE_TERMINATED, ((IDfWorkflow) admin.getObject(w3.getObjectId())).getRuntimeState());
        doc3.fetch(null);
        doc4.fetch(null);
        assertEquals("Approved", doc3.getString("a_status"));
        assertEquals("Draft", doc4.getString("a_status")); // its transition condition fails
    }

    @Test
    void coreStepOfTheAutomaticActivity() throws Throwable {
        // The document set covers documents whose subject is 'core'; the naming and link configs
        // are attached to it by the switches below.
        com.emc.d2.api.config.documentset.ID2DocumentSet set = com.emc.d2.api.config.documentset.D2DocumentSet.newObject(admin, "CoreDocs");
        set.setDqlFrom(java.util.List.of("dm_document"));
        set.setDqlWhere("subject = 'core'");
        set.save();
        com.emc.d2.api.config.modules.naming.ID2NamingConfig naming = com.emc.d2.api.config.modules.naming.D2NamingConfig.newObject(admin, "core_naming");
        naming.setAttrName("object_name");
        // A dynamic name built from the title, so a title of "one" gives the name "N-one".
        naming.setTemplatesNames(java.util.List.of("N-$value(title)"));
        naming.setDynamic(true);
        naming.save();
        com.emc.d2.api.config.modules.link.ID2LinkConfig link = com.emc.d2.api.config.modules.link.D2LinkConfig.newObject(admin, "core_link");
        // Links each document into a folder named after its title, so the document titled "two"
        // lands in /Core/two.
        link.appendPath(false, "/Core/$value(title)", "", "", "");
        link.save();
        for (String[] c : new String[][] { { "d2_naming_config", "core_naming" }, { "d2_link_config", "core_link" } }) {
            com.emc.d2.api.config.documentset.ID2DocumentSetSwitch sw = com.emc.d2.api.config.documentset.D2DocumentSetSwitch.getInstanceByName(admin, c[0], true);
            sw.check("CoreDocs", c[1]);
            sw.save();
        }
        IDfSysObject d1 = doc(admin, "core1", "one"), d2 = doc(admin, "core2", "two");
        for (IDfSysObject d : new IDfSysObject[] { d1, d2 }) {
            d.setSubject("core");
            d.save();
        }
        publishMethod("D2WFCoreMethod");
        try {
            // Both documents are attached to one tracker, so the core method must handle every
            // attached document.
            ID2cWorkflowTracker t = tracker(admin, "core", d1, d2, "bob");
            t.startWorkflow("");
            IDfWorkflow w = t.getWorkflow();
            for (String act : new String[] { "Start", "Review" }) {
                IDfWorkitem wi = workitem(admin, w, act, act.equals("Start") ? "dmadmin" : "bob");
                // Each task is acquired then completed; the Review completion reaches Publish,
                // which runs the core method.
                wi.acquire();
                wi.complete();
            }
            d1.fetch(null);
            d2.fetch(null);
            assertEquals("N-one", d1.getObjectName());
            assertEquals("N-two", d2.getObjectName());
            // The folder is read by path, so this also shows the link path was created.
            assertEquals(admin.getFolderByPath("/Core/two").getObjectId(), d2.getFolderId(0));
            assertEquals(IDfWorkflow.DF_WF_STATE_FINISHED, ((IDfWorkflow) admin.getObject(w.getObjectId())).getRuntimeState());

            // A workflow built straight from the process, with no tracker and no attached
            // documents.
            IDfWorkflow bare = (IDfWorkflow) admin.getObject(admin.newWorkflowBuilder(admin.getIdByQualification("dm_process where object_name = 'ReviewProc'")).initWorkflow());
            bare.execute();
            workitem(admin, bare, "Start", "dmadmin").complete();
            IDfWorkitem review = workitem(admin, bare, "Review", "dmadmin");
            // Run on such a workflow the core method fails with this message instead of renaming
            // or linking anything.
            assertEquals("Attached document(s) not found.", assertThrows(Exception.class,
                () -> run(admin, D2WFCoreMethod.class, "-packageId", review.getObjectId().getId())).getMessage());
            assertNotNull(workitem(admin, bare, "Start", "dmadmin"));
        } finally {
            publishMethod(null);
        }
    }

    @Test
    void followUpsMailAndValidate() throws Throwable {
        int port;
        // Port 0 asks the OS for a free port; the socket is closed again so the mail server can
        // bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
            new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            com.emc.d2.api.config.mail.ID2MailConfig mc = com.emc.d2.api.config.mail.D2MailConfig.getInstance(admin);
            // Points the D2 mail config at the local test server.
            mc.setString("push_host", "127.0.0.1");
            mc.setString("push_port", String.valueOf(port));
            mc.setString("from_address", "d2@localhost");
            mc.save();
            // Two follow-ups with a one-day delay, one to the task owner and one to the group
            // 'team', and a Validate action with a negative delay.
            WorkflowJobsTest.config(admin, "FU", "<activity value=\"Review\" task_duration=\"2\"><follow-up delay=\"1\" task_owner=\"true\" subject_en=\"Late $value(object_name)\""
                + " subject_fr=\"Retard $value(object_name)\" message_en=\"Please review\"/><follow-up delay=\"1\" recipient_other=\"true\" recipient_type=\"users\""
                + " recipient_users=\"team\" subject_en=\"Team\" subject_fr=\"Equipe\" message_en=\"EN body\" message_fr=\"FR body\"/>"
                + "<follow-up delay=\"-1\" action=\"Validate\"/></activity>", "");
            TestRepository.dql(admin, "create dm_group object set group_name = 'team', append users_names = 'bob', append users_names = 'carol'");
            // The first reviewer prefers French, and adding 'fr' to the repository locales makes
            // the French texts usable.
            TestRepository.dql(admin, "create d2c_preferences object set object_name = 'bob', set default_language = 'fr'");
            TestRepository.dql(admin, "update dm_docbase_config objects append dd_locales = 'fr'");
            IDfWorkflow wb = startAndPassStart(admin, "FU", "fu1", doc(admin, "fu1", "ok"), "bob");
            IDfWorkflow wc = startAndPassStart(admin, "FU", "fu2", doc(admin, "fu2", "ok"), "carol");
            // Moves back the send date of each review task, by two and by five days, so the
            // follow-ups are due.
            for (Object[] t : new Object[][] { { wb, "bob", -2 }, { wc, "carol", -5 } }) {
                IDfQueueItem qi = (IDfQueueItem) admin.getObject(workitem(admin, (IDfWorkflow) t[0], "Review", (String) t[1]).getQueueItemId());
                qi.setTime("date_sent", days((Integer) t[2]));
                qi.save();
            }
            // Drops mails sent earlier, so the count below covers only this run.
            mail.reset();
            run(admin, D2WFFollowUpTaskNotificationsMethod.class);
            // Two owner mails plus two group mails to two members each give 6; the TreeSets
            // collapse the identical group mail each member gets, leaving two entries per person.
            assertEquals(6, mail.getReceivedMessages().length);
            java.util.Set<String> bobMails = new java.util.TreeSet<>(), carolMails = new java.util.TreeSet<>();
            for (javax.mail.internet.MimeMessage m : mail.getReceivedMessagesForDomain("bob@localhost"))
                bobMails.add(m.getSubject() + ":" + com.icegreen.greenmail.util.GreenMailUtil.getBody(m).contains("FR body"));
            for (javax.mail.internet.MimeMessage m : mail.getReceivedMessagesForDomain("carol@localhost"))
                carolMails.add(m.getSubject() + ":" + com.icegreen.greenmail.util.GreenMailUtil.getBody(m).contains("EN body"));
            assertEquals("[Equipe:true, Retard fu1:false]", bobMails.toString()); // bob prefers French
            // Only the task sent five days ago is validated, so its workitem is gone.
            assertEquals("[Late fu2 - Retard fu2:false, Team - Equipe:true]", carolMails.toString()); // the group's next member: all locales
            assertNull(workitem(admin, wc, "Review", "carol"));
            IDfWorkitem bobTask = workitem(admin, wb, "Review", "bob");
            // Each follow-up sent for the first reviewer's task is audited; these audits stop the
            // second run from sending them again, so the count stays at 6.
            assertEquals("2", one(admin, "select count(*) from d2c_followup_task_audit where queue_id = '" + bobTask.getObjectId() + "'"));
            run(admin, D2WFFollowUpTaskNotificationsMethod.class);
            assertEquals(6, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }

    @Test
    void lateWorkflowsNotifyEachUser() throws Throwable {
        IDfSession alice = TestRepository.login(admin.getDocbaseName(), "alice", "pw");
        D2Session.initTBO(alice);
        ID2cWorkflowTracker t = tracker(alice, "late", doc(alice, "late1", "ok"), null, "bob", "carol");
        // An end date already past makes the workflow late for the notification method.
        t.setTime("scheduled_end_date", days(-1));
        t.save();
        t.startWorkflow("");
        // The supervisor completes Start so the workflow is running with the reviewers' tasks.
        IDfWorkitem start = workitem(alice, t.getWorkflow(), "Start", "alice");
        start.acquire();
        start.complete();
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
            new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // the event has no D2 mail: the server's dm_event_sender mails it through the server config's SMTP server
            TestRepository.dql(admin, "update dm_server_config objects set smtp_server = '127.0.0.1:" + port + "'");
            // The first run sends nothing because the tracker does not ask for notification before
            // its end.
            run(admin, D2WFWorkflowsNotificationsMethod.class, "-job_id", job(admin, "D2WFWorkflowsNotificationsMethod", "-pause 0"));
            assertEquals(0, mail.getReceivedMessages().length);
            // Turning on the notification flag makes the next run mail the supervisor and both
            // reviewers, three mails in all.
            t.setBoolean("send_notif_before_end", true);
            t.save();
            run(admin, D2WFWorkflowsNotificationsMethod.class, "-job_id", job(admin, "D2WFWorkflowsNotificationsMethod", "-pause 0"));
            // Waits up to ten seconds, since the server sends these mails on its own.
            assertTrue(mail.waitForIncomingEmail(10000, 3));
            java.util.Set<String> mails = new java.util.TreeSet<>();
            for (javax.mail.internet.MimeMessage m : mail.getReceivedMessages())
                mails.add(m.getAllRecipients()[0] + ":" + m.getSubject());
            assertEquals("[alice@localhost:d2_workflow_not_finished - ReviewProc, bob@localhost:d2_workflow_not_finished - ReviewProc,"
                + " carol@localhost:d2_workflow_not_finished - ReviewProc]", mails.toString());
        } finally {
            // Clears the SMTP setting so later tests send no server mails.
            TestRepository.dql(admin, "update dm_server_config objects set smtp_server = ''");
            mail.stop();
        }
        // The notification events leave no queue items behind.
        assertNull(one(admin, "select r_object_id from dmi_queue_item where event = 'd2_workflow_not_finished'"));
    }

    @Test
    void aliasEditsReachTheRepositoryWhenTheWorkflowStarts() throws Throwable {
        ID2cWorkflowTracker t = tracker(admin, "edits", doc(admin, "e1", "ok"), null, "bob");
        t.updateTrackerAlias("reviewers", "carol");
        // The edit is not saved before the start, yet startWorkflow must still carry it into the
        // repository.
        t.startWorkflow(""); // no save in between
        assertEquals("carol", t.getTrackerAlias("reviewers").getSingleValue());
    }
}
