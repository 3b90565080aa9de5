/*
 * Integration tests for D2 document-level services: images, folder-structure import, converting a
 * folder tree into a virtual document, user notes and annotation connectors, virtual-document
 * templates, and virtual-document checkout and snapshots. Every test works against one repository
 * created in setUp and shares its session, its temp content directory and the audit configuration
 * registered there. The audit-trail assertions therefore depend on setUp having run first. The
 * static helpers build folders, documents with optional text content and virtual documents, and
 * turn DQL results into strings that the assertions compare.
 */
package com.emc.d2.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfDocument;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.tools.DqlRunner;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.D2StructureConfigUtil;
import com.emc.d2.api.comments.AcrobatCommentConnector;
import com.emc.d2.api.comments.D2cNote;
import com.emc.d2.api.comments.DocAnnotatorConnector;
import com.emc.d2.api.comments.ID2cNote;
import com.emc.d2.api.config.modules.convert.D2ConvertConfig;
import com.emc.d2.api.config.modules.structure.D2StructureConfig;
import com.emc.d2.api.exceptions.D2FolderNoWritePermitException;
import com.emc.d2.api.images.D2Image;
import com.emc.common.dctm.methods.D2AsyncOperation;
import com.emc.d2.api.config.modules.vdtemplate.D2VDTemplateConfig;
import com.emc.d2.api.utils.D2VDUtil;
import com.emc.d2.api.vd.D2cCancelCheckout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class D2DocumentJobsTest {
    /**
     * Admin session on the fresh repository, shared by all tests and helpers; objects created
     * through it stay visible to later tests.
     */
    private static IDfSession session;
    /**
     * Repository name, needed to log in as the test users created inside individual tests.
     */
    private static String docbase;
    /**
     * Temp directory that holds the text files doc() uploads as content.
     */
    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // Each run gets a new repository, so fixed names such as 'Cab' and 'All' cannot collide
        // with leftovers from earlier runs.
        session = TestRepository.newRepository();
        docbase = session.getDocbaseName();
        dir = Files.createTempDirectory("docjobs");
        // Called before any D2 object is created, so objects made later come back as their
        // registered D2 classes.
        D2Session.initTBO(session);
        dql("create dm_cabinet object set object_name = 'Cab'");
        // Document set 'All' takes its members from dm_sysobject, so every sysobject in the
        // repository falls under it.
        dql("create d2_documentset object set object_name = 'All', append dql_from = 'dm_sysobject'");
        dql("create d2_audit_config object set object_name = 'Audit', append audited_events = 'd2_vd_convert_to_vd',"
            + " append audited_events = 'd2_set_vdtemplate', append audited_events = 'd2_vd_create_snapshot'");
        // The switch binds set 'All' to config 'Audit', so the three listed events are audited for
        // every sysobject; later tests count dm_audittrail rows for these event names.
        dql("create d2_documentset_switch object set object_name = 'd2_audit_config', append documentset_name = 'All', append config_name = 'Audit'");
    }

    static String dql(String statement) throws Exception {
        return TestRepository.dql(session, statement);
    }

    /**
     * Returns the first column of each row as the list's toString form, e.g. "[A, b]", or "[]"
     * when no row matches; assertions compare against that exact text.
     */
    static String names(String statement) throws Exception {
        List<String> result = new ArrayList<>();
        IDfCollection c = DqlRunner.runStatement(session, statement);
        while (c.next()) result.add(c.getString(c.getAttr(0).getName()));
        c.close();
        return result.toString();
    }

    /**
     * Creates an object of the given type in the given folder path; content is attached only when
     * text is non-null, with format naming its content type, and the text goes through a temp file
     * in dir whose prefix is the object name.
     */
    static IDfSysObject doc(IDfSession s, String type, String name, String folder, String format, String text) throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject(type);
        doc.setObjectName(name);
        if (text != null) {
            // The content type is set before setFile so the uploaded file is stored under that
            // format.
            doc.setContentType(format);
            doc.setFile(Files.writeString(Files.createTempFile(dir, name, ".txt"), text).toString());
        }
        doc.link(folder);
        doc.save();
        return doc;
    }

    /**
     * Creates and saves a dm_folder under the parent path; the parent must already exist.
     */
    static IDfFolder folder(String name, String parent) throws Exception {
        IDfFolder f = (IDfFolder) session.newObject("dm_folder");
        f.setObjectName(name);
        f.link(parent);
        f.save();
        return f;
    }

    @Test
    void images() throws Exception {
        D2Image.newObject(session, "logo", null).save();
        D2Image.newObject(session, "banner", "headers").save();
        assertEquals(List.of("banner", "logo"), D2Image.getD2ImagesFromCategory(session, null));
        assertEquals(List.of("banner"), D2Image.getD2ImagesFromCategory(session, "headers"));
        assertEquals("default", dql("select category from d2_image where object_name = 'logo'"));
        assertEquals("2", dql("select count(*) from d2_image where folder('/System/D2/Image')"));
        assertEquals("d2_acl_public", session.getFolderByPath("/System/D2/Image").getACLName());
        assertThrows(C6ObjectNotUniqueException.class, () -> D2Image.newObject(session, "logo", null).save());
    }

    @Test
    void structureImport() throws Exception {
        folder("Import", "/Cab");
        // 'Import' already exists under /Cab, so the helper proposes the suffixed name "Import
        // (1)".
        assertEquals("Import (1)", D2StructureConfig.getUniqueRootFolderNameIntoLocation(session, "Import", "/Cab"));
        // The first call creates the missing A and B under /Cab; the second call and the count
        // checks show that repeating the call returns the same B without making duplicates.
        IDfId b = D2StructureConfigUtil.fetchLinkId(session, null, DfId.DF_NULLID, "/Cab/A/B");
        assertEquals(b, D2StructureConfigUtil.fetchLinkId(session, null, DfId.DF_NULLID, "/Cab/A/B"));
        assertEquals(b, session.getFolderByPath("/Cab/A/B").getObjectId());
        assertEquals("1", dql("select count(*) from dm_folder where object_name = 'A'"));
        assertEquals("1", dql("select count(*) from dm_folder where object_name = 'B'"));

        IDfFolder q = folder("Q", "/Cab");
        folder("P", "/Cab");
        // Q is moved from /Cab to /Cab/P, so the lookup must resolve it by its new path rather
        // than the one it was created with.
        q.unlink("/Cab");
        q.link("/Cab/P");
        q.save();
        assertEquals(q.getObjectId(), D2StructureConfigUtil.fetchLinkId(session, null, DfId.DF_NULLID, "/Cab/P/Q"));

        dql("create dm_user object set user_name = 'u3', set user_login_name = 'u3', set user_password = 'p'");
        IDfFolder readOnly = folder("RO", "/Cab");
        // dm_world gets only read access on RO, and u3 does not own it, so writing into it through
        // u3's session must fail.
        readOnly.grant("dm_world", IDfACL.DF_PERMIT_READ, null);
        readOnly.save();
        IDfSession u3 = TestRepository.login(docbase, "u3", "p");
        // The target is passed as a folder id with a null path, so the permission check applies to
        // an existing folder.
        assertThrows(D2FolderNoWritePermitException.class, () -> D2StructureConfigUtil.fetchLinkId(u3, null, readOnly.getObjectId(), null));

        IDfFolder folder = (IDfFolder) session.getObject(b);
        // A string is copied to the single-valued title, and a JSON array to the repeating
        // keywords attribute in array order.
        D2StructureConfigUtil.applyPropertiesToRootFolder(session, folder, new JSONObject("{\"title\":\"T\",\"keywords\":[\"k1\",\"k2\"]}"), true);
        // Saved before the DQL check, since the query only sees persisted values.
        folder.save();
        assertEquals("T", dql("select title from dm_folder where object_name = 'B'"));
        assertEquals("k1,k2", folder.getAllRepeatingStrings("keywords", ","));
        // Not saved afterwards: the boolean is checked on the in-memory folder only.
        D2StructureConfigUtil.applyPropertiesToRootFolder(session, folder, new JSONObject("{\"a_is_hidden\":true}"), true);
        assertTrue(folder.getBoolean("a_is_hidden"));
    }

    @Test
    void folderTreeToVirtualDocument() throws Exception {
        IDfFolder src = folder("Src", "/Cab");
        folder("A", "/Cab/Src");
        folder("b", "/Cab/Src");
        folder("Nodes", "/Cab");
        doc(session, "dm_document", "d1", "/Cab/Src/A", null, null);
        doc(session, "dm_document", "d2", "/Cab/Src/b", null, null);
        doc(session, "dm_document", "d0", "/Cab/Src", null, null);
        IDfSysObject n = doc(session, "dm_document", "N", "/Cab", null, null);
        dql("create d2_convert_config object set object_name = 'cv', set vd_node_type = 'dm_folder'");
        List<String[]> report = new ArrayList<>();
        D2ConvertConfig.getInstanceByName(session, "cv").createVDFromStructure(src, n, "/Cab/Nodes", report);
        // The conversion also adds report entries, and the first one has severity "warning".
        assertEquals("warning", report.get(0)[0]);
        // "in document" includes the root itself, hence the object_name <> 'N' filter; N's direct
        // parts are the A and b nodes and d0.
        assertEquals("[A, b, d0]", names("select object_name from dm_sysobject in document id('" + n.getObjectId() + "') where object_name <> 'N' order by 1"));
        assertEquals("[A, b]", names("select object_name from dm_sysobject where folder('/Cab/Nodes') order by 1"));
        // Again the root counts as part of its own document, so node A shows as [A, d1]: itself
        // plus the document filed under Src/A.
        assertEquals("[A, d1]", names("select object_name from dm_sysobject in document id('" + session.getObjectByPath("/Cab/Nodes/A").getObjectId() + "') order by 1"));
        // One 'd2_vd_convert_to_vd' audit entry per node object created in /Cab/Nodes, two in
        // total.
        assertEquals("2", dql("select count(*) from dm_audittrail where event_name = 'd2_vd_convert_to_vd'"
            + " and audited_obj_id in (select r_object_id from dm_sysobject where folder('/Cab/Nodes'))"));
    }

    @Test
    void notes() throws Exception {
        dql("create dm_user object set user_name = 'u1', set user_login_name = 'u1', set user_password = 'p'");
        dql("create dm_user object set user_name = 'u2', set user_login_name = 'u2', set user_password = 'p'");
        IDfSysObject d = doc(session, "dm_document", "D", "/Cab", "pdf", "%PDF note");
        // Write access for dm_world lets u1 and u2 fetch D through their own sessions below.
        d.grant("dm_world", IDfACL.DF_PERMIT_WRITE, null);
        d.save();
        for (String user : new String[] { "u1", "u2" }) {
            IDfSysObject userDoc = (IDfSysObject) TestRepository.login(docbase, user, "p").getObject(d.getObjectId());
            // The note is created through the admin session but from D as fetched by the user's
            // session, and it ends up owned per user under /Resources.
            D2cNote.newObject(session, userDoc);
        }
        ID2cNote note = D2cNote.getNote(d, "u1");
        assertEquals("D (u1)", note.getObjectName());
        assertEquals("/Resources/u1", ((IDfFolder) session.getObject(note.getFolderId(0))).getFolderPath(0));
        assertTrue(note.getPermitEx("dm_world") <= IDfACL.DF_PERMIT_READ);
        assertTrue(note.getAllRepeatingStrings("r_version_label", ",").contains("_NEW_"));
        assertEquals("CURRENT", dql("select child_label from dm_relation where relation_name = 'D2_ANNOTATE' and child_id = '" + note.getObjectId() + "'"));
        assertEquals(2, D2cNote.getNotes(d).size());
        assertEquals(d.getObjectId(), note.getNoteParent().getObjectId());
        // The admin never created a note, so the lookup for its login name finds none.
        assertNull(D2cNote.getNote(d, session.getLoginUserName()));

        // Registers the comment connector's base URI on the server config, and getUrl builds on
        // it: base + Annotate.fdf path + authId, docId, verNum and format.
        dql("update dm_server_config objects append app_server_name = 'adobe_comment_connector', append app_server_uri = 'http://localhost:9/cc/'");
        String url = AcrobatCommentConnector.getUrl(d, "pdf", false);
        assertTrue(url.startsWith("http://localhost:9/cc/documentum/acrobat/Annotate.fdf?authId="), url);
        assertTrue(url.endsWith("&docId=" + d.getObjectId() + "&verNum=0&format=pdf"), url);

        IDfSysObject dmNote = doc(session, "dm_note", "n1", "/Cab", "pdf", "%PDF n");
        // Links a dm_note to D through a DM_ANNOTATE relation, the relation that
        // DocAnnotatorConnector lists.
        dql("create dm_relation object set relation_name = 'DM_ANNOTATE', set parent_id = '" + d.getObjectId() + "', set child_id = '" + dmNote.getObjectId() + "'");
        String content = new DocAnnotatorConnector((IDfDocument) d).getContent();
        assertTrue(content.startsWith("[LIST_FILE]\r\n"), content);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of [ANNOTATION] markers. Exactly one is expected even though D also carries the
        // two user notes.
        assertEquals(1, content.split("\\[ANNOTATION\\]", -1).length - 1, content);
        assertTrue(content.contains("r_object_id=" + dmNote.getObjectId()), content);
    }
    /**
     * Builds a virtual document in /Cab whose parts are the children's chronicle ids in argument
     * order, then reloads it so the in-memory object shows the containment added through the API.
     */
    static IDfSysObject vd(String name, IDfSysObject... children) throws Exception {
        IDfSysObject vd = doc(session, "dm_document", name, "/Cab", null, null);
        for (IDfSysObject child : children) session.apiGet("appendpart", vd.getObjectId() + "," + child.getChronicleId());
        vd.fetch(null);
        return vd;
    }

    /**
     * Lists part names in order_no order; dm_sysobject(all) lets the join match a component_id
     * that is not the current version.
     */
    static String parts(IDfSysObject vd) throws Exception {
        return names("select s.object_name from dmr_containment c, dm_sysobject(all) s where c.parent_id = '" + vd.getObjectId()
            + "' and s.r_object_id = c.component_id order by c.order_no");
    }

    @Test
    void virtualDocumentTemplate() throws Exception {
        IDfSysObject t1 = doc(session, "dm_document", "t1", "/Cab", "crtext", "template text");
        IDfSysObject t2 = doc(session, "dm_document", "t2", "/Cab", null, null);
        IDfSysObject t = vd("T", t1, t2);
        D2VDTemplateConfig tpl = (D2VDTemplateConfig) D2VDTemplateConfig.newObject(session, "tpl");
        tpl.addComponentRule();
        tpl.setComponentQualification(0, "dm_document where object_name='t1'");
        tpl.setComponentCreateMode(0, "copy");
        tpl.setComponentInheritContent(0, "true");
        tpl.setComponentVersionLabel(0, "draft");
        tpl.addComponentRule();
        tpl.setComponentCreateMode(1, "link");
        tpl.save();
        IDfSysObject r = doc(session, "dm_document", "R", "/Cab", null, null);
        // Applying the template makes R a virtual document whose first part is a fresh copy of t1
        // and whose second is t2's chronicle id. Afterwards R no longer carries the
        // _WAIT_VDTEMPLATE_ label, and one d2_set_vdtemplate audit entry exists for it.
        D2VDTemplateConfig.getInstanceByName(session, "tpl").apply(r, t, false);
        r.fetch(null);
        assertTrue(r.isVirtualDocument());
        assertEquals(-1, r.findString("r_version_label", "_WAIT_VDTEMPLATE_"));
        List<String> children = new ArrayList<>();
        IDfCollection c = DqlRunner.runStatement(session, "select component_id from dmr_containment where parent_id = '" + r.getObjectId() + "' order by order_no");
        while (c.next()) children.add(c.getString("component_id"));
        c.close();
        assertEquals(2, children.size());
        IDfSysObject copy = (IDfSysObject) session.getObject(new DfId(children.get(0)));
        assertTrue(!copy.getObjectId().equals(t1.getObjectId()) && copy.getObjectName().equals("t1"));
        assertTrue(copy.findString("r_version_label", "draft") != -1);
        assertEquals("template text", Files.readString(Path.of(copy.getFile(null))));
        // The copy points back to its source through a D2_COPY_OF relation with the copy as parent
        // and t1 as child.
        assertEquals("1", dql("select count(*) from dm_relation where relation_name = 'D2_COPY_OF' and parent_id = '" + copy.getObjectId() + "' and child_id = '" + t1.getObjectId() + "'"));
        assertEquals(t2.getChronicleId().getId(), children.get(1));
        assertEquals("1", dql("select count(*) from dm_audittrail where event_name = 'd2_set_vdtemplate' and audited_obj_id = '" + r.getObjectId() + "'"));

        // A template with only the t1 copy rule: t2 matches no rule, so apply returns one entry
        // and R3 gets only the copy.
        D2VDTemplateConfig copyOnly = (D2VDTemplateConfig) D2VDTemplateConfig.newObject(session, "copyOnly");
        copyOnly.addComponentRule();
        copyOnly.setComponentQualification(0, "dm_document where object_name='t1'");
        copyOnly.setComponentCreateMode(0, "copy");
        copyOnly.save();
        IDfSysObject r3 = doc(session, "dm_document", "R3", "/Cab", null, null);
        assertEquals(1, copyOnly.apply(r3, t, false).size());
        assertEquals("[t1]", parts(r3));

        IDfSysObject r2 = doc(session, "dm_document", "R2", "/Cab", null, null);
        // The async operation object must be saved first, so its id exists for apply to report
        // progress against.
        IDfSysObject async = (IDfSysObject) session.newObject("d2_async_operation");
        async.save();
        D2VDTemplateConfig.getInstanceByName(session, "tpl").apply(r2, t, true, async.getObjectId());
        async.fetch(null);
        // After the asynchronous apply, the operation reads SUCCESS with complete_count equal to a
        // non-zero total_count, and R2 still ends up with both parts.
        assertEquals(D2AsyncOperation.OPERATION_STATUS.SUCCESS.getStatusValue(), async.getInt("status"));
        assertEquals(async.getInt("total_count"), async.getInt("complete_count"));
        assertTrue(async.getInt("total_count") > 0);
        assertEquals("2", dql("select count(*) from dmr_containment where parent_id = '" + r2.getObjectId() + "'"));
    }

    @Test
    void virtualDocumentTemplateNamingAMissingInheritanceConfig() throws Exception {
        IDfSysObject m1 = doc(session, "dm_document", "m1", "/Cab", "crtext", "template text");
        IDfSysObject t = vd("MT", m1);
        D2VDTemplateConfig tpl = (D2VDTemplateConfig) D2VDTemplateConfig.newObject(session, "tplGone");
        tpl.addComponentRule();
        tpl.setComponentCreateMode(0, "copy");
        tpl.setComponentInheritContent(0, "true");
        tpl.setComponentInheritance(0, "gone");
        tpl.save();
        IDfSysObject r = doc(session, "dm_document", "MR", "/Cab", null, null);
        assertEquals(1, tpl.apply(r, t, false).size());
        assertEquals("[m1]", parts(r));
    }

    @Test
    void virtualDocumentCheckoutAndSnapshot() throws Exception {
        IDfSysObject c1 = doc(session, "dm_document", "c1", "/Cab", null, null);
        IDfSysObject c2 = doc(session, "dm_document", "c2", "/Cab", null, null);
        IDfSysObject v = doc(session, "dm_document", "V", "/Cab", null, null);
        // c1 is bound to version label 1.0 and c2 is left without a label; c1 is then checked in
        // as 1.1 CURRENT, so the binding to 1.0 must survive the later cancel.
        session.apiGet("appendpart", v.getObjectId() + "," + c1.getChronicleId() + ",1.0");
        session.apiGet("appendpart", v.getObjectId() + "," + c2.getChronicleId());
        v.fetch(null);
        c1.checkout();
        c1.checkin(false, "1.1,CURRENT");
        // A document without parts yields no snapshot, only null.
        assertNull(D2VDUtil.createSnapshot(doc(session, "dm_document", "empty", "/Cab", null, null), "none"));

        // Gives V a known ACL so the snapshot can be checked for inheriting it.
        v.setACLDomain("dm_dbo");
        v.setACLName("d2_acl_public");
        v.save();
        v.checkout();
        // V is checked out and marked _VD_ before its parts are saved into d2c_cancelcheckout
        // rows, one per part in order_no order.
        v.mark("_VD_");
        v.saveLock();
        new D2cCancelCheckout(v).update(session);
        assertEquals("[c1, c2]", names("select c.object_name from d2c_cancelcheckout d, dm_sysobject(all) c where d.parent_id = '" + v.getObjectId()
            + "' and c.r_object_id = d.child_id order by d.order_no"));
        // c2 was appended second, so the containment row with order_no 2 is its row; removing it
        // simulates editing the structure during checkout.
        session.apiExec("removepart", v.getObjectId() + "," + dql("select r_object_id from dmr_containment where parent_id = '" + v.getObjectId() + "' and order_no = 2"));
        v.saveLock();
        assertEquals("[c1]", parts(v));
        // Cancelling rebuilds the parts from the saved rows, keeps c1's 1.0 binding, deletes the
        // saved rows, removes the _VD_ label and releases the checkout.
        D2VDUtil.cancelCheckout(v);
        assertEquals("[c1, c2]", parts(v));
        assertEquals("1.0", dql("select version_label from dmr_containment where parent_id = '" + v.getObjectId() + "' and component_id = '" + c1.getChronicleId() + "'"));
        assertEquals("0", dql("select count(*) from d2c_cancelcheckout where parent_id = '" + v.getObjectId() + "'"));
        assertEquals(-1, v.findString("r_version_label", "_VD_"));
        assertTrue(!v.isCheckedOut());

        // The snapshot is a d2c_snapshot in V's first folder with V's ACL, audited once as
        // d2_vd_create_snapshot against V; its depth-1 assembly rows list c1 then c2.
        IDfSysObject snapshot = D2VDUtil.createSnapshot(v, "desc");
        assertEquals("d2c_snapshot", snapshot.getTypeName());
        assertEquals(v.getFolderId(0), snapshot.getFolderId(0));
        assertEquals(v.getACLName(), snapshot.getACLName());
        assertEquals("1", dql("select count(*) from dm_audittrail where event_name = 'd2_vd_create_snapshot' and audited_obj_id = '" + v.getObjectId() + "'"));
        String assemblies = "select a.r_object_id, s.object_name from dm_assembly a, dm_sysobject(all) s where a.book_id = '" + snapshot.getObjectId()
            + "' and s.r_object_id = a.component_id and a.depth_no = 1 order by a.order_no";
        List<String> ids = new ArrayList<>();
        IDfCollection c = DqlRunner.runStatement(session, assemblies);
        while (c.next()) ids.add(c.getString("r_object_id") + c.getString("object_name"));
        c.close();
        assertEquals(2, ids.size());
        assertTrue(ids.get(0).endsWith("c1") && ids.get(1).endsWith("c2"), ids.toString());
        // Moves c2's assembly before c1's, so the order becomes c2, c1.
        D2VDUtil.moveAssemblyIntoSnapshot(session, new DfId(ids.get(1).substring(0, 16)), new DfId(ids.get(0).substring(0, 16)), D2VDUtil.SNAPSHOT_INSERT_BEFORE);
        assertEquals("[c2, c1]", names(assemblies.replace("a.r_object_id, ", "")));
        String first = "select r_object_id from dm_assembly where book_id = '" + snapshot.getObjectId() + "' order by order_no";
        // Moving c1 back before the row now first (c2's) puts it at the front, and the returned
        // assembly has order number 0.
        assertEquals(0, D2VDUtil.moveAssemblyIntoSnapshot(session, new DfId(ids.get(0).substring(0, 16)), new DfId(dql(first)), D2VDUtil.SNAPSHOT_INSERT_BEFORE).getOrderNumber());
    }
}
