/*
 * Runs the core module configs (naming, ACL, auto-link and audit) against a throwaway repository
 * and an in-process GreenMail SMTP server. setUp starts the mail server on a free local port, then
 * configure builds two document sets, one config per module and the matrix that maps each set to a
 * config. The static session s and the mail server are shared by every test, so objects, counters
 * and received mails from one test stay visible to the others. configure must run before any test,
 * which @BeforeAll ensures.
 */
package com.emc.d2.api.config.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.queries.D2Query;
import com.emc.common.dctm.queries.ID2Collection;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.audit.D2DctmAuditConfig;
import com.emc.d2.api.config.modules.audit.ID2AuditConfig;
import com.emc.d2.api.config.modules.audit.ID2DctmAuditConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.link.ID2LinkConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingInterval;
import com.emc.d2.api.config.modules.naming.D2NamingIntervalList;
import com.emc.d2.api.config.modules.naming.ID2NamingConfig;
import com.emc.d2.api.exceptions.D2MatrixDependenciesException;
import com.emc.d2.api.exceptions.D2NamingEmptyCounterException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CoreRulesJobsTest {
    static IDfSession s;
    static GreenMail mail;

    @BeforeAll
    static void setUp() throws Exception {
        int port;
        // Binding to port 0 lets the OS choose a free port; the socket is closed before GreenMail
        // binds that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        s = TestRepository.newRepository();
        // The same port goes into the mail config, so warning mails sent by the naming module
        // arrive at this GreenMail instance.
        configure(s, port);
    }

    /** The configs of these tests: sets docs_a and docs_all, naming, ACL, link and audit configs and their matrix, mail at smtpPort. */
    public static void configure(IDfSession s, int smtpPort) throws Exception {
        D2Session.initTBO(s);
        ID2MailConfig mc = D2MailConfig.getInstance(s);
        // Mail settings point at the local GreenMail server; namingFromTemplatesAndCounters counts
        // the messages it receives.
        mc.setString("push_host", "127.0.0.1");
        mc.setString("push_port", String.valueOf(smtpPort));
        mc.setString("from_address", "d2@localhost");
        mc.save();
        set(s, "docs_a", "subject = 'alpha'", 1);
        set(s, "docs_all", null, 2);
        // naming_a numbers object_name from a counter limited to 1..3. Pattern 0000 turns 1 into
        // A-0001. With a minimum remaining value of 1 the test expects exactly one warning mail
        // over three names, and a fourth name fails.
        ID2NamingConfig a = D2NamingConfig.newObject(s, "naming_a");
        a.setAttrName("object_name");
        a.setTemplatesNames(List.of("A-{1,number,0000}"));
        D2NamingIntervalList intervals = new D2NamingIntervalList();
        intervals.add(1, 3);
        a.setIntervals(intervals);
        a.setMinRemainingValue(1);
        a.setMailNotification("admin@localhost");
        a.save();
        // naming_all writes two keyword values per document: the subject, then the subject with a
        // two-digit counter. Because counter_key is set, the counter is kept per subject value;
        // the test reads it back with counter_key = 'beta'.
        ID2NamingConfig all = D2NamingConfig.newObject(s, "naming_all");
        all.setAttrName("keywords");
        all.setCounterKey(true);
        all.setTemplatesNames(List.of("$value(subject)", "$value(subject)-{1,number,00}"));
        all.save();
        // naming_def is the default column entry, used for objects that fall in no set. Its
        // template refers to a missing attribute, and the test expects that part to come out
        // empty, so F1 yields F1-def.
        ID2NamingConfig def = D2NamingConfig.newObject(s, "naming_def");
        def.setAttrName("title");
        def.setTemplatesNames(List.of("$value(object_name)$value(nosuch)-def"));
        def.save();
        // docs_a maps to naming_a, docs_all maps to naming_all, and naming_def goes in the default
        // column.
        matrix(s, "d2_naming_config", "naming_a", "naming_all", "naming_def");
        // The group must exist before the ACL configs grant it permissions.
        TestRepository.dql(s, "create dm_group object set group_name = 'grp_team'");
        // acl_a grants write to grp_team only where subject is alpha. For such a document the test
        // expects a generated ACL named d2_<hex>_<hex>, described as acl_a.
        ID2AclConfig aclA = D2AclConfig.newObject(s, "acl_a");
        aclA.grant("grp_team", "subject", "alpha", IDfACL.DF_PERMIT_WRITE, null, null);
        aclA.save();
        // acl_static grants without a condition; documents it applies to get the ACL named
        // acl_static itself.
        ID2AclConfig aclStatic = D2AclConfig.newObject(s, "acl_static");
        aclStatic.grant("grp_team", IDfACL.DF_PERMIT_WRITE, null, null);
        aclStatic.save();
        // No default ACL config is set, so objects outside both sets get no ACL config.
        matrix(s, "d2_acl_config", "acl_a", "acl_static", null);
        ID2LinkConfig link = D2LinkConfig.newObject(s, "link_all");
        // The link path takes the document's subject, so a subject of alpha links the document to
        // /Projects/alpha.
        link.appendPath(false, "/Projects/$value(subject)", "", "", "");
        link.save();
        ID2AuditConfig audit = D2AuditConfig.newObject(s, "audit_all");
        // d2_export is left out of this list; auditEventsAndLabels relies on that to expect a
        // single audit row.
        audit.setAuditedEvents(new ArrayList<>(List.of("d2_security", "d2_autolink", "d2_checkin", "d2_thumbnail_get")));
        audit.setExtendedDisplay(true);
        audit.save();
        // Link and audit configs are checked only for docs_all. That set has no where clause, so
        // it also covers the alpha documents.
        for (String type : new String[] {"d2_link_config", "d2_audit_config"}) {
            ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, type, true);
            sw.check("docs_all", type.equals("d2_link_config") ? "link_all" : "audit_all");
            sw.save();
        }
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    /**
     * Helper that creates a document set over dm_document. The order number ranks sets when an
     * object matches more than one, and the lower number wins. An alpha document matches docs_a
     * (1) and docs_all (2) and gets docs_a's config.
     */
    static void set(IDfSession s, String name, String where, int order) throws Exception {
        ID2DocumentSet set = D2DocumentSet.newObject(s, name);
        set.setOrderNo(order);
        set.setDqlFrom(List.of("dm_document"));
        // A null where clause leaves the set unfiltered, so it matches every dm_document.
        if (where != null)
            set.setDqlWhere(where);
        set.save();
    }

    /**
     * Fills one module's matrix. A null set name is the default column, which is written only when
     * def is given.
     */
    static void matrix(IDfSession s, String type, String forA, String forAll, String def) throws Exception {
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, type, true);
        sw.check("docs_a", forA);
        sw.check("docs_all", forAll);
        if (def != null)
            sw.check(null, def);
        sw.save();
    }

    static IDfSysObject doc(String type, String name, String subject) throws Exception {
        return doc(s, type, name, subject);
    }

    /**
     * Each object is linked to /Temp and saved, so it exists in the repository before any config
     * is applied to it.
     */
    public static IDfSysObject doc(IDfSession s, String type, String name, String subject) throws Exception {
        IDfSysObject d = (IDfSysObject) s.newObject(type);
        d.setObjectName(name);
        d.setSubject(subject);
        d.link("/Temp");
        d.save();
        return d;
    }

    @Test
    void matrixPicksConfigPerObject() throws Exception {
        // a matches docs_a, b matches only docs_all, and the folder matches no set because both
        // sets select from dm_document.
        IDfSysObject a = doc("dm_document", "A", "alpha"), b = doc("dm_document", "B", "beta");
        IDfSysObject f = doc("dm_folder", "F", "alpha");
        assertEquals("naming_a", D2ModuleConfig.findValidConfigName(a, "d2_naming_config"));
        assertEquals("naming_all", D2ModuleConfig.findValidConfigName(b, "d2_naming_config"));
        assertEquals(List.of("naming_def"), D2ModuleConfig.findValidConfigNames(f, "d2_naming_config"));
        // Every matching config is returned in set order, with the default column last.
        assertEquals(List.of("naming_a", "naming_all", "naming_def"), D2ModuleConfig.findAllValidConfigNames(a, "d2_naming_config"));
        // A config still referenced by the matrix cannot be destroyed.
        assertThrows(D2MatrixDependenciesException.class, () -> s.getObjectByQualification("d2_naming_config where object_name = 'naming_a'").destroy());
        // Saving a second config under an existing name is rejected.
        assertThrows(C6ObjectNotUniqueException.class, () -> ((IDfPersistentObject) D2ModuleConfig.newObject(s, "d2_naming_config", "naming_a")).save());
        // With only a session there is no object to match against a set, so only the default
        // column is returned.
        assertEquals(List.of("naming_def"), D2ModuleConfig.findValidConfigNames(s, "d2_naming_config"));
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, "d2_naming_config", false);
        sw.check(null, "naming_all");
        sw.save();
        // A config newly checked in the default column comes after the existing one.
        assertEquals(List.of("naming_def", "naming_all"), D2ModuleConfig.findValidConfigNames(s, "d2_naming_config"));
        // This uncheck is written to the repository only by the save after docs_b is checked.
        sw.unCheck(null, "naming_all");
        set(s, "docs_b", "subject = 'beta'", 0);
        sw.check("docs_b", "naming_def");
        sw.save();
        assertEquals("naming_def", D2ModuleConfig.findValidConfigName(b, "d2_naming_config"));
        // Reverting matters because namingFromTemplatesAndCounters, which shares this repository,
        // expects beta documents to get naming_all.
        sw.unCheck("docs_b", "naming_def");
        sw.save();
    }

    @Test
    void aclFromConfig() throws Exception {
        IDfSysObject a = doc("dm_document", "ACL-A", "alpha"), b = doc("dm_document", "ACL-B", "beta");
        // apply returns true when it changes the object's ACL; the change is kept only once the
        // object is saved.
        assertTrue(D2AclConfig.apply(null, a));
        a.save();
        assertTrue(a.getACLName().matches("d2_[0-9a-f]+_[0-9a-f]+"), a.getACLName());
        IDfACL acl = a.getACL();
        assertEquals("dm_dbo", acl.getDomain());
        assertEquals("acl_a", acl.getDescription());
        assertEquals(IDfACL.DF_PERMIT_WRITE, acl.getPermit("grp_team"));
        // Besides the configured grant, the owner ends up with delete permission.
        assertEquals(IDfACL.DF_PERMIT_DELETE, acl.getPermit("dm_owner"));
        // A second apply finds the ACL already in place and reports no change.
        assertFalse(D2AclConfig.apply(null, a));
        assertTrue(D2AclConfig.apply(null, b));
        b.save();
        assertEquals("acl_static", b.getACLName());
        // dm_world was never granted in acl_a, so revoking it is rejected.
        assertThrows(IllegalArgumentException.class, () -> D2AclConfig.getInstanceByName(s, "acl_a").revoke("dm_world"));
    }

    @Test
    void autoLink() throws Exception {
        IDfSysObject a = doc("dm_document", "LINK-A", "alpha"), b = doc("dm_document", "LINK-B", "beta");
        assertTrue(D2LinkConfig.apply(null, a));
        a.save();
        assertTrue(D2LinkConfig.apply(null, b));
        b.save();
        assertEquals(List.of("/Projects/alpha"), paths(a));
        assertEquals(List.of("/Projects/beta"), paths(b));
        // The missing /Projects folder is created as a cabinet, since it sits at the root.
        assertEquals("dm_cabinet", s.getObjectByPath("/Projects").getType().getName());
        // audit_all audits d2_autolink, and the audit row's string_1 holds the link path.
        assertEquals("/Projects/alpha", TestRepository.dql(s, "select string_1 from dm_audittrail where event_name = 'd2_autolink' and audited_obj_id = '" + a.getObjectId() + "'"));
        // The document is already linked where the config wants it, so a second apply changes
        // nothing.
        assertFalse(D2LinkConfig.apply(null, a));
        // Paths without a leading slash are rejected.
        assertThrows(IllegalArgumentException.class, () -> D2LinkConfig.getInstanceByName(s, "link_all").appendPath(false, "Projects/x", "", "", ""));
    }

    /**
     * Collects the first folder path of every folder the document is linked to.
     */
    static List<String> paths(IDfSysObject doc) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < doc.getFolderIdCount(); i++)
            result.add(((IDfFolder) s.getObject(doc.getFolderId(i))).getFolderPath(0));
        return result;
    }

    @Test
    void auditEventsAndLabels() throws Exception {
        IDfSysObject a = doc("dm_document", "AUDIT-A", "alpha");
        D2AuditConfig.apply(a, "d2_checkin", "1.1", "p2", "p3", "p4", "p5");
        // d2_export is not among the audited events, so only the checkin produces a row.
        D2AuditConfig.apply(a, "d2_export", "x", null, null, null, null);
        String where = " from dm_audittrail where audited_obj_id = '" + a.getObjectId() + "'";
        assertEquals("1", TestRepository.dql(s, "select count(*)" + where));
        IDfPersistentObject row = s.getObjectByQualification("dm_audittrail where audited_obj_id = '" + a.getObjectId() + "'");
        // The five extra arguments land in string_1 through string_5, and the user is the admin
        // session's user.
        assertEquals("d2_checkin dmadmin 1.1 p2 p3 p4 p5", String.join(" ", row.getString("event_name"), row.getString("user_name"),
            row.getString("string_1"), row.getString("string_2"), row.getString("string_3"), row.getString("string_4"), row.getString("string_5")));
        // Asking for labels on event_name makes the collection render the event with its string_1
        // value, so the test expects Checkin (1.1).
        ID2Collection col = new D2Query(s).execute("select r_object_id, event_name, audited_obj_id, string_1, string_2, string_3, string_4, string_5" + where, List.of("event_name"));
        assertTrue(col.next());
        assertEquals("Checkin (1.1)", col.getLabel("event_name"));
        TestRepository.dql(s, "create dm_user object set user_name = 'jdoe', set user_login_name = 'jdoe', set user_password = 'pw'");
        // This config is saved through a non-admin user's session, and the test expects no event
        // to be registered as a result.
        ID2DctmAuditConfig byUser = D2DctmAuditConfig.getInstance(TestRepository.login(s.getDocbaseName(), "jdoe", "pw"));
        byUser.setEvents("dm_document", List.of("dm_save"));
        byUser.save();
        assertEquals(Set.of(), registered());
        ID2DctmAuditConfig dctm = D2DctmAuditConfig.getInstance(s);
        dctm.setEvents("dm_document", List.of("dm_save", "dm_checkin"));
        dctm.save();
        assertEquals(Set.of("dm_save", "dm_checkin"), registered());
        // Saving replaces the registered set: dm_checkin is unregistered once it drops out of the
        // list.
        dctm.setEvents("dm_document", List.of("dm_save"));
        dctm.save();
        assertEquals(Set.of("dm_save"), registered());
    }

    /**
     * Returns the audit events registered for dm_document as an unordered set, so the assertions
     * ignore registration order.
     */
    static Set<String> registered() throws Exception {
        IDfList list = s.getAuditTrailManager().getRegisteredEventsForType("dm_document", null, null, null);
        Set<String> result = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            result.add(list.getString(i));
        return result;
    }

    /**
     * Applies naming with the flag set to true, then saves so that the assertions read stored
     * values.
     */
    static IDfSysObject named(String name, String subject) throws Exception {
        IDfSysObject d = doc("dm_document", name, subject);
        D2NamingConfig.apply(null, d, true);
        d.save();
        return d;
    }

    @Test
    void namingFromTemplatesAndCounters() throws Exception {
        for (int i = 1; i <= 3; i++)
            assertEquals("A-000" + i, named("A" + i, "alpha").getObjectName());
        assertEquals(3, D2NamingConfig.getInstanceByName(s, "naming_a").getCounter());
        // Only one warning mail arrives over the three names, with the config name in its subject.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("WARNING - Naming config naming_a", mail.getReceivedMessages()[0].getSubject());
        // The interval 1..3 is used up, so a fourth name raises the empty-counter error.
        assertThrows(D2NamingEmptyCounterException.class, () -> named("A4", "alpha"));
        IDfSysObject b1 = named("B1", "beta"), b2 = named("B2", "beta");
        assertEquals("beta,beta-01", b1.getAllRepeatingStrings("keywords", ","));
        assertEquals("beta,beta-02", b2.getAllRepeatingStrings("keywords", ","));
        // The counter for key beta reached 2 after b1 and b2.
        assertEquals("2", TestRepository.dql(s, "select counter from d2_naming_counter where naming_config = 'naming_all' and counter_key = 'beta'"));
        IDfSysObject f = doc("dm_folder", "F1", "x");
        // A folder falls in no document set and gets naming_def; the object is not saved, and the
        // title is read from memory.
        D2NamingConfig.apply(null, f, true);
        assertEquals("F1-def", f.getTitle());
        // An interval whose start equals its end is rejected.
        assertThrows(IllegalArgumentException.class, () -> new D2NamingInterval(5, 5));
    }
}
