/*
 * Runs document server methods the way the method server launches them, through D2Method.main,
 * against a fresh test repository, then checks the repository rows, audit trail entries and mails
 * caught by an in-process GreenMail SMTP server. setUp runs once and builds every shared fixture:
 * users, a group, the AllDocs document set and its switches, the lifecycle, audit, mail and
 * distribution configs. The tests share the admin session and the repository, so objects one test
 * creates stay visible to the others, and queries narrow their counts by object id or name. The
 * helpers build documents and trackers, launch methods and read query results back as strings or
 * lists.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.common.DfId;
import com.documentum.fc.tools.DqlRunner;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.distributions.D2cDistributionTracker;
import com.emc.d2.api.distributions.ID2cDistributionTracker;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.distribution.D2DistributionConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleManager;
import com.emc.d2.api.config.modules.lifecyclebatch.D2LifecycleBatchConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentMethodsJobsTest {
    /**
     * Lifecycle "Doc LC": Draft is the entry state with four transitions. Promote to Approved is
     * allowed only when title is not equal to the empty value, so a blank title blocks it.
     * Approved sets a_status and a subject that holds the caller through $USER. Purged destroys
     * versions. Distributed starts distribution with the "Dist" config. Broken applies a method
     * name that does not exist, so that change of state fails.
     */
    static final String LC = "<lc><s name=\"Draft\" entry=\"true\"><next_states><n name=\"Approved\" type=\"promote\"><transition_conditions>"
            + "<attribute name=\"title\" compare=\"not_eq\" value=\"\" message_failed_en=\"Title required\"/></transition_conditions></n>"
            + "<n name=\"Broken\" type=\"break\"/><n name=\"Purged\" type=\"purge\"/><n name=\"Distributed\" type=\"distribute\"/></next_states><actions/></s>"
            + "<s name=\"Purged\"><actions><destroyversions/></actions></s>"
            + "<s name=\"Distributed\"><actions><manageDistribution d2_distribution_config=\"Dist\" mode=\"start\"/></actions></s>"
            + "<s name=\"Approved\"><actions><set name=\"a_status\" value=\"Approved\"/><set name=\"subject\" value=\"Approved by $USER\"/></actions></s>"
            + "<s name=\"Broken\"><actions><applymethod name=\"NoSuchMethod\"/></actions></s></lc>";

    /**
     * Superuser session used by setUp, by every helper and by the tests that call the API
     * directly.
     */
    static IDfSession admin;
    static GreenMail greenMail;

    @BeforeAll
    static void setUp() throws Exception {
        // initTBO is called before any D2 config object is created on this session.
        admin = TestRepository.newRepository();
        D2Session.initTBO(admin);
        // jdoe is both the caller login in the change-state tests and a distribution recipient;
        // its user_address is where its distribution mail goes.
        dql("create dm_user object set user_name = 'jdoe', user_login_name = 'jdoe', user_password = 'pw', user_address = 'jdoe@localhost'");
        // AllDocs matches every dm_document, and the switch below binds it to "Doc LC", so each
        // document made by doc() falls under the lifecycle.
        dql("create d2_documentset object set object_name = 'AllDocs', append dql_from = 'dm_document'");
        dql("create d2_documentset_switch object set object_name = 'd2_lifecycle_config', append documentset_name = 'AllDocs', append config_name = 'Doc LC'");
        // Enables the five events that audits() counts in the tests.
        dql("create d2_audit_config object set object_name = 'Audit', append audited_events = 'd2_change_state', append audited_events = 'd2_change_state_success',"
                + " append audited_events = 'd2_rendition_request', append audited_events = 'd2_distribution_launch', append audited_events = 'd2_distribution_sendmail'");
        dql("create d2_documentset_switch object set object_name = 'd2_audit_config', append documentset_name = 'AllDocs', append config_name = 'Audit'");
        D2LifecycleConfig config = (D2LifecycleConfig) admin.newObject("d2_lifecycle_config");
        config.setObjectName("Doc LC");
        config.setXmlContent(LC);
        config.save();

        // Port 0 lets the OS choose a free port; the socket is closed before GreenMail binds that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            greenMail = new GreenMail(new ServerSetup(socket.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        }
        greenMail.start();
        // Points the repository's SMTP settings at GreenMail, so every mail a method sends lands
        // in greenMail.
        ID2MailConfig mail = D2MailConfig.getInstance(admin);
        mail.setString("push_host", "127.0.0.1");
        mail.setString("push_port", String.valueOf(greenMail.getSmtp().getPort()));
        mail.setString("from_address", "d2@localhost");
        mail.save();
        // alice has an address and bob has none; the tests expect the reviewers group to give one
        // mail (alice) and no mail for bob.
        dql("create dm_user object set user_name = 'alice', user_login_name = 'alice', user_address = 'alice@localhost'");
        dql("create dm_user object set user_name = 'bob', user_login_name = 'bob'");
        dql("create dm_group object set group_name = 'reviewers', append users_names = 'alice', append users_names = 'bob'");
        // "Dist" is named by the Distributed lifecycle state and by tracker(); its subject
        // template expands so that object "Report" gives "Please read Report".
        D2DistributionConfig dist = (D2DistributionConfig) admin.newObject("d2_distribution_config");
        dist.setObjectName("Dist");
        dist.setXmlContent("<distribution><list-subject><subject_en>Please read $value(object_name)</subject_en></list-subject>"
                + "<list-object><object_en>See attached.</object_en></list-object><add_attachment>true</add_attachment></distribution>");
        dist.save();
    }

    @AfterAll
    static void tearDown() {
        greenMail.stop();
    }

    /**
     * Returns the single result as a string, so counts are compared with strings such as "1".
     */
    static String dql(String statement) throws Exception {
        return TestRepository.dql(admin, statement);
    }

    static IDfSysObject doc(String name, String title, String status) throws Exception {
        IDfSysObject doc = (IDfSysObject) admin.newObject("dm_document");
        doc.setObjectName(name);
        doc.setTitle(title);
        doc.setString("a_status", status);
        doc.setACLName("d2_acl_public");
        doc.setACLDomain("dm_dbo");
        doc.save();
        return doc;
    }

    /** The command line of the runner, as the method server starts it. */
    static void run(String className, String... args) throws Throwable {
        // Eight fixed entries (class, docbase, user, empty password) followed by the caller's
        // arguments; run("X", "-id", "1") gives an array of 10.
        String[] line = new String[8 + args.length];
        String[] head = {"-class_name", "com.emc.d2.api.methods." + className, "-docbase_name", admin.getDocbaseName(), "-user_name", "dmadmin", "-password", ""};
        System.arraycopy(head, 0, line, 0, 8);
        System.arraycopy(args, 0, line, 8, args.length);
        D2Method.main(line);
    }

    /**
     * Count of audit rows for one object and event, as a string; tests join two counts such as "1
     * 1".
     */
    static String audits(IDfSysObject object, String event) throws Exception {
        return dql("select count(*) from dm_audittrail where audited_obj_id = '" + object.getObjectId() + "' and event_name = '" + event + "'");
    }

    static IDfSysObject fetch(IDfSysObject object) throws Exception {
        // Reloads from the server so the asserts see what the method saved through its own
        // session; returning the object lets a call chain on it.
        object.fetch(null);
        return object;
    }

    @Test
    void changeStateThroughTheRunner() throws Throwable {
        IDfSysObject doc3 = doc("doc3", "Plan", "Draft");
        String id = doc3.getObjectId().getId();
        // Promotes as jdoe, and -list/-keywords sets one more attribute at the same time; expected
        // results are subject "Approved by jdoe", keywords "ok", r_modifier jdoe, and one audit
        // row for the request and one for its success.
        run("D2LifecycleChangeStateMethod", "-id", id, "-target_state", "Approved", "-transition_type", "promote", "-caller_login", "jdoe", "-list", "keywords", "-keywords", "ok");
        fetch(doc3);
        assertEquals("Approved", doc3.getString("a_status"));
        assertEquals("Approved by jdoe", doc3.getSubject());
        assertEquals("ok", doc3.getAllRepeatingStrings("keywords", ","));
        assertEquals("jdoe", doc3.getString("r_modifier"));
        assertEquals("1 1", audits(doc3, "d2_change_state") + " " + audits(doc3, "d2_change_state_success"));

        // A target state the lifecycle does not define is expected to leave the status as it was,
        // without an exception.
        run("D2LifecycleChangeStateMethod", "-id", id, "-target_state", "Archived", "-caller_login", "jdoe");
        assertEquals("Approved", fetch(doc3).getString("a_status"));
        IDfSysObject doc7 = doc("doc7", "Plan", "Draft");
        // doc7 is a fresh Draft document because doc3 has already left Draft; the exception for
        // the missing method must reach the caller of D2Method.main with its message intact.
        Throwable e = assertThrows(Exception.class, () -> run("D2LifecycleChangeStateMethod", "-id", doc7.getObjectId().getId(),
                "-target_state", "Broken", "-caller_login", "jdoe"));
        assertEquals("Method not found :NoSuchMethod", e.getMessage());
    }

    @Test
    void lifecycleBatch() throws Throwable {
        // Doubled quotes escape the literal inside the DQL string, giving the where clause
        // a_status = 'Draft'.
        dql("create d2_documentset object set object_name = 'Drafts', append dql_from = 'dm_document', set dql_where = 'a_status = ''Draft'''");
        dql("create d2_documentset_switch object set object_name = 'd2_lifecycle_batch_config', append documentset_name = 'Drafts', append config_name = 'Approve'");
        D2LifecycleBatchConfig batch = (D2LifecycleBatchConfig) admin.newObject("d2_lifecycle_batch_config");
        batch.setObjectName("Approve");
        // Promotes each document of the Drafts set to Approved and sets keywords to "batch".
        batch.setXmlContent("<batch><lifecycle>Doc LC</lifecycle><operation>promote</operation><targetstate>Approved</targetstate>"
                + "<list-attributes><attribute name=\"keywords\" value=\"batch\"/></list-attributes></batch>");
        batch.save();
        // doc6 has an empty title, so the title condition keeps it in Draft while doc4 and doc5
        // are promoted.
        IDfSysObject doc4 = doc("doc4", "A", "Draft"), doc5 = doc("doc5", "B", "Draft"), doc6 = doc("doc6", "", "Draft");
        run("D2LifecycleBatchMethod");
        assertEquals("Approved batch", fetch(doc4).getString("a_status") + " " + doc4.getAllRepeatingStrings("keywords", ","));
        assertEquals("Approved batch", fetch(doc5).getString("a_status") + " " + doc5.getAllRepeatingStrings("keywords", ","));
        assertEquals("Draft", fetch(doc6).getString("a_status"));
        // A document created after the first run is picked up by the second, so each run evaluates
        // the set again.
        IDfSysObject doc8 = doc("doc8", "C", "Draft");
        run("D2LifecycleBatchMethod");
        assertEquals("Approved", fetch(doc8).getString("a_status"));
    }

    @Test
    void deleteObjects() throws Throwable {
        IDfSysObject doc1 = doc("del1", "", ""), doc2 = doc("del2", "", ""), doc3 = doc("del3", "", "");
        String id3 = doc3.getObjectId().getId();
        // del3 is destroyed before the run, so its id in the list points at no object; the method
        // is expected to still delete del1 and del2 without throwing.
        doc3.destroy();
        run("D2DeleteObjectMethod", "-list_id", doc1.getObjectId() + "\u00ac" + doc2.getObjectId() + "\u00ac" + id3);
        assertEquals("0", dql("select count(*) from dm_document where object_name in ('del1', 'del2')"));
        // The single -id form of the same method.
        run("D2DeleteObjectMethod", "-id", doc("del4", "", "").getObjectId().getId());
        assertEquals("0", dql("select count(*) from dm_document where object_name = 'del4'"));

        IDfSysObject v10 = doc("versions", "Plan", "Draft");
        // Two check-ins give three versions: 1.0, then a minor one, then 2.0 carrying CURRENT.
        v10.checkout();
        IDfSysObject v11 = (IDfSysObject) admin.getObject(v10.checkin(false, ""));
        v11.checkout();
        IDfSysObject v20 = (IDfSysObject) admin.getObject(v11.checkin(false, "2.0,CURRENT"));
        IDfSysObject note = doc("note", "", "");
        // v10 is refetched because the check-ins changed it on the server; the annotation relation
        // hangs off version 1.0.
        fetch(v10).addChildRelative("D2_ANNOTATE", note.getObjectId(), null, false, null);
        // The Purged transition is applied through the API here, not through the runner; the
        // expected labels "1.0,2.0" mean the middle version is removed while the annotated first
        // version and the current one stay.
        assertEquals(true, new D2LifecycleManager(v20).applyByMethod(v20, "Purged", "purge", null, null).isSuccess());
        assertEquals("1.0,2.0", versions(v20));
    }

    @Test
    void renditionRequests() throws Throwable {
        // The queue name of the render config must be an existing user.
        dql("create dm_user object set user_name = 'dm_autorender_win31', user_login_name = 'dm_autorender_win31'");
        dql("create d2_pdfrender_config object set object_name = 'PDF', set queue_name = 'dm_autorender_win31', set event_name = 'rendition',"
                + " set message = 'rendition_req_ps_pdf', set priority = 5, set rendition_format = 'pdf'");
        dql("create d2_documentset_switch object set object_name = 'd2_pdfrender_config', append documentset_name = 'AllDocs', append config_name = 'PDF'");
        // c1 has content and no pdf, c2 has content and a pdf rendition, c3 has no content; only
        // c1 is expected to be queued.
        IDfSysObject root = doc("root", "", ""), c1 = doc("C1", "", ""), c2 = doc("C2", "", ""), c3 = doc("C3", "", "");
        content(c1);
        content(c2);
        File pdf = File.createTempFile("c2pdf", ".pdf");
        c2.addRendition(pdf.getPath(), "pdf");
        c2.save();
        IDfVirtualDocument vd = root.asVirtualDocument("CURRENT", false);
        // Each child is bound by chronicle id to its CURRENT version under the root node.
        for (IDfSysObject c : new IDfSysObject[] {c1, c2, c3}) vd.addNode(vd.getRootNode(), null, c.getChronicleId(), "CURRENT", false, false);
        root.save();
        String queued = "select count(*) from dmi_queue_item where name = 'dm_autorender_win31' and event = 'rendition'"
                + " and message = 'rendition_req_ps_pdf' and priority = 5 and item_id = '" + c1.getObjectId() + "'";
        run("D2CreateRenditionMethod", "-id", root.getObjectId().getId());
        assertEquals("1", dql(queued));
        assertEquals("1", audits(c1, "d2_rendition_request"));
        run("D2CreateRenditionMethod", "-id", root.getObjectId().getId());
        // After a second run there is still just one queue item under this name in total, so
        // nothing is queued again and c2 and c3 get none.
        assertEquals("1", dql("select count(*) from dmi_queue_item where name = 'dm_autorender_win31'"));
    }

    static void content(IDfSysObject doc) throws Exception {
        // Gives the document a small primary content of format "text"; startDistribution expects
        // it as the attachment report.txt.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write("text".getBytes());
        doc.setContentType("text");
        doc.setContent(text);
        doc.save();
    }

    static ID2cDistributionTracker tracker(IDfSysObject doc) throws Exception {
        ID2cDistributionTracker tracker = D2cDistributionTracker.newObject(admin, "Dist " + doc.getObjectName(), doc);
        tracker.setString("config_name", "Dist");
        // Recipients mix a user, a group and a name with no user behind it ("ghost").
        tracker.setXmlRecipients(new ArrayList<>(List.of("jdoe", "reviewers", "ghost")));
        tracker.save();
        return tracker;
    }

    /**
     * User names linked to a tracker by D2_DIST_TRACKER_USER with a given description; the tests
     * expect "0" after recipients are created and "1" after distribution starts.
     */
    static final String USERS = "select u.user_name from dm_relation r, dm_user u where r.relation_name = 'D2_DIST_TRACKER_USER'"
            + " and r.child_id = u.r_object_id and r.parent_id = '%s' and r.description = '%s' order by 1";
    /**
     * Counts the document relation of a tracker with label 'all' and a description that equals the
     * tracker status.
     */
    static final String DOCUMENT = "select count(*) from dm_relation where relation_name = 'D2_DIST_TRACKER_DOCUMENT' and parent_id = '%s'"
            + " and child_id = '%s' and child_label = 'all' and description = '%s'";

    @Test
    void distributionRecipients() throws Throwable {
        IDfSysObject report = doc("Report", "", "");
        ID2cDistributionTracker tracker = tracker(report);
        String id = tracker.getObjectId().getId();
        run("D2DISTCreateRecipientsRelationMethod", "-id", id);
        // Reread through getObject so the tracker shows what the method saved.
        tracker = (ID2cDistributionTracker) admin.getObject(tracker.getObjectId());
        List<String> recipients = new ArrayList<>();
        for (XmlNode r : tracker.getXmlContent().getFirstXmlNode("recipients").getChildNodes())
            recipients.add(r.getAttribute("name") + ":" + r.getAttribute("type") + ":" + r.hasAttribute("userId") + r.hasAttribute("relationId"));
        // Expected recipients: the unknown name is marked NotExist with no userId or relationId,
        // and the group is expanded into its members as userfromgroup entries.
        assertEquals("[jdoe:user:truetrue, reviewers:group:truetrue, ghost:NotExist:falsefalse, alice:userfromgroup:truetrue, bob:userfromgroup:truetrue]",
                recipients.toString());
        assertEquals("[alice, bob, jdoe]", strings(String.format(USERS, id, "0")).toString());
        // Four user relations in all, of which the three users carry description "0".
        assertEquals("4", dql("select count(*) from dm_relation where relation_name = 'D2_DIST_TRACKER_USER' and parent_id = '" + id + "'"));
        assertEquals("1", dql(String.format(DOCUMENT, id, report.getChronicleId(), "10")));
        assertEquals("10", tracker.getStatus());
    }

    @Test
    void startDistribution() throws Throwable {
        // Clears mails left by other tests, so the count below covers only this run.
        greenMail.purgeEmailFromAllMailboxes();
        IDfSysObject report = doc("Report", "", "");
        content(report);
        String id = tracker(report).getObjectId().getId();
        run("D2DISTStartDistributionMethod", "-id", id, "-caller_login", "jsmith");
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Two mails: alice and jdoe; bob has no address and ghost is no user.
        assertEquals(2, mails.length);
        assertEquals("Please read Report", mails[0].getSubject());
        String whole = GreenMailUtil.getWholeMessage(mails[0]);
        // (?s) lets .* cross line breaks; the body text must come before an attachment named
        // report.txt followed by the text type.
        assertTrue(whole.matches("(?s).*See attached\\..*filename=report\\.txt\\s+text\\s.*"), whole);
        List<String> to = new ArrayList<>();
        for (MimeMessage m : mails) to.add(m.getAllRecipients()[0].toString());
        assertEquals("[alice@localhost, jdoe@localhost]", to.stream().sorted().toList().toString());
        assertEquals("[alice, bob, jdoe]", strings(String.format(USERS, id, "1")).toString());
        assertEquals("1", dql(String.format(DOCUMENT, id, report.getChronicleId(), "11")));
        assertEquals("11", ((ID2cDistributionTracker) admin.getObject(new DfId(id))).getStatus());
        // One launch audit and three sendmail audits are expected, although only two mails arrive.
        assertEquals("1 3", audits(report, "d2_distribution_launch") + " " + audits(report, "d2_distribution_sendmail"));
        // Starting the same tracker again must send no more mail.
        run("D2DISTStartDistributionMethod", "-id", id, "-caller_login", "jsmith");
        assertEquals(2, greenMail.getReceivedMessages().length);

        IDfSysObject memo = doc("Memo", "Plan", "Draft");
        String memoTracker = tracker(memo).getObjectId().getId();
        // The Distributed state's manageDistribution action starts the memo's tracker: two more
        // mails, and that tracker reaches status 11.
        assertTrue(new D2LifecycleManager(memo).applyByMethod(memo, "Distributed", "distribute", null, null).isSuccess());
        assertEquals(4, greenMail.getReceivedMessages().length);
        assertEquals("11", ((ID2cDistributionTracker) admin.getObject(new DfId(memoTracker))).getStatus());
    }

    @Test
    void startDistributionUnlocksWhenItFails() throws Throwable {
        ID2cDistributionTracker tracker = tracker(doc("Notice", "", ""));
        // The config name is changed without saving and the tracker is locked, before the runner
        // is started on it.
        tracker.setString("config_name", "Removed");
        tracker.lockForUpdate();
        assertThrows(Exception.class, () -> run("D2DISTStartDistributionMethod", "-id", tracker.getObjectId().getId(), "-caller_login", "jsmith"));
        // Expected: the method fails and the stored status stays 10.
        assertEquals("10", ((ID2cDistributionTracker) admin.getObject(tracker.getObjectId())).getStatus());
    }

    static List<String> strings(String statement) throws Exception {
        List<String> values = new ArrayList<>();
        // Reads the first column of each row by its attribute name, then closes the collection.
        IDfCollection c = DqlRunner.runStatement(admin, statement);
        while (c.next()) values.add(c.getString(c.getAttr(0).getName()));
        c.close();
        return values;
    }

    static String versions(IDfSysObject doc) throws Exception {
        List<String> labels = new ArrayList<>();
        // (all) includes non-current versions; rows follow r_object_id order, and only the first
        // version label of each is kept, so three versions give a value like "1.0,1.1,2.0".
        IDfCollection c = DqlRunner.runStatement(admin, "select r_object_id, r_version_label from dm_document (all) where i_chronicle_id = '"
                + doc.getChronicleId() + "' order by r_object_id");
        while (c.next()) labels.add(c.getRepeatingString("r_version_label", 0));
        c.close();
        return String.join(",", labels);
    }
}
