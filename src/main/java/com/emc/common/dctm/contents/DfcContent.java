/*
 * Fetches a sys object's content to a file by trying DfcContent65 first and falling back to the
 * object's own getFileEx2 call.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

public final class DfcContent implements ID2Content {

    @Override
    public String getFileEx2(final IDfSysObject sysObject, final String fileName, final String formatName, final int pageNumber, final String pageModifier, final boolean other) throws DfException {

        String result = null;
        try {
            result = new DfcContent65().getFileEx2(sysObject, fileName, formatName, pageNumber, pageModifier, other);
        } catch (final Throwable e) {
            result = sysObject.getFileEx2(fileName, formatName, pageNumber, pageModifier, other);
        }
        return result;
    }
}
