package com.emc.common.dctm.bundles;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.java.bundles.MultiResourceBundle;

/**
 * Audit event labels, from the resource bundle "strings.bundles.DfAuditBundle" of the session's
 * locale: keys "<event>", "<event>.extended", "<event>.extended.<key>", "<event>.extended.nostring<n>"
 * and the words "_oldValueLabel", "_newValueLabel", "_addedLabel", "_removedLabel".
 */
public class DfAuditBundle extends DfBundle {
    private static final String BASENAME = "strings.bundles.DfAuditBundle";

    private final MultiResourceBundle m_bundle;

    private DfAuditBundle(IDfSession session) throws DfException {
        super(session);
        m_bundle = MultiResourceBundle.getBundle(BASENAME, m_locale);
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfAuditBundle(session);
    }

    @Override
    public String getLabel(String key, String defaultValue) {
        return m_bundle.getString(key, defaultValue);
    }
}
