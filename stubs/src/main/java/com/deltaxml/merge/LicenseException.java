/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.merge;

public class LicenseException extends Exception {
    public LicenseException(String message) { super(message); }
}
