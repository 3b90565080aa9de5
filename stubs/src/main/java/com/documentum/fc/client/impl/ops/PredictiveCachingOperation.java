/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;
import com.documentum.operations.IDfPredictiveCachingNode;
import com.documentum.operations.IDfPredictiveCachingOperation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Caches live on branch transfer servers; the stand-in runs none, so each named location is reported as not served. */
public class PredictiveCachingOperation extends Operation implements IDfPredictiveCachingOperation {
    /** What the operations were given, "location object-id format" per node and location, so that a run can be checked. */
    public static final List<String> GIVEN = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> nodes = new ArrayList<String[]>();
    private IDfList networkLocationIds;

    public void setNetworkLocationIds(IDfList networkLocationIds) { this.networkLocationIds = networkLocationIds; }

    public IDfPredictiveCachingNode add(IDfSysObject sysObject) throws DfException {
        use(sysObject.getSession());
        String[] node = { sysObject.getObjectId().getId(), null };
        nodes.add(node);
        return format -> node[1] = format;
    }

    public boolean execute() throws DfException {
        int n = networkLocationIds == null || nodes.isEmpty() ? 0 : networkLocationIds.getCount();
        for (int i = 0; i < n; i++) {
            for (String[] node : nodes) GIVEN.add(networkLocationIds.getString(i) + " " + node[0] + " " + node[1]);
            error(new DfException("No content transfer server serves the network location " + networkLocationIds.getString(i) + "."));
        }
        return n == 0;
    }
}
