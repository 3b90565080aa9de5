/*
 * Forwards each call unchanged to the matching DfSessionUtil method, so results, exceptions and
 * null handling are those of DfSessionUtil.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

import java.util.Locale;

/**
 * Session helpers of the common layer, answered by DfSessionUtil.
 */
public final class C6DfSessionUtil {

    private C6DfSessionUtil() {
    }

    public static Locale getLocale(IDfSession session) throws DfException {
        return DfSessionUtil.getLocale(session);
    }

    public static IDfId getObjectIdByName(IDfSession session, String objectType, String objectName) throws DfException {
        return DfSessionUtil.getObjectIdByName(session, objectType, objectName);
    }
}
