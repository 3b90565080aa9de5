/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;

/** One result: attributes with their values. */
public interface IDfResultEntry {
    int getAttrCount();
    IDfAttr getAttr(int index);
    int findAttrIndex(String attrName);
    boolean hasAttr(String attrName);
    boolean isAttrRepeating(String attrName);
    int getValueCount(String attrName);
    IDfValue getValue(String attrName);
    IDfValue getValueAt(int index);
    IDfValue getRepeatingValue(String attrName, int index);
    String getString(String attrName);
    IDfId getId(String attrName);
    String getRepeatingString(String attrName, int index);
    int getRepeatingInt(String attrName, int index);
    boolean getRepeatingBoolean(String attrName, int index);
    double getRepeatingDouble(String attrName, int index);
    IDfId getRepeatingId(String attrName, int index);
    IDfTime getRepeatingTime(String attrName, int index);
    /** The full-text terms the entry matched (strings). */
    IDfEnumeration getMatchingTerms();
}
