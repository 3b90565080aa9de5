/*
 * Implements ID2Content by passing each getFileEx2 call unchanged to a new DfcContent and
 * returning its result. The constructor gives the location to DfcContent65's static setLocation
 * first, so that class-wide setting is in place before any retrieval through this object.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfsContent
  implements ID2Content
{

  private static final Logger LOG =
    LoggerFactory.getLogger(DfsContent.class.getName());

  public DfsContent(String strLocation)
  {
    DfcContent65.setLocation(strLocation);
    m_location = strLocation;
  }

  public String getFileEx2(IDfSysObject sysObject,
                           String fileName,
                           String formatName,
                           int pageNumber,
                           String pageModifier,
                           boolean other)
    throws DfException
  {
    // A fresh DfcContent is built per call, so no instance is reused across retrievals.
    DfcContent contentExchange = new DfcContent();
    return contentExchange.getFileEx2(sysObject,
                                      fileName,
                                      formatName,
                                      pageNumber,
                                      pageModifier,
                                      other);
  }

  private final String m_location;
}
