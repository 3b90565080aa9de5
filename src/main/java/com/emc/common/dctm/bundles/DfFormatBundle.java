/*
 * Reads the name and description of every dm_format once, when the bundle is built; formats with
 * an empty description get no entry, so getLabel returns the caller's default for them.
 */
package com.emc.common.dctm.bundles;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

/**
 * Format labels: the description of each dm_format.
 */
public class DfFormatBundle extends DfBundle {

    private DfFormatBundle(IDfSession session) throws DfException {
        super(session);
        load(session, "select name, description from dm_format");
    }

    public static IDfBundle getBundle(IDfSession session) throws DfException {
        return new DfFormatBundle(session);
    }
}
