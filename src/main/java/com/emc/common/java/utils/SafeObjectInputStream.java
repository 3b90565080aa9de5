/*
 * Checks the class name of each stream descriptor against the allowed collection before the normal
 * class resolution runs.
 */
package com.emc.common.java.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;

/**
 * An ObjectInputStream that only deserializes the listed classes (plus arrays of them and
 * primitive types); any other class is refused with InvalidClassException.
 */
public class SafeObjectInputStream extends ObjectInputStream {

    private final Collection<String> m_allowedClassNames;

    public SafeObjectInputStream(final InputStream in, final Collection<String> allowedClassNames) throws IOException {
        super(in);
        m_allowedClassNames = allowedClassNames;
    }

    @Override
    protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // Array descriptors look like "[[Lcom.x.Y;": every bracket is stripped, and then the L and
        // ; around the element class.
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        // The element of a primitive array is one letter, such as "I" for int[], so it passes
        // without being listed.
        if (name.length() > 1 && !m_allowedClassNames.contains(name)) {
            throw new InvalidClassException(desc.getName(), "Class not allowed for deserialization");
        }
        return super.resolveClass(desc);
    }
}
