package com.emc.common.java.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Secrets of the installation, read once from d2-lockbox.properties on the class path.
 * Key d2method.passphrase: the pass phrase that encrypts values handed out by methods (such as
 * admin tickets); D2Crypto.DEFAULT_CRYPT_KEY when the file or key is absent.
 */
public final class D2LockboxProperties {

    private static final String FILE_NAME = "d2-lockbox.properties";
    private static final String D2METHOD_PASSPHRASE = "d2method.passphrase";
    private static D2LockboxProperties s_instance;

    private final Properties m_properties = new Properties();

    private D2LockboxProperties() {
        try (InputStream in = D2LockboxProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in != null) {
                m_properties.load(in);
            }
        } catch (final IOException e) {
            // keep the defaults
        }
    }

    public static synchronized D2LockboxProperties getInstance() {
        if (s_instance == null) {
            s_instance = new D2LockboxProperties();
        }
        return s_instance;
    }

    public String getD2MethodPassphrase() {
        return m_properties.getProperty(D2METHOD_PASSPHRASE, D2Crypto.DEFAULT_CRYPT_KEY);
    }
}
