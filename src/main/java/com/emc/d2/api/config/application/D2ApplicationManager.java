package com.emc.d2.api.config.application;

import java.util.List;

/**
 * Package-private accessors. Neither one consults a repository or a cache.
 */
public class D2ApplicationManager {

	/**
	 * Listed application names; always returns null.
	 * 
	 * @return null
	 */
	static List<String> getListedApplication() {
		return null;
	}
	
	/**
	 * Default application name; always returns null.
	 * 
	 * @return null
	 */
	static String getDefaultApplication() {
		return null;
	}	
}
