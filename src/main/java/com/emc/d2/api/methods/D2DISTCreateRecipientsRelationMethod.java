/*
 * Rebuilds the recipients relation of the distribution tracker named by "-id". When the loaded
 * object is an ID2cDistributionTracker, initRecipientsRelation runs and the tracker's update lock
 * is released afterwards, whether or not that call succeeds. Any other object is only logged. The
 * method always returns null.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.distributions.ID2cDistributionTracker;

import java.util.Locale;

import org.slf4j.Logger;

public final class D2DISTCreateRecipientsRelationMethod implements ID2Method {
	private static final Logger LOG = C6Logger.getAPILogger(D2DISTCreateRecipientsRelationMethod.class.getName());

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		LOG.info("Running D2DISTCreateRecipientsRelationMethod.execute..." );
		final IDfPersistentObject persistentObject = session.getObject(argumentParser.getIdArgument("-id"));
		argumentParser.getStringArgument("-caller_login", "");
		argumentParser.getStringArgument("-caller_domain", "");
		// instanceof is false for null as well as for other types, so both cases take the logging
		// branch.
		if (persistentObject instanceof ID2cDistributionTracker) {
			ID2cDistributionTracker tracker = (ID2cDistributionTracker) persistentObject;
			try {
				tracker.initRecipientsRelation();
			}
			finally {
				tracker.unLockFromUpdate();
			}
		}
		else {
			LOG.info("Tracker not found. Cannot update." );
		}
		return null;
	}
}
