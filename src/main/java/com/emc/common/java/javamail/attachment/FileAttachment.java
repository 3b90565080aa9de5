/*
 * Holds a file attached to a read mail as its name and its bytes, both fixed at construction.
 */
package com.emc.common.java.javamail.attachment;

/**
 * An attached file: its name and its bytes.
 */
public class FileAttachment extends Attachment {

    private final String m_longFilename;
    private final byte[] m_data;

    public FileAttachment(final String longFilename, final byte[] data) {
        m_longFilename = longFilename;
        // The array is kept as given, not copied.
        m_data = data;
    }

    public String getLongFilename() {
        return m_longFilename;
    }

    public byte[] getData() {
        return m_data;
    }
}
