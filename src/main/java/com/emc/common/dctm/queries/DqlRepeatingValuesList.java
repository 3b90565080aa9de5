package com.emc.common.dctm.queries;

import com.documentum.fc.client.IDfVersionLabels;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values written for a DQL "in (...)" clause: quoted values give 'a','b' (quotes in the
 * values doubled), unquoted ones give a,b. An empty quoted list gives '' so the clause stays valid.
 */
public class DqlRepeatingValuesList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    private final boolean m_quoted;

    public DqlRepeatingValuesList(boolean quoted) {
        m_quoted = quoted;
    }

    public DqlRepeatingValuesList(List<?> values, boolean quoted) {
        m_quoted = quoted;
        if (values != null) {
            for (Object value : values) {
                add(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * The version labels of an object, quoted.
     */
    public DqlRepeatingValuesList(IDfVersionLabels versionLabels) throws DfException {
        m_quoted = true;
        for (int i = 0; i < versionLabels.getVersionLabelCount(); i++) {
            add(versionLabels.getVersionLabel(i));
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String value : this) {
            if (result.length() != 0) result.append(',');
            if (m_quoted) result.append('\'').append(StringUtil.escapeQuote(value)).append('\'');
            else result.append(value);
        }
        if (result.length() == 0 && m_quoted) result.append("''");
        return result.toString();
    }
}
