package com.emc.common.java.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 checksums as 32 lower-case hexadecimal digits.
 */
public final class Checksum {

    private Checksum() {
    }

    /** Of the UTF-8 bytes of the text. */
    public static String getMD5(final String text) throws NoSuchAlgorithmException {
        final MessageDigest digest = md5();
        return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Of the rest of the stream, which is read to its end but not closed. */
    public static String getMD5(final InputStream in) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = md5();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest md5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }
}
