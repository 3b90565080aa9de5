/*
 * Builds a MailMessage from a MIME mail, read from an .eml file or given as a javax.mail Message.
 * toMailMessage copies the addresses, date and headers, then readPart walks the part tree depth
 * first. Along the way it collects attachments, and it fills a shared two-slot array with the
 * first plain and HTML bodies, which toMailMessage then turns into the content. Attached mails are
 * converted recursively into nested messages, and their files are never saved.
 */
package com.emc.common.java.javamail;

import com.emc.common.java.javamail.attachment.FileAttachment;
import com.emc.common.java.javamail.attachment.MsgAttachment;
import com.emc.common.java.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads MIME (.eml) mail files, and turns javax.mail messages into MailMessage objects.
 */
public class EmlParser implements IMailMessageParser {

    @Override
    public MailMessage parseMsg(final String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            // The mail is parsed from the stream with a session built from empty properties, and
            // no attached files are saved (false).
            return toMailMessage(new MimeMessage(Session.getInstance(new Properties()), in), false);
        } catch (final MessagingException e) {
            // MessagingException is wrapped in IOException, the only checked exception parseMsg
            // declares, and the cause is kept.
            throw new IOException("Cannot read mail file " + fileName + ": " + e.getMessage(), e);
        }
    }

    /**
     * The fields, headers, body (the first plain text part, else the first HTML part) and
     * attachments (parts with a file name or an attachment disposition, and attached mails) of the
     * message. With saveFiles, each attached file is also written to a temporary file
     * (MailMessage.getMimeMultipartFile).
     */
    static MailMessage toMailMessage(final Message message, final boolean saveFiles) throws MessagingException, IOException {
        final MailMessage result = new MailMessage();
        result.setSubject(message.getSubject());
        final Address[] from = message.getFrom();
        // Only the first sender is kept, and only when it is an internet address.
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            result.setFrom((InternetAddress) from[0]);
        }
        result.setTo(toInternet(message.getRecipients(Message.RecipientType.TO)));
        result.setCc(toInternet(message.getRecipients(Message.RecipientType.CC)));
        result.setBcc(toInternet(message.getRecipients(Message.RecipientType.BCC)));
        result.setReplyTo(toInternet(message.getReplyTo()));
        // Falls back to the received date; with neither date, the send date is left unset.
        final Date sent = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        if (sent != null) {
            result.setSendDate(sent);
        }
        for (final Enumeration<Header> e = message.getAllHeaders(); e.hasMoreElements();) {
            final Header header = e.nextElement();
            result.getHeaders().put(header.getName(), header.getValue());
        }
        // Disposition-Notification-To is preferred, and Return-Receipt-To is read only when it is
        // absent; the first value is used, trimmed.
        String[] notification = message.getHeader("Disposition-Notification-To");
        if (notification == null) {
            notification = message.getHeader("Return-Receipt-To");
        }
        if (notification != null && notification.length > 0) {
            result.setReturnNotificationTo(notification[0].trim());
        }
        // Slot 0 holds the first text/plain part and slot 1 the first text/html part; plain text
        // wins, and a mail with neither gets empty plain content.
        final String[] body = new String[2];
        readPart(message, result, body, saveFiles);
        if (body[0] != null) {
            result.setContent(body[0], false);
        } else if (body[1] != null) {
            result.setContent(body[1], true);
        } else {
            result.setContent("", false);
        }
        return result;
    }

    private static void readPart(final Part part, final MailMessage result, final String[] body, final boolean saveFiles) throws MessagingException, IOException {
        final String fileName = decode(part.getFileName());
        // Branch order matters: an attached mail is checked before the file-name test, so it
        // becomes a nested message even when it has a file name, and a text part with a file name
        // becomes an attachment rather than body.
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readPart(multipart.getBodyPart(i), result, body, saveFiles);
            }
        } else if (part.isMimeType("message/rfc822") && part.getContent() instanceof Message) {
            result.getAttachments().add(new MsgAttachment(toMailMessage((Message) part.getContent(), false)));
        } else if (fileName != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            // FilenameUtils.getName drops any directory part, e.g. "C:\tmp\a.pdf" gives "a.pdf"; a
            // part with no name is called "attachment".
            final String name = fileName != null ? FilenameUtils.getName(fileName) : "attachment";
            final byte[] data;
            try (InputStream in = part.getInputStream()) {
                data = IOUtils.toByteArray(in);
            }
            result.getAttachments().add(new FileAttachment(name, data));
            if (saveFiles) {
                // The temporary file takes the attachment's extension, e.g. "pdf" for "a.pdf".
                final File file = FileUtil.createTempFile(FilenameUtils.getExtension(name));
                FileUtils.writeByteArrayToFile(file, data);
                result.addMimeMultipartFile(name, file);
            }
        } else if (part.isMimeType("text/plain") && body[0] == null) {
            body[0] = String.valueOf(part.getContent());
        } else if (part.isMimeType("text/html") && body[1] == null) {
            body[1] = String.valueOf(part.getContent());
        }
    }

    private static InternetAddress[] toInternet(final Address[] addresses) {
        // Null stays null; addresses of other kinds are dropped, so the array may be shorter or
        // empty.
        if (addresses == null) {
            return null;
        }
        final java.util.List<InternetAddress> result = new java.util.ArrayList<InternetAddress>();
        for (final Address address : addresses) {
            if (address instanceof InternetAddress) {
                result.add((InternetAddress) address);
            }
        }
        return result.toArray(new InternetAddress[0]);
    }

    private static String decode(final String text) {
        if (text == null) {
            return null;
        }
        try {
            return MimeUtility.decodeText(text);
        } catch (final UnsupportedEncodingException e) {
            // A name in an unsupported charset is kept in its encoded form.
            return text;
        }
    }
}
