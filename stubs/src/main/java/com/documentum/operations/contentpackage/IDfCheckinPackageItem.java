/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

import com.documentum.fc.common.IDfList;

public interface IDfCheckinPackageItem extends IDfInboundPackageItem {
    void setXMLApplicationName(String name);
    void setFile(IDfClientServerFile file);
    void setFormat(String format);
    void setAttrValue(String attrName, IDfDataValue value);
    /** Replaces all values of a repeating attribute (IDfDataValue elements). */
    void replaceRepeatingAttrValues(String attrName, IDfList values);
}
