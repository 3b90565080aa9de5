/*
 * Wraps a mail attached inside another, as OutlookMsgParser builds from an embedded attachment
 * directory.
 */
package com.emc.common.java.javamail.attachment;

import com.emc.common.java.javamail.MailMessage;

/**
 * An attached mail.
 */
public class MsgAttachment extends Attachment {

    private final MailMessage m_message;

    public MsgAttachment(final MailMessage message) {
        m_message = message;
    }

    public MailMessage getMessage() {
        return m_message;
    }
}
