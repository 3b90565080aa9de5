/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

/** A type and its attributes (inherited first). */
public interface IDfType {
    int DF_BOOLEAN = 0, DF_INTEGER = 1, DF_STRING = 2, DF_ID = 3, DF_TIME = 4, DF_UNDEFINED = 6;
    String getName() throws DfException;
    String getSuperName() throws DfException;
    int getAttrCount() throws DfException;
    int getTypeAttrCount() throws DfException;
    IDfAttr getTypeAttr(int index) throws DfException;
    int findTypeAttrIndex(String name) throws DfException;
    int getTypeAttrDataType(String name) throws DfException;
    int getTypeAttrDataTypeAt(int index) throws DfException;
    int getTypeAttrLengthAt(int index) throws DfException;
    int getTypeAttrLength(String name) throws DfException;
    boolean isTypeAttrRepeating(String name) throws DfException;
    IDfValidator getTypeValidator(String policyId, String stateName) throws DfException;
}
