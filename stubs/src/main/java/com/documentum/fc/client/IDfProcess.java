/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** A workflow template (dm_process): activities and the links between their ports. */
public interface IDfProcess extends IDfSysObject {
    int getActivityCount() throws DfException;
    String getActivityName(int index) throws DfException;
    IDfId getActivityDefId(int index) throws DfException;
    /** 0 step, 1 start, 2 end. */
    int getActivityType(int index) throws DfException;
    int getProcessLinkCount() throws DfException;
    String getLinkSrcActivity(int index) throws DfException;
    String getLinkDestActivity(int index) throws DfException;
    String getLinkDestPort(int index) throws DfException;
}
