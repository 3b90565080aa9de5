package com.emc.common.java.javamail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import com.sun.mail.pop3.POP3Folder;

/**
 * Reads and deletes the mails of the INBOX of a mail account, by POP3, or by IMAP when the port
 * is an IMAP one (143, or 993 with SSL). Each call opens its own connection.
 */
public class MailReceiver {

    private static final String INBOX = "INBOX";

    private final String m_host;
    private final int m_port;
    private final String m_userName;
    private final String m_password;
    private final Session m_session;
    private final String m_protocol;

    /**
     * @param port the port, or -1 for the protocol's default one
     * @param sslMode true to connect with SSL (pop3s / imaps)
     * @throws NoSuchProviderException when javax.mail has no provider for the protocol
     */
    public MailReceiver(final String host, final String userName, final String password, final int port, final boolean sslMode)
        throws NoSuchProviderException {
        m_host = host;
        m_port = port;
        m_userName = userName;
        m_password = password == null ? "" : password;
        final String protocol = port == 143 || port == 993 ? "imap" : "pop3";
        m_protocol = sslMode ? protocol + "s" : protocol;
        m_session = Session.getInstance(new Properties());
        // fails early when the provider is missing
        m_session.getStore(m_protocol);
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getUserName() {
        return m_userName;
    }

    /**
     * The mails of the INBOX, with their attachments copied to temporary files. The mails stay
     * on the server.
     */
    public MailMessage[] getMessages() throws MessagingException, IOException {
        final Store store = connect();
        try {
            final Folder folder = store.getFolder(INBOX);
            folder.open(Folder.READ_ONLY);
            try {
                final List<MailMessage> result = new ArrayList<MailMessage>();
                for (final Message message : folder.getMessages()) {
                    final MailMessage mailMessage = EmlParser.toMailMessage(message, true);
                    mailMessage.setUid(getUid(folder, message));
                    result.add(mailMessage);
                }
                return result.toArray(new MailMessage[0]);
            } finally {
                folder.close(false);
            }
        } finally {
            store.close();
        }
    }

    /**
     * Deletes the mail, read by getMessages, from the server. Nothing happens when it is no
     * longer there.
     */
    public void deleteMessage(final MailMessage mailMessage) throws MessagingException {
        final Store store = connect();
        try {
            final Folder folder = store.getFolder(INBOX);
            folder.open(Folder.READ_WRITE);
            boolean expunge = false;
            try {
                for (final Message message : folder.getMessages()) {
                    final String uid = getUid(folder, message);
                    if (uid != null && uid.equals(mailMessage.getUid())) {
                        message.setFlag(Flags.Flag.DELETED, true);
                        expunge = true;
                        break;
                    }
                }
            } finally {
                folder.close(expunge);
            }
        } finally {
            store.close();
        }
    }

    private Store connect() throws MessagingException {
        final Store store = m_session.getStore(m_protocol);
        store.connect(m_host, m_port, m_userName, m_password);
        return store;
    }

    private static String getUid(final Folder folder, final Message message) throws MessagingException {
        if (folder instanceof UIDFolder) {
            return String.valueOf(((UIDFolder) folder).getUID(message));
        }
        if (folder instanceof POP3Folder) {
            return ((POP3Folder) folder).getUID(message);
        }
        final String[] id = message.getHeader("Message-ID");
        return id == null || id.length == 0 ? null : id[0];
    }
}
