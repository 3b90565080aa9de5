/*
 * Manages subscription records of type d2c_subscription, each tying a subscription configuration
 * name to a user and, optionally, to a target object. The static helpers build DQL from the login
 * user, an optional user name and the target id. They then read rows into a D2cSubscriptionList,
 * fetch one record through find, or delete records. subscribe and unsubscribe both go through
 * find, so an existing record is reused and a missing one is ignored. A sysobject target is
 * matched by its chronicle id, and other persistent objects by their object id.
 */
package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

/** Subscription entry of a user or a group of user. */
public final class D2cSubscription extends D2SysObject implements ID2cSubscription {
    /**
     * Returns the configuration name and user pairs that match the optional user and target, or
     * null (not an empty list) when no row matches. When isStrict is true, only rows for the
     * object itself are selected. Otherwise rows carrying the fixed literal id are also included.
     */
    public static D2cSubscriptionList getSubscriptionList(final IDfSession session,
            final String userName, final IDfPersistentObject persistentObject,
            final boolean isStrict) throws DfException {
        D2cSubscriptionList result = null;

        final StringBuffer dql = new StringBuffer(128);

        dql.append("select subscription_config, user_name from d2c_subscription");
        dql.append(" where");

        // The trailing ' and ' joins onto the for_object_id clause that always follows, so the
        // where clause stays valid with or without a user name.
        if (userName != null) {
            dql.append(" user_name = '");
            dql.append(StringUtil.escapeQuote(userName));
            dql.append("' and ");
        }

        // Example: a non-strict call for a document whose chronicle id is c produces for_object_id
        // in ('0000000000000000', 'c'), which matches both kinds of rows in one query.
        if (persistentObject == null) {
            dql.append(" for_object_id = '0000000000000000'");
        } else if (isStrict) {
            dql.append(" for_object_id = '");
            if (persistentObject instanceof IDfSysObject) {
                final IDfSysObject sysObject = (IDfSysObject) persistentObject;
                dql.append(sysObject.getChronicleId());
            } else {
                dql.append(persistentObject.getObjectId());
            }
            dql.append("'");
        } else {
            dql.append(" for_object_id in ('0000000000000000', '");
            if (persistentObject instanceof IDfSysObject) {
                final IDfSysObject sysObject = (IDfSysObject) persistentObject;
                dql.append(sysObject.getChronicleId());
            } else {
                dql.append(persistentObject.getObjectId());
            }
            dql.append("')");
        }

        dql.append(" order by subscription_config, for_object_id, user_name");

        final IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql.toString());
            // A read query is enough because rows are only read. The collection is closed in
            // finally even when iteration throws.
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next()) {
                // The list is created only on the first row, which is why zero rows leave result
                // null.
                if (result == null) {
                    result = new D2cSubscriptionList();
                }

                final String subscriptionConfigName = col.getString("subscription_config");
                final String tmpUserName = col.getString("user_name");

                result.add(subscriptionConfigName, tmpUserName);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        return result;
    }

    public static ID2cSubscription subscribe(final String subscriptionConfigName,
            final IDfSession session) throws DfException {
        return subscribe(session, subscriptionConfigName, null);
    }

    public static ID2cSubscription subscribe(final String subscriptionConfigName,
            final IDfPersistentObject persistentObject) throws DfException {
        return subscribe(persistentObject.getSession(), subscriptionConfigName, persistentObject);
    }

    public static void unsubscribe(final String subscriptionConfigName, final IDfSession session)
            throws DfException {
        unsubscribe(session, null, subscriptionConfigName, null);
    }

    public static void unsubscribe(final String subscriptionConfigName, final IDfSession session,
            final String userName) throws DfException {
        unsubscribe(session, userName, subscriptionConfigName, null);
    }

    public static void unsubscribe(final String subscriptionConfigName,
            final IDfPersistentObject persistentObject) throws DfException {
        unsubscribe(persistentObject.getSession(), null, subscriptionConfigName, persistentObject);
    }

    public static void unsubscribe(final String subscriptionConfigName,
            final IDfPersistentObject persistentObject, final String userName) throws DfException {
        unsubscribe(persistentObject.getSession(), userName, subscriptionConfigName,
                persistentObject);
    }

    public static void unsubscribeAll(final IDfPersistentObject persistentObject)
            throws DfException {
        unsubscribeAll(persistentObject.getSession(), persistentObject);
    }

    public static void unsubscribeAll(final IDfSession session) throws DfException {
        unsubscribeAll(session, null);
    }

    /**
     * Deletes, in one DQL delete, every record of the login user for the given target. Other
     * users' records are never touched. A null object matches DfId.DF_NULLID.
     */
    private static void unsubscribeAll(final IDfSession session,
            final IDfPersistentObject persistentObject) throws DfException {
        final StringBuffer dql = new StringBuffer(128);

        dql.append("delete d2c_subscription objects");

        dql.append(" where ");
        dql.append(USER_NAME);
        dql.append(" = '");
        dql.append(StringUtil.escapeQuote(session.getLoginUserName()));
        dql.append("'");

        dql.append(" and ");
        dql.append(FOR_OBJECT_ID);
        dql.append(" = '");
        if (persistentObject == null) {
            dql.append(DfId.DF_NULLID);
        } else if (persistentObject instanceof IDfSysObject) {
            final IDfSysObject sysObject = (IDfSysObject) persistentObject;
            dql.append(sysObject.getChronicleId());
        } else {
            dql.append(persistentObject.getObjectId());
        }
        dql.append("'");

        final IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql.toString());
            // Delete statements run as exec queries. The single next() reads the result row
            // returned for the statement before the collection is closed.
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            col.next();
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    /**
     * Fetches the single record for this configuration, user and target. A null user name falls
     * back to the session's login user. Returns null when no record qualifies.
     */
    private static ID2cSubscription find(final IDfSession session, String userName,
            final String subscriptionConfigName, final IDfPersistentObject persistentObject)
            throws DfException {
        if (userName == null) {
            userName = session.getLoginUserName();
        }

        final StringBuffer dql_qualification = new StringBuffer(128);

        dql_qualification.append("d2c_subscription where ");

        dql_qualification.append(SUBSCRIPTION_CONFIG);
        dql_qualification.append(" = '");
        dql_qualification.append(StringUtil.escapeQuote(subscriptionConfigName));
        dql_qualification.append("'");

        dql_qualification.append(" and ");
        dql_qualification.append(USER_NAME);
        dql_qualification.append(" = '");
        dql_qualification.append(StringUtil.escapeQuote(userName));
        dql_qualification.append("'");

        dql_qualification.append(" and ");
        dql_qualification.append(FOR_OBJECT_ID);
        dql_qualification.append(" = '");
        if (persistentObject == null) {
            dql_qualification.append(DfId.DF_NULLID);
        } else if (persistentObject instanceof IDfSysObject) {
            final IDfSysObject sysObject = (IDfSysObject) persistentObject;
            dql_qualification.append(sysObject.getChronicleId());
        } else {
            dql_qualification.append(persistentObject.getObjectId());
        }
        dql_qualification.append("'");

        // getObjectByQualification takes a DQL qualification without the select clause and returns
        // the first matching object or null. The method is deprecated, hence the suppression.
        @SuppressWarnings("deprecation")
        final ID2cSubscription result =
                (ID2cSubscription) session.getObjectByQualification(dql_qualification.toString());

        return result;
    }

    /**
     * Subscribes only the login user. An existing matching record is returned as is, so repeated
     * calls create no duplicates.
     */
    private static ID2cSubscription subscribe(final IDfSession session,
            final String subscriptionConfigName, final IDfPersistentObject persistentObject)
            throws DfException {

        ID2cSubscription result = find(session, null, subscriptionConfigName, persistentObject);
        if (result == null) {
            final IDfPersistentObject subscription = session.newObject("d2c_subscription");

            subscription.setString(USER_NAME, session.getLoginUserName());
            subscription.setString(SUBSCRIPTION_CONFIG, subscriptionConfigName);

            // With no target, for_object_id is not set on the new object.
            if (persistentObject != null) {
                if (persistentObject instanceof IDfSysObject) {
                    final IDfSysObject sysObject = (IDfSysObject) persistentObject;
                    subscription.setId(FOR_OBJECT_ID, sysObject.getChronicleId());
                } else {
                    subscription.setId(FOR_OBJECT_ID, persistentObject.getObjectId());
                }
            }

            // The record is saved before it is returned, so the caller always gets a persisted
            // object.
            subscription.save();
            result = (ID2cSubscription) subscription;
        }

        return result;
    }

    /**
     * Removes at most one record, the one find returns, and silently ignores a missing one. Unlike
     * subscribe, this path accepts a user name other than the login user.
     */
    private static void unsubscribe(final IDfSession session, final String userName,
            final String subscriptionConfigName, final IDfPersistentObject persistentObject)
            throws DfException {
        final ID2cSubscription subscription =
                find(session, userName, subscriptionConfigName, persistentObject);
        if (subscription != null) {
            subscription.destroy();
        }
    }

    /**
     * cleanSubscription runs first, so records already deleted for a missing configuration are not
     * fetched again by cleanObjectId.
     */
    public static void clean(final IDfSession session) throws DfException {
        cleanSubscription(session);
        cleanObjectId(session);
    }

    /**
     * Deletes, in one statement covering all users, every record whose configuration name matches
     * no object_name of a d2_subscription_config object.
     */
    private static void cleanSubscription(final IDfSession session) throws DfException {
        final StringBuffer dql = new StringBuffer(128);

        dql.append("delete d2c_subscription objects");

        dql.append(" where ");
        dql.append(SUBSCRIPTION_CONFIG);
        dql.append(" not in (select ");
        dql.append("object_name");
        dql.append(" from ");
        dql.append(ID2SubscriptionConfig.D2_SUBSCRIPTION_CONFIG);
        dql.append(")");

        final IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            col.next();
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    /**
     * Scans every record whose target id differs from the fixed literal and destroys each one
     * whose target cannot be fetched. Any DfException from getObject is taken to mean the target
     * is gone.
     */
    private static void cleanObjectId(final IDfSession session) throws DfException {
        final StringBuffer dql = new StringBuffer(128);

        dql.append("select ");
        dql.append(DfDocbaseConstants.R_OBJECT_ID);
        dql.append(", ");
        dql.append(FOR_OBJECT_ID);
        dql.append(" from d2c_subscription");

        dql.append(" where ");
        dql.append(FOR_OBJECT_ID);
        dql.append(" <> '");
        dql.append("0000000000000000");
        dql.append("'");

        final IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

            while (col.next()) {
                final IDfId objectId = col.getId(FOR_OBJECT_ID);

                // Subscriptions whose target object can no longer be fetched are removed
                try {
                    // The fetched object is discarded; all that matters is whether getObject
                    // throws.
                    session.getObject(objectId);
                } catch (final DfException e) {
                    // The subscription is loaded by the r_object_id of the current row, so its
                    // removal depends neither on find nor on the login user.
                    final IDfId subscriptionId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                    final ID2cSubscription subscription =
                            (ID2cSubscription) session.getObject(subscriptionId);
                    subscription.destroy();
                }
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void save() throws DfException {
        // linkIfNew runs before the first save and setDefaultACL only after super.save(), so the
        // ACL is applied to an object that is already persisted.
        linkIfNew(D2C_SUBSCRIPTION);
        super.save();
        D2Config.setDefaultACL(this);
    }
}
