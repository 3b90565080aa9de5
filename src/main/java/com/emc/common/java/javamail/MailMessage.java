package com.emc.common.java.javamail;

import com.emc.common.java.javamail.attachment.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A mail to send (MailSender) or a mail read from a server or a file (MailReceiver, EmlParser,
 * OutlookMsgParser).
 */
public class MailMessage {

    private String m_subject;
    private InternetAddress m_from;
    private InternetAddress[] m_to;
    private InternetAddress[] m_cc;
    private InternetAddress[] m_bcc;
    private InternetAddress[] m_replyTo;
    private Date m_sendDate;
    private Map<String, String> m_headers;
    private Object m_content;
    private boolean m_html;
    private Map<String, String> m_attachmentFiles;
    private List<Attachment> m_attachments;
    private final Map<String, File> m_mimeMultipartFiles = new LinkedHashMap<String, File>();
    private String m_returnNotificationTo;
    private String m_uid;

    public MailMessage() {
        reset();
    }

    /**
     * Clears everything, so that the object can be filled again.
     */
    public void reset() {
        m_subject = null;
        m_from = null;
        m_to = null;
        m_cc = null;
        m_bcc = null;
        m_replyTo = null;
        m_sendDate = new Date();
        m_headers = new LinkedHashMap<String, String>();
        m_content = null;
        m_html = false;
        m_attachmentFiles = null;
        m_attachments = new ArrayList<Attachment>();
        m_mimeMultipartFiles.clear();
        m_returnNotificationTo = "";
        m_uid = null;
    }

    public String getSubject() {
        return m_subject;
    }

    public void setSubject(final String subject) {
        m_subject = subject;
    }

    public InternetAddress getFrom() {
        return m_from;
    }

    public void setFrom(final InternetAddress from) {
        m_from = from;
    }

    public InternetAddress[] getTo() {
        return m_to;
    }

    public void setTo(final InternetAddress to) {
        m_to = to == null ? null : new InternetAddress[] { to };
    }

    public void setTo(final InternetAddress[] to) {
        m_to = to;
    }

    public InternetAddress[] getCc() {
        return m_cc;
    }

    public void setCc(final InternetAddress[] cc) {
        m_cc = cc;
    }

    public InternetAddress[] getBcc() {
        return m_bcc;
    }

    public void setBcc(final InternetAddress[] bcc) {
        m_bcc = bcc;
    }

    public InternetAddress[] getReplyTo() {
        return m_replyTo;
    }

    public void setReplyTo(final InternetAddress[] replyTo) {
        m_replyTo = replyTo;
    }

    public void setReplyTo(final String[] replyTo) throws AddressException {
        if (replyTo == null) {
            m_replyTo = null;
            return;
        }
        m_replyTo = new InternetAddress[replyTo.length];
        for (int i = 0; i < replyTo.length; i++) {
            m_replyTo[i] = new InternetAddress(replyTo[i]);
        }
    }

    /** The date the mail was sent; now for a new message. */
    public Date getSendDate() {
        return m_sendDate;
    }

    public void setSendDate(final Date sendDate) {
        m_sendDate = sendDate;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }

    /** The body: HTML when isHtml, plain text otherwise. */
    public Object getContent() {
        return m_content;
    }

    public void setContent(final String content, final boolean html) {
        m_content = content;
        m_html = html;
    }

    public boolean isHtml() {
        return m_html;
    }

    /** Files to attach when sending: file name in the mail to local path. */
    public Map<String, String> getAttachmentFiles() {
        return m_attachmentFiles;
    }

    @SuppressWarnings("unchecked")
    public void setAttachmentFiles(final Map attachmentFiles) {
        m_attachmentFiles = attachmentFiles;
    }

    /** The attachments of a mail read from a server or a file. */
    public List<Attachment> getAttachments() {
        return m_attachments;
    }

    /**
     * The text of a read mail: its plain text part, else its HTML part, else "".
     */
    public String getMessage() {
        return m_content == null ? "" : m_content.toString();
    }

    /** The lower-cased file names of the attachments of a read mail. */
    public List<String> getMimeMultipartFileNames() {
        return new ArrayList<String>(m_mimeMultipartFiles.keySet());
    }

    /** The local copy of the attachment with that (lower-cased) name, or null. */
    public File getMimeMultipartFile(final String fileName) {
        return m_mimeMultipartFiles.get(fileName == null ? null : fileName.toLowerCase());
    }

    void addMimeMultipartFile(final String fileName, final File file) {
        m_mimeMultipartFiles.put(fileName.toLowerCase(), file);
    }

    /**
     * The address a read mail asks a notification to be sent to (Disposition-Notification-To or
     * Return-Receipt-To header), or "".
     */
    public String getReturnNotificationTo() {
        return m_returnNotificationTo;
    }

    void setReturnNotificationTo(final String address) {
        m_returnNotificationTo = address == null ? "" : address;
    }

    /** The id of a read mail on its server. */
    String getUid() {
        return m_uid;
    }

    void setUid(final String uid) {
        m_uid = uid;
    }
}
