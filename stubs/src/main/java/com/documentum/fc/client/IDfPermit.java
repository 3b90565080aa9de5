/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

public interface IDfPermit {
    String getAccessorName();
    void setAccessorName(String name);
    int getPermitType();
    void setPermitType(int type);
    String getPermitValueString();
    void setPermitValue(String value);
    int getPermitValueInt();
}
