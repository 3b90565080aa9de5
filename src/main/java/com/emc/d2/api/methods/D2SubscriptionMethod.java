/*
 * Sends pending subscription notifications by walking d2c_subscription_queue. After
 * D2cSubscription.clean runs, each queue entry is loaded in r_object_id order. Its item_id object
 * is fetched and passed, with the sent_by user and event_name, to D2SubscriptionConfig.apply. The
 * entry is destroyed whether or not that succeeded, so a failed notification is logged and dropped
 * instead of retried.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfExceptionUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.subscription.D2SubscriptionConfig;
import com.emc.d2.api.config.modules.subscription.D2cSubscription;
import com.emc.d2.api.config.modules.subscription.ID2cSubscriptionQueue;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Class that read the d2c_subscription_queue and send the notification
 *
 */
public final class D2SubscriptionMethod implements ID2Method
{
    /** Logger */
    private static final Logger LOG = C6Logger.getAPILogger(D2SubscriptionMethod.class.getName());
    
    /**
     * {@inheritDoc}
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
    {
        D2cSubscription.clean(session);
        // "order by 1" sorts on the first selected column, r_object_id.
        String dql = "select r_object_id from d2c_subscription_queue order by 1";

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        
        try
        {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            while (col.next())
            {
                IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                ID2cSubscriptionQueue queueItem = (ID2cSubscriptionQueue) session.getObject(objectId);
                IDfId itemId = queueItem.getId("item_id");
                String userName = queueItem.getString("sent_by");
                String eventName = queueItem.getString("event_name");
                // A failure to load the item or to apply the configuration is caught per entry, so
                // the remaining entries are still processed.
                try
                {
                    IDfPersistentObject persistentObject = session.getObject(itemId);
                    D2SubscriptionConfig.apply(persistentObject, userName, eventName);
                }
                catch (Exception e)
                {
                    LOG.error("Error during sending notification : {}", DfExceptionUtil.getMessage(e));
                }
                LOG.info("Destroy of queue item : {}, object : {}, event : {}", itemId, objectId, eventName);
                // This call is outside the inner try, so a destroy failure ends the whole run; the
                // finally block still closes the collection.
                queueItem.destroy();
            }
        }
        finally
        {
            // Closes the collection on normal completion and on any exception.
            if (col != null)
            {
                col.close();
            }
        }            
        return null;
    }
}
