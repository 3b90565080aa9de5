package com.emc.common.java.utils;

/**
 * File types with their file name extension.
 */
public enum FileTypeEnum {

    HTML("html");

    private final String m_extension;

    FileTypeEnum(final String extension) {
        m_extension = extension;
    }

    /**
     * The extension without a dot, e.g. "html".
     */
    public String getExtension() {
        return m_extension;
    }
}
