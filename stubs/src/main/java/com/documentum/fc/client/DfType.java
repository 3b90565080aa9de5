/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import java.util.List;

/** A dm_type object; its attribute members describe the type (inherited attributes first). */
public class DfType extends DfPersistentObject implements IDfType {
    public DfType() {}

    private TypeDef def() throws DfException {
        TypeDef t = boundSession().repository().types().get(getString("name"));
        if (t == null) throw DfException.of("DM_API_E_BADTYPE", "Unknown type " + getString("name") + ".");
        return t;
    }

    private List<AttrDef> attrs() throws DfException { return def().allAttrs(); }

    public String getName() throws DfException { return getString("name"); }
    public String getSuperName() throws DfException { return getString("super_name"); }
    /**
     * Counts the type's attribute definitions, not this dm_type object's own attributes, which the
     * library's getAttrCount would count.
     */
    public int getAttrCount() throws DfException { return attrs().size(); }
    public int getTypeAttrCount() throws DfException { return attrs().size(); }

    public IDfAttr getTypeAttr(int index) throws DfException {
        AttrDef a = attrs().get(index);
        return new DfAttr(a.name, a.dataType, a.repeating, a.length);
    }

    public int findTypeAttrIndex(String name) throws DfException {
        List<AttrDef> l = attrs();
        for (int i = 0; i < l.size(); i++) if (l.get(i).name.equalsIgnoreCase(name)) return i;
        return -1;
    }

    public int getTypeAttrDataType(String name) throws DfException {
        AttrDef a = def().attr(name);
        return a == null ? DF_UNDEFINED : a.dataType;
    }

    public int getTypeAttrDataTypeAt(int index) throws DfException { return attrs().get(index).dataType; }
    public int getTypeAttrLengthAt(int index) throws DfException { return attrs().get(index).length; }

    public int getTypeAttrLength(String name) throws DfException {
        AttrDef a = def().attr(name);
        return a == null ? 0 : a.length;
    }

    public boolean isTypeAttrRepeating(String name) throws DfException {
        AttrDef a = def().attr(name);
        return a != null && a.repeating;
    }

    /**
     * Both arguments are ignored here, unlike the library, which picks the validator for the given
     * lifecycle policy and state.
     */
    public IDfValidator getTypeValidator(String policyId, String stateName) throws DfException {
        return (IDfValidator) Session.delegate("com.documentum.fc.client.impl.objects.Validator", this);
    }
}
