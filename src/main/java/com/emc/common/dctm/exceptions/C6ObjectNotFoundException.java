/*
 * Fills the "$value(r_object_id)" placeholder of the bundle text with the id string, or with an
 * empty string when the id is null. The text is in the session's locale, or the JVM default.
 */
package com.emc.common.dctm.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.Map;

public class C6ObjectNotFoundException extends C6Exception {
    private static final long serialVersionUID = 1L;

    public C6ObjectNotFoundException(IDfSession session, IDfId objectId) throws DfException {
        Map<String, Object> params = new HashMap<>();
        params.put("r_object_id", objectId == null ? "" : objectId.getId());
        initException(DfSessionUtil.getLocale(session), params);
    }
}
