package com.emc.d2.api.config.modules.naming;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.exceptions.D2NamingEmptyCounterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

/** 
 * The default implementation of the ID2NamingCounter interface
 */
public final class D2NamingCounter extends D2SysObject implements ID2NamingCounter {

	private static final Logger LOG = C6Logger.getAPILogger(D2NamingCounter.class.getName());

	/** The naming module config */
	private ID2NamingConfig m_namingConfig;

	/**
	 * Gets instance of the naming counter
	 * @param session Current session
	 * @param namingConfig The related naming config
	 * @param counterKey The related counter key
	 * @return ID2NamingCounter
	 * @throws DfException
	 */
	public static ID2NamingCounter getInstance(IDfSession session, ID2NamingConfig namingConfig, String counterKey) throws DfException { // @skip NLS

		// Builds the qualification for getObjectByQualification; both names go through escapeQuote
		// because they are embedded in quotes.
		StringBuffer qualification = new StringBuffer();

		qualification.append("d2_naming_counter where naming_config = '"); // @skip NLS 
		qualification.append(StringUtil.escapeQuote(namingConfig.getObjectName()));
		qualification.append("' and counter_key"); // @skip NLS 
		// An empty key must use "is nullstring", because DQL does not match an empty string with =
		// ''.
		if (counterKey.length() == 0) {
			qualification.append(" is nullstring"); // @skip NLS 
		} else {
			qualification.append(" = '"); // @skip NLS 
			qualification.append(StringUtil.escapeQuote(counterKey));
			qualification.append("'"); // @skip NLS 
			qualification.append(" order by counter desc");
		}

		ID2NamingCounter result = (ID2NamingCounter) session.getObjectByQualification(qualification.toString());
		// With no counter yet for this config and key, one is created and seeded from the config's
		// counter value.
		if (result == null) {
			IDfPersistentObject counter = session.newObject("d2_naming_counter"); // @skip NLS 
			counter.setString("naming_config", namingConfig.getObjectName()); // @skip NLS 
			counter.setString("counter_key", counterKey); // @skip NLS 
			counter.setInt("counter", namingConfig.getCounter()); // @skip NLS 
			counter.save();
			result = (ID2NamingCounter) counter;
		}

		// Sets the naming config
		result.setNamingConfig(namingConfig);

		return result;
	}

	public void setNamingConfig(ID2NamingConfig namingConfig) {
		m_namingConfig = namingConfig;
	}

	public void setStringNamingConfig(String namingConfig) throws DfException {
		setString("naming_config", namingConfig); // @skip NLS 
	}

	/**
	 * Destroys all naming counters with this naming config as parent
	 * @param session The current session
	 * @param namingConfig The naming config
	 * @throws DfException
	 */
	public static void destroy(IDfSession session, ID2NamingConfig namingConfig) throws DfException {

		StringBuffer dql = new StringBuffer();
		// Deletes every counter of this config, whatever its key.
		dql.append("delete d2_naming_counter object where naming_config = '"); // @skip NLS 
		dql.append(StringUtil.escapeQuote(namingConfig.getObjectName()));
		dql.append("'"); // @skip NLS 

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			// The next call deletes the documents !!!!
			col.next();
		} finally {
			if (col != null)
				col.close();
		}
	}

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/

	public int getCounter() throws DfException {
		return getInt("counter"); // @skip NLS 
	}

	public void setCounter(int value) throws DfException {
		setInt("counter", value); // @skip NLS 
	}

	/**
	 * synchronized covers only this instance in this JVM. Writes from other sessions are handled
	 * by the version mismatch retry below.
	 */
	public synchronized int getNextCounterValue() throws DfException {

		int result = getCounter();

		D2NamingIntervalList intervalList = m_namingConfig.getIntervals();

		// Checks the left count
		if (intervalList.getRemainingCount(result) == m_namingConfig.getMinRemainingValue()) {
			String address = m_namingConfig.getMailNotification();
			String subject = "WARNING - Naming config " + m_namingConfig.getObjectName(); // @skip NLS 
			String message = "Current value is " + result + ". Only " + m_namingConfig.getMinRemainingValue() + " more documents can be created."; // @skip NLS 

			// Gets mail config
			ID2MailConfig mailConfig = D2MailConfig.getInstance(this.getSession());
			MailSender mailSender = mailConfig.getMailSender();
			// A mail failure is logged and numbering continues.
			try {
				MailMessage mailMessage = new MailMessage();
				mailMessage.setFrom(mailConfig.getFromInternetAddress());
				mailMessage.setTo(new InternetAddress(address));
				mailMessage.setSubject(subject);
				mailMessage.setContent(message, false);
				mailSender.sendMessage(mailMessage);
			} catch (MessagingException e) {
				LOG.error("{}", e); // @skip NLS 
			}
		}

		boolean success = false;
		int MAX_RETRY = 5;
		// Up to 5 attempts; success is reset to false only on a version mismatch.
		for (int iRetry = 1; iRetry <= MAX_RETRY && !success; iRetry++) {
			success = true;

			// We need to compute the next possible number until all 
			// numbers are used
			try {
				// Returns -1 once every interval is used up, or on overflow when there are no
				// intervals.
				result = intervalList.getNextValue(result);

				// No more valid values
				if (result == -1)
					throw new D2NamingEmptyCounterException(getSession());

				setCounter(result);
				save();
			} catch (D2NamingEmptyCounterException e) {
				throw e;
			} catch (DfException e) {
				// A mismatch is recognised by message id or by its text inside the message.
				if (e.getMessageId().equalsIgnoreCase("DM_OBJ_MGR_E_VERSION_MISMATCH") || // @skip NLS 
						e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1) { // @skip NLS 
					success = false;
					// On the fifth mismatch the original exception is rethrown.
					if (iRetry >= MAX_RETRY) {
						// All Retries done!!
						LOG.error("Version mismatch detected. Max attempt reached. Naming failed."); // @skip NLS 
						throw e;
					}
					// Refetches the object and retries
					LOG.warn("Version mismatch detected. Retry {}", new Integer(iRetry)); // @skip NLS 
					try {
						// Reloads the object so the next save is against the current version. A
						// failed fetch is only logged, and the loop still retries.
						this.fetch(null);
						result = getCounter();
					} catch (DfException e1) {
						LOG.warn("Error during fetch: {}", e1); // @skip NLS 
					}
					continue;
				}
				throw e;
			}
		}

		// The value that was last saved as the counter.
		return result;
	}

	public void renameTo(String newObjectName) throws DfException {
		// Renaming is not supported
	}

	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	};

	/**
	 * Gets the Naming dependent counter values for all naming in the repository
	 * @param session The current session
	 * @return Map Contains counter name, counter value mapping
	 * @throws DfException
	 */
	public static Map getNamingsDependentCounterValues(IDfSession session) throws DfException {

		Map result = new HashMap();
		// "order by 1" keeps rows of one config together; the grouping below relies on that, and a
		// config seen again later would replace its earlier map.
		String dql = "select naming_config, counter_key, counter from d2_naming_counter order by 1"; // @skip NLS 
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			String tempNamingConfig = null;
			Map counterMap = new HashMap();
			while (col.next()) {
				if (tempNamingConfig == null) {
					tempNamingConfig = col.getString("naming_config"); // @skip NLS 
				}
				String objectName = col.getString("naming_config"); // @skip NLS 
				String counterKey = col.getString("counter_key"); // @skip NLS 
				int counter = col.getInt("counter"); // @skip NLS 
				if (tempNamingConfig.equals(objectName)) {
					counterMap.put(counterKey, new Integer(counter));
				} else {
					result.put(tempNamingConfig, counterMap);
					tempNamingConfig = objectName;
					counterMap = new HashMap();
					counterMap.put(counterKey, new Integer(counter));
				}
			}
			// Stores the last group, which the loop never flushes.
			if (tempNamingConfig != null && counterMap.size() != 0) {
				result.put(tempNamingConfig, counterMap);
			}
		} finally {
			if (col != null)
				col.close();
		}

		return result;
	}

	public void setCounterKey(String value) throws DfException {
		setString("counter_key", value); // @skip NLS 
	}

	public void save() throws DfException {
		linkIfNew("d2_naming_counter"); // @skip NLS 
		// save the object
		super.save();
		// The ACL is set after super.save, so a new object already exists when it is applied.
		D2Config.setPublicACL(this);
	}

	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}
}
