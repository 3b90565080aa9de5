/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.client.IDfVirtualDocumentNode;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A virtual document over dmr_containment rows: parent_id = a version of the parent, component_id
 * = the chronicle of the child, order_no, version_label = the binding (empty: late binding).
 */
public class VirtualDocument implements IDfVirtualDocument {
    private static final Pattern LABEL = Pattern.compile("r_version_label\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);
    private final IDfSysObject root;
    private final String lateBinding;

    public VirtualDocument(IDfSysObject root, String lateBinding) {
        this.root = root;
        this.lateBinding = lateBinding == null || lateBinding.length() == 0 ? "CURRENT" : lateBinding;
    }

    private IDfSession session() {
        return root.getSession();
    }

    public IDfVirtualDocumentNode getRootNode() throws DfException {
        return new Node(null, root.getObjectId().getId(), root.getChronicleId());
    }

    /** The version of the chronicle that carries the label, or null. */
    static String version(IDfSession s, IDfId chronicle, String label) throws DfException {
        return Store.first(s, "select s.r_object_id from dm_sysobject_s s, dm_sysobject_r r where s.r_object_id = r.r_object_id"
                + " and s.i_chronicle_id = ? and r.r_version_label = ?", chronicle.getId(), label);
    }

    private static List<String> containments(IDfSession s, String parentId) throws DfException {
        return Store.strings(s, "select r_object_id from dmr_containment_s where parent_id = ? order by order_no, r_object_id", parentId);
    }

    public IDfVirtualDocumentNode addNode(IDfVirtualDocumentNode parentNode, IDfVirtualDocumentNode insertAfterNode, IDfId chronicleId,
            String binding, boolean followAssembly, boolean overrideLateBindingValue) throws DfException {
        Node parent = (Node) parentNode;
        if (parent.objectId == null) throw DfException.of("DFC_VDM_NODE_NOT_RESOLVED", "The parent node has no version to bind to.");
        if (reaches(chronicleId.getId(), Store.first(session(), "select i_chronicle_id from dm_sysobject_s where r_object_id = ?", parent.objectId)))
            throw DfException.of("DFC_VDM_CHILD_CAUSES_CYCLE", "Adding " + chronicleId.getId() + " would create a cycle.");
        List<String> siblings = containments(session(), parent.objectId);
        int at = insertAfterNode == null ? 0 : siblings.indexOf(((Node) insertAfterNode).containmentId) + 1;
        IDfPersistentObject c = session().newObject("dmr_containment");
        c.setId("parent_id", new DfId(parent.objectId));
        c.setId("component_id", chronicleId);
        c.setString("version_label", binding == null ? "" : binding);
        c.setBoolean("use_node_ver_label", overrideLateBindingValue);
        // follow_assembly and use_node_ver_label are stored, but no node traversal in this stub
        // reads them, so neither assemblies nor label overrides change which version a node
        // resolves to, unlike DFC, which honours both.
        c.setBoolean("follow_assembly", followAssembly);
        c.setInt("order_no", at + 1);
        // This stub saves the containment row and writes the sibling order, r_is_virtual_doc and
        // r_link_cnt to the repository at once, whereas in DFC changes to a virtual document take
        // effect only when the root is saved or checked in.
        c.save();
        siblings.add(at, c.getObjectId().getId());
        for (int i = 0; i < siblings.size(); i++)
            Store.update(session(), "update dmr_containment_s set order_no = ? where r_object_id = ?", i + 1, siblings.get(i));
        Store.update(session(), "update dm_sysobject_s set r_is_virtual_doc = 1, r_link_cnt = ? where r_object_id = ?", siblings.size(), parent.objectId);
        if (parent.objectId.equals(root.getObjectId().getId())) {
            root.setBoolean("r_is_virtual_doc", true);
            root.setInt("r_link_cnt", siblings.size());
        }
        return new Node(c.getObjectId().getId(), binding(session(), c.getObjectId().getId(), lateBinding)[1], chronicleId);
    }

    /** True when the chronicle is, or contains (through any of its versions), the target chronicle. */
    private boolean reaches(String from, String target) throws DfException {
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>();
        todo.add(from);
        while (!todo.isEmpty()) {
            String x = todo.remove(0);
            if (x.equals(target)) return true;
            if (!seen.add(x)) continue;
            todo.addAll(Store.strings(session(), "select c.component_id from dmr_containment_s c, dm_sysobject_s s"
                    + " where c.parent_id = s.r_object_id and s.i_chronicle_id = ?", x));
        }
        return false;
    }

    /** The component chronicle of a containment and the version its label binds (the given label when it has none; null if no such version). */
    private static String[] binding(IDfSession s, String containmentId, String label) throws DfException {
        List<String> row = Store.row(s, "select component_id, version_label from dmr_containment_s where r_object_id = ?", containmentId);
        String bound = row.get(1) == null || row.get(1).length() == 0 ? label : row.get(1);
        return new String[] {row.get(0), version(s, new DfId(row.get(0)), bound)};
    }

    private final class Node implements IDfVirtualDocumentNode {
        final String containmentId;
        final String objectId;
        final IDfId chronicleId;

        Node(String containmentId, String objectId, IDfId chronicleId) {
            this.containmentId = containmentId;
            this.objectId = objectId;
            this.chronicleId = chronicleId;
        }

        private List<String> children() throws DfException {
            return objectId == null ? new ArrayList<>() : containments(session(), objectId);
        }

        public int getChildCount() throws DfException { return children().size(); }

        public IDfVirtualDocumentNode getChild(int index) throws DfException {
            String c = children().get(index);
            String[] b = binding(session(), c, lateBinding);
            return new Node(c, b[1], new DfId(b[0]));
        }

        public IDfId getChronId() { return chronicleId; }

        public void setBinding(String versionLabel) throws DfException {
            if (containmentId != null)
                Store.update(session(), "update dmr_containment_s set version_label = ? where r_object_id = ?", versionLabel == null ? "" : versionLabel, containmentId);
        }
    }

    /** A new version or copy of a virtual document gets the same components. */
    public static void copyComponents(IDfSession s, IDfId from, IDfId to) throws DfException {
        for (String id : containments(s, from.getId())) {
            IDfPersistentObject old = s.getObject(new DfId(id));
            IDfPersistentObject c = s.newObject("dmr_containment");
            for (String a : new String[] {"component_id", "version_label", "use_node_ver_label", "follow_assembly", "order_no", "copy_child"})
                c.setValue(a, old.getValue(a));
            c.setId("parent_id", to);
            c.save();
        }
    }

    /** Writes the dm_assembly rows of the book for the virtual document, binding each component by its label. */
    public static void assemble(IDfSysObject book, IDfId virtualDocId, String qualification) throws DfException {
        IDfSession s = book.getSession();
        // Only the first r_version_label = '...' term of the qualification is read and everything
        // else in it is ignored, whereas the server's assemble applies the whole DQL qualification
        // to choose component versions.
        Matcher m = LABEL.matcher(qualification == null ? "" : qualification);
        String label = m.find() ? m.group(1) : "CURRENT";
        for (String id : Store.strings(s, "select r_object_id from dm_assembly_s where book_id = ?", book.getObjectId().getId()))
            s.getObject(new DfId(id)).destroy();
        String chron = Store.first(s, "select i_chronicle_id from dm_sysobject_s where r_object_id = ?", virtualDocId.getId());
        int[] order = {0};
        add(s, book, label, null, virtualDocId.getId(), chron, 0, order, new HashSet<>());
    }

    private static void add(IDfSession s, IDfSysObject book, String label, String parentId, String objectId, String chron, int depth,
            int[] order, Set<String> path) throws DfException {
        IDfPersistentObject a = s.newObject("dm_assembly");
        a.setId("book_id", book.getObjectId());
        if (parentId != null) a.setId("parent_id", new DfId(parentId));
        a.setId("component_id", new DfId(objectId));
        if (chron != null) a.setId("component_chron_id", new DfId(chron));
        a.setInt("depth_no", depth);
        a.setDouble("order_no", 1000.0 * order[0]++);
        a.save();
        if (!path.add(objectId)) return;
        for (String c : containments(s, objectId)) {
            String[] b = binding(s, c, label);
            if (b[1] != null) add(s, book, label, objectId, b[1], b[0], depth + 1, order, path);
        }
        path.remove(objectId);
    }
}
