/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfOperationError;

public class OperationError implements IDfOperationError {
    private final DfException exception;
    public OperationError(DfException exception) { this.exception = exception; }
    public String getMessage() { return exception.getMessage(); }
    public DfException getException() { return exception; }
}
