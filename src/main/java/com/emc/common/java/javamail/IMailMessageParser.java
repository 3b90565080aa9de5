package com.emc.common.java.javamail;

import java.io.IOException;

/**
 * Reads a mail file into a MailMessage.
 */
public interface IMailMessageParser {

    MailMessage parseMsg(String fileName) throws IOException;
}
