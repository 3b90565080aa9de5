/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A repository error; getMessageId() names the condition (e.g. DM_OBJ_MGR_E_VERSION_MISMATCH). */
public class DfException extends Exception {
    private String messageId = "";

    public DfException() { super(); }
    public DfException(String message) { super(message); }
    public DfException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
    public DfException(String message, Throwable cause) { super(message, cause); }

    /** An error with a message id; the message starts with the id. */
    public static DfException of(String messageId, String message) {
        DfException e = new DfException("[" + messageId + "] " + message);
        e.messageId = messageId;
        return e;
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getStackTraceAsString() {
        StringWriter w = new StringWriter();
        printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
