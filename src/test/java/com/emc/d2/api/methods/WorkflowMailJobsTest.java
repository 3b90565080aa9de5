/*
 * Runs the workflow mail jobs end to end against a local GreenMail SMTP/POP3 server and a test
 * repository. setUp points the mail config at that server, stores a workflow config whose
 * "External review" activity is a mail task, and starts three trackers. The ordered tests then
 * send task mails, feed replies into the two POP3 mailboxes, run the receive job, clean POP
 * history, and finally send answers to a stopped workflow and to another repository. All tests
 * share static state (session, trackers, GreenMail inbox and mailboxes), so each relies on
 * workitems, history rows and leftover mails from the tests before it. Each job is run through
 * D2Method.main with a repository-method style argument line.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfTime;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.ID2cWorkflowPopHistory;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.DiagramJobsTest;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Mail tasks of workflows: task mails out, POP3 replies in, POP history cleaning. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkflowMailJobsTest {
    /**
     * Each address is both a GreenMail user and the config's accept or reject address, so a reply
     * lands in one of two separate POP3 mailboxes depending on which address it is sent to.
     */
    static final String ACCEPT = "accept@test.local", REJECT = "reject@test.local";
    static GreenMail greenMail;
    /**
     * Picked once in setUp and shared by GreenMail, the mail config and reply(), so all three talk
     * to the same local servers.
     */
    static int smtp, pop;
    static IDfSession s;
    static IDfSysObject doc1;
    /**
     * t1 has one external address plus an extra attachment and notes, t2 has two external
     * addresses, and t3's process uses a literal performer instead of the alias.
     */
    static ID2cWorkflowTracker t1, t2, t3;

    /**
     * Binding to port 0 lets the OS choose a free port; the socket is closed by try-with-resources
     * before the number is returned, so GreenMail can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        smtp = freePort();
        pop = freePort();
        // Both servers listen only on loopback, matching the push_host and pop_host values written
        // to the config below.
        greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(pop, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
        greenMail.start();
        // The login given here must match pop_accept_login / pop_reject_login, because the receive
        // job and MailReceiver log in with these names.
        greenMail.setUser(ACCEPT, "accept", "pw");
        greenMail.setUser(REJECT, "reject", "pw");
        s = TestRepository.newRepository();
        D2Session.initTBO(s);

        // push_* is the SMTP server used for outgoing task mails, pop_* the mailboxes read for
        // replies; admin_address receives the report checked in the clean test, and
        // sendback_mail_error makes the receive job mail errors back to senders.
        D2MailConfig cfg = (D2MailConfig) D2MailConfig.getInstance(s);
        cfg.setString("push_host", "127.0.0.1");
        cfg.setString("push_port", String.valueOf(smtp));
        cfg.setString("from_address", "d2@test.local");
        cfg.setString("pop_host", "127.0.0.1");
        cfg.setString("pop_port", String.valueOf(pop));
        cfg.setString("accept_address", ACCEPT);
        cfg.setString("reject_address", REJECT);
        cfg.setString("pop_accept_login", "accept");
        cfg.setPopAcceptPassword("pw");
        cfg.setString("pop_reject_login", "reject");
        cfg.setPopRejectPassword("pw");
        cfg.setString("admin_address", "admin@test.local");
        cfg.setMailHistory(true);
        cfg.setBoolean("sendback_mail_error", true);
        cfg.save();

        // Trackers refer to this config by the name ExtCfg in start(). The activity attributes ask
        // for the native content, the pdf rendition, notes and the workflow scheme as attachments,
        // which yields the five file names asserted in the first test; $value(object_name) becomes
        // "Review doc1" and the address placeholders become ACCEPT and REJECT.
        D2WorkflowConfig wcfg = (D2WorkflowConfig) s.newObject("d2_workflow_config");
        wcfg.setObjectName("ExtCfg");
        wcfg.setString("associated_dm_process", "ExtProc");
        wcfg.setXmlContent("<config><workflow/><activity-list><activity value=\"External review\" is_mail_task=\"true\" alias_name=\"external\""
            + " add_native_format=\"true\" add_format_list=\"pdf\" add_notes=\"true\" add_workflow_scheme=\"true\""
            + " task_subject_en=\"Review $value(object_name)\" task_instructions_en=\"Reply to $ACCEPT_ADDRESS or $REJECT_ADDRESS\""
            + " checkin_option=\"silent_checkin_same\" mail_task_add_note=\"true\"/></activity-list></config>");
        wcfg.save();

        doc1 = doc("doc1");
        // Without this rendition, add_format_list="pdf" would have nothing to attach, and doc1.pdf
        // would be missing from the mail.
        doc1.addRendition(file("doc1", ".pdf", "%PDF doc1"), "pdf");
        IDfSysObject doc2 = doc("doc2");
        t1 = start("W1", DiagramJobsTest.process(s, "ExtProc", 0, "%external"), doc1, doc2, "x@partner.test");
        t2 = start("W2", DiagramJobsTest.process(s, "ExtProc2", 5, "%external"), doc1, null, "y@p.test", "z@p.test");
        // t3's performer is d2_mail_manager, not the %external alias, so the send job routes its
        // task back to Start instead of mailing it.
        t3 = start("W3", DiagramJobsTest.process(s, "ExtProc3", 0, "d2_mail_manager"), doc1, null, "x@partner.test");
    }

    @AfterAll
    static void tearDown() {
        greenMail.stop();
    }

    /**
     * Writes the text to a new temp file and returns its path; used for document content, the
     * rendition and reply attachments.
     */
    static String file(String name, String ext, String text) throws Exception {
        File f = File.createTempFile(name, ext);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /**
     * A saved crtext document linked to /Temp, whose content is "text of " followed by its name.
     */
    static IDfSysObject doc(String name) throws Exception {
        IDfSysObject d = (IDfSysObject) s.newObject("dm_document");
        d.setObjectName(name);
        d.setContentType("crtext");
        d.setFile(file(name, ".txt", "text of " + name));
        d.link("/Temp");
        d.save();
        return d;
    }

    /** A started workflow of the tracker, past its Start task, with the external alias. */
    static ID2cWorkflowTracker start(String name, IDfProcess process, IDfSysObject master, IDfSysObject attached, String... external) throws Exception {
        // The second attachment and both notes are added only when attached is not null, so only
        // t1 carries doc2 and two notes. A single address uses the String overload of
        // updateTrackerAlias, several use the list overload. Completing the Start workitem moves
        // the workflow to the mail task, so the send job finds an open item.
        ID2cWorkflowTracker t = D2cWorkflowTracker.newObject(s, name);
        t.setWorkflowTemplate(process);
        t.setWorkflowConfigName("ExtCfg");
        t.addAttachment(master, "CURRENT", true);
        if (attached != null) {
            t.addAttachment(attached, "CURRENT", false);
            t.addTrackerNote(new DfTime(), "alice", "first note");
            t.addTrackerNote(new DfTime(), "bob", "second note");
        }
        if (external.length == 1)
            t.updateTrackerAlias("external", external[0]);
        else
            t.updateTrackerAlias("external", Arrays.asList(external));
        t.save();
        t.startWorkflow("go");
        DiagramJobsTest.workitem(s, t.getWorkflow(), "Start").complete();
        return t;
    }

    /**
     * The fixed arguments log in as the repository owner with a login ticket in place of a
     * password; extra arguments such as -job_id are appended after them.
     */
    static void runMethod(Class<?> method, String... args) throws Throwable {
        List<String> line = new ArrayList<>(List.of("-class_name", method.getName(), "-docbase_name", s.getDocbaseName(),
            "-user_name", TestRepository.OWNER, "-password", s.getLoginTicket()));
        line.addAll(Arrays.asList(args));
        D2Method.main(line.toArray(new String[0]));
    }

    /**
     * Matches by substring on the first recipient only; messages with further recipients are
     * judged by the first one alone.
     */
    static List<MimeMessage> to(String address) throws Exception {
        List<MimeMessage> result = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages())
            if (m.getAllRecipients()[0].toString().contains(address))
                result.add(m);
        return result;
    }

    /**
     * Parses the single value returned by the DQL query, so the query must return one integer.
     */
    static int count(String dql) throws Exception {
        return Integer.parseInt(TestRepository.dql(s, dql));
    }

    /**
     * Finds the tracker's "External review" workitem for one performer; t2 has one such item per
     * address, named d2_mail_manager_0 and d2_mail_manager_1.
     */
    static IDfWorkitem reviewItem(ID2cWorkflowTracker t, String performer) throws Exception {
        return (IDfWorkitem) s.getObjectByQualification("dmi_workitem where r_workflow_id = '" + t.getWorkflow().getObjectId()
            + "' and r_performer_name = '" + performer + "' and r_act_def_id in (select r_object_id from dm_activity where object_name = 'External review')");
    }

    /**
     * The reference is workflow id, workitem id and activity id joined by "#"; the send job puts
     * it in the mail body and the receive job parses it back from the quoted reply.
     */
    static String reference(IDfWorkflow wf, IDfWorkitem wi) throws Exception {
        return wf.getObjectId() + "#" + wi.getObjectId() + "#" + wi.getActDefId();
    }

    @Test
    @Order(1)
    void sendTaskMailsMailsEachExternalPerformer() throws Throwable {
        runMethod(D2WFSendTaskMailMethod.class);
        // Three mails are expected: one for t1 and one each for t2's two addresses; t3 produces
        // none.
        assertTrue(greenMail.waitForIncomingEmail(10000, 3));
        for (String address : new String[] { "x@partner.test", "y@p.test", "z@p.test" })
            assertEquals(1, to(address).size(), address);
        IDfWorkitem wi = reviewItem(t1, "d2_mail_manager");
        String ref = reference(t1.getWorkflow(), wi);
        MimeMessage mail = to("x@partner.test").get(0);
        assertEquals("Review doc1", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        // The first part is itself a multipart whose first part holds the HTML body, hence the br
        // tags in the expected text.
        String body = String.valueOf(((Multipart) parts.getBodyPart(0).getContent()).getBodyPart(0).getContent());
        assertTrue(body.startsWith("Reply to " + ACCEPT + " or " + REJECT + "<br/><br/><br/>Reference: " + ref), body);
        List<String> names = new ArrayList<>();
        // Starting at index 1 skips the body part, leaving only attachment names.
        for (int i = 1; i < parts.getCount(); i++)
            names.add(parts.getBodyPart(i).getFileName());
        assertEquals(new TreeSet<>(List.of("doc1.txt", "doc1.pdf", "doc2.txt", "notes.xls", "workflow.html")), new TreeSet<>(names));
        Sheet notes = new HSSFWorkbook(part(parts, "notes.xls").getInputStream()).getSheet("Notes");
        assertEquals("Note", notes.getRow(0).getCell(2).getStringCellValue());
        // getLastRowNum is zero-based, so header row 0 plus two notes gives a last row of 2, equal
        // to the note count of 2.
        assertEquals(t1.getTrackerNoteCount(), notes.getLastRowNum());
        assertEquals("bob", notes.getRow(2).getCell(1).getStringCellValue());
        assertEquals("second note", notes.getRow(2).getCell(2).getStringCellValue());
        String html = new String(part(parts, "workflow.html").getInputStream().readAllBytes());
        assertTrue(html.contains(">Initiate<") && html.contains(">End<"), html);
        assertTrue(html.contains("fillcolor=\"#f79910\"") && html.contains("fillcolor=\"#ffe100\"") && html.contains("fillcolor=\"#99b9f2\""), html);
        assertTrue(html.contains("#ff0000"), html);

        XmlNode entry = ((D2cWorkflowTracker) s.getObject(t1.getObjectId())).getXmlEMail(ref);
        assertEquals("x@partner.test", entry.getStringAttribute("sent_address"));
        assertEquals(1, count("select count(*) from dm_audittrail where event_name = 'd2_workflow_sent_mail' and audited_obj_id = '" + t1.getObjectId() + "'"));
        // After mailing, the mailed items are in state 1, while t3's item is completed (state 2)
        // and routed to Start.
        assertEquals(1, ((IDfWorkitem) s.getObject(wi.getObjectId())).getRuntimeState());
        assertEquals(1, reviewItem(t2, "d2_mail_manager_1").getRuntimeState());

        // not an alias: the task goes back to Start
        IDfWorkitem w3 = reviewItem(t3, "d2_mail_manager");
        assertEquals(2, w3.getRuntimeState());
        assertEquals("Start", w3.getRepeatingString("r_output_act", 0));
        assertNotNull(DiagramJobsTest.workitem(s, t3.getWorkflow(), "Start"));

        // A second run must not mail the same tasks again, so the inbox still holds exactly three
        // messages.
        runMethod(D2WFSendTaskMailMethod.class);
        Thread.sleep(500);
        assertEquals(3, greenMail.getReceivedMessages().length);
    }

    @Test
    @Order(2)
    void receiveTaskMailsCompletesAnsweredTasks() throws Throwable {
        IDfWorkitem w1 = reviewItem(t1, "d2_mail_manager"), w2 = reviewItem(t2, "d2_mail_manager_0");
        String ref1 = reference(t1.getWorkflow(), w1);
        // One minute in the past, truncated to whole seconds so the value survives the second
        // precision of the Date header.
        Date date = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
        // The reply quotes the task text below the answer; "OK for me" is the last answer above
        // the quote, and the attachment carries new content for doc1.
        MimeMessage answer = reply("x@partner.test", ACCEPT, "OK for me\r\n\r\n> Reply to " + ACCEPT + "\r\n> Reference: " + ref1 + "\r\n", date,
            file("doc1", ".txt", "changed by x"));
        Transport.send(answer);
        Transport.send(reply("nobody@p.test", ACCEPT, "Hello\r\n", date, null));
        // The same answer is sent twice; the second copy is expected to stay in the mailbox,
        // marked as received in the POP history.
        Transport.send(answer);
        Transport.send(reply("y@p.test", REJECT, "Not ok\r\n> Reference: " + reference(t2.getWorkflow(), w2) + "\r\n", date, null));
        // an answer to z's task from another address
        Transport.send(reply("y@p.test", ACCEPT, "Ok\r\n> Reference: " + reference(t2.getWorkflow(), reviewItem(t2, "d2_mail_manager_1")) + "\r\n", date, null));
        // Eight messages: the three task mails plus these five replies.
        assertTrue(greenMail.waitForIncomingEmail(10000, 8));

        runMethod(D2WFReceiveTaskMailMethod.class);

        D2cWorkflowTracker tracker = (D2cWorkflowTracker) s.getObject(t1.getObjectId());
        XmlNode entry = tracker.getXmlEMail(ref1);
        assertEquals("accepted", entry.getStringAttribute("response_type"));
        assertEquals("OK for me", entry.getStringAttribute("response_message"));
        for (String event : new String[] { "d2_workflow_received_mail", "d2_workflow_forwarded_task" })
            assertEquals(1, count("select count(*) from dm_audittrail where event_name = '" + event + "' and audited_obj_id = '" + t1.getObjectId() + "'"), event);
        IDfSysObject doc = (IDfSysObject) s.getObject(doc1.getObjectId());
        assertEquals("OK for me", doc.getString("log_entry"));
        assertEquals("changed by x", Files.readString(new File(doc.getFile(null)).toPath()));
        w1 = (IDfWorkitem) s.getObject(w1.getObjectId());
        assertEquals(2, w1.getRuntimeState());
        assertEquals("Publish", w1.getRepeatingString("r_output_act", 0));
        // The forwarded task must have been dequeued by d2_mail_manager.
        assertEquals("d2_mail_manager", TestRepository.dql(s, "select dequeued_by from dmi_queue_item where r_object_id = '" + w1.getQueueItemId() + "'"));
        assertEquals(1, count("select count(*) from dmi_package where any r_note_text = 'OK for me' and r_workflow_id = '" + t1.getWorkflow().getObjectId() + "'"));
        assertEquals("OK for me", tracker.getTrackerNoteText(tracker.getTrackerNoteCount() - 1));
        assertTrue(tracker.getXmlContent().toString().contains("operation=\"forward\""));

        w2 = (IDfWorkitem) s.getObject(w2.getObjectId());
        assertEquals(2, w2.getRuntimeState());
        assertEquals("Start", w2.getRepeatingString("r_output_act", 0));
        assertEquals(1, count("select count(*) from dm_audittrail where event_name = 'd2_workflow_rejected_task' and audited_obj_id = '" + t2.getObjectId() + "'"));
        assertEquals(1, reviewItem(t2, "d2_mail_manager_1").getRuntimeState());

        // the mail without reference gets an error back; the second copy stays, flagged
        assertEquals(1, to("nobody@p.test").size());
        // Only the duplicate answer is left in the accept mailbox, and its reference still parses
        // back to ref1.
        com.emc.common.java.javamail.MailMessage[] left = new com.emc.common.java.javamail.MailReceiver("127.0.0.1", "accept", "pw", pop, false).getMessages();
        assertEquals(1, left.length);
        assertEquals(ref1, D2WFReceiveTaskMailMethod.getWorkflowID(left[0].getMessage()) + "#" + D2WFReceiveTaskMailMethod.getWorkItemID(left[0].getMessage())
            + "#" + D2WFReceiveTaskMailMethod.getActivityID(left[0].getMessage()));
        // The reject mailbox is emptied after the rejection is processed.
        assertEquals(0, new com.emc.common.java.javamail.MailReceiver("127.0.0.1", "reject", "pw", pop, false).getMessages().length);
        assertEquals("1", TestRepository.dql(s, "select count(*) from d2c_wf_pop_history where mail_already_received = true and work_item_id = '" + w1.getObjectId() + "'"));
    }

    /**
     * Creates a history row for the accept address whose sent date lies the given number of months
     * in the past.
     */
    static ID2cWorkflowPopHistory history(String uid, boolean received, int monthsAgo) throws Exception {
        ID2cWorkflowPopHistory h = (ID2cWorkflowPopHistory) s.newObject("d2c_wf_pop_history");
        h.setMailUID(uid);
        h.setMailAlreadyReceived(received);
        h.setMailSentDate(Date.from(ZonedDateTime.now().minusMonths(monthsAgo).toInstant()));
        h.setMailAddress(ACCEPT);
        h.save();
        return h;
    }

    @Test
    @Order(3)
    void cleanPopHistoryReportsAndDeletesOldRows() throws Throwable {
        // r1 is the UID recorded for the duplicate answer kept in the previous test.
        String r1 = TestRepository.dql(s, "select mail_uid from d2c_wf_pop_history where mail_already_received = true");
        int rows = count("select count(*) from d2c_wf_pop_history");
        // r2 is old and unreceived, r4 old and received; the first run deletes r2, keeps r4 (hence
        // rows + 1) and reports r1 but not r4.
        history("r2", false, 2);
        history("r4", true, 2);
        int before = greenMail.getReceivedMessages().length;
        runMethod(D2WFCleanPopHistoryMethod.class);
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 1));
        MimeMessage report = to("admin@test.local").get(0);
        assertEquals("Task mails removed from the mailbox", report.getSubject());
        String body = String.valueOf(report.getContent());
        assertTrue(body.startsWith("These answers to task mails were removed from the mailbox:"), body);
        assertTrue(body.contains(" : RE: Review doc1 (UID:" + r1 + ")") && !body.contains("r4"), body);
        assertEquals(0, count("select count(*) from d2c_wf_pop_history where mail_uid = 'r2'"));
        assertEquals(rows + 1, count("select count(*) from d2c_wf_pop_history"));

        // With an empty admin address, the second run must not send another report, as the admin
        // count checked at the end stays at 1.
        TestRepository.dql(s, "update d2_mail_config objects set admin_address = ''");
        // The job arguments ask for a one-month offset and a full purge; passing the job id makes
        // the method read them, after which r4 is gone and the count is back to rows.
        IDfSysObject job = (IDfSysObject) s.newObject("dm_job");
        job.setObjectName("purge");
        job.appendString("method_arguments", "-month_offset 1");
        job.appendString("method_arguments", "-full_purge true");
        job.save();
        runMethod(D2WFCleanPopHistoryMethod.class, "-job_id", job.getObjectId().getId());
        assertEquals(rows, count("select count(*) from d2c_wf_pop_history"));
        assertEquals(0, count("select count(*) from d2c_wf_pop_history where mail_uid = 'r4'"));
        Thread.sleep(500);
        assertEquals(1, to("admin@test.local").size());
    }

    @Test
    @Order(4)
    void receiveTaskMailsRefusesAnswersOfStoppedOrForeignWorkflows() throws Throwable {
        String ref1 = reference(t1.getWorkflow(), reviewItem(t1, "d2_mail_manager"));
        String ref2 = reference(t2.getWorkflow(), reviewItem(t2, "d2_mail_manager_1"));
        // Rewrites the six hex digits after each 4a, 4c or 4d prefix to the repository id plus
        // one, so the reference names objects of another repository.
        String foreign = ref1.replaceAll("(4[acd])[0-9a-f]{6}", "$1" + String.format("%06x", Integer.parseInt(s.getDocbaseId()) + 1));
        Date date = new Date(System.currentTimeMillis() / 1000 * 1000);
        int before = greenMail.getReceivedMessages().length;
        Transport.send(reply("x@partner.test", ACCEPT, "Again\r\n> Reference: " + ref1 + "\r\n", date, null));
        Transport.send(reply("x@partner.test", ACCEPT, "Elsewhere\r\n> Reference: " + foreign + "\r\n", date, null));
        Transport.send(reply("z@p.test", ACCEPT, "Paused?\r\n> Reference: " + ref2 + "\r\n", date, null));
        assertTrue(greenMail.waitForIncomingEmail(10000, before + 3));
        // Sets t2's workflow runtime state to 3 right before the receive job runs, so the job sees
        // it already changed.
        TestRepository.dql(s, "update dm_workflow objects set r_runtime_state = 3 where r_object_id = '" + t2.getWorkflow().getObjectId() + "'");

        runMethod(D2WFReceiveTaskMailMethod.class);
        Thread.sleep(500);

        // finished workflow: error back, mail deleted; paused workflow: error back, mail kept; other repository: left alone
        assertEquals(2, to("x@partner.test").size());
        assertEquals("Error-Error : RE: Review doc1", to("x@partner.test").get(1).getSubject());
        assertEquals("Error-Error : RE: Review doc1", to("z@p.test").get(1).getSubject());
        List<String> left = new ArrayList<>();
        for (com.emc.common.java.javamail.MailMessage m : new com.emc.common.java.javamail.MailReceiver("127.0.0.1", "accept", "pw", pop, false).getMessages())
            left.add(D2MailConfig.getLastAnswer(s, m.getMessage()));
        // The duplicate "OK for me" kept since the second test is still there, the foreign and
        // paused answers are kept, and the answer for t1 is deleted.
        assertEquals(List.of("OK for me", "Elsewhere", "Paused?"), left);
        assertEquals(1, reviewItem(t2, "d2_mail_manager_1").getRuntimeState());
    }

    /**
     * Returns the first part with that exact file name, or null when no part matches.
     */
    static BodyPart part(Multipart parts, String name) throws Exception {
        for (int i = 0; i < parts.getCount(); i++)
            if (name.equals(parts.getBodyPart(i).getFileName()))
                return parts.getBodyPart(i);
        return null;
    }

    /**
     * Every reply has the subject "RE: Review doc1", which the clean report and the error subjects
     * echo, and any attachment is renamed doc1.txt whatever its temp file name.
     */
    static MimeMessage reply(String from, String to, String text, Date date, String attachment) throws Exception {
        Properties p = new Properties();
        p.put("mail.smtp.host", "127.0.0.1");
        p.put("mail.smtp.port", String.valueOf(smtp));
        MimeMessage m = new MimeMessage(Session.getInstance(p));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        m.setSubject("RE: Review doc1");
        m.setSentDate(date);
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text, "utf-8");
        mp.addBodyPart(body);
        if (attachment != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(attachment);
            file.setFileName("doc1.txt");
            mp.addBodyPart(file);
        }
        m.setContent(mp);
        return m;
    }
}
