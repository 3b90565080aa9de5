package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

/**
 * File names made from object names that every file system accepts.
 */
public final class DfObjectUtilCore {

    private DfObjectUtilCore() {
    }

    /**
     * The name with the characters that Windows refuses (\ / : * ? " < > | and control
     * characters) replaced by "_", and without trailing dots and blanks.
     */
    public static String getCompatibleFilenameForWindows(String name) {
        String result = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return result.replaceAll("[. ]+$", "");
    }

    /**
     * The compatible name followed by "." and the extension, when there is one.
     */
    public static String getCompatibleFilenameForWindows(String name, String extension) {
        String result = getCompatibleFilenameForWindows(name);
        if (extension != null && extension.length() != 0) result += "." + extension;
        return result;
    }

    public static String getCompatibleFilenameForWindows(IDfSysObject sysObject, String extension) throws DfException {
        return getCompatibleFilenameForWindows(sysObject.getObjectName(), extension);
    }

    public static String getCompatibleFilenameForWindows(IDfSysObject sysObject, IDfFormat format) throws DfException {
        return getCompatibleFilenameForWindows(sysObject.getObjectName(), format == null ? null : format.getDOSExtension());
    }
}
