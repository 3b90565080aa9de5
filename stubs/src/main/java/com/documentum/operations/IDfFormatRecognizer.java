/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

/** Suggests the repository format of a file. */
public interface IDfFormatRecognizer {
    /** The format name, or null when none matches. */
    String getDefaultSuggestedFileFormat();
}
