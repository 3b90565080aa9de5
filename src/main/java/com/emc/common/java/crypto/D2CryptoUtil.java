package com.emc.common.java.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of values kept in the repository, passed in URLs, or handed to a client for one
 * request, all with AES and the installation pass phrase (D2LockboxProperties).
 */
public final class D2CryptoUtil {

    private D2CryptoUtil() {
    }

    /**
     * Encrypts a value to be stored, e.g. a mail server password. Null gives null.
     */
    public static String encryptPersistentValue(final String value) {
        if (value == null) {
            return null;
        }
        return D2Crypto.getAESInstance().encrypt(value, passphrase());
    }

    /**
     * Decrypts a value of encryptPersistentValue. A value that was stored before it was
     * encrypted is returned as it is.
     */
    public static String decryptPersistentValue(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return D2Crypto.getAESInstance().decrypt(value, passphrase());
        } catch (final IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Encrypts a value for a URL parameter: URL-safe Base64 without padding.
     */
    public static String encryptUrlParameter(final String value) {
        final byte[] data = Base64.getDecoder().decode(D2Crypto.getAESInstance().encrypt(value, passphrase()));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Encrypts a value handed out for one request and signs it: the URL parameter form of the
     * encrypted value, a '.', and the URL-safe Base64 HMAC-SHA256 of that form.
     */
    public static String encryptSignTransientValue(final String value) {
        final String token = encryptUrlParameter(value);
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passphrase().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return token + '.' + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String passphrase() {
        return D2LockboxProperties.getInstance().getD2MethodPassphrase();
    }
}
