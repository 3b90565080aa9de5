/*
 * Fills the "$value(r_object_type)" and "$value(object_name)" placeholders of the bundle text with
 * the type and name. The text is in the session's locale, or the JVM default when the session
 * gives none.
 */
package com.emc.common.dctm.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Map;

public class C6ObjectNotFoundByNameException extends C6Exception {
    private static final long serialVersionUID = 1L;

    public C6ObjectNotFoundByNameException(IDfSession session, String objectType, String objectName) throws DfException {
        Map<String, Object> params = new HashMap<>();
        params.put("r_object_type", objectType);
        params.put("object_name", objectName);
        initException(DfSessionUtil.getLocale(session), params);
    }
}
