package com.emc.common.java.javamail;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * SSL settings for mail connections.
 */
public final class MailSSLUtil {

    private MailSSLUtil() {
    }

    /**
     * Keeps those of the space or comma separated protocols (e.g. "TLSv1.2 TLSv1.3") that this
     * JRE supports, in the given order and separated by spaces; "" when none is. The protocol
     * family names "TLS" and "SSL" stand for every supported version of that family.
     */
    public static String addSSLProviders(final String protocols) {
        final List<String> supported;
        try {
            supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
        } catch (final NoSuchAlgorithmException e) {
            return "";
        }
        final List<String> result = new ArrayList<String>();
        for (final String protocol : protocols == null ? new String[0] : protocols.trim().split("[\\s,]+")) {
            if (protocol.equals("TLS") || protocol.equals("SSL")) {
                for (final String name : supported) {
                    if (name.startsWith(protocol) && !result.contains(name)) {
                        result.add(name);
                    }
                }
            } else if (supported.contains(protocol) && !result.contains(protocol)) {
                result.add(protocol);
            }
        }
        return String.join(" ", result);
    }
}
