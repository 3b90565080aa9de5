/*
 * Turns a session manager into text through Java serialization, optional gzip and URL-safe base
 * 64. That alphabet uses - and _ in place of + and /.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Objects passed to other applications as text.
 */
public final class DfEncoderDecoderUtil {

    private DfEncoderDecoderUtil() {
    }

    /**
     * The serialized session manager (its identities), gzipped when asked, in URL-safe base 64.
     */
    public static String serializeSessionManagerToString(IDfSessionManager sessionManager, boolean compress) throws DfException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream also closes the gzip stream, which writes its trailer. The
        // bytes are read only after the try block, so the output is complete.
        try (OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes; ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(sessionManager);
        } catch (IOException e) {
            // Any I/O failure, including an object graph that cannot be serialized, is rethrown as
            // a DfException.
            throw new DfException(e);
        }
        return Base64.getUrlEncoder().encodeToString(bytes.toByteArray());
    }
}
