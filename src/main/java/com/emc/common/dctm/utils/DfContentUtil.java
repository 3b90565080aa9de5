package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.StringUtil;

/**
 * Contents (dmr_content) of objects.
 */
public final class DfContentUtil {

    private DfContentUtil() {
    }

    /**
     * The content of the object in the format at the page (with the page modifier when one is
     * given), or the null id.
     */
    public static IDfId getContentId(IDfSession session, IDfId objectId, String format, int page, String pageModifier) throws DfException {
        String qualification = "dmr_content where any parent_id = '" + objectId.getId() + "' and full_format = '" + StringUtil.escapeQuote(format) + "' and page = " + page;
        if (pageModifier != null) qualification += " and page_modifier = '" + StringUtil.escapeQuote(pageModifier) + "'";
        return session.getIdByQualification(qualification);
    }
}
