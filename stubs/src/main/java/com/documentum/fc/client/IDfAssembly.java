/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfAssembly extends IDfPersistentObject {
    IDfId getBookId() throws DfException;
    void setBookId(IDfId id) throws DfException;
    IDfId getParentId() throws DfException;
    void setParentId(IDfId id) throws DfException;
    IDfId getComponentId() throws DfException;
    void setComponentId(IDfId id) throws DfException;
    void setComponentChronicleId(IDfId id) throws DfException;
    int getDepth() throws DfException;
    void setDepth(int depth) throws DfException;
    double getOrderNumber() throws DfException;
    void setOrderNumber(double orderNo) throws DfException;
}
