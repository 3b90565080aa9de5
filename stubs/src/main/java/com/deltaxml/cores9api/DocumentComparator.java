/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

/** Holds no licence: the key is refused. */
public class DocumentComparator {
    public void setRedistributionLicenseContent(long[] key) throws LicenseException {
        throw new LicenseException("The comparison library stand-in holds no licence; the key is refused.");
    }
}
