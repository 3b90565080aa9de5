package com.emc.d2.api.config.modules.subscription;

import com.emc.common.dctm.objects.IDfPersistentObjectEx;

/**
 * This defines the ID2cSubscriptionQueue interface.
 *
 * This class allow to store the event to notify for a d2c subscription
 */
public interface ID2cSubscriptionQueue extends IDfPersistentObjectEx {
	/**
	 * Entries of this type are moved into d2c_subscription_audit once the queue is processed.
	 */
	public static final String D2C_SUBSCRIPTION_QUEUE  = "d2c_subscription_queue";

	public static final String ATTR_SENT_BY            = "sent_by";
	public static final String ATTR_ITEM_ID            = "item_id";
	public static final String ATTR_EVENT_NAME         = "event_name";
}
