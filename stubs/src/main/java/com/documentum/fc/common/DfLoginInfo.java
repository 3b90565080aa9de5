/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public class DfLoginInfo implements IDfLoginInfo, java.io.Serializable {
    private String user, password, domain;

    public DfLoginInfo() {}
    public DfLoginInfo(String user, String password) { this.user = user; this.password = password; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    /** Sign-in always checks the credentials. */
    public void setForceAuthentication(boolean force) {}
}
