/*
 * Reads and writes a send-mail configuration object whose content is an XML document. The static
 * helpers look up an existing object by name, create a new one, or pick the configuration that
 * matches a given sys object. setXmlContent stores the content, and getXmlContent reads it back as
 * a root node through the XML cache. The subject and message builders and the two flag readers all
 * start from that node. The builders take localized child entries in the order of the given
 * locales and join the non-empty ones. The overloads that take a sys object then run dollar
 * replacement on the joined text.
 */
package com.emc.d2.api.config.modules.sendmail;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarReplace;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class D2SendmailConfig extends D2ModuleDocConfig implements ID2SendmailConfig
{
  private static final Logger LOG = C6Logger.getAPILogger(D2SendmailConfig.class.getName());

  /**
   * Fetches the d2_sendmail_config object with this name through DfSessionUtil and casts it to the
   * interface.
   */
  public static ID2SendmailConfig getInstanceByName(IDfSession session, String objectName)
    throws DfException
  {
    return (ID2SendmailConfig)DfSessionUtil.getObjectByName(session, "d2_sendmail_config", objectName);
  }
  public static ID2SendmailConfig newObject(IDfSession session, String objectName)
    throws DfException
  {
    return (ID2SendmailConfig)D2ModuleDocConfig.newObject(session, "d2_sendmail_config", objectName);
  }

  public String getDefaultPath()
    throws DfException
  {
    return "/System/D2/Sendmail";
  }

  /**
   * Delegates matching to the inherited findValidConfigName and loads the named object in the sys
   * object's own session; returns null when no name is found.
   */
  public static ID2SendmailConfig findValidConfig(IDfSysObject sysObject)
    throws DfException
  {
    ID2SendmailConfig result = null;
    String configName = findValidConfigName(sysObject, "d2_sendmail_config");
    if(configName != null) {
      result = getInstanceByName(sysObject.getSession(), configName);
    }
    return result;
  }

  // Nothing to apply for this configuration type.
  public static void apply(IDfSession session, boolean clean)
    throws DfException, MessagingException
  {
  }

  public void setXmlContent(String xmlContent)
    throws DfException, SAXException
  {
    // An XML declaration with utf-8 encoding is prepended, so xmlContent must not carry its own;
    // two declarations make the parse fail with SAXException.
    XmlDocument xmlDocument = XmlUtil.loadFromString(
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
    // The content type is set before the serialized bytes are stored as the object's content.
    setContentType("xml");
    setContent(xmlDocument.getOutputStream(true));
  }
  public XmlNode getXmlContent()
    throws DfException
  {
    XmlNode result = null;
    try {
      // The document comes from the shared XML cache for this object. Any exception is logged only
      // at trace level and swallowed, so the caller then gets null.
      XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
      if(xmlDocument != null) {
        result = xmlDocument.getRootXmlNode();
      }
    }
    catch (Exception e) {
      LOG.trace("{}", e);
    }
    return result;
  }

  /**
   * Walks the locales in order and appends subject_<language> from list-subject, separated by " -
   * ". For example, locales [fr, en] with values "Bonjour" and "Hello" give "Bonjour - Hello".
   * Only the language part of each locale is used, and missing or empty entries are skipped. An
   * empty locale list returns "".
   */
  public String getSubject(List<Locale> locales)
    throws DfException
  {
    String result = "";
    XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-subject");
    for(int i = 0; xmlObjects != null && i < locales.size(); i++) {
      Locale locale = locales.get(i);
      XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
      if(xmlObject != null) {
        String sVal = xmlObject.getValue();
        if(sVal != null && (sVal.length() > 0)) {
          if(result.length() > 0) {
            result = result + " - ";
          }
          result = result + sVal;
        }
      }
    }
    return result;
  }
  public String getSubject(List<Locale> locales, IDfSysObject sysObject, IDfSession session, Map<String, String> attrMap)
    throws DfException
  {
    // The joined subject is built first, so dollar replacement runs once over all language
    // variants.
    String result = getSubject(locales);
    D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
    // The resolver is loaded with the sys object and then with the extra attribute map before the
    // replacement runs.
    dataResolver.put(sysObject);
    dataResolver.put(attrMap);
    result = D2DollarReplace.getString(result, dataResolver);
    return result;
  }

  /**
   * Same scheme as getSubject, using list-object and object_<language>. Parts are joined with
   * "<BR/><HR/><BR/>", so the result is meant to be rendered as HTML.
   */
  public String getMessage(List<Locale> locales)
    throws DfException
  {
    String result = "";
    XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-object");
    for(int i = 0; xmlObjects != null && i < locales.size(); i++) {
      Locale locale = locales.get(i);
      XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
      if(xmlObject != null) {
        String sVal = xmlObject.getValue();
        if(sVal != null && (sVal.length() > 0)) {
          if(result.length() > 0) {
            result = result + "<BR/><HR/><BR/>";
          }
          result = result + sVal;
        }
      }
    }
    return result;
  }
  public String getMessage(List<Locale> locales,IDfSysObject sysObject, IDfSession session,Map<String, String> attrMap)
      throws DfException { 	 	
	  // As in the subject overload, the dollar replacement runs on the fully joined message.
	  String result = getMessage(locales);
	  D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
	  dataResolver.put(sysObject);
	  dataResolver.put(attrMap);
	  result = D2DollarReplace.getString(result, dataResolver);
	  return result; 	 	
 	}

/**
 * The comparison is exact and case-sensitive: "TRUE" or a missing node gives false.
 */
public boolean isAttachFileEnabled()
	    throws Exception
	  {
	    XmlNode node = getXmlContent().getFirstXmlNode("enable_attachments");
	    return node != null && "true".equals(node.getValue());
	  }

	  /**
	   * Read the same way as the attachment flag: only the exact text "true" under enable_external
	   * enables it.
	   */
	  public boolean isExternalAddressEnabled()
	    throws Exception
	  {
	    XmlNode node = getXmlContent().getFirstXmlNode("enable_external");
	    return node != null && "true".equals(node.getValue());
	  }
}
