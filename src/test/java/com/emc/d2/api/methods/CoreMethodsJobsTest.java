/*
 * Integration tests run D2 method classes against one repository that setUp builds, and check the
 * results by re-reading objects and counting rows through DQL. The tests cover core processing,
 * child ACL updates, the bulk thumbnail audit, cleanup and relinking after a dictionary change.
 * Each method is started in several ways: as a command-line string array, through session-based
 * main or start with an argument map, or through a dm_job whose method_arguments hold the options.
 * All helpers use the static session, so setUp must run first. The expected names, folders and
 * ACLs come from the rules that CoreRulesJobsTest.configure installs. Objects and configuration
 * made in one test stay in the repository for the later tests.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.comments.D2cNote;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.ID2Dictionary;
import com.emc.d2.api.config.dictionary.ID2DictionaryValue;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.CoreRulesJobsTest;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.link.ID2LinkConfig;
import com.emc.d2.api.config.modules.massupdate.D2cMassCreateQueue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreMethodsJobsTest {
    static IDfSession s;

    @BeforeAll
    static void setUp() throws Throwable {
        s = TestRepository.newRepository();
        int port;
        // Port 0 makes the operating system pick a free port; try-with-resources closes the socket
        // before configure gets the number, so the port is free but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreRulesJobsTest.configure(s, port);
    }

    static IDfSysObject doc(String type, String name, String subject) throws Exception {
        return CoreRulesJobsTest.doc(s, type, name, subject);
    }

    static String dql(String statement) throws Exception {
        return TestRepository.dql(s, statement);
    }

    /**
     * Loads the object again by id, so assertions see what the method saved on the server and not
     * the caller's stale in-memory copy.
     */
    static IDfSysObject fetch(IDfSysObject doc) throws Exception {
        return (IDfSysObject) s.getObject(doc.getObjectId());
    }

    /**
     * Gives one path for each folder the object is linked to, in r_folder_id order, using the
     * first path of each folder; an unlinked object gives an empty list.
     */
    static List<String> paths(IDfSysObject doc) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < doc.getFolderIdCount(); i++)
            result.add(((IDfFolder) s.getObject(doc.getFolderId(i))).getFolderPath(0));
        return result;
    }

    /**
     * Each argument string becomes one value of the repeating method_arguments attribute, with
     * option and value together, for example "-scan_queue true"; the returned id is passed as
     * -job_id.
     */
    static IDfId job(String name, String method, String... arguments) throws Exception {
        IDfSysObject job = (IDfSysObject) s.newObject("dm_job");
        job.setObjectName(name);
        job.setString("method_name", method);
        for (String argument : arguments)
            job.appendString("method_arguments", argument);
        job.save();
        return job.getObjectId();
    }

    /**
     * The caller passes the rest of the statement after "from"; parseInt throws if dql returns
     * null or anything that is not a number.
     */
    static int count(String where) throws Exception {
        return Integer.parseInt(dql("select count(*) from " + where));
    }

    @Test
    void coreMethodFromCommandLineApiAndJobs() throws Throwable {
        IDfSysObject a = doc("dm_document", "CM-A", "alpha"), b = doc("dm_document", "CM-B", "beta");
        // The login ticket is used as the password, and -id names a single object.
        D2Method.main(new String[] {"-class_name", D2CoreMethod.class.getName(), "-docbase_name", s.getDocbaseName(), "-user_name", "dmadmin",
            "-password", s.getLoginTicket(), "-id", a.getObjectId().getId(), "-create", "true"});
        a = fetch(a);
        // The new name, the folder and the d2_ ACL prefix all come from the rules installed in
        // setUp.
        assertEquals("A-0001", a.getObjectName());
        assertEquals(List.of("/Projects/alpha"), paths(a));
        assertTrue(a.getACLName().startsWith("d2_"), a.getACLName());
        // Exactly one audit entry each for the security step and the autolink step on this object.
        assertEquals(1, count("dm_audittrail where event_name = 'd2_security' and audited_obj_id = '" + a.getObjectId() + "'"));
        assertEquals(1, count("dm_audittrail where event_name = 'd2_autolink' and audited_obj_id = '" + a.getObjectId() + "'"));

        // A list value passes several ids in one run; a, already processed above, is included
        // again.
        D2Method.start(s, D2CoreMethod.class, Map.of("-id", List.of(a.getObjectId(), b.getObjectId()), "-create", true));
        b = fetch(b);
        // The repeating keywords values are joined with commas, so this checks both values and
        // their order.
        assertEquals("beta,beta-01", b.getAllRepeatingStrings("keywords", ","));
        assertEquals(List.of("/Projects/beta"), paths(b));
        assertEquals("acl_static", b.getACLName());

        IDfSysObject c = doc("dm_document", "CM-C", "beta"), d = doc("dm_document", "CM-D", "beta");
        D2cMassCreateQueue.addCreation(s, c.getObjectId());
        D2cMassCreateQueue.addCreation(s, d.getObjectId());
        // The queued ids are processed by a job run, and then the queue must be empty.
        D2Method.main(s, D2CoreMethod.class, Map.of("-job_id", job("core_queue", "D2CoreMethod", "-scan_queue true", "-create true")));
        assertEquals(List.of("/Projects/beta"), paths(fetch(c)));
        assertEquals("acl_static", fetch(d).getACLName());
        assertEquals(0, count("d2c_mass_create_queue"));

        IDfSysObject e = doc("dm_document", "CM-E", "gamma");
        // The DQL filter is wrapped in escaped double quotes so that the whole statement stays one
        // argument value inside the job's argument string.
        D2Method.main(s, D2CoreMethod.class, Map.of("-job_id", job("core_filter", "D2CoreMethod", "-dql_filter \"select r_object_id from dm_document where object_name = 'CM-E'\"")));
        assertEquals(List.of("/Projects/gamma"), paths(fetch(e)));

        IDfSysObject f = doc("dm_document", "CM-F", "delta");
        // The filter given here is a delete statement, not a select; the assertion expects f to
        // still exist and to stay in /Temp.
        D2Method.start(s, D2CoreMethod.class, Map.of("-dql_filter", "delete dm_document objects"));
        assertEquals(List.of("/Temp"), paths(fetch(f)));

        IDfSysObject g = doc("dm_sysobject", "CM-G", "alpha");
        IDfFolder target = (IDfFolder) s.getObjectByPath("/Resources");
        // -link_id names the target folder directly, so g ends up in /Resources only.
        D2Method.start(s, D2CoreMethod.class, Map.of("-id", g.getObjectId(), "-link_id", target.getObjectId()));
        assertEquals(List.of("/Resources"), paths(fetch(g)));
    }

    @Test
    void methodReturnIsSavedWithConfigAcl() throws Throwable {
        IDfSysObject r = (IDfSysObject) s.newObject("c6_method_return");
        r.save();
        // The object was saved with no ACL set on it, yet it is expected to carry d2_acl_config.
        assertEquals("d2_acl_config", dql("select acl_name from c6_method_return where r_object_id = '" + r.getObjectId() + "'"));
    }

    @Test
    void updateChildAcls() throws Throwable {
        dql("create dm_group object set group_name = 'grp_audit'");
        IDfSysObject a = doc("dm_document", "UA-A", "alpha"), c = doc("dm_document", "UA-C", "beta");
        // A null first argument applies the ACL configuration to a; aclA keeps the name that
        // results, for the check at the end.
        D2AclConfig.apply(null, a);
        a.save();
        String aclA = a.getACLName();
        // Points c at an ACL name with no dm_acl object, so the child update must recover it.
        dql("update dm_sysobject objects set acl_name = 'lost_acl' where r_object_id = '" + c.getObjectId() + "'");
        // An ACL with the d2_ prefix that no object uses; it is expected to be gone after the
        // update.
        dql("create dm_acl object set object_name = 'd2_1_2', set owner_name = 'dmadmin'");
        ID2AclConfig aclStatic = D2AclConfig.getInstanceByName(s, "acl_static");
        aclStatic.grant("grp_team", IDfACL.DF_PERMIT_DELETE, null, null);
        aclStatic.save();
        ID2AclConfig configA = D2AclConfig.getInstanceByName(s, "acl_a");
        configA.grant("grp_audit", IDfACL.DF_PERMIT_READ, null, null);
        configA.save();

        // Runs the child update for acl_static; the asserts that follow expect the new grant, a
        // recovery ACL for lost_acl, c moved to acl_static, and d2_1_2 removed.
        D2AclConfig.callUpdateChildACLMethod(s, "acl_static");
        assertEquals(IDfACL.DF_PERMIT_DELETE, DfSessionUtil.getACL(s, "acl_static").getPermit("grp_team"));
        assertEquals("D2 Recovery ACL", dql("select description from dm_acl where object_name = 'lost_acl'"));
        // the only orphan is the one made above: new objects get their creator's default ACL
        assertEquals("1", dql("select count(*) from dm_acl where description = 'D2 Recovery ACL'"));
        IDfACL recovery = (IDfACL) s.getObjectByQualification("dm_acl where object_name = 'lost_acl'");
        assertEquals(IDfACL.DF_PERMIT_READ, recovery.getPermit("dm_world"));
        assertEquals(IDfACL.DF_PERMIT_DELETE, recovery.getPermit("dm_owner"));
        assertEquals(IDfACL.DF_PERMIT_DELETE, recovery.getPermit("dmadmin"));
        assertEquals("acl_static", fetch(c).getACLName());
        assertNull(dql("select r_object_id from dm_acl where object_name = 'd2_1_2'"));

        // The ¬ character separates two configuration names; the first does not exist, and the
        // check below expects acl_a to be applied anyway.
        D2Method.main(new String[] {"-class_name", D2UpdateChildACLMethod.class.getName(), "-docbase_name", s.getDocbaseName(), "-user_name", "dmadmin",
            "-password", s.getLoginTicket(), "-acl_config_name", "nosuch\u00acacl_a"});
        assertEquals(IDfACL.DF_PERMIT_READ, DfSessionUtil.getACL(s, aclA).getPermit("grp_audit"));
    }

    @Test
    void bulkThumbnailAuditSkipsMissingObjects() throws Throwable {
        // x is created and then destroyed, so its id in the list below points to nothing.
        IDfSysObject x = doc("dm_document", "BA-X", "alpha"), a = doc("dm_document", "BA-A", "alpha"), b = doc("dm_document", "BA-B", "beta");
        String xId = x.getObjectId().getId();
        x.destroy();
        dql("create dm_user object set user_name = 'jdoe', set user_login_name = 'jdoe', set user_password = 'pw'");
        // The method runs in jdoe's session, so the audit entries must name jdoe and not dmadmin.
        IDfSession jdoe = TestRepository.login(s.getDocbaseName(), "jdoe", "pw");
        // Boolean.FALSE makes a synchronous launch, so the audit rows exist when the loop below
        // reads them.
        D2Method.startWithCallerInfo(jdoe, D2BulkAuditThumbnailMethod.class, Boolean.FALSE, Map.of("-list_id", List.of(xId, a.getObjectId().getId(), b.getObjectId().getId())));
        for (IDfSysObject o : new IDfSysObject[] {a, b})
            assertEquals("jdoe", dql("select user_name from dm_audittrail where event_name = 'd2_thumbnail_get' and audited_obj_id = '" + o.getObjectId() + "'"));
    }

    @Test
    void cleanNotesAclsAndHyperlinks() throws Throwable {
        IDfSysObject a = doc("dm_document", "CL-A", "alpha"), b = doc("dm_document", "CL-B", "beta"), gone = doc("dm_document", "CL-X", "beta");
        // Gives a some content before notes are made for it.
        File text = File.createTempFile("note", ".txt");
        Files.writeString(text.toPath(), "note");
        a.setContentType("crtext");
        a.setFile(text.getPath());
        a.save();
        // n1 is a note made for a, while n2 is a note with no document; the cleanup must tell them
        // apart.
        IDfId n1 = D2cNote.newObject(s, a).getObjectId();
        IDfSysObject n2 = (IDfSysObject) s.newObject("d2c_note");
        n2.setObjectName("N2");
        n2.save();
        // d2_1_2 is not used by anything, d2_3_4 is given to b, and the two query ACLs belong to
        // dm_dbo.
        dql("create dm_acl object set object_name = 'd2_1_2', set owner_name = 'dmadmin'");
        dql("create dm_acl object set object_name = 'd2_3_4', set owner_name = 'dmadmin'");
        dql("create dm_acl object set object_name = 'd2_acl_private_query', set owner_name = 'dm_dbo'");
        dql("create dm_acl object set object_name = 'd2_acl_public_query', set owner_name = 'dm_dbo'");
        b.setACL(DfSessionUtil.getACL(s, "d2_3_4"));
        b.save();
        // l2 points at the chronicle of gone, which is destroyed on the next line, so l2 is left
        // dangling.
        IDfId l1 = hyperlink("L1", a), l2 = hyperlink("L2", gone);
        gone.destroy();
        String[] base = {"-class_name", D2CleanMethod.class.getName(), "-docbase_name", s.getDocbaseName(), "-user_name", "dmadmin", "-password", s.getLoginTicket()};

        assertTrue(exists(n1), "created");
        // With no clean options the run must delete nothing.
        D2Method.main(base);
        assertTrue(exists(n1) && exists(n2.getObjectId()) && exists(l2));
        List<String> args = new ArrayList<>(List.of(base));
        args.addAll(List.of("-clean_native_note", "true", "-clean_acl", "true", "-clean_hyperlink", "true"));
        D2Method.main(args.toArray(new String[0]));
        // Expected after the clean run: n1 and l1 kept, while n2 and l2 are deleted.
        assertEquals(List.of(true, false, true, false), List.of(exists(n1), exists(n2.getObjectId()), exists(l1), exists(l2)));
        assertNull(dql("select r_object_id from dm_acl where object_name = 'd2_1_2'"));
        assertEquals("d2_3_4", dql("select object_name from dm_acl where object_name = 'd2_3_4'"));
        // All four of these ACLs must survive the ACL cleanup.
        assertEquals("4", dql("select count(*) from dm_acl where object_name in ('d2_acl_public', 'd2_acl_config', 'd2_acl_private_query', 'd2_acl_public_query')"));
        // Adding -id for a to the same options is expected to delete n1 as well.
        args.addAll(List.of("-id", a.getObjectId().getId()));
        D2Method.main(args.toArray(new String[0]));
        assertEquals(false, exists(n1));
    }

    static IDfId hyperlink(String name, IDfSysObject source) throws Exception {
        IDfSysObject link = (IDfSysObject) s.newObject("d2_link");
        link.setObjectName(name);
        link.setId("src_doc_chron_id", source.getChronicleId());
        link.save();
        return link.getObjectId();
    }

    static boolean exists(IDfId id) throws Exception {
        // The (all) form counts every version, so a destroyed object gives 0.
        return count("dm_sysobject(all) where r_object_id = '" + id + "'") == 1;
    }

    @Test
    void relinkAfterDictionaryChange() throws Throwable {
        ID2Dictionary countries = D2Dictionary.newObject(s, "countries");
        ((IDfSysObject) countries).appendString("alias_name", "label");
        countries.save();
        ID2DictionaryValue fr = countries.newValue("FR");
        fr.setAliasValue("label", "France");
        fr.save();
        ID2DictionaryValue de = countries.newValue("DE");
        de.setAliasValue("label", "Germany");
        de.save();
        countries.save();
        ID2LinkConfig link = D2LinkConfig.newObject(s, "link_country");
        // The folder path is built from the label of the dictionary value named by the document's
        // subject, so subject FR gives /Countries/France.
        link.appendPath(false, "/Countries/$value(subject.countries.label)", "", "", "");
        link.save();
        // Enables link_country for the docs_all document set, so linking applies it.
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, "d2_link_config", false);
        sw.check("docs_all", "link_country");
        sw.save();
        IDfSysObject c1 = doc("dm_document", "DU-C1", "FR"), c2 = doc("dm_document", "DU-C2", "DE");
        for (IDfSysObject c : new IDfSysObject[] {c1, c2}) {
            D2LinkConfig.apply(null, c);
            c.save();
        }
        // Changes the FR label after c1 is already linked under the old label.
        fr.setAliasValue("label", "French Republic");
        fr.save();
        countries.save();

        // An event other than d2_dictionary_update, followed by a run with -autolink false; after
        // both, c1 must still be in /Countries/France.
        D2Method.main(s, D2DocbaseUpdateMethod.class, Map.of("-event", "d2_other", "-name", "countries"));
        D2Method.main(s, D2DocbaseUpdateMethod.class, Map.of("-event", "d2_dictionary_update", "-name", "countries", "-autolink", false));
        assertTrue(paths(fetch(c1)).contains("/Countries/France"));
        // Queues the update request; the D2JobDocbaseUpdate job then works through the queue, and
        // c1 must move to the new label folder.
        D2DocbaseUpdateMethod.requestDocbaseUpdate(s, "countries", "d2_dictionary_update", false);
        IDfId job = s.getIdByQualification("dm_job where object_name = 'D2JobDocbaseUpdate'");
        D2Method.main(s, D2DocbaseUpdateMethod.class, Map.of("-job_id", job));
        List<String> p1 = paths(fetch(c1));
        assertTrue(p1.contains("/Countries/French Republic") && !p1.contains("/Countries/France"), p1.toString());
        assertTrue(paths(fetch(c2)).contains("/Countries/Germany"));
        // No queue item for this queue may be left without a dequeued_by value.
        assertEquals(0, count("dmi_queue_item where name = 'd2_update_docbase_queue' and dequeued_by is nullstring"));
    }
}
