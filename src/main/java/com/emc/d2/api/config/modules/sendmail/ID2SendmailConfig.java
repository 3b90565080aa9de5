/*
 * Declares the contract for send-mail configuration objects. It holds the repository type name and
 * default folder, raw XML content access, subject and message builders by locale, with and without
 * dollar replacement, and the attachment and external-address flags.
 */
package com.emc.d2.api.config.modules.sendmail;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

public abstract interface ID2SendmailConfig extends ID2ModuleDocConfig
{
  /**
   * This type name is the one the implementation passes when it looks up or creates objects.
   */
  public static final String D2_SENDMAIL_CONFIG = "d2_sendmail_config";
  public static final String DEFAULT_PATH = "/System/D2/Sendmail";
  public abstract void setXmlContent(String xmlContent)
    throws DfException, SAXException;
  public abstract XmlNode getXmlContent()
    throws DfException;
  public abstract String getSubject(List<Locale> locales)
    throws DfException;
  public abstract String getSubject(List<Locale> locales, IDfSysObject sysObject, IDfSession session, Map<String, String> attrMap)
    throws DfException;
  public abstract String getMessage(List<Locale> locales)
    throws DfException;
  public abstract String getMessage(List<Locale> locales, IDfSysObject sysObject, IDfSession session, Map<String, String> attrMap)
    throws DfException;

  public abstract boolean isAttachFileEnabled()
    throws Exception;

  public abstract boolean isExternalAddressEnabled()
    throws Exception;
}
