/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfId {
    String getId();
    boolean isNull();
    boolean isObjectId();
    int getTypePart();
    String getDocbaseId();
}
