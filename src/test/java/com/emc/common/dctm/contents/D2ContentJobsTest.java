/*
 * Checks content fetching, caching, upload and check-in against one repository session from
 * TestRepository, with one temporary directory for the files the tests write. The file and doc
 * helpers write text files and create saved documents linked to /Temp, with or without content.
 * One test builds a fake inbound package from dynamic proxies to see a content failure surface
 * from postProcess; the others assert the text that comes back and the version labels each
 * check-in leaves.
 */
package com.emc.common.dctm.contents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.impl.content.saver.IAcsProcessable;
import com.documentum.fc.client.impl.ops.ListEnumeration;
import com.documentum.fc.common.DfBasicAttributes;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.operations.IDfOperation;
import com.documentum.operations.contentpackage.IDfInboundPackage;
import com.documentum.operations.contentpackage.IDfInboundPackageItem;
import com.documentum.operations.contentpackage.impl.IDfInboundPackageItemInternal;
import com.emc.d2.api.TestRepository;
import com.emc.d2fs.dctm.api.services.checkin.D2CheckinProfile;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class D2ContentJobsTest {
    /**
     * Shared by every test, so each test gives its documents names that no other test uses.
     */
    private static IDfSession session;
    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        session = TestRepository.newRepository();
        // Created once for the class and not deleted here; every helper file lands in it.
        dir = Files.createTempDirectory("content");
    }

    static File file(String name, String text) throws Exception {
        // Writes UTF-8 text and replaces any earlier file of the same name, so tests use distinct
        // file names.
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    static IDfSysObject doc(String name, String text) throws Exception {
        IDfSysObject doc = (IDfSysObject) session.newObject("dm_document");
        doc.setObjectName(name);
        // A null text gives a document with no content, which E0 relies on to see the cache return
        // null.
        if (text != null) {
            doc.setContentType("crtext");
            doc.setFile(file(name + ".txt", text).getPath());
        }
        doc.link("/Temp");
        doc.save();
        return doc;
    }

    static String read(String path) throws Exception {
        return Files.readString(Path.of(path));
    }

    @Test
    void aParkedContentFailureFailsThePostProcess() {
        // Throws on every call, standing for content that could not be stored.
        IAcsProcessable failing = s -> { throw new DfException("content not stored"); };
        // The item proxy answers getAcsProcessableIterator with an iterator over the failing
        // processable, and returns null for any other method.
        Object item = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDfInboundPackageItem.class, IDfInboundPackageItemInternal.class },
                (proxy, method, args) -> method.getName().equals("getAcsProcessableIterator") ? List.of(failing).iterator() : null);
        // Every method of the package proxy returns a new one-item enumeration holding that item.
        IDfInboundPackage pkg = (IDfInboundPackage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDfInboundPackage.class },
                (proxy, method, args) -> new ListEnumeration(List.of(item)));
        // Every method of the operation proxy returns the shared session.
        IDfOperation operation = (IDfOperation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDfOperation.class }, (proxy, method, args) -> session);
        // The processable's DfException must reach the caller of postProcess instead of being
        // swallowed.
        assertThrows(DfException.class, () -> new DfcInboundPackageProcessor(pkg, operation).postProcess());
    }

    @Test
    void fetchContent() throws Exception {
        IDfSysObject d = doc("D", "text of D");
        // Adds a pdf rendition, so a format-less getFile reads the primary text while getFileEx
        // with "pdf" reads the rendition.
        d.addRendition(file("d.pdf", "%PDF of D").getPath(), "pdf");
        String fetched = D2ContentManager.getFile(d, null);
        assertEquals("text of D", read(fetched));
        // the temp file of the no-ACS path, registered with D2FileCleaningTracker
        assertTrue(new File(fetched).getName().startsWith(d.getContentsId() + "_"), fetched);
        assertEquals("%PDF of D", read(D2ContentManager.getFileEx(d, null, "pdf", 0, false)));
        File cached = D2ContentCache.getFile(d);
        assertEquals("text of D", Files.readString(cached.toPath()));
        // A second call gives the very same File object, so the cache keeps one file per document.
        assertSame(cached, D2ContentCache.getFile(d));
        assertNull(D2ContentCache.getFile(doc("E0", null)));
    }

    @Test
    void uploadAndCheckin() throws Exception {
        IDfSysObject d = doc("D1", "old");
        IDfId id = d.getObjectId();
        File upload = file("a.txt", "new content");
        // On a document that is not checked out, setFile replaces the content yet leaves version
        // 1.0 and no checkout behind.
        D2DfcUtil.setFile(d, upload, upload.length(), "crtext", null, false, null, "a.txt");
        // Reloaded by id before the asserts read the content and the labels.
        d = (IDfSysObject) session.getObject(id);
        assertEquals("new content", read(d.getFileEx(null, "crtext", 0, false)));
        assertEquals("1.0", d.getVersionLabel(0));
        assertFalse(d.isCheckedOut());

        // Once checked out, setFile still keeps the version at 1.0 while replacing the content.
        d.checkout();
        File again = file("b.txt", "again");
        D2DfcUtil.setFile(d, again, again.length(), "crtext", null, false, null, "b.txt");
        d = (IDfSysObject) session.getObject(id);
        assertEquals("again", read(d.getFileEx(null, "crtext", 0, false)));
        assertEquals("1.0", d.getVersionLabel(0));

        IDfSysObject e = doc("E", "v1");
        // The Approved label added here is expected to follow the document to its next version.
        e.mark("Approved");
        e.save();
        DfBasicAttributes props = new DfBasicAttributes();
        props.putString("title", "T2");
        File v2 = file("e2.txt", "version 2");
        // NEXT_MINOR turns 1.0 into 1.1 under a new id; the new version keeps CURRENT and
        // Approved, takes the title from props, and stores "note" as its log_entry.
        IDfId newId = D2DfcUtil.checkin(e, v2, v2.length(), "crtext", props, "note", D2CheckinProfile.CheckinVersion.NEXT_MINOR,
            false, true, true, null, false, false, null);
        IDfSysObject e2 = (IDfSysObject) session.getObject(newId);
        assertEquals("1.1", e2.getVersionLabel(0));
        assertEquals("1.1,CURRENT,Approved", e2.getAllRepeatingStrings("r_version_label", ","));
        assertEquals("T2", e2.getTitle());
        assertEquals("version 2", read(e2.getFileEx(null, "crtext", 0, false)));
        assertFalse(e2.isCheckedOut());
        assertEquals("note", e2.getString("log_entry"));

        // Checks in without a file and a size of 0; against the call above, only the boolean after
        // the version choice changes, from true to false, and the result is 1.2 with
        // NOT_CURRENT_D2, while 1.1 keeps CURRENT.
        IDfId v3 = D2DfcUtil.checkin(e2, null, 0, "crtext", new DfBasicAttributes(), "draft", D2CheckinProfile.CheckinVersion.NEXT_MINOR,
            false, true, false, null, false, false, null);
        assertEquals("1.2,NOT_CURRENT_D2,Approved", ((IDfSysObject) session.getObject(v3)).getAllRepeatingStrings("r_version_label", ","));
        // Approved has moved from 1.1 to the new 1.2, so 1.1 now holds only its number and
        // CURRENT.
        assertEquals("1.1,CURRENT", ((IDfSysObject) session.getObject(newId)).getAllRepeatingStrings("r_version_label", ","));

        // A NEXT_MAJOR check-in from the non-current 1.2; only its log entry is checked.
        IDfId v4 = D2DfcUtil.checkin((IDfSysObject) session.getObject(v3), v2, v2.length(), "crtext", new DfBasicAttributes(), "major rework",
            D2CheckinProfile.CheckinVersion.NEXT_MAJOR, false, false, true, null, false, true, null);
        assertEquals("major rework", ((IDfSysObject) session.getObject(v4)).getString("log_entry"));
    }
}
