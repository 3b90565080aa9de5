/*
 * Builds one shared source repository with two naming configs and two menu parents, each holding
 * an "Open" menu config, then checks export, import, XML config, specifications, comparison,
 * options, applications, module configs, cache refresh and install defaults. Some tests work on
 * that shared session, others on fresh repositories from TestRepository. Results are read back
 * through DQL, flattened by rows() and content(), or through zip() and read() for archives.
 * Several tests add to or change objects in src, so a new test should not assume src still holds
 * only what source() created.
 */
package com.emc.d2.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.tools.DqlRunner;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.application.D2Application;
import com.emc.d2.api.config.application.ID2Application;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenuConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenusConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.ID2NamingConfig;
import com.emc.d2.api.config.preset.D2PresetConfig;
import com.emc.d2.api.config.preset.ID2PresetConfig;
import com.emc.d2.api.exceptions.D2ApplicationInUseException;
import com.emc.d2.api.exceptions.D2MatrixDependenciesException;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2RefreshCacheMethod;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration administration: export, import, XML config, specification, compare, options,
 * module configs, cache refresh and install defaults, on repositories of the stand-in.
 */
class ConfigAdminJobsTest {
    private static IDfSession src;

    @BeforeAll
    static void source() throws Exception {
        src = TestRepository.newRepository();
        D2Session.initTBO(src);
        // naming_a carries counter 7 and two application names; the export and import tests later
        // expect exactly these values, as "naming_a 7 App1,App2".
        ID2NamingConfig namingA = D2NamingConfig.newObject(src, "naming_a");
        namingA.setCounter(7);
        namingA.setApplicationNames(Arrays.asList("App1", "App2"));
        namingA.save();
        ID2NamingConfig namingB = D2NamingConfig.newObject(src, "naming_b");
        // The attributes are written b before a on purpose: the export and import checks expect
        // <root a="1" b="2"/>, which proves the content is rewritten with the attributes
        // reordered.
        setXmlContent((IDfSysObject) namingB, "<root b=\"2\" a=\"1\"/>");
        namingB.save();
        // "Menu:B" holds a colon so the tests can see that the zip path uses Menu_B while the
        // imported parent_name stays Menu:B.
        for (String menus : new String[] { "MenuA", "Menu:B" }) {
            D2MenusConfig.newObject(src, menus).save();
            IDfSysObject open = (IDfSysObject) D2MenuConfig.newObject(src, "Open", menus);
            // Each title names its parent, so after import the pairs "parent title" show that each
            // child landed under the right parent.
            open.setTitle("open of " + menus);
            // Only the child under Menu:B gets XML content, so only that child should have a
            // contents/ entry in the export.
            if (menus.equals("Menu:B")) {
                setXmlContent(open, "<menu name=\"b\"/>");
            }
            open.save();
        }
    }

    @Test
    void exportWritesTheConfigurationToAZip() throws Exception {
        // The arguments mean that the first export includes d2_menus_config; the second export
        // differs only in its fifth argument.
        Map<String, String> zip = read(new D2Config(src).getZipExport(null, "", true, null, true));
        assertTrue(zip.get("D2.xml").contains("<export_sequence>"));
        // New-format export writes one element per attribute, each with a value attribute.
        assertTrue(zip.get("d2_naming_config/naming_a.xml").contains("<d2_naming_config new_format=\"true\"><object_name value=\"naming_a\"/>"));
        // Repeating values come out as one repeating element each, in stored order.
        assertTrue(zip.get("d2_naming_config/naming_a.xml").contains("<application_names><repeating value=\"App1\"/><repeating value=\"App2\"/></application_names>"));
        // Content lives under a contents/ folder beside the object's own XML, with the attributes
        // reordered.
        assertTrue(zip.get("d2_naming_config/contents/naming_b.xml").contains("<root a=\"1\" b=\"2\"/>"));
        assertTrue(zip.containsKey("d2_menus_config/MenuA.xml"));
        // A child menu config is stored in a folder named after its parent and records that parent
        // in parent_name.
        assertTrue(zip.get("d2_menus_config/MenuA/Open.xml").contains("<parent_name value=\"MenuA\"/>"));
        // The colon in "Menu:B" becomes an underscore in the entry path.
        assertTrue(zip.containsKey("d2_menus_config/Menu_B/contents/Open.xml"));

        Map<String, String> noLegacy = read(new D2Config(src).getZipExport(null, "", true, null, false));
        assertTrue(noLegacy.containsKey("d2_naming_config/naming_a.xml"));
        // With the fifth argument false, no menu entries are written and D2.xml does not list them
        // in its sequence.
        assertFalse(noLegacy.keySet().stream().anyMatch(name -> name.startsWith("d2_menus_config")));
        assertFalse(noLegacy.get("D2.xml").contains("d2_menus_config"));
    }

    @Test
    void importZipRestoresResetsAndSelects() throws Exception {
        File zip = new D2Config(src).getZipExport(null, "", true, null, true);
        IDfSession target = TestRepository.newRepository();
        // naming_z exists only in the target, so the later imports can show whether the target's
        // own configs survive.
        TestRepository.dql(target, "create d2_naming_config object set object_name = 'naming_z'");

        // Import with the second argument false merges: naming_z remains, and null comes back
        // because nothing needed reporting. "naming_b 0 " shows a counter of 0 and empty
        // application names, which leave a trailing space.
        assertNull(new D2Config(target).importZip(zip, false, null, new ArrayList<>(), false, true, null, true));
        assertEquals(Arrays.asList("naming_a 7 App1,App2", "naming_b 0 ", "naming_z 0 "),
                rows(target, "select r_object_id, object_name, counter, application_names from d2_naming_config order by object_name"));
        // content() strips any XML declaration, so this compares only the restored markup.
        assertEquals("<root a=\"1\" b=\"2\"/>", content(target, "d2_naming_config where object_name = 'naming_b'"));
        assertEquals(Arrays.asList("Menu:B open of Menu:B", "MenuA open of MenuA"),
                rows(target, "select parent_name, title from d2_menu_config order by parent_name"));
        // The content is found by its parent name, Menu:B, not by the Menu_B path it had in the
        // zip.
        assertEquals("<menu name=\"b\"/>", content(target, "d2_menu_config where parent_name = 'Menu:B'"));

        // With the second argument true, configs missing from the zip are removed (naming_z is
        // gone) and the menu configs are not duplicated.
        new D2Config(target).importZip(zip, true, null, new ArrayList<>(), false, true, null, true);
        assertEquals(Arrays.asList("naming_a", "naming_b"), rows(target, "select object_name from d2_naming_config order by object_name"));
        assertEquals("2", TestRepository.dql(target, "select count(*) from d2_menu_config"));

        // Restricts the import to naming_a of d2_naming_config; the map is keyed by type name and
        // holds object names.
        Map<String, Set<String>> onlyA = new HashMap<>();
        onlyA.put("d2_naming_config", Collections.singleton("naming_a"));
        TestRepository.dql(target, "update d2_naming_config objects set counter = 99 where object_name = 'naming_a'");
        // The fifth argument false leaves an existing selected object as it is, so the counter
        // stays 99.
        new D2Config(target).importZip(zip, false, onlyA, new ArrayList<>(), false, true, null, true);
        assertEquals("99", TestRepository.dql(target, "select counter from d2_naming_config where object_name = 'naming_a'"));
        // The fifth argument true overwrites it, restoring the exported counter of 7.
        new D2Config(target).importZip(zip, false, onlyA, new ArrayList<>(), true, true, null, true);
        assertEquals("7", TestRepository.dql(target, "select counter from d2_naming_config where object_name = 'naming_a'"));

        // The older layout uses D2-Config.xml with values as XML attributes and a backslash path;
        // the backslash entry becomes the object's content.
        File old = zip("D2-Config.xml", "<D2><d2_naming_config object_name=\"naming_o\" counter=\"3\" application_names=\"App1\"/></D2>",
                "d2_naming_config\\naming_o.xml", "<old/>");
        assertNull(new D2Config(target).importZip(old, false, null, new ArrayList<>(), false, true, null, true));
        assertEquals("3", TestRepository.dql(target, "select counter from d2_naming_config where object_name = 'naming_o'"));
        assertEquals("<old/>", content(target, "d2_naming_config where object_name = 'naming_o'"));

        // A document set whose only parent, "nowhere", does not exist; the import skips it and
        // returns a PDF report instead of null.
        File orphan = zip("D2.xml", "<D2><export_sequence><d2_documentset/></export_sequence></D2>",
                "d2_documentset\\set_o.xml", "<d2_documentset new_format=\"true\"><object_name value=\"set_o\"/><order_no value=\"1\"/>"
                        + "<parent_names><repeating value=\"nowhere\"/></parent_names><parent_order_no><repeating value=\"1\"/></parent_order_no></d2_documentset>");
        PdfReport report = new D2Config(target).importZip(orphan, false, null, new ArrayList<>(), false, true, null, true);
        assertNotNull(report);
        // ISO_8859_1 maps each byte to one character, so the %PDF signature check does not depend
        // on the file decoding as UTF-8.
        assertTrue(new String(Files.readAllBytes(report.getFile().toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertEquals("0", TestRepository.dql(target, "select count(*) from d2_documentset where object_name = 'set_o'"));
    }

    @Test
    void xmlConfigExportAndImport() throws Exception {
        // The switch makes naming_a a default config name, so the generated XML has something to
        // carry beside the config itself.
        ID2DocumentSetSwitch namingSwitch = D2DocumentSetSwitch.getInstanceByName(src, "d2_naming_config", true);
        namingSwitch.appendDefaultConfigName("naming_a");
        namingSwitch.save();
        String xml = xmlConfig(src);
        XmlNode configType = XmlUtil.loadFromString(xml).getRootXmlNode().getChildXmlNodesByAttributeDescent("configtype", "value", "d2_naming_config").get(0);
        // The d2_naming_config section holds exactly one element with the id
        // d2_naming_config/naming_a.
        assertEquals(1, configType.getAllXmlNodesByAttributeDescent("elementid", "d2_naming_config/naming_a").size());
        // Repeating values keep their stored order in the XML.
        assertTrue(xml.indexOf("\"App1\"") < xml.indexOf("\"App2\""));

        ((IDfPersistentObject) namingSwitch).destroy();
        TestRepository.dql(src, "update d2_naming_config objects set counter = 99, truncate application_names, append application_names = 'X' where object_name = 'naming_a'");
        ImportXmlConfig importer = new ImportXmlConfig();
        // With the fifth argument false an existing object is kept, so naming_a stays "99 X", the
        // method returns false, and the destroyed switch is not recreated.
        assertFalse(importer.importXmlConfiguration(XmlUtil.loadFromString(xml), src, null, new HashMap<>(), false, false, new PdfReport()));
        assertEquals(Collections.singletonList("99 X"), rows(src, "select r_object_id, counter, application_names from d2_naming_config where object_name = 'naming_a'"));
        assertEquals("0", TestRepository.dql(src, "select count(*) from d2_documentset_switch where object_name = 'd2_naming_config'"));
        // With the fifth argument true naming_a is overwritten back to "7 App1,App2" and recorded
        // in getOverwrittenElements under its type.
        importer.importXmlConfiguration(XmlUtil.loadFromString(xml), src, null, new HashMap<>(), true, false, new PdfReport());
        assertEquals(Collections.singletonList("7 App1,App2"), rows(src, "select r_object_id, counter, application_names from d2_naming_config where object_name = 'naming_a'"));
        assertTrue(importer.getOverwrittenElements().get("d2_naming_config").contains("naming_a"));

        String missing = "<root><configtype value=\"d2_missing_config\"><element elementid=\"d2_missing_config/m\">"
                + "<attribute name=\"object_name\" value=\"m\"/></element></configtype></root>";
        // A config type unknown to the repository makes the call return true when the sixth
        // argument is true.
        assertTrue(importer.importXmlConfiguration(XmlUtil.loadFromString(missing), src, null, new HashMap<>(), true, true, new PdfReport()));
        // The same importer returns false again for valid XML, so a true result from the earlier
        // call does not carry over.
        assertFalse(importer.importXmlConfiguration(XmlUtil.loadFromString(xml), src, null, new HashMap<>(), true, false, new PdfReport()));
    }

    @Test
    void xmlConfigImportBeforeADocumentSetWithoutDocumentSets() throws Exception {
        IDfSession target = TestRepository.newRepository();
        String naming = "<root><configtype value=\"d2_naming_config\"><element elementid=\"d2_naming_config/naming_i\">"
                + "<attribute name=\"object_name\" value=\"naming_i\"/></element></configtype></root>";
        // Passing document set "set1" to a repository without document sets still creates the
        // config and returns false.
        assertFalse(new ImportXmlConfig().importXmlConfiguration(XmlUtil.loadFromString(naming), target, "set1", new HashMap<>(), false, false, new PdfReport()));
        assertEquals("1", TestRepository.dql(target, "select count(*) from d2_naming_config where object_name = 'naming_i'"));
        // The import leaves no in-progress marker behind once it ends.
        assertFalse(D2Config.isImportInProgress(target));
    }

    @Test
    void presetImportInvalidatesRecentlyUsedProfiles() throws Exception {
        ID2PresetConfig preset = D2PresetConfig.newObject(src, "pc1");
        preset.save();
        for (String value : new String[] { "v1", "v2" }) {
            // Two values, v1 and v2, each with a recently-used profile that points at it and
            // starts valid.
            preset.addValues("cp1", "a|" + value, false, value, new ArrayList<>(), new ArrayList<>(), "t", 0, "", false);
            TestRepository.dql(src, "create d2_recently_used_profile object set preset_profile_config_name = 'pc1', set preset_profile_value_name = '"
                    + value + "', set profile_type = 2, set is_invalid = false");
        }
        // The export is taken while both values exist; the second import reuses it minus one row.
        XmlNode export = preset.getXmlExport();
        String sequence = "<D2><export_sequence><d2_preset_config/></export_sequence></D2>";
        new D2Config(src).importZip(zip("D2.xml", sequence, "d2_preset_config\\pc1.xml", export.toString()), false, null, new ArrayList<>(), false, true, null, true);
        // Re-importing an unchanged preset leaves both profiles valid; booleans print as T or F,
        // and "order by 1" sorts on the first selected column.
        assertEquals(Arrays.asList("v1 F", "v2 F"), rows(src, "select preset_profile_value_name, is_invalid from d2_recently_used_profile order by 1"));

        // Dropping the second row node removes v2, so only the profile pointing at v2 is marked
        // invalid.
        export.removeXmlNode(export.getAllXmlNodesByNameDescent("row").get(1));
        new D2Config(src).importZip(zip("D2.xml", sequence, "d2_preset_config\\pc1.xml", export.toString()), false, null, new ArrayList<>(), false, true, null, true);
        assertEquals(Arrays.asList("v1 F", "v2 T"), rows(src, "select preset_profile_value_name, is_invalid from d2_recently_used_profile order by 1"));
    }

    @Test
    void htmlSpecificationOfAnXmlConfig() throws Exception {
        File config = File.createTempFile("config", ".xml");
        Files.write(config.toPath(), xmlConfig(src).getBytes(StandardCharsets.UTF_8));
        // With a null output path the generator picks and returns its own file, an HTML page
        // holding the config's type, object and value names plus inline style and script.
        String html = new String(Files.readAllBytes(XmlSpecificationGenerator.generateXmlSpecification(config, null, "en", "config.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("d2_naming_config") && html.contains("naming_a") && html.contains("App2"));
        assertTrue(html.contains("<style") && html.contains("<script"));

        File given = new File(config.getParentFile(), config.getName() + ".html");
        // A given path is returned as the result and gets written there.
        assertEquals(given, XmlSpecificationGenerator.generateXmlSpecification(config, given.getPath(), "en", "config.xml"));
        assertTrue(given.length() > 0);
        // The locale "xx" yields an empty file rather than an exception.
        assertEquals(0, XmlSpecificationGenerator.generateXmlSpecification(config, null, "xx", "config.xml").length());
    }

    @Test
    void compareEndsAtTheComparisonLicence() throws Exception {
        File one = File.createTempFile("config", ".xml");
        Files.write(one.toPath(), "<root><configtype value=\"d2_naming_config\"/></root>".getBytes(StandardCharsets.UTF_8));
        File two = File.createTempFile("config", ".xml");
        Files.write(two.toPath(), "<root><configtype value=\"d2_property_config\"/></root>".getBytes(StandardCharsets.UTF_8));
        // Two-way comparison with no base file returns an .html file that stays empty.
        File twoWay = XmlConfigMergeGenerator.generateMergeFile(null, one, two, null, "en", false, null, "repo1", "repo2", false, false, false);
        assertTrue(twoWay.getName().endsWith(".html") && twoWay.length() == 0);
        File path = new File(one.getPath() + ".merge.html");
        // Three-way comparison returns the requested path without creating that file.
        assertEquals(path, XmlConfigMergeGenerator.generateMergeFile(one, one, two, path.getPath(), "en", true, "a", "repo1", "repo2", false, false, false));
        assertFalse(path.exists());
    }

    @Test
    void optionsAndApplications() throws Exception {
        IDfSession session = TestRepository.newRepository();
        D2Session.initTBO(session);
        // Three groups and two users; only u1 joins grp_app1, which later decides who sees App1.
        for (String group : new String[] { "grp_cfg", "grp_client", "grp_app1" }) {
            TestRepository.dql(session, "create dm_group object set group_name = '" + group + "'");
        }
        for (String user : new String[] { "u1", "u2" }) {
            TestRepository.dql(session, "create dm_user object set user_name = '" + user + "', set user_login_name = '" + user + "', set user_password = 'pw'");
        }
        IDfGroup appGroup = session.getGroup("grp_app1");
        appGroup.addUser("u1");
        appGroup.save();
        // doc_a exists before the options are saved, so the save can be seen to switch existing
        // module docs to d2_acl_config.
        TestRepository.dql(session, "create d2_moduledoc_config object set object_name = 'doc_a'");

        ID2Options options = D2Options.getInstance(session);
        // getInstance leaves exactly one options object, with compare enabled and display mode 0.
        assertEquals(Collections.singletonList("1 T 0"), rows(session, "select count(*), enable_compare, attribute_list_display_mode from d2_options group by enable_compare, attribute_list_display_mode"));
        options.setConfigSecurityGroupName("grp_cfg");
        options.setClientSecurityGroupName("grp_client");
        options.save();
        // Accessor names and permits print as two parallel comma lists, for example "...,grp_cfg
        // ...,7"; the pattern requires grp_cfg to be last and the last permit to be 7, so grp_cfg
        // holds permit 7.
        assertTrue(rows(session, "select r_object_id, r_accessor_name, r_accessor_permit from dm_acl where object_name = 'd2_acl_config'").get(0).matches(".*grp_cfg [0-9,]*7$"));
        assertEquals("d2_acl_config", TestRepository.dql(session, "select acl_name from d2_moduledoc_config where object_name = 'doc_a'"));
        assertEquals("grp_cfg", options.getConfigSecurityGroup(session).getGroupName());

        for (String[] naming : new String[][] { { "naming_a", "App1" }, { "naming_b", "App2" } }) {
            ID2NamingConfig config = D2NamingConfig.newObject(session, naming[0]);
            config.setApplicationNames(Collections.singletonList(naming[1]));
            config.save();
        }
        // Only App1 gets an application object, restricted to grp_app1; App2 is named only by
        // naming_b.
        ID2Application app1 = D2Application.newObject(session, "App1");
        app1.setAccessorNames(Collections.singletonList("grp_app1"));
        app1.save();
        // u1, a member of grp_app1, sees both names; u2 sees only App2, whose access nothing
        // restricts.
        assertEquals("[App1, App2]", D2Application.getApplicationNamesForCurrentUser(TestRepository.login(session.getDocbaseName(), "u1", "pw")).toString());
        assertEquals("[App2]", D2Application.getApplicationNamesForCurrentUser(TestRepository.login(session.getDocbaseName(), "u2", "pw")).toString());
        // migrate creates the missing application object for App2, so both names now exist as
        // d2_application.
        D2Application.migrate(session);
        assertEquals(Arrays.asList("App1", "App2"), rows(session, "select object_name from d2_application order by object_name"));
        // App1 is still referenced by naming_a, so destroying it is refused.
        assertThrows(D2ApplicationInUseException.class, () -> ((IDfPersistentObject) app1).destroy());
    }

    @Test
    void moduleConfigAdministration() throws Exception {
        ID2NamingConfig naming = D2NamingConfig.newObject(src, "naming_x");
        naming.setCounter(3);
        naming.save();
        // rows() skips the column named r_object_id, so this row shows only the module type and
        // the folder path the config was filed in.
        assertEquals(Collections.singletonList("d2_naming_config /System/D2/Data/d2_naming_config"),
                rows(src, "select f.r_object_id, n.module_type, f.r_folder_path from d2_naming_config n, dm_folder f where n.i_folder_id = f.r_object_id and n.object_name = 'naming_x'"));
        // The export holds counter 3; importXml followed by save brings it back after the change
        // to 99.
        XmlNode export = naming.getXmlExport();
        naming.setCounter(99);
        naming.save();
        naming.importXml(export);
        naming.save();
        assertEquals("3", TestRepository.dql(src, "select counter from d2_naming_config where object_name = 'naming_x'"));
        // A second config with an existing name fails at save, not at creation.
        assertThrows(C6ObjectNotUniqueException.class, () -> D2NamingConfig.newObject(src, "naming_x").save());

        TestRepository.dql(src, "create d2_documentset object set object_name = 'set_x'");
        ID2DocumentSetSwitch namingSwitch = D2DocumentSetSwitch.getInstanceByName(src, "d2_naming_config", true);
        // Checking naming_x for set_x makes the config a dependency of the switch, which blocks
        // its deletion until it is unchecked.
        namingSwitch.check("set_x", "naming_x");
        namingSwitch.save();
        assertEquals("<documentset-list><documentset-name>set_x</documentset-name></documentset-list>", naming.getXmlListDocumentSet().toString());
        assertThrows(D2MatrixDependenciesException.class, () -> ((IDfPersistentObject) naming).destroy());
        namingSwitch.unCheck("set_x", "naming_x");
        namingSwitch.save();
        ((IDfPersistentObject) naming).destroy();
        assertEquals("0", TestRepository.dql(src, "select count(*) from d2_naming_config where object_name = 'naming_x'"));

        // A new subtype of d2_module_config is listed after every type in s_orderedD2ConfigTypes,
        // which keeps its own order first.
        TestRepository.dql(src, "create type d2_x_config (x string(32)) with supertype d2_module_config");
        List<String> types = D2ModuleConfig.getOrderedTypes(src);
        assertEquals(D2ModuleConfig.s_orderedD2ConfigTypes, types.subList(0, D2ModuleConfig.s_orderedD2ConfigTypes.size()));
        assertEquals("d2_x_config", types.get(types.size() - 1));
    }

    @Test
    void renamingADocumentSetKeepsTheOrderUnderIt() throws Exception {
        TestRepository.dql(src, "create d2_documentset object set object_name = 'set_p'");
        TestRepository.dql(src, "create d2_documentset object set object_name = 'set_c', append parent_names = 'set_p', append parent_order_no = 4");
        // Renaming the parent rewrites the child's parent_names entry while keeping its order
        // number 4 paired with it.
        D2DocumentSet.getInstanceByName(src, "set_p").renameTo("set_q");
        assertEquals(Collections.singletonList("set_q 4"), rows(src, "select r_object_id, parent_names, parent_order_no from d2_documentset where object_name = 'set_c'"));
    }

    @Test
    void refreshCacheCallsTheOtherClients() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port on the loopback address; the handler records
        // each request URI and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ID2Options options = D2Options.getInstance(src);
            // clientA and clientB point at this server; clientC uses port 1, where nothing in this
            // test listens.
            options.setClientURLS(Arrays.asList(base + "/clientA", base + "/clientB", "http://127.0.0.1:1/clientC"));
            options.save();
            D2OptionsCache.refreshCache();
            TestRepository.dql(src, "create d2_dictionary object set object_name = 'countries'");
            // The dictionary is a level of both taxonomies, tx2 among several levels, so both
            // should be named in the refresh request.
            TestRepository.dql(src, "create d2_taxonomy object set object_name = 'tx1', append levels = 'countries'");
            TestRepository.dql(src, "create d2_taxonomy object set object_name = 'tx2', append levels = 'regions', append levels = 'countries'");

            Map<String, Object> arguments = new HashMap<>();
            arguments.put("-dictionary", "countries");
            // clientA is given as the caller, so it should not be asked to refresh.
            arguments.put("-callerUrl", base + "/clientA");
            D2Method.start(src, D2RefreshCacheMethod.class, arguments);
            // Exactly one request reaches the server: clientB's; clientA, being the caller, is
            // skipped.
            assertEquals(1, calls.size());
            // The request carries the docbase, dmadmin with any password, all=false, the
            // dictionary, and both taxonomy names joined by one percent-encoded separator.
            assertTrue(calls.get(0).matches("/clientB/servlet/RefreshCache\\?_docbase=" + src.getDocbaseName()
                    + "&_username=dmadmin&_password=[^&]+&all=false&taxonomies=tx1%C2%ACtx2&dictionary=countries"), calls.get(0));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    void installDefaults() throws Exception {
        IDfSession session = TestRepository.newRepository();
        // Two locales are set before the defaults are installed, so each default label is repeated
        // once per locale.
        TestRepository.dql(session, "update dm_docbase_config objects truncate dd_locales, append dd_locales = 'en', append dd_locales = 'fr'");
        D2Session.initTBOEx(session, true);
        // Two filter configs are created: All for all versions and Current as the default, each
        // labelled for en and fr.
        assertEquals(Arrays.asList("All F T en,fr All versions,All versions", "Current T F en,fr Current version,Current version"),
                rows(session, "select r_object_id, object_name, is_default, all_versions, locale, label from d2_filter_config order by object_name"));
        // The filter switch lists Current before All as its default config names.
        assertEquals("Current,All", rows(session, "select r_object_id, default_config_names from d2_documentset_switch where object_name = 'd2_filter_config'").get(0));
        // Running the install again adds no further filter configs.
        D2Session.initTBOEx(session, true);
        assertEquals("2", TestRepository.dql(session, "select count(*) from d2_filter_config"));

        IDfSession orphans = TestRepository.newRepository();
        TestRepository.dql(orphans, "create d2_menu_config object set object_name = 'm1'");
        TestRepository.dql(orphans, "create d2_toolbar_config object set object_name = 't1'");
        TestRepository.dql(orphans, "create d2_query_config object set object_name = 'q1', append object_type = 'dm_document'");
        // Menu, toolbar and query configs without parents are given a parent named "default", and
        // that parent, a toolbars container and a search config named "default" are created.
        D2Session.initTBOEx(orphans, true);
        assertEquals("default", TestRepository.dql(orphans, "select parent_name from d2_menu_config where object_name = 'm1'"));
        assertEquals("default", TestRepository.dql(orphans, "select parent_name from d2_toolbar_config where object_name = 't1'"));
        assertEquals("default", TestRepository.dql(orphans, "select object_name from d2_menus_config"));
        assertEquals("default", TestRepository.dql(orphans, "select object_name from d2_toolbars_config"));
        assertEquals("default", TestRepository.dql(orphans, "select object_name from d2_search_config"));
    }

    /**
     * Writes the XML to a temporary file and attaches it as content of type xml; nothing is stored
     * until the caller saves the object.
     */
    private static void setXmlContent(IDfSysObject object, String xml) throws Exception {
        File file = File.createTempFile("content", ".xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        object.setContentType("xml");
        object.setFile(file.getPath());
    }

    /**
     * Fetches the one object matching the qualification, reads its content as UTF-8 and strips a
     * leading XML declaration, so callers compare only the markup.
     */
    private static String content(IDfSession session, String qualification) throws Exception {
        IDfSysObject object = (IDfSysObject) session.getObjectByQualification(qualification);
        return new String(Files.readAllBytes(new File(object.getFile(null)).toPath()), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
    }

    /**
     * Generates the XML configuration of the session's config types as one string; both the XML
     * tests and the specification test read this form.
     */
    private static String xmlConfig(IDfSession session) throws Exception {
        StringWriter writer = new StringWriter();
        GenerateXmlSpecification.writeDocumentToWriter(GenerateXmlSpecification.generateXmlDocumentForTypes(
                GenerateXmlSpecification.generateTypeNames(new String[0], true, session), "", session, null, true, false), writer);
        return writer.toString();
    }

    /** Rows of a query, each as its values joined with " " (repeating values with ","). */
    private static List<String> rows(IDfSession session, String dql) throws Exception {
        List<String> result = new ArrayList<>();
        IDfCollection col = DqlRunner.runStatement(session, dql);
        try {
            while (col.next()) {
                StringBuilder row = new StringBuilder();
                // Every column except r_object_id is added, the first with no leading space; an
                // empty repeating value still adds its space, as in "naming_b 0 ".
                for (int i = 0; i < col.getAttrCount(); i++) {
                    String name = col.getAttr(i).getName();
                    if (!name.equals("r_object_id")) // selected so that repeating values come grouped
                        row.append(row.length() == 0 ? "" : " ").append(col.getAllRepeatingStrings(name, ","));
                }
                result.add(row.toString());
            }
        } finally {
            col.close();
        }
        return result;
    }

    /**
     * Maps each entry name to its bytes decoded as UTF-8; entry names are kept exactly as stored
     * in the archive.
     */
    private static Map<String, String> read(File zipFile) throws Exception {
        Map<String, String> result = new HashMap<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                result.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /**
     * Arguments alternate entry name and text, so "D2.xml", "<D2/>" gives one entry; an odd count
     * fails on the last name, after earlier entries are written.
     */
    static File zip(String... namesAndTexts) throws Exception {
        File result = File.createTempFile("config", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(result))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return result;
    }
}
