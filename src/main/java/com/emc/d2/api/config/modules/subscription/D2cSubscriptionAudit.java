/*
 * Records which subscription notifications were sent to which users, and reads them back grouped
 * for mailing. audit expands the recipient names, replacing groups with their member users. It
 * then saves one d2c_subscription_audit object per resulting user, holding the sender, document
 * id, configuration name, current time and the supplied attribute pairs. The query methods build
 * DQL sorted by recipient, configuration and document. getSubscriptionAuditList then folds
 * consecutive rows into one SubscriptionMailInfo per recipient and configuration.
 */
package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D2 subscription audit config API for D2 web config : audit of every subscription send by an user
 * <br/>
 */
public class D2cSubscriptionAudit extends D2SysObject implements ID2cSubscriptionAudit {

    private static final Logger LOG = LoggerFactory.getLogger(D2cSubscriptionAudit.class.getName());

    /**
     * The session is taken from the audited object, so audits are created through that object's
     * session. A null or empty recipient list saves nothing.
     */
    public static void audit(List<String> userToNames, String userFrom,
            IDfPersistentObject persistentObject, ID2SubscriptionConfig subscriptionConfig,
            HashMap<String, String> attrValues) throws DfException, MessagingException {
        LOG.debug(" Subscription Audit ");
        IDfSession session = persistentObject.getSession();
        List<String> userToList = getUsersList(session, userToNames);
        LOG.debug("{} Audits will be saved ", String.valueOf( userToList.size() ));

        for (int i = 0; i < userToList.size(); i++) {

            String userTo = userToList.get(i);

            ID2cSubscriptionAudit subscriptionAudit =
                    (ID2cSubscriptionAudit) session.newObject("d2c_subscription_audit");
            subscriptionAudit.setUserTo(userTo);
            subscriptionAudit.setUserFrom(userFrom);
            subscriptionAudit.setDocId(persistentObject.getObjectId());
            subscriptionAudit.setSubscriptionConfig(subscriptionConfig.getObjectName());
            // Each recipient's audit takes its own timestamp, so the event dates written by one
            // call can differ slightly.
            Calendar cal = Calendar.getInstance();
            subscriptionAudit.setEventDate(new DfTime(cal.getTime()));

            // Each map key goes to attr_type and its value to attr_value at the same index j, so
            // getAttributesMap can pair them back. The order follows the HashMap's iteration
            // order. Example: {author=x, title=y} fills indexes 0 and 1 of both repeating
            // attributes.
            Iterator iterator = attrValues.keySet().iterator();
            int j = 0;
            while(iterator.hasNext()) {
              String key = (String) iterator.next();
              subscriptionAudit.setRepeatingString( "attr_type", j, key );
              subscriptionAudit.setRepeatingString( "attr_value", j, attrValues.get(key) );
              j++;
            }

            StringBuffer sb = new StringBuffer();
            sb.append(" # ").append("user_to").append("\t[").append(userTo).append("], ");
            sb.append("user_from").append("\t[").append(userFrom).append("], ");
            sb.append("doc_id").append("\t[").append(persistentObject.getObjectId()).append("], ");
            sb.append("subscription_config").append("\t[").append(subscriptionConfig.getObjectName())
                    .append("], ");
            sb.append("event_date").append("\t[").append(new DfTime(cal.getTime())).append("]. ");

            LOG.debug(" {} ", sb );

            // Each audit is saved inside the loop, so a failure partway through leaves the audits
            // already saved for earlier recipients.
            subscriptionAudit.save();
        }
    }

    /**
     * Example: the list [A, B] gives subscription_config in ('A', 'B'), because the comma is
     * written only between entries. The order by must start with user_to and subscription_config,
     * because getSubscriptionAuditList groups on those columns.
     */
    public static List<SubscriptionMailInfo> getListBySubscriptionConfig(IDfSession session,
            List subscriptionConfigList) throws DfException {

        StringBuilder dql = new StringBuilder();
        dql.append("select * from d2c_subscription_audit where subscription_config in (");
        for (int i = 0; i < subscriptionConfigList.size(); i++) {
            String subConfig = (String) subscriptionConfigList.get(i);
            dql.append("'").append(subConfig == null ? subConfig : StringUtil.escapeQuote(subConfig))
                    .append("'");
            if ((i + 1) < subscriptionConfigList.size())
                dql.append(", ");
        }
        dql.append(") order  by user_to, subscription_config, doc_id");

        return getSubscriptionAuditList(session, dql.toString());
    }

    /**
     * Produces the same result shape for a single configuration. Its order by also leads with
     * user_to and subscription_config, as the grouping requires.
     */
    public static List<SubscriptionMailInfo> getListBySubscriptionConfig(IDfSession session,
            String subscriptionConfig) throws DfException {

        StringBuilder dql = new StringBuilder();
        dql.append("select * from d2c_subscription_audit where subscription_config='")
                .append(subscriptionConfig == null ? subscriptionConfig
                        : StringUtil.escapeQuote(subscriptionConfig))
                .append("'")
                .append(" order  by user_to, subscription_config, doc_id");

        return getSubscriptionAuditList(session, dql.toString());
    }

    /**
     * Reads every audit in the repository, ordered for grouping.
     */
    public static List<SubscriptionMailInfo> getAll(IDfSession session) throws DfException {

        String dql = "select * from d2c_subscription_audit order  by user_to, subscription_config, doc_id";

        return getSubscriptionAuditList(session, dql);
    }

    /**
     * Groups consecutive rows: a new SubscriptionMailInfo starts whenever the recipient or the
     * configuration changes. Without sorting on those columns, one group would be split into
     * several. Example: rows (ann,A), (ann,A), (ann,B), (bob,B) give three infos holding 2, 1 and
     * 1 audits.
     */
    private static List<SubscriptionMailInfo> getSubscriptionAuditList(IDfSession session,
            String dql) throws DfException {
        IDfCollection col = null;
        List<SubscriptionMailInfo> subMailInfoList = new ArrayList<SubscriptionMailInfo>();
        LOG.debug(" DQL Request : {}", dql );
        try {
            IDfQuery query = new DfQuery();
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            SubscriptionMailInfo subMailInfo = null;

            // Audits are ordered by recipient and configuration; one mail info per group
            while (col.next()) {

                // Only r_object_id is taken from the row, and each audit is then loaded as a full
                // object, one fetch per row.
                ID2cSubscriptionAudit row =
                        (ID2cSubscriptionAudit) session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID));

                if (subMailInfo == null) {
                    ID2SubscriptionConfig subscriptionConfig = D2SubscriptionConfig
                            .getInstanceByName(session, row.getSubscriptionConfig());
                    subMailInfo = new SubscriptionMailInfo(row.getUserTo(), subscriptionConfig);

                } else if ((!subMailInfo.getSubscriptionConfigName()
                        .equals(row.getSubscriptionConfig()))
                        || (!subMailInfo.getUserName().equals(row.getUserTo()))) {
                    subMailInfoList.add(subMailInfo);
                    ID2SubscriptionConfig subscriptionConfig = D2SubscriptionConfig
                            .getInstanceByName(session, row.getSubscriptionConfig());
                    subMailInfo = new SubscriptionMailInfo(row.getUserTo(), subscriptionConfig);
                }
                subMailInfo.addAudit(row);
            }
            // The last group is never closed inside the loop, so it is added here. With no rows
            // the list stays empty.
            if (subMailInfo != null)
                subMailInfoList.add(subMailInfo);
        } catch (DfException de) {
            LOG.error( "{}" , de );
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return subMailInfoList;
    }

    /**
     * Turns names into user names. Unknown names are skipped and plain users are kept. A group is
     * replaced by the names DfUserUtil.getAllUsersNames returns for it, each looked up again.
     * Duplicates are kept, so a user reached through two entries gets two audits.
     */
    private static List<String> getUsersList(IDfSession session, List userNames)
            throws DfException, MessagingException {
        List<String> usersNameList = new ArrayList<String>();
        if (userNames != null && userNames.size() > 0) {
            for (int i = 0; i < userNames.size(); i++) {
                String userName = (String) userNames.get(i);
                IDfUser user = session.getUser(userName);
                if (user != null) {
                    if (user.isGroup()) {
                        List<String> groupList = DfUserUtil.getAllUsersNames(session, userName);
                        for (int iGrp = 0; iGrp < groupList.size(); iGrp++) {
                            user = session.getUser(groupList.get(iGrp));
                            usersNameList.add(user.getUserName());
                        }
                    } else {
                        usersNameList.add(user.getUserName());
                    }
                }
            }
        }
        return usersNameList;
    }

    /**
     * Each getter here returns null, and each setter does nothing, when the object's type lacks
     * the attribute.
     */
    @Override
    public String getUserTo() throws DfException {
        if (hasAttr("user_to")) {
            return getString("user_to");
        }
        return null;
    }

    @Override
    public void setUserTo(final String userTo) throws DfException {
        if (hasAttr("user_to")) {
            setString("user_to", userTo);
        }
    }

    @Override
    public String getUserFrom() throws DfException {
        if (hasAttr("user_from")) {
            return getString("user_from");
        }
        return null;
    }

    @Override
    public void setUserFrom(final String userFrom) throws DfException {
        if (hasAttr("user_from")) {
            setString("user_from", userFrom);
        }
    }

    @Override
    public IDfId getDocID() throws DfException {
        if (hasAttr("doc_id")) {
            return getId("doc_id");
        }
        return null;
    }

    @Override
    public void setDocId(final IDfId docId) throws DfException {
        if (hasAttr("doc_id")) {
            setId("doc_id", docId);
        }
    }

    @Override
    public String getSubscriptionConfig() throws DfException {
        if (hasAttr("subscription_config")) {
            return getString("subscription_config");
        }
        return null;
    }

    @Override
    public void setSubscriptionConfig(final String subscriptionConfigName) throws DfException {
        if (hasAttr("subscription_config")) {
            setString("subscription_config", subscriptionConfigName);
        }
    }

    @Override
    public IDfTime getEventDate() throws DfException {
        if (hasAttr("event_date")) {
            return getTime("event_date");
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void setEventDate(Date event_date) throws DfException {
        // Converts to DfTime and delegates to the IDfTime setter, so the attribute check lives in
        // one place.
        setEventDate(new DfTime(event_date));
    }

    @Override
    public void setEventDate(IDfTime event_date) throws DfException {
        if (hasAttr("event_date")) {
            setTime("event_date", event_date);
        }
    }

    /**
     * Rebuilds, by index, the key/value pairs that audit saved. Returns null when either repeating
     * attribute is missing and throws when their value counts differ. A key repeated in attr_type
     * keeps only its last value.
     */
    @Override
    public HashMap<String,String> getAttributesMap() throws DfException {
        if (hasAttr("attr_type") && hasAttr("attr_value")) {
            int countAttrType = getValueCount("attr_type");
            int countAttrValue = getValueCount("attr_value");
            if (countAttrType != countAttrValue) {
                throw new DfException("Error the subscription Audit : ATTR_TYPE and ATTR_VALUE count values are not equal.");
            }
            HashMap<String,String> map = new HashMap<String,String>();
            for( int i = 0; i < countAttrType; i++ )
            {
              String key = getRepeatingString( "attr_type", i );
              String value = getRepeatingString( "attr_value", i );
              map.put( key, value );
            }
            return map;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void save() throws DfException {
        // linkIfNew runs before the first save and setDefaultACL after super.save(), the same
        // order as the other subscription types.
        linkIfNew("d2c_subscription_audit");
        super.save();
        D2Config.setDefaultACL(this);
    }
}
