/*
 * Generates attribute values, such as document names, from naming configurations stored as
 * d2_naming_config repository objects. The static apply methods pick the configs that apply to a
 * document and decide whether naming runs. They then expand each template's $value references,
 * date placeholder and counter number, pass the text through the config's regex replacements and
 * write it into the target attribute. Counter numbers come from getNextCounterValue. It either
 * advances the config's own counter through its intervals and saves the config, or asks a per-key
 * D2NamingCounter for the number. The accessors map single and repeating attributes; pairs such as
 * interval_start/interval_end and the three regexp lists must stay aligned by index.
 */
package com.emc.d2.api.config.modules.naming;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.exceptions.D2NamingEmptyCounterException;
import com.emc.d2.api.utils.D2Util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

/**
 * Each instance wraps one d2_naming_config object and reads and writes its attributes through
 * inherited accessors. Changes made by the setters reach the repository only when save runs.
 */
public final class D2NamingConfig extends D2ModuleConfig implements ID2NamingConfig
{
   private static final Logger LOG = C6Logger.getAPILogger(D2NamingConfig.class.getName());

   /**
    * Looks the config up by object_name within the d2_naming_config type and casts the result to
    * ID2NamingConfig.
    */
   public static ID2NamingConfig getInstanceByName(IDfSession session, String objectName)
      throws DfException
   {
      return (ID2NamingConfig) DfSessionUtil.getObjectByName(session, "d2_naming_config", objectName);
   }

   /**
    * Creates a config of the d2_naming_config type with the given name through the shared
    * module-config factory; save links it and sets its ACLs.
    */
   public static ID2NamingConfig newObject(IDfSession session, String objectName)
      throws DfException
   {
      return (ID2NamingConfig) D2ModuleConfig.newObject(session, "d2_naming_config", objectName);
   }

   public static String findValidConfigName(IDfSysObject sysObject)
      throws DfException
   {
      return findValidConfigName(sysObject, "d2_naming_config");
   }

   /**
    * Maps each config's object_name to its stored counter value. The map is empty when the
    * d2_naming_config type is not installed. If two configs share a name, the row read later
    * overwrites the earlier one.
    */
   public static Map<String, Integer> getNamingsCounterValues(IDfSession session)
      throws DfException
   {
      Map<String, Integer> result = new HashMap<>();
      if (DfTypeUtil.isInstalled(session, "d2_naming_config"))
      {
         String dql = "select object_name, counter from d2_naming_config";
         IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
               String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
               int counter = col.getInt("counter");
               result.put(objectName, new Integer(counter));
            }
         }
         finally
         {
            // Closing in finally releases the query collection even when reading a row throws.
            if (col != null)
               col.close();
         }
      }
      return result;
   }

   private String getTemplateName()
      throws DfException
   {
      return getString("template_name");
   }

   /**
    * Rebuilds the combined list on every call, so position follows the order of getTemplatesNames;
    * a position outside the list throws IndexOutOfBoundsException from List.get.
    */
   @Override
   public String getTemplateName(int position)
      throws DfException
   {
      return getTemplatesNames().get(position);
   }

   @Override
   public int getTemplatesNamesCount()
      throws DfException
   {
      return getTemplatesNames().size();
   }

   /**
    * A non-empty template_name always comes first at position 0, followed by each value of
    * templates_names. For example, template_name "A" with templates_names ["B","C"] gives
    * ["A","B","C"], and position 1 is "B". isCounterUsed and the apply loops index into this same
    * combined list.
    */
   @Override
   public List<String> getTemplatesNames()
      throws DfException
   {
      List<String> result = new ArrayList<>();
      if (getTemplateName().length() != 0)
         result.add(getTemplateName());
      int count = getValueCount("templates_names");
      for (int i = 0; i < count; i++)
         result.add(getRepeatingString("templates_names", i));
      return result;
   }

   /**
    * Replaces the templates names; each one is checked with MessageFormat before being stored.
    * 
    * @param templateNames not null
    * @throws DfException
    */
   @Override
   public void setTemplatesNames(List<String> templateNames)
      throws DfException
   {
      // Both sources are cleared first, so the stored list afterwards equals the argument, with
      // template_name emptied and every entry kept in templates_names.
      removeAll("templates_names");
      if (getTemplateName().length() != 0)
         setString("template_name", null);
      for (int i = 0; i < templateNames.size(); i++)
      {
         String templateName = templateNames.get(i);
         // Formatting with a date at {0} and the number 1 at {1} only validates the pattern. A
         // malformed pattern makes MessageFormat throw IllegalArgumentException before this
         // template is appended. Templates appended earlier in the loop stay appended on the
         // unsaved object.
         Object arguments [] = { new Date(), new Integer(1) };
         MessageFormat.format(templateName, arguments);
         appendString("templates_names", templateName);
      }
   }

   /**
    * An empty attr_name falls back to object_name, so a config without a target attribute names
    * the object itself.
    */
   @Override
   public String getAttrName()
      throws DfException
   {
      String result = getString("attr_name");
      if (result.length() == 0)
         result = DfDocbaseConstants.OBJECT_NAME;
      return result;
   }

   @Override
   public void setAttrName(String attrName)
      throws DfException
   {
      setString("attr_name", attrName);
   }

   @Override
   public boolean isCounterUsed(int position)
      throws DfException
   {
      // The counter counts as used only when the template contains the exact text "{1,number,".
      // "DOC-{1,number,0000}" qualifies. "{1}" or "{1,number}" alone does not, so such templates
      // are formatted without drawing a counter number.
      return getTemplateName(position).indexOf("{1,number,") != -1;
   }

   @Override
   public int getCounter()
      throws DfException
   {
      return getInt("counter");
   }

   @Override
   public void setCounter(int value)
      throws DfException
   {
      setInt("counter", value);
   }

   /**
    * Returns the counter number for one generated name. Without counter keys, it advances this
    * config's own counter within its intervals and saves the config, retrying on a repository
    * version mismatch caused by a concurrent update. With counter keys, it builds a key from the
    * template's $value attributes and takes the number from the matching D2NamingCounter.
    */
   @Override
   public int getNextCounterValue(IDfSysObject sysObject, String templateName)
      throws DfException
   {
      int result = -1;
      if (!isCounterKey())
      {
         boolean success = false;
         // Each pass starts by assuming success and rereading the counter. Only a version mismatch
         // resets success to false, so the loop ends after the first pass that saves, or after
         // MISMATCH_RETRY_MAX attempts.
         for (int iRetry = 1; iRetry <= MISMATCH_RETRY_MAX && !success; iRetry++)
         {
            success = true;
            result = getCounter();
            try
            {
               D2NamingIntervalList intervalList = getIntervals();
               // The warning mail goes out only when the remaining count for the current value
               // equals min_remaining_value exactly. So it is sent at the one counter value where
               // that boundary is met, not on every later call.
               if (intervalList.getRemainingCount(result) == getMinRemainingValue())
               {
                  // send e-mail
                  String address = getMailNotification();
                  String subject = "WARNING - Naming config " + getObjectName();
                  String message = "Current value is " + result + ". Only " + getMinRemainingValue()
                     + " more documents can be created.";

                  ID2MailConfig mailConfig = D2MailConfig.getInstance(getSession());
                  MailSender mailSender = mailConfig.getMailSender();
                  try
                  {
                     MailMessage mailMessage = new MailMessage();
                     mailMessage.setFrom(mailConfig.getFromInternetAddress());
                     mailMessage.setTo(new InternetAddress(address));
                     mailMessage.setSubject(subject);
                     mailMessage.setContent(message, false);
                     mailSender.sendMessage(mailMessage);
                  }
                  catch (MessagingException e)
                  {
                     // A mail failure is only logged, so the counter still advances and naming
                     // goes on.
                     LOG.error("{}", e);
                  }
               }
               // A result of -1 is treated as an exhausted interval list and raises
               // D2NamingEmptyCounterException; the counter is then neither changed nor saved.
               result = intervalList.getNextValue(result);
               if (result == -1)
                  throw new D2NamingEmptyCounterException(getSession());
               // set the new value
               setCounter(result);
               // Saving writes the advanced counter. If another session saved the config first,
               // the repository rejects this save with the version mismatch handled below. The
               // fetch that follows reloads the stored state for the next call.
               save();
               // refetch the saved object
               fetch(null);
            }
            catch (D2NamingEmptyCounterException e1)
            {
               // Rethrown at once so an exhausted counter never reaches the retry logic below.
               throw e1;
            }
            catch (DfException e)
            {
               // A mismatch is recognized either by its message id or by that id appearing in the
               // message text. Any other DfException is rethrown without retry.
               if (e.getMessageId().equalsIgnoreCase("DM_OBJ_MGR_E_VERSION_MISMATCH")
                  || e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1)
               {
                  success = false;
                  // On the last allowed attempt the mismatch propagates. Otherwise the object is
                  // refetched so the next pass reads the counter value the other session saved.
                  if (iRetry >= MISMATCH_RETRY_MAX)
                  {
                     LOG.error("Version mismatch detected. Max attempt reached. Naming failed.");
                     throw e;
                  }
                  LOG.warn("Version mismatch detected. Retry {}", new Integer(iRetry));
                  try
                  {
                     fetch(null);
                  }
                  catch (DfException e1)
                  {
                     // A failed refetch is only logged; the next pass still tries, and a stale
                     // object simply mismatches again.
                     LOG.warn("Error during fetch: {}", e1);
                  }
               }
               else
                  throw e;
            }
         }
      }
      else
      {
         // Builds the key by joining, with underscores, the values of the template's $value
         // references whose attribute exists on the object. For attributes "a" and "b" with values
         // "X" and "Y" the key is "X_Y". The separator is added from the second reference on
         // before the existence check, so a missing first attribute gives a key such as "_Y".
         StringBuffer counterKey = new StringBuffer();
         List<String> attrsUsed = DfUtilEx.getDollarValueAttributes(templateName);
         for (int i = 0; i < attrsUsed.size(); i++)
         {
            String dollarValue = attrsUsed.get(i);
            // Only the part before the first dot is the attribute name; an indexed form such as
            // "attr[2]" is cut to "attr" before hasAttr is asked.
            String attrName = StringUtil.split(dollarValue, '.').get(0);
            if (i != 0)
               counterKey.append('_');
            if (attrName.contains("["))
            {
               attrName = attrName.trim();
               attrName = attrName.substring(0, attrName.indexOf("["));
            }
            if (sysObject.hasAttr(attrName))
            {
               LOG.debug("dollarValue=" + dollarValue);
               // The whole reference, dotted suffix and index included, is rewrapped as a $value
               // expression and resolved against the object, with "," passed as the extra
               // argument.
               String value = D2Util.replaceDollarValue("$value(" + dollarValue + ")", sysObject, ",");
               counterKey.append(value);
            }
         }
         LOG.debug("counterKey=" + counterKey);
         // In this branch the number comes from the D2NamingCounter for this config and key; this
         // config's own counter attribute is left unchanged.
         ID2NamingCounter namingCounter = D2NamingCounter.getInstance(getSession(), this, counterKey.toString());
         result = namingCounter.getNextCounterValue();
      }
      return result;
   }

   /**
    * Pairs interval_start[i] with interval_end[i], in stored order. The count comes from
    * interval_start alone, so interval_end needs at least as many values.
    */
   @Override
   public D2NamingIntervalList getIntervals()
      throws DfException
   {
      D2NamingIntervalList result = new D2NamingIntervalList();
      int count = getValueCount("interval_start");
      for (int i = 0; i < count; i++)
      {
         D2NamingInterval interval = new D2NamingInterval(getRepeatingInt("interval_start", i),
            getRepeatingInt("interval_end", i));
         result.add(interval);
      }
      return result;
   }

   @Override
   public void setIntervals(D2NamingIntervalList intervalList)
      throws DfException
   {
      // Both lists are cleared and then appended in step, which keeps start and end at the same
      // index for getIntervals.
      removeAll("interval_start");
      removeAll("interval_end");
      for (int i = 0; i < intervalList.size(); i++)
      {
         D2NamingInterval interval = intervalList.get(i);
         appendInt("interval_start", interval.getStart());
         appendInt("interval_end", interval.getEnd());
      }
   }

   @Override
   public void setDynamic(boolean value)
      throws DfException
   {
      setBoolean("is_dynamic", value);
   }

   @Override
   public boolean isDynamic()
      throws DfException
   {
      return getBoolean("is_dynamic");
   }

   @Override
   public int getMinRemainingValue()
      throws DfException
   {
      // This value is the remaining-count threshold at which getNextCounterValue sends its warning
      // mail.
      return getInt("min_remaining_value");
   }

   @Override
   public void setMinRemainingValue(int value)
      throws DfException
   {
      setInt("min_remaining_value", value);
   }

   @Override
   public String getMailNotification()
      throws DfException
   {
      // Used as the warning mail's recipient, parsed as a single InternetAddress.
      return getString("mail_notification");
   }

   @Override
   public void setMailNotification(String mail)
      throws DfException
   {
      setString("mail_notification", mail);
   }

   /**
    * Same as the full apply with isNewVersion and isPasteMulti both false.
    */
   public static boolean apply(String userName, IDfSysObject sysObject, boolean isCreate)
      throws DfException
   {
      return apply(userName, sysObject, isCreate, false, false);
   }

   /**
    * Same as the full apply with isPasteMulti false.
    */
   public static boolean apply(String userName, IDfSysObject sysObject, boolean isCreate, boolean isNewVersion)
      throws DfException
   {
      return apply(userName, sysObject, isCreate, isNewVersion, false);
   }

   /**
    * Applies every naming config valid for the user to the object's attribute values and returns
    * true if at least one config wrote its attribute. The object is changed but not saved here.
    * Being static synchronized, calls within this JVM run one at a time, so counter reads and
    * writes from two namings cannot interleave here. Other processes rely on the version-mismatch
    * retry.
    */
   public static synchronized boolean apply(
      String userName,
      IDfSysObject sysObject,
      boolean isCreate,
      boolean isNewVersion,
      boolean isPasteMulti)
      throws DfException
   {
      boolean result = false;
      // Null means no config applies. Configs run in list order, so a later config targeting the
      // same attribute replaces what an earlier one wrote.
      List<String> configNames = findValidConfigNames(sysObject, "d2_naming_config", userName, null);
      if (configNames != null)
      {
         for (int i = 0; i < configNames.size(); i++)
         {
            String configName = configNames.get(i);
            ID2NamingConfig namingConfig = getInstanceByName(sysObject.getSession(), configName);
            // do not apply naming if paste multi repositories is on
            // and naming config has the DONT_APPLY_CROSS_REPO_COPY flag
            if (!isPasteMulti || !namingConfig.dontApplyCrossRepoCopy())
            {
               D2NamingRegexList regexList = namingConfig.getRegexs();
               // Naming runs on creation, on a non-version update of a dynamic config, or on a new
               // version when the config asks for regeneration. For example, a dynamic config
               // without version regeneration is skipped for a new version.
               if (isCreate || (namingConfig.isDynamic() && !isNewVersion)
                  || (isNewVersion && namingConfig.isVersionRegenerate()))
               {
                  String attrName = namingConfig.getAttrName();
                  // A config whose target attribute is absent on this object type is skipped and
                  // leaves the result unchanged.
                  if (sysObject.hasAttr(attrName))
                  {
                     // check if sysObject is immutable
                     if (sysObject.isImmutable())
                     {
                        // if the attribute is immutable (ignore_immutable flag)
                        // then generate the naming
                        IDfTypedObject attrDesc =
                           sysObject.getSession().getTypeDescription(sysObject.getTypeName(), attrName, null, null);
                        // On an immutable object a config is skipped unless the type description
                        // marks the target attribute ignore_immutable.
                        if (!attrDesc.getBoolean("ignore_immutable"))
                           continue;
                     }
                     boolean isAttrRepeating = DfTypeUtil.isAttrRepeating(sysObject, attrName);
                     List<String> templateNames = namingConfig.getTemplatesNames();
                     if (isAttrRepeating)
                     {
                        // remove all values of attribute attr_name
                        sysObject.removeAll(attrName);
                        // Each template adds its values in template order, so the attribute's
                        // value positions follow the order of getTemplatesNames.
                        for (int j = 0; j < templateNames.size(); j++)
                        {
                           String templateName = templateNames.get(j);
                           List<String> attrsUsed = DfUtilEx.getDollarValueAttributes(templateName);
                           boolean isAttrsUsedRepeating = false, isRepeatingIndexUsed = false;
                           int iCountRepeatingValue = 0, iRepeatingIndexValue = -1;
                           // Scans the template's $value references up to the first one naming a
                           // repeating attribute of the object, then stops. An index such as "[1]"
                           // on any reference seen so far marks isRepeatingIndexUsed, even on a
                           // non-repeating attribute.
                           for (int k = 0; k < attrsUsed.size(); k++)
                           {
                              String dollarValue = attrsUsed.get(k);
                              List<String> splitDollarValues = StringUtil.split(dollarValue, '.');
                              String attrUsed = splitDollarValues.size() != 0 ? splitDollarValues
                                 .get(0) : null;
                              int repeatingIndex = -1;
                              if (attrUsed != null && attrUsed.indexOf("[") != -1)
                              {
                                 isRepeatingIndexUsed = true;
                                 List<String> splitAttrRepeating = StringUtil.split(attrUsed, '[');
                                 attrUsed = splitAttrRepeating.get(0);
                                 try
                                 {
                                    String sIndex = splitAttrRepeating.get(1);
                                    int posLast = sIndex.indexOf("]");
                                    if (posLast != -1)
                                    {
                                       sIndex = sIndex.substring(0, posLast);
                                       // Text up to the first "]" is parsed as the index. A
                                       // missing "]" or non-numeric text leaves -1.
                                       repeatingIndex = Integer.parseInt(sIndex);
                                    }
                                 }
                                 catch (NumberFormatException nfe)
                                 {

                                    repeatingIndex = -1;
                                 }
                              }

                              if (attrUsed != null && sysObject.hasAttr(attrUsed)
                                 && DfTypeUtil.isAttrRepeating(sysObject, attrUsed))
                              {
                                 isAttrsUsedRepeating = true;

                                 iCountRepeatingValue = sysObject.getValueCount(attrUsed);
                                 // An index below the value count is kept, so "attr[1]" on an
                                 // attribute with three values selects position 1. An index at or
                                 // past the count leaves -1. A reference without an index also
                                 // yields -1, since -1 is below any count.
                                 if (repeatingIndex < iCountRepeatingValue)
                                 {
                                    // cases :
                                    // "aaa$value(repeatingattr[1])"
                                    // "aaa$value(repeatingattr[1]) $incrementby(1,6,5){1}" not weak -> ignore
                                    iRepeatingIndexValue = repeatingIndex;
                                 }
                                 else
                                 {
                                    // cases : "$value(repeatingattr)" or "aaa$value(repeatingattr[1]) $incrementby(1,6,20){1}" weak
                                    // -> stay generic -> same values
                                 }
                                 break;
                              }
                           }
                           // A valid index gives one value taken at that position. A repeating
                           // attribute with no index anywhere gives one value per attribute value.
                           // A template without repeating references gives one value formatted
                           // from the whole object.
                           if (isAttrsUsedRepeating && isRepeatingIndexUsed && iRepeatingIndexValue != -1)
                           {
                              String attrValue = getRepeatingAttrValue(sysObject, namingConfig, j, templateName,
                                 iRepeatingIndexValue);
                              // apply regexp
                              attrValue = applyRegex(regexList, attrValue);
                              appendString(attrName, attrValue, templateName, sysObject);
                           }
                           else if (isAttrsUsedRepeating && !isRepeatingIndexUsed)
                           {
                              // With a repeating attribute holding three values, this template
                              // appends three values. Each draws its own counter number when the
                              // template uses the counter.
                              for (int k = 0; k < iCountRepeatingValue; k++)
                              {
                                 String attrValue = getRepeatingAttrValue(sysObject, namingConfig, j, templateName, k);
                                 // apply regexp
                                 attrValue = applyRegex(regexList, attrValue);
                                 appendString(attrName, attrValue, templateName, sysObject);
                              }
                           }
                           else if (!isAttrsUsedRepeating)
                           {
                              String attrValue = formatAttribute(namingConfig, j, templateName, sysObject);
                              // apply regexp
                              attrValue = applyRegex(regexList, attrValue);
                              appendString(attrName, attrValue, templateName, sysObject);
                           }
                        }
                     }
                     else
                     {
                        // A single-valued target uses only the first template. An empty template
                        // list makes get(0) throw IndexOutOfBoundsException.
                        String templateName = templateNames.get(0);
                        String attrValue = formatAttribute(namingConfig, 0, templateName, sysObject);
                        // apply regexp
                        attrValue = applyRegex(regexList, attrValue);
                        setString(attrName, attrValue, templateName, sysObject);
                     }
                     // Set once the attribute was handled, even if the templates added no value.
                     result = true;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Time attributes are parsed into a DfTime before appending. The pattern comes from the
    * template's date dollar value. If there is none, the session locale decides:
    * getEnglishDateFormat when its language is English, otherwise getFrenchDateFormat, both in the
    * session time zone.
    */
   private static void appendString(String attrName, String attrValue, String templateName, IDfSysObject sysObject)
      throws DfException
   {
      if (sysObject.getAttrDataType(attrName) == IDfValue.DF_TIME)
      {
         DateFormat datePattern = D2Util.getDateFormatFromDollarValue(templateName, sysObject);
         if (datePattern == null)
         {
            Locale locale = DfSessionUtil.getLocale(sysObject.getSession());
            String timeZoneId = DfSessionUtil.getTimeZoneId(sysObject.getSession());
            datePattern = DfUtilEx.getFrenchDateFormat(timeZoneId);
            if (locale != null
               && locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()))
               datePattern = DfUtilEx.getEnglishDateFormat(timeZoneId);
         }
         IDfTime timeValue = new DfTime(attrValue, datePattern);
         sysObject.appendTime(attrName, timeValue);
      }
      else
         sysObject.appendString(attrName, attrValue);
   }

   /**
    * Same date handling as appendString, but the single value is replaced instead of appended.
    */
   private static void setString(String attrName, String attrValue, String templateName, IDfSysObject sysObject)
      throws DfException
   {
      if (sysObject.getAttrDataType(attrName) == IDfValue.DF_TIME)
      {
         DateFormat datePattern = D2Util.getDateFormatFromDollarValue(templateName, sysObject);
         if (datePattern == null)
         {
            Locale locale = DfSessionUtil.getLocale(sysObject.getSession());
            String timeZoneId = DfSessionUtil.getTimeZoneId(sysObject.getSession());
            datePattern = DfUtilEx.getFrenchDateFormat(timeZoneId);
            if (locale != null
               && locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()))
               datePattern = DfUtilEx.getEnglishDateFormat(timeZoneId);
         }
         IDfTime timeValue = new DfTime(attrValue, datePattern);
         sysObject.setTime(attrName, timeValue);
      }
      else
         sysObject.setString(attrName, attrValue);
   }

   /**
    * Applies the regexes in list order with String.replaceAll, each one working on the previous
    * result, so a later pattern sees the earlier replacements.
    */
   private static String applyRegex(D2NamingRegexList regexList, String attrValue)
      throws DfException
   {
      if (regexList.size() > 0)
      {
         for (int j = 0; j < regexList.size(); j++)
         {
            D2NamingRegex regex = regexList.get(j);
            String pattern = regex.getPattern();
            String replace = regex.getReplace();
            if (replace != null)
               replace = replace.replaceAll("\\\\", "\\\\\\\\");
            attrValue = attrValue.replaceAll(pattern, replace);
         }
      }
      return attrValue;
   }

   /**
    * Resolves the template's $value references for one position j of the repeating attribute, then
    * formats the text with MessageFormat. {0} is the current date, and {1} is the next counter
    * number when template position j uses the counter.
    */
   private static String getRepeatingAttrValue(
      IDfSysObject sysObject,
      ID2NamingConfig namingConfig,
      int j,
      String templateName,
      int iRepeatingIndexValue)
      throws DfException
   {
      String attrValue = D2Util.replaceRepeatingDollarValue(templateName, sysObject, iRepeatingIndexValue);
      // Single quotes are doubled so MessageFormat keeps them literal: "l'avis" becomes "l''avis"
      // and formats back to "l'avis" instead of opening a quoted section.
      attrValue = attrValue.replaceAll("'", "''");
      if (namingConfig.isCounterUsed(j))
      {
         int counter = namingConfig.getNextCounterValue(sysObject, templateName);
         Object arguments [] = { new Date(), new Integer(counter) };
         attrValue = MessageFormat.format(attrValue, arguments);
      }
      else
      {
         Object arguments [] = { new Date() };
         attrValue = MessageFormat.format(attrValue, arguments);
      }
      // Date dollar functions are resolved after MessageFormat, using the original template to
      // find them.
      attrValue = D2Util.replaceMultipleDollarFunctionDate(attrValue, templateName, sysObject);
      return attrValue;
   }

   /**
    * Names anotherSysObject from one named config, computing values from sysObject. It runs on
    * creation or for a dynamic config, with no immutability, version or paste checks. Values are
    * written as plain strings, without the date parsing apply uses for time attributes.
    */
   public static synchronized boolean applyForAnotherObject(
      IDfSysObject sysObject,
      IDfSysObject anotherSysObject,
      String configName,
      boolean isCreate)
      throws DfException
   {
      boolean result = false;
      // The config is read through the target object's session; repeating-attribute checks below
      // use the source object.
      ID2NamingConfig namingConfig = getInstanceByName(anotherSysObject.getSession(), configName);
      if (isCreate || namingConfig.isDynamic())
      {
         String attrName = namingConfig.getAttrName();
         if (anotherSysObject.hasAttr(attrName))
         {
            boolean isAttrRepeating = DfTypeUtil.isAttrRepeating(anotherSysObject, attrName);
            List<String> templateNames = namingConfig.getTemplatesNames();
            D2NamingRegexList regexList = namingConfig.getRegexs();
            if (isAttrRepeating)
            {
               // remove all values of attribute attr_name
               anotherSysObject.removeAll(attrName);
               for (int j = 0; j < templateNames.size(); j++)
               {
                  String templateName = templateNames.get(j);
                  List<String> attrsUsed = DfUtilEx.getDollarValueAttributes(templateName);
                  boolean isAttrsUsedRepeating = false, isRepeatingIndexUsed = false;
                  int iCountRepeatingValue = 0, iRepeatingIndexValue = -1;
                  for (int k = 0; k < attrsUsed.size(); k++)
                  {
                     String dollarValue = attrsUsed.get(k);
                     List<String> splitDollarValues = StringUtil.split(dollarValue, '.');
                     String attrUsed =
                        splitDollarValues.size() != 0 ? splitDollarValues.get(0) : null;
                     int repeatingIndex = -1;
                     if (attrUsed != null && attrUsed.indexOf("[") != -1)
                     {
                        isRepeatingIndexUsed = true;
                        List<String> splitAttrRepeating = StringUtil.split(attrUsed, '[');
                        attrUsed = splitAttrRepeating.get(0);
                        try
                        {
                           String sIndex = splitAttrRepeating.get(1);
                           int posLast = sIndex.indexOf("]");
                           if (posLast != -1)
                           {
                              sIndex = sIndex.substring(0, posLast);
                              repeatingIndex = Integer.parseInt(sIndex);
                           }
                        }
                        catch (NumberFormatException nfe)
                        {

                           repeatingIndex = -1;
                        }
                     }

                     // Repeating detection looks at the source object, because the values are read
                     // from it, not from the target.
                     if (attrUsed != null && sysObject.hasAttr(attrUsed)
                        && DfTypeUtil.isAttrRepeating(sysObject, attrUsed))
                     {
                        isAttrsUsedRepeating = true;

                        iCountRepeatingValue = sysObject.getValueCount(attrUsed);
                        if (repeatingIndex < iCountRepeatingValue)
                        {
                           // cases :
                           // "aaa$value(repeatingattr[1])"
                           // "aaa$value(repeatingattr[1]) $incrementby(1,6,5){1}" not weak -> ignore
                           iRepeatingIndexValue = repeatingIndex;
                        }
                        else
                        {
                           // cases : "$value(repeatingattr)" or "aaa$value(repeatingattr[1]) $incrementby(1,6,20){1}" weak
                           // -> stay generic -> same values
                        }
                        break;
                     }
                  }
                  if (isAttrsUsedRepeating && isRepeatingIndexUsed && iRepeatingIndexValue != -1)
                  {
                     String attrValue = getRepeatingAttrValue(sysObject, namingConfig, j, templateName,
                        iRepeatingIndexValue);
                     // apply regexp
                     attrValue = applyRegex(regexList, attrValue);
                     anotherSysObject.appendString(attrName, attrValue);
                  }
                  else if (isAttrsUsedRepeating && !isRepeatingIndexUsed)
                  {
                     for (int k = 0; k < iCountRepeatingValue; k++)
                     {
                        String attrValue = getRepeatingAttrValue(sysObject, namingConfig, j, templateName, k);
                        // apply regexp
                        attrValue = applyRegex(regexList, attrValue);
                        anotherSysObject.appendString(attrName, attrValue);
                     }
                  }
                  else if (!isAttrsUsedRepeating)
                  {
                     String attrValue = formatAttribute(namingConfig, j, templateName, sysObject);
                     // apply regexp
                     attrValue = applyRegex(regexList, attrValue);
                     anotherSysObject.appendString(attrName, attrValue);
                  }
               }
            }
            else
            {
               String templateName = templateNames.get(0);
               String attrValue = formatAttribute(namingConfig, 0, templateName, sysObject);
               // apply regexp
               attrValue = applyRegex(regexList, attrValue);
               anotherSysObject.setString(attrName, attrValue);
            }
            result = true;
         }
      }
      return result;
   }

   // $value(...) replace and MessageFormat
   private static String formatAttribute(ID2NamingConfig namingConfig, int index, String templateName, IDfSysObject sysObject)
      throws DfException
   {
      String attrValue = D2Util.replaceDollarValue(templateName, sysObject);
      int pos = 0, posStart = attrValue.indexOf("$value(");
      if (posStart != -1)
      {
         StringBuffer tempAttrValue = new StringBuffer();
         while (posStart != -1)
         {
            int posEnd = attrValue.indexOf(')', posStart);
            if (posEnd != -1)
            {
               tempAttrValue.append(attrValue.substring(pos, posStart));
               posStart = attrValue.indexOf("$value(", posEnd);
               pos = ++posEnd;
            }
            else
               break;
         }
         attrValue = tempAttrValue.append(attrValue.substring(pos)).toString();
      }
      // Quotes are doubled after the $value removal so resolved attribute values containing
      // apostrophes survive MessageFormat unchanged.
      attrValue = attrValue.replaceAll("'", "''");
      if (namingConfig.isCounterUsed(index))
      {
         // The counter is drawn only here, once per formatted value, so a template that uses it
         // consumes one number per call.
         int counter = namingConfig.getNextCounterValue(sysObject, templateName);
         Object arguments [] = { new Date(), new Integer(counter) };
         try
         {
            attrValue = MessageFormat.format(attrValue, arguments);
         }
         catch (Exception ex)
         {
            DfException ex1 = null;
            // A malformed pattern surfaces as IllegalArgumentException and is turned into a
            // DfException with a fixed message; the original detail is not carried over.
            if (ex instanceof IllegalArgumentException)
            {
               ex1 = new DfException("Please provide a valid argument. Ex: {0}");
               throw ex1;
            }
            else
               throw (DfException) ex;
         }
      }
      else
      {
         Object arguments [] = { new Date() };
         try
         {
            attrValue = MessageFormat.format(attrValue, arguments);
         }
         catch (Exception ex)
         {
            DfException ex1 = null;
            if (ex instanceof IllegalArgumentException)
            {
               ex1 = new DfException("Please provide a valid argument. Ex: {0}");
               throw ex1;
            }
            else
               throw (DfException) ex;
         }
      }
      attrValue = D2Util.replaceMultipleDollarFunctionDate(attrValue, templateName, sysObject);
      return attrValue;
   }

   @Override
   public boolean isCounterKey()
      throws DfException
   {
      boolean result = false;
      // Reads false when the type lacks is_counter_key, so configs on such types always use the
      // config's own counter.
      if (hasAttr("is_counter_key"))
         result = getBoolean("is_counter_key");
      return result;
   }

   @Override
   public void setCounterKey(boolean isCounterKey)
      throws DfException
   {
      setBoolean("is_counter_key", isCounterKey);
   }

   @Override
   public D2NamingRegexList getRegexs()
      throws DfException
   {
      D2NamingRegexList result = new D2NamingRegexList();
      // The count comes from regexp_name; pattern and replacement are read at the same index, so
      // the three lists must hold matching entries.
      int count = getValueCount("regexp_name");
      for (int i = 0; i < count; i++)
      {
         D2NamingRegex regex = new D2NamingRegex(getRepeatingString("regexp_pattern", i),
            getRepeatingString("regexp_replace", i), getRepeatingString("regexp_name", i));
         result.add(regex);
      }
      return result;
   }

   @Override
   public void setRegexs(D2NamingRegexList regexList)
      throws DfException
   {
      // All three lists are cleared and appended together, keeping name, pattern and replacement
      // aligned by index for getRegexs.
      removeAll("regexp_name");
      removeAll("regexp_pattern");
      removeAll("regexp_replace");
      for (int i = 0; i < regexList.size(); i++)
      {
         D2NamingRegex regex = regexList.get(i);
         appendString("regexp_name", regex.getName());
         appendString("regexp_pattern", regex.getPattern());
         appendString("regexp_replace", regex.getReplace());
      }
   }

   @Override
   public void destroy()
      throws DfException
   {
      // The config's counters are removed before the config itself.
      D2NamingCounter.destroy(getSession(), this);
      super.destroy();
   }

   @Override
   public XmlNode getXmlExport()
      throws DfException
   {
      // Adds, as child nodes, the export of each d2_naming_counter whose naming_config equals this
      // config's name. The name's quotes are escaped so it stays one DQL string literal.
      XmlNode result = D2Config.getStandardXmlExport(this);
      StringBuffer dql = new StringBuffer(128);
      dql.append("select r_object_id from d2_naming_counter where naming_config = '")
         .append(StringUtil.escapeQuote(getObjectName()))
         .append("'");
      IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql.toString());
         col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
         while (col.next())
         {
            IDfId objectId = col.getId("r_object_id");
            ID2NamingCounter namingCounter = (ID2NamingCounter) getSession().getObject(objectId);
            // Complex children
            result.appendXmlNode(namingCounter.getXmlExport());
         }
      }
      finally
      {
         if (col != null)
            col.close();
      }
      return result;
   }

   @Override
   public void importXml(XmlNode xmlImport)
      throws DfException
   {
      // Import goes only through the standard config import.
      D2Config.importStandardXml(this, xmlImport);
   }

   @Override
   public boolean isVersionRegenerate()
      throws DfException
   {
      boolean result = false;
      // Reads false when the type lacks is_version_regenerate, so apply then never renames on new
      // versions.
      if (hasAttr("is_version_regenerate"))
         result = getBoolean("is_version_regenerate");
      return result;
   }

   @Override
   public void setVersionRegenerate(boolean isVersionRegenerate)
      throws DfException
   {
      setBoolean("is_version_regenerate", isVersionRegenerate);
   }

   @Override
   public boolean dontApplyCrossRepoCopy()
      throws DfException
   {
      boolean result = false;
      // Reads false when the type lacks the attribute, so such configs also apply during
      // multi-repository pastes.
      if (hasAttr("dont_apply_cross_repo_copy"))
         result = getBoolean("dont_apply_cross_repo_copy");
      return result;
   }

   @Override
   public void setDontApplyCrossRepoCopy(boolean apply)
      throws DfException
   {
      // Silently does nothing when the type lacks the attribute, unlike the other setters, which
      // call setBoolean directly.
      if (hasAttr("dont_apply_cross_repo_copy"))
         setBoolean("dont_apply_cross_repo_copy", apply);
   }

   @Override
   public void save()
      throws DfException
   {
      // A new config is linked before the actual save and gets the public ACL after it. The
      // counter update in getNextCounterValue goes through this method too.
      linkIfNew("d2_naming_config");
      super.setDefaultACL(false);
      super.save();
      D2Config.setPublicACL(this);
   }
}
