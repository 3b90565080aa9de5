/*
 * Identifies a cached object id by repository name, object type and object name. Equality and
 * hashing compare the three values as text, so a key rebuilt from the same values finds the same
 * cache entry.
 */
package com.emc.common.java.cache;

import java.io.Serializable;

/**
 * Key of the object ids cache: an object of a type with a name in a repository.
 */
public final class ObjectIdsCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_docbaseName;
    private final String m_objectType;
    private final String m_objectName;

    public ObjectIdsCacheKey(final String docbaseName, final String objectType, final String objectName) {
        m_docbaseName = docbaseName;
        m_objectType = objectType;
        m_objectName = objectName;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ObjectIdsCacheKey)) {
            return false;
        }
        final ObjectIdsCacheKey key = (ObjectIdsCacheKey) other;
        // String.valueOf turns a null field into the text "null", so a null field never throws
        // here and matches another null field.
        return String.valueOf(m_docbaseName).equals(String.valueOf(key.m_docbaseName))
            && String.valueOf(m_objectType).equals(String.valueOf(key.m_objectType))
            && String.valueOf(m_objectName).equals(String.valueOf(key.m_objectName));
    }

    @Override
    public int hashCode() {
        // Keys that are equal also have equal texts, so this hash agrees with equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return m_docbaseName + '/' + m_objectType + '/' + m_objectName;
    }
}
