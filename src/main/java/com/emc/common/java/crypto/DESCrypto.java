package com.emc.common.java.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Deterministic DES encryption (ECB mode): the same text and key always give the same result,
 * so results can serve as keyed fingerprints that are compared later.
 */
public class DESCrypto {

    /**
     * Base64 of the DES encryption of the UTF-8 text with a key derived from the pass phrase.
     */
    public String encrypt(final String text, final String passphrase) {
        try {
            final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, D2Crypto.key("DES", 8, passphrase));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
