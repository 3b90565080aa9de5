/*
 * Wraps the d2_application repository object and offers static helpers that collect application
 * names from d2_application and from eight config types into case-insensitive sorted sets. Those
 * names drive which applications the current user may see, and the permissions shared by all
 * visible applications come from intersecting their accessor_permit values. Instance methods read
 * and write the object's repeating attributes, with optional attributes guarded by hasAttr so
 * older types still work. save refuses a new object whose name already exists, destroy refuses
 * while any config still references the name, and migrate creates the d2_application objects that
 * configs refer to but that do not exist yet.
 */
package com.emc.d2.api.config.application;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2PersistentConfig;
import com.emc.d2.api.exceptions.D2ApplicationInUseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class D2Application extends D2PersistentConfig implements ID2Application {

    /**
     * Default permit names written on every object built by newObject, and the full set a
     * superuser receives from getPermitNames.
     */
    public static final List<String> PERMIT_LIST;

    static {
        PERMIT_LIST = new ArrayList<String>();
        PERMIT_LIST.add("context_create_modify_destroy");
        PERMIT_LIST.add("context_drag_drop");
        PERMIT_LIST.add("context_check");
    }

    /**
     * Returns the existing object or, when no object has that name, an unsaved new one carrying
     * PERMIT_LIST; callers must save it to persist it, and exceptions other than not-found
     * propagate.
     */
    public static ID2Application getInstanceByName(IDfSession session,
        String objectName) throws DfException {

        ID2Application result = null;

        try {
            result = (ID2Application) DfSessionUtil.getObjectByName(session,
                    "d2_application", objectName);
        } catch (C6ObjectNotFoundByNameException e) {
            result = newObject(session, objectName);
        }

        return result;
    }

    /**
     * Builds an unsaved object without checking that the name is free; uniqueness is enforced only
     * later by save.
     */
    public static ID2Application newObject(IDfSession session,
            String objectName) throws DfException {

        ID2Application result = (ID2Application) session.newObject(
                "d2_application");
        ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
        // Define the default permission names
        result.setAccessorPermitNames(PERMIT_LIST);

        return result;
    }

    @Override
    public String getObjectName() throws DfException {

        return getString("object_name");
    }

    @Override
    public String getTitle() throws DfException {

        return getString("title");
    }

    @Override
    public void setTitle(String title) throws DfException {

        setString("title", title);
    }

    /**
     * Get all d2_application names, including (but making sure no duplicates) application names for configs.
     */
    public static Set<String> getAllApplicationNames(IDfSession session) throws DfException {

        // CASE_INSENSITIVE_ORDER makes "App" and "app" one entry, so names repeated across
        // d2_application and the configs collapse and come back sorted.
        Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        String dql = "select object_name from d2_application";
        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next()) {
                String applicationName = col.getString("object_name");
                result.add(applicationName);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        // Adds names used by configs, so an application referenced by a config but lacking its own
        // d2_application object still appears.
        result.addAll(getAllApplicationNamesByType(session));

        return result;
    }

    /**
     * Get all application names for the configs.
     *
     * @return all application names
     */
    public static Set<String> getAllApplicationNamesByType(IDfSession session) throws DfException {

        Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // Only read the configs if the application_names attribute exists
        if (session.getType("d2_documentset").findTypeAttrIndex("application_names") !=
                -1) {
            result.addAll(getApplicationNames(session, "d2_documentset"));

            result.addAll(getApplicationNames(session, "d2_module_config"));

            result.addAll(getApplicationNames(session, "d2_moduledoc_config"));

            result.addAll(getApplicationNames(session, "d2_dictionary"));

            result.addAll(getApplicationNames(session, "d2_taxonomy"));

            result.addAll(getApplicationNames(session, "d2_register_config"));

            result.addAll(getApplicationNames(session, "d2_default_value_config"));

            result.addAll(getApplicationNames(session, "d2_create_config"));
        }

        return result;
    }

    private static Set<String> getApplicationNames(IDfSession session,
            String objectType) throws DfException {

        Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // Types that DfTypeUtil.isInstalled reports as absent are skipped, giving an empty set
        // instead of a failing query.
        if (!StringUtil.isNullOrEmpty(objectType) &&
                DfTypeUtil.isInstalled(session, objectType)) {

            IDfCollection col = null;

            try {
                IDfQuery query = new DfQuery();
                StringBuffer dql = new StringBuffer();
                // The distinct values are aliased to object_name so the loop below reads them
                // through the same constant; null or empty names are dropped.
                dql.append("select distinct(application_names) as ");
                dql.append(DfDocbaseConstants.OBJECT_NAME);
                dql.append(" from ");
                dql.append(objectType);
                dql.append(" order by 1");

                query.setDQL(dql.toString());

                col = query.execute(session, IDfQuery.DF_READ_QUERY);

                while (col.next()) {
                    String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                    if (!StringUtil.isNullOrEmpty(objectName)) {
                        result.add(objectName);
                    }
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }
        }

        return result;
    }

    public static Set<String> getApplicationNamesForCurrentUser(
            IDfSession session) throws DfException {

        Set<String> result;

        // 16 is the Documentum superuser privilege level; a superuser sees every application name
        // without any accessor check.
        if (session.getUser(null).getUserPrivileges() == 16) {
            result = getAllApplicationNames(session);
        } else {
            // Every d2_application row is removed from this set and judged by its accessors; names
            // left over come only from configs and are added back at the end, so they are visible
            // to every user.
            Set<String> allApplicationNames = getAllApplicationNames(session);

            result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            StringBuffer dql = new StringBuffer(128);
            dql.append("select r_object_id, object_name, accessor_name from ");
            dql.append("d2_application");

            IDfQuery query = new DfQuery();
            IDfCollection col = null;

            try {
                query.setDQL(dql.toString());

                col = query.execute(session, IDfQuery.DF_READ_QUERY);

                while (col.next()) {

                    String applicationName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                    // Removal is case-insensitive because the set uses CASE_INSENSITIVE_ORDER.
                    allApplicationNames.remove(applicationName);

                    int accessorCount = col.getValueCount("accessor_name");

                    // An application with no accessors is open to all users.
                    if (accessorCount == 0) {
                        result.add(applicationName);
                    } else {
                        for (int i = 0; i < accessorCount; i++) {

                            String accessorName = col.getRepeatingString(
                                    "accessor_name", i);

                            // The login name is compared with equals, so that comparison is
                            // case-sensitive; otherwise the accessor is treated as a group to test
                            // membership. With accessors [groupA, userB], a member of groupA
                            // matches on the first value and the break skips the remaining
                            // lookups.
                            if (session.getLoginUserName().equals(accessorName) || DfUserUtil.isUserInGroup(
                                    session, accessorName)) {
                                result.add(applicationName);
                                break;
                            }
                        }
                    }
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }

            result.addAll(allApplicationNames);
        }

        return result;
    }

    @Override
    public Set<String> getAccessorNames() throws DfException {

        Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // Duplicate accessor values that differ only in case collapse into one entry.
        for (int i = 0; i < getValueCount("accessor_name"); i++) {
            result.add(getRepeatingString("accessor_name", i));
        }

        return result;
    }

    @Override
    public void setAccessorNames(List<String> accessorNames) throws
            DfException {

        // Clearing first makes the given list replace the stored values in its own order instead
        // of adding to them.
        removeAll("accessor_name");

        for (String accessorName : accessorNames) {
            appendString("accessor_name", accessorName);
        }
    }

    @Override
    public List<String> getAccessorPermitNames() throws DfException {

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < getValueCount("accessor_permit"); i++) {
            result.add(getRepeatingString("accessor_permit", i));
        }

        return result;
    }

    @Override
    public void setAccessorPermitNames(List<String> permitNames) throws DfException {

        removeAll("accessor_permit");

        for (String permitName : permitNames) {
            appendString("accessor_permit", permitName);
        }
    }

    /**
     * Non-superusers get the intersection of accessor_permit over every visible application, and
     * an empty list when none is visible. Example: app A permits [context_create_modify_destroy,
     * context_drag_drop] and app B [context_drag_drop, context_check], giving [context_drag_drop].
     * A config-only name resolves through getInstanceByName to a new object holding all of
     * PERMIT_LIST, so it never narrows the result. Order is undefined because a HashSet is
     * returned as a list.
     */
    public static List<String> getPermitNames(IDfSession session) throws DfException {

        Set<String> result = new HashSet<String>();

        if (session.getUser(null).getUserPrivileges() == 16) {
            result = new HashSet<String>(PERMIT_LIST);
        } else {
            Set<String> applicationNames = getApplicationNamesForCurrentUser(
                    session);

            if (applicationNames != null && applicationNames.size() != 0) {

                result = new HashSet<String>(PERMIT_LIST);

                for (String applicationName : applicationNames) {
                    ID2Application application = getInstanceByName(session,
                            applicationName);
                    result.retainAll(application.getAccessorPermitNames());
                }
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * @throws D2ApplicationInUseException if the application is still used by a config
     */
    @Override
    public void destroy() throws DfException {

        // Only config references block deletion, and the name lookup is case-insensitive because
        // of the TreeSet.
        if (getAllApplicationNamesByType(getSession()).contains(getObjectName())) {
            throw new D2ApplicationInUseException(getSession());
        } else {
            super.destroy();
        }
    }

    @Override
    public void save() throws DfException {

        // Only new objects are checked for a duplicate name; an existing object is saved without
        // this check.
        if (isNew() && DfSessionUtil.objectExistByName(getSession(),
                "d2_application", getObjectName())) {

            // The name is captured before revert, since revert discards the unsaved values and the
            // exception must report the rejected name.
            String tempObjectName = getObjectName();
            revert();

            throw new C6ObjectNotUniqueException(getSession(),
                    "d2_application", tempObjectName);
        } else {
            linkIfNew("d2_application");
            super.save();
        }
    }

    /**
     * Creates the d2_application objects for the application names used by the configs
     * that don't exist yet.
     */
    public static void migrate(IDfSession session) throws DfException {

        // Starts from the names configs use and removes, case-insensitively, every one that
        // already has an object; each remaining name is created with default permits and saved, so
        // it also passes save's duplicate check.
        Set<String> applicationsToCreate = getAllApplicationNamesByType(session);
        String dql = "select object_name from d2_application";
        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next()) {
                String applicationName = col.getString("object_name");
                applicationsToCreate.remove(applicationName);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        for (String applicationName : applicationsToCreate) {
            ID2Application application = newObject(session, applicationName);
            application.save();
        }
    }

    /**
     * Parent configurations, stored in the repeating parents_config attribute.
     */
    @Override
    public List<String> getParentsConfig() throws DfException {

        List<String> result = new ArrayList<>();
        // Returns an empty list when the type has no parents_config attribute.
        if (hasAttr("parents_config")) {
            int count = getValueCount("parents_config");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("parents_config", i));
            }
        }
        return result;
    }

    @Override
    public void setParentsConfig(List<String> parents) throws DfException {
        // Existing values are cleared, then written by position from index 0.
        removeAll("parents_config");
        for (int i = 0; i < parents.size(); i++) {
            setRepeatingString("parents_config", i, parents.get(i));
        }
    }

    @Override
    public String getParentConfig() throws DfException {
        // Returns the last parents_config entry as the immediate parent, for example "mid" from
        // [base, mid], and an empty string when lock_config is absent or the list is empty.
        if (hasAttr("lock_config")) {
            int count = getValueCount("parents_config");
            if (count > 0) {
                return getRepeatingString("parents_config", count - 1);
            }
        }
        return "";
    }

    @Override
    public void addParent(String parentName) throws DfException {
        if (hasAttr("parents_config")) {
            // Writing at the index equal to the current count appends at the end; the call does
            // nothing when parents_config is absent.
            setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
        }
    }

    @Override
    public void setIsIncludedAtLogin(boolean isIncludedAtLogin) throws DfException {
        // The setters silently do nothing, and the getters return false or an empty string, when
        // the attribute is absent from the type.
        if (hasAttr("is_included_at_login")) {
            setBoolean("is_included_at_login", isIncludedAtLogin);
        }
    }

    @Override
    public boolean isIncludedAtLogin() throws DfException {
        if (hasAttr("is_included_at_login")) {
            return getBoolean("is_included_at_login");
        }
        return false;
    }

    @Override
    public void setAppParameter(String appParameter) throws DfException {
        if (hasAttr("app_parameter")) {
            setString("app_parameter", appParameter);
        }
    }

    @Override
    public String getAppParameter() throws DfException {
        if (hasAttr("app_parameter")) {
            return getString("app_parameter");
        }
        return "";
    }

    @Override
    public String getLabel(String locale) throws DfException {

        String result = null;

        // Null or empty means "en". Otherwise an exact match is tried first, then only the first
        // two characters are used, for example "fr_FR" becomes "fr". Null is returned when no
        // label exists for that code.
        if (locale == null || locale.length() == 0) {
            locale = Locale.ENGLISH.getLanguage();
        } else {
            int exactIndex = findString("label_locale", locale);
            if (exactIndex != -1) {
                return getRepeatingString("label_value", exactIndex);
            }
            locale = locale.substring(0, 2);
        }

        if (locale != null) {
            int index = findString("label_locale", locale);
            if (index != -1) {
                result = getRepeatingString("label_value", index);
            }
        }

        return result;
    }

    @Override
    public void setLabel(String locale, String label) throws DfException {

        // A null locale or label is ignored. label_value and label_locale are appended together so
        // their indices stay aligned for findString lookups, and an existing locale only has its
        // value replaced. Matching is exact, so "fr" and "fr_FR" are kept as separate entries.
        if (locale != null && label != null) {
            int pos = findString("label_locale", locale);

            if (pos == -1) {
                this.appendString("label_value", label);
                this.appendString("label_locale", locale);
            } else {
                this.setRepeatingString("label_value", pos, label);
            }
        }
    }

}
