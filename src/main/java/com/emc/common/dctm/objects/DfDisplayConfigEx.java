package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfList;

/**
 * A tab of the properties of a type (dm_display_config: display_label, attribute_name
 * repeating; see DfTypeUtil.getDisplayConfigIds).
 */
public final class DfDisplayConfigEx {

    private DfDisplayConfigEx() {
    }

    public static String getLabel(IDfPersistentObject displayConfig) throws DfException {
        return displayConfig.getString("display_label");
    }

    /**
     * The attribute names of the tab, in order; a name starting with "+" is a secondary one.
     */
    public static IDfList getAttributeList(IDfPersistentObject displayConfig) throws DfException {
        IDfList result = new DfList();
        for (int i = 0; i < displayConfig.getValueCount("attribute_name"); i++) {
            result.appendString(displayConfig.getRepeatingString("attribute_name", i));
        }
        return result;
    }
}
