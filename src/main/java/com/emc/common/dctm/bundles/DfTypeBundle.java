/*
 * Loads type labels in the session locale's language only when dmi_dd_type_info is installed. Each
 * label is keyed by type_name alone, so getLabel("dm_document", d) finds it, and a type with no
 * label in that language falls back to the default.
 */
package com.emc.common.dctm.bundles;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;

/**
 * Type labels, from the data dictionary (dmi_dd_type_info: type_name, nls_key, label_text) of
 * the session's language.
 */
public class DfTypeBundle extends DfBundle {

    private DfTypeBundle(IDfSession session) throws DfException {
        super(session);
        if (DfTypeUtil.isInstalled(session, "dmi_dd_type_info")) {
            load(session, "select type_name, label_text from dmi_dd_type_info where nls_key = '" + m_locale.getLanguage() + "'");
        }
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfTypeBundle(session);
    }
}
