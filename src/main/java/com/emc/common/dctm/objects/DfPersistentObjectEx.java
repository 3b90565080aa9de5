/*
 * Builds a new, unsaved object of this object's type in the given session and copies the values
 * into it one attribute at a time. It skips attributes whose names start with r_ or i_, names in
 * skipAttributes, and names the new object does not have.
 */
package com.emc.common.dctm.objects;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

import java.util.List;

public class DfPersistentObjectEx extends DfSysObject implements IDfPersistentObjectEx {

    @Override
    public IDfPersistentObject copyAsNew(IDfSession session, List<String> skipAttributes) throws DfException {
        IDfPersistentObject result = session.newObject(getTypeName());
        for (int i = 0; i < getAttrCount(); i++) {
            String name = getAttr(i).getName();
            // A null skip list skips nothing. The hasAttr test leaves out names the new type
            // lacks.
            if (name.startsWith("r_") || name.startsWith("i_") || (skipAttributes != null && skipAttributes.contains(name)) || !result.hasAttr(name)) continue;
            if (isAttrRepeating(name)) {
                // Clearing first drops any values the new object starts with, so the copy holds
                // exactly the source values, in the same order.
                result.removeAll(name);
                for (int j = 0; j < getValueCount(name); j++) result.appendValue(name, getRepeatingValue(name, j));
            } else {
                result.setValue(name, getValue(name));
            }
        }
        return result;
    }
}
