package com.emc.common.java.utils;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.Locale;

/**
 * Privileged services for sessions of ordinary users.
 */
public final class D2CoreBofServicesUtil {

    private D2CoreBofServicesUtil() {
    }

    /**
     * A login ticket for the install owner of the session's repository, valid on any server of
     * the repository and reusable. The locale is the caller's, for messages.
     */
    public static String getPriviledgedTicket(final IDfSession session, final Locale locale) throws DfException {
        final String owner = DfSessionUtil.getInstallOwnerName(session);
        return session.getLoginTicketEx(owner, "global", 0, false, null);
    }
}
