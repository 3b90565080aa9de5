/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfEnumeration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** An IDfEnumeration over a snapshot of elements. */
public class ListEnumeration implements IDfEnumeration {
    private final Iterator<?> it;
    public ListEnumeration(Collection<?> elements) { it = new ArrayList<Object>(elements).iterator(); }
    public boolean hasMoreElements() { return it.hasNext(); }
    public Object nextElement() { return it.next(); }
}
