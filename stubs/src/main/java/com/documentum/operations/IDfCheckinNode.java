/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfProperties;

public interface IDfCheckinNode {
    void enableOLELinksProcessing(boolean enable);
    void setXMLApplicationName(String name);
    void setVersionLabels(String labels);
    void setFilePath(String path);
    void setFormat(String format);
    void setKeepLocalFile(boolean keepLocalFile);
    void setCheckinVersion(int version);
    /** Attribute values set on the object at checkin. */
    IDfProperties getPersistentProperties();
    /** The id of the version made by the checkin. */
    IDfId getNewObjectId() throws DfException;
}
