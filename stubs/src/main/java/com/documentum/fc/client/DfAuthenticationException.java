/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public class DfAuthenticationException extends DfException {
    public DfAuthenticationException(String message) { super(message); }
}
