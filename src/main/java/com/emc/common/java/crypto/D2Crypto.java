package com.emc.common.java.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of texts with a pass phrase, AES or DES in CBC mode. The key is the start
 * of the SHA-256 digest of the pass phrase; each result is Base64 of a random IV followed by the
 * cipher text, so the same text encrypts differently every time.
 */
public final class D2Crypto {

    /** The pass phrase used when the caller has none of its own. */
    public static final String DEFAULT_CRYPT_KEY = "d2-default-crypt-key";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String m_algorithm;
    private final int m_keyLength;
    private final int m_blockLength;

    private D2Crypto(final String algorithm, final int keyLength, final int blockLength) {
        m_algorithm = algorithm;
        m_keyLength = keyLength;
        m_blockLength = blockLength;
    }

    /**
     * "AES" or "DES", in any case.
     */
    public static D2Crypto getCryptoInstance(final String algorithm) {
        if ("AES".equalsIgnoreCase(algorithm)) {
            return getAESInstance();
        }
        if ("DES".equalsIgnoreCase(algorithm)) {
            return new D2Crypto("DES", 8, 8);
        }
        throw new IllegalArgumentException("Unknown encryption algorithm: " + algorithm);
    }

    public static D2Crypto getAESInstance() {
        return new D2Crypto("AES", 16, 16);
    }

    public String encrypt(final String text, final String passphrase) {
        try {
            final byte[] iv = new byte[m_blockLength];
            RANDOM.nextBytes(iv);
            final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passphrase, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            final byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts a result of encrypt; IllegalArgumentException when it is not one for this pass
     * phrase.
     */
    public String decrypt(final String encrypted, final String passphrase) {
        try {
            final byte[] data = Base64.getDecoder().decode(encrypted);
            if (data.length <= m_blockLength) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            final byte[] iv = Arrays.copyOf(data, m_blockLength);
            final byte[] plain = cipher(Cipher.DECRYPT_MODE, passphrase, iv).doFinal(data, m_blockLength, data.length - m_blockLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (final GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt value", e);
        }
    }

    private Cipher cipher(final int mode, final String passphrase, final byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(m_algorithm + "/CBC/PKCS5Padding");
        cipher.init(mode, key(m_algorithm, m_keyLength, passphrase), new IvParameterSpec(iv));
        return cipher;
    }

    static SecretKeySpec key(final String algorithm, final int length, final String passphrase) throws GeneralSecurityException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, length), algorithm);
    }
}
