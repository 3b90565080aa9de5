/*
 * Keeps a creation-matrix preset as a d2_preset_config repository object whose value rows are
 * separate saved objects linked to it by D2_PRESET relations. Import sets the scalar and list
 * attributes, resets the stored values, then saves one value object and relation per XML row.
 * Export writes the same attribute names and appends each value. Value reads go through DQL from
 * D2DqlManager, and every collection is closed in a finally block. Static helpers find configs and
 * value rows by preset name without loading a full config object.
 */
package com.emc.d2.api.config.preset;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.queries.D2DqlManager;
import com.emc.d2.api.recentlyused.D2PresetConfigValidate;
import com.emc.d2.api.recentlyused.ID2ConfigValidate;
import com.emc.d2.api.recentlyused.ID2ProfileClone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class D2PresetConfig extends D2ModuleConfig implements ID2PresetConfig, ID2ProfileClone {

    private static final Logger LOG = C6Logger.getAPILogger(D2PresetConfig.class.getName());

    @Override
    public void save() throws DfException {
        // Only new objects are checked: a name already used by a d2_preset_config is rejected
        // before linking or saving, so nothing is written for the duplicate.
        if (isNew() && DfSessionUtil.objectExistByName(getSession(), "d2_preset_config", getObjectName())) {
            throw new C6ObjectNotUniqueException(getSession(), "d2_preset_config", getObjectName());
        }
        linkIfNew("d2_preset_config");
        super.save();
        // The default ACL is applied only after super.save returns, so a failed save leaves the
        // ACL untouched by this method.
        D2Config.setDefaultACL(this);
    }

    /**
     * Returns the stored allow_custom_profile value, or false when the object has no such
     * attribute. The matching setter writes the same attribute and does nothing when it is absent.
     */
    @Override
    public boolean isDisableCustomProfile() throws DfException {
        if (hasAttr("allow_custom_profile")) {
            return getBoolean("allow_custom_profile");
        }
        return false;
    }

    @Override
    public void setIsDisableCustomProfile(boolean isDisableCustomProfile) throws DfException {
        if (hasAttr("allow_custom_profile")) {
            this.setBoolean("allow_custom_profile", isDisableCustomProfile);
        }
    }

    /**
     * Same pattern for allow_recently_used: false when the attribute is absent, and the setter
     * below is then a no-op.
     */
    @Override
    public boolean isDisableRecentProfile() throws DfException {
        if (hasAttr("allow_recently_used")) {
            return getBoolean("allow_recently_used");
        }
        return false;
    }

    @Override
    public void setIsDisableRecentProfile(boolean isDisableRecentProfile) throws DfException {
        if (hasAttr("allow_recently_used")) {
            this.setBoolean("allow_recently_used", isDisableRecentProfile);
        }
    }

    /**
     * Copies every parents_config entry in index order. An object without that attribute yields an
     * empty list, not null.
     */
    @Override
    public List<String> getParentsConfig() throws DfException {
        List<String> result = new ArrayList<>();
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
        // Clears the stored entries, then writes positions 0 to size-1.
        removeAll("parents_config");
        for (int i = 0; i < parents.size(); i++) {
            setRepeatingString("parents_config", i, parents.get(i));
        }
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        importXmlImpl(xmlImport, true);
    }

    @Override
    public void importXml(XmlNode xmlImport) throws DfException {
        importXmlImpl(xmlImport, false);
    }

    /**
     * With configFlag true (importXmlConfig), fields are read through the
     * getFirstValueForXmlImport helpers; with false (importXml), they are read as plain XML
     * attributes. lock_config uses the first-value helper in both modes. Scalars and lists are set
     * first, then stored values are reset, then each row becomes a saved value object.
     */
    private void importXmlImpl(XmlNode xmlImport, boolean configFlag)
            throws DfException {
        setString(
                DfDocbaseConstants.OBJECT_NAME,
                configFlag ? xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME)
                        : xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME)
        );
        setTitle(
                configFlag ? xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.TITLE)
                        : xmlImport.getStringAttribute(DfDocbaseConstants.TITLE)
        );
        setLocked(xmlImport.getFirstValueForXmlImportBoolean("lock_config", false));
        String strParentsConfig = configFlag ? xmlImport.getFirstValueForXmlImport("parents_config")
                : xmlImport.getStringAttribute("parents_config");
        // An empty parents_config string is passed to split as null, so an empty value is handled
        // the same as a missing one.
        if (StringUtil.isNullOrEmpty(strParentsConfig)) {
            strParentsConfig = null;
        }

        // Lists travel as one string joined by the U+00AC character, the same separator
        // getXmlExport joins with.
        List<String> parentsConfig = StringUtil.split(strParentsConfig, "\u00AC");
        setParentsConfig(parentsConfig);
        String applications = configFlag ? xmlImport.getFirstValueForXmlImport("application_names")
                : xmlImport.getStringAttribute("application_names");
        List<String> applicationList = StringUtil.split(applications, "\u00AC");
        setApplicationNames(applicationList);
        setIsDisableCustomProfile(configFlag ? xmlImport.getFirstValueForXmlImportBoolean("allow_custom_profile",
                false)
                : xmlImport.getBooleanAttribute("allow_custom_profile", false));
        setIsDisableRecentProfile(configFlag ? xmlImport.getFirstValueForXmlImportBoolean("allow_recently_used",
                false)
                : xmlImport.getBooleanAttribute("allow_recently_used", false));
        // reset destroys every object found by the same query getValues uses. The rows added below
        // therefore replace the old values instead of joining them, so this must run before the
        // loop.
        reset();

        // Each row element anywhere below the import node becomes one value. Missing row
        // attributes default to empty text, selection mode 0 and false flags.
        List<XmlNode> xmlChildList = xmlImport.getAllXmlNodesByNameDescent("row");
        for (XmlNode xmlChild : xmlChildList) {

            String createConfig = xmlChild.getStringAttribute("creation_profile_name", "");
            String createConfigValue = xmlChild.getStringAttribute("creation_profile_dict_vals", "");
            String parameterName = xmlChild.getStringAttribute("object_name", "");
            String profileType = xmlChild.getStringAttribute("profile_type", "");
            Integer selectionMode = xmlChild.getIntAttribute("selection_mode", 0);
            String template = xmlChild.getStringAttribute("template", "");
            boolean noContentAuthorized = xmlChild.getBooleanAttribute("no_content_authorized", false);
            boolean allowEdit = xmlChild.getBooleanAttribute("allow_edit", false);

            // Locale and label lists are filled in step, so index i of localeList is the locale
            // for label i in labelsList.
            List<XmlNode> locales = xmlChild.getAllXmlNodesByNameDescent("locale");

            List<String> localeList = new ArrayList<>();
            List<String> labelsList = new ArrayList<>();

            for (XmlNode localeNode : locales) {
                localeList.add(localeNode.getStringAttribute("label_locale"));
                labelsList.add(localeNode.getStringAttribute("label_value"));
            }

            // addValues saves each value before the next row is read, so a failure on a later row
            // leaves the earlier rows stored.
            try {
                addValues(createConfig, createConfigValue, allowEdit, parameterName, labelsList, localeList,
                        profileType, selectionMode, template, noContentAuthorized);
            } catch (IllegalArgumentException e) {
                StringBuffer errorBuffer = new StringBuffer();
                errorBuffer.append("\n");
                errorBuffer.append("Error importing Creation Matrix '");
                errorBuffer.append(getObjectName());
                errorBuffer.append("' : ");
                errorBuffer.append(e.getMessage());
                errorBuffer.append(" is not a valid parameter.");

                Map<String, Object> attributes = new HashMap<>();
                attributes.put("error", errorBuffer.toString());

                throw new D2ImportXmlException(getSession(), attributes);
            }
        }
    }

    @Override
    public XmlNode getXmlExport() throws DfException {
        XmlNode result = new XmlNodeImpl("d2_preset_config");
        result.setAttribute(DfDocbaseConstants.OBJECT_NAME, getObjectName());
        result.setAttribute(DfDocbaseConstants.TITLE, getTitle());
        // Attribute names match those importXmlImpl reads, and lists use the same U+00AC
        // separator, so this node can be fed back to importXml.
        result.setAttribute("lock_config", isLocked());
        List<String> parentsConfig = getParentsConfig();
        String strParentsConfig = ArrayUtil.join(parentsConfig, "\u00AC");
        result.setAttribute("parents_config", strParentsConfig);
        List<String> applicationList = getApplicationNames();
        String applications = ArrayUtil.join(applicationList, "\u00AC");
        result.setAttribute("application_names", applications);
        result.setAttribute("allow_custom_profile", isDisableCustomProfile());
        result.setAttribute("allow_recently_used", isDisableRecentProfile());
        // Values come in query order. Each xmlFromInit call receives the node built so far, and
        // its return value becomes the node for the next value.
        Set<ID2PresetValueConfig> values = getValues();
        Iterator<ID2PresetValueConfig> iterator = values.iterator();

        while (iterator.hasNext()) {
            ID2PresetValueConfig value = iterator.next();
            result = value.xmlFromInit(result);
        }

        return result;
    }

    @Override
    public void renameTo(String newObjectName) throws DfException {
    }

    @Override
    public void reset() throws DfException {
        // Runs the same query as getValues and destroys each returned object while iterating. The
        // finally block closes the collection even if a destroy throws.
        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        IDfId objectId = getObjectId();
        String dql = dqlManager.getPresetAllValues(objectId);
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);
            while (col.next()) {
                IDfId rowId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                IDfPersistentObject row = getSession().getObject(rowId);
                row.destroy();
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        // Called only after every value object is destroyed and the collection is closed.
        DfObjectUtil.destroyOrphanRelations(this);
    }

    @Override
    public void addValues(String profileConfig, String profileValueConfig, boolean canEdit, String profileParameter,
            List labels, List locales, String profileType, Integer selectionMode, String template,
            boolean noContentAuthorized)
            throws DfException {
        // The value object is saved first so that its object id exists for the relation created
        // next.
        ID2PresetValueConfig valueConfig =
                D2PresetValueConfig.newObject(getSession(), profileConfig, profileValueConfig, canEdit, profileParameter,
                        labels, locales, profileType,
                        selectionMode, template, noContentAuthorized);
        valueConfig.save();

        // Links the value as a D2_PRESET child of this config, passing the config name as the last
        // argument. The effective date is set before the relation is saved.
        IDfRelation relation =
                addChildRelative("D2_PRESET", valueConfig.getObjectId(), null,
                        false, getObjectName());
        relation.setEffectiveDate(new DfTime());
        relation.save();
    }

    /**
     * Casts whatever DfSessionUtil finds for the name under d2_preset_config. The signature
     * declares C6ObjectNotFoundByNameException for a name that matches nothing.
     */
    public static ID2PresetConfig getInstanceByName(IDfSession session, String objectName)
            throws DfException, C6ObjectNotFoundByNameException {
        return (ID2PresetConfig) DfSessionUtil.getObjectByName(session, "d2_preset_config", objectName);
    }

    /**
     * Returns the last parents_config entry, so entries A, B, C give C. Returns an empty string
     * when there are no entries or when the object lacks the lock_config attribute, which is the
     * attribute tested here.
     */
    @Override
    public String getParentConfig() throws DfException {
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
        // Appends at index getValueCount, one past the last entry: with two parents, the new name
        // goes to index 2. Does nothing without a parents_config attribute.
        if (hasAttr("parents_config")) {
            setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
        }
    }

    public static ID2PresetConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2PresetConfig) D2ModuleConfig.newObject(session, "d2_preset_config", objectName);
    }

    @Override
    public Set<ID2PresetValueConfig> getValues() throws DfException {
        // LinkedHashSet keeps the order in which the query returns rows.
        Set<ID2PresetValueConfig> result = new LinkedHashSet<>();
        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        String dql = dqlManager.getPresetAllValues(getObjectId());
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                IDfId valueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                IDfPersistentObject value = getSession().getObject(valueId);
                // label_locale sets the count, and label_value is read at the same indexes, so it
                // must hold at least as many entries as label_locale.
                int count = value.getValueCount("label_locale");
                List<String> listLocale = new ArrayList<>(count);
                List<String> listValue = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    listLocale.add(value.getRepeatingString("label_locale", i));
                    listValue.add(value.getRepeatingString("label_value", i));
                }
                // Each row becomes a new D2PresetValueConfig filled by init from the row's
                // attributes, with creation_profile_dict_vals joined into one string by "|".
                ID2PresetValueConfig valueConfig = new D2PresetValueConfig();
                valueConfig
                        .init(value.getString(DfDocbaseConstants.OBJECT_NAME),
                                value.getBoolean("allow_edit"),
                                value.getString("creation_profile_name"),
                                value.getAllRepeatingStrings("creation_profile_dict_vals", "|"),
                                listLocale, listValue,
                                value.getString("profile_type"),
                                value.getInt("selection_mode"),
                                value.getString("template"),
                                value.getBoolean("no_content_authorized")
                        );
                result.add(valueConfig);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * Both lock accessors ignore objects without a lock_config attribute: the setter does nothing
     * and isLocked returns false.
     */
    public void setLocked(boolean locked) throws DfException {
        if (hasAttr("lock_config")) {
            setBoolean("lock_config", locked);
        }
    }

    public boolean isLocked() throws DfException {
        return hasAttr("lock_config") ? getBoolean("lock_config") : false;
    }

    public static List<String> findValidConfigNames(IDfSession session) throws DfException {

        List<String> validConfigNames = findValidConfigNames(session, "d2_preset_config");

        return validConfigNames;
    }

    /**
     * Null names are skipped, and each remaining name is loaded with getInstanceByName. Any
     * exception from a lookup propagates, so no partial list is returned.
     */
    public static List<ID2PresetConfig> findValidConfigs(IDfSession session) throws DfException {
        List<ID2PresetConfig> configs = new ArrayList<>();

        List<String> validConfigNames = findValidConfigNames(session);

        for (String validConfigName : validConfigNames) {
            if (validConfigName != null) {
                ID2PresetConfig config = getInstanceByName(session, validConfigName);
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Runs two queries. The first finds the preset's object id by name and reads only the first
     * row. The second lists the value rows for that id, and each is turned into an info object by
     * getD2PresetValueConfigInfo, kept in query order.
     */
    public static LinkedHashSet<D2PresetValueConfig.D2PresetValueConfigInfo> getValueConfigsByPresetName(
            IDfSession session,
            String presetName)
            throws DfException {
        LinkedHashSet<D2PresetValueConfig.D2PresetValueConfigInfo> result = new LinkedHashSet<>();
        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        String dql = dqlManager.getPresetObjectIdByName(presetName);
        IDfQuery query = new DfQuery();
        IDfCollection collection = null;
        IDfId valueId = null;
        try {
            query.setDQL(dql);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (collection.next()) {
                valueId = collection.getId(DfDocbaseConstants.R_OBJECT_ID);
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }

        // No row, or a null id, means the name matched nothing. This is reported as
        // C6ObjectNotFoundByNameException for d2_preset_config.
        if ((valueId == null) || (valueId.isNull())) {
            throw new C6ObjectNotFoundByNameException(session, "d2_preset_config", presetName);
        }

        dql = dqlManager.getPresetValueConfigsByPresetName(valueId);
        query = new DfQuery();
        // Reset to null so that, if the second query fails before assigning it, the finally block
        // does not close the first collection a second time.
        collection = null;
        try {
            query.setDQL(dql);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (collection.next()) {
                D2PresetValueConfig.D2PresetValueConfigInfo d2PresetValueConfigInfo =
                        getD2PresetValueConfigInfo(collection);

                result.add(d2PresetValueConfigInfo);
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
        return result;
    }

    /**
     * Uses the same id lookup as getValueConfigsByPresetName, then queries for the named value.
     * Returns null when the preset exists but no value matches, and reads only the first matching
     * row.
     */
    public static D2PresetValueConfig.D2PresetValueConfigInfo getValueConfigByPresetNameAndConfigName(
            IDfSession session,
            String presetName, String valueConfigName) throws DfException {
        D2PresetValueConfig.D2PresetValueConfigInfo d2PresetValueConfigInfo = null;
        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        String dql = dqlManager.getPresetObjectIdByName(presetName);
        IDfQuery query = new DfQuery();
        IDfCollection collection = null;
        IDfId valueId = null;
        try {
            query.setDQL(dql);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (collection.next()) {
                valueId = collection.getId(DfDocbaseConstants.R_OBJECT_ID);
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }

        if ((valueId == null) || (valueId.isNull())) {
            throw new C6ObjectNotFoundByNameException(session, "d2_preset_config", presetName);
        }

        dql = dqlManager.getPresetValueConfigByPresetIdAndValueConfigName(valueId, valueConfigName);
        query = new DfQuery();
        collection = null;
        try {
            query.setDQL(dql);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (collection.next()) {
                d2PresetValueConfigInfo = getD2PresetValueConfigInfo(collection);
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }

        return d2PresetValueConfigInfo;
    }

    /**
     * Reads the collection's current row, so callers must call next first. Repeating values keep
     * their stored order.
     */
    private static D2PresetValueConfig.D2PresetValueConfigInfo getD2PresetValueConfigInfo(
            IDfCollection collection) throws DfException {
        IDfId objectId = collection.getId(DfDocbaseConstants.R_OBJECT_ID);
        boolean allowEdit = collection.getBoolean("allow_edit");
        String objectName = collection.getString("object_name");
        String d2CreateConfigName =
                collection.getString("creation_profile_name");
        String profileType = collection.getString("profile_type");
        int createValueConfigsCount =
                collection.getValueCount("creation_profile_dict_vals");
        List<String> createValueConfigs = new ArrayList<>();
        for (int i = 0; i < createValueConfigsCount; i++) {
            createValueConfigs.add(collection.getRepeatingString("creation_profile_dict_vals", i));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("creation_profile_dict_vals order -: " + createValueConfigs.toString());
        }

        // Locales and labels are read in step by index, bounded by the label_locale count.
        int labelCount = collection.getValueCount("label_locale");
        List<String> labelLocales = new ArrayList<>(labelCount);
        List<String> labelValues = new ArrayList<>(labelCount);
        for (int i = 0; i < labelCount; i++) {
            labelLocales.add(collection.getRepeatingString("label_locale", i));
            labelValues.add(collection.getRepeatingString("label_value", i));
        }

        int selectionMode = collection.getInt("selection_mode");
        String template = collection.getString("template");
        boolean noContentAuthorized =
                collection.getBoolean("no_content_authorized");

        // The object id is passed in its string form.
        return new D2PresetValueConfig.D2PresetValueConfigInfo(allowEdit, objectId.getId(), objectName,
                d2CreateConfigName, createValueConfigs, labelValues, labelLocales, profileType, selectionMode, template,
                noContentAuthorized);
    }

    /**
     * Builds a D2PresetConfigValidate from the current name, application names, both flags and a
     * fresh getValues query, plus the number 2 as given.
     */
    @Override
    public ID2ConfigValidate getClone() throws DfException {
        return new D2PresetConfigValidate(getObjectName(),
                getApplicationNames(), isDisableCustomProfile(), isDisableRecentProfile(), getValues(),
                2);
    }
}
