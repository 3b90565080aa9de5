/*
 * Hands one shared redistribution licence key to either a three-way or a concurrent DeltaXML merge
 * object, one overload for each, and lets any LicenseException propagate to the caller.
 */
package com.emc.d2.api.config;

import com.deltaxml.merge.ConcurrentMerge;
import com.deltaxml.merge.LicenseException;
import com.deltaxml.merge.ThreeWayMerge;

class ActivateDeltaXMLMerge {
  // Redistribution licence key placeholder
  private static long[] key =
  {
      0L
  };

  public static void activate(ThreeWayMerge m)
    throws LicenseException
  {
    m.setRedistributionLicenseContent(key);
  } 

  public static void activate(ConcurrentMerge m)
    throws LicenseException
  {
    m.setRedistributionLicenseContent(key);
  } 

}
