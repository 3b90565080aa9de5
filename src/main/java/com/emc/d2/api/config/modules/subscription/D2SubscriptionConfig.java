/*
 * Holds one subscription configuration stored as a d2_subscription_config object, and uses it to
 * decide who is told about an event on a repository object and how. The static apply method
 * queries the configs attached to the object that list the event, keeps those whose qualification
 * matches the object, and prunes the subscribers. It then either records an audit entry for
 * deferred configs or mails the users through sendMail. Mail subject and body come from the
 * config's cached XML content, with dollar placeholders resolved against the item and, when
 * setSentBy was called first, a $USER value. addEvent is a separate path that only saves
 * d2c_subscription_queue entries for matching configs; the event_name/qualification and
 * locale/label repeating attributes are read as index-aligned pairs.
 */
package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtilCore;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarItem;
import com.emc.d2.api.dollaritem.D2DollarProcessor;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorForeachdocData;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

public final class D2SubscriptionConfig extends D2ModuleDocConfig implements ID2SubscriptionConfig { 
  private final static Logger LOG = C6Logger.getAPILogger(D2SubscriptionConfig.class.getName());
  
  /**
   * Per-instance sender name, set by apply just before sendMail and read by the getMailSubject and
   * getMailObject overloads; while null, no $USER value is put into the dollar resolver.
   */
  public String m_sentBy  = null;

  public static ID2SubscriptionConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
    // Looks the config up by object_name among d2_subscription_config objects only and casts the
    // result to the interface.
    return (ID2SubscriptionConfig) DfSessionUtil.getObjectByName(session, "d2_subscription_config", objectName);
  }
  
  public static ID2SubscriptionConfig newObject(IDfSession session, String objectName) throws DfException {
    // The new object is only created in the session and given its name here; nothing in this
    // method saves it.
    ID2SubscriptionConfig result = (ID2SubscriptionConfig) session.newObject("d2_subscription_config");
    
    ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
    return result;
  }
  
  @Override
  public String getDefaultPath() throws DfException {
    // Default repository folder for subscription configs.
    return ("/System/D2/Subscriptions");
  }
  
  /**
   * Apply to all Subscriptions attached to persistentObject items.
   * 
   * @param persistentObject persistent object
   * @param userFromName username from who the action is performed
   * @param eventName event's name
   * @throws DfException the df exception
   * @throws javax.mail.MessagingException the messaging exception
   */
  @SuppressWarnings("unchecked")
  public static void apply(IDfPersistentObject persistentObject, String userFromName, String eventName) throws DfException, javax.mail.MessagingException {
    IDfSession session = persistentObject.getSession();
    // The acting user's name is resolved here so that it can be matched against the subscriber
    // names and dropped from the recipients below.
    userFromName = DfSessionUtil.getLoginUserName(userFromName, persistentObject);
    LOG.debug(" Get Subscription List ");
    // Get tree subscription
    D2cSubscriptionList subscriptionList = D2cSubscription.getSubscriptionList(session, null, persistentObject, false);
    if (subscriptionList != null) {
      LOG.debug(" List config names : {}",subscriptionList.getConfigNames());
      // search all subscription_config related to event_name and that the
      // currentUser have access to
      StringBuffer dql = new StringBuffer(128);
      // Builds one DQL query for the configs that list this event and are named in the
      // subscription list, with each literal quote-escaped. For event d2_checkin and names A and B
      // the text becomes "select r_object_id from d2_subscription_config where any event_name =
      // 'd2_checkin' and object_name in ('A', 'B')".
      dql.append("select r_object_id from ").append("d2_subscription_config").append(" where any event_name = '").append(StringUtil.escapeQuote(eventName)).append("' and object_name in (");
      // search Subscriptions with the name on the list
      boolean comma = false;
      Iterator<String> iterator = subscriptionList.getConfigNames().iterator();
      while (iterator.hasNext()) {
        String subscriptionConfigName = iterator.next();
        if (comma) {
          dql.append(", ");
        }
        dql.append("'").append(StringUtil.escapeQuote(subscriptionConfigName)).append("'");
        comma = true;
      }
      dql.append(")");
      IDfQuery query = new DfQuery();
      IDfCollection col = null;
      LOG.debug(" DQL Request : {}",dql);
      try {
        query.setDQL(dql.toString());
        // The collection is closed in the finally block, even when sending mail or writing the
        // audit entry throws.
        col = query.execute(session, IDfQuery.DF_READ_QUERY);
        while (col.next()) {
          IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
          ID2SubscriptionConfig subscriptionConfig = (ID2SubscriptionConfig) session.getObject(objectId);
          // check the rules
          if (subscriptionConfig.isQualificationValid(eventName, persistentObject)) {
            List<String> userToNames = subscriptionList.getUserNames(subscriptionConfig.getObjectName());
            LOG.debug(" {} users subscribe to event {}  ", String.valueOf(userToNames.size()), eventName);
            // purge user who cannot be subscribed to this item !
            int pos = userToNames.indexOf(userFromName);
            if (pos != -1) { // remove the current userName from the list of subscribers
              userToNames.remove(pos);
            }
            // Walks the list backwards so that remove(i) only shifts entries already checked; with
            // users [a, b, c] and b removed at i = 1, the loop goes on at i = 0 with a still in
            // place.
            for (int i = userToNames.size() - 1; i >= 0; i--) {
              String tmpUserName = userToNames.get(i);
              // get list of available subscriptions for the given user,
              // if config name is not on t his list remove user and
              // dereference
              List<String> allValidConfigNames = findAllValidConfigNames(session, tmpUserName, persistentObject, "d2_subscription_config");
              if (allValidConfigNames.indexOf(subscriptionConfig.getObjectName()) == -1) {
                userToNames.remove(i);
                // Drops the subscription both at the session level and on this object, so the user
                // is not checked again on later events.
                D2cSubscription.unsubscribe(subscriptionConfig.getObjectName(), session, tmpUserName);
                D2cSubscription.unsubscribe(subscriptionConfig.getObjectName(), persistentObject, tmpUserName);
              }
            }
            LOG.debug("after purging it remains {} users.", String.valueOf(userToNames.size()));
            // The is_deferred attribute chooses between recording an audit entry here and mailing
            // right away in the else branch.
            if (subscriptionConfig.isDeferred()) {
              LOG.debug("Subscription is deferred");
              // create audit entry
              XmlNode xmlContent = subscriptionConfig.getXmlContent();
              XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-object");
              IDfTypedObject docbaseConfig = session.getDocbaseConfig();
              // mail object
              HashMap<String, String> attributes = new HashMap<String, String>();
              // Loops over the repository's dd_locales values, so the body template is processed
              // once per configured language.
              for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
                String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
                Locale locale = LocaleUtil.getLocale(strLocale);
                // Looks for the body template named after the language code, for example object_en
                // for an English locale.
                XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
                // A fresh resolver per locale, seeded with the object, so placeholder data from
                // one language does not carry over to the next.
                D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
                dataResolver.put(persistentObject);
                if (xmlObject != null && xmlObject.getValue() != null) {
                  D2DollarProcessor dollarProcessor = new D2DollarProcessor(xmlObject.getValue(), dataResolver);
                  List<D2DollarItem> dollarItems = dollarProcessor.getDollarItems();
                  for (D2DollarItem dollarItem : dollarItems) {
                    Object obj = dollarItem.getValue();
                    // Only foreach document data is merged into the audit attributes; where keys
                    // repeat, later items and later locales overwrite earlier ones.
                    if (obj instanceof D2DollarProcessorForeachdocData) {
                      D2DollarProcessorForeachdocData data = (D2DollarProcessorForeachdocData) obj;
                      List<HashMap<String, String>> list = data.getList();
                      for (HashMap<String, String> hashMap : list) {
                        attributes.putAll(hashMap);
                      }
                    }
                  }
                }
                // Only for d2_destroy are the resolved body and subject stored, under mail_object
                // and mail_subject; each locale that has a value overwrites them, so the last such
                // locale in dd_locales wins.
                if (eventName.equalsIgnoreCase("d2_destroy")) {
                  if (xmlObject != null && xmlObject.getValue() != null) {
                    attributes.put("mail_object", replaceDollarValue(xmlObject.getValue(), dataResolver));
                  }
                  XmlNode xmlSubjects = xmlContent.getFirstXmlNode("list-subject");
                  XmlNode xmlSubject = xmlSubjects.getFirstXmlNode("subject_" + locale.getLanguage());
                  if (xmlSubject != null && xmlSubject.getValue()!= null && xmlSubject.getValue().length() > 0) { 
                    attributes.put("mail_subject", replaceDollarValue(xmlSubject.getValue(), dataResolver));
                  }
                }
              }
              // The audit entry gets the pruned subscriber list and the attributes gathered over
              // all locales.
              D2cSubscriptionAudit.audit(userToNames, userFromName, persistentObject, subscriptionConfig, attributes);
            } else {
              // The sender has to be set before sendMail, because the subject and body resolvers
              // read it for $USER.
              subscriptionConfig.setSentBy(userFromName);
              subscriptionConfig.sendMail(userToNames, persistentObject);
            }
          }
        }
      } finally {
        if (col != null) { // close collection
          col.close();
        }
      }
    }
  }

  /**
   * Resolves the dollar items in the template, collects one text per item name, and replaces every
   * name in a single pass. With template "Doc $A" and item $A valued "x" the result is "Doc x";
   * replaced text is not scanned again, so a value that contains another name stays as it is.
   */
  private static String replaceDollarValue(String initialMailObject, D2DollarDataResolver foreachDataResolver) {
    D2DollarProcessor dollarProcessor = new D2DollarProcessor(initialMailObject, foreachDataResolver);
    HashMap<String, String> values = new HashMap<String, String>();
    List<D2DollarItem> dollarItems = dollarProcessor.getDollarItems();
    for (D2DollarItem dollarItem : dollarItems) {
      // A name that appears again in the template is expected to carry foreach document data, and
      // its text is appended to the earlier value. Any other repeated value replaces the earlier one.
      if (values.containsKey(dollarItem.getName()) && dollarItem.getValue() instanceof D2DollarProcessorForeachdocData) {
        String value = values.get(dollarItem.getName());
        value += ((D2DollarProcessorForeachdocData) dollarItem.getValue()).toString();
        values.put(dollarItem.getName(), value);
      } else {
        // The first occurrence of a name, and any repeat whose value is not foreach data, stores
        // the value's toString, replacing what was stored before.
        values.put(dollarItem.getName(), dollarItem.getValue().toString());
      }
    }
    // searchList and replacementList are filled in the same map order, so index j pairs each name
    // with its own value.
    String[] searchList = new String[values.size()];
    String[] replacementList = new String[values.size()];

    int j = 0;
    for (Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, String> entry = iterator.next();
      searchList[j] = entry.getKey();
      replacementList[j] = entry.getValue();
      j++;
    }
    return StringUtils.replaceEach(initialMailObject, searchList, replacementList);
  }
  
  /**
   * Checks the event's qualification as a DQL where clause restricted to this one object. For a
   * dm_document with condition a_status='Draft' it asks for "dm_document(all) where
   * (a_status='Draft') and r_object_id = '<item id>'" and is true only when an id comes back. Any
   * DfException, such as a bad condition, gives false, and an empty condition gives true without a
   * query.
   */
  @Override
  public boolean isQualificationValid(String eventName, IDfPersistentObject item) throws DfException {
    boolean result = true;
    
    // getQualification returns "" rather than null, so trim is called on a string in every case.
    String condition = getQualification(eventName).trim();
    LOG.debug(" Validating the qualification : ");
    LOG.debug(" condition : " + condition + " item : " + item.getObjectId().getId() + "  eventName : " + eventName);
    if (condition != null && condition.length() != 0) {
      StringBuffer tmpQualification = new StringBuffer();
      if (item instanceof IDfSysObject) {
        IDfSysObject sysObject = (IDfSysObject) item;
        // the getAll will allow to retrieve object even if user own access are
        // insufficient
        tmpQualification.append(sysObject.getTypeName()).append("(all)");
      } else {
        // Non-sysobjects use the plain type name, without the (all) modifier.
        tmpQualification.append(item.getType().getName());
      }
      tmpQualification.append(" where (").append(condition).append(") and ");
      tmpQualification.append("r_object_id = '").append(item.getObjectId()).append("'");
      try {
        // Runs in the config's own session, not in the session of the item passed in.
        result = !getSession().getIdByQualification(tmpQualification.toString()).isNull();
      } catch (DfException e) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Returns the qualification stored at the same index as the first matching event_name, or ""
   * when the event is not listed or the value is null.
   */
  public String getQualification(String eventName) throws DfException {
    String result = "";
    
    int pos = findString("event_name", eventName);
    if (pos != -1) {
      result = getRepeatingString("qualification", pos);
    }
    
    if (result == null) {
      result = "";
    }
    
    return result;
  }
  
  @Override
  public void sendMail(List<String> userNames, IDfPersistentObject item) throws DfException, MessagingException {
    IDfSession session = getSession();
    ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
    
    MailSender mailSender = mailConfig.getMailSender();
    // This sender address is used only for raw email recipients; the user branches call
    // getFromInternetAddress again.
    InternetAddress addressFrom = mailConfig.getFromInternetAddress();
        
    Map<String, String> mapFiles = new HashMap<String, String>();
        
    if (item instanceof IDfSysObject) {
      IDfSysObject sysObject = (IDfSysObject) item;
      // The primary content is attached only when add_attachment is true in the XML content.
      if (isAttachmentAdded()) {
        mapFiles.putAll(getPrimaryContentFiles(sysObject));
      }
      // Rendition files are added for every sysobject whatever add_attachment says; entries are
      // keyed by file name, so a rendition with the same name as the primary content replaces its
      // path.
      mapFiles.putAll(getRenditionFiles(sysObject));
    }
    
    // The dd_locales order decides the order in which the languages are joined in the combined
    // subject and body.
    List<Locale> locales = new ArrayList<Locale>();
    IDfTypedObject docbaseConfig = session.getDocbaseConfig();
    for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
      String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
      Locale locale = LocaleUtil.getLocale(strLocale);
      locales.add(locale);
    }
     // mail object
    HashMap<String, String> mailSubjects = new HashMap<String, String>();
    HashMap<String, String> mailObjects  = new HashMap<String, String>();
    
    // Combined text across all locales, kept as the fallback for recipients whose language cannot
    // be matched.
    String mailSubject = getMailSubject(locales, item);
    String mailObject  = getMailObject(locales, item);
    
    // Keyed by language code only, so two locales with the same language, such as fr_FR and fr_CA,
    // leave the text of the later one.
    for (Locale locale : locales) {
      String tmpSubject = getMailSubject(locale, item);
      mailSubjects.put(locale.getLanguage(), tmpSubject);
      String tmpObject = getMailObject(locale, item);
      mailObjects.put(locale.getLanguage(), tmpObject);
    }
        
    List listInternetAddresses = new ArrayList();
        
    if (userNames != null && userNames.size() > 0) {
            
      Iterator<String> iterator = userNames.iterator();
      while (iterator.hasNext()) {
        String userName = iterator.next();
        // A null user means the name is not a repository user, and the final else branch then
        // treats it as an email address.
        IDfUser user = session.getUser(userName);
        if (user != null) {
          if (user.isGroup()) {
            List<String> groupUserNames = DfUserUtil.getAllUsersNames(session, userName);
            Iterator<String> groupIterator = groupUserNames.iterator();
            while (groupIterator.hasNext()) {
              String tmpUserName = groupIterator.next();
              InternetAddress address = null;
              try {
                // user is reassigned to the member here, so the preference lookup and the
                // permission check below apply to the member and not to the group.
                user = session.getUser(tmpUserName);
                address = new InternetAddress(user.getUserAddress());
              } catch (AddressException e) {
                // ignore User without Address
              } catch (DfException e) {
                // ignore User without Address
              }
              // listInternetAddresses removes duplicate addresses across direct users and group
              // members, so each address receives at most one mail per call.
              if (address != null && !listInternetAddresses.contains(address)) {
                listInternetAddresses.add(address);
                String language = null;
                try {
                  ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, user.getUserName());
                  language = userPreference.getDefaultLanguage();
                } catch (C6ObjectNotFoundByNameException e) {
                  // user may not have preferences, allow to specify default language !
                }
                boolean hasPermission = true;
                if (item instanceof IDfSysObject) {
                  IDfSysObject sysObject = (IDfSysObject) item;
                  // Read is required when files are attached, since the mail then carries the
                  // content; otherwise Browse is enough.
                  String permission =  (mapFiles.size() > 0) ? "Read" : "Browse";
                  hasPermission = sysObject.hasPermission(permission, user.getUserName());
                }
                if (hasPermission) {
                  // With no preferred language, or one not among the repository locales, the mail
                  // uses the subject and body combined across all locales. Otherwise it uses that
                  // language's own text, looked up by language code.
                  if (language == null || language.length() == 0 || !mailSubjects.containsKey(language)) {
                    sendMessage(mailSender, mailSubject, mailObject, mapFiles, address, mailConfig.getFromInternetAddress());
                  } else {
                    sendMessage(mailSender, mailSubjects.get(language), mailObjects.get(language), mapFiles, address, mailConfig.getFromInternetAddress());
                  }
                }
              }
            }
          } else {
            // Direct user: same address, language and permission handling as for a group member,
            // but without the member lookup.
            InternetAddress address = null;
            try {
              address = new InternetAddress(user.getUserAddress());
            } catch (AddressException e) {
              // ignore User without Address
            }
            if (address != null && !listInternetAddresses.contains(address)) {
              listInternetAddresses.add(address);
              String language = null;
              try {
                ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, user.getUserName());
                language = userPreference.getDefaultLanguage();
              } catch (C6ObjectNotFoundByNameException e) {
                // user may not have preferences, allow to specify default language !
              }
              boolean hasPermission = true;
              if (item instanceof IDfSysObject) {
                IDfSysObject sysObject = (IDfSysObject) item;
                String permission =  (mapFiles.size() > 0) ? "Read" : "Browse";
                hasPermission = sysObject.hasPermission(permission, user.getUserName());
              }
              if (hasPermission) {
                if (language == null || language.length() == 0 || !mailSubjects.containsKey(language)) {
                  sendMessage(mailSender, mailSubject, mailObject, mapFiles, address, mailConfig.getFromInternetAddress());
                } else {
                  sendMessage(mailSender, mailSubjects.get(language), mailObjects.get(language), mapFiles, address, mailConfig.getFromInternetAddress());
                }
              }
            }
          }
        } else {
          InternetAddress address = null;
          try {
            // The name is parsed directly as an email address; such recipients get the combined
            // text with no permission or language check.
            address = new InternetAddress(userName);
          } catch (AddressException e) {
            // ignore User without Address
          }
          if (address != null && !listInternetAddresses.contains(address)) {
            listInternetAddresses.add(address);
            sendMessage(mailSender, mailSubject, mailObject, mapFiles, address, addressFrom);
          }
        }
      }
    }
  }
    
  /**
   * Builds and sends one message. An AddressException is rethrown as DfException and ends
   * sendMail's loop, while any other failure is only logged, so later recipients are still mailed.
   */
  private void sendMessage(MailSender mailSender, String mail_subject, String mail_object, Map mapFiles, InternetAddress addressTo, InternetAddress addressFrom) throws DfException {
    MailMessage msg = new MailMessage();
    msg.setFrom(addressFrom);
    try {
      msg.setTo(addressTo);
      // Attachments are set only when at least one file was found.
      if (mapFiles.size() > 0) {
        msg.setAttachmentFiles(mapFiles);
      }
      msg.setSubject(mail_subject);
      msg.setContent(mail_object, true);
      mailSender.sendMessage(msg);
      LOG.info("Send mail To : {}",addressTo);
    } catch (AddressException e) {
      throw new DfException(e.getMessage());
    } catch (Exception e) {
      LOG.error("{}",e);
    }
  }
  
  /**
   * Joins the non-empty subject_<lang> values in locale order with " - "; with en "New doc" and fr
   * "Nouveau doc" the result is "New doc - Nouveau doc", and with none it is "".
   */
  public String getMailSubject(List<Locale> locales) throws DfException {
    String result = "";
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-subject");
    
    for (Locale locale : locales) {
      XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
      if (xmlObject != null) {
        String value = xmlObject.getValue();
        if (value != null && value.length() > 0) {
          if (result.length() > 0) {
            result += " - ";
          }
          result += value;
        }
      }
    }
        
    return result;
  }
  
  /**
   * Resolves placeholders in the combined subject against the item and, only when set, the sender
   * as $USER.
   */
  public String getMailSubject(List<Locale> locales, IDfPersistentObject item) throws DfException {
    String result = getMailSubject(locales);
    
    D2DollarDataResolver dollarResolver = new D2DollarDataResolver(getSession());
    if (getSentBy() != null) {
      dollarResolver.put("$USER", getSentBy());
    }
    dollarResolver.put(item);
    result = D2DollarReplace.getString(result, dollarResolver);
    
    return result;
  }
  
  /**
   * Same as the combined version for one language; gives "" when there is no subject for that
   * language code.
   */
  public String getMailSubject(Locale locale, IDfPersistentObject item) throws DfException {
    String result = "";
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-subject");
       
    XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
    if (xmlObject != null) {
      String value = xmlObject.getValue();
      if (value != null && value.length() > 0) {
        if (result.length() > 0) {
          result += " - ";
        }
        result += value;
      }
    }
    
    D2DollarDataResolver dollarResolver = new D2DollarDataResolver(getSession());
    if (getSentBy() != null) {
      dollarResolver.put("$USER", getSentBy());
    }
    dollarResolver.put(item);
    result = D2DollarReplace.getString(result, dollarResolver);
        
    return result;
  }
  
  /**
   * Joins the non-empty body templates in locale order with "<BR/><HR/><BR/>" between them, so the
   * combined body shows each language in turn with a rule between.
   */
  public String getMailObject(List<Locale> locales) throws DfException {
    String result = "";
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-object");
    
    for (Locale locale : locales) {
      XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
      if (xmlObject != null) {
        String value = xmlObject.getValue();
        if (value != null && value.length() > 0) {
          if (result.length() > 0) {
            result += "<BR/><HR/><BR/>";
          }
          result += value;
        }
      }
    }
        
    return result;
  }
  
  public String getMailObject(List<Locale> locales, IDfPersistentObject item) throws DfException {
    String result = getMailObject(locales);
    
   D2DollarDataResolver dollarResolver = new D2DollarDataResolver(getSession());
    if (getSentBy() != null) {
      dollarResolver.put("$USER", getSentBy());
    }
    dollarResolver.put(item);
    result = D2DollarReplace.getString(result, dollarResolver);
    
    return result;
  }
  
  /**
   * Single-language body with the same placeholder resolution as the combined version; "" when
   * there is no object node for the language.
   */
  public String getMailObject(Locale locale, IDfPersistentObject item) throws DfException {
    String result = "";
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-object");
    
    XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
    if (xmlObject != null) {
      String value = xmlObject.getValue();
      if (value != null && value.length() > 0) {
        if (result.length() > 0) {
          result += "<BR/><HR/><BR/>";
        }
        result += value;
      }
    }
        
    D2DollarDataResolver dollarResolver = new D2DollarDataResolver(getSession());
    if (getSentBy() != null) {
      dollarResolver.put("$USER", getSentBy());
    }
    dollarResolver.put(item);
    result = D2DollarReplace.getString(result, dollarResolver);    
    return result;
  }
  
  /**
   * Boolean.valueOf is true only for "true" in any letter case, so a missing node, an empty value
   * or "yes" all mean no primary attachment.
   */
  public boolean isAttachmentAdded() throws DfException {
    boolean result = false;
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlAttachment = xmlContent.getFirstXmlNode("add_attachment");
    
    if (xmlAttachment != null) {
      result = Boolean.valueOf(xmlAttachment.getValue()).booleanValue();
    }
    
    return result;
  }
  
  /**
   * Each child of rendition_formats holds one format name, and the result keeps their order.
   */
  public List<String> getAttachedRenditionFormats() throws DfException {
    List<String> result = new ArrayList<String>();
    
    XmlNode xmlContent = getXmlContent();
    XmlNode xmlRenditionFormats = xmlContent.getFirstXmlNode("rendition_formats");
    
    if (xmlRenditionFormats != null) {
      List<XmlNode> childs = xmlRenditionFormats.getChildNodes(); 
      if (childs != null) {
        Iterator<XmlNode> iterator = childs.iterator();
        while (iterator.hasNext()) {
          XmlNode xmlChild = iterator.next();
          result.add(xmlChild.getValue().toString());
        }
      }
    }
    
    return result;
  }
  
  /**
   * Returns at most one entry, a Windows-compatible file name mapped to a local file path, and
   * only when the object has content. Any DfException is logged as a warning and leaves the map
   * empty, so the mail still goes out without it.
   */
  private Map<String, String> getPrimaryContentFiles(IDfSysObject sysObject) {
    Map<String, String> result = new HashMap<String, String>(); 
    try {
      if (!sysObject.getContentsId().isNull()) {
        String fileName = DfObjectUtilCore.getCompatibleFilenameForWindows(sysObject, sysObject.getFormat());
        String filePath = D2ContentManager.getFile(sysObject, null);
        if (filePath != null && filePath.length() > 0) {
          result.put(fileName, filePath);
        }
      }
    } catch (DfException e) {
      LOG.warn("{}",e.getMessage());
    }
    return result;
  }
    
  /**
   * Format names the repository does not know (getFormat returns null) are skipped, and a
   * DfException for one format is logged while the loop goes on to the next.
   */
  private Map<String, String> getRenditionFiles(IDfSysObject sysObject) throws DfException {
    Map<String, String> result = new HashMap<String, String>();
    
    List<String> formats = getAttachedRenditionFormats();
    Iterator<String> iterator = formats.iterator();
    while (iterator.hasNext()) {
      String formatName = iterator.next();
      try {
        IDfFormat format = sysObject.getSession().getFormat(formatName);
        if (format != null) {
          String fileName = DfObjectUtilCore.getCompatibleFilenameForWindows(sysObject, format);
          String filePath = D2ContentManager.getFileEx(sysObject, null, formatName, 0, false);        
          if (filePath != null && filePath.length() > 0) {
            result.put(fileName, filePath);
          }
        }
      } catch (DfException e) {
        LOG.error("{}",e);
      }
    }
    return result;
  }
  
  @Override
  public String getLabel(Locale locale) throws DfException {
    String result = "";
    int pos = findString("locale", locale.getLanguage());
    if (pos != -1) {
      result = getRepeatingString("label", pos);
    }
    return result;
  }
  
  @Override
  public void setLabel(Map labels) throws DfException {
    removeAll("locale");
    removeAll("label");
    
    Iterator iterator = labels.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry) iterator.next();
      String locale = (String) e.getKey();
      String label = (String) e.getValue();
      
      appendString("locale", locale);
      appendString("label", label);
    }
  }
  
  @Override
  public XmlNode getXmlContent() throws DfException {
    XmlNode result = null;
    try {
      XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
      if (xmlDocument != null) {
        result = xmlDocument.getRootXmlNode();
      }
    } catch (Exception e) {
      LOG.error("{}",e);
    }
    return result;
  }
  
  @Override
  public List<String> getEventNames() throws DfException {
    List<String> result = new ArrayList<String>();
    
    int count = getValueCount("event_name");
    for (int i=0; i<count; i++) {
      result.add(getRepeatingString("event_name", i));
    }
    
    return result;
  }
  
  /**
   * Unlike getQualification, this returns null when the event is not listed and passes a stored
   * null through unchanged.
   */
  @Override
  public String getQualifications(String event) throws DfException {
    int pos = findString("event_name", event);
    if (pos != -1) {
      return getRepeatingString("qualification", pos);
    }
    return null;
  }
  
  @Override
  public void setEventNames(List<String> eventNames) throws DfException {
    removeAll("event_name");
    Iterator<String> iterator = eventNames.iterator();
    while (iterator.hasNext()) {
      String eventName = iterator.next();
      appendString("event_name", eventName);
    }
  }
  
  @Override
  public void setQualifications(List<String> qualifications) throws DfException {
    removeAll("qualification");
    Iterator<String> iterator = qualifications.iterator();
    while (iterator.hasNext()) {
      String qualification = iterator.next();
      appendString("qualification", qualification);
    }
  }
  
  @Override
  public void setXmlContent(String xmlContent) throws DfException, SAXException {
    XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+xmlContent);
    setContentType("xml");
    setContent(xmlDocument.getOutputStream(true));
  }

  /**
   * List of available subscription config names.
   * 
   * @param session docbase session
   * @param userName userName
   * @param persistentObject persistent object
   * @return list of names of the subscription configs valid for the persistentObject
   * @throws DfException the df exception
   */
  public static List<String> getList(IDfSession session, String userName, IDfPersistentObject persistentObject) throws DfException {
    return findAllValidConfigNames(session, userName, persistentObject, "d2_subscription_config");
  }

  /**
   * Asks the document set switch named d2_subscription_config which configs apply to this user and
   * object, and returns an empty list when no switch is found.
   */
  public static List<String> findAllValidConfigNames(IDfSession session, String userName, IDfPersistentObject persistentObject, String moduleConfigType) throws DfException {
    List<String> result;
    // get allowed type(s) from document set switch
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, "d2_subscription_config", false);
    if (documentSetSwitch == null) {
      result = new ArrayList<String>();
    } else {
      result = documentSetSwitch.findAllValidConfigNames(persistentObject, userName, null, "d2_subscription_config");
    }
    return result;
  }
  
  /**
   * Saves one queue entry per config that lists the event and whose qualification matches the
   * object; nothing is mailed here. On an Oracle repository the work runs in a separate audit
   * session that the finally block releases.
   */
  public static void addEvent(IDfSession session, String eventName, IDfPersistentObject persistentObject,  int priority)
          throws DfException {
    StopWatch stopWatch = new StopWatch(true);
    // Read before any session switch, so sent_by records the caller's user and not the user of the
    // audit session.
    String userName = session.getLoginUserName();
    boolean isPrivateSession = false;
    if (session.getDBMSName().equalsIgnoreCase("oracle")) {
      session = D2Session.getAuditSession(session);
      isPrivateSession=true;
    }
    
    try {
      // search all subscription_config related to event_name and that the currentUser have access to
      D2cSubscriptionList subscriptionList = D2cSubscription.getSubscriptionList(session, null, persistentObject, false);
      if (subscriptionList!=null) {
        LOG.debug(" List config names  : {}", subscriptionList.getConfigNames());
        StringBuffer dql = new StringBuffer(128);
        dql.append("select r_object_id from ").append("d2_subscription_config").append(" where any event_name = '").append(StringUtil.escapeQuote(eventName)).append("' and object_name in (");
        // search Subscriptions with the name on the list
        boolean comma = false;
        Iterator<String> iterator = subscriptionList.getConfigNames().iterator();
        while (iterator.hasNext()) {
          String subscriptionConfigName = iterator.next();
          LOG.debug(" --- subscriptionConfigName : " + subscriptionConfigName);
          if (comma) {
            dql.append(", ");
          }
          dql.append("'").append(StringUtil.escapeQuote(subscriptionConfigName)).append("'");
          comma = true;
        }
        dql.append(")");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        LOG.debug(" DQL Request : {}", dql);
        try {
          query.setDQL(dql.toString());
          col = query.execute(session, IDfQuery.DF_READ_QUERY);
          IDfId itemId = persistentObject.getObjectId();
          while (col.next()) {
            IDfId configobjectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
            // check the rules
            ID2SubscriptionConfig subscriptionConfig = (ID2SubscriptionConfig) session.getObject(configobjectId);
            LOG.debug(" --- subscriptionConfig : " + subscriptionConfig.getObjectName() + " eventName : " + eventName);
            if (subscriptionConfig.isQualificationValid(eventName, persistentObject)) {
              LOG.debug(" --- Qualification valid - Adding Event to queue: ");
              // add a subscription item to be send
              ID2cSubscriptionQueue subscriptionQueue = (ID2cSubscriptionQueue) session.newObject("d2c_subscription_queue");
              subscriptionQueue.setId("item_id", itemId);
              subscriptionQueue.setString("event_name", eventName);
              subscriptionQueue.setString("sent_by", userName);
              subscriptionQueue.save();
            } else {
              LOG.debug(" Qualification not valid on event : {} ", eventName);
            }
          }
        } finally {
          if (col != null) { // close collection
            col.close();
          }
        }
      }
    } finally {
      if (isPrivateSession) {
        session.getSessionManager().release(session);
      }
    }
    // Logs the time taken by the whole call, including the query and the saves.
    LOG.debug("Add subscription object ({})", stopWatch);
  }

  @Override
  public String getSentBy() throws DfException {
    return m_sentBy;
  }
  @Override
  public void setSentBy(String userName) throws DfException {
    m_sentBy = userName;
  }

  @Override
  public boolean isDeferred() throws DfException {
    return getBoolean("is_deferred");
  }
  
  @Override
  public void setDeferred(boolean isDeferred) throws DfException {
    setBoolean("is_deferred", isDeferred);
  }
  
  
}
