package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Users, groups and the notifications sent to them.
 */
public final class DfUserUtil {
    private static final String RESOURCES_FOLDER = "/Resources";

    private DfUserUtil() {
    }

    /**
     * The name of the preferences object of a user: the user name.
     */
    public static String computeObjectName(String userName) {
        return userName;
    }

    /**
     * The login name of the user, or the user name when it has none.
     */
    public static String getUserLogin(IDfUser user) throws DfException {
        String result = user.getUserLoginName();
        return result == null || result.length() == 0 ? user.getUserName() : result;
    }

    /**
     * The names of all the users of a group, its subgroups included; for a user, the user's
     * name; empty for an unknown name.
     */
    public static List<String> getAllUsersNames(IDfSession session, String name) throws DfException {
        List<String> result = new ArrayList<>();
        IDfGroup group = session.getGroup(name);
        if (group != null) {
            for (int i = 0; i < group.getAllUsersNamesCount(); i++) {
                if (!result.contains(group.getAllUsersNames(i))) result.add(group.getAllUsersNames(i));
            }
        } else if (session.getUser(name) != null) {
            result.add(name);
        }
        return result;
    }

    /**
     * The users named, each group replaced by its users, without duplicates.
     */
    public static List<String> computeUserNamesInGroups(IDfSession session, Collection<String> names) throws DfException {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            List<String> userNames = session.getGroup(name) != null ? getAllUsersNames(session, name) : List.of(name);
            for (String userName : userNames) {
                if (!result.contains(userName)) result.add(userName);
            }
        }
        return result;
    }

    public static boolean isUserInGroup(IDfSession session, String groupName) throws DfException {
        return isUserInGroup(session, groupName, session.getLoginUserName());
    }

    public static boolean isUserInGroup(IDfSession session, String groupName, String userName) throws DfException {
        return session.getGroup(groupName) != null && getAllUsersNames(session, groupName).contains(userName);
    }

    /**
     * The names of the users whose attribute has the value.
     */
    public static List<String> getUsersNamesByAttribute(IDfSession session, String attrName, String value) throws DfException {
        List<String> result = new ArrayList<>();
        IDfQuery query = new DfQuery();
        query.setDQL("select user_name from dm_user where " + attrName + " = '" + StringUtil.escapeQuote(value) + "' order by user_name");
        IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
        try {
            while (col.next()) result.add(col.getString("user_name"));
        } finally {
            col.close();
        }
        return result;
    }

    /**
     * The folder "/Resources/<user>" where the objects of a user are kept, created when asked.
     */
    public static String getUserResourceFolderPath(IDfSession session, String userName, boolean create) throws DfException {
        String result = RESOURCES_FOLDER + "/" + userName;
        if (create) DfSessionUtil.createUserResourceFolder(session, userName, result);
        return result;
    }

    public static IDfId sendNotification(IDfSession session, String objectId, String userName, String event, String message, int priority,
            boolean sendMail) throws DfException {
        return sendNotification(session, objectId, null, userName, event, message, priority, sendMail);
    }

    /**
     * Puts a notification in the user's inbox and returns the queue item. A sysobject is queued
     * through the object; for other objects, or none, the queue item is made here.
     */
    public static IDfId sendNotification(IDfSession session, String objectId, IDfTime dueDate, String userName, String event, String message, int priority,
            boolean sendMail) throws DfException {
        IDfPersistentObject object = objectId == null || new DfId(objectId).isNull() ? null : session.getObject(new DfId(objectId));
        if (object instanceof IDfSysObject) return ((IDfSysObject) object).queue(userName, event, priority, sendMail, dueDate, message);
        IDfPersistentObject queueItem = session.newObject("dmi_queue_item");
        queueItem.setString("name", userName);
        queueItem.setString("event", event);
        queueItem.setString("message", message == null ? "" : message);
        queueItem.setString("sent_by", session.getLoginUserName());
        queueItem.setTime("date_sent", new DfTime());
        if (object != null) {
            queueItem.setId("item_id", object.getObjectId());
            queueItem.setString("item_type", object.getTypeName());
        }
        if (queueItem.hasAttr("priority")) queueItem.setInt("priority", priority);
        if (dueDate != null && queueItem.hasAttr("due_date")) queueItem.setTime("due_date", dueDate);
        queueItem.save();
        return queueItem.getObjectId();
    }
}
