package com.emc.common.dctm.queries;

import com.documentum.fc.client.IDfSession;
import com.emc.common.dctm.utils.DfUtilEx;

import java.util.Locale;

/**
 * What a query needs to turn its rows into labels: the session, the value mapping, the date
 * format and the separator put between repeating values. The date format starts as the English
 * or French one, after the default locale.
 */
public abstract class D2AbstractQuery {
    private static final String DEFAULT_REPEATING_SEPARATOR = ", ";

    protected final IDfSession m_session;
    protected IDfMapping m_mapping;
    protected D2DateFormat m_dateFormat;
    protected String m_repeatingSeparator = DEFAULT_REPEATING_SEPARATOR;

    protected D2AbstractQuery(IDfSession session) {
        m_session = session;
        if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())) {
            m_dateFormat = new D2DateFormat(DfUtilEx.getFrenchDateFormat(null), DfUtilEx.getFrenchDateTimeFormat(null), DfUtilEx.getFrenchDateFormat(null),
                    DfUtilEx.getFrenchDateTimeFormat(null));
        } else {
            m_dateFormat = new D2DateFormat(DfUtilEx.getEnglishDateFormat(null), DfUtilEx.getEnglishDateTimeFormat(null), DfUtilEx.getEnglishDateFormat(null),
                    DfUtilEx.getEnglishDateTimeFormat(null));
        }
    }

    public IDfSession getSession() {
        return m_session;
    }

    public IDfMapping getMapping() {
        return m_mapping;
    }

    public void setMapping(IDfMapping mapping) {
        m_mapping = mapping;
    }

    public D2DateFormat getDateFormat() {
        return m_dateFormat;
    }

    public String getRepeatingSeparator() {
        return m_repeatingSeparator;
    }
}
