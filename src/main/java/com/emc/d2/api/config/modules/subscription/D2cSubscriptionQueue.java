package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

/**
 * D2 subscription queue config API for D2 web config : an operation saved in the subscription
 * queue.
 */
public class D2cSubscriptionQueue extends D2SysObject implements ID2cSubscriptionQueue {

    /** {@inheritDoc} */
    @Override
    public void save() throws DfException {
        // Links the object when new, saves it, then applies the default ACL. The ACL step needs
        // the saved object.
        linkIfNew("d2c_subscription_queue");
        super.save();
        D2Config.setDefaultACL(this);
    }
}
