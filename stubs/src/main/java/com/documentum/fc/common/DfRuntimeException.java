/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public class DfRuntimeException extends RuntimeException {
    public DfRuntimeException() { super(); }
    public DfRuntimeException(String message) { super(message); }
    public DfRuntimeException(Throwable cause) { super(cause); }
    public DfRuntimeException(String message, Throwable cause) { super(message, cause); }
}
