package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The repository server.
 */
public final class DfServerUtil {
    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    private DfServerUtil() {
    }

    /**
     * The major and minor number of the server version ("7.3.0000.0214 ..." gives 7.3), 0 when
     * the version does not start with a number.
     */
    public static double getVersion(IDfSession session) throws DfException {
        String version = session.getServerVersion();
        Matcher matcher = VERSION.matcher(version == null ? "" : version);
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : 0;
    }
}
