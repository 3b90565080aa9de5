/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

import com.documentum.fc.common.DfException;

public class DfSearchException extends DfException {
    public DfSearchException(String message) { super(message); }
}
