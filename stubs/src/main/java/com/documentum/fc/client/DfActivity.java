/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** dm_activity: performers, ports (r_port_name/r_port_type) and the package of each port. */
public class DfActivity extends DfSysObject implements IDfActivity {
    public int getExecType() throws DfException { return getInt("exec_type"); }
    public int getPerformerType() throws DfException { return getInt("performer_type"); }
    public String getPerformerName() throws DfException {
        return getValueCount("performer_name") == 0 ? "" : getRepeatingString("performer_name", 0);
    }
    public int getPortCount() throws DfException { return getValueCount("r_port_name"); }
    public String getPortName(int index) throws DfException { return getRepeatingString("r_port_name", index); }
    public String getPortType(int index) throws DfException { return getRepeatingString("r_port_type", index); }
    public String getPackageName(int index) throws DfException { return value("r_package_name", index); }
    public String getPackageType(int index) throws DfException { return value("r_package_type", index); }
    public String getPackageLabel(int index) throws DfException { return value("r_package_label", index); }
    public int getTransitionType() throws DfException { return getInt("transition_type"); }
    public int getTransitionFlag() throws DfException { return getInt("transition_flag"); }
    public boolean getSignoffRequired() throws DfException { return getBoolean("signoff_required"); }

    private String value(String attr, int index) throws DfException {
        return index < getValueCount(attr) ? getRepeatingString(attr, index) : "";
    }
}
