/*
 * Exercises D2 configuration objects against a fresh test repository: presets and their value
 * rows, inheritance of attributes from one document to another, templates with their folder and
 * ACLs, and relations between documents. All tests share one session opened in setUp, so groups,
 * documents and configs saved by one test stay in the repository for the others. The helpers doc,
 * check, permits and audits create saved documents, enable a config in its module's document-set
 * switch, render an ACL as a sorted string, and list audit events for an object.
 */
package com.emc.d2.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.impl.session.ISession;
import com.documentum.fc.common.DfTime;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.inheritance.D2InheritanceConfig;
import com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig;
import com.emc.d2.api.config.modules.template.D2Template;
import com.emc.d2.api.config.modules.template.D2TemplateConfig;
import com.emc.d2.api.config.modules.template.ID2Template;
import com.emc.d2.api.config.modules.template.ID2TemplateConfig;
import com.emc.d2.api.config.preset.D2PresetConfig;
import com.emc.d2.api.config.preset.D2PresetValueConfig;
import com.emc.d2.api.config.preset.ID2PresetConfig;
import com.emc.d2.api.config.relation.D2RelationConfig;
import com.emc.d2.api.config.relation.ID2RelationConfig;
import com.emc.d2.api.exceptions.D2CanNotCreateRelationBadChildTypeException;
import com.emc.d2.api.exceptions.D2CanNotCreateRelationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreationScreensJobsTest {
    /**
     * The single session every test and helper uses; it is set once in setUp before any test runs.
     */
    static IDfSession s;
    /**
     * Static, so JUnit makes one temporary directory for the whole class; the template test writes
     * its content files here.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        // Runs on the new session before any test creates D2 configuration objects through it.
        D2Session.initTBO(s);
    }

    /**
     * Saves before returning so the object has a repository id that queries, relations and ACL
     * lookups can use.
     */
    static IDfSysObject doc(String type, String name) throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject(type);
        doc.setObjectName(name);
        doc.save();
        return doc;
    }

    /**
     * The switch is loaded by module name with the true flag as passed here; the config is checked
     * under a null key and saved, which is what later lets the find-valid lookups return it.
     */
    static void check(String module, String config) throws Exception {
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, module, true);
        sw.check(null, config);
        sw.save();
    }

    @Test
    void presetsListTheirRows() throws Exception {
        // The preset is saved first and then read back by name, so addValues works on the stored
        // object.
        D2PresetConfig.newObject(s, "Quick").save();
        ID2PresetConfig quick = D2PresetConfig.getInstanceByName(s, "Quick");
        quick.addValues("Letters", "Letter", true, "letterA", List.of("Letter A"), List.of("en"), "creation", 0, "", false);
        // The pipe-separated value list becomes two entries, read back as [Letter, Memo] below.
        quick.addValues("Letters", "Letter|Memo", true, "letterB", List.of("Letter B"), List.of("en"), "creation", 0, "", false);
        // Both the smallest and the largest description among D2_PRESET relations equal the preset
        // name, so every such relation carries "Quick".
        assertEquals("Quick,Quick", String.join(",", List.of(TestRepository.dql(s, "select min(description) from dm_relation where relation_name = 'D2_PRESET'"),
                TestRepository.dql(s, "select max(description) from dm_relation where relation_name = 'D2_PRESET'"))));
        // One relation per addValues call, both with the preset as parent.
        assertEquals("2", TestRepository.dql(s, "select count(*) from dm_relation where relation_name = 'D2_PRESET' and parent_id = '" + ((IDfPersistentObject) quick).getObjectId() + "'"));

        List<String> rows = new ArrayList<>();
        for (D2PresetValueConfig.D2PresetValueConfigInfo info : D2PresetConfig.getValueConfigsByPresetName(s, "Quick"))
            rows.add(info.getObjectName() + ":" + info.getD2CreateConfigName() + ":" + info.getD2CreateValueConfigs() + ":" + info.getLabelLocales());
        // The lookup's order is not asserted, so rows are sorted before comparing.
        rows.sort(null);
        assertEquals(List.of("letterA:Letters:[Letter]:[en]", "letterB:Letters:[Letter, Memo]:[en]"), rows);
        assertEquals("[Letter, Memo]", D2PresetConfig.getValueConfigByPresetNameAndConfigName(s, "Quick", "letterB").getD2CreateValueConfigs().toString());
        assertNull(D2PresetConfig.getValueConfigByPresetNameAndConfigName(s, "Quick", "letterC"));
        assertEquals(2, quick.getValues().size());
        assertThrows(C6ObjectNotFoundByNameException.class, () -> D2PresetConfig.getValueConfigsByPresetName(s, "Slow"));
        check("d2_preset_config", "Quick");
        // The name is listed only after check has enabled it in the d2_preset_config switch.
        assertEquals(List.of("Quick"), D2PresetConfig.findValidConfigNames(s));
    }

    @Test
    void inheritanceCopiesAttributes() throws Exception {
        ID2InheritanceConfig inherit = D2InheritanceConfig.newObject(s, "Inherit");
        // The list includes an attribute the type lacks, and apply below still completes.
        inherit.setInheritAttrNames(new ArrayList<>(List.of("keywords", "subject", "a_expiration_date", "no_such_attr")));
        inherit.setVdRestrictedCondition("a_status = 'Frozen'");
        ((IDfSysObject) inherit).save();
        IDfSysObject source = doc("dm_document", "source");
        source.appendString("keywords", "a");
        source.appendString("keywords", "b");
        source.setSubject("S");
        source.save();
        IDfSysObject target = doc("dm_document", "target");
        // The target has its own expiration date while the source never sets one; the assert shows
        // the target keeps this date after apply.
        DfTime expires = new DfTime("2030/01/02", "yyyy/mm/dd");
        target.setTime("a_expiration_date", expires);
        target.save();

        // Values flow from the second argument into the first: keywords a,b and subject S come
        // from source.
        D2InheritanceConfig.getInstanceByName(s, "Inherit").apply(target, source);
        assertEquals("a,b/S/" + expires.asString("yyyy/mm/dd"), target.getAllRepeatingStrings("keywords", ",") + "/" + target.getSubject() + "/"
                + target.getTime("a_expiration_date").asString("yyyy/mm/dd"));
        // An uncached read of the stored target still has an empty subject, so apply changes only
        // the in-memory object and does not save it.
        assertEquals("", ((IDfSysObject) ((ISession) s).getUncachedObject(target.getObjectId(), "check_always")).getSubject());

        IDfSysObject vd = doc("dm_document", "vd root");
        vd.setString("a_status", "Frozen");
        vd.save();
        // The root's a_status is Frozen, matching the restricted condition, so VD structure
        // inheritance is refused.
        assertFalse(inherit.canInheritVdStructure(vd));
        inherit.setVdRestrictedWarning(Locale.ENGLISH, "Frozen");
        inherit.setVdRestrictedWarning(Locale.FRENCH, "Figé");
        ((IDfSysObject) inherit).save();
        // Warnings are checked on a freshly loaded copy, so they must survive the save per locale.
        ID2InheritanceConfig stored = D2InheritanceConfig.getInstanceByName(s, "Inherit");
        assertEquals("Figé/Frozen", stored.getVdRestrictedWarning(Locale.FRENCH) + "/" + stored.getVdRestrictedWarning(Locale.ENGLISH));
    }

    /**
     * Reads the ACL of a fresh copy of the object and renders each accessor as name=permit, adding
     * +CHANGE_PERMIT when the extended permit equals 8; for example, writers with permit 6 and
     * extended permit 8 becomes "writers=6+CHANGE_PERMIT". Entries are sorted so accessor order
     * does not matter.
     */
    static String permits(IDfSysObject o) throws Exception {
        IDfACL acl = ((IDfSysObject) s.getObject(o.getObjectId())).getACL();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < acl.getAccessorCount(); i++)
            result.add(acl.getAccessorName(i) + "=" + acl.getRepeatingInt("r_accessor_permit", i) + (acl.getRepeatingInt("r_accessor_xpermit", i) == 8 ? "+CHANGE_PERMIT" : ""));
        result.sort(null);
        return String.join(" ", result);
    }

    @Test
    void templatesGetTheirFolderAndAcls() throws Exception {
        // Both groups persist in the shared repository; writers becomes a security group below.
        TestRepository.dql(s, "create dm_group object set group_name = 'writers'");
        TestRepository.dql(s, "create dm_group object set group_name = 'admingroup'");
        List<ID2Template> templates = new ArrayList<>();
        // Each template gets a text file holding its own name as content.
        for (String name : List.of("T1", "T2")) {
            ID2Template t = D2Template.newObject(s, name);
            ((IDfSysObject) t).setContentType("crtext");
            ((IDfSysObject) t).setFile(Files.writeString(dir.resolve(name + ".txt"), name).toString());
            ((IDfSysObject) t).save();
            templates.add(t);
        }
        // Creating templates leaves /Templates/D2 in place with the d2_acl_public ACL.
        assertEquals("d2_acl_public", s.getFolderByPath("/Templates/D2").getACLName());
        assertEquals("/Templates/D2", ((IDfSysObject) s.getObject(((IDfSysObject) templates.get(0)).getFolderId(0))).getString("r_folder_path"));

        ID2TemplateConfig letters = D2TemplateConfig.newObject(s, "Letter templates");
        letters.setSecurityGroup("writers");
        ((IDfSysObject) letters).save();
        // The list is set after the config with its security group is already saved, then saved
        // again.
        letters.setListTemplates(List.of("T1", "T2"));
        ((IDfSysObject) letters).save();
        ID2TemplateConfig other = D2TemplateConfig.newObject(s, "Other templates");
        // No group named nobody is created, and the expected ACLs below contain no such entry even
        // though this config lists T1.
        other.setSecurityGroup("nobody");
        ((IDfSysObject) other).save();
        other.setListTemplates(List.of("T1"));
        ((IDfSysObject) other).save();
        // Both templates listed by Letter templates get the writers entry on top of admingroup,
        // owner and world.
        String full = "admingroup=7 dm_owner=1 dm_world=3 writers=6+CHANGE_PERMIT";
        assertEquals(full, permits((IDfSysObject) templates.get(0)));
        assertEquals(full, permits((IDfSysObject) templates.get(1)));
        check("d2_template_config", "Letter templates");
        // Once checked in its switch, Letter templates is the config found for an arbitrary
        // document.
        assertEquals(List.of("T1", "T2"), D2TemplateConfig.findValidConfig(doc("dm_document", "any")).getListTemplates());

        letters.setListTemplates(List.of("T1"));
        ((IDfSysObject) letters).save();
        // After T2 is dropped from the list and the ACLs are rebuilt, T1 keeps the writers entry
        // and T2 loses it.
        D2TemplateConfig.updateAllAcls(s);
        assertEquals(full, permits((IDfSysObject) templates.get(0)));
        assertEquals("admingroup=7 dm_owner=1 dm_world=3", permits((IDfSysObject) templates.get(1)));
        // The config's audit trail holds add events for T1 and T2 and a remove event for T2; each
        // template name appears in the user_name column.
        assertEquals("d2_template_add:T1,d2_template_add:T2,d2_template_remove:T2", String.join(",", audits(((IDfSysObject) letters).getObjectId().getId())));
    }

    /**
     * Lists event_name:user_name pairs for one audited object in r_object_id order, closing the
     * collection before returning.
     */
    static List<String> audits(String id) throws Exception {
        List<String> result = new ArrayList<>();
        var c = com.documentum.fc.tools.DqlRunner.runStatement(s, "select event_name, user_name from dm_audittrail where audited_obj_id = '" + id + "' order by r_object_id");
        while (c.next()) result.add(c.getString("event_name") + ":" + c.getString("user_name"));
        c.close();
        return result;
    }

    @Test
    void relationsFollowTheRules() throws Exception {
        // The relation type only allows dm_document on both ends, which the folder case below
        // relies on.
        TestRepository.dql(s, "create dm_relation_type object set relation_name = 'D2_SEE_ALSO', set parent_type = 'dm_document', set child_type = 'dm_document'");
        ID2RelationConfig config = D2RelationConfig.getInstance(s);
        config.appendRelation("D2_SEE_ALSO", false, false, "current", "");
        ((IDfSysObject) config).save();
        IDfSysObject a = doc("dm_document", "A"), b = doc("dm_document", "B"), c = doc("dm_document", "C"), d = doc("dm_document", "D");
        IDfSysObject folder = doc("dm_folder", "FR");

        ID2RelationConfig relations = D2RelationConfig.getInstance(s);
        // The stored relation points from a's object id to b's chronicle id, with child label
        // CURRENT and the given description.
        IDfPersistentObject rel = s.getObject(relations.createRelation("D2_SEE_ALSO", a, b, "see also"));
        assertEquals(a.getObjectId() + "/" + b.getChronicleId() + "/CURRENT/see also", rel.getString("parent_id") + "/" + rel.getString("child_id") + "/"
                + rel.getString("child_label") + "/" + rel.getString("description"));
        assertEquals("B", relations.getRelationsInfos("D2_SEE_ALSO", a.getObjectId()).get(0).name);
        assertEquals(List.of(b.getObjectId().getId()), relations.getListChildIds("D2_SEE_ALSO", a.getObjectId()));
        // With this configuration, a parent that already has a D2_SEE_ALSO child cannot get a
        // second one.
        assertThrows(D2CanNotCreateRelationException.class, () -> relations.createRelation("D2_SEE_ALSO", a, c, "see also"));
        // A folder cannot be the child because the relation type's child_type is dm_document.
        assertThrows(D2CanNotCreateRelationBadChildTypeException.class, () -> relations.createRelation("D2_SEE_ALSO", d, folder, "see also"));
        relations.destroyRelation("D2_SEE_ALSO", a, b);
        // Destroying the only relation leaves none of this name.
        assertEquals("0", TestRepository.dql(s, "select count(*) from dm_relation where relation_name = 'D2_SEE_ALSO'"));
    }
}
