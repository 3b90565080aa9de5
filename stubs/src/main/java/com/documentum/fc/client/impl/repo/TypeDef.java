/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A type: table <name>_s for its own single attributes, <name>_r for its own repeating ones. */
public final class TypeDef {
    private final String name;
    private final String superName;
    private final TypeRegistry registry;
    final List<AttrDef> own = new ArrayList<AttrDef>();

    TypeDef(TypeRegistry registry, String name, String superName) {
        this.registry = registry;
        this.name = name.toLowerCase();
        this.superName = superName == null ? null : superName.toLowerCase();
    }

    public String name() { return name; }
    public String superName() { return superName; }
    public TypeDef superType() { return superName == null ? null : registry.get(superName); }
    public List<AttrDef> ownAttrs() { return Collections.unmodifiableList(own); }

    public List<AttrDef> allAttrs() {
        List<AttrDef> result = new ArrayList<AttrDef>();
        TypeDef s = superType();
        if (s != null) result.addAll(s.allAttrs());
        result.addAll(own);
        return result;
    }

    public AttrDef attr(String attrName) {
        String n = attrName.toLowerCase();
        for (TypeDef t = this; t != null; t = t.superType())
            for (AttrDef a : t.own)
                if (a.name.equals(n)) return a;
        return null;
    }

    public boolean isSubtypeOf(String typeName) {
        for (TypeDef t = this; t != null; t = t.superType())
            if (t.name.equalsIgnoreCase(typeName)) return true;
        return false;
    }

    /** This type and its supertypes, root first. */
    public List<TypeDef> chain() {
        List<TypeDef> result = new ArrayList<TypeDef>();
        for (TypeDef t = this; t != null; t = t.superType()) result.add(0, t);
        return result;
    }

    public String toString() { return name; }
}
