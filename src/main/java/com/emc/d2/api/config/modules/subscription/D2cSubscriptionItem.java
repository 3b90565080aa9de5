package com.emc.d2.api.config.modules.subscription;

/** Element of a {@link D2cSubscriptionList}. */
public final class D2cSubscriptionItem {
    private String m_subscriptionName;
    private String m_userName;

    /**
     * equals and hashCode are not overridden, so two items with the same names are distinct
     * members of a set.
     */
    public D2cSubscriptionItem(String subscriptionName, String userName) {
        m_subscriptionName = subscriptionName;
        m_userName = userName;
    }

    /**
     * Returns the name of the subscription configuration.
     * 
     * @return The name of the subscription configuration.
     */
    public String getSubscriptionName() {
        return m_subscriptionName;
    }

    /**
     * Returns the name of the subscribed user.
     * 
     * @return The name of the subscribed user.
     */
    public String getUserName() {
        return m_userName;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the user first, then the configuration: user "u1" with configuration "c1" gives
        // "u1=>c1".
        StringBuffer result = new StringBuffer();
        result.append(m_userName);
        result.append("=>");
        result.append(m_subscriptionName);
        return result.toString();
    }
}
