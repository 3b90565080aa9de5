/*
 * Sends subscription notification mails built from pending subscription audit records. execute
 * reads which subscription configs to process, and a value separator, from the job's arguments or
 * from the argument parser. It loads the matching mail infos and passes each one to
 * handleSubscriptionMailInfo. For each info, the first audit whose document still exists supplies
 * the values for the subject. Subjects and bodies are built for every repository locale from the
 * config XML: $foreachdoc blocks are expanded first, then per-document values are substituted. One
 * mail goes to the subscribing user, in their preferred language when available, and the audits
 * are then destroyed.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.subscription.D2cSubscriptionAudit;
import com.emc.d2.api.config.modules.subscription.ID2SubscriptionConfig;
import com.emc.d2.api.config.modules.subscription.ID2cSubscriptionAudit;
import com.emc.d2.api.config.modules.subscription.SubscriptionMailInfo;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarItem;
import com.emc.d2.api.dollaritem.D2DollarProcessor;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorForeachdoc;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorForeachdocData;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorValue;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2SubscriptionSendMailMethod implements ID2Method {
	private static final Logger LOG = LoggerFactory.getLogger(D2SubscriptionSendMailMethod.class.getName());

	public static final String ARG_SUBSCRIPTION = "-subscription";
	/**
	 * The exact value "all" selects every pending mail info; any other value names subscription
	 * configs, with several names joined by '|'.
	 */
	public static final String SUBSCRIPTION_DEFAULT = "all";

	public static final String ARG_SEPARATOR = "-separator";
	/**
	 * Default text placed between the values a single body variable takes on successive documents.
	 */
	public static final String SEPARATOR = ",";

	/**
	 * Job arguments are used when a job object is given, otherwise command-line style arguments;
	 * the method always returns null.
	 */
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		LOG.info(" ## ************************************************** ##");
		LOG.info(" ##       LAUNCH SUBSCRIPTION SEND MAIL  METHOD        ##");
		LOG.info(" ## ************************************************** ##");

		String argSubscription = SUBSCRIPTION_DEFAULT;
		String currentSeparator;
		if (job != null) {
			argSubscription = DfJobEx.getJobArgumentString(job, ARG_SUBSCRIPTION, SUBSCRIPTION_DEFAULT);
			currentSeparator = DfJobEx.getJobArgumentString(job, ARG_SEPARATOR, SEPARATOR);
		} else {
			argSubscription = argumentParser.getStringArgument(ARG_SUBSCRIPTION, SUBSCRIPTION_DEFAULT);
			currentSeparator = argumentParser.getStringArgument(ARG_SEPARATOR, SEPARATOR);
		}

		LOG.info("{} : {}", ARG_SUBSCRIPTION, argSubscription);

		List<SubscriptionMailInfo> subMailInfoList;
		if (argSubscription.equals(SUBSCRIPTION_DEFAULT)) {
			subMailInfoList = D2cSubscriptionAudit.getAll(session);
		} else {
			// A '|' switches to list lookup, so "cfgA|cfgB" yields two config names, while "cfgA"
			// alone uses the single-name lookup.
			if (argSubscription.indexOf('|') != -1) {
				List<String> argsList = StringUtil.split(argSubscription, '|');
				subMailInfoList = D2cSubscriptionAudit.getListBySubscriptionConfig(session, argsList);
			} else {
				subMailInfoList = D2cSubscriptionAudit.getListBySubscriptionConfig(session, argSubscription);
			}
		}

		LOG.info(" {} mail should be sended.", String.valueOf(subMailInfoList.size()));

		for (int i = 0; i < subMailInfoList.size(); i++) {
			SubscriptionMailInfo subMailInfo = subMailInfoList.get(i);

			try {
				handleSubscriptionMailInfo(session, subMailInfo, currentSeparator);
			} catch (DfException e) {
				LOG.error("{}", e);
			}
		}

		LOG.info(" ## ****   END SUBSCRIPTION SEND MAIL METHOD   **** ##");

		return null;
	}

	private void handleSubscriptionMailInfo(IDfSession session, SubscriptionMailInfo subMailInfo, String currentSeparator) throws DfException, UnsupportedEncodingException {
		List<Locale> locales = new ArrayList<Locale>();
		IDfTypedObject docbaseConfig = session.getDocbaseConfig();
		// dd_locales is a repeating attribute of the docbase config; its order fixes the order of
		// the parts in the combined subject.
		for (int i = 0; i < (docbaseConfig.getValueCount("dd_locales")); i++) {
			String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
			Locale locale = LocaleUtil.getLocale(strLocale);
			locales.add(locale);
		}

		// Map Language -> Mail Subject
		HashMap<String, String> mailSubjects = new HashMap<>();

		// Map Language -> Mail Object
		HashMap<String, String> mailObjects = new HashMap<>();

		List<ID2cSubscriptionAudit> auditList = subMailInfo.getAudits();

		// First we retrieve the object we will use to do $ replacement.
		ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
		MailSender mailSender = mailConfig.getMailSender();
		IDfPersistentObject firstPersistentObject = null;
		// Removes leading audits until one whose document still loads is found; that object is the
		// only one used to resolve $ values in the subject.
		while (firstPersistentObject == null && auditList.size() > 0) {

			ID2cSubscriptionAudit subAudit = auditList.get(0);
			
			try {
				firstPersistentObject = session.getObject(subAudit.getDocID());
			} catch (DfIdNotFoundException ex) {
				// For a deferred subscription to d2_destroy whose audit carries both mail_subject
				// and mail_object, that stored text is mailed as-is to the subscriber. In every
				// case the audit is then destroyed and removed from the list, so the loop moves on
				// to the next one.
				if(subMailInfo.getSubscriptionConfig().isDeferred() 
						&& subMailInfo.getSubscriptionConfig().getEventNames().contains("d2_destroy")
						&& subAudit.getAttributesMap().get("mail_subject") != null
						&& subAudit.getAttributesMap().get("mail_object") != null
						){
						LOG.info("Mail Subject :  "+subAudit.getAttributesMap().get("mail_subject"));
						LOG.info("Mail Object  :  "+subAudit.getAttributesMap().get("mail_object"));
	
						sendMessage(mailSender, subAudit.getAttributesMap().get("mail_subject"),
								subAudit.getAttributesMap().get("mail_object"),
								new InternetAddress(session.getUser(subMailInfo.getUserName()).getUserAddress(),
										subMailInfo.getUserName()), 
								mailConfig.getFromInternetAddress());
					}
				subAudit.destroy();
				auditList.remove(0);
			}
		}
		// When no audit's document could be loaded, no combined mail is sent and destroyAudits is
		// not called.
		if (firstPersistentObject != null) {
			// We generate the subject and object for all languages.
			for (int i = 0; i < locales.size(); i++) {
				Locale tmpLocale = locales.get(i);
				String tmp_subject = getMailSubject(tmpLocale, subMailInfo.getSubscriptionConfig(),
												firstPersistentObject, session);
				mailSubjects.put(tmpLocale.getLanguage(), tmp_subject);
				String tmp_object = getMailObject(tmpLocale, subMailInfo, session, currentSeparator);
				mailObjects.put(tmpLocale.getLanguage(), tmp_object);
			}
				
			// The combined subject joins the per-locale subjects with " - ". For example, en "New
			// doc" and fr "Nouveau doc" give "New doc - Nouveau doc", which is then resolved
			// against the first object.
			String mailSubject = getMailSubject(locales, subMailInfo.getSubscriptionConfig(), firstPersistentObject,
					session);
			// The combined body joins the per-language bodies in HashMap iteration order, which
			// need not follow the dd_locales order.
			String mailObject = getMailObject(mailObjects);

			// Both lookups return the same subscribing user; that user's address is the recipient,
			// and the sender is taken from the mail config.
			IDfUser userTo = session.getUser(subMailInfo.getUserName());
			IDfUser userFrom = session.getUser(subMailInfo.getUserName());

			// If the optional user's preferences exist, we use his language in priority
			String language = null;
			try {
				// Preferences are optional: when none exist, the exception is swallowed and
				// language stays null, which selects the combined mail.
				ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, userTo.getUserName());
				language = userPreference.getDefaultLanguage();
			} catch (C6ObjectNotFoundByNameException e) {
			}

			// The preferred language is looked up by language code; one that matches no language
			// from dd_locales falls back to the combined mail.
			if (language != null && !"".equals(language) && mailSubjects.containsKey(language)) {
				sendMessage(mailSender, mailSubjects.get(language), mailObjects.get(language),
						new InternetAddress(userFrom.getUserAddress(), userFrom.getUserName()),
						mailConfig.getFromInternetAddress());
			} else {
				sendMessage(mailSender, mailSubject, mailObject,
						new InternetAddress(userFrom.getUserAddress(), userFrom.getUserName()),
						mailConfig.getFromInternetAddress());
			}

			// Runs only after a successful send; if sendMessage throws, the DfException propagates
			// before this line and these audits are not destroyed.
			subMailInfo.destroyAudits();
		}
	}

	/**
	 * Wraps the locale in a one-element list, so the " - " joiner in the list-based builder is
	 * never applied.
	 */
	private String getMailSubject(Locale locale, ID2SubscriptionConfig subscriptionConfig,
			IDfPersistentObject persistentObject, IDfSession session) throws DfException {
		List<Locale> locales = new ArrayList<Locale>();
		locales.add(locale);

		return getMailSubject(locales, subscriptionConfig, persistentObject, session);
	}

	private String getMailSubject(List<Locale> locales, ID2SubscriptionConfig subscriptionConfig,
			IDfPersistentObject persistentObject, IDfSession session) throws DfException {
		// The template comes from the config XML; D2DollarReplace then fills its $ items using the
		// given object as the data source.
		String mailSubject = getMailSubject(locales, subscriptionConfig);

		// We resolve $ in subject
		D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
		dataResolver.put(persistentObject);

		return D2DollarReplace.getString(mailSubject, dataResolver);
	}

	/**
	 * Reads list-subject/subject_<language> for each locale and skips missing or empty entries. "
	 * - " is added only between non-empty values and only when more than one locale is passed.
	 */
	private String getMailSubject(List<Locale> locales, ID2SubscriptionConfig subscriptionConfig) throws DfException {
		String result = "";

		XmlNode xmlContent = subscriptionConfig.getXmlContent();
		XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-subject");

		String value;
		XmlNode xmlObject;
		for (int i = 0; i < locales.size(); i++) {

			Locale locale = locales.get(i);
			xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
			if (xmlObject != null) {
				value = xmlObject.getValue();
				if (value != null && value.length() > 0) {
					if (result.length() > 0 && locales.size() > 1) {
						result += " - ";
					}
					result += value;
				}
			}
		}

		return result;
	}

	/**
	 * Joins the values with an HTML break and rule between entries; an empty map yields "".
	 */
	private String getMailObject(HashMap<String, String> mailObjects) throws DfException {
		StringBuffer result = new StringBuffer();
		String value;
		int i = 0;

		for (Iterator<Map.Entry<String, String>> iterator = mailObjects.entrySet().iterator(); iterator.hasNext();) {
			if (i > 0) {
				result.append("<br/><hr/><br/>");
			}
			Map.Entry<String, String> entry = iterator.next();
			value = entry.getValue();
			result.append(value);
			i++;
		}
		return result.toString();
	}

	/**
	 * Builds the body in two passes over the audits. First, every audit's attributes feed the
	 * $foreachdoc data. Then each audit's document resolves the remaining $ items. Whenever an
	 * audit's document is gone, that audit is destroyed and removed, and i stays unchanged because
	 * the next audit shifts into slot i.
	 */
	private String getMailObject(Locale locale, SubscriptionMailInfo subMailInfos, IDfSession session,
			String currentSeparator) throws DfException {
		String initialMailObject = getMailObjectContent(locale, subMailInfos.getSubscriptionConfig());

		// first we add all audit attributes to variable $foreachdoc and replace it
		// with correct data.

		D2DollarProcessorForeachdocData data = new D2DollarProcessorForeachdocData();
		List<ID2cSubscriptionAudit> audits = subMailInfos.getAudits();
		int i = 0;
		// Every audit's attribute map is added here, so after expansion the $foreachdoc blocks
		// repeat their content once per remaining audit.
		while (i < audits.size()) {

			ID2cSubscriptionAudit subscriptionAudit = audits.get(i);
			try {
				
				data.addMap(subscriptionAudit.getAttributesMap());
				i++;
			} catch (DfIdNotFoundException ex) {

				subscriptionAudit.destroy();
				audits.remove(i);
			}

		}

		D2DollarDataResolver foreachDataResolver = new D2DollarDataResolver(session);
		foreachDataResolver.put(data);

		String result = replaceDollarForeachDoc(initialMailObject, foreachDataResolver);

		HashMap<String, String> values = new HashMap<String, String>();

		i = 0;
		// For value-type items, a name already seen is appended to with the separator. With titles
		// "A" and "B" and separator ",", the name maps to "A,B". Other item types are overwritten,
		// so the last document's value wins.
		while (i < audits.size()) {
			ID2cSubscriptionAudit subscriptionAudit = audits.get(i);
			try {
				D2DollarDataResolver dValueDataResolver = new D2DollarDataResolver(session);
				dValueDataResolver.put(session.getObject(subscriptionAudit.getDocID()));

				D2DollarProcessor dollarProcessor = new D2DollarProcessor(result, dValueDataResolver);
				List<D2DollarItem> dollarItems = dollarProcessor.getDollarItems();
				for (D2DollarItem dollarItem : dollarItems) {
					if (D2DollarProcessorValue.TYPE.equals(dollarItem.getType())
							&& values.containsKey(dollarItem.getName())) {
						String value = values.get(dollarItem.getName());
						if (dollarItem.getValue() == null) {
							value += currentSeparator + getStringFromValue("");
						} else {
							value += currentSeparator + getStringFromValue(dollarItem.getValue());
						}
						values.put(dollarItem.getName(), value);
					} else {
						values.put(dollarItem.getName(), getStringFromValue(dollarItem.getValue()));
					}
				}
				i++;
			} catch (DfIdNotFoundException ex) {
				subscriptionAudit.destroy();
				audits.remove(i);
			}
		}

		// The keys and values are copied into parallel arrays for replaceEach, which replaces all
		// keys in one pass without rescanning the inserted text.
		String strings[] = new String[values.size()];
		String values_strings[] = new String[values.size()];
		int j = 0;
		for (Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			strings[j] = entry.getKey();
			values_strings[j] = entry.getValue();
			j++;
		}

		// Finally, we change all other standard variables to their values.
		return StringUtils.replaceEach(result, strings, values_strings);
	}

	/**
	 * Lists are joined with ", ", Strings pass through, null becomes "", and any other object uses
	 * toString.
	 */
	private String getStringFromValue(Object obj) {
		String result;
		if (obj instanceof java.util.List) {
			List list = (List) obj;
			StringBuffer sb = new StringBuffer();
			int i = 0;
			for (Object s : list) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(s.toString());
				i++;
			}
			result = sb.toString();
		} else if (obj instanceof java.lang.String) {
			result = (String) obj;
		} else {
			result = obj == null ? "" : obj.toString();
		}

		return result;
	}

	/**
	 * Collects only $foreachdoc items. When an item name occurs again, its generated content is
	 * appended to the content already stored, so that name's replacement holds every occurrence's
	 * content.
	 */
	public String replaceDollarForeachDoc(String initialMailObject, D2DollarDataResolver foreachDataResolver) {
		D2DollarProcessor dollarProcessor = new D2DollarProcessor(initialMailObject, foreachDataResolver);

		HashMap<String, String> values = new HashMap<String, String>();
		List<D2DollarItem> dollarItems = dollarProcessor.getDollarItems();
		for (D2DollarItem dollarItem : dollarItems) {
			if (D2DollarProcessorForeachdoc.TYPE.equals(dollarItem.getType())) {
				if (values.containsKey(dollarItem.getName())) {
					String value = values.get(dollarItem.getName());
					value += ((D2DollarProcessorForeachdocData) dollarItem.getValue()).toString();
					values.put(dollarItem.getName(), value);
				} else {
					values.put(dollarItem.getName(),
							((D2DollarProcessorForeachdocData) dollarItem.getValue()).toString());
				}
			}
		}

		String strings[] = new String[values.size()];
		String values_strings[] = new String[values.size()];
		int j = 0;
		for (Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			strings[j] = entry.getKey();
			values_strings[j] = entry.getValue();
			j++;
		}

		// Replace the $foreachdoc variables with their generated content.
		return StringUtils.replaceEach(initialMailObject, strings, values_strings);
	}

	/**
	 * Returns "" when list-object has no non-empty object_<language> entry.
	 */
	private String getMailObjectContent(Locale locale, ID2SubscriptionConfig subscriptionConfig) throws DfException {
		String result = "";

		XmlNode xmlContent = subscriptionConfig.getXmlContent();
		XmlNode xmlObjects = xmlContent.getFirstXmlNode("list-object");

		XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
		if (xmlObject != null) {
			String value = xmlObject.getValue();
			if (value != null && value.length() > 0) {
				result += value;
			}
		}

		return result;
	}

	/**
	 * Any failure while addressing, building or sending is rethrown as a DfException carrying only
	 * the message, so the original exception is not attached as its cause.
	 */
	private void sendMessage(MailSender mailSender, String mail_subject, String mail_object, InternetAddress addressTo,
			InternetAddress addressFrom) throws DfException {
		MailMessage msg = new MailMessage();
		// setFrom sits outside the try, so an exception it throws is not converted to DfException.
		msg.setFrom(addressFrom);

		try {
			msg.setTo(addressTo);
			msg.setSubject(mail_subject);
			msg.setContent(mail_object, true);
			mailSender.sendMessage(msg);

			LOG.info("Send mail To : {}", addressTo);
			LOG.debug("Subject : {}", mail_subject);
			LOG.debug("Object : {}", mail_object);

		} catch (Exception e) {
			throw new DfException(e.getMessage());
		}
	}
}
