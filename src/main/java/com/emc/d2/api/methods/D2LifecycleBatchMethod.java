package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.lifecyclebatch.D2LifecycleBatchConfig;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * <p>
 * Runs the lifecycle batch.
 * </p>
 */
public final class D2LifecycleBatchMethod implements ID2Method
{
	/**
	 * Process-wide flag shared by every instance in this JVM; true while a batch run is in
	 * progress.
	 */
	public static AtomicBoolean inprogress      = new AtomicBoolean(false);

	private static final Logger LOG = C6Logger.getAPILogger(D2LifecycleBatchMethod.class.getName());

	/**
	 * @see com.emc.d2.api.methods.ID2Method#execute(com.documentum.fc.client.IDfSession, com.documentum.fc.client.IDfSysObject, java.util.Locale, com.emc.common.java.utils.ArgumentParser)
	 *
	 * @param session
	 *            In admin session
	 * @param job
	 *            Job object managing this method
	 * @param locale
	 *            Used to retrieve error message
	 * @param argumentParser
	 *            argumentParser to query arguments of the method
	 * @return result of the method
	 * @throws Exception
	 *             Unexpected error
	 */
	@Override
	public D2methodBean execute(final IDfSession session, final IDfSysObject job, final Locale locale, final ArgumentParser argumentParser) throws Exception
	{

		try
		{

			// Only one batch may run at a time; concurrent requests are skipped
			if (inprogress.compareAndSet(false, true))
			{
				try
				{
					LOG.debug("About to execute apply on D2LifecycleBatchConfig");
					D2LifecycleBatchConfig.apply(session);
					LOG.debug("Completed executing apply method of D2LifecycleBatchConfig");
				}
				finally
				{
					// Cleared however apply ends, normally or by any exception, so a later request
					// is not skipped.
					inprogress.compareAndSet(true, false);
				}
			}
			else
			{
				LOG.info("D2LifecycleBatchMethod is currently running, hence skipping this request"+job);
			}
		}
		catch (final DfException dfe)
		{
			LOG.error("D2LifecycleBatchMethod exception occured", dfe);
			// The Documentum error is logged and not rethrown, so the caller gets the same null
			// result as on success.
		}

		// Null on every normal path, whether the batch ran, was skipped or failed with a
		// DfException.
		return null;
	}
}
