/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

/** One attribute value of a package item. */
public interface IDfDataValue {
    Object getValue();
}
