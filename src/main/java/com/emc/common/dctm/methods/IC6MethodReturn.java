package com.emc.common.dctm.methods;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;

/**
 * The object (type c6_method_return) where a method launched on the server leaves its results.
 */
public interface IC6MethodReturn extends IDfPersistentObjectEx {
    void addParameter(String name, Object value) throws DfException;
}
