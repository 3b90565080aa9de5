/*
 * Wraps a repository object of type d2_checkout_config as a checkout configuration. Static helpers
 * fetch one by name, create a new one in memory, or resolve which configuration applies to a given
 * sysobject. Instance methods read and write its boolean, string and per-locale attributes.
 * Warning messages are stored in two parallel repeating attributes, warning_locale and
 * warning_message, where index i of one pairs with index i of the other. Changes stay on the
 * object until save, which calls linkIfNew before the inherited save.
 */
package com.emc.d2.api.config.modules.checkout;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;

public final class D2CheckoutConfig extends D2ModuleConfig implements ID2CheckoutConfig {

    /**
     * Fetch an editable configuration from the repository given its name
     *
     * @param session session
     * @param objectName object name
     * @return object instance
     * @throws DfException
     */
    public static ID2CheckoutConfig getInstanceByName(final IDfSession session, final String objectName)
        throws DfException {
        // The cast assumes the object found under that name implements ID2CheckoutConfig; any
        // other object class fails here with a ClassCastException.
        return (ID2CheckoutConfig) DfSessionUtil.getObjectByName(
            session,
            D2_CHECKOUT_CONFIG,
            objectName);
    }

    /**
     * Create a new empty configuration in memory
     *
     * @param session session
     * @param objectName object name
     * @return object instance
     * @throws DfException
     */
    public static ID2CheckoutConfig newObject(final IDfSession session, final String objectName) throws DfException {
        return (ID2CheckoutConfig) newObject(
            session,
            D2_CHECKOUT_CONFIG,
            objectName);
    }

    /**
     * Find configuration setting for the specified sysobject where the override
     * attribute matches current context
     *
     * @param sysObject sysobject
     * @return object instance
     * @throws DfException
     */
    public static ID2CheckoutConfig findValidConfig(final IDfSysObject sysObject) throws DfException {
        // Stays null when no configuration name matches the object's context, so callers must
        // handle a null result rather than expect a default configuration.
        ID2CheckoutConfig result = null;
        String configName = findValidConfigName(
            sysObject,
            D2_CHECKOUT_CONFIG);
        if (configName != null) {
            result = getInstanceByName(
                sysObject.getSession(),
                configName);
        }
        return result;
    }

    public boolean canCheckout() throws DfException {
        return getBoolean(CAN_CHECKOUT);
    }

    public void setCanCheckout(final boolean canCheckout) throws DfException {
        setBoolean(
            CAN_CHECKOUT,
            canCheckout);
    }

    public boolean isWarning() throws DfException {
        return getBoolean(IS_WARNING);
    }

    public void setIsWarning(final boolean isWarning) throws DfException {
        setBoolean(
            IS_WARNING,
            isWarning);
    }

    public void setWarningMessage(final String locale, final String message) throws DfException {
        // findString returns the locale's index, or -1 when the locale is absent; that index is
        // used directly into warning_message, so both repeating attributes must stay the same
        // length and order.
        int pos = findString(
            WARNING_LOCALE,
            locale);
        // A new locale appends to both lists in the same order to keep them paired: after setting
        // en and then fr, fr sits at index 1 in both. A known locale only replaces the message at
        // its index.
        if (pos == -1) {
            appendString(
                WARNING_MESSAGE,
                message);
            appendString(
                WARNING_LOCALE,
                locale);
        } else {
            setRepeatingString(
                WARNING_MESSAGE,
                pos,
                message);
        }
    }

    public String getWarningMessage(final String locale) throws DfException {
        String result = null;
        int pos = findString(
            WARNING_LOCALE,
            locale);
        // An unknown locale yields null; no fallback to another locale or to a default message is
        // attempted.
        if (pos != -1) {
            result = getRepeatingString(
                WARNING_MESSAGE,
                pos);
        }
        return result;
    }

    public String getXmlAppCheckout() throws DfException {
        return getString(XML_APP_CHECKOUT);
    }

    public void setXmlAppCheckout(final String xmlcheckout) throws DfException {
        setString(
            XML_APP_CHECKOUT,
            xmlcheckout);
    }

    public boolean isXmlAppSupportDocumentsCheckedOut() throws DfException {
        return getBoolean(XML_APP_CHECKOUT_SUPPORT);
    }

    public void setXmlAppSupportDocumentsCheckedOut(final boolean xmlAppSupportDocumentsCheckedOut)
        throws DfException {
        setBoolean(
            XML_APP_CHECKOUT_SUPPORT,
            xmlAppSupportDocumentsCheckedOut);
    }

    public void save() throws DfException {
        // linkIfNew is called with this module's type name ahead of the inherited save, so
        // whatever it changes is persisted by that same save.
        linkIfNew(D2_CHECKOUT_CONFIG);
        super.save();
    }
}
