/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** Reads a content exported to a temporary file; closing it removes the file. */
public class ContentInputStream extends FilterInputStream {
    private final File file;

    ContentInputStream(File file) throws IOException {
        super(new FileInputStream(file));
        this.file = file;
    }

    public void close() throws IOException {
        super.close();
        file.delete();
    }
}
