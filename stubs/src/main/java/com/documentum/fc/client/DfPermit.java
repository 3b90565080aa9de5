/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

/** One ACL entry: type 0 a basic permit (1..7 or its name), 1 extended permits, 2 an application permit. */
public class DfPermit implements IDfPermit {
    private String accessorName = "";
    private int permitType;
    private String permitValue = "";

    public String getAccessorName() { return accessorName; }
    public void setAccessorName(String name) { accessorName = name == null ? "" : name; }
    public int getPermitType() { return permitType; }
    public void setPermitType(int type) { permitType = type; }
    public String getPermitValueString() { return permitValue; }
    public void setPermitValue(String value) { permitValue = value == null ? "" : value; }

    public int getPermitValueInt() {
        return permitType == 1 ? DfACL.xpermitBits(permitValue) : DfACL.permitValue(permitValue);
    }
}
