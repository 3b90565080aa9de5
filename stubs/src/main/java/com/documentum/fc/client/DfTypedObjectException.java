/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public class DfTypedObjectException extends DfException {
    public DfTypedObjectException(String message) { super(message); }
}
