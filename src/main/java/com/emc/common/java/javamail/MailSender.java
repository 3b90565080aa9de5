package com.emc.common.java.javamail;

import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;

/**
 * A mail sender utility.
 */
public final class MailSender {

    private static final Logger LOG = C6Logger.getAPILogger(MailSender.class);
    public static final String CHARSET_DEFAULT = "charset=UTF-8";
    /** the default factory for SSL */
    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
    /** the default properties file */
    private static final String PROPERTIES_FILE = "smtp_c6.properties";
    /** the default SMTP port. */
    public static final int DEFAULT_SMTP_PORT = 25;
    private Session m_session;
    private String from = null;

    /** the number of threads used to manage mails */
    private int m_nThreads = -1;
    private boolean m_useSendmailThread = false;
    private BlockingQueue<MimeMessage> m_sendQueue;

    /**
     * Creates a standard mail sender, without authentication.
     * @param sServerPrimaryName_p - the primary name of the host
     */
    public MailSender(final String sServerPrimaryName_p) {
        this(sServerPrimaryName_p, DEFAULT_SMTP_PORT,
             null, null, false);
    }

    /**
     * Creates a standard mail sender, without authentication.
     * @param sHost_p - the primary name of the host
     * @param iPort_p - the port for the sending host
     */
    public MailSender(final String sHost_p, final int iPort_p) {
        this(sHost_p, iPort_p, null, null, false);
    }

    /**
     * Creates a mail sender, with authentication, using the default SMTP port.
     * @param sHost_p - the host name of the mail server.
     * @param sAccount_p - the account of the user to be authenticated.
     * @param sPassword_p - the password of the user to be authenticated.
     */
    public MailSender(final String sHost_p, final String sAccount_p,
                      final String sPassword_p) {
        this(sHost_p, DEFAULT_SMTP_PORT, sAccount_p, sPassword_p, false);
    }


    /**
     * Creates a mail sender, with authentication, using the default SMTP port.
     * @param sHost_p - the host name of the mail server
     * @param sAccount_p - the account of the user to be authenticated
     * @param sPassword_p - the password of the user to be authenticated
     * @param bSSLMode_p - the SSL mode
     */
    public MailSender(final String sHost_p, final String sAccount_p,
                      final String sPassword_p, final boolean bSSLMode_p) {
        this(sHost_p, DEFAULT_SMTP_PORT, sAccount_p, sPassword_p, bSSLMode_p);
    }

    /**
     * Creates a mailSender, with authentication, using the specified port.
     * @param sHost_p - the host name of the mail server
     * @param iPort_p - the port for the sending host
     * @param sAccount_p - the account of the user to be authenticated
     * @param sPassword_p - the password of the user to be authenticated
     * @param bSSLMode_p - the SSL mode
     */
    public MailSender(final String sHost_p, int iPort_p, final String sAccount_p,
                      final String sPassword_p, final boolean bSSLMode_p) {
        // Only negative ports fall back to 25. Zero and all other values are passed on as given.
        if (iPort_p < 0) {
            iPort_p = DEFAULT_SMTP_PORT;
        }
        final String sPort = String.valueOf(iPort_p);

        // Host and port from the properties file take precedence. The constructor arguments are
        // only used when the file does not set them.
        final Properties props = MailUtils.getResourcesDefaultProperties(PROPERTIES_FILE);

        // add server name if missing
        if (!props.containsKey("mail.smtp.host")) {
            props.put("mail.smtp.host", sHost_p);
        }

        // add port if missing
        if (!props.containsKey("mail.smtp.port")) {
            props.put("mail.smtp.port", sPort);
        }

        // read the default from address
        from = props.getProperty("mail.smtp.from");

        // get default number of threads to send emails
        final String noThreadsProperty = System.getProperty("mail.nothreads");
        // An unparsable mail.nothreads keeps -1 and falls back to the processor count. Any other
        // value of 0 or below is kept, and enableThreadMode then leaves thread mode off.
        if (noThreadsProperty != null) {
            try {
                m_nThreads = Integer.parseInt(noThreadsProperty);
            } catch (final NumberFormatException e) {
                // value was not set anyway
            }
        }
        if (m_nThreads == -1) {
            m_nThreads = Runtime.getRuntime().availableProcessors();
        }

        // configure the SSL properties if SSL mode is requested
        if (bSSLMode_p) {
            //initialisation SSL properties for SMTP protocol and smtp_c6.properties
            final String protocolsPropName = "mail.smtp.ssl.protocols";
            // Defaults to "TLS" when the properties file names no protocols.
            final String protocols =
                (props.containsKey(protocolsPropName)) ? (String) props.get(
                    protocolsPropName) : "TLS";
            final String supportedProtocols =
                MailSSLUtil.addSSLProviders(protocols);
            // An empty result is only logged. The sender is still built with SSL settings.
            if (supportedProtocols.length() == 0) {
                LOG.warn("None of the specified protocols are supported by this JRE: " +
                         protocols);
            }

            // property "mail.smtp.socketFactory.class"
            final String propName = "mail.smtp.socketFactory.class";
            final String propValue = props.containsKey(propName) ? (String) props.get(
                    propName) : null;
            if (propValue != null && !propValue.isEmpty()) {
                props.put(propName, propValue);
            } else {
                props.put(propName, SSL_FACTORY);
            }

            // add property "mail.smtp.socketFactory.fallback", if missing
            if (!props.containsKey("mail.smtp.socketFactory.fallback")) {
                // Like the entries below, this is only a default, so values from the properties
                // file are kept.
                props.put("mail.smtp.socketFactory.fallback", "false");
            }

            // add property "mail.smtp.auth", if missing
            if (!props.containsKey("mail.smtp.auth")) {
                props.put("mail.smtp.auth", "true");
            }

            // add property "mail.smtp.socketFactory.port", if missing
            if (!props.containsKey("mail.smtp.socketFactory.port")) {
                props.put("mail.smtp.socketFactory.port", sPort);
            }
        }

        final String sInnerAccount;
        final String sInnerPassword;
        // A null account or password is treated as empty. An empty account means no
        // authentication, even if a password is given.
        if (sAccount_p == null) {
            sInnerAccount = "";
        }
        else {
            sInnerAccount = sAccount_p;
        }
        if (sPassword_p == null) {
            sInnerPassword = "";
        }
        else {
            sInnerPassword = sPassword_p;
        }
        if (sInnerAccount.length() == 0) {
            m_session = Session.getInstance(props, null);
            LOG.debug("Mail Session created WITHOUT password ");
        }
        else {
            // With an account given, auth is turned on unless the properties file says otherwise.
            if (!props.containsKey("mail.smtp.auth")) {
                props.put("mail.smtp.auth", "true");
            }
            m_session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(sInnerAccount,
                                                      sInnerPassword);
                }
            });
            LOG.debug("Mail Session created WITH password");
        }

        LOG.debug("Key_Value parameters present in props :: " +
                  props.entrySet());
    }

    // ////////////////////////////////////////////////////////////////////////
    // Thread mode related public functions
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Enables the email sending to be done in threaded mode
     */
    public void enableThreadMode() {
        // Stays off when the thread count is 0 or below, so sendMessage then sends directly.
        if (m_nThreads > 0) {
            m_useSendmailThread = true;
        }
    }

    /**
     * Returns true if the thread mode has been enabled for this MailSender instance.
     * @return true if the thread mode has been enabled for this MailSender instance, false otherwise.
     */
    public boolean isThreadModeEnabled() {
        return m_useSendmailThread;
    }

    /**
     * Sends all the messages from the mail queue. The minimum between the number of messages divided by 10 + 1 and the number of threads will be used as the actual number of threads used to send all the queued messages.
     */
    public void flushAllQueuedMessages() {
        if (m_useSendmailThread && m_sendQueue != null &&
            !m_sendQueue.isEmpty()) {
            // set the default number of threads based on mail number
            final int m = (m_sendQueue.size() / 10) + 1;
            final int nThreads = Math.min(m_nThreads, m);
            flushAllQueuedMessages(nThreads);
        }
    }

    /**
     * Sends all the messages from the mail queue using nThreads_p threads.
     * @param nThreads_p the number of threads to be used.
     */
    public void flushAllQueuedMessages(final int nThreads_p) {
        if (m_useSendmailThread && m_sendQueue != null &&
            !m_sendQueue.isEmpty()) {

            // A new pool is created on each flush. A count of 0 or below makes newFixedThreadPool
            // throw IllegalArgumentException.
            final ExecutorService executorService =
                Executors.newFixedThreadPool(nThreads_p);
            // Every worker drains the same shared queue until it is empty, so messages queued
            // during the flush can still be picked up.
            for (int i = 0; i < nThreads_p; i++) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (!m_sendQueue.isEmpty()) {

                            try {
                                final MimeMessage message =
                                    m_sendQueue.poll();
                                // another thread may have taken the last message
                                if (message == null) {
                                    break;
                                }
                                Thread currentThread =
                                    Thread.currentThread();
                                // The thread is renamed so that the error log below shows which
                                // message failed.
                                currentThread.setName("sendmailthread-" +
                                                      message.getMessageID());
                                Transport.send(message);
                            } catch (Exception e) {
                                LOG.error("[{}] failed to send this message",
                                          Thread.currentThread().getName());
                                LOG.error("Exception: {}", e);
                            }
                        }
                    }
                });
            }
            // shutdown does not wait, so this method returns while messages may still be sending.
            executorService.shutdown();
        } else {
            LOG.info("Sending email in ThreadMode was not enable prior to flush or there is no mail queued");
        }
    }


    // ////////////////////////////////////////////////////////////////////////
    // Thread mode related public functions END
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Get Attachment.
     */
    private void setAttachmentPart( final Map attachmentFiles,
                                    final MimeMultipart related,
                                    final MimeMultipart attachment,
                                    final String body,
                                    final boolean htmlText )
                                    throws MessagingException {
        MimeBodyPart messageFilePart ;
        // Keys are cast to String file names and values to String file paths. Any other type
        // throws ClassCastException.
        final Iterator iterator  = attachmentFiles.entrySet().iterator();

        while( iterator.hasNext() ) {

            final Map.Entry    e            = (Map.Entry)iterator.next();
            final String       fileName     = (String)e.getKey();
            final String       filePath     = (String)e.getValue();
            messageFilePart = new MimeBodyPart();
            final DataSource   source       = new FileDataSource( filePath );

            messageFilePart.setDataHandler( new DataHandler(source) );
            try {
                // The name is RFC 2047 encoded as UTF-8. If that encoding is unavailable, the raw
                // name is used.
                messageFilePart.setFileName( MimeUtility.encodeText(fileName, "utf-8", null) );
            }
            catch( final UnsupportedEncodingException e1 ) {
                messageFilePart.setFileName( fileName );
            }

            // find if the attachment is "inline" or "attachment". "inline" represents that the sttachment can be referenced in the html code --> [inline]
            // dose not need to be listed in the mail clien. Otherwise the attachment is only an attachment, shown in the mail client as "attachment".
            if ( htmlText && null != body && body.matches( "(?s).*<img[^>]*src=[\"|']?cid:([\"|']?\\Q" + fileName + "\\E[\"|']?)[^>]*>.*") ) {
                // A file becomes inline only when the HTML body has an img tag whose src is cid:
                // followed by the exact file name. \Q and \E make the regex match the name
                // literally.
                messageFilePart.setDisposition("inline");
                // The Content-ID uses the file name so that cid:fileName in the HTML resolves to
                // this part.
                messageFilePart.setHeader("Content-ID", '<' + fileName + '>');
                related.addBodyPart(messageFilePart);
            }
            else {
                messageFilePart.setDisposition("attachment");
                attachment.addBodyPart(messageFilePart);
            }
        }
    }

    /**
     * Get content(text with images and files references).
     */
    private void setHtmlText( final MimeMultipart related,
                             final MimeMultipart alternative,
                             final String body )
                             throws MessagingException {
        BodyPart htmlText;
        htmlText = new MimeBodyPart();
        // The HTML part goes to index 0 of "related" so it comes before the inline images it
        // references.
        htmlText.setContent( body,"text/html; " + CHARSET_DEFAULT );
        // the order inline images* -> html text
        if( 0 != related.getCount() ) {
            // "related" is only used when inline images exist. Otherwise the HTML part is added to
            // "alternative" on its own.
            related.addBodyPart( htmlText, 0 );
            MimeBodyPart tmp = new MimeBodyPart();
            tmp.setContent(related);
            alternative.addBodyPart( tmp );
        }
        else {
            alternative.addBodyPart( htmlText );
        }
    }

    /**
     * Set content
     */
    private void setContent( final Message message,
                             final MimeMultipart alternative,
                             final MimeMultipart attachment,
                             final String body )
                             throws MessagingException {
        // With attached files, "mixed" is the top-level content and the body is always its first
        // part.
        if( 0 != attachment.getCount() ) {
            //the order must be (text | (inline images* -> html)) -> attached files*
            if( 0 == alternative.getCount() && null != body ) {
                // This branch covers plain-text bodies, since "alternative" only gets a part for
                // HTML bodies.
                BodyPart plainText = new MimeBodyPart();
                plainText.setContent( body,"text/plain; " + CHARSET_DEFAULT );
                attachment.addBodyPart( plainText, 0 );
            }
            else if( 0 != alternative.getCount() ) {
                MimeBodyPart tmp = new MimeBodyPart();
                tmp.setContent(alternative);
                attachment.addBodyPart( tmp, 0);
            }
            message.setContent( attachment );
        }
        else {
            // Without attached files, "alternative" is used for HTML bodies and a plain-text body
            // otherwise.
            if( 0 != alternative.getCount() ) {
                message.setContent( alternative );
            }
            else {
                message.setText( body );
            }
        }

    }


    /**
     * Sends the message prepared by mailMsg_p. After this, the mailMsg_p object will be reset.
     * @param mailMsg_p - the MailMessage object that will be used to create this message
     * @throws MessagingException - if there was some error while trying to send the message
     */
    public void sendMessage(final MailMessage mailMsg_p)
    throws MessagingException {

        // This replaces the process-wide default command map on every send, which affects all
        // DataHandlers in the JVM.
        final MailcapCommandMap mailcap = new MailcapCommandMap();
        CommandMap.setDefaultCommandMap( mailcap );

        final MimeMessage message = new MimeMessage( m_session );
        message.setSubject( StringUtil.removeCRLF(mailMsg_p.getSubject()), "utf-8" );

        final InternetAddress from = mailMsg_p.getFrom();
        if( from != null ) {
            message.setFrom( from );
        }
        else {
            // The mail.smtp.from value read in the constructor is not used here. The fallback
            // comes from getLocalAddress.
            message.setFrom( getDefaultFromAddress() );
        }

        message.setRecipients( Message.RecipientType.TO, mailMsg_p.getTo() );
        message.setRecipients( Message.RecipientType.CC, mailMsg_p.getCc() );
        message.setRecipients( Message.RecipientType.BCC, mailMsg_p.getBcc() );
        message.setReplyTo( mailMsg_p.getReplyTo() );

        // All three containers are always built, but only the non-empty ones end up in the
        // message.
        final MimeMultipart related    = new MimeMultipart( "related" );
        final MimeMultipart attachment = new MimeMultipart( "mixed" );
        final MimeMultipart alternative= new MimeMultipart( "alternative" );

        final Map attachments = mailMsg_p.getAttachmentFiles();

        final String  body = (String)mailMsg_p.getContent();
        final boolean html = mailMsg_p.isHtml();

        // Get Attachment information and create attachment object.
        if( null != attachments ) {
            // Attachments must be processed before the HTML text. setHtmlText checks whether
            // "related" already holds inline images.
            setAttachmentPart( attachments, related, attachment, body, html );
        }
        // Get content(text with images and files references)
        if( html && null != body ) {
            // The HTML part is built only when the message is HTML and has a body. Otherwise
            // setContent falls back to plain text.
            setHtmlText( related, alternative, body );
        }
        // Set content
        setContent( message, alternative, attachment, body );

        message.setSentDate( mailMsg_p.getSendDate() );

        // the default mode of sending email is normal
        boolean useNormalSendMode = true;
        if (m_useSendmailThread) {
            try {
                // if the mail queue is null, create it
                if (m_sendQueue == null) {
                    // The queue is created on the first queued send. Until then, both flush
                    // methods only log and return.
                    m_sendQueue = new LinkedBlockingQueue<MimeMessage>();
                }
                // queue the message ready for sending
                m_sendQueue.put(message);
                // Queued messages go out only when a flush method is called. sendMessage never
                // sends them itself.
                useNormalSendMode = false;
            } catch (final InterruptedException e) {
                // this should not happen but in case of error we will trigger normal mode sending
                LOG.error("Exception while queueing the message, sending will be achieved in direct mode: {}", e);
            }
        }
        // send the message if the thread mode has not been set or if it has but with an error
        if (useNormalSendMode) {
            // Messages are sent directly when thread mode is off, or when queueing was
            // interrupted.
            Transport.send(message);
        }
        // after sending the message to the server concerned, we reset the mailMsg object for later (possible) re-use
        mailMsg_p.reset();

    }

    /**
     * Return mail session.
     */
    public Session getSession() {
        return m_session;
    }

    public InternetAddress getDefaultFromAddress() {
        return InternetAddress.getLocalAddress( getSession() );
    }

    /**
     * Returns the from property if it has been set
     * @return the from property.
     */
    public String getFrom() {
        return this.from;
    }
}
