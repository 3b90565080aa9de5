package com.emc.d2.api.utils;

import com.emc.common.dctm.logs.C6Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Settings of the D2 services, read once from d2fs.properties on the class path. A missing file
 * leaves every setting at its default.
 */
public final class D2fsProperties {
	private static final Logger LOG = C6Logger.getAPILogger(D2fsProperties.class.getName());

	public static final String FILE_NAME = "d2fs.properties";

	private static final Properties s_properties = load();

	private D2fsProperties() {
	}

	private static Properties load() {
		Properties result = new Properties();
		try (InputStream in = D2fsProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (in != null)
				result.load(in);
		} catch (IOException e) {
			LOG.error("Cannot read {}", FILE_NAME, e);
		}
		return result;
	}

	/**
	 * The setting, or null when it is not set.
	 */
	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	public static String getProperty(String key, String defaultValue) {
		return s_properties.getProperty(key, defaultValue);
	}
}
