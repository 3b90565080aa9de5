/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** Rows of a query result (a snapshot); next() moves to the next row. */
public interface IDfCollection extends IDfTypedObject {
    boolean next() throws DfException;
    void close() throws DfException;
    IDfTypedObject getTypedObject() throws DfException;
}
