/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfLoginInfo {
    String getUser();
    void setUser(String user);
    String getPassword();
    void setPassword(String password);
    String getDomain();
    void setDomain(String domain);
    void setForceAuthentication(boolean force);
}
