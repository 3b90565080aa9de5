/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

public class LicenseException extends Exception {
    public LicenseException(String message) { super(message); }
}
