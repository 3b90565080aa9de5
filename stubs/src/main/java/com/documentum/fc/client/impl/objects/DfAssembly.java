/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.IDfAssembly;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** dm_assembly: one row of an assembled virtual document; book_id is the object the assembly belongs to. */
public class DfAssembly extends DfPersistentObject implements IDfAssembly {
    public IDfId getBookId() throws DfException { return getId("book_id"); }
    public void setBookId(IDfId id) throws DfException { setId("book_id", id); }
    public IDfId getParentId() throws DfException { return getId("parent_id"); }
    public void setParentId(IDfId id) throws DfException { setId("parent_id", id); }
    public IDfId getComponentId() throws DfException { return getId("component_id"); }
    public void setComponentId(IDfId id) throws DfException { setId("component_id", id); }
    public void setComponentChronicleId(IDfId id) throws DfException { setId("component_chron_id", id); }
    public int getDepth() throws DfException { return getInt("depth_no"); }
    public void setDepth(int depth) throws DfException { setInt("depth_no", depth); }
    public double getOrderNumber() throws DfException { return getDouble("order_no"); }
    public void setOrderNumber(double orderNo) throws DfException { setDouble("order_no", orderNo); }
}
