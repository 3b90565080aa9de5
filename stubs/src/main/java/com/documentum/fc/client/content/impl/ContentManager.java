/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.impl;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import java.io.File;
import java.io.IOException;

/** The content access of a sysobject. */
public class ContentManager {
    private final IDfSysObject sysObject;

    public ContentManager(IDfSysObject sysObject) { this.sysObject = sysObject; }

    /** The content of a format and page, or null if the object has none. */
    public ContentInputStream getStream(String format, int page, String pageModifier, boolean other) throws DfException {
        try {
            File tmp = File.createTempFile("content", ".tmp");
            tmp.delete();
            String path = sysObject.getFileEx2(tmp.getPath(), format, page, pageModifier, other);
            return path == null ? null : new ContentInputStream(new File(path));
        } catch (IOException e) {
            throw new DfException(e.getMessage(), e);
        }
    }
}
