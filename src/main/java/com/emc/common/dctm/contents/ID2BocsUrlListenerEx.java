/*
 * Declares a callback for building custom read and write URLs from a location, a base URL and the
 * repository object's format, page number and page modifier. Bad URLs, encoding failures and
 * repository errors surface as the declared checked exceptions.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public abstract interface ID2BocsUrlListenerEx
{
  /**
   * The read variant alone also receives a read option to fold into the URL.
   */
  public abstract URL getReadCustomUrl(String location,
                                       URL baseUrl, String readOption,
                                       IDfSysObject sysObject,
                                       String formatName, int pageNumber,
                                       String pageModifier)
    throws MalformedURLException, UnsupportedEncodingException, DfException;

  /**
   * Write URL counterpart, built from the same inputs minus the read option.
   */
  public abstract URL getWriteCustomUrl(String location,
                                        URL baseUrl,
                                        IDfSysObject sysObject,
                                        String formatName, int pageNumber,
                                        String pageModifier)
    throws MalformedURLException, UnsupportedEncodingException, DfException;

}
