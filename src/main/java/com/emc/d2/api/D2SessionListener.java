/*
 * Logs at debug level the id of each session that a session manager reports as created or
 * destroyed, keeping no state between calls.
 */
package com.emc.d2.api;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManagerEventListener;
import com.documentum.fc.common.DfException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the creation and destruction of sessions.
 */
public class D2SessionListener implements IDfSessionManagerEventListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(D2SessionListener.class.getName());

    public void onSessionCreate(final IDfSession session) throws DfException {
        LOG.debug("Create new session : {}", session.getSessionId());
    }

    /**
     * Only logs; the session is neither released nor changed here.
     */
    public void onSessionDestroy(final IDfSession session) throws DfException {
        LOG.debug("Destroy session : {}", session.getSessionId());
    }
}
