/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.security;

import java.security.PrivilegedExceptionAction;

/**
 * Runs an action in a role. The stand-in grants no extra rights for roles: the action runs with
 * the rights of the session it uses.
 */
public class DfPrivilegedExceptionActionInRole<T> implements PrivilegedExceptionAction<T> {
    private final PrivilegedExceptionAction<T> action;

    public DfPrivilegedExceptionActionInRole(DfRoleSpec role, boolean inherit, PrivilegedExceptionAction<T> action) {
        this.action = action;
    }

    public T run() throws Exception {
        return action.run();
    }
}
