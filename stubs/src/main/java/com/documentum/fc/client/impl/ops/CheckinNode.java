/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfBasicAttributes;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfProperties;
import com.documentum.operations.IDfCheckinNode;
import com.documentum.operations.IDfCheckinOperation;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One object (or one checkin package) of a checkin operation. */
public class CheckinNode implements IDfCheckinNode, Operation.Step {
    private final CheckinOperation operation;
    private final IDfSysObject object;
    private final CheckinPackage checkinPackage;
    private final DfBasicAttributes properties = new DfBasicAttributes();
    private String filePath, format, versionLabels;
    private Integer version;
    private IDfId newObjectId;

    CheckinNode(CheckinOperation operation, IDfSysObject object, CheckinPackage checkinPackage) {
        this.operation = operation;
        this.object = object;
        this.checkinPackage = checkinPackage;
    }

    /**
     * OLE link processing, the XML application name and keepLocalFile are all ignored in this
     * stub, while DFC's checkin node uses them to process linked content and XML content and to
     * keep or remove the local file.
     */
    public void enableOLELinksProcessing(boolean enable) {}
    public void setXMLApplicationName(String name) {}
    public void setVersionLabels(String labels) { versionLabels = labels; }
    public void setFilePath(String path) { filePath = path; }
    public void setFormat(String format) { this.format = format; }
    public void setKeepLocalFile(boolean keepLocalFile) {}
    public void setCheckinVersion(int version) { this.version = version; }
    public IDfProperties getPersistentProperties() { return properties; }
    public IDfId getNewObjectId() { return newObjectId; }

    public void run() throws DfException {
        IDfSession session = operation.getSession();
        if (checkinPackage == null) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            IDfList names = properties.getProperties();
            for (int i = 0; i < names.getCount(); i++)
                values.put(names.getString(i), properties.get(names.getString(i)));
            newObjectId = checkin(object, values, filePath, format);
        } else {
            for (CheckinPackageItem item : checkinPackage.items())
                newObjectId = checkin((IDfSysObject) session.getObject(item.getObjectId()), item.values(),
                    checkinPackage.contentFile(item), item.format());
        }
    }

    private IDfId checkin(IDfSysObject obj, Map<String, Object> values, String file, String fmt) throws DfException {
        for (Map.Entry<String, Object> e : values.entrySet())
            Operation.setAttr(obj, e.getKey(), e.getValue());
        if (fmt != null && fmt.length() > 0 && file != null)
            obj.setContentType(fmt);
        if (file != null)
            obj.setFile(file);
        int v = version != null ? version : operation.version;
        if (v == IDfCheckinOperation.SAME_VERSION) {
            if (operation.retainLock) obj.saveLock();
            else obj.save();
            return obj.getObjectId();
        }
        Set<String> labels = new LinkedHashSet<String>();
        String implicit = nextVersion(obj.getVersionLabel(0), v);
        if (implicit != null) labels.add(implicit);
        if (versionLabels == null || versionLabels.trim().isEmpty()) labels.add("CURRENT");
        if (versionLabels != null)
            for (String l : versionLabels.split(","))
                if (l.trim().length() > 0) labels.add(l.trim());
        return obj.checkin(operation.retainLock, String.join(",", labels));
    }

    /** 1.2 gives 2.0 (major), 1.3 (minor), 1.2.1.0 (branch); null for a label that is not a version number. */
    static String nextVersion(String label, int version) {
        if (label == null || !label.matches("\\d+(\\.\\d+)*")) return null;
        String[] p = label.split("\\.");
        if (version == IDfCheckinOperation.NEXT_MAJOR) return (Integer.parseInt(p[0]) + 1) + ".0";
        if (version == IDfCheckinOperation.BRANCH_VERSION) return label + ".1.0";
        p[p.length - 1] = String.valueOf(Integer.parseInt(p[p.length - 1]) + 1);
        return String.join(".", p);
    }
}
