/*
 * Sends mail through MailSender to a GreenMail SMTP server on a free loopback port, then checks
 * the MIME structure of what arrived. It also writes and reads eml and msg mail documents in a
 * repository through MailUtils. The server starts once before all tests and stops after them, so
 * received messages pile up across tests; received finds them by subject, which is why each test
 * uses its own subjects. Temporary files come from File.createTempFile.
 */
package com.emc.common.java.javamail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.java.javamail.attachment.FileAttachment;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailJobsTest {
    private static GreenMail greenMail;
    private static int port;
    private static IDfSession session;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 makes the system choose an unused port; the socket is closed before
        // GreenMail binds it.
        port = freePort();
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        session = TestRepository.newRepository();
        D2Session.initTBO(session);
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Fixed sender and recipient; html picks an HTML or a plain body, and body may be null, as in
     * the attachment-only test.
     */
    private static MailMessage message(String subject, String body, boolean html) throws Exception {
        MailMessage msg = new MailMessage();
        msg.setFrom(new InternetAddress("d2@test.local"));
        msg.setTo(new InternetAddress("bob@test.local"));
        msg.setSubject(subject);
        msg.setContent(body, html);
        return msg;
    }

    /**
     * Returns the first message received so far with that subject, or null; getSubject's checked
     * exception is wrapped because this method declares none.
     */
    private static MimeMessage received(String subject) {
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            try {
                if (subject.equals(m.getSubject())) return m;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @Test
    void sendPlainHtmlAndThreadedMails() throws Exception {
        // a sender built first for another port must not capture the later senders' settings
        new MailSender("127.0.0.1", freePort());
        MailSender sender = new MailSender("127.0.0.1", port, null, null, false);
        sender.sendMessage(message("plain", "hello", false));
        // A plain body with no attachments arrives as a single text/plain part, not as a
        // multipart.
        assertTrue(received("plain").isMimeType("text/plain"));

        File logo = File.createTempFile("logo", ".png");
        Files.write(logo.toPath(), new byte[] {1, 2, 3});
        File report = File.createTempFile("report", ".pdf");
        Files.write(report.toPath(), "%PDF".getBytes(StandardCharsets.US_ASCII));
        // The img tag refers to cid:logo.png, so logo.png is expected as an inline related part
        // and report.pdf as a normal attachment; the LinkedHashMap keeps the attachment order.
        MailMessage html = message("html", "<p>Hi <img src=\"cid:logo.png\"></p>", true);
        Map<String, String> files = new LinkedHashMap<>();
        files.put("logo.png", logo.getPath());
        files.put("report.pdf", report.getPath());
        html.setAttachmentFiles(files);
        sender.sendMessage(html);
        Multipart mixed = (Multipart) received("html").getContent();
        BodyPart attached = mixed.getBodyPart(1);
        assertEquals("report.pdf", attached.getFileName());
        assertEquals("attachment", attached.getDisposition());
        // Traced path: the mixed part 0 holds a multipart whose part 0 is the related multipart of
        // the HTML and the logo; the mixed part 1 is report.pdf.
        Multipart related = (Multipart) ((Multipart) mixed.getBodyPart(0).getContent()).getBodyPart(0).getContent();
        assertTrue(related.getBodyPart(0).isMimeType("text/html"));
        assertArrayEquals(new String[] {"<logo.png>"}, related.getBodyPart(1).getHeader("Content-ID"));

        // a flush without thread mode only logs
        sender.flushAllQueuedMessages();
        // From here sendMessage only queues, so "queued" has not arrived until
        // flushAllQueuedMessages sends it.
        sender.enableThreadMode();
        sender.sendMessage(message("queued", "later", false));
        assertNull(received("queued"));
        sender.flushAllQueuedMessages();
        // Waits up to 5 seconds for at least three messages in all: plain, html and queued.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        // Trimmed because the received text body may end with a line break.
        assertEquals("later", ((String) received("queued").getContent()).trim());
    }

    @Test
    void sendAttachmentWithoutBody() throws Exception {
        File report = File.createTempFile("report", ".pdf");
        Files.write(report.toPath(), "%PDF".getBytes(StandardCharsets.US_ASCII));
        // A null body with one file gives a mixed multipart of one part, the attachment alone.
        MailMessage msg = message("files only", null, false);
        msg.setAttachmentFiles(Map.of("report.pdf", report.getPath()));
        new MailSender("127.0.0.1", port, null, null, false).sendMessage(msg);
        Multipart mixed = (Multipart) received("files only").getContent();
        assertEquals(1, mixed.getCount());
        assertEquals("report.pdf", mixed.getBodyPart(0).getFileName());
    }

    private static IDfSysObject mailDocument(String name, String format, File file) throws Exception {
        IDfSysObject doc = (IDfSysObject) session.newObject("dm_document");
        doc.setObjectName(name);
        doc.setContentType(format);
        doc.setFile(file.getPath());
        doc.save();
        return doc;
    }

    @Test
    void readEmlAndMsgMailDocuments() throws Exception {
        // Saved first so its object id exists; the id is written into the eml before the eml
        // becomes this document's content.
        IDfSysObject mail1 = (IDfSysObject) session.newObject("dm_document");
        mail1.setObjectName("mail1");
        mail1.save();
        String id = mail1.getObjectId().getId();
        byte[] pdf = "%PDF-1.4 a".getBytes(StandardCharsets.US_ASCII);
        MailMessage msg = message("with files", "see files", false);
        msg.getAttachments().add(new FileAttachment("a.pdf", pdf));
        msg.getAttachments().add(new FileAttachment("b.txt", "b".getBytes(StandardCharsets.US_ASCII)));
        File eml = File.createTempFile("mail1", ".eml");
        MailUtils.transformMailMessageToFile(msg, eml, true, id);
        mail1.setContentType("eml");
        mail1.setFile(eml.getPath());
        mail1.save();

        // Names come back in the order the attachments were added.
        assertEquals(Arrays.asList("a.pdf", "b.txt"), MailUtils.retrieveFileAttachmentNames(session, mail1.getObjectId(), "eml"));
        File a = MailUtils.retrieveFileAttachment(session, mail1.getObjectId(), "a.pdf", "eml");
        assertTrue(a.getName().endsWith(".pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(a.toPath()));
        assertNull(MailUtils.retrieveFileAttachment(session, mail1.getObjectId(), "c.doc", "eml"));
        File extracted = MailUtils.retrieveFileAttachmentFromExtractDir(session, mail1.getObjectId(), "b.txt", "eml");
        // Extraction goes into the system temp directory, under MAIL_DIR, in a folder named after
        // the object id.
        assertEquals(new File(new File(System.getProperty("java.io.tmpdir"), MailUtils.MAIL_DIR), id), extracted.getParentFile().getAbsoluteFile());
        assertNull(MailUtils.retrieveFileAttachmentFromExtractDir(session, mail1.getObjectId(), "c.doc", "eml"));

        // Once removed, the same document lists no attachment names.
        MailUtils.removeFileAttachment(session, mail1.getObjectId(), "eml");
        assertEquals(List.of(), MailUtils.retrieveFileAttachmentNames(session, mail1.getObjectId(), "eml"));

        File msgFile = File.createTempFile("mail2", ".msg");
        // Builds a minimal msg file as a POIFS compound file: a root stream, plus one attachment
        // storage that holds the name c.pdf and the PDF bytes, both in the form
        // retrieveFileAttachmentNames reads.
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.getRoot().createDocument("__substg1.0_0037001F", new java.io.ByteArrayInputStream("m2".getBytes(StandardCharsets.UTF_16LE)));
            DirectoryEntry att = fs.getRoot().createDirectory("__attach_version1.0_#00000000");
            att.createDocument("__substg1.0_3707001F", new java.io.ByteArrayInputStream("c.pdf".getBytes(StandardCharsets.UTF_16LE)));
            att.createDocument("__substg1.0_37010102", new java.io.ByteArrayInputStream(pdf));
            try (OutputStream out = new FileOutputStream(msgFile)) {
                fs.writeFilesystem(out);
            }
        }
        IDfSysObject mail2 = mailDocument("mail2", "msg", msgFile);
        assertEquals(List.of("c.pdf"), MailUtils.retrieveFileAttachmentNames(session, mail2.getObjectId(), "msg"));

        // no mail content and no d2mail rendition either: nothing, not an endless recursion
        IDfSysObject empty = mailDocument("mail3", "crtext", eml);
        // Asks for "pdf" from a crtext document whose content is eml bytes; the expected result is
        // an empty list.
        assertEquals(List.of(), MailUtils.retrieveFileAttachmentNames(session, empty.getObjectId(), "pdf"));
    }
}
