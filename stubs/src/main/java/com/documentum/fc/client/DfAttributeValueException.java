/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public class DfAttributeValueException extends DfException {
    public DfAttributeValueException(String message) { super(message); }
}
