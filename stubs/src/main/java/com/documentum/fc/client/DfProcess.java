/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** dm_process: r_act_name/r_act_def_id/r_act_type per activity, r_link_* per link. */
public class DfProcess extends DfSysObject implements IDfProcess {
    public int getActivityCount() throws DfException { return getValueCount("r_act_name"); }
    public String getActivityName(int index) throws DfException { return getRepeatingString("r_act_name", index); }
    public IDfId getActivityDefId(int index) throws DfException { return getRepeatingId("r_act_def_id", index); }
    public int getActivityType(int index) throws DfException { return getRepeatingInt("r_act_type", index); }
    public int getProcessLinkCount() throws DfException { return getValueCount("r_link_name"); }
    public String getLinkSrcActivity(int index) throws DfException { return getRepeatingString("r_link_src_act", index); }
    public String getLinkDestActivity(int index) throws DfException { return getRepeatingString("r_link_dest_act", index); }
    public String getLinkDestPort(int index) throws DfException { return getRepeatingString("r_link_dest_port", index); }
}
