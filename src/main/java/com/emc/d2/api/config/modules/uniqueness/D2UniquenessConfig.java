/*
 * Runs duplicate checks on a sysobject using configurable DQL qualifications kept in a repeating
 * attribute. Localized warning messages are held in three parallel repeating attributes keyed by
 * qualification index and language. apply either checks one named configuration or every
 * configuration found for the object. check runs each qualification under an admin session, after
 * rewriting it to exclude the object's own version tree and resolving dollar expressions against
 * the object. The first qualification that matches an existing object throws
 * D2UniquenessCheckFailureException carrying that index's message.
 */
package com.emc.d2.api.config.modules.uniqueness;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2UniquenessCheckFailureException;
import com.emc.d2.api.utils.D2Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2UniquenessConfig extends D2ModuleConfig implements ID2UniquenessConfig {

    /**
     * Logger
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2UniquenessConfig.class.getName());

    public static ID2UniquenessConfig getInstanceByName(IDfSession session, String objectName)
            throws DfException {
        return (ID2UniquenessConfig) DfSessionUtil.getObjectByName(session, D2_UNIQUENESS_CONFIG, objectName);
    }

    public static ID2UniquenessConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2UniquenessConfig) newObject(session, D2_UNIQUENESS_CONFIG, objectName);
    }

    /**
     * Lookup for the first config attached to the object.
     * @param sysObject SysObject
     * @return Configuration found or null if any.
     * @throws DfException
     */
    public static String findValidConfigName(IDfSysObject sysObject) throws DfException {
        return findValidConfigName(sysObject, D2_UNIQUENESS_CONFIG);
    }

    public String getQualification(int position) throws DfException {
        LOG.debug("retrieving qualification at position {}", position);
        return getRepeatingString(QUALIFICATION, position);
    }

    /**
     * The number of controls equals the number of qualification values, so warning positions refer
     * to these indexes.
     */
    public int getControlsCount() throws DfException {
        return getValueCount(QUALIFICATION);
    }

    public List<String> getQualifications() throws DfException {
        List<String> result = new ArrayList();
        int count = getControlsCount();
        for (int i = 0; i < count; i++) {
            result.add(getQualification(i));
        }
        return result;
    }

    /**
     * All old values are removed first, so the stored list ends up equal to the given one. An
     * empty list leaves no qualification.
     */
    public void setQualifications(List<String> qualifications) throws DfException {
        removeAll(QUALIFICATION);
        LOG.debug("clean qualifications");
        for (int i = 0; i < qualifications.size(); i++) {
            String qualification = qualifications.get(i);
            LOG.debug("set qualification at position {}: {}", i, qualification);
            appendString(QUALIFICATION, qualification);
        }
    }

    /**
     * Matching uses only the locale's language and the position. The last matching entry wins, and
     * an empty string is returned when none matches.
     */
    public String getWarningMessage(int pos, Locale locale) throws DfException {
        String message = "";
        int count = getValueCount(WARNING_MESSAGE);
        String language = locale.getLanguage();
        for (int i = 0; i < count; i++) {
            if (getRepeatingString(WARNING_LOCALE, i).equals(language)
                    && getRepeatingInt(WARNING_POSITION, i) == pos) {
                message = getRepeatingString(WARNING_MESSAGE, i);
            }
        }
        LOG.debug("retrieving message at position {}: {}", pos, message);
        return message;
    }

    public void setQualification(int pos, String qualification) throws DfException {
        LOG.debug("set qualification at position {}: {}", pos, qualification);
        setRepeatingString(QUALIFICATION, pos, qualification);
    }

    /**
     * Every entry with the same language and position is overwritten. Otherwise the three
     * attributes are appended together, keeping index i aligned across position, locale and
     * message.
     */
    public void setWarningMessage(int pos, Locale locale, String message) throws DfException {
        boolean overwrite = false;
        String language = locale.getLanguage();
        int count = getValueCount(WARNING_MESSAGE);
        for (int i = 0; i < count; i++) {
            if (getRepeatingString(WARNING_LOCALE, i).equals(language)
                    && getRepeatingInt(WARNING_POSITION, i) == pos) {
                setRepeatingString(WARNING_MESSAGE, i, message);
                overwrite = true;
            }
        }

        if (!overwrite) {
            appendInt(WARNING_POSITION, pos);
            appendString(WARNING_LOCALE, language);
            appendString(WARNING_MESSAGE, message);
        }
        LOG.debug("set message for locale {} at position {} (ovrewrite={}): {}", new Object[]{language, pos, overwrite, message});
    }

    /**
     * The three lists are read by the same index, so they must be of equal length. Positions are
     * parsed with Integer.parseInt and throw NumberFormatException if not numeric. A repeated
     * position and locale pair keeps the later message.
     */
    public void setWarningMessages(List<String> positions, List<String> locales, List<String> messages) throws DfException {
        removeAll(WARNING_POSITION);
        removeAll(WARNING_LOCALE);
        removeAll(WARNING_MESSAGE);
        LOG.debug("clean messages");

        for (int i = 0; i < positions.size(); i++) {
            setWarningMessage(Integer.parseInt(positions.get(i)),
                    new Locale(locales.get(i)),
                    messages.get(i));
        }
    }

    /**
     * A null or blank name falls back to every configuration found for the object. A named
     * configuration is checked directly and always returns true unless check throws.
     */
    public static boolean apply(IDfSysObject sysObject, String configName) throws DfException {
        boolean result = false;
        if (configName == null || configName.trim().length() == 0) {
            result = apply(sysObject);
        } else {
            check(sysObject, configName);
            result = true;
        }
        return result;
    }

    /**
     * Throws at the first qualification that finds an object, so later qualifications are not
     * evaluated.
     */
    private static void check(IDfSysObject sysObject, String configName) throws DfException {
        IDfSession session = sysObject.getSession();
        // The locale comes from the user session, so messages follow the user's language even
        // though queries run as admin.
        Locale locale = DfSessionUtil.getLocale(session);
        IDfSession adminSession = D2Session.getAdminSession(session, false);
        try {
            ID2UniquenessConfig config =
                    getInstanceByName(adminSession, configName);

            List<String> qualifications = config.getQualifications();
            for (int i = 0; i < qualifications.size(); i++) {
                String qualification = qualifications.get(i);
                LOG.debug("Qualification to check : {}", qualification);
                // Without this step the object being saved could match its own qualification, or
                // match another version of itself, and fail the check.
                qualification = insertIChronicleIdToPredicate(qualification);
                LOG.debug("Qualification with customized predicate : {}", qualification);
                String qualifResolved = D2DollarReplace.getStringForDql(qualification, sysObject);
                LOG.debug("Resolved qualification : {}", qualifResolved);
                // Any single object satisfying the resolved qualification counts as a duplicate.
                IDfPersistentObject objectExisting = adminSession.getObjectByQualification(qualifResolved);
                if (objectExisting != null) {
                    LOG.debug("Uniqueness check found at least one object : {}", objectExisting);
                    // Index i selects the message, so warning positions must follow the order of
                    // the qualification values.
                    String message = config.getWarningMessage(i, locale);
                    LOG.debug("Warning message resulting from check : {}", message);
                    message = D2Util.replaceDollarValue(message, sysObject);
                    LOG.debug("Resolved warning message : {}", message);
                    throw new D2UniquenessCheckFailureException(adminSession, message);
                }
            }
        } finally {
            // The admin session is released in finally so it is returned even when the check
            // throws.
            IDfSessionManager adminSessionManager = adminSession.getSessionManager();
            if (adminSessionManager != null) {
                adminSessionManager.release(adminSession);
            }
        }
    }

    /**
     * Adds an i_chronicle_id exclusion to the first " where " clause found, searched
     * case-insensitively, and keeps any existing predicate in parentheses. Example: "dm_document
     * where title = 'x'" becomes "dm_document where i_chronicle_id <> '$value(i_chronicle_id)' and
     * (title = 'x')". "dm_document" alone gets only the new where clause. Null or empty input is
     * returned unchanged.
     */
    private static String insertIChronicleIdToPredicate(String qualification) {
        if (qualification != null && qualification.length() > 0) {
            StringBuilder sb = new StringBuilder();
            String where = " where ";
            int posWhere = qualification.toLowerCase().indexOf(where);
            boolean hasPredicate = posWhere != -1;
            if (hasPredicate) {
                sb.append(qualification.substring(0, posWhere));
            } else {
                sb.append(qualification);
            }
            // The $value expression is left in place and resolved afterwards by D2DollarReplace
            // together with the rest of the qualification.
            sb.append(" where i_chronicle_id <> '$value(i_chronicle_id)'");
            if (hasPredicate) {
                sb.append(" and (");
                sb.append(qualification.substring(posWhere + where.length()));
                sb.append(")");
            }
            return sb.toString();
        }
        return qualification;
    }

    public static boolean apply(IDfSysObject sysObject) throws DfException {
        boolean result = false;
        // Returns false only when no list of configuration names comes back. An empty list still
        // returns true with nothing checked.
        List configNames = findValidConfigNames(sysObject, D2_UNIQUENESS_CONFIG);
        if (configNames != null) {
            for (int i = 0; i < configNames.size(); i++) {
                String configName = (String) configNames.get(i);
                check(sysObject, configName);
            }
            result = true;
        }
        return result;
    }

    public void save() throws DfException {
        linkIfNew(D2_UNIQUENESS_CONFIG);
        super.save();
    }
}
