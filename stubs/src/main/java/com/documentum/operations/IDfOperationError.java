/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.common.DfException;

public interface IDfOperationError {
    String getMessage();
    DfException getException();
}
