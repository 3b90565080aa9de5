/*
 * Loads the cached D2 options and application list for a session once, at construction, and
 * exposes both through getters. Any exception while loading is logged, and a field not loaded by
 * then stays null.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.IDfSession;
import com.emc.d2.api.config.application.D2ApplicationCache;
import com.emc.d2.api.config.application.D2CachedApplication;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoInfo {

    private static final Logger LOG = LoggerFactory.getLogger(RepoInfo.class);

    List<D2CachedApplication> applications;
    D2OptionsHelper d2Options;

    /**
     * Options are fetched first, so a failure there leaves both fields null, while a failure on
     * applications still keeps the options.
     */
    public RepoInfo(IDfSession session) {
        try {
            d2Options = D2OptionsCache.getCachedValues(session);
            applications = D2ApplicationCache.getCachedApplications(session);
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }

    public List<D2CachedApplication> getApplication() {
        return applications;
    }

    public D2OptionsHelper getD2Options() {
        return d2Options;
    }
}
