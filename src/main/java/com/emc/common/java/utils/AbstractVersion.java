package com.emc.common.java.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version information of a product, read from "<class name>.properties" beside the subclass
 * (keys product.name, project.version, build.number). Without them the product name is the simple
 * class name, the version "0.0" and the build number -1.
 */
public abstract class AbstractVersion {

    private final Properties m_props = new Properties();

    protected AbstractVersion() {
        try (InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + ".properties")) {
            if (in != null) {
                m_props.load(in);
            }
        } catch (final IOException e) {
            // keep the defaults
        }
    }

    public String getProductName() {
        return m_props.getProperty("product.name", getClass().getSimpleName());
    }

    public String getVersion() {
        return m_props.getProperty("project.version", "0.0");
    }

    /**
     * The build number, or -1 when it is not known.
     */
    public int getBuildNumber() {
        try {
            return Integer.parseInt(m_props.getProperty("build.number", "-1").trim());
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /**
     * e.g. "D2ApiVersion 1.0 (build 12)", or "D2ApiVersion 1.0" without a build number.
     */
    public String getFullVersion() {
        return getProductName() + " " + getVersion() + (getBuildNumber() == -1 ? "" : " (build " + getBuildNumber() + ")");
    }

    @Override
    public String toString() {
        return getFullVersion();
    }
}
