/*
 * Runs administrative server methods against a fresh repository and checks what they change by
 * DQL. Methods run either in-process through D2Method.start, which returns a map holding a code
 * and a message, or through the command-line entry D2Method.main as the install owner. The tests
 * cover creating groups, renaming users and adopting their roles with reports and audit rows,
 * setting an alias set, resetting preferences, removing empty folders, and cleaning old async and
 * in-process rows by age. Others trim a viewer publication cache against a local HTTP service and
 * pre-cache content per document set. One static session is shared, so objects made by one test
 * remain visible to the others.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.impl.ops.PredictiveCachingOperation;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.tools.HttpServicesStandIn;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.utils.DfcUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminMethodsJobsTest {
    static IDfSession s;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
    }

    static String dql(String statement) throws Exception {
        return TestRepository.dql(s, statement);
    }

    /**
     * Keys and values alternate: args("-id", x) gives one entry from "-id" to x, and an odd count
     * fails on the missing value.
     */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static Map run(Class<?> method, Object... pairs) throws Exception {
        // The raw map returned holds at least "code" and "message", which the tests read.
        return D2Method.start(s, method, Boolean.FALSE, args(pairs));
    }

    /** Runs the method from the command line, as the install owner. */
    static void line(Class<?> method, String... pairs) throws Throwable {
        // The fixed head is eight strings; the pairs follow it, so one extra pair gives ten
        // arguments.
        String[] head = { "-class_name", method.getName(), "-docbase_name", s.getDocbaseName(), "-user_name", "dmadmin", "-password", "" };
        String[] all = Arrays.copyOf(head, head.length + pairs.length);
        System.arraycopy(pairs, 0, all, head.length, pairs.length);
        D2Method.main(all);
    }

    static IDfSysObject doc(String type, String name, String folder) throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject(type);
        doc.setObjectName(name);
        if (folder != null)
            doc.link(folder);
        doc.save();
        return doc;
    }

    static IDfSysObject withContent(IDfSysObject doc, String text) throws Exception {
        // The text becomes the document's primary content, in crtext format.
        File file = File.createTempFile("cnt", ".txt");
        Files.write(file.toPath(), text.getBytes());
        doc.setContentType("crtext");
        doc.setFile(file.getAbsolutePath());
        doc.save();
        return doc;
    }

    static void user(String name) throws Exception {
        // The password is set so that the preferences test can log in as these users.
        dql("create dm_user object set user_name = '" + name + "', set user_login_name = '" + name + "', set user_password = 'pw'");
    }

    static void age(IDfId id, int minutes) throws Exception {
        // r_creation_date is set by the server, so it is moved back in the table itself; quotes
        // are doubled because the SQL sits inside a quoted DQL literal. age(id, 120) makes an
        // object two hours older.
        dql("execute exec_sql with query = 'update dm_sysobject_s set r_creation_date = DATEADD(MINUTE, -" + minutes
            + ", r_creation_date) where r_object_id = ''" + id.getId() + "'''");
    }

    static boolean exists(IDfId id) throws Exception {
        // The (all) form also finds non-current versions; a query with no row gives null.
        return dql("select r_object_id from dm_sysobject(all) where r_object_id = '" + id.getId() + "'") != null;
    }

    @Test
    void createGroup() throws Exception {
        Map result = run(D2CreateGroupMethod.class, "-group_name", "g1", "-description", "Team", "-group_address", "g1@example.org");
        assertEquals(D2Method.RETURN_SUCCESS_STR, result.get("code"));
        // On success the message is the new group's object id.
        assertEquals(dql("select r_object_id from dm_group where group_name = 'g1'"), result.get("message"));
        assertEquals("g1@example.org", dql("select group_address from dm_group where group_name = 'g1' and description = 'Team'"));
        assertEquals(D2Method.RETURN_SUCCESS_STR, run(D2CreateGroupMethod.class, "-group_name", "g2").get("code"));
        // A group created without an address reads back with an empty address.
        assertEquals("", dql("select group_address from dm_group where group_name = 'g2'"));

        result = run(D2CreateGroupMethod.class, "-group_name", "g1");
        // Creating the same group name again is fatal and carries a message.
        assertEquals(D2Method.RETURN_FATAL_STR, result.get("code"));
        assertNotEquals("", result.get("message"));
        result = run(D2CreateGroupMethod.class, "-description", "x");
        // Without -group_name the method fails with the fixed message shown.
        assertEquals(Arrays.asList(D2Method.RETURN_FATAL_STR, "0000000000000000"), Arrays.asList(result.get("code"), result.get("message")));
    }

    static void schema(String operation, String table, String column, boolean auditable, boolean inNames) throws Exception {
        // One enabled configuration row for an operation, with one table and column pair and its
        // flags; the rename test relies on the flag for object names to rewrite names that contain
        // the old user name.
        IDfSysObject schema = (IDfSysObject) s.newObject("d2_schema_configuration");
        schema.setObjectName(operation + " " + column);
        schema.setString("operation", operation);
        schema.setBoolean("enabled", true);
        schema.setInt("order_no", 1);
        schema.appendString("table_names", table);
        schema.appendString("column_names", column);
        schema.appendBoolean("is_repository_object", true);
        schema.appendBoolean("is_auditable", auditable);
        schema.appendBoolean("is_included_in_object_names", inNames);
        schema.appendBoolean("is_valid", true);
        schema.save();
    }

    /** The text of the newest report of the operation, which is queued to the caller. */
    static String report(String operation) throws Exception {
        // Descending object id puts the newest matching report first.
        String report = dql("select r_object_id from dm_document where folder('/System/Sysadmin/Reports') and object_name like '% - "
            + operation + "' order by r_object_id desc");
        // The report must also be queued to the admin user's inbox.
        assertEquals(report, dql("select item_id from dmi_queue_item where name = 'dmadmin' and item_id = '" + report + "'"));
        File file = File.createTempFile("report", ".txt");
        ((IDfSysObject) s.getObject(new com.documentum.fc.common.DfId(report))).getFileEx(file.getAbsolutePath(), null, 0, false);
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    void renameUser() throws Throwable {
        user("jdoe");
        user("ann");
        // Reports are filed under this folder, so it must exist before any rename runs.
        DfcUtils.ensureFolderPathExists("/System/Sysadmin/Reports", s);
        IDfSysObject notes = doc("dm_document", "jdoe notes", "/Temp");
        IDfSysObject plan = doc("dm_document", "plan", "/Temp");
        for (IDfSysObject d : new IDfSysObject[] { notes, plan }) {
            d.setOwnerName("jdoe");
            d.save();
        }
        // A folder named after the user but owned by someone else, to show that names are
        // rewritten whatever the owner.
        IDfSysObject folder = doc("dm_folder", "jdoe", "/Resources");
        folder.setOwnerName("ann");
        folder.save();
        schema("Rename User", "dm_user_s", "user_name", false, false);
        schema("Rename User", "dm_sysobject_s", "owner_name", true, true);
        String reports = "select count(*) from dm_document where folder('/System/Sysadmin/Reports')";

        // Renaming a user to the same name is fatal.
        assertEquals(D2Method.RETURN_FATAL_STR, run(D2RenameUserOrGroupMethod.class, "-operation", "Rename User", "-from", "jdoe", "-to", "jdoe").get("code"));
        assertEquals("Missing argument: -to", run(D2RenameUserOrGroupMethod.class, "-operation", "Rename User", "-from", "jdoe").get("message"));
        // In test mode the method succeeds but changes nothing, though it still files one report.
        assertEquals(D2Method.RETURN_SUCCESS_STR, run(D2RenameUserOrGroupMethod.class, "-operation", "Rename User", "-from", "jdoe", "-to", "jsmith", "-test", "true").get("code"));
        assertEquals("jdoe", dql("select user_name from dm_user where user_login_name = 'jdoe'"));
        assertEquals("jdoe notes", ((IDfSysObject) s.getObject(notes.getObjectId())).getObjectName());
        assertEquals("1", dql(reports));

        line(D2RenameUserOrGroupMethod.class, "-operation", "Rename User", "-from", "jdoe", "-to", "jsmith", "-auditing", "full");
        assertEquals("jsmith", dql("select user_name from dm_user where user_login_name = 'jdoe'"));
        IDfSysObject renamed = (IDfSysObject) s.getObject(notes.getObjectId());
        // The owner column row includes object names, so "jdoe notes" is renamed along with its
        // owner.
        assertEquals("jsmith notes", renamed.getObjectName());
        assertEquals("jsmith", renamed.getOwnerName());
        // The version stamp rises by exactly one, so the object is saved once.
        assertEquals(notes.getVStamp() + 1, renamed.getVStamp());
        assertEquals("jsmith", ((IDfSysObject) s.getObject(plan.getObjectId())).getOwnerName());
        // The same folder object now sits at the new path.
        assertEquals(folder.getObjectId().getId(), s.getFolderByPath("/Resources/jsmith").getObjectId().getId());
        // Full auditing writes one row for each of the three changed objects.
        assertEquals("3", dql("select count(*) from dm_audittrail where event_name = 'Rename User' and audited_obj_id in ('"
            + notes.getObjectId() + "', '" + plan.getObjectId() + "', '" + folder.getObjectId() + "')"));
        assertEquals("2", dql(reports));
        String log = report("Rename User From: jdoe To: jsmith");
        assertTrue(log.contains("/Resources/jsmith") && log.contains("/Temp/jsmith notes"), log);
        line(D2RenameUserOrGroupMethod.class, "-operation", "Rename User", "-from", "jsmith", "-to", "jsmith2", "-auditing", "basic");
        // Basic auditing writes one row, on the renamed user object only.
        assertEquals("1", dql("select count(*) from dm_audittrail where event_name = 'Rename User' and audited_obj_id = '"
            + dql("select r_object_id from dm_user where user_name = 'jsmith2'") + "'"));

        user("old1");
        user("new1");
        IDfSysObject owned = doc("dm_document", "owned", "/Temp");
        owned.setOwnerName("old1");
        owned.save();
        schema("Adopt User Role", "dm_sysobject_s", "owner_name", true, false);
        assertEquals(D2Method.RETURN_SUCCESS_STR, run(D2RenameUserOrGroupMethod.class, "-operation", "Adopt User Role", "-from", "old1", "-to", "new1",
            "-deactivate_old_user_account", "true").get("code"));
        assertEquals(D2RenameUserOrGroupMethod.USER_STATE_INACTIVE, s.getUser("old1").getUserState());
        assertTrue(report("Adopt User Role From: old1 To: new1").contains("The user account for \"old1\" will be deactivated"));
        assertEquals("new1", ((IDfSysObject) s.getObject(owned.getObjectId())).getOwnerName());
    }

    @Test
    void setAliasId() throws Exception {
        IDfPersistentObject aliasSet = s.newObject("dm_alias_set");
        aliasSet.setString("object_name", "AS");
        aliasSet.save();
        IDfSysObject d1 = doc("dm_document", "D1", "/Temp");
        IDfSysObject d2 = doc("dm_document", "D2", "/Temp");
        d2.setId("r_alias_set_id", aliasSet.getObjectId());
        d2.save();
        run(D2SetAliasIdMethod.class, "-id", d1.getObjectId(), "-alias_id", aliasSet.getObjectId());
        // Run without -alias_id, the method clears the alias set that D2 already had.
        run(D2SetAliasIdMethod.class, "-id", d2.getObjectId());
        assertEquals(aliasSet.getObjectId().getId(), ((IDfSysObject) s.getObject(d1.getObjectId())).getId("r_alias_set_id").getId());
        assertTrue(((IDfSysObject) s.getObject(d2.getObjectId())).getId("r_alias_set_id").isNull());
    }

    /**
     * Builds "name|width," for each search column, so two preference objects can be compared as
     * strings.
     */
    static String columns(IDfSession session, String name) throws Exception {
        IDfSysObject pref = (IDfSysObject) session.getObjectByQualification("d2c_preferences where object_name = '" + name + "'");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pref.getValueCount("col_type"); i++)
            if (pref.getRepeatingString("col_type", i).equals("search"))
                b.append(pref.getRepeatingString("col_name", i)).append('|').append(pref.getRepeatingInt("col_width", i)).append(',');
        return b.toString();
    }

    @Test
    void resetPreferences() throws Throwable {
        user("u1");
        user("u2");
        // Makes sure the Default preferences exist before the group-scoped copy is made.
        D2cPreferences.getDefaultInstance(s);
        IDfSysObject config = (IDfSysObject) s.newObject("d2_user_preferences_config");
        config.setObjectName("Sales");
        config.save();
        // A copy scoped to the Sales configuration, with a pagination value of 7 that the reset
        // should replace.
        IDfSysObject sales = (IDfSysObject) D2cPreferences.createDefaultInstance(s, "@Sales");
        sales.setInt("pagination_number", 7);
        sales.save();
        for (String u : new String[] { "u1", "u2" }) {
            IDfSession us = TestRepository.login(s.getDocbaseName(), u, "pw");
            // Fetching preferences as the user creates them in the user's own folder under
            // /Resources.
            IDfSysObject pref = (IDfSysObject) D2cPreferences.getInstance(us);
            assertNotNull(pref);
            assertEquals("/Resources/" + u, ((com.documentum.fc.client.IDfFolder) s.getObject(pref.getFolderId(0))).getFolderPath(0));
            for (int i = 0; i < pref.getValueCount("col_type"); i++)
                if (pref.getRepeatingString("col_type", i).equals("search"))
                    pref.setRepeatingInt("col_width", i, 1);
            pref.save();
            assertNotEquals(columns(s, "Default"), columns(s, u));
            assertNotNull(D2cPreferences.getCachedInstance(us));
        }

        line(D2PreferencesUpdateMethod.class, "-default", "true", "-user_names", "u1\u00acu2\u00acnobody", "-col_types", "search");
        // Resetting with -default true also returns the Sales copy's pagination value to 50.
        assertEquals(50, ((IDfSysObject) s.getObjectByQualification("d2c_preferences where object_name = '@Sales'")).getInt("pagination_number"));
        assertTrue(columns(s, "Default").length() > 0);
        assertEquals("2", dql("select count(*) from d2c_preferences where folder('/Resources/D2') and object_name in ('Default', '@Sales')"));
        for (String u : new String[] { "u1", "u2" }) {
            assertEquals(columns(s, "Default"), columns(s, u));
            // The test expects each user to be the last modifier of their own preferences.
            assertEquals(u, dql("select r_modifier from d2c_preferences where object_name = '" + u + "'"));
        }
    }

    @Test
    void removeEmptyFolders() throws Throwable {
        doc("dm_cabinet", "Cab2", null);
        DfcUtils.ensureFolderPathExists("/Cab2/Tmp/A/B", s);
        DfcUtils.ensureFolderPathExists("/Cab2/Tmp/C", s);
        doc("dm_document", "kept", "/Cab2/Tmp/C");
        IDfSysObject job = doc("dm_job", "cleanup", null);
        // The folder to clean comes from the job's method arguments.
        job.appendString("method_arguments", "-paths /Cab2/Tmp");
        job.save();
        line(D2RemoveEmptyFolderMethod.class);
        // Without -job_id no paths are given, so nothing is removed.
        assertNotNull(s.getFolderByPath("/Cab2/Tmp/A"));
        line(D2RemoveEmptyFolderMethod.class, "-job_id", job.getObjectId().getId());
        assertNull(s.getFolderByPath("/Cab2/Tmp/A"));
        assertNull(s.getFolderByPath("/Cab2/Tmp/A/B"));
        // C holds a document, so it stays while the empty A and its child B are removed.
        assertNotNull(s.getFolderByPath("/Cab2/Tmp/C"));
        assertNotNull(s.getFolderByPath("/Cab2/Tmp"));
    }

    static IDfId async(String type, int status, int minutes) throws Exception {
        IDfSysObject a = doc("d2_async_operation", "async", null);
        a.setString("operation_type", type);
        a.setInt("status", status);
        a.save();
        age(a.getObjectId(), minutes);
        return a.getObjectId();
    }

    @Test
    void cleanAsyncOperations() throws Throwable {
        // a1 is finished and two hours old, a2 has another status and is two hours old, a3 is new,
        // and a4 has another operation type.
        IDfId a1 = async("vdtemplate", 2, 120), a2 = async("vdtemplate", 1, 120), a3 = async("vdtemplate", 2, 0), a4 = async("other", 2, 120);
        line(D2AsyncObjectsCleanUpMethod.class, "-operation_type", "vdtemplate", "-age", "0", "-abandoned_operation_age", "60");
        // With -age 0 the test expects even the two-hour-old a1 to remain.
        assertTrue(exists(a1));
        line(D2AsyncObjectsCleanUpMethod.class, "-operation_type", "vdtemplate", "-age", "60", "-abandoned_operation_age", "60");
        // With -age 60 the old vdtemplate rows a1 and a2 go; the new a3 and the other-type a4
        // stay.
        assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(exists(a1), exists(a2), exists(a3), exists(a4)));
    }

    static IDfId inProcess(IDfSysObject vd, String name, int minutes) throws Exception {
        IDfSysObject p = doc("dm_document", name, "/Temp");
        IDfPersistentObject c = s.newObject("dmr_containment");
        c.setId("parent_id", vd.getObjectId());
        c.setId("component_id", p.getObjectId());
        c.save();
        // The tracking row, not the component, is aged, and it points at the component by id.
        IDfSysObject row = doc("d2_inprocess_object", name, null);
        row.setId("inprocess_object_id", p.getObjectId());
        row.save();
        age(row.getObjectId(), minutes);
        return p.getObjectId();
    }

    @Test
    void cleanInProcessObjects() throws Throwable {
        IDfSysObject vd = doc("dm_document", "V", "/Temp");
        IDfId p1 = inProcess(vd, "P1", 120), p2 = inProcess(vd, "P2", 0);
        line(D2InProcessObjectCleanMethod.class, "-age", "30");
        // Only the component whose tracking row is older than 30 minutes is removed.
        assertEquals(Arrays.asList(false, true), Arrays.asList(exists(p1), exists(p2)));
        // The containment that put the removed component into the virtual document goes with it.
        assertEquals("0", dql("select count(*) from dmr_containment where component_id = '" + p1 + "'"));
        assertEquals("1", dql("select count(*) from d2_inprocess_object"));
        IDfId p3 = inProcess(vd, "P3", 0);
        // The component behind this tracking row is gone, and the next run must still handle the
        // row.
        s.getObject(p3).destroy();
        // An age of -1 removes every tracking row, whatever its creation date.
        line(D2InProcessObjectCleanMethod.class, "-age", "-1");
        assertTrue(!exists(p2));
        assertEquals("0", dql("select count(*) from d2_inprocess_object"));
    }

    @Test
    void cleanInProcessObjectInTwoVirtualDocuments() throws Throwable {
        IDfSysObject vd1 = doc("dm_document", "V1", "/Temp"), vd2 = doc("dm_document", "V2", "/Temp");
        IDfId p = inProcess(vd1, "P4", 0);
        IDfPersistentObject c = s.newObject("dmr_containment");
        c.setId("parent_id", vd2.getObjectId());
        c.setId("component_id", p);
        c.save();
        line(D2InProcessObjectCleanMethod.class, "-age", "-1");
        // Both containments of a component shared by two virtual documents are removed.
        assertEquals("0", dql("select count(*) from dmr_containment where component_id = '" + p + "'"));
    }

    static IDfId publication(String id, IDfId source, long size, int daysOld, int accessed) throws Exception {
        IDfSysObject p = doc("brava_publication", id, null);
        p.setString("source_object_id", source.getId());
        p.setString("publication_id", id);
        // The size is stored as an int, so values above the int range would wrap.
        p.setInt("publication_storage_size", (int) size);
        // Publication date is now minus daysOld days; -1 puts it one day in the future.
        p.setTime("publication_date", new DfTime(new Date(System.currentTimeMillis() + daysOld * -86400000L)));
        // A fixed base plus accessed seconds, so a larger accessed value is a more recent access.
        p.setTime("last_access_date", new DfTime(new Date(1000000000000L + accessed * 1000L)));
        p.save();
        return p.getObjectId();
    }

    @Test
    void trimViewerCache() throws Throwable {
        IDfSysObject source = doc("dm_document", "S", "/Temp");
        IDfId p3 = publication("P3", source.getObjectId(), 800, -1, 1);
        IDfId p1 = publication("P1", source.getObjectId(), 100, 10, 2);
        // P2 names a source id that no document in this test has.
        IDfId p2 = publication("P2", new com.documentum.fc.common.DfId("0900000000009998"), 50, -1, 3);
        try (HttpServicesStandIn services = new HttpServicesStandIn("c", "u", "pw", "s", Arrays.asList("P1", "P2", "P3", "P4", "P5"))) {
            String[] otds = { "-otds_service_url", services.url(), "-otds_client_id", "c", "-otds_user_name", "u", "-otds_password", "pw",
                "-otds_client_secret", "s" };
            // With an empty service URL no token is requested.
            line(D2CleanBravaPublicationMethod.class, "-brava_publication_service_url", "\"\"");
            assertEquals(0, services.tokenRequests());
            String[] run = Arrays.copyOf(otds, otds.length + 4);
            run[otds.length] = "-brava_publication_service_url";
            run[otds.length + 1] = services.url();
            run[otds.length + 2] = "-brava_publication_cache_size";
            run[otds.length + 3] = "2000";
            line(D2CleanBravaPublicationMethod.class, run);
            assertEquals(1, services.tokenRequests());
            // With a limit of 2000 the method takes one token and deletes P1 and P2, but keeps P3.
            assertEquals(Arrays.asList("P1", "P2"), services.deleted());
            assertEquals(Arrays.asList(false, false, true), Arrays.asList(exists(p1), exists(p2), exists(p3)));
            publication("P4", source.getObjectId(), 100, 10, 4);
            publication("P5", new com.documentum.fc.common.DfId("0900000000009998"), 50, -1, 5);
            run[otds.length + 3] = "1000";
            line(D2CleanBravaPublicationMethod.class, run);
            // The deleted list accumulates across runs; with the limit at 1000, P3, P4 and P5 are
            // deleted as well.
            assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "P5"), services.deleted());
            assertTrue(!exists(p3));
        }
    }

    @Test
    void preCacheContent() throws Throwable {
        IDfSysObject set = (IDfSysObject) s.newObject("d2_documentset");
        set.setObjectName("contracts");
        set.appendString("dql_from", "dm_document");
        set.setString("dql_where", "object_name like 'C%'");
        set.save();
        IDfSysObject grouped = (IDfSysObject) s.newObject("d2_documentset");
        grouped.setObjectName("grouped");
        grouped.appendString("dql_from", "dm_document");
        grouped.setString("dql_where", "object_name = 'X'");
        // This set is tied to group g1, and its location loc3 is never used.
        grouped.appendString("group_names", "g1");
        grouped.save();
        IDfSysObject sw = (IDfSysObject) s.newObject("d2_documentset_switch");
        sw.setObjectName("d2_bocs_precache_config");
        sw.appendString("documentset_name", "contracts");
        sw.appendString("config_name", "loc1");
        sw.appendString("documentset_name", "grouped");
        sw.appendString("config_name", "loc3");
        // Documents matched by no listed set use this default location.
        sw.setString("default_config_name", "loc2");
        sw.save();
        IDfSysObject c1 = withContent(doc("dm_document", "C1", "/Temp"), "one");
        File pdf = File.createTempFile("cnt", ".pdf");
        Files.write(pdf.toPath(), "pdf".getBytes());
        c1.addRendition(pdf.getAbsolutePath(), "pdf");
        c1.save();
        IDfSysObject c2 = doc("dm_document", "C2", "/Temp");
        IDfSysObject x = withContent(doc("dm_document", "X", "/Temp"), "x");
        PredictiveCachingOperation.GIVEN.clear();
        line(D2BocsPreCacheMethod.class);
        // Each recorded entry holds a location, an object id and a format.
        String given = PredictiveCachingOperation.GIVEN.toString();
        assertTrue(given.contains("loc1 " + c1.getObjectId() + " crtext") && given.contains("loc1 " + c1.getObjectId() + " pdf"), given);
        assertTrue(given.contains("loc2 " + c1.getObjectId() + " ") && given.contains("loc2 " + x.getObjectId() + " crtext"), given);
        // C2 has no content so it never appears, and X matches only through the default location,
        // not loc1.
        assertTrue(!given.contains(c2.getObjectId().getId()) && !given.contains("loc3") && !given.contains("loc1 " + x.getObjectId()), given);
    }
}
