/*
 * Checks how creation profiles, mass import, default values, uniqueness and extended creation
 * build documents in one shared test repository. setUp stores a doc_kind dictionary, a
 * default-value config, a lifecycle whose entry state is Draft, and a Letters creation profile
 * that ties them together and maps the chosen dictionary value onto subject. Each test then
 * creates documents through these configs, directly or through D2ImportMassCreateMethod run from a
 * map of arguments or from a dm_job. It reads the results back by name or by DQL count. Documents
 * and queue entries saved by one test stay visible to the others.
 */
package com.emc.d2.api.config.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.methods.D2ImportMassCreateMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.ID2Dictionary;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.extendedcreate.ID2ExtendedCreateConfig;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.config.modules.uniqueness.ID2UniquenessConfig;
import com.emc.d2.api.exceptions.D2UniquenessCheckFailureException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateJobsTest {
    /**
     * Opened once in setUp and used by every test and helper.
     */
    static IDfSession s;
    @TempDir static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        ID2Dictionary kinds = D2Dictionary.newObject(s, "doc_kind");
        kinds.save();
        for (String v : List.of("Letter", "Memo")) kinds.newValue(v).save();
        ID2DefaultValueConfig defaults = D2DefaultValueConfig.newObject(s, "Letter defaults");
        // Parallel lists: the Nth attribute gets the Nth expression; $value(...) and $USER are
        // evaluated only through evalDefaultValue, as the default-value test shows.
        defaults.setDefaultValues(List.of("title", "keywords", "authors"), List.of("Copy of $value(object_name)", "x,y", "$USER"));
        ((IDfSysObject) defaults).save();
        D2LifecycleConfig lc = (D2LifecycleConfig) D2LifecycleConfig.newObject(s, "Doc LC");
        // Draft is the entry state; documents created through Letters start with a_status Draft.
        lc.setXmlContent("<lifecycle><state name=\"Draft\" entry=\"true\"/><state name=\"Approved\"/></lifecycle>");
        lc.save();
        ID2CreateConfig letters = D2CreateConfig.newObject(s, "Letters");
        letters.setIsForCreation(true);
        letters.setIsForImport(true);
        letters.setConfigProperties(List.of("subject"));
        // The value picked from doc_kind is written to subject, the config property set above.
        letters.addDictionary("doc_kind", "subject");
        letters.save();
        // Values are added only after the profile is saved; the last list names the dictionary
        // value Letter that selects this row.
        letters.addValues("dm_document", null, null, "", null, "Doc LC", "Letter defaults", null, false, List.of("Letter"), "newRecord");
    }

    static File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    /**
     * Folders are linked under /Temp with one attribute set, which the find-valid lookups match
     * against.
     */
    static IDfFolder folder(String name, String attr, String value) throws Exception {
        IDfFolder f = (IDfFolder) s.newObject("dm_folder");
        f.setObjectName(name);
        f.setString(attr, value);
        f.link("/Temp");
        f.save();
        return f;
    }

    @Test
    void creationProfileImportsALetter() throws Exception {
        TestRepository.dql(s, "create dm_group object set group_name = 'accounting'");
        ID2CreateConfig invoices = D2CreateConfig.newObject(s, "Invoices");
        invoices.setIsForImport(true);
        invoices.setConditionGroupName("accounting");
        invoices.save();
        // Invoices is restricted to the accounting group and is not offered for import here; only
        // Letters is.
        assertEquals(List.of("Letters"), D2CreateConfig.findValidConfigNames(s, "import"));
        String f = folder("F", "subject", "Letters").getObjectId().getId();
        // A folder whose subject is "Letters" yields Letters for creation in that folder.
        assertEquals(List.of("Letters"), D2CreateConfig.findValidConfigNames(s, "create", List.of(f)));

        ID2CreateConfig letters = D2CreateConfig.getInstanceByName(s, "Letters");
        D2CreateConfig.importNewDocument(s, letters, List.of("Letter"), null,
                new HashMap<>(Map.of("object_name", "L-1", "keywords", "a\u00acb")), file("l1.txt", "hello"), "crtext", true, true);
        IDfSysObject doc = (IDfSysObject) s.getObjectByQualification("dm_document where object_name = 'L-1'");
        assertEquals("Letter", doc.getSubject());
        assertEquals("a,b", doc.getAllRepeatingStrings("keywords", ","));
        // Authors come from the $USER default, while the supplied keywords win over the default
        // and the title stays empty.
        assertEquals(TestRepository.OWNER, doc.getAllRepeatingStrings("authors", ","));
        assertEquals("", doc.getTitle());
        assertEquals("hello", Files.readString(Path.of(doc.getFile(dir.resolve("out-l1.txt").toString()))));
        assertEquals("Draft", doc.getString("a_status"));

        // A type name unknown to the repository is rejected.
        assertThrows(IllegalArgumentException.class, () -> letters.addValues("no_type", null, null, "", null, null, null, null, false, List.of("Memo"), "newRecord"));
        letters.setConfigProperties(List.of());
        ((IDfSysObject) letters).save();
        // Letters is still offered for the folder after its config properties are cleared.
        assertEquals(List.of("Letters"), D2CreateConfig.findValidConfigNames(s, "create", List.of(f)));
    }

    @Test
    void massImportCreatesFromAFolder() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Files.writeString(in.resolve("REPORT1.TXT"), "report one");
        Files.writeString(in.resolve("REPORT1.xml"), "<properties><object_name>Report 1</object_name></properties>");
        Files.writeString(in.resolve("memo-meta.xml"), "<properties><object_name>Memo</object_name></properties>");
        Map<String, Object> args = new HashMap<>(Map.of("-folder", in.toString(), "-createconfig", "Letters", "-naming", "true", "-unicity", "true"));
        // With the two-value args list, nothing is created: the queue stays empty and all three
        // input files stay in place.
        args.put("-args", "Letter,Extra");
        D2Method.main(s, D2ImportMassCreateMethod.class, args);
        assertEquals("0", TestRepository.dql(s, "select count(*) from d2c_mass_create_queue"));
        assertEquals(3, in.toFile().list().length);

        args.put("-args", "Letter");
        // REPORT1.TXT is paired with REPORT1.xml, and memo-meta.xml alone creates a content-less
        // document.
        D2Method.main(s, D2ImportMassCreateMethod.class, args);
        IDfSysObject report = (IDfSysObject) s.getObjectByQualification("dm_document where object_name = 'Report 1'");
        IDfSysObject memo = (IDfSysObject) s.getObjectByQualification("dm_document where object_name = 'Memo'");
        // Content size 10 is the length of "report one"; the defaults supply keywords x,y and the
        // lifecycle gives Draft.
        assertEquals("Letter/x,y/Draft/10/crtext", report.getSubject() + "/" + report.getAllRepeatingStrings("keywords", ",") + "/"
                + report.getString("a_status") + "/" + report.getContentSize() + "/" + report.getContentType());
        assertEquals("Letter/x,y/Draft/0", memo.getSubject() + "/" + memo.getAllRepeatingStrings("keywords", ",") + "/"
                + memo.getString("a_status") + "/" + memo.getContentSize());
        // Each created document has exactly one entry in the mass-create queue.
        for (IDfSysObject doc : List.of(report, memo))
            assertEquals("1", TestRepository.dql(s, "select count(*) from d2c_mass_create_queue where doc_id = '" + doc.getObjectId() + "'"));
        assertEquals(List.of("imported_files"), List.of(in.toFile().list()));
        // Keeps only the first 10 characters, the date part, because the minutes in the moved
        // names may differ from now.
        String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new java.util.Date()).substring(0, 10);
        // All three inputs are moved into imported_files, renamed to base name, underscore, date,
        // underscore, hour-minute, then the original extension.
        assertEquals(3, in.resolve("imported_files").toFile().list((d, n) -> n.matches("(REPORT1|memo-meta)_" + stamp + "_\\d\\d-\\d\\d\\.(TXT|xml)")).length);

        // as a job: its own -unicity false lets a second Report 1 through the uniqueness check
        ID2UniquenessConfig unique = D2UniquenessConfig.newObject(s, "Unique report");
        unique.setQualifications(List.of("dm_document where object_name = '$value(object_name)'"));
        ((IDfSysObject) unique).save();
        // The uniqueness config only takes effect once checked in its module's switch.
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, "d2_uniqueness_config", true);
        sw.check(null, "Unique report");
        sw.save();
        Files.writeString(in.resolve("REPORT1.TXT"), "report again");
        Files.writeString(in.resolve("REPORT1.xml"), "<properties><object_name>Report 1</object_name></properties>");
        IDfSysObject job = (IDfSysObject) s.newObject("dm_job");
        job.setObjectName("mass import");
        // Each method argument is stored as "-name value", and the method reads them through
        // -job_id.
        for (String a : List.of("-folder " + in, "-createconfig Letters", "-args Letter", "-unicity false")) job.appendString("method_arguments", a);
        job.save();
        D2Method.main(s, D2ImportMassCreateMethod.class, Map.of("-job_id", job.getObjectId().getId()));
        // Two documents named Report 1 now exist, so -unicity false skipped the check.
        assertEquals("2", TestRepository.dql(s, "select count(*) from dm_document where object_name = 'Report 1'"));
    }

    @Test
    void massImportPastAFileWithoutExtension() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in2"));
        // The file with no extension is passed over and the meta-only Note is still created.
        Files.writeString(in.resolve("README"), "not for import");
        Files.writeString(in.resolve("note-meta.xml"), "<properties><object_name>Note</object_name></properties>");
        D2Method.main(s, D2ImportMassCreateMethod.class, new HashMap<>(Map.of("-folder", in.toString(), "-createconfig", "Letters", "-args", "Letter")));
        assertEquals("1", TestRepository.dql(s, "select count(*) from dm_document where object_name = 'Note'"));
        // Removes the queue entries this test made, so queue counts elsewhere do not depend on
        // which test runs first.
        TestRepository.dql(s, "delete d2c_mass_create_queue objects");
    }

    @Test
    void defaultValuesApplyAndEvaluate() throws Exception {
        ID2DefaultValueConfig defaults = D2DefaultValueConfig.getInstanceByName(s, "Letter defaults");
        Map values = defaults.getDefaultValues();
        assertEquals(3, values.size());
        // Keys come back upper-cased: "keywords" is found as KEYWORDS.
        assertEquals("x,y", values.get("KEYWORDS"));
        IDfSysObject doc = (IDfSysObject) s.newObject("dm_document");
        doc.setObjectName("Report");
        // apply copies the raw expressions; $value and $USER are not evaluated here, as the next
        // assert shows.
        defaults.apply(doc);
        assertEquals("Copy of $value(object_name)/x,y/$USER", doc.getTitle() + "/" + doc.getAllRepeatingStrings("keywords", ",") + "/"
                + doc.getAllRepeatingStrings("authors", ","));
        IDfType type = doc.getType();
        assertEquals(List.of("Copy of Report"), D2DefaultValueConfig.evalDefaultValue(s, doc, type, "title", "Copy of $value(object_name)"));
        // A comma-separated default is split into one value per entry.
        assertEquals(List.of("x", "y"), D2DefaultValueConfig.evalDefaultValue(s, doc, type, "keywords", "x,y"));
        assertEquals(List.of(TestRepository.OWNER), D2DefaultValueConfig.evalDefaultValue(s, null, type, "authors", "$USER"));
        // The expected date uses the input date format from the cached D2 preferences.
        String today = new java.text.SimpleDateFormat(D2cPreferences.getCachedInstance(s).getFormatDateInput()).format(new java.util.Date());
        assertTrue(today.contains(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));
        assertEquals(List.of("due " + today), D2DefaultValueConfig.evalDefaultValue(s, null, type, "subject", "due $TODAY"));
        // With no document to read object_name from, the expression evaluates to null.
        assertNull(D2DefaultValueConfig.evalDefaultValue(s, null, type, "title", "$value(object_name)"));

        ID2DefaultValueConfig other = D2DefaultValueConfig.newObject(s, "Other defaults");
        // The unknown attribute is skipped and subject is still set; this config is applied
        // without being saved.
        other.setDefaultValues(List.of("subject", "no_such_attr"), List.of("S", "v"));
        other.apply(doc);
        assertEquals("S", doc.getSubject());
    }

    static IDfSysObject doc(String name) throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject("dm_document");
        doc.setObjectName(name);
        doc.save();
        return doc;
    }

    @Test
    void uniquenessRefusesASecondSpec() throws Exception {
        ID2UniquenessConfig unique = D2UniquenessConfig.newObject(s, "Unique name");
        unique.setQualifications(List.of("dm_document where object_name = '$value(object_name)'"));
        unique.setWarningMessage(0, Locale.ENGLISH, "$value(object_name) already exists");
        ((IDfSysObject) unique).save();
        IDfSysObject a = doc("Spec");
        // The first Spec passes the check.
        assertTrue(D2UniquenessConfig.apply(a, "Unique name"));
        a.checkout();
        IDfSysObject a2 = (IDfSysObject) s.getObject(a.checkin(false, null));
        // A new version of the same document passes too, so its own versions are not counted as
        // duplicates.
        assertTrue(D2UniquenessConfig.apply(a2, "Unique name"));
        IDfSysObject b = doc("Spec");
        // A second, separate Spec fails, and the message has $value(object_name) replaced by its
        // name.
        assertEquals("Spec already exists", assertThrows(D2UniquenessCheckFailureException.class, () -> D2UniquenessConfig.apply(b, "Unique name")).getMessage());
    }

    @Test
    void extendedCreationMakesAContract() throws Exception {
        D2Dictionary.newObject(s, "contract_kind").save();
        D2Dictionary.getInstanceByName(s, "contract_kind").newValue("Service").save();
        ID2ExtendedCreateConfig contracts = D2ExtendedCreateConfig.newObject(s, "Contracts");
        contracts.setIsForCreation(true);
        // keywords is the config property that links folders to this config, while the dictionary
        // value goes to subject.
        contracts.setConfigProperties(List.of("keywords"));
        contracts.addDictionary("contract_kind", "subject");
        contracts.save();
        contracts.addValues("dm_document", null, null, "", null, null, "Letter defaults", null, false, List.of("Service"), "newRecord");
        ID2DocumentSetSwitch sw = D2DocumentSetSwitch.getInstanceByName(s, "d2_extended_create_config", true);
        sw.check(null, "Contracts");
        sw.save();
        IDfFolder f = folder("FC", "object_name", "FC");
        // The folder's keywords name the config, which makes it the one found for creation in this
        // folder.
        f.appendString("keywords", "Contracts");
        f.save();

        List<ID2ExtendedCreateConfig> found = D2ExtendedCreateConfig.findValidConfigs(s, "create", null, List.of(f.getObjectId().getId()));
        assertEquals(1, found.size());
        assertEquals("Contracts", ((IDfSysObject) found.get(0)).getObjectName());
        D2ExtendedCreateConfig.importNewDocument(s, found.get(0), List.of("Service"), null, new HashMap<>(Map.of("object_name", "C-1")),
                file("c1.txt", "contract"), "crtext", true, true);
        IDfSysObject doc = (IDfSysObject) s.getObjectByQualification("dm_document where object_name = 'C-1'");
        // Size 8 is the length of "contract"; keywords and authors come from the shared Letter
        // defaults.
        assertEquals("Service/x,y/" + TestRepository.OWNER + "/8", doc.getSubject() + "/" + doc.getAllRepeatingStrings("keywords", ",") + "/"
                + doc.getAllRepeatingStrings("authors", ",") + "/" + doc.getContentSize());
        // An empty value list is refused with a parameter error.
        D2ImportXmlException e = assertThrows(D2ImportXmlException.class, () -> D2ExtendedCreateConfig.importNewDocument(s, found.get(0), List.of(), null,
                new HashMap<>(Map.of("object_name", "C-2")), null, null, true, true));
        assertTrue(e.getMessage().contains("List of parameters is wrong"), e.getMessage());
    }
}
