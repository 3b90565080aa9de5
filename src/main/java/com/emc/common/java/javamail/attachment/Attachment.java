package com.emc.common.java.javamail.attachment;

/**
 * An attachment of a read mail: a file (FileAttachment) or an attached mail (MsgAttachment).
 */
public abstract class Attachment {
}
