/*
 * Loads optional settings from D2-JMS.properties on the context class loader into one shared
 * instance. Callers read values by key with defaults, including a comma-separated list of method
 * classes to refuse.
 */
package com.emc.d2.api.methods.options;

import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.StringUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class D2JmsProperties
{
    private static final Logger LOG = C6Logger.getAPILogger(D2JmsProperties.class.getName());
	public static final String D2_JMS_FILE = "D2-JMS.properties";
	public static final String FORCE_LINK_AFTER_SECURITY = "forceLinkAfterSecurity";
	public static final String LIFECYCLE_CONFIG_FROM_AUTO_ACTIVITY = "UseAutoActivityLifecycleConfig";
	public static final String PROHIBITED_METHODS = "prohibitedMethods";

	private static D2JmsProperties s_instance;

	private final Properties m_properties = new Properties();

	protected D2JmsProperties()
	{
		// If the resource is absent the stream is null and load throws, which is caught, so the
		// properties stay empty and every lookup returns its default.
		InputStream stream = null;
		try
		{
			ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
			stream = parentClassLoader.getResourceAsStream(D2_JMS_FILE);
			m_properties.load(stream);
			LOG.debug("Read properties from {}", D2_JMS_FILE);
		}
		catch (Exception e)
		{
			LOG.debug("No {} found", D2_JMS_FILE);
		}
		finally
		{
			if (stream != null)
				IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Loads the file on the first call; later calls return the same instance.
	 */
	public static D2JmsProperties getInstance()
	{
		if (s_instance == null)
			s_instance = new D2JmsProperties();
		return s_instance;
	}

	public String getProperty(String key, String defaultValue)
	{
		return m_properties.getProperty(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		boolean result;
		try
		{
			// Boolean.parseBoolean is true only for "true" in any case, so a present value such as
			// "yes" gives false, not the default.
			String value = m_properties.getProperty(key, Boolean.toString(defaultValue));
			result = Boolean.parseBoolean(value);
		}
		catch (Exception e) 
		{ 
			result = defaultValue; 
		}
		return result;
	}

	public boolean isMethodAllowed(Class<?> methodClass)
	{
		// Compares the class's base name from ClassUtil with the prohibitedMethods list: with
		// prohibitedMethods=A,B, a class whose base name is B is refused.
		String methodName = ClassUtil.getBaseClassName(methodClass);
		String strList = getProperty(PROHIBITED_METHODS, null);
		List<String> methodNames = StringUtil.split(strList, ',');
		return !methodNames.contains(methodName);
	}

}
