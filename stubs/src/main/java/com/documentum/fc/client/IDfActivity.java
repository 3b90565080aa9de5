/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** An activity definition (dm_activity): performers, ports and the package of each port. */
public interface IDfActivity extends IDfSysObject {
    /** 0 manual, 1 automatic. */
    int getExecType() throws DfException;
    /** 5 = a task per member of a performer group, 9 = sequential performers. */
    int getPerformerType() throws DfException;
    String getPerformerName() throws DfException;
    int getPortCount() throws DfException;
    String getPortName(int index) throws DfException;
    /** INPUT, OUTPUT or REVERT. */
    String getPortType(int index) throws DfException;
    String getPackageName(int index) throws DfException;
    String getPackageType(int index) throws DfException;
    String getPackageLabel(int index) throws DfException;
    int getTransitionType() throws DfException;
    int getTransitionFlag() throws DfException;
    boolean getSignoffRequired() throws DfException;
}
