package com.emc.common.dctm.bundles;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;

/**
 * Attribute labels, from the data dictionary (dmi_dd_attr_info: type_name, attr_name, nls_key,
 * label_text) of the session's language, keyed "type.attr". An attribute without a label for the
 * type takes the label it has for another type.
 */
public class DfAttributeBundle extends DfBundle {

    private DfAttributeBundle(IDfSession session) throws DfException {
        super(session);
        if (DfTypeUtil.isInstalled(session, "dmi_dd_attr_info")) {
            load(session, "select type_name, attr_name, label_text from dmi_dd_attr_info where nls_key = '" + m_locale.getLanguage() + "'");
            for (String key : m_labels.keySet().toArray(new String[0])) {
                m_labels.putIfAbsent(key.substring(key.indexOf('.') + 1), m_labels.get(key));
            }
        }
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfAttributeBundle(session);
    }

    @Override
    public String getLabel(String key, String defaultValue) {
        String result = super.getLabel(key, null);
        if (result == null && key != null && key.indexOf('.') != -1) result = super.getLabel(key.substring(key.indexOf('.') + 1), null);
        return result != null ? result : defaultValue;
    }
}
