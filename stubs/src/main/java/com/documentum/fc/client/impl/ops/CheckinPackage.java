/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.acs.IDfAcsContentRequest;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentMoverResultProcessor;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.operations.contentpackage.IDfCheckinPackage;
import com.documentum.operations.contentpackage.IDfCheckinPackageItem;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Items to check in, whose content a content mover brings; with no transfer server the mover moves it locally. */
public class CheckinPackage implements IDfCheckinPackage {
    private final List<CheckinPackageItem> items = new ArrayList<CheckinPackageItem>();
    private IContentMover contentMover;
    private IDfAcsTransferPreferences preferences;

    public IDfCheckinPackageItem add(IDfId objectId) {
        CheckinPackageItem item = new CheckinPackageItem(objectId);
        items.add(item);
        return item;
    }

    List<CheckinPackageItem> items() { return items; }
    public int getItemCount() { return items.size(); }
    public IDfEnumeration getItems() { return new ListEnumeration(items); }
    public boolean useTransaction() { return false; }
    public IDfAcsTransferPreferences getAcsTransferPreferences() { return preferences; }
    public void setAcsTransferPreferences(IDfAcsTransferPreferences preferences) { this.preferences = preferences; }
    public void setContentMover(IContentMover contentMover) { this.contentMover = contentMover; }

    /** The local file of an item's content: the mover's local result, else the client file when it is here. */
    String contentFile(CheckinPackageItem item) throws DfException {
        if (item.getFile() == null || item.getFile().getClientFile() == null) return null;
        final String[] path = { item.getFile().getClientFile().getFilePath() };
        if (contentMover != null) {
            // The mover is given an empty list of content requests, and only a local result is
            // accepted, so content stored or parked on a transfer server makes the checkin fail
            // here, unlike DFC, which can check such content in.
            IContentMover.Result result = contentMover.transfer(() -> new IDfAcsContentRequest[0]);
            result.process(new IContentMoverResultProcessor() {
                public void process(IContentMover.LocalResult r) { path[0] = r.getFilePath(); }
                public void process(IContentMover.SavedResult r) throws DfException {
                    throw new DfException("Content stored by a transfer server cannot be checked in here.");
                }
                public void process(IContentMover.ParkedResult r) throws DfException {
                    throw new DfException("Content parked on a transfer server cannot be checked in here.");
                }
            });
        }
        if (path[0] == null || !new File(path[0]).isFile())
            throw new DfException("The content file " + path[0] + " is not on this machine.");
        return path[0];
    }
}
