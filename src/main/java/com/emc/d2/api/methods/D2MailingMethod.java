/*
 * Runs the mailing configuration processing on the given session with a clean flag, and always
 * returns null.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.mailing.D2MailingConfig;

import java.util.Locale;

import org.slf4j.Logger;

public final class D2MailingMethod implements ID2Method {
	private static final Logger LOG = C6Logger.getAPILogger(D2MailingMethod.class.getName());

	public static final String ARG_CLEAN = "-clean";

	@Override
	public D2methodBean execute(final IDfSession session,
			final IDfSysObject job, final Locale locale,
			final ArgumentParser argumentParser) throws Exception {
		// The clean flag defaults to true from either source.
		boolean bClean = true;

		// When a job launches the method, the flag is read from the job's own arguments and the
		// parser's value is ignored.
		if (job != null) {
			LOG.info("Launched by job : {}", job.getObjectName());
			bClean = DfJobEx.getJobArgumentBoolean(job, ARG_CLEAN, true);
		} else {
			LOG.info("Launched directly");
			bClean = argumentParser.getBooleanArgument(ARG_CLEAN, true);
		}

		LOG.info("Clean mailing audit : {}", Boolean.toString(bClean));

		D2MailingConfig.apply(session, bClean);

		return null;
	}
}
