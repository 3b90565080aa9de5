package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;

/**
 * This regroups info that will be use to send an audit mail
 * Columns of the d2c_subscription_audit tables that will be use
 *
 * - subscription_config : Allow to find the mail template to use
 * - user_from           : mail sender
 * - user_to             : mail dest
 * - attr_value          : list of matching folder
 */
public class SubscriptionMailInfo {
	private final String userName;
	private final String subscriptionConfigName;
	private final ID2SubscriptionConfig subscriptionConfig;
	private final List<ID2cSubscriptionAudit> auditList;

	/**
	 * The config name is read once here, so a later rename of the config is not reflected. A null
	 * config throws before the list is created.
	 */
	public SubscriptionMailInfo(String userName, ID2SubscriptionConfig subscriptionConfig) throws DfException {
		this.userName = userName;
		this.subscriptionConfig = subscriptionConfig;
		this.subscriptionConfigName = subscriptionConfig.getObjectName();
		this.auditList = new ArrayList<>();
	}

	public void addAudit(ID2cSubscriptionAudit audit) {
		this.auditList.add(audit);
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers affect destroyAudits.
	 */
	public List<ID2cSubscriptionAudit> getAudits() {
		return this.auditList;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the subscriptionConfigName
	 */
	public String getSubscriptionConfigName() {
		return subscriptionConfigName;
	}

	/**
	 * @return the subscriptionConfig
	 */
	public ID2SubscriptionConfig getSubscriptionConfig() {
		return subscriptionConfig;
	}

	/**
	 * Just remove the audits from the base
	 * Usually use in case of error or fail
	 */
	public void destroyAudits() throws DfException {
		// Destroys the audits in order. If one destroy fails, the loop stops, the earlier ones are
		// already gone, and the list itself is never cleared.
		for (int i = 0; i < auditList.size(); i++) {
			ID2cSubscriptionAudit audit = auditList.get(i);
			audit.destroy();
		}
	}

}
