/*
 * Tests how D2 configuration objects are found for a user and a document: menus, toolbars, tree
 * views, skins, filters, user preferences, check-in, check-out, send-mail, linked-document,
 * mass-update and plugin configs, and font configs. setUp builds one repository with fr added to
 * its locales, users u1 and u2 where only u1 is in the groups editors and sales, a document set
 * contracts selecting documents with subject contract, one set per group, and documents A and B.
 * check pairs a document set with a config in the switch of a config type, and as reopens an
 * object in another user's session so lookups run as that user.
 */
package com.emc.d2.api.config.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.D2MenuConfigCache;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.fonts.D2FontConfig;
import com.emc.d2.api.config.fonts.D2FontEncoding;
import com.emc.d2.api.config.fonts.FontConfigManager;
import com.emc.d2.api.config.fonts.ID2FontConfig;
import com.emc.d2.api.config.modules.checkin.D2CheckinConfig;
import com.emc.d2.api.config.modules.checkin.ID2CheckinConfig;
import com.emc.d2.api.config.modules.checkout.D2CheckoutConfig;
import com.emc.d2.api.config.modules.checkout.ID2CheckoutConfig;
import com.emc.d2.api.config.modules.filter.D2FilterConfig;
import com.emc.d2.api.config.modules.linkeddocument.D2LinkedDocumentConfig;
import com.emc.d2.api.config.modules.linkeddocument.ID2LinkedDocumentConfig;
import com.emc.d2.api.config.modules.massupdate.D2MassUpdateConfig;
import com.emc.d2.api.config.modules.massupdate.ID2MassUpdateConfig;
import com.emc.d2.api.config.modules.menus.ID2CommonMenuConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenuConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenusConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenuConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenuConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenusConfig;
import com.emc.d2.api.config.modules.plugin.D2PluginConfig;
import com.emc.d2.api.config.modules.sendmail.D2SendmailConfig;
import com.emc.d2.api.config.modules.sendmail.ID2SendmailConfig;
import com.emc.d2.api.config.modules.skin.D2SkinConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarsConfig;
import com.emc.d2.api.config.modules.treeview.D2TreeViewConfig;
import com.emc.d2.api.config.modules.userpreferences.D2UserPreferencesConfig;
import com.emc.d2.api.config.modules.userpreferences.ID2UserPreferencesConfig;
import com.emc.d2.api.config.modules.workoffline.D2WorkOfflineConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.lowagie.text.FontFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfigLookupJobsTest {
    /**
     * Session of the repository owner, which creates all test objects; u1 and u2 are sessions of
     * the users created in setUp.
     */
    static IDfSession s;
    static IDfSession u1;
    static IDfSession u2;
    /**
     * A has subject contract, so it matches the contracts set; B has subject other and does not.
     */
    static IDfSysObject a;
    static IDfSysObject b;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        // Adds fr to the repository's data dictionary locales.
        TestRepository.dql(s, "update dm_docbase_config objects append dd_locales = 'fr'");
        for (String user : new String[] {"u1", "u2"})
            TestRepository.dql(s, "create dm_user object set user_name = '" + user + "', set user_login_name = '" + user + "', set user_password = 'pw'");
        // u1 is in both groups and u2 in none, which drives every per-user difference checked
        // below.
        TestRepository.dql(s, "create dm_group object set group_name = 'editors', append users_names = 'u1'");
        TestRepository.dql(s, "create dm_group object set group_name = 'sales', append users_names = 'u1'");
        u1 = TestRepository.login(s.getDocbaseName(), "u1", "pw");
        u2 = TestRepository.login(s.getDocbaseName(), "u2", "pw");
        ID2DocumentSet contracts = D2DocumentSet.newObject(s, "contracts");
        contracts.setDqlFrom(List.of("dm_document"));
        contracts.setDqlWhere("subject = 'contract'");
        contracts.save();
        // These two sets are defined by group names rather than a DQL condition.
        for (String[] set : new String[][] {{"editors_set", "editors"}, {"sales_set", "sales"}}) {
            ID2DocumentSet groupSet = D2DocumentSet.newObject(s, set[0]);
            groupSet.setGroupNames(List.of(set[1]));
            groupSet.save();
        }
        a = doc("A", "contract");
        b = doc("B", "other");
    }

    static IDfSysObject doc(String name, String subject) throws Exception {
        IDfSysObject d = (IDfSysObject) s.newObject("dm_document");
        d.setObjectName(name);
        d.setSubject(subject);
        // Each document is linked under /Temp before its save; filters reads that folder back.
        d.link("/Temp");
        d.save();
        return d;
    }

    static void check(String type, String set, String config) throws Exception {
        // Loads the switch of the given config type, passing true, adds the set-to-config pair and
        // saves it so later lookups see the pairing.
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, type, true);
        sw.check(set, config);
        sw.save();
    }

    static IDfPersistentObject as(IDfSession session, IDfPersistentObject o) throws Exception {
        // Reloads the same object by id in the given session, so checks run with that session's
        // user.
        return session.getObject(o.getObjectId());
    }

    @Test
    void menusToolbarsAndSkinPerUser() throws Exception {
        D2MenuConfig.newObject(s, "Open", "").save();
        U4MenuConfig.newObject(s, "Open", "").save();
        D2ToolbarConfig.newObject(s, "Bar", "").save();
        // Menus and toolbars saved with an empty parent get parent default after initTBOEx and
        // U4MenusConfig.initDefault. A menu saved later and followed only by initDefault keeps its
        // empty parent.
        D2Session.initTBOEx(s, true);
        U4MenusConfig.initDefault(s, true);
        assertEquals("default", D2MenuConfig.getInstanceByName(s, "Open", "default").getParentName());
        assertEquals("default", U4MenuConfig.getInstanceByName(s, "Open", "default").getParentName());
        assertEquals("default", D2ToolbarConfig.getInstanceByName(s, "Bar", "default").getParentName());
        assertNotNull(D2ToolbarsConfig.getInstanceByName(s, "default"));
        D2MenuConfig.newObject(s, "Later", "").save();
        D2Session.initDefault(s);
        assertEquals("", D2MenuConfig.getInstanceByName(s, "Later", "").getParentName());

        D2MenusConfig.newObject(s, "editorMenus").save();
        D2TreeViewConfig.newObject(s, "editorTree").save();
        D2SkinConfig.newObject(s, "blue").save();
        check("d2_menus_config", "editors_set", "editorMenus");
        check("d2_treeview_config", "editors_set", "editorTree");
        check("d2_skin_config", null, "blue");
        // u1 is in editors, so the configs checked for editors_set win; u2 gets default menus and
        // toolbars but null for the tree view. The skin checked with a null set reaches u2 too.
        assertEquals("editorMenus", D2MenusConfig.findValidConfigName(u1, as(u1, a)));
        assertEquals("default", D2MenusConfig.findValidConfigName(u2, as(u2, a)));
        assertEquals("default", D2ToolbarsConfig.findValidConfigName(u2, as(u2, a)));
        assertEquals("editorTree", D2TreeViewConfig.findValidConfigName(u1, as(u1, a)));
        assertNull(D2TreeViewConfig.findValidConfigName(u2, as(u2, a)));
        assertEquals("blue", D2SkinConfig.findValidConfigName(u2));

        D2PortalMenusConfig.newObject(s, "portal").save();
        check("d2_portalmenus_config", null, "portal");
        D2PortalMenuConfig.newObject(s, "Main", "portal").save();
        U4MenuConfig.newObject(s, "Main", "default").save();
        // With false the cache returns the portal menu Main under portal; with true it returns the
        // u4 menu Main under default.
        ID2CommonMenuConfig portal = D2MenuConfigCache.getCachedValues(u1, s.getDocbaseName(), "Main", false, as(u1, a));
        ID2CommonMenuConfig unity = D2MenuConfigCache.getCachedValues(u1, s.getDocbaseName(), "Main", true, as(u1, a));
        assertEquals("d2_portalmenu_config", ((IDfPersistentObject) portal).getType().getName());
        assertEquals("u4_menu_config", ((IDfPersistentObject) unity).getType().getName());
    }

    @Test
    void filters() throws Exception {
        // initDefault creates the filters All and Current. For a folder, the unknown selection x
        // falls back to Current, and the labels stay English even in a French session.
        D2FilterConfig.initDefault(s);
        IDfFolder f = s.getFolderByPath("/Temp");
        assertEquals(List.of("All", "Current"), D2FilterConfig.findValidFilterNames(f));
        assertEquals("Current", D2FilterConfig.findSelectedFilter(f, "x").getName());
        assertEquals("All", D2FilterConfig.findSelectedFilter(f, "All").getName());
        assertTrue(D2FilterConfig.getInstanceByName(s, "All").isAllVersions());
        assertEquals("Current version", D2FilterConfig.getInstanceByName(s, "Current").getLabel(Locale.FRENCH));
        assertEquals(Map.of("Current", "Current version", "All", "All versions"), D2FilterConfig.getFilterLabels(s));
        assertEquals(Map.of("Current", "Current version", "All", "All versions"),
                D2FilterConfig.getFilterLabels(TestRepository.login(s.getDocbaseName(), TestRepository.OWNER, "", "fr")));
    }

    @Test
    void userPreferences() throws Exception {
        ID2UserPreferencesConfig sales = D2UserPreferencesConfig.newObject(s, "Sales");
        sales.save();
        // Sales is tied to sales_set, and a d2c_preferences object named @ plus the config name
        // goes with it.
        check("d2_user_preferences_config", "sales_set", "Sales");
        IDfPersistentObject prefs = s.newObject("d2c_preferences");
        prefs.setString("object_name", "@Sales");
        prefs.save();
        // u1, in sales, gets Sales and @Sales; u2 gets null from both, while D2cPreferences falls
        // back to the object named Default for u2.
        assertEquals("Sales", D2UserPreferencesConfig.getDefaultConfig(s, "u1").getObjectName());
        assertNull(D2UserPreferencesConfig.getDefaultConfig(s, "u2"));
        assertEquals("@Sales", ((IDfPersistentObject) D2UserPreferencesConfig.getDefaultD2cPreference(u1)).getString("object_name"));
        assertNull(D2UserPreferencesConfig.getDefaultD2cPreference(u2));
        assertEquals("Default", ((IDfPersistentObject) D2cPreferences.getDefaultInstance(u2)).getString("object_name"));
        assertEquals("x3_preferences", D2UserPreferencesConfig.createX3Preferences(s, "@Sales").getType().getName());
    }

    @Test
    void preferencesSaveKeepsEditsOnVersionMismatch() throws Exception {
        // Two sessions of u2 load the same preferences object; other saves first, so mine saves
        // over a newer version. Reading the row directly shows tiles, so the later edit is kept
        // and the save does not fail.
        ID2cPreferences mine = D2cPreferences.getInstance(u2);
        ID2cPreferences other = D2cPreferences.getInstance(TestRepository.login(s.getDocbaseName(), "u2", "pw"));
        other.setTemplateView("list");
        other.save();
        mine.setTemplateView("tiles");
        mine.save();
        assertEquals("tiles", TestRepository.dql(s, "select template_view from d2c_preferences where r_object_id = '" + ((IDfPersistentObject) mine).getObjectId() + "'"));
    }

    @Test
    void policies() throws Exception {
        ID2CheckinConfig checkin = D2CheckinConfig.newObject(s, "ci");
        checkin.setCanMajorVersion(true);
        checkin.save();
        // Each policy is tied to contracts, so A finds it and B finds none.
        check("d2_checkin_config", "contracts", "ci");
        ID2CheckoutConfig checkout = D2CheckoutConfig.newObject(s, "co");
        checkout.setCanCheckout(true);
        checkout.setWarningMessage("fr", "Attention");
        checkout.save();
        check("d2_checkout_config", "contracts", "co");
        ID2SendmailConfig mail = D2SendmailConfig.newObject(s, "sm");
        // Subjects and bodies are given per locale; $value(name) is replaced by that attribute of
        // the document. Only an English body is given.
        mail.setXmlContent("<sendmail><list-subject><subject_en>Doc $value(object_name)</subject_en><subject_fr>Doc FR</subject_fr></list-subject>"
                + "<list-object><object_en>Body $value(subject)</object_en></list-object><enable_attachments>true</enable_attachments></sendmail>");
        mail.save();
        check("d2_sendmail_config", "contracts", "sm");
        ID2LinkedDocumentConfig linked = D2LinkedDocumentConfig.newObject(s, "ld");
        linked.setRelationName(List.of("D2_COPY_OF", "D2_ANNOTATE"));
        linked.save();
        check("d2_linked_document_config", "contracts", "ld");
        ID2MassUpdateConfig mass = D2MassUpdateConfig.newObject(s, "mu");
        mass.setGroupName("editors");
        mass.save();
        D2PluginConfig.newObject(s, "p1").save();
        check("d2_plugin_config", "contracts", "p1");

        ID2CheckinConfig ci = D2CheckinConfig.findValidConfig(a);
        assertTrue(ci.canMajorVersion());
        assertFalse(ci.canMinorVersion());
        assertNull(D2CheckinConfig.findValidConfig(b));
        assertTrue(D2CheckoutConfig.findValidConfig(a).canCheckout());
        assertEquals("Attention", D2CheckoutConfig.findValidConfig(a).getWarningMessage("fr"));
        assertNull(D2CheckoutConfig.findValidConfig(b));
        ID2SendmailConfig sm = D2SendmailConfig.findValidConfig(a);
        List<Locale> locales = List.of(Locale.ENGLISH, Locale.FRENCH);
        // Subjects for each locale of the list are joined with ' - ': en gives Doc A from
        // object_name, fr gives Doc FR. The body has only an en entry, giving Body contract from
        // subject.
        assertEquals("Doc A - Doc FR", sm.getSubject(locales, a, s, new HashMap<>()));
        assertEquals("Body contract", sm.getMessage(locales, a, s, new HashMap<>()));
        assertTrue(sm.isAttachFileEnabled());
        assertNull(D2SendmailConfig.findValidConfig(b));
        // The two relation names count 2; getAllConfigs finds the single linked-document config
        // saved in this class.
        assertEquals(2, D2LinkedDocumentConfig.findValidConfig(a).getLinkedDocumentCount());
        assertNull(D2LinkedDocumentConfig.findValidConfig(b));
        assertEquals(1, D2LinkedDocumentConfig.getAllConfigs(s).size());
        // With an empty second argument the mass update is shown to u1, a member of editors, but
        // not to u2; with D2 it is hidden even from u1.
        assertTrue(mass.isDisplayed(s.getUser("u1"), ""));
        assertFalse(mass.isDisplayed(s.getUser("u2"), ""));
        assertFalse(mass.isDisplayed(s.getUser("u1"), "D2"));
        // p1 is tied to contracts, so it applies to A only; p2 has no config and applies even to
        // B.
        assertTrue(D2PluginConfig.canApply("p1", s, a, null));
        assertFalse(D2PluginConfig.canApply("p1", s, b, null));
        assertTrue(D2PluginConfig.canApply("p2", s, b, null));
        assertFalse(D2WorkOfflineConfig.isOffline(a));
        // Setting a_special_app to workoffline in memory marks A offline; revert drops the unsaved
        // change so later tests see A as saved.
        a.setString("a_special_app", "workoffline");
        assertTrue(D2WorkOfflineConfig.isOffline(a));
        a.revert();
    }

    @Test
    void fonts() throws Exception {
        File dir = new File("/usr/share/fonts/truetype/dejavu");
        // The test is skipped when the system font folder is absent. Two TrueType files are packed
        // into one collection file so F2 covers the ttc format, while F1 is a single ttf.
        Assumptions.assumeTrue(new File(dir, "DejaVuSans.ttf").exists());
        File ttc = Files.createTempFile("fonts", ".ttc").toFile();
        ttc.deleteOnExit();
        Files.write(ttc.toPath(), collection(new File(dir, "DejaVuSans.ttf"), new File(dir, "DejaVuSerif.ttf")));
        font("F1", new File(dir, "DejaVuSansMono.ttf"), "ttf");
        font("F2", ttc, "ttc");

        FontConfigManager fonts = FontConfigManager.getInstance(s);
        // The font file is written to a folder named d2_font_config_ plus the repository name
        // under java.io.tmpdir; canonical paths let symbolic links in the temp path compare equal.
        File f1 = fonts.getFontFile("F1");
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "d2_font_config_" + s.getDocbaseName()).getCanonicalFile(),
                f1.getParentFile().getCanonicalFile());
        assertTrue(fonts.isRegistered("F2"));
        assertFalse(fonts.isRegistered("nosuch"));
        // F1 is also registered with the PDF library's FontFactory.
        assertTrue(FontFactory.isRegistered("F1"));
        assertEquals(2, fonts.getAllFonts().size());
        // The FOP configuration has one font entry for F1 and one for each sub-font of the
        // collection, three in all.
        String fop = Files.readString(fonts.getFopConfigurationFile().toPath());
        assertEquals(1, count(fop, "sub-font=\"DejaVu Sans\""));
        assertEquals(1, count(fop, "sub-font=\"DejaVu Serif\""));
        assertEquals(3, count(fop, "<font "));
        // Configured fonts use Identity-H, while a built-in PDF font name such as Helvetica gets
        // Cp1252.
        assertEquals("Identity-H", D2FontEncoding.getEncoding("F1"));
        assertEquals("Cp1252", D2FontEncoding.getEncoding("Helvetica"));
        assertEquals("Identity-H", fonts.getFont("F1", true).getBaseFont().getEncoding());
    }

    @Test
    void fontFetchedAgainIsKept() throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
        Assumptions.assumeTrue(file.exists());
        // A separate repository, so the only font config here is Mono.
        IDfSession other = TestRepository.newRepository();
        ID2FontConfig font = D2FontConfig.newObject(other, "Mono");
        font.setName("Mono");
        ((IDfSysObject) font).setContentType("ttf");
        ((IDfSysObject) font).setFile(file.getPath());
        font.save();

        FontConfigManager fonts = FontConfigManager.getInstance(other);
        // Even after removeFontFile, getFontFile returns a file that exists.
        fonts.removeFontFile("Mono");
        assertTrue(fonts.getFontFile("Mono").exists());
    }

    static void font(String name, File file, String format) throws Exception {
        // Saves a font config whose content is the file, with the content type giving its format;
        // name and family both take the given name.
        ID2FontConfig font = D2FontConfig.newObject(s, name);
        font.setName(name);
        font.setFamilyName(name);
        ((IDfSysObject) font).setContentType(format);
        ((IDfSysObject) font).setFile(file.getPath());
        font.save();
    }

    static int count(String text, String part) {
        // Quote makes the part literal and limit -1 keeps trailing empty pieces, so the pieces
        // minus one is the number of matches: splitting "a<font b<font " on "<font " gives a, b
        // and an empty piece, count 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** A TrueType collection of the given fonts: the header, then each font with its table offsets moved. */
    static byte[] collection(File... files) throws Exception {
        // The header is 12 bytes for the ttcf tag, version and font count, plus a 4-byte offset
        // per font: 20 bytes for two fonts.
        int header = 12 + 4 * files.length;
        int size = header;
        byte[][] fonts = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            fonts[i] = Files.readAllBytes(files[i].toPath());
            // Each font is padded to a multiple of 4 bytes: (1001 + 3) & ~3 is 1004. The padding
            // stays zero because allocate fills the buffer with zeros.
            size += (fonts[i].length + 3) & ~3;
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        out.put("ttcf".getBytes()).putInt(0x00010000).putInt(files.length);
        // Each offset is where the previous padded font ended, the first at the end of the header.
        int at = header;
        for (byte[] font : fonts) {
            out.putInt(at);
            at += (font.length + 3) & ~3;
        }
        at = header;
        for (byte[] font : fonts) {
            ByteBuffer f = ByteBuffer.wrap(font);
            // numTables is the unsigned 16-bit value at byte 4. Each table directory entry is 16
            // bytes starting at byte 12, with the table offset 8 bytes in; adding the font's start
            // makes offsets count from the start of the collection file, as the collection format
            // requires.
            int tables = f.getShort(4) & 0xffff;
            for (int t = 0; t < tables; t++)
                f.putInt(12 + 16 * t + 8, f.getInt(12 + 16 * t + 8) + at);
            // wrap shares the font's array, so the bytes written here already carry the adjusted
            // offsets.
            out.position(at);
            out.put(font);
            at += (font.length + 3) & ~3;
        }
        return out.array();
    }
}
