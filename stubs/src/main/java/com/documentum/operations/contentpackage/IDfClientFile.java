/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

/** A file on the client machine. */
public interface IDfClientFile {
    String getFilePath();
}
