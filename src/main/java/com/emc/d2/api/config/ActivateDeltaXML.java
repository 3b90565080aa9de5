package com.emc.d2.api.config;

import com.deltaxml.cores9api.DocumentComparator;
import com.deltaxml.cores9api.LicenseException;

/**
 * Holds the redistribution key and applies it to DeltaXML comparators.
 */
class ActivateDeltaXML {
  // Redistribution licence key placeholder
  private static long[] key =
  {
      0L
  };

  // Sets the DeltaXML redistribution licence key on the comparator
  public static void activate(DocumentComparator dc)
    throws LicenseException
  {
    // The same static array is passed on every call; a LicenseException from the comparator
    // reaches the caller.
    dc.setRedistributionLicenseContent(key);
  } 
}
