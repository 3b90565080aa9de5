/*
 * Base of the repository label bundles. The constructor fixes the locale, and each subclass fills
 * m_labels in its own constructor, mostly through load, which runs one read query and maps each
 * row to a dotted key. Lookups only read the map, and the three-argument getLabel goes through the
 * two-argument one, so an override of that one also serves compound keys.
 */
package com.emc.common.dctm.bundles;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Labels read from the repository when the bundle is made, keyed "key" or "key.subKey".
 */
abstract class DfBundle implements IDfBundle {
    protected final Map<String, String> m_labels = new HashMap<>();
    protected final Locale m_locale;

    protected DfBundle(IDfSession session) throws DfException {
        Locale locale = DfSessionUtil.getLocale(session);
        // A session without a locale falls back to the JVM default, so subclasses can always read
        // m_locale's language.
        m_locale = locale != null ? locale : Locale.getDefault();
    }

    /**
     * Puts the label of each row: the key from the key columns joined with dots, the label from
     * the last column; empty labels are skipped.
     */
    protected void load(IDfSession session, String dql) throws DfException {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
        try {
            while (col.next()) {
                // The last column is the label and all earlier ones form the key: a row
                // dm_document, title, Title gives "dm_document.title" mapped to "Title".
                int keyCount = col.getAttrCount() - 1;
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < keyCount; i++) {
                    if (i != 0) key.append('.');
                    key.append(col.getValueAt(i).asString());
                }
                String label = col.getValueAt(keyCount).asString();
                // A null or empty label leaves the key unset, so lookups fall back to the default;
                // a later row with the same key replaces the earlier label.
                if (label != null && label.length() != 0) m_labels.put(key.toString(), label);
            }
        } finally {
            col.close();
        }
    }

    @Override
    public String getLabel(String key, String defaultValue) {
        String result = m_labels.get(key);
        return result != null ? result : defaultValue;
    }

    @Override
    public String getLabel(String key, String subKey, String defaultValue) {
        return getLabel(key == null || key.length() == 0 ? subKey : key + "." + subKey, defaultValue);
    }
}
