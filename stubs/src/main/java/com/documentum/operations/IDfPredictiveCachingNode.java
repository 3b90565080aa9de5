/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

public interface IDfPredictiveCachingNode {
    void setFormat(String format);
}
