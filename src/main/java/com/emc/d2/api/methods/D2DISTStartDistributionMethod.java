/*
 * Starts a distribution for the tracker named by "-id": it rebuilds the recipients relation and
 * then sends the mail in the name of the calling user. When the loaded object is not an
 * ID2cDistributionTracker, the method only logs, so no mail is sent and no lock is touched. The
 * method always returns null.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.distributions.ID2cDistributionTracker;

import java.util.Locale;

import org.slf4j.Logger;

public final class D2DISTStartDistributionMethod implements ID2Method {
	private static final Logger LOG = C6Logger.getAPILogger(D2DISTStartDistributionMethod.class.getName());

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		LOG.info("Running D2DISTStartDistributionMethod.execute..." );
		final IDfPersistentObject persistentObject = session.getObject(argumentParser.getIdArgument("-id"));
		argumentParser.getStringArgument("-caller_login", "");
		argumentParser.getStringArgument("-caller_domain", "");
		if (persistentObject instanceof ID2cDistributionTracker) {
			ID2cDistributionTracker tracker = (ID2cDistributionTracker) persistentObject;
			// The relation is rebuilt before mailing, and the lock is released once sendMail
			// returns or anything before it fails.
			try {
				tracker.initRecipientsRelation();
				// D2Method.getCallerUser resolves the caller from the same arguments; when it
				// returns null, sendMail receives null as the user name.
				final IDfUser user = D2Method.getCallerUser(session, argumentParser);
				tracker.sendMail((user != null) ? user.getUserName() : null);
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
