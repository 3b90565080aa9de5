/*
 * Tests the mail configs and the mailing, subscription, digest and event-mail methods against a
 * fresh repository, with an in-process GreenMail SMTP server receiving every mail. The tests run
 * in @Order order and build on one another: doc1 and doc2 come from setUp, test 3 leaves
 * subscriptions and queue rows that test 4 sends, and test 4 passes docY to test 5 through a
 * static field. Methods run through D2Method.main with the owner's login ticket, or through
 * D2EventSenderMailMethod.main directly. Mails are checked against a count taken before each run
 * and matched by their first recipient.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.mailattachment.D2MailAttachmentConfig;
import com.emc.d2.api.config.mailattachment.ID2MailAttachmentConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.mailing.D2MailingConfig;
import com.emc.d2.api.config.modules.mailing.ID2MailingConfig;
import com.emc.d2.api.config.modules.subscription.D2SubscriptionConfig;
import com.emc.d2.api.config.modules.subscription.D2cSubscription;
import com.emc.d2.api.config.modules.subscription.ID2SubscriptionConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order is required: later tests rely on the subscriptions, queue rows and docY that earlier
 * ones leave behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailMethodsJobsTest {
    private static GreenMail greenMail;
    private static int port;
    private static IDfSession s;
    private static IDfSysObject doc1, doc2;

    @BeforeAll
    static void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the OS choose a free port; the socket is closed before GreenMail binds
            // it.
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        // Adds "fr" to the repository locales, so French subject and body variants can be chosen
        // for French-speaking users.
        TestRepository.dql(s, "update dm_docbase_config objects append dd_locales = 'fr'");
        // Each user gets the address <name>@test.local and password "pw", which login() uses.
        for (String u : new String[] {"alice", "bob", "carol", "dave"})
            TestRepository.dql(s, "create dm_user object set user_name = '" + u + "', set user_login_name = '" + u
                + "', set user_address = '" + u + "@test.local', set user_password = 'pw'");
        // readers (bob, carol) limits the subscription document set; reviewers (dave) is a group
        // recipient of the mailing config.
        TestRepository.dql(s, "create dm_group object set group_name = 'readers', append users_names = 'bob', append users_names = 'carol'");
        TestRepository.dql(s, "create dm_group object set group_name = 'reviewers', append users_names = 'dave'");

        ID2MailConfig cfg = D2MailConfig.getInstance(s);
        cfg.setString("push_host", "127.0.0.1");
        cfg.setString("push_port", String.valueOf(port));
        cfg.setPushPassword("secret");
        cfg.setString("from_address", "d2@test.local");
        cfg.setString("pop_host", "mail.test");
        cfg.setString("pop_accept_login", "accept");
        cfg.setXmlContent("<mail><notification event=\"dm_startedworkitem\" subject_en=\"Task\" subject_fr=\"Tache\"/>"
            + "<notification event=\"d2_workflow_not_finished\" subject_en=\"Late\"/></mail>");
        cfg.save();

        // Both documents have subject "mail me", so the ToMail set matches them; only doc1's title
        // starts with "watch".
        doc1 = doc("doc1", "mail me", "watch 1");
        doc2 = doc("doc2", "mail me", "other");
    }

    @AfterAll
    static void tearDown() {
        greenMail.stop();
    }

    /**
     * Creates a document whose author alice is an attribute recipient, with a text primary file
     * and a pdf rendition, which become the two attachments checked in test 2.
     */
    static IDfSysObject doc(String name, String subject, String title) throws Exception {
        IDfSysObject d = (IDfSysObject) s.newObject("dm_document");
        d.setObjectName(name);
        d.setSubject(subject);
        d.setTitle(title);
        d.appendString("authors", "alice");
        File f = File.createTempFile(name, ".txt");
        Files.writeString(f.toPath(), "text of " + name);
        d.setContentType("crtext");
        d.setFile(f.getPath());
        d.link("/Temp");
        d.save();
        File pdf = File.createTempFile(name, ".pdf");
        Files.writeString(pdf.toPath(), "%PDF " + name);
        d.addRendition(pdf.getPath(), "pdf");
        return d;
    }

    static IDfSession login(String user) throws Exception {
        IDfSession session = TestRepository.login(s.getDocbaseName(), user, "pw");
        D2Session.initTBO(session);
        return session;
    }

    /**
     * Creates a document set with the where clause and optional group list, then gets or creates
     * the switch of the given config type and ticks each set/config pair on it.
     */
    static void documentSet(String name, String where, List<String> groups, String type, String... configs) throws Exception {
        ID2DocumentSet set = D2DocumentSet.newObject(s, name);
        set.setDqlFrom(List.of("dm_document"));
        set.setDqlWhere(where);
        if (groups != null)
            set.setGroupNames(groups);
        set.save();
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, type, true);
        for (String c : configs)
            sw.check(name, c);
        sw.save();
    }

    static void runMethod(Class<?> method, String... args) throws Throwable {
        // The owner's login ticket serves as the password, followed by the caller's method
        // arguments.
        List<String> line = new ArrayList<>(List.of("-class_name", method.getName(), "-docbase_name", s.getDocbaseName(),
            "-user_name", TestRepository.OWNER, "-password", s.getLoginTicket()));
        line.addAll(Arrays.asList(args));
        D2Method.main(line.toArray(new String[0]));
    }

    /**
     * Matches only the first recipient of each mail, by substring, so "bob@" selects bob's mails.
     */
    static List<String> subjectsTo(String address) throws Exception {
        List<String> result = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages())
            if (m.getAllRecipients()[0].toString().contains(address))
                result.add(m.getSubject());
        return result;
    }

    /**
     * Last received mail whose first recipient contains the address, or null when none does.
     */
    static MimeMessage lastTo(String address) throws Exception {
        MimeMessage result = null;
        for (MimeMessage m : greenMail.getReceivedMessages())
            if (m.getAllRecipients()[0].toString().contains(address))
                result = m;
        return result;
    }

    static int count(String dql) throws Exception {
        return Integer.parseInt(TestRepository.dql(s, dql));
    }

    @Test
    @Order(1)
    void mailConfigIsSavedAndRead() throws Exception {
        ID2MailConfig cfg = D2MailConfig.getInstance(s);
        assertEquals(1, count("select count(*) from d2_mail_config where folder('/System/D2/Mails')"));
        // The config is expected to carry the config security ACL from the options cache.
        assertEquals(D2OptionsCache.getCachedValues(s).getConfigSecurityACL(s, false).getObjectName(), ((IDfSysObject) cfg).getACLName());
        // The stored push password differs from "secret", while the getter returns it in clear.
        assertNotEquals("secret", TestRepository.dql(s, "select push_password from d2_mail_config"));
        assertEquals("secret", ((D2MailConfig) cfg).getPushPassword());
        assertEquals("accept@mail.test", cfg.getAddressForAccept());
        assertEquals(List.of("dm_startedworkitem", "d2_workflow_not_finished"), cfg.getEventNotificationsType());
        assertEquals("Task", cfg.getSubjectForEventNotification("dm_startedworkitem", Locale.ENGLISH));
        // Quoted reply lines starting with ">" are dropped, so "Yes\r\n> old\r\n" gives "Yes".
        assertEquals("Yes", D2MailConfig.getLastAnswer(s, "Yes\r\n> old\r\n"));
        assertEquals(String.valueOf(port), cfg.getMailSender().getSession().getProperty("mail.smtp.port"));
        // A port that is not a number is expected to fall back to 25; revert then drops this
        // unsaved change so later tests keep the real port.
        cfg.setString("push_port", "abc");
        assertEquals("25", cfg.getMailSender().getSession().getProperty("mail.smtp.port"));
        ((IDfSysObject) cfg).revert();

        // The attachment config is expected to exist as one instance with defaults: keep the
        // primary file, rendition format "d2mail".
        ID2MailAttachmentConfig attachments = D2MailAttachmentConfig.getInstance(s);
        assertTrue(attachments.keepPrimaryFile());
        assertEquals("d2mail", attachments.getRenditionFormat());
        assertEquals(1, count("select count(*) from d2_mail_attachment_config"));
    }

    @Test
    @Order(2)
    void mailingMethodMailsEachMatchingDocumentOnce() throws Throwable {
        // doc3's subject "keep" puts it outside the ToMail set, so it gets no mail and no audit
        // row.
        IDfSysObject doc3 = doc("doc3", "keep", "other");
        IDfSession bob = login("bob");
        ID2cPreferences pref = D2cPreferences.getInstance(bob);
        // bob's French preference makes his mails use only the French subject.
        pref.setDefaultLanguage("fr");
        ((IDfPersistentObject) pref).save();
        ID2MailingConfig mailing = D2MailingConfig.newObject(s, "MailCfg");
        // Recipients: an address (carol), a bad address (bad@), a user (bob), a group (reviewers,
        // so dave) and the authors attribute (alice). Two documents times four reachable
        // recipients gives the eight mails expected below; bad@ adds none.
        mailing.setXmlContent("<mailing><list-subject><subject_en>New $value(object_name)</subject_en>"
            + "<subject_fr>Nouveau $value(object_name)</subject_fr></list-subject>"
            + "<list-object><object_en>See $value(object_name)</object_en><object_fr>Voir $value(object_name)</object_fr></list-object>"
            + "<list-recipient><recipient type=\"address\">carol@test.local</recipient><recipient type=\"address\">bad@</recipient>"
            + "<recipient type=\"user\">bob</recipient><recipient type=\"group\">reviewers</recipient>"
            + "<recipient type=\"attribute\">authors</recipient></list-recipient>"
            + "<add_attachment>true</add_attachment><rendition_formats><format>pdf</format></rendition_formats></mailing>");
        ((IDfPersistentObject) mailing).save();
        documentSet("ToMail", "subject = 'mail me'", null, "d2_mailing_config", "MailCfg");

        int before = greenMail.getReceivedMessages().length;
        runMethod(D2MailingMethod.class, "-clean", "false");
        // Waits for eight mails, then sleeps briefly so that a ninth, if sent, would show in the
        // exact count.
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 8));
        Thread.sleep(300);
        assertEquals(before + 8, greenMail.getReceivedMessages().length);
        // An address recipient gets the English and French subjects joined by " - ", while bob
        // gets only the French one.
        assertEquals(new TreeSet<>(List.of("New doc1 - Nouveau doc1", "New doc2 - Nouveau doc2")), new TreeSet<>(subjectsTo("carol@")));
        assertEquals(new TreeSet<>(List.of("Nouveau doc1", "Nouveau doc2")), new TreeSet<>(subjectsTo("bob@")));
        assertEquals(2, subjectsTo("dave@").size());
        assertEquals(2, subjectsTo("alice@").size());
        Multipart parts = (Multipart) lastTo("carol@").getContent();
        List<String> names = new ArrayList<>();
        // Part 0 is the body; the parts after it are the attachments.
        for (int i = 1; i < parts.getCount(); i++)
            names.add(parts.getBodyPart(i).getFileName());
        // "New " is four characters, so characters 4 to 8 of "New doc1 - Nouveau doc1" give
        // "doc1".
        String name = lastTo("carol@").getSubject().substring(4, 8);
        assertEquals(new TreeSet<>(List.of(name + ".txt", name + ".pdf")), new TreeSet<>(names));
        // One audit row per mailed document.
        assertEquals(2, count("select count(*) from d2c_mailing_audit"));
        assertEquals(0, count("select count(*) from d2c_mailing_audit where audited_id = '" + doc3.getObjectId() + "'"));

        // A second run must send nothing: the audit rows mark doc1 and doc2 as already mailed.
        runMethod(D2MailingMethod.class, "-clean", "false");
        Thread.sleep(1000);
        assertEquals(before + 8, greenMail.getReceivedMessages().length);

        IDfSysObject doc4 = doc("doc4", "mail me", "other");
        // doc4 alone is new, so four more mails bring the total to before + 12.
        runMethod(D2MailingMethod.class, "-clean", "false");
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 12));
        doc4.destroy();
        // Without -clean false, the run is expected to drop doc4's audit row once doc4 is
        // destroyed, leaving two.
        runMethod(D2MailingMethod.class);
        assertEquals(2, count("select count(*) from d2c_mailing_audit"));
    }

    static void subscriptionConfig(String name, boolean deferred, List<String> events, List<String> qualifications, String subject, String object) throws Exception {
        ID2SubscriptionConfig cfg = D2SubscriptionConfig.newObject(s, name);
        cfg.setEventNames(events);
        cfg.setQualifications(qualifications);
        cfg.setDeferred(deferred);
        // The same subject and body text are used for English and French.
        cfg.setXmlContent("<subscription><list-subject><subject_en>" + subject + "</subject_en><subject_fr>" + subject
            + "</subject_fr></list-subject><list-object><object_en>" + object + "</object_en><object_fr>" + object
            + "</object_fr></list-object></subscription>");
        ((IDfPersistentObject) cfg).save();
    }

    static IDfSysObject as(IDfSession session, IDfSysObject doc) throws Exception {
        // Reopens the document in another user's session, so subscriptions and audits are made as
        // that user.
        return (IDfSysObject) session.getObject(doc.getObjectId());
    }

    @Test
    @Order(3)
    void subscribersGetQueuedEvents() throws Exception {
        // DocChanged covers property saves and destroys; its qualification list includes title
        // like 'watch%', which doc1's title "watch 1" matches.
        subscriptionConfig("DocChanged", false, List.of("d2_properties_save", "d2_destroy"), List.of("title like 'watch%'", ""),
            "Changed $value(object_name)", "By $USER");
        // A deferred config whose body uses $foreachdoc with escaped HTML, so one digest mail
        // lists every queued document as an <li>.
        subscriptionConfig("Digest", true, List.of("d2_properties_save"), List.of(""), "Digest",
            "&lt;ul&gt;$foreachdoc{&lt;li&gt;$value(object_name)&lt;/li&gt;}&lt;/ul&gt;");
        // Only readers members may use these configs; alice is not one, so her list for doc1 is
        // empty.
        documentSet("Readers", "", List.of("readers"), "d2_subscription_config", "DocChanged", "Digest");
        IDfSession bob = login("bob"), carol = login("carol"), alice = login("alice");
        IDfPersistentObject first = (IDfPersistentObject) D2cSubscription.subscribe("DocChanged", as(bob, doc1));
        // Subscribing twice to the same config and document returns the same subscription object.
        assertEquals(first.getObjectId(), ((IDfPersistentObject) D2cSubscription.subscribe("DocChanged", as(bob, doc1))).getObjectId());
        D2cSubscription.subscribe("DocChanged", as(carol, doc1));
        // The subscription points at the chronicle id, not the object id.
        assertEquals(doc1.getChronicleId().getId(), TestRepository.dql(s, "select for_object_id from d2c_subscription where user_name = 'bob'"));
        assertEquals(new TreeSet<>(List.of("bob", "carol")), new TreeSet<>(D2cSubscription.getSubscriptionList(s, null, doc1, true).getUserNames("DocChanged")));
        assertTrue(D2SubscriptionConfig.getList(bob, "bob", doc1).contains("DocChanged"));
        assertEquals(List.of(), D2SubscriptionConfig.getList(alice, "alice", doc1));

        // Subscribing and then unsubscribing leaves only bob's and carol's doc1 subscriptions.
        D2cSubscription.subscribe("DocChanged", as(carol, doc2));
        D2cSubscription.unsubscribe("DocChanged", as(carol, doc2));
        assertEquals(2, count("select count(*) from d2c_subscription"));

        // An audited property save by alice queues doc1 for its subscribers, with sent_by alice;
        // doc2 has no subscriber here and gets no queue row.
        D2AuditConfig.apply(as(alice, doc1), "d2_properties_save", null, null, null, null, null);
        D2AuditConfig.apply(as(alice, doc2), "d2_properties_save", null, null, null, null, null);
        assertEquals(1, count("select count(*) from d2c_subscription_queue where item_id = '" + doc1.getObjectId() + "' and sent_by = 'alice'"));
        assertEquals(0, count("select count(*) from d2c_subscription_queue where item_id = '" + doc2.getObjectId() + "'"));
    }

    static IDfSysObject docY;

    @Test
    @Order(4)
    void subscriptionMethodMailsSubscribersAndAuditsDigests() throws Throwable {
        IDfSession bob = login("bob"), carol = login("carol"), alice = login("alice");
        D2cSubscription.subscribe("DocChanged", as(alice, doc1));
        // A subscription given a session and no document; the config "Gone" does not exist and the
        // method is expected to delete carol's subscription to it.
        D2cSubscription.subscribe("Digest", bob);
        D2cSubscription.subscribe("Gone", carol);
        IDfSysObject docX = doc("docX", "x", "x");
        docY = doc("docY", "y", "y");
        for (IDfSysObject d : new IDfSysObject[] {doc2, docX, docY})
            D2AuditConfig.apply(as(alice, d), "d2_properties_save", null, null, null, null, null);
        // Four queue rows: doc1 from test 3, plus doc2, docX and docY from this loop.
        assertEquals(4, count("select count(*) from d2c_subscription_queue"));
        // docX is destroyed before the run, so the digest audit below holds three documents, not
        // four.
        docX.destroy();

        int before = greenMail.getReceivedMessages().length;
        runMethod(D2SubscriptionMethod.class);
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 2));
        assertEquals(0, count("select count(*) from d2c_subscription where subscription_config = 'Gone'"));
        Thread.sleep(300);
        assertEquals(before + 2, greenMail.getReceivedMessages().length);
        assertEquals("Changed doc1", lastTo("bob@").getSubject());
        // Only bob and carol get a mail. bob's French preference gives one subject; carol gets the
        // English and French forms joined.
        assertEquals("Changed doc1 - Changed doc1", lastTo("carol@").getSubject());
        assertEquals(0, count("select count(*) from d2c_subscription_queue"));
        // The deferred digest is not mailed here: three audit rows for bob (doc1, doc2, docY) wait
        // for the digest method.
        assertEquals(3, count("select count(*) from d2c_subscription_audit where user_to = 'bob' and subscription_config = 'Digest'"));
        assertEquals(1, count("select count(*) from d2c_subscription_audit where doc_id = '" + doc2.getObjectId() + "' and any attr_value = 'doc2'"));
    }

    @Test
    @Order(5)
    void digestMethodMailsOneListPerSubscriber() throws Throwable {
        // docY is destroyed after its audit row exists; the digest must leave it out.
        docY.destroy();
        int before = greenMail.getReceivedMessages().length;
        runMethod(D2SubscriptionSendMailMethod.class, "-subscription", "Digest");
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 1));
        MimeMessage mail = lastTo("bob@");
        assertEquals("Digest", mail.getSubject());
        String body = String.valueOf(((Multipart) mail.getContent()).getBodyPart(0).getContent());
        assertTrue(body.contains("<li>doc1</li>") && body.contains("<li>doc2</li>") && !body.contains("docY"), body);
        // Sending the digest is expected to empty the audit table.
        assertEquals(0, count("select count(*) from d2c_subscription_audit"));
    }

    /**
     * An activity with no performer gets only an input port; one with a performer also gets an
     * output port. Each port carries the same package definition, and "INPUT:In" splits into port
     * type "INPUT" and name "In".
     */
    static IDfPersistentObject activity(String name, int exec, String performer) throws Exception {
        IDfPersistentObject a = s.newObject("dm_activity");
        a.setString("object_name", name);
        a.setInt("exec_type", exec);
        if (performer != null)
            a.appendString("performer_name", performer);
        for (String p : performer == null ? new String[] {"INPUT:In"} : new String[] {"INPUT:In", "OUTPUT:Out"}) {
            a.appendString("r_port_name", p.substring(p.indexOf(':') + 1));
            a.appendString("r_port_type", p.substring(0, p.indexOf(':')));
            a.appendString("r_package_name", "pkg");
            a.appendString("r_package_type", "dm_document");
            a.appendString("r_package_label", "CURRENT");
        }
        a.save();
        return a;
    }

    /** A started-ready tracker of a process "<activity> (start, performer) -> End" with doc1 and config <activity>. */
    static ID2cWorkflowTracker tracker(String name, String activity, String performer, String options) throws Exception {
        // The config is named after the activity and bound to the "<activity>Proc" process; its
        // task subject gives "Review doc1" for activity Review, and options is appended as extra
        // XML attributes.
        D2WorkflowConfig wfc = (D2WorkflowConfig) s.newObject("d2_workflow_config");
        wfc.setObjectName(activity);
        wfc.setString("associated_dm_process", activity + "Proc");
        wfc.setXmlContent("<config><workflow/><activity-list><activity value=\"" + activity + "\" task_subject_en=\"" + activity
            + " $value(object_name)\"" + options + "/></activity-list></config>");
        wfc.save();
        IDfPersistentObject first = activity(activity, 0, performer), end = activity(activity + "End", 1, null);
        IDfProcess process = (IDfProcess) s.newObject("dm_process");
        process.setObjectName(activity + "Proc");
        process.appendString("r_act_name", activity);
        process.appendId("r_act_def_id", first.getObjectId());
        process.appendInt("r_act_type", 1);
        process.appendString("r_act_name", activity + "End");
        process.appendId("r_act_def_id", end.getObjectId());
        process.appendInt("r_act_type", 2);
        // One link from the first activity's Out port to the end activity's In port.
        for (String[] l : new String[][] {{"r_link_name", "link"}, {"r_link_src_act", activity}, {"r_link_src_port", "Out"},
            {"r_link_dest_act", activity + "End"}, {"r_link_dest_port", "In"}})
            process.appendString(l[0], l[1]);
        process.save();
        // The tracker is returned unsaved, so callers can set aliases before saving it.
        ID2cWorkflowTracker tracker = D2cWorkflowTracker.newObject(s, name);
        tracker.setWorkflowTemplate(process);
        tracker.setWorkflowConfigName(activity);
        tracker.addAttachment(doc1, "CURRENT", true);
        return tracker;
    }

    static void eventMail(String... args) throws Exception {
        // No -class_name or password here, since the sender method's own main is called.
        List<String> line = new ArrayList<>(List.of("-docbase_name", s.getDocbaseName(), "-user_name", TestRepository.OWNER));
        line.addAll(Arrays.asList(args));
        D2EventSenderMailMethod.main(line.toArray(new String[0]));
    }

    @Test
    @Order(6)
    void eventMailsForTasksBulkFilesAndOtherEvents() throws Exception {
        ID2MailConfig cfg = D2MailConfig.getInstance(s);
        // Replaces the notification template so the subject holds the task subject and the
        // document name.
        cfg.setXmlContent("<mail><notification event=\"dm_startedworkitem\" subject_en=\"Task $value(task.subject) on $value(document.object_name)\"/></mail>");
        cfg.save();
        ID2cWorkflowTracker tracker = tracker("wf1", "Review", "dave", "");
        tracker.save();

        int before = greenMail.getReceivedMessages().length;
        tracker.startWorkflow(TestRepository.OWNER);
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 1));
        // The task subject "Review doc1" fills the template, giving "Task Review doc1 on doc1".
        assertEquals("Task Review doc1 on doc1", lastTo("dave@").getSubject());
        assertEquals(1, count("select count(*) from dm_audittrail where event_name = 'd2_workflow_sent_task' and audited_obj_id = '"
            + ((IDfPersistentObject) tracker).getObjectId() + "'"));
        // Only the first letter is compared, upper-cased, so a boolean printed as "T" or "true"
        // passes.
        assertEquals("T", TestRepository.dql(s, "select read_flag from dmi_queue_item where name = 'dave'").substring(0, 1).toUpperCase());

        File bulk = File.createTempFile("bulk", ".txt");
        // Each line is "name|address"; the line with an address of "bad" is expected to give no
        // mail.
        Files.writeString(bulk.toPath(), "x|carol@test.local\ny|bad\n");
        eventMail("-event_name", "dm_startedworkitem", "-package_id", doc2.getObjectId().getId(), "-bulk_mail_file", bulk.getPath());
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 2));
        // No task stands behind this event, so the task subject expands to nothing and leaves two
        // spaces.
        assertEquals("Task  on doc2", lastTo("carol@").getSubject());
        // The bulk file is expected to be deleted after use.
        assertFalse(bulk.exists());

        // an event without a D2 mail goes to the server's dm_event_sender: a plain mail through the smtp_server given
        eventMail("-event_name", "dm_other", "-package_id", doc2.getObjectId().getId(), "-recipient_name", "carol", "-message_text", "see doc2",
            "-smtp_server", "127.0.0.1:" + port);
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 3));
        assertEquals("dm_other - doc2", lastTo("carol@test.local").getSubject());
        assertEquals("see doc2", String.valueOf(lastTo("carol@").getContent()).trim());

        // a pseudo task: the mail of its master task makes one task per user of the alias, each mailed in turn
        ID2cWorkflowTracker pseudo = tracker("wf2", "Check", "%checkers", " is_pseudo_task=\"true\" alias_name=\"checkers\"");
        // The alias checkers resolves to carol alone, so exactly one pseudo task and one mail for
        // her are expected.
        pseudo.updateTrackerAlias("checkers", "carol");
        pseudo.save();
        pseudo.startWorkflow(TestRepository.OWNER);
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 4));
        assertEquals("Task Check doc1 on doc1", lastTo("carol@").getSubject());
        assertEquals(1, count("select count(*) from dmi_queue_item where task_name = 'Check' and name = 'carol'"));
    }
}
