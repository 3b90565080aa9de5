/*
 * Exception built from the session's locale with no substitution parameters, whose text a
 * caller-supplied message can replace.
 */
package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

public final class D2UniquenessCheckFailureException extends C6Exception {
    /**
     * Constructor
     * 
     * @param session
     *            the session
     */
    public D2UniquenessCheckFailureException(IDfSession session, String message) throws DfException {
        initException(DfSessionUtil.getLocale(session), null);
        // Use the given message, if present
        if (message == null || message.length() == 0) {
            return;
        }
        // Overwrites the inherited m_message that initException set; a null or empty message
        // returns early and keeps that text.
        m_message = message;
    }
}
