/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.security;

/** A role (a group name) in which privileged code runs. */
public class DfRoleSpec {
    public DfRoleSpec(String roleName) {
    }
}
