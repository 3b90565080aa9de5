package com.emc.common.dctm.exceptions;

import com.documentum.fc.common.DfException;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ClassUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Base of the project's own exceptions. The text comes from the bundle "strings.Exceptions": key
 * "<class name>Message", where each "$value(name)" is
 * replaced by the substitution parameter of that name.
 */
public class C6Exception extends DfException {
    private static final long serialVersionUID = 1L;
    private static final String BUNDLE_NAME = "strings.Exceptions";

    protected String m_message;

    protected void initException(Locale locale, Map<?, ?> params) {
        String key = ClassUtil.getBaseClassName(getClass());
        MultiResourceBundle bundle = MultiResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault());
        m_message = replace(bundle.getString(key + "Message", key), params);
    }

    private static String replace(String text, Map<?, ?> params) {
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                text = text.replace("$value(" + entry.getKey() + ")", String.valueOf(entry.getValue()));
            }
        }
        return text;
    }

    @Override
    public String getMessage() {
        return m_message;
    }
}
