/*
 * Declares the repository type name and attribute names of the checkout configuration, plus the
 * accessors that D2CheckoutConfig implements over those attributes.
 */
package com.emc.d2.api.config.modules.checkout;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2CheckoutConfig extends ID2ModuleConfig {

    /**
     * Repository type name used by D2CheckoutConfig for lookup by name, creation of new objects,
     * and linkIfNew on save.
     */
    public static final String D2_CHECKOUT_CONFIG = "d2_checkout_config";
    public static final String CAN_CHECKOUT = "can_checkout";
    public static final String IS_WARNING = "is_warning";
    /**
     * warning_locale and warning_message are read as repeating attributes kept index-aligned,
     * holding one message per locale.
     */
    public static final String WARNING_LOCALE = "warning_locale";
    public static final String WARNING_MESSAGE = "warning_message";
    public static final String XML_APP_CHECKOUT = "xml_app_checkout";
    public static final String XML_APP_CHECKOUT_READONLY = "readonly";
    public static final String XML_APP_CHECKOUT_ROOT = "root";
    public static final String XML_APP_CHECKOUT_ALL = "all";
    public static final String XML_APP_CHECKOUT_SUPPORT = "xml_app_checkout_support";

    public boolean canCheckout() throws DfException;

    public void setCanCheckout(final boolean canCheckout) throws DfException;

    public boolean isWarning() throws DfException;

    public void setIsWarning(final boolean isWarning) throws DfException;

    /**
     * Replaces the message when the locale is already stored; otherwise appends the locale and the
     * message as a new pair.
     */
    public void setWarningMessage(final String locale, final String message) throws DfException;

    /**
     * Returns null for a locale that has no stored message.
     */
    public String getWarningMessage(final String locale) throws DfException;

    public void setXmlAppCheckout(final String xmlCheckout) throws DfException;

    public String getXmlAppCheckout() throws DfException;

    public boolean isXmlAppSupportDocumentsCheckedOut() throws DfException;

    public void setXmlAppSupportDocumentsCheckedOut(final boolean xmlAppSupportDocumentsCheckedOut) throws DfException;
}
