/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.acs.impl.content.saver.IAcsProcessable;
import com.documentum.fc.client.acs.impl.content.saver.IAcsRequestSource;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.operations.contentpackage.IDfCheckinPackageItem;
import com.documentum.operations.contentpackage.IDfClientServerFile;
import com.documentum.operations.contentpackage.IDfDataValue;
import com.documentum.operations.contentpackage.impl.IDfInboundPackageItemInternal;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinPackageItem implements IDfCheckinPackageItem, IDfInboundPackageItemInternal {
    private final IDfId objectId;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private IDfClientServerFile file;
    private String format;

    CheckinPackageItem(IDfId objectId) { this.objectId = objectId; }

    public IDfId getObjectId() { return objectId; }
    public IDfClientServerFile getFile() { return file; }
    public void setFile(IDfClientServerFile file) { this.file = file; }
    public void setFormat(String format) { this.format = format; }
    /**
     * The XML application name is ignored, and both ACS iterators are empty, so no item offers its
     * content to a transfer server as it can in DFC.
     */
    public void setXMLApplicationName(String name) {}
    public void setAttrValue(String attrName, IDfDataValue value) { values.put(attrName, value); }
    public void replaceRepeatingAttrValues(String attrName, IDfList values) { this.values.put(attrName, values); }
    public Iterator<IAcsRequestSource> getAcsRequestSourceIterator() { return Collections.emptyIterator(); }
    public Iterator<IAcsProcessable> getAcsProcessableIterator() { return Collections.emptyIterator(); }

    Map<String, Object> values() { return values; }
    String format() { return format; }
}
