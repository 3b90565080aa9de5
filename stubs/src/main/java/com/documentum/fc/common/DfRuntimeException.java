/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public class DfRuntimeException extends RuntimeException {
    public DfRuntimeException(String message, Throwable cause) { super(message, cause); }
}
