/*
 * Declares the precache configuration type name, which names both the configurations and the
 * switch read by apply.
 */
package com.emc.d2.api.config.modules.bocs;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2BocsPreCacheConfig extends ID2ModuleConfig
{
	static final String D2_BOCS_PRECACHE_CONFIG = "d2_bocs_precache_config";

	/** Attribute holding the names of the BOCS destinations. */
	static final String BOCS = "bocs_names";

	@Override
	String getObjectName() throws DfException;
}
