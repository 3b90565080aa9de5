/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

public class DfRelation extends DfPersistentObject implements IDfRelation {
    public String getRelationName() throws DfException { return getString("relation_name"); }
    public IDfId getParentId() throws DfException { return getId("parent_id"); }
    public IDfId getChildId() throws DfException { return getId("child_id"); }
    public String getChildLabel() throws DfException { return getString("child_label"); }
    public void setChildLabel(String label) throws DfException { setString("child_label", label); }
    public String getDescription() throws DfException { return getString("description"); }
    public void setDescription(String description) throws DfException { setString("description", description); }
    public void setOrderNumber(int orderNo) throws DfException { setInt("order_no", orderNo); }
    public void setEffectiveDate(IDfTime date) throws DfException { setTime("effective_date", date); }
}
