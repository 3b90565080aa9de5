/*
 * Static entry point that sends content export to a replaceable ID2Content implementation,
 * DfcContent by default, and logs each call's duration at debug level. getFile and getFileEx fill
 * in defaults and end in getFileEx2, which alone calls the implementation.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StopWatch;

import org.slf4j.Logger;

/**
 * Manage content for a specific documentum object if we want additional services
 * 
 */
public class D2ContentManager {

	private static final Logger LOG = C6Logger.getAPILogger(D2ContentManager.class.getName());

	/**
	 * Shared by all callers, so setContent changes behavior for every later call.
	 */
	private static ID2Content s_content = new DfcContent();

	public static void setContent(ID2Content content) {
		s_content = content;
	}

	public static String getFile(final IDfSysObject sysObject, String fileName) throws DfException {
		// Uses the object's content type, page 0, no page modifier and false.
		return getFileEx2(sysObject, fileName, sysObject.getContentType(), 0, null, false);
	}

	public static String getFileEx(final IDfSysObject sysObject, String fileName, String formatName, int pageNumber, boolean other) throws DfException {
		// Passes no page modifier and the caller's value as the last argument.
		return getFileEx2(sysObject, fileName, formatName, pageNumber, null, other); 
	}
	
	public static String getFileEx2(final IDfSysObject sysObject, String fileName, String formatName, int pageNumber, String pageModifier, boolean other) throws DfException {
		StopWatch stopWatch = new StopWatch(true);
		// Returns whatever the current implementation returns, unchanged.
		String result = s_content.getFileEx2(sysObject, fileName, formatName, pageNumber, pageModifier, other);
		LOG.debug("getFileEx2 {} in {} : {}", sysObject.getObjectId(), result, stopWatch);
		return result;
	}

}
