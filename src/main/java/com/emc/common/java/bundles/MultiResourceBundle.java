package com.emc.common.java.bundles;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A resource bundle merged from every properties file of the same name on the class path (each
 * jar or folder may add keys). The name "strings.config.X" reads strings/config/X.properties,
 * then X_fr.properties and X_fr_FR.properties for the locale; more specific files override.
 * Files are read as UTF-8. A bundle with no file, and a missing key in getString(key), throw
 * MissingResourceException.
 */
public final class MultiResourceBundle {

    private final String m_baseName;
    private final Properties m_values = new Properties();

    private MultiResourceBundle(final String baseName) {
        m_baseName = baseName;
    }

    public static MultiResourceBundle getBundle(final String baseName) {
        return getBundle(baseName, null, null);
    }

    public static MultiResourceBundle getBundle(final String baseName, final Locale locale) {
        return getBundle(baseName, locale, null);
    }

    public static MultiResourceBundle getBundle(final String baseName, final Locale locale, final ClassLoader classLoader) {
        ClassLoader loader = classLoader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = MultiResourceBundle.class.getClassLoader();
        }
        final MultiResourceBundle result = new MultiResourceBundle(baseName);
        final String path = baseName.replace('.', '/');
        final List<String> names = new ArrayList<String>();
        names.add(path);
        if (locale != null && locale.getLanguage().length() > 0) {
            names.add(path + '_' + locale.getLanguage());
            if (locale.getCountry().length() > 0) {
                names.add(path + '_' + locale.getLanguage() + '_' + locale.getCountry());
            }
        }
        boolean found = false;
        for (final String name : names) {
            found |= result.load(loader, name + ".properties");
        }
        if (!found) {
            throw new MissingResourceException("Can't find bundle for base name " + baseName, baseName, "");
        }
        return result;
    }

    private boolean load(final ClassLoader loader, final String resource) {
        try {
            final List<URL> urls = Collections.list(loader.getResources(resource));
            // Class path order: the first entry wins, so it is loaded last.
            Collections.reverse(urls);
            for (final URL url : urls) {
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    m_values.load(reader);
                }
            }
            return !urls.isEmpty();
        } catch (final IOException e) {
            throw new MissingResourceException("Cannot read " + resource + ": " + e.getMessage(), m_baseName, "");
        }
    }

    /**
     * Adds the keys of the other bundle, replacing values of the same keys.
     */
    public void addBundle(final MultiResourceBundle bundle) {
        m_values.putAll(bundle.m_values);
    }

    public String getString(final String key) {
        final String result = m_values.getProperty(key);
        if (result == null) {
            throw new MissingResourceException("Can't find resource for bundle " + m_baseName + ", key " + key, m_baseName, key);
        }
        return result;
    }

    public String getString(final String key, final String defaultValue) {
        return m_values.getProperty(key, defaultValue);
    }

    /** The keys in alphabetical order. */
    public Enumeration<String> keys() {
        return Collections.enumeration(new TreeSet<String>(m_values.stringPropertyNames()));
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        return m_values.entrySet();
    }
}
