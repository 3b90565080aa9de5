package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.common.DfException;

/** Subscription entry interface for a user or a group of user. */
public interface ID2cSubscription {
    /** Object type name. */
    String D2C_SUBSCRIPTION = "d2c_subscription";

    /** User name. */
    String USER_NAME = "user_name";
    /** Subscription configuration name. */
    String SUBSCRIPTION_CONFIG = "subscription_config";
    /** Associated object id. */
    String FOR_OBJECT_ID = "for_object_id";

    /**
     * Destroy the receiver object from the repository.
     * 
     * @throws DfException
     *             where the object cannot be destroyed
     */
    void destroy() throws DfException;
}
