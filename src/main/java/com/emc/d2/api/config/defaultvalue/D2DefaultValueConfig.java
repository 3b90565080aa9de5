package com.emc.d2.api.config.defaultvalue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.queries.D2DateFormat;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.config.D2PersistentConfig;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides constants, business logic and model for
 * D2 configuration objects "d2_default_value_config".
 * <p/>
 * ========
 * <p/>
 * Cette classe dispose de constantes, logiques de traitement et modèle pour les
 * objets de configuration de D2 "d2_default_value_config".
 */
public final class D2DefaultValueConfig extends D2PersistentConfig implements ID2DefaultValueConfig {

    /**
     * @param session
     * @param dmODefaultValueConfigForCreationName
     * @return the {@link ID2DefaultValueConfig} named
     * <i>dmODefaultValueConfigForCreationName</i>
     * @throws DfException
     * @throws C6ObjectNotFoundByNameException
     */
    public static ID2DefaultValueConfig getInstanceByName(
        final IDfSession session,
        final String dmODefaultValueConfigForCreationName)
        throws DfException, C6ObjectNotFoundByNameException {
        return (ID2DefaultValueConfig) DfSessionUtil.getObjectByName(session, D2_DEFAULT_VALUE_CONFIG, dmODefaultValueConfigForCreationName);
    }

    /**
     * Return map key value without modifying source
     *
     * @param session the {@link IDfSession}
     * @param configName the name of configuration of default value
     * @return the map composed by attr_name and attr_value of configuration of default value
     * @throws DfException
     * @throws C6ObjectNotFoundByNameException in case of not found
     */
    public static Map getDefaultValues(
        final IDfSession session,
        final String configName)
        throws DfException, C6ObjectNotFoundByNameException {
        final ID2DefaultValueConfig values = (ID2DefaultValueConfig) DfSessionUtil.getObjectByName(session, D2_DEFAULT_VALUE_CONFIG, configName);
        return values.getDefaultValues();
    }

    /**
     * @param session
     * @param dmODefaultValueConfigForCreationName
     * @return the {@link ID2DefaultValueConfig} for the specified name
     * @throws DfException
     */
    public static ID2DefaultValueConfig newObject(
        final IDfSession session,
        final String dmODefaultValueConfigForCreationName)
        throws DfException {
        // The name is stored as given. setObjectName trims it.
        final ID2DefaultValueConfig result = (ID2DefaultValueConfig) session.newObject(D2_DEFAULT_VALUE_CONFIG);
        ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, dmODefaultValueConfigForCreationName);
        return result;
    }

    /**
     * @throws DfException
     */
    @Override
    public Map getDefaultValues() throws DfException {
        // using TreeMap insensitive to String case during the get
        final Map result = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // Names are read by index from attr_name and paired with attr_value at the same index. If
        // two names differ only in case, the later value wins.
        final int count = this.getValueCount(ATTR_NAME);
        for (int i = 0; i < count; i++) {
            final String attrName = this.getRepeatingString(ATTR_NAME, i);
            final String attrValue = this.getRepeatingString(ATTR_VALUE, i);
            result.put(attrName, attrValue);
        }
        return result;
    }

    /**
     * @throws DfException
     */
    @Override
    public void setDefaultValues(
        final List attrNames,
        final List attrValues)
        throws DfException {
        // using TreeMap insensitive to String case during the put. Overwrite the previous key if exist
        final Map tmpMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // attrValues must have at least as many entries as attrNames. Values are paired with names
        // by index.
        for (int i = 0; i < attrNames.size(); i++) {
            final String attrName = (String) attrNames.get(i);
            final String attrValue = (String) attrValues.get(i);
            tmpMap.put(attrName, attrValue);
            this.appendString(ATTR_NAME, attrName);
            this.appendString(ATTR_VALUE, attrValue);
        }

        // Final Map in concerned object
        this.removeAll(ATTR_NAME);
        this.removeAll(ATTR_VALUE);
        for (final Iterator iterator = tmpMap.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry e = (Map.Entry) iterator.next();
            final String attrName = (String) e.getKey();
            final String attrValue = (String) e.getValue();
            this.appendString(ATTR_NAME, attrName);
            this.appendString(ATTR_VALUE, attrValue);
        }
    }

    /**
     * @throws DfException
     */
    @Override
    public void apply(final IDfSysObject sysObject) throws DfException {
        // Attributes the target object does not have are skipped silently.
        for (int i = 0, count = this.getValueCount(ATTR_NAME); i < count; i++) {
            final String attrName = this.getRepeatingString(ATTR_NAME, i);
            final String attrValue = this.getRepeatingString(ATTR_VALUE, i);

            if (sysObject.hasAttr(attrName)) {
                if (DfTypeUtil.isAttrRepeating(sysObject, attrName)) {
                    // A repeating attribute is cleared, then filled from the value split on ",".
                    // This separator is fixed, unlike in evalDefaultValue. Values are written as
                    // stored, with no $ substitution.
                    sysObject.removeAll(attrName);
                    final List values = StringUtil.split(attrValue, ',');
                    for (int j = 0; j < values.size(); j++) {
                        final String value = (String) values.get(j);
                        sysObject.setRepeatingString(attrName, j, value);
                    }
                } else {
                    sysObject.setString(attrName, attrValue);
                }
            }
        }
    }

    /**
     * @throws DfException
     */
    @Override
    public void save() throws DfException {
        // Name uniqueness is checked only for new objects. Renaming an existing configuration is
        // not checked here.
        if (this.isNew() && DfSessionUtil.objectExistByName(this.getSession(), D2_DEFAULT_VALUE_CONFIG, this.getObjectName())) {
            throw new C6ObjectNotUniqueException(this.getSession(), D2_DEFAULT_VALUE_CONFIG, this.getObjectName());
        }
        // Linking happens before super.save() so a new object is saved already linked.
        this.linkIfNew(D2_DEFAULT_VALUE_CONFIG);
        super.save();
    }

    /**
     * @throws DfException
     */
    @Override
    public void destroy() throws DfException {
        // Deletion is refused while any create configuration references this name. Create
        // configurations are checked before extended create configurations, so the first
        // dependency found determines the exception.
        List result = D2CreateConfig.getCreateValueConfigDependencies(this.getSession(), "default_value", this.getObjectName());
        if (result.size() != 0) {
            throw new D2DependenciesException(this.getSession(), this.getObjectName(), result, "d2_create_config");
        }
        result = D2ExtendedCreateConfig.getCreateValueConfigDependencies(this.getSession(), "default_value", this.getObjectName());

        if (result.size() != 0) {
            throw new D2DependenciesException(this.getSession(), this.getObjectName(), result, "d2_extended_create_config");
        }
        super.destroy();
    }

    /**
     * @param session
     * @param attribut - the object to apply the default value on
     * @param type - the type of the object modified by the default value
     * @param attrName
     * @param attrValue
     * @param dateformat
     * @param isD2RESTContext
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue,
        final D2DateFormat dateformat,
        final boolean isD2RESTContext)
        throws DfException {
        // Uses "," as the separator for repeating attributes.
        return evalDefaultValue(session, attribut, type, attrName, attrValue, ",", dateformat, isD2RESTContext);
    }

    /**
     * @param session
     * @param attribut
     * @param type
     * @param attrName
     * @param attrValue
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(
        final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue)
        throws DfException {
        return evalDefaultValue(session, attribut, type, attrName, attrValue, ",");
    }

    /**
     * @param session
     * @param attribut
     * @param type
     * @param attrName
     * @param attrValue
     * @param isD2RESTContext
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(
        final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue,
        final boolean isD2RESTContext)
        throws DfException {
        // A null date format is resolved later from the session's cached preferences.
        return evalDefaultValue(session, attribut, type, attrName, attrValue, ",", null, isD2RESTContext);
    }

    /**
     * @param session
     * @param attribut
     * @param type
     * @param attrName
     * @param attrValue
     * @param repeatingSeparator
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(
        final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue,
        final String repeatingSeparator)
        throws DfException {
        return evalDefaultValue(session, attribut, type, attrName, attrValue, repeatingSeparator, null);
    }

    /**
     * @param session
     * @param attribut - the object to apply the default value on
     * @param type - the type of the object modified by the default value
     * @param attrName
     * @param attrValue
     * @param repeatingSeparator
     * @param dateformat
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(
        final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue,
        final String repeatingSeparator,
        final D2DateFormat dateformat)
        throws DfException {

        // The REST context is off, so $TODAY formats without time.
        return evalDefaultValue(session, attribut, type, attrName, attrValue, repeatingSeparator, dateformat, false);
    }

    /**
     * @param session
     * @param attribut - the object to apply the default value on
     * @param type - the type of the object modified by the default value
     * @param attrName
     * @param attrValue
     * @param repeatingSeparator
     * @param dateformat
     * @param isD2RESTContext
     * @return List (String)
     * @throws DfException
     */
    public static List evalDefaultValue(
        final IDfSession session,
        final Object attribut,
        final IDfType type,
        final String attrName,
        final String attrValue,
        final String repeatingSeparator,
        D2DateFormat dateformat,
        final boolean isD2RESTContext)
        throws DfException {

        List result = new ArrayList();
        // If not object and attrValue is $value(), not really default value
        if ((attribut == null) && (attrValue.indexOf("$value(") != -1)) {
            return null;
        }

        // $dqlvalue()
        String tmpValue = attrValue;
        // The substitutions run in this fixed order: $dqlvalue, then $alias, then $DATE, then
        // $value. Each step sees the text produced by the earlier ones, so reordering changes
        // results when one function's output contains another function's token.
        if (tmpValue.indexOf("$dqlvalue(") != -1) {
            tmpValue = DfUtilEx.replaceDollarDqlValue(tmpValue, attribut, session, null, null);
        }

        // $alias()
        if (tmpValue.indexOf("$alias(") != -1) {
            tmpValue = DfUtilEx.replaceDollarAlias(tmpValue, session, false);
        }

        // $DATE
        if (tmpValue.indexOf("$DATE") != -1) {
            tmpValue = D2Util.replaceDollarFunctionDate(tmpValue, attribut, session);
        }

        // $value()
        if (tmpValue.indexOf("$value(") != -1) {
            tmpValue = D2DollarReplace.getString(tmpValue, attribut);
        }

        // Splitting happens after all $ substitutions, so separators produced by a substitution
        // also split. For example, with separator ",", "a,b" becomes ["a","b"]. A single-valued
        // attribute always yields a one-element list.
        if (DfTypeUtil.isTypeAttrRepeating(type, attrName)) {
            result = StringUtil.split(tmpValue, repeatingSeparator);

        } else {
            result.add(tmpValue);

        }

        // The preference lookup happens only when no date format was passed. Callers that pass one
        // skip it.
        if (dateformat == null) {
            final ID2cPreferences preferences = D2cPreferences.getCachedInstance(session);
            // Default
            dateformat = preferences.getD2DateFormat();
        }

        // $USER, $TODAY and $NOW are replaced in each element after the split, so a login name or
        // date containing the separator never splits an element.
        for (int i = 0; i < result.size(); i++) {
            tmpValue = (String) result.get(i);

            // Detection ignores case because it runs on upper-cased text. The replacement call is
            // given the upper-case token.
            if (tmpValue.toUpperCase().indexOf("$USER") != -1) {
                tmpValue = StringUtil.replaceAll(tmpValue, "$USER", session.getLoginUserName());
                result.set(i, tmpValue);
            }

            if (tmpValue.toUpperCase().indexOf("$TODAY") != -1) {
                // Only in the REST context does $TODAY include the time. $NOW below always
                // includes it.
                if (isD2RESTContext) {
                    // include time
                    tmpValue = StringUtil.replaceAll(tmpValue, "$TODAY", dateformat.formatInput(new Date(), true));
                } else {
                    tmpValue = StringUtil.replaceAll(tmpValue, "$TODAY", dateformat.formatInput(new Date(), false));
                }
                result.set(i, tmpValue);
            }

            if (tmpValue.toUpperCase().indexOf("$NOW") != -1) {
                // include time
                tmpValue = StringUtil.replaceAll(tmpValue, "$NOW", dateformat.formatInput(new Date(), true));
                result.set(i, tmpValue);
            }
        }

        return result;
    }

    /**
     * name of the configuration
     *
     * @return
     * @throws DfException
     */
    @Override
    public String getObjectName() throws DfException {
        return this.getString(DfDocbaseConstants.OBJECT_NAME);
    }

    @Override
    public String getTitle() throws DfException {
        return this.getString(DfDocbaseConstants.TITLE);
    }

    /**
     * Set name of the configuration
     *
     * @param objectName
     * @throws DfException
     */
    @Override
    public void setObjectName(final String objectName) throws DfException {
        // Leading and trailing spaces are trimmed. A null name throws NullPointerException.
        this.setString(DfDocbaseConstants.OBJECT_NAME, objectName.trim());
    }

    /**
     * Set title of the configuration
     *
     * @param title
     * @throws DfException
     */
    @Override
    public void setTitle(final String title) throws DfException {
        this.setString(DfDocbaseConstants.TITLE, title);
    }

    /**
     * List of applications names
     *
     * @throws DfException
     */
    @Override
    public final List getApplicationNames() throws DfException {
        final List result = new ArrayList();
        // Returns an empty list when the type has no application_names attribute.
        if (this.hasAttr(APPLICATION_NAMES)) {
            final int count = this.getValueCount(APPLICATION_NAMES);
            for (int i = 0; i < count; i++) {
                result.add(this.getRepeatingString(APPLICATION_NAMES, i));
            }
        }
        return result;
    }

    @Override
    public final void setApplicationNames(final List applicationNames) throws DfException {
        // Does nothing when the type has no application_names attribute.
        if (this.hasAttr(APPLICATION_NAMES)) {
            this.removeAll(APPLICATION_NAMES);
            for (int i = 0; i < applicationNames.size(); i++) {
                this.appendString(APPLICATION_NAMES, (String) applicationNames.get(i));
            }
        }
    }

    /**
     * @throws DfException
     */
    @Override
    public final XmlNode getXmlApplicationNames() throws DfException {
        // Each application name becomes an option child of an application_names node, in stored
        // order.
        final XmlNode xmlApplication = new XmlNodeImpl(APPLICATION_NAMES);
        final List applis = this.getApplicationNames();
        for (int i = 0; i < applis.size(); i++) {
            final XmlOption xmlOption = new XmlOption((String) applis.get(i));
            xmlApplication.appendXmlNode(xmlOption);
        }
        return xmlApplication;
    }

    @Override
    public List<String> getParentsConfig() throws DfException {
        final List<String> result = new ArrayList();
        if (this.hasAttr("parents_config")) {
            final int count = this.getValueCount("parents_config");
            for (int i = 0; i < count; i++) {
                result.add(this.getRepeatingString("parents_config", i));
            }
        }
        return result;
    }

    @Override
    public void setParentsConfig(final List<String> parents) throws DfException {
        // Clears existing entries, then writes by index starting at 0.
        if (this.hasAttr("parents_config")) {
            this.removeAll("parents_config");
        }
        for (int i = 0; i < parents.size(); i++) {
            this.setRepeatingString("parents_config", i, parents.get(i));
        }
    }

    @Override
    public String getParentConfig() throws DfException {
        String result = "";
        if (this.hasAttr("lock_config")) {
            // Reads parents_config only when lock_config exists. Returns its last entry, or ""
            // when there is none.
            final int count = this.getValueCount("parents_config");
            if (count > 0) {
                result = this.getRepeatingString("parents_config", count - 1);
            }
        }
        return result;
    }

    @Override
    public void addParent(final String parentName) throws DfException {
        if (this.hasAttr("parents_config")) {
            // Writing at index valueCount appends to the end. Nothing happens when the type lacks
            // parents_config.
            this.setRepeatingString("parents_config", this.getValueCount("parents_config"), parentName);
        }
    }

    @Override
    public String getPropertyPage() throws DfException {
        return this.getString(PROPERTY_PAGE);
    }

    @Override
    public void setPropertyPage(final String propertyPage) throws DfException {
        this.setString(PROPERTY_PAGE, propertyPage);
    }

}
