package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

/**
 * Indicates that the document can not be check out because of unauthorized
 * conditions
 */
public final class D2UnauhorizedCheckoutException extends C6Exception {
    /**
     * Constructor
     * 
     * @param session
     *            the session
     */
    public D2UnauhorizedCheckoutException(IDfSession session, String message) throws DfException {
        initException(DfSessionUtil.getLocale(session), null);
        // Use the given message, if present
        if (message == null || message.length() == 0) {
            return;
        }
        // This is assigned after initException, so a non-empty message replaces what initException
        // stored in m_message. A null or empty message leaves that untouched.
        m_message = message;
    }
}
