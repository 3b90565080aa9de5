/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

public interface IDfRelation extends IDfPersistentObject {
    String getRelationName() throws DfException;
    IDfId getParentId() throws DfException;
    IDfId getChildId() throws DfException;
    String getChildLabel() throws DfException;
    void setChildLabel(String label) throws DfException;
    String getDescription() throws DfException;
    void setDescription(String description) throws DfException;
    void setOrderNumber(int orderNo) throws DfException;
    void setEffectiveDate(IDfTime date) throws DfException;
}
