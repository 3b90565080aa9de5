/*
 * Checks values and objects against D2 property page configs: which page applies to an object, the
 * status returned per field (mandatory, too long, disabled, valid, undefined), the disabled and
 * hidden field lists, field dependencies of DQL lists, and the condition expressions that enable
 * fields. setUp saves one page for dm_document and two documents that later tests check against
 * it; pages made with the page helper have no type and are used by passing their name and a mode.
 */
package com.emc.d2.api.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.property.ID2PropertyConfig;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.ID2Taxonomy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PropertyPageJobsTest {
    static IDfSession s;
    /**
     * A document of the subtype, titled "t", so the authors condition on title is false.
     */
    static IDfSysObject d;
    /**
     * A plain document with an empty title, so the required title check fails for it.
     */
    static IDfSysObject e;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        TestRepository.dql(s, "create type my_doc with supertype dm_document");
        ID2PropertyConfig page = D2PropertyConfig.newObject(s, "doc_props");
        page.setForType("dm_document");
        // Title is required, subject has no rule of its own, and authors is enabled only when the
        // title equals 'x'.
        page.setXmlContent("<dialog><content><tabs><tab><text id=\"title\" required=\"true\"/><text id=\"subject\"/>"
                + "<text id=\"authors\" condition_enabled=\"(getValue(title).equals('x'))\"/></tab></tabs></content></dialog>");
        page.save();
        d = doc("my_doc", "D", "t");
        e = doc("dm_document", "E", "");
    }

    static IDfSysObject doc(String type, String name, String title) throws Exception {
        IDfSysObject o = (IDfSysObject) s.newObject(type);
        o.setObjectName(name);
        o.setTitle(title);
        o.link("/Temp");
        o.save();
        return o;
    }

    @Test
    void pageResolvesThroughSupertypes() throws Exception {
        // The subtype has no page of its own, so the page for its supertype dm_document is found.
        assertEquals("doc_props", D2PropertyConfig.getInstanceForObject(d).getObjectName());
    }

    @Test
    void valuesAreCheckedAgainstThePage() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("title", "");
        // 193 characters is more than the subject attribute accepts, so it fails the length check.
        values.put("subject", "s".repeat(193));
        values.put("authors", "a");
        values.put("keywords", "k");
        Map<?, ?> result = PropertyConstraintUtil.getConstraintValidationForMap(s, values, d);
        // A field absent from the page, like keywords, comes back as valid rather than being left
        // out.
        assertEquals(Map.of("title", "value_mandatory", "subject", "value_max_length", "authors", "disable", "keywords", "valid"), result);
    }

    @Test
    void objectIsCheckedAgainstThePage() throws Exception {
        Map<?, ?> result = PropertyConstraintUtil.getConstraintValidationForObject(s, e);
        assertEquals("value_mandatory", result.get("title"));
        // The check takes a mode; "edit" here decides which rules apply.
        PropertyConstraintUtil check = new PropertyConstraintUtil("edit");
        check.applyConstraintCheck(s, e);
        // Authors is disabled because the title is not 'x'.
        assertEquals(List.of("authors"), check.getDisabledField(s, e));
        assertTrue(check.getHiddenField(s, e).isEmpty());
    }

    @Test
    void objectWithoutPageIsNotChecked() throws Exception {
        IDfSysObject folder = (IDfSysObject) s.getObjectByPath("/Temp");
        assertNull(D2PropertyConfig.getInstanceForObject(folder));
        // With no page for the object, validation returns an empty map rather than failing.
        assertTrue(PropertyConstraintUtil.getConstraintValidationForObject(s, folder).isEmpty());
        IDfPersistentObject user = s.getObjectByQualification("dm_user where user_name = 'dmadmin'");
        // A non-sysobject with no page still gets a result: every given field is valid.
        assertEquals("valid", PropertyConstraintUtil.getConstraintValidationForMap(s, Map.of("description", "x"), user).get("description"));
    }

    @Test
    void dqlListDependsOnOtherFields() throws Exception {
        XmlNode xml = XmlUtil.loadFromString("<dialog><combo id=\"subject\" assistance_type=\"dql\" assistance_dql=\"select object_name"
                + " from dm_document where subject = '$value(subject)' and title = '$value(title)'\"/></dialog>").getRootXmlNode();
        BusinessRule rule = (BusinessRule) PropertyConstraintUtil.getBusinessRules(s, d, xml).get("subject");
        // The query reads both subject and title, but the field's own value is left out of its
        // dependencies.
        assertEquals(List.of("title"), rule.getDependency());
    }

    @Test
    void conditionsCompare() throws Exception {
        assertTrue(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(a).equals('A'))&&(getValue(b).notEquals('B'))",
                Map.of("a", "A", "b", "C")));
        assertFalse(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(a).equals('A'))&&(getValue(b).notEquals('B'))",
                Map.of("a", "A", "b", "B")));
        // "10" beats "9", so numeric strings are compared as numbers, not as text.
        assertTrue(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(n).isGreaterThan('9'))", Map.of("n", "10")));
        assertFalse(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(n).isLessThan('9'))", Map.of("n", "10")));
        // Values that are not numbers are compared as text: 'a' comes before 'b'.
        assertTrue(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(n).isLessOrEqualsThan('b'))", Map.of("n", "a")));
        assertTrue(D2PropertyConstraintUtil.isConditionRequiredValid("(getValue(n).isGreaterOrEqualsThan('10'))", Map.of("n", "10")));
    }

    static void page(String name, String fields) throws Exception {
        ID2PropertyConfig page = D2PropertyConfig.newObject(s, name);
        // No type is set, so the page is only used when a test names it.
        page.setXmlContent("<dialog><content><tabs><tab>" + fields + "</tab></tabs></content></dialog>");
        page.save();
    }

    @Test
    void modeSelectsTheRules() throws Exception {
        page("mode_props", "<text id=\"keywords\" condition_enabled_create=\"false\"/>");
        // The create-mode condition applies because the mode given is "create".
        assertEquals("disable", PropertyConstraintUtil.getConstraintValidationForMap(s, Map.of("keywords", "k"), d, "mode_props", "create").get("keywords"));
    }

    @Test
    void unreadableRulesAreReported() throws Exception {
        page("broken_props", "<combo id=\"subject\" assistance_type=\"dictionary\" assistance_dictionary=\"missing\"/>");
        // A page that names an unknown dictionary makes validation throw rather than return a
        // status.
        assertThrows(DfException.class, () -> PropertyConstraintUtil.getConstraintValidationForMap(s, Map.of("subject", "x"), d, "broken_props", "edit"));
    }

    @Test
    void emptyTaxonomyLeavesValuesUndefined() throws Exception {
        D2Dictionary.newObject(s, "nothing").save();
        ID2Taxonomy empty = D2Taxonomy.newObject(s, "empty");
        // The only level uses a dictionary with no values, so no value can match the taxonomy.
        empty.setLevel(0, "nothing");
        empty.save();
        page("taxo_props", "<combo id=\"subject\" assistance_type=\"taxonomy\" assistance_taxonomy=\"empty\" assistance_dictionary=\"nothing\"/>");
        // With nothing to match, the field gets the undefined and inconsistency statuses, listed
        // together with valid in one string.
        assertEquals("value_undefined, taxo_inconsistency, valid", PropertyConstraintUtil.getConstraintValidation(s, d, Map.of("subject", "x"), "taxo_props", null, false, true).get("subject"));
    }
}
