/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfVersionTreeLabels;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

/** The version labels of a version tree (for IDfSession.getVersionTreeLabels(id)). */
public class VersionTreeLabels implements IDfVersionTreeLabels {
    private final IDfSession session;
    private final String chronicleId;

    public VersionTreeLabels(IDfSession session, IDfId objectId) throws DfException {
        this.session = session;
        String c = Store.first(session, "select i_chronicle_id from dm_sysobject_s where r_object_id = ?", objectId.getId());
        this.chronicleId = c == null ? objectId.getId() : c;
    }

    public IDfId getObjectIdFromVersionLabel(String versionLabel) throws DfException {
        String id = VirtualDocument.version(session, new DfId(chronicleId), versionLabel);
        return id == null ? DfId.DF_NULLID : new DfId(id);
    }
}
