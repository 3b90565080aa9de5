/*
 * Exercises the folder and maintenance helpers against a fresh repository: building folder paths
 * with an optional folder type per segment, removing empty folder trees with or without their
 * root, deleting objects while skipping locked ones, and storing a log as a document's content.
 * setUp creates the custom folder type and the cabinet every test builds under.
 */
package com.emc.d2.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.d2.api.TestRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaintenanceUtilsJobsTest {
    /**
     * Session on the repository shared by all tests; folder paths differ from test to test so they
     * don't collide.
     */
    static IDfSession s;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        // Folder subtype used by the braced type prefix in a path segment.
        TestRepository.dql(s, "create type my_folder with supertype dm_folder");
        IDfSysObject cab = (IDfSysObject) s.newObject("dm_cabinet");
        cab.setObjectName("Cab");
        cab.save();
    }

    static IDfSysObject doc(String name) throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject("dm_document");
        doc.setObjectName(name);
        // Linked into /Temp so the delete and log tests work on documents outside the folder
        // trees.
        doc.link("/Temp");
        doc.save();
        return doc;
    }

    @Test
    void folderHelpers() throws Exception {
        // The braced prefix sets the type of that segment only; the returned value is the leaf's
        // object id.
        String leaf = DfcUtils.ensureFolderPathExists("/Cab/{my_folder}Sub/Leaf", s);
        assertEquals("my_folder", s.getFolderByPath("/Cab/Sub").getTypeName());
        assertEquals(leaf, s.getFolderByPath("/Cab/Sub/Leaf").getObjectId().getId());
        // Called again on a path that exists, it creates nothing and returns the same leaf id.
        assertEquals(leaf, DfcUtils.ensureFolderPathExists("/Cab/Sub/Leaf", s));

        DfcUtils.ensureFolderPathExists("/Cab/Tmp/X/Y", s);
        // The root is kept, so only X and Y count: 2.
        assertEquals(2, DfcUtils.deleteEmptyFolders("/Cab/Tmp", false, s));
        assertNull(s.getFolderByPath("/Cab/Tmp/X"));
        IDfFolder tmp = s.getFolderByPath("/Cab/Tmp");
        assertEquals("/Cab/Tmp", tmp.getFolderPath(0));
    }

    @Test
    void deleteWithRootKeepsSiblings() throws Exception {
        DfcUtils.ensureFolderPathExists("/Cab/Old/X", s);
        DfcUtils.ensureFolderPathExists("/Cab/Older", s);
        // With the root included, Old and X are deleted: 2; the sibling whose name starts the same
        // way stays.
        assertEquals(2, DfcUtils.deleteEmptyFolders("/Cab/Old", true, s));
        assertNull(s.getFolderByPath("/Cab/Old"));
        assertEquals("/Cab/Older", s.getFolderByPath("/Cab/Older").getFolderPath(0));
    }

    @Test
    void deleteSkipsLocked() throws Exception {
        IDfSysObject free = doc("free"), locked = doc("locked");
        locked.checkout();
        // The checked-out document is skipped, so only one deletion is counted.
        assertEquals(1, DfcUtils.delete("dm_document", Arrays.asList(free.getObjectId().getId(), locked.getObjectId().getId()), s));
        assertNull(TestRepository.dql(s, "select r_object_id from dm_document where object_name = 'free'"));
        assertEquals(locked.getObjectId().getId(), TestRepository.dql(s, "select r_object_id from dm_document where object_name = 'locked'"));
    }

    @Test
    void logFileBecomesContent() throws Exception {
        IDfSysObject doc = doc("maintenance log");
        RepositoryLogFile log = new RepositoryLogFile();
        log.startLogging(doc, "start");
        log.log("Warning: x");
        // Stopping with true writes the log into the document's content, read back through a temp
        // file below.
        log.stopLogging(true);
        File file = File.createTempFile("log", ".txt");
        ((IDfSysObject) s.getObject(doc.getObjectId())).getFileEx(file.getAbsolutePath(), null, 0, false);
        String text = new String(Files.readAllBytes(file.toPath())).trim();
        // The one logged warning line shows up in the closing summary and in the warning count.
        assertTrue(text.contains("start") && text.endsWith("0 errors, 1 warning."), text);
        assertEquals(1, log.getWarningCount());
    }
}
