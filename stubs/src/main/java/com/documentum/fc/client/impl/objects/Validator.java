/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.DfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfValidator;
import com.documentum.fc.client.IDfValueAssistance;
import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

/**
 * Checks values against the type definition (string lengths). The stand-in keeps no data
 * dictionary, so no attribute has value assistance.
 */
public class Validator implements IDfValidator {
    private final IDfSession session;
    private final String typeName;
    private final IDfTypedObject object;

    /** The validator of an object (IDfSysObject.getValidator). */
    public Validator(IDfSysObject object) {
        this.session = object.getSession();
        this.typeName = null;
        this.object = object;
    }

    /** The validator of a type (IDfType.getTypeValidator): values are given to validateAll. */
    public Validator(DfType type) throws DfException {
        this.session = type.getSession();
        this.typeName = type.getName();
        this.object = null;
    }

    public void validateAll(IDfTypedObject values, boolean stopAtFirstError) throws DfException {
        IDfTypedObject o = values != null ? values : object;
        if (o == null) return;
        TypeDef t = Store.session(session).repository().types().get(typeName != null ? typeName : o.getString("r_object_type"));
        if (t == null) return;
        StringBuilder errors = new StringBuilder();
        for (AttrDef a : t.allAttrs()) {
            // Only the declared length of string attributes is checked. DFC's validator also
            // applies the data dictionary's check constraints, which this stub never evaluates.
            if (a.dataType != IDfAttr.DM_STRING || a.length <= 0 || !o.hasAttr(a.name)) continue;
            for (int i = 0; i < o.getValueCount(a.name); i++) {
                String v = a.repeating ? o.getRepeatingString(a.name, i) : o.getString(a.name);
                if (v.length() <= a.length) continue;
                errors.append(errors.length() > 0 ? "\n" : "").append("The value of ")
                        .append(a.name).append(" is longer than ").append(a.length).append(" characters.");
                if (stopAtFirstError) throw DfException.of("DM_VEL_INVALID_LENGTH", errors.toString());
            }
        }
        if (errors.length() > 0) throw DfException.of("DM_VEL_INVALID_LENGTH", errors.toString());
    }

    public boolean hasValueAssistance(String attrName) {
        return false;
    }

    public IDfValueAssistance getValueAssistance(String attrName, IDfTypedObject dependentValues) {
        return () -> false;
    }
}
