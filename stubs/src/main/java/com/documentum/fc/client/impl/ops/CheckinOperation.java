/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.DfAcsTransferPreferences;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfCheckinNode;
import com.documentum.operations.IDfCheckinOperation;
import com.documentum.operations.contentpackage.IDfCheckinPackage;
import java.util.ArrayList;
import java.util.List;

/** Checks in through the objects' own setFile/checkin/save. */
public class CheckinOperation extends Operation implements IDfCheckinOperation {
    private final List<CheckinNode> nodes = new ArrayList<CheckinNode>();
    int version = NEXT_MINOR;
    boolean retainLock;
    private IDfAcsTransferPreferences preferences = new DfAcsTransferPreferences();

    public IDfCheckinNode add(IDfSysObject sysObject) throws DfException {
        use(sysObject.getSession());
        CheckinNode node = new CheckinNode(this, sysObject, null);
        nodes.add(node);
        return node;
    }

    public IDfCheckinNode add(IDfCheckinPackage checkinPackage) {
        CheckinNode node = new CheckinNode(this, null, (CheckinPackage) checkinPackage);
        nodes.add(node);
        return node;
    }

    public void setCheckinVersion(int version) { this.version = version; }
    public void setRetainLock(boolean retainLock) { this.retainLock = retainLock; }
    /**
     * Keeping the local file and disabling client registry updates are both ignored in this stub,
     * while DFC's checkin operation acts on each.
     */
    public void setKeepLocalFile(boolean keepLocalFile) {}
    public void disableRegistryUpdates(boolean disable) {}
    public IDfAcsTransferPreferences getAcsTransferPreferences() { return preferences; }
    public void setAcsTransferPreferences(IDfAcsTransferPreferences preferences) { this.preferences = preferences; }

    public boolean execute() throws DfException { return run(nodes); }
}
