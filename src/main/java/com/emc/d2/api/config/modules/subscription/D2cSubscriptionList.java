package com.emc.d2.api.config.modules.subscription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The list of subscriptions available for a user. */
public final class D2cSubscriptionList {
    /**
     * the list of subscriptions stored in a set
     */
	private final Set<D2cSubscriptionItem> m_set = new HashSet<D2cSubscriptionItem>();

    /**
     * Each call adds a new item even for a pair already present, because items compare by
     * reference. The getters below remove repeated names.
     */
    public void add(String subscriptionConfigName, String userName) {
        m_set.add(new D2cSubscriptionItem(subscriptionConfigName, userName));
    }

    /**
     * Returns true if the subscription identified by its configuration name is available.
     * 
     * @param subscriptionConfigName
     *            The name of the subscription configuration.
     * 
     * @return If the subscription is available.
     */
    public boolean contains(final String subscriptionConfigName) {
    	// Builds the whole name list on every call and then scans it.
    	return getConfigNames().indexOf(subscriptionConfigName) != -1;
    }

    /**
     * Returns the names of related subscription configuration objects.
     * 
     * @return The list of names.
     */
    public List<String> getConfigNames() {
    	// Each name appears once, in HashSet iteration order, not in insertion or query order.
    	List<String> result = new ArrayList<String>();

        for (final D2cSubscriptionItem element : m_set) {
        	final String configName = element.getSubscriptionName();
            if (result.indexOf(configName) == -1) {
                result.add(configName);
            }
        }

        return result;
    }

    /**
     * returns the names of related users and groups for a specific subscription configuration.
     * 
     * @param configName
     *           The subscription configuration name.
     * 
     * @return The list of names.
     */
    public List<String> getUserNames(final String configName) {
    	// configName must not be null. Each user name is listed once per configuration.
    	List<String> result = new ArrayList<String>();

    	for (final D2cSubscriptionItem element : m_set) {
            final String tmpConfigName = element.getSubscriptionName();
            final String userName = element.getUserName();

            if (configName.equals(tmpConfigName)) {
                if (result.indexOf(userName) == -1) {
                    result.add(userName);
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_set.toString();
    }
}
