package com.emc.common.dctm.queries;

import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.common.DfException;

/**
 * The rows of a query, read one after the other, with the values and their display labels.
 */
public interface ID2Collection {
    boolean next();

    IDfResultEntry getResultEntry();

    Object getValue(String attrName) throws DfException;

    int getInt(String attrName) throws DfException;

    String getString(String attrName) throws DfException;

    String getLabel(String attrName) throws DfException;
}
