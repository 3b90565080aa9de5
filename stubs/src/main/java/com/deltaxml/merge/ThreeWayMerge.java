/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.merge;

import com.deltaxml.cores9api.FilterChain;
import com.deltaxml.cores9api.FilterStepHelper;
import java.io.File;

/** Holds no licence: the key is refused, and so is any merge. */
public class ThreeWayMerge {
    public enum ExtensionPoint { INPUT_PRE_TABLE, OUTPUT_FINAL }
    public enum ThreeWayResultPreset { THEIR_CHANGES }

    public void setRedistributionLicenseContent(long[] key) throws LicenseException { refuse(); }

    private static void refuse() throws LicenseException {
        throw new LicenseException("The comparison library stand-in holds no licence; the key is refused.");
    }

    public void setWordByWord(boolean wordByWord) {}
    public void setDebug(boolean debug) {}
    public FilterStepHelper getFilterStepHelper() { return new FilterStepHelper(); }
    public void setExtensionPoint(ExtensionPoint point, FilterChain chain) {}
    public void setResultPreset(ThreeWayResultPreset preset) {}
    public void merge(File ancestor, File edit1, File edit2, File result) throws LicenseException { refuse(); }
}
