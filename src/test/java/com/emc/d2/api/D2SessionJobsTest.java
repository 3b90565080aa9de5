/*
 * Integration tests for D2Session and related data-object plumbing: which Java class each
 * repository type gets, admin tickets and the sessions built from them, automatic creation of the
 * /System/D2/Data folders where D2 data objects are filed, and the name lookup in DfSessionUtil
 * when its cached id has gone stale. setUp creates one repository, logs in as user u1 and
 * registers the classes. Two tests read and reset D2Session's private static maps, the
 * registered-type map and the ticket cache, through reflection; they restore registration or drop
 * the cached ticket so later tests see normal state again.
 */
package com.emc.d2.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.DfDocument;
import com.documentum.fc.client.DfPathNotFoundException;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.massupdate.D2cMassCreateQueue;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowFollowUpTaskAudit;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class D2SessionJobsTest {
    private static IDfSession session;
    /**
     * Session of the non-privileged user u1, opened in setUp before the classes are registered.
     */
    private static IDfSession u1;
    private static String docbase;

    /**
     * Empty classes that the properties file in registerObjectClasses maps types to, so the test
     * can check which class newObject returns.
     */
    public static class MyDoc extends DfDocument {
    }

    public static class MyOptions extends D2SysObject {
    }

    @BeforeAll
    static void setUp() throws Exception {
        session = TestRepository.newRepository();
        docbase = session.getDocbaseName();
        TestRepository.dql(session, "create dm_user object set user_name = 'u1', set user_login_name = 'u1', set user_password = 'pw1'");
        u1 = TestRepository.login(docbase, "u1", "pw1");
        D2Session.initTBO(session);
    }

    private static String dql(String statement) throws Exception {
        return TestRepository.dql(session, statement);
    }

    @Test
    void registerObjectClasses() throws Exception {
        assertTrue(session.newObject("c6_method_return") instanceof C6MethodReturn);
        assertTrue(session.newObject("d2c_followup_task_audit") instanceof D2cWorkflowFollowUpTaskAudit);
        dql("create d2_naming_config object set object_name = 'n1'");
        assertTrue(session.getObject(new DfId(dql("select r_object_id from d2_naming_config where object_name = 'n1'"))) instanceof D2NamingConfig);
        dql("create type my_doc with supertype dm_document");

        Path dir = Files.createTempDirectory("dbor");
        Files.write(dir.resolve("C6-dbor.properties"), ("my_doc=" + MyDoc.class.getName() + "\nd2_options=" + MyOptions.class.getName()
            + "\nmy_missing=com.example.Missing\n").getBytes());
        // D2Session keeps registered types in this static map; clearing it forces initTBOEx to
        // register everything again instead of skipping.
        Field registered = D2Session.class.getDeclaredField("s_registedTbos");
        registered.setAccessible(true);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader dbor = new URLClassLoader(new URL[] { dir.toUri().toURL() }, loader)) {
            // The mapping file sits only in dir, so it is visible just to code that resolves
            // resources through this context loader.
            Thread.currentThread().setContextClassLoader(dbor);
            ((Map<?, ?>) registered.get(null)).clear();
            D2Session.initTBOEx(session, true);
            // With true as second argument, initTBOEx also leaves two d2_filter_config objects in
            // the repository.
            assertEquals("2", dql("select count(*) as c from d2_filter_config"));
            assertTrue(session.newObject("my_doc") instanceof MyDoc);
            assertTrue(session.newObject("d2_options") instanceof MyOptions);
            assertTrue(session.newObject("c6_method_return") instanceof C6MethodReturn);
            // getTboList reports class names per type, including the file's overrides next to
            // built-in entries such as c6_method_return.
            Map<String, String> list = D2Session.getTboList();
            assertEquals(MyDoc.class.getName(), list.get("my_doc"));
            assertEquals(MyOptions.class.getName(), list.get("d2_options"));
            assertEquals(C6MethodReturn.class.getName(), list.get("c6_method_return"));
        } finally {
            // Restores the loader, clears the map and registers again, so d2_options returns to
            // its default class, as the final assertion checks.
            Thread.currentThread().setContextClassLoader(loader);
            ((Map<?, ?>) registered.get(null)).clear();
            D2Session.initTBO(session);
        }
        assertFalse(session.newObject("d2_options") instanceof MyOptions);
    }

    @Test
    void privilegedSessions() throws Exception {
        String owner = dql("select owner_name from dm_group where group_name = 'd2_privileged_users'");
        String ticket = D2Session.getAdminTicket(session);
        assertEquals(ticket, D2Session.getAdminTicket(session));
        assertEquals(owner, D2Session.getAdminSession(session, false).getLoginUserName());
        assertEquals(owner, D2Session.getAuditSession(session).getLoginUserName());

        // With true, the admin session comes back with a transaction already open, which is
        // aborted here so it does not stay open.
        IDfSession admin = D2Session.getAdminSession(u1, true);
        assertEquals(owner, admin.getLoginUserName());
        assertTrue(admin.isTransactionActive());
        admin.getSessionManager().abortTransaction();

        // Removing the cached ticket makes the next request issue a new one, which differs from
        // the first and works as the owner's password.
        D2Session.removeAdminTicket(u1);
        String userTicket = D2Session.getAdminTicket(u1);
        assertNotEquals(ticket, userTicket);
        assertEquals(owner, TestRepository.login(docbase, owner, userTicket).getLoginUserName());

        Field tickets = D2Session.class.getDeclaredField("s_ticket");
        tickets.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> cache = (Map<String, String>) tickets.get(null);
        // Plants an unusable ticket under this repository's key to check that getAdminTicket
        // replaces it and stores the replacement.
        cache.put(docbase, "DM_TICKET=expired");
        String renewed = D2Session.getAdminTicket(session);
        assertNotEquals("DM_TICKET=expired", renewed);
        assertEquals(renewed, cache.get(docbase));

        // A private session is a separate session for the same user; a null input gives null.
        IDfSession priv = D2Session.getPrivateSession(u1);
        assertNotSame(u1, priv);
        assertNotEquals(u1.getSessionId(), priv.getSessionId());
        assertEquals("u1", priv.getLoginUserName());
        assertNull(D2Session.getPrivateSession(null));
    }

    @Test
    void adminSessionWhenGroupOwnerIsNotInstallOwner() throws Exception {
        String owner = session.getLoginUserName();
        dql("update dm_group objects set owner_name = 'u1' where group_name = 'd2_privileged_users'");
        try {
            // Drops the cached ticket so the admin session is resolved under the changed
            // ownership.
            D2Session.removeAdminTicket(session);
            assertEquals(owner, D2Session.getAdminSession(session, false).getLoginUserName());
        } finally {
            dql("update dm_group objects set owner_name = '" + owner + "' where group_name = 'd2_privileged_users'");
            // Restores the owner and drops the ticket again, so later calls do not reuse one
            // obtained in this state.
            D2Session.removeAdminTicket(session);
        }
    }

    @Test
    void fileDataObjects() throws Exception {
        IDfId doc1 = newDocument("q1");
        IDfId doc2 = newDocument("q2");
        D2cMassCreateQueue.addCreation(u1, doc1);
        D2cMassCreateQueue.addCreation(u1, doc2);
        String folderId = dql("select r_object_id from dm_folder where any r_folder_path = '/System/D2/Data/d2c_mass_create_queue'");
        assertEquals("dmadmin", dql("select owner_name from dm_folder where r_object_id = '" + folderId + "'"));
        assertEquals("d2_acl_public", dql("select acl_name from dm_folder where r_object_id = '" + folderId + "'"));
        assertEquals("2", dql("select count(*) as c from d2c_mass_create_queue where folder(id('" + folderId + "'))"));
        assertEquals("d2_acl_config", dql("select acl_name from d2c_mass_create_queue where doc_id = '" + doc2.getId() + "'"));

        // After the queue objects and their folder are deleted, the next addCreation recreates the
        // folder under a new id and files the object there.
        dql("delete d2c_mass_create_queue objects");
        dql("delete dm_folder objects where r_object_id = '" + folderId + "'");
        IDfId doc3 = newDocument("q3");
        D2cMassCreateQueue.addCreation(u1, doc3);
        String newFolderId = dql("select r_object_id from dm_folder where any r_folder_path = '/System/D2/Data/d2c_mass_create_queue'");
        assertNotEquals(folderId, newFolderId);
        assertEquals(newFolderId, dql("select i_folder_id from d2c_mass_create_queue where doc_id = '" + doc3.getId() + "'"));

        // A separate repository is used so deleting the c6_method_return data folder does not
        // affect other tests; saving that type afterwards fails because its folder path no longer
        // exists.
        IDfSession other = TestRepository.newRepository();
        TestRepository.dql(other, "delete dm_folder objects where any r_folder_path = '/System/D2/Data/c6_method_return'");
        assertThrows(DfPathNotFoundException.class, () -> other.newObject("c6_method_return").save());
    }

    @Test
    void objectByNameRetriesAfterEachStaleCacheEntry() throws Exception {
        for (int i = 0; i < 6; i++) {
            IDfId old = newDocument("renewed");
            assertEquals(old, DfSessionUtil.getObjectByName(session, "dm_document", "renewed").getObjectId());
            session.getObject(old).destroy();
            IDfId renewed = newDocument("renewed"); // the cached id is stale: the fetch fails and the lookup retries
            assertEquals(renewed, DfSessionUtil.getObjectByName(session, "dm_document", "renewed").getObjectId());
            session.getObject(renewed).destroy();
        }
    }

    /**
     * Saves a dm_document with the given name and no folder link and returns its id.
     */
    private static IDfId newDocument(String name) throws Exception {
        IDfSysObject doc = (IDfSysObject) session.newObject("dm_document");
        doc.setObjectName(name);
        doc.save();
        return doc.getObjectId();
    }
}
