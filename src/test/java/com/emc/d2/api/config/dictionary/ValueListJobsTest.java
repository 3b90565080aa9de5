/*
 * Tests dictionaries, taxonomies, registered tables and attribute mapping against one repository
 * created once for the class, and runs the dictionary and taxonomy import methods through
 * D2Method.main as jobs. setUp builds the repository, gives dmadmin a known password so runJob can
 * log in, and starts a local HTTP server whose URL is saved as the client URL in the options, so
 * the import jobs send their cache refresh requests to it. The server's handler appends each query
 * string to the shared refreshed list, which refreshRequests reads and then empties. All tests
 * share the repository and the temp folder, so each uses its own object and file names.
 */
package com.emc.d2.api.config.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.ID2Options;
import com.emc.d2.api.config.attributemapping.D2AttributeMapping;
import com.emc.d2.api.config.attributemapping.D2AttributeMappingCache;
import com.emc.d2.api.config.attributemapping.D2AttributeMappingConfig;
import com.emc.d2.api.config.attributemapping.ID2AttributeMappingConfig;
import com.emc.d2.api.config.register.D2RegisterConfig;
import com.emc.d2.api.config.register.ID2RegisterConfig;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.D2TaxonomyCache;
import com.emc.d2.api.config.taxonomy.ID2Taxonomy;
import com.emc.d2.api.methods.D2Method;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dictionaries, taxonomies, registered tables and attribute mapping through the API, and the
 * dictionary and taxonomy import methods run as jobs from the command line.
 */
class ValueListJobsTest {
    /**
     * Session on the repository shared by every test; created in setUp, followed by TBO
     * initialisation on it.
     */
    static IDfSession s;
    /**
     * JUnit temporary directory shared by the whole class; tests write input files directly in it,
     * and the job tests create subfolders d1, d2, t1 and t2 under it.
     */
    @TempDir static Path dir;

    /**
     * Bound to port 0 so the system chooses a free port; setUp reads that port back to build the
     * client URL.
     */
    static HttpServer client;
    /**
     * Query strings of the requests the server has received, in arrival order. The handler thread
     * writes it while the test thread reads it, so both sides synchronize on the list itself.
     */
    static final List<String> refreshed = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // A new repository for this class; initTBO runs on its session before any D2 API call
        // here.
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        // Gives dmadmin the password pw, which runJob passes with -user_name dmadmin on the method
        // command line.
        TestRepository.dql(s, "update dm_user objects set user_password = 'pw' where user_name = 'dmadmin'");
        // a client web application that receives the cache refresh requests of the import jobs
        client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on / handles every path: it records the query part of the URI, then answers
        // 200 with -1 as length, which in the HttpServer API means no response body.
        client.createContext("/", x -> {
            synchronized (refreshed) { refreshed.add(x.getRequestURI().getQuery()); }
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        client.start();
        // Stores the server URL ending in /client as the only client URL, saves the options object
        // and refreshes the options cache so later reads through the cache see it.
        ID2Options options = D2Options.getInstance(s);
        options.setClientURLS(List.of("http://127.0.0.1:" + client.getAddress().getPort() + "/client"));
        ((IDfPersistentObject) options).save();
        D2OptionsCache.refreshCache();
    }

    @AfterAll
    static void tearDown() {
        // Stops the server with a delay of 0 seconds for exchanges still in progress.
        client.stop(0);
    }

    /**
     * Writes the text as UTF-8 directly in the temp directory, creating or truncating a file of
     * that name, and returns it as a File.
     */
    static File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    @Test
    void importCsvAndLookUpLabels() throws Exception {
        // The header gives the enabled flag, the value name and one column per locale. RED is
        // enabled, BLUE disabled, and the third row has an empty name; the count below expects 2
        // values, so that row produces no value.
        D2Dictionary.newObject(s, "colors").save();
        D2Dictionary.getInstanceByName(s, "colors").importCsv(file("colors.csv", "is_enabled;name;en;fr\n1;RED;Red;Rouge\n0;BLUE;Blue;Bleu\n1;;x;y\n"), ';', false);

        IDfPersistentObject colors = (IDfPersistentObject) D2Dictionary.getInstanceByName(s, "colors");
        // The locale columns of the header become the dictionary's locale_name list in the same
        // order.
        assertEquals("en,fr", colors.getAllRepeatingStrings("locale_name", ","));
        // Checks two things in one string: T for RED's enabled flag of 1, then its labels in the
        // en,fr order of the header.
        assertEquals("T/Red,Rouge", TestRepository.dql(s, "select is_enabled from d2_dictionary_value where object_name = 'RED'") + "/"
                + s.getObjectByQualification("d2_dictionary_value where object_name = 'RED'").getAllRepeatingStrings("locale_value", ","));
        assertEquals("F", TestRepository.dql(s, "select is_enabled from d2_dictionary_value where object_name = 'BLUE'"));
        // Two values rather than three, because the row with an empty name is not stored.
        assertEquals("2", TestRepository.dql(s, "select count(*) from d2_dictionary_value where dictionary_name = 'colors'"));

        // LinkedHashMap keeps insertion order, so the key list below checks the iteration order;
        // next() gives the French label and getValue() the value it belongs to.
        Map<String, String> values = new LinkedHashMap<>();
        D2DictionaryInfoIterator it = D2Dictionary.getInstanceByName(s, "colors").getValues("fr", null).iterator();
        while (it.hasNext()) {
            String label = it.next();
            values.put(it.getValue().getName(), label);
        }
        // BLUE comes before RED, the reverse of the file order, and the disabled BLUE is still
        // listed.
        assertEquals(List.of("BLUE", "RED"), List.copyOf(values.keySet()));
        assertEquals(Map.of("RED", "Rouge", "BLUE", "Bleu"), values);
        assertEquals("Rouge", D2Dictionary.getDictionaryValue(s, "colors", "fr", "RED", null));
        // An unknown name comes back as itself rather than null; the cache lookup below falls back
        // the same way.
        assertEquals("PINK", D2Dictionary.getDictionaryValue(s, "colors", "fr", "PINK", null));
        assertEquals("Rouge", D2DictionaryCache.getCacheLabel(s, "colors", "fr", null, "RED"));
        assertEquals("PINK", D2DictionaryCache.getCacheLabel(s, "colors", "fr", null, "PINK"));
    }

    @Test
    void exportCsvKeepsASeparatorInALabel() throws Exception {
        D2Dictionary.newObject(s, "spices").save();
        // The label is quoted because it contains the separator. The round trip into spices_copy
        // only gives the whole label back if the exported file keeps it as one field.
        D2Dictionary.getInstanceByName(s, "spices").importCsv(file("spices.csv", "is_enabled;name;en\n1;SP;\"Salt; pepper\"\n"), ';', false);
        File exported = D2Dictionary.getInstanceByName(s, "spices").exportCsv(';');
        D2Dictionary.newObject(s, "spices_copy").save();
        D2Dictionary.getInstanceByName(s, "spices_copy").importCsv(exported, ';', false);
        assertEquals("Salt; pepper", D2Dictionary.getDictionaryValue(s, "spices_copy", "en", "SP", null));
    }

    @Test
    void cachedLabelsFollowChanges() throws Exception {
        D2Dictionary.newObject(s, "tones").save();
        D2Dictionary.getInstanceByName(s, "tones").importCsv(file("tones.csv", "is_enabled;name;fr\n1;A;Clair\n1;B;Sombre\n"), ';', false);
        assertEquals("Clair", D2DictionaryCache.getCacheLabel(s, "tones", "fr", null, "A"));
        // The cache can be reached by session or by repository name. A missing name falls back to
        // that name, and a locale the dictionary lacks (en) falls back to the value name.
        assertEquals("Clair", D2DictionaryCache.getCacheLabel(s.getDocbaseName(), "tones", "fr", "A"));
        assertEquals("Z", D2DictionaryCache.getCacheLabel(s.getDocbaseName(), "tones", "fr", "Z"));
        assertEquals("A", D2DictionaryCache.getCacheLabel(s.getDocbaseName(), "tones", "en", "A"));

        ID2Dictionary tones = D2Dictionary.getInstanceByName(s, "tones");
        // Manual order is set on the object in memory before the second import with true as last
        // argument. After it, B has the new label, C is added, and A is no longer found.
        tones.setManualOrder(true);
        tones.importCsv(file("tones2.csv", "is_enabled;name;fr\n1;B;Noir\n1;C;Gris\n"), ';', true);
        assertEquals("Noir", D2DictionaryCache.getCacheLabel(s, "tones", "fr", null, "B"));
        // A lookup of A falls back to the name A, so A has left the cache after the import.
        assertEquals("A", D2DictionaryCache.getCacheLabel(s, "tones", "fr", null, "A"));
        D2DictionaryInfoIterator it = D2DictionaryCache.getCacheValues(s, "tones", "fr", null).iterator();
        StringBuilder labels = new StringBuilder();
        while (it.hasNext()) labels.append(it.next()).append(' ');
        // Labels come in the file order B then C, not sorted.
        assertEquals("Noir Gris ", labels.toString());
    }

    /** The relations of the taxonomy geo: parent>child:order_no:description. */
    static String relations() throws Exception {
        // Reads only D2_TAXONOMY relations whose description starts with geo., so relations of
        // other taxonomies in the shared repository stay out. ORDER BY 3, 1, 2 sorts by order_no,
        // then parent name, then child name, giving a stable string to compare.
        List<String> result = new ArrayList<>();
        IDfCollection c = new DfQuery(
            "select p.object_name as p, c.object_name as c, r.order_no, r.description, r.r_object_id from dm_relation r, dm_sysobject p, dm_sysobject c"
            + " where r.relation_name = 'D2_TAXONOMY' and r.description like 'geo.%' and r.parent_id = p.r_object_id and r.child_id = c.r_object_id order by 3, 1, 2").execute(s, IDfQuery.DF_READ_QUERY);
        while (c.next()) result.add(c.getString("p") + ">" + c.getString("c") + ":" + c.getInt("order_no") + ":" + c.getString("description"));
        // Closes the query collection once all rows are read.
        c.close();
        return String.join(" ", result);
    }

    @Test
    void importCsvTaxonomyAndReadItBack() throws Exception {
        // Each column header of the taxonomy file names a dictionary, so both level dictionaries
        // are filled first.
        D2Dictionary.newObject(s, "continents").save();
        D2Dictionary.getInstanceByName(s, "continents").importCsv(file("continents.csv", "is_enabled;name;en\n1;Europe;Europe\n1;Asia;Asia\n"), ';', false);
        D2Dictionary.newObject(s, "countries").save();
        D2Dictionary.getInstanceByName(s, "countries").importCsv(file("countries.csv", "is_enabled;name;en\n1;France;France\n1;Germany;Germany\n1;Japan;Japan\n"), ';', false);
        D2Taxonomy.newObject(s, "geo").save();
        // Atlantis is in neither dictionary; the import throws a DfException, and assertThrows
        // returns it so its message can be checked for the bad value.
        DfException e = assertThrows(DfException.class, () -> D2Taxonomy.getInstanceByName(s, "geo")
            .importCsv(file("geo.csv", "continents;countries\nEurope;France\nEurope;Germany\nAsia;Japan\nAsia;Atlantis\n"), ';'));
        assertTrue(e.getMessage().contains("Atlantis"), e.getMessage());

        // Although the import threw, the levels and the valid rows are stored.
        ID2Taxonomy geo = D2Taxonomy.getInstanceByName(s, "geo");
        assertEquals("continents,countries", ((IDfPersistentObject) geo).getAllRepeatingStrings("levels", ","));
        String europe = TestRepository.dql(s, "select r_object_id from dm_relation where child_id in (select r_object_id from d2_dictionary_value where object_name = 'Europe')");
        String asia = TestRepository.dql(s, "select r_object_id from dm_relation where child_id in (select r_object_id from d2_dictionary_value where object_name = 'Asia')");
        // geo is parent of each continent at order 0; each country hangs under its continent at
        // order 1, with a description of geo.0. followed by the id of that continent's own
        // relation, read into europe and asia above.
        assertEquals("geo>Asia:0:geo.0.0000000000000000 geo>Europe:0:geo.0.0000000000000000 Asia>Japan:1:geo.0." + asia
            + " Europe>France:1:geo.0." + europe + " Europe>Germany:1:geo.0." + europe, relations());
        // getAllPaths joins the values of each full path with /; sorted because the order it
        // returns is not checked.
        assertEquals(List.of("Asia/Japan", "Europe/France", "Europe/Germany"), geo.getAllPaths().stream().sorted().toList());
        assertEquals(Set.of("France", "Germany", "Japan"), new TreeSet<>(D2TaxonomyCache.getCacheValues(s, "geo", "countries")));
        // Levels count from 0, so countries, the second level, is 1.
        assertEquals(1, D2TaxonomyCache.getCacheLevel(s, "geo", "countries"));

        // Importing again without Germany drops it from the cache and removes the Europe>Germany
        // relation, while the other relations keep the same parent ids in their descriptions.
        D2Taxonomy.getInstanceByName(s, "geo").importCsv(file("geo2.csv", "continents;countries\nEurope;France\nAsia;Japan\n"), ';');
        assertEquals(Set.of("France", "Japan"), new TreeSet<>(D2TaxonomyCache.getCacheValues(s, "geo", "countries")));
        assertEquals("geo>Asia:0:geo.0.0000000000000000 geo>Europe:0:geo.0.0000000000000000 Asia>Japan:1:geo.0." + asia
            + " Europe>France:1:geo.0." + europe, relations());
    }

    @Test
    void exportedCsvTaxonomyImportsBack() throws Exception {
        D2Dictionary.newObject(s, "seasons").save();
        D2Dictionary.getInstanceByName(s, "seasons").importCsv(file("seasons.csv", "is_enabled;name;en\n1;Summer;Summer\n1;Winter;Winter\n"), ';', false);
        D2Dictionary.newObject(s, "sports").save();
        D2Dictionary.getInstanceByName(s, "sports").importCsv(file("sports.csv", "is_enabled;name;en\n1;Tennis;Tennis\n1;Skiing;Skiing\n"), ';', false);
        D2Taxonomy.newObject(s, "games").save();
        D2Taxonomy.getInstanceByName(s, "games").importCsv(file("games.csv", "seasons;sports\nSummer;Tennis\nWinter;Skiing\n"), ';');
        // Marks Winter/Skiing as a default path, which the export and import below have to carry
        // over.
        D2Taxonomy.getInstanceByName(s, "games").addPath("Winter/Skiing", List.of("Winter/Skiing"));

        ID2Taxonomy games = D2Taxonomy.getInstanceByName(s, "games");
        // Exports to a CSV file and imports it into the same taxonomy, then loads the object again
        // so the checks read what the import saved.
        games.importCsv(games.exportCsv(';'), ';');
        games = D2Taxonomy.getInstanceByName(s, "games");
        assertEquals(List.of("Summer/Tennis", "Winter/Skiing"), games.getAllPaths().stream().sorted().toList());
        // The default path survives the round trip along with the paths themselves.
        assertEquals(List.of("Winter/Skiing"), games.getAllPathsWithDefaults().getDefaultpaths());
    }

    /** A session of the install owner in French. */
    static IDfSession frenchSession() throws Exception {
        // Logs in as the install owner with an empty password and locale fr, then initialises TBOs
        // on that session as setUp does for s.
        IDfSession result = TestRepository.login(s.getDocbaseName(), TestRepository.OWNER, "", "fr");
        D2Session.initTBO(result);
        return result;
    }

    @Test
    void importAndExportRegisteredTable() throws Exception {
        // Creates a real database table through exec_sql and registers it so DQL can use it;
        // doubled single quotes escape quotes inside the DQL string. The IT row is inserted
        // directly in SQL.
        TestRepository.dql(s, "execute exec_sql with query = 'create table countries (code varchar(10), label varchar(100), valid_from timestamp)'");
        TestRepository.dql(s, "register table dm_dbo.countries (code char(10), label char(100), valid_from time)");
        TestRepository.dql(s, "execute exec_sql with query = 'insert into countries values (''IT'', ''Italy'', null)'");
        IDfSession fr = frenchSession();
        D2RegisterConfig.newObject(fr, "countries").save();
        ID2RegisterConfig config = D2RegisterConfig.getInstanceByName(fr, "countries");
        // After the import the count is 2 and the export shows only DE and FR, so the IT row
        // inserted before is gone. DE has an empty valid_from.
        config.importFile(file("countries.csv", "code;label;valid_from\nFR;France;01/01/2020 00:00:00\nDE;Germany;\n"), ';');

        assertEquals(2, config.getNumberOfValues());
        assertEquals(List.of("code", "label", "valid_from"), config.getAttrNames());
        // The export lists DE before FR, ends every field, the last included, with the separator,
        // and ends each line with CRLF; the empty date stays empty and the set date keeps the form
        // it was imported in.
        assertEquals("code;label;valid_from;\r\nDE;Germany;;\r\nFR;France;01/01/2020 00:00:00;\r\n", Files.readString(config.exportCsv(';').toPath()));
        // The Excel export is read with POI: the sheet is named after the table, row 0 holds the
        // column names, and the date is a string cell. getLastRowNum of 2 means rows 0 to 2, so a
        // header and two values.
        try (Workbook w = new HSSFWorkbook(new FileInputStream(config.exportExcel()))) {
            Sheet sheet = w.getSheetAt(0);
            assertEquals("countries", sheet.getSheetName());
            assertEquals("valid_from", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("01/01/2020 00:00:00", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
        // A second register config with the same name is refused on save.
        assertThrows(C6ObjectNotUniqueException.class, () -> D2RegisterConfig.newObject(fr, "countries").save());
    }

    @Test
    void importRegisteredTableFromFileEndingWithBlankLine() throws Exception {
        TestRepository.dql(s, "execute exec_sql with query = 'create table cities (code varchar(10), label varchar(100))'");
        TestRepository.dql(s, "register table dm_dbo.cities (code char(10), label char(100))");
        D2RegisterConfig.newObject(s, "cities").save();
        ID2RegisterConfig config = D2RegisterConfig.getInstanceByName(s, "cities");
        // The blank line at the end of the file is not counted as a value.
        config.importFile(file("cities.csv", "code;label\nPAR;Paris\nROM;Rome\n\n"), ';');
        assertEquals(2, config.getNumberOfValues());
    }

    @Test
    void mapAttributeValuesToLabels() throws Exception {
        D2Dictionary.newObject(s, "doc_status").save();
        D2Dictionary.getInstanceByName(s, "doc_status").importCsv(file("doc_status.csv", "is_enabled;name;en\n1;D;Draft\n"), ';', false);
        // With no mapping configured, a value maps to itself.
        assertEquals("D", D2AttributeMappingCache.getMapping(s).getMappingValue(s, "dm_document", "d.a_status", "D"));
        ID2AttributeMappingConfig config = D2AttributeMappingConfig.getInstance(s);
        // The mapping for a_status is set on dm_sysobject; the Draft result below shows it also
        // applies to the subtype dm_document. subject maps to colors with an empty locale.
        config.setValue("dm_sysobject", "a_status", "doc_status", "en");
        config.setValue("dm_document", "subject", "colors", "");
        config.save();

        D2AttributeMapping mapping = D2AttributeMappingCache.getMapping(s);
        assertEquals("Draft", mapping.getMappingValue(s, "dm_document", "d.a_status", "D"));
        // A value missing from the dictionary is returned unchanged.
        assertEquals("X", mapping.getMappingValue(s, "dm_document", "d.a_status", "X"));
        // With the empty locale, RED comes back as its own name, and getMappingValues returns null
        // for subject.
        assertEquals("RED", mapping.getMappingValue(s, "dm_document", "d.subject", "RED"));
        assertNull(mapping.getMappingValues(s, "dm_document", "d.subject"));
    }

    /**
     * Creates the folder and any missing parents before writing the UTF-8 file into it.
     */
    static File file(Path folder, String name, String text) throws Exception {
        Files.createDirectories(folder);
        return Files.writeString(folder.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    static void runJob(String className, String... arguments) throws Throwable {
        // Saves a dm_job named after the class with one method_arguments entry per argument
        // string, then calls D2Method.main in this JVM with the full class name, dmadmin's login
        // set in setUp and the new job's id. Each call saves another job object.
        IDfPersistentObject job = s.newObject("dm_job");
        job.setString("object_name", className + "_job");
        for (String a : arguments) job.appendString("method_arguments", a);
        job.save();
        D2Method.main(new String[] { "-class_name", "com.emc.d2.api.methods." + className, "-docbase_name", s.getDocbaseName(),
            "-user_name", "dmadmin", "-password", "pw", "-job_id", job.getObjectId().getId() });
    }

    /** The values of the parameter in the refresh requests received since the last call. */
    static List<String> refreshRequests(String parameter) {
        // Splits each recorded query on & and keeps the text after parameter= for each matching
        // pair: for parameter dictionary, dictionary=paints&x=1 adds paints. Values are not
        // URL-decoded. Clearing under the same lock means the next call sees only later requests.
        List<String> result = new ArrayList<>();
        synchronized (refreshed) {
            for (String q : refreshed)
                for (String p : q.split("&")) if (p.startsWith(parameter + "=")) result.add(p.substring(parameter.length() + 1));
            refreshed.clear();
        }
        return result;
    }

    @Test
    void importDictionariesFromFolders() throws Throwable {
        // dir1 holds a CSV and an XML dictionary and dir2 a CSV and an XLS one; each file name,
        // without extension, becomes the dictionary name.
        Path dir1 = dir.resolve("d1"), dir2 = dir.resolve("d2");
        file(dir1, "paints.csv", "is_enabled;name;en;fr\n1;RED;Red;Rouge\n0;BLUE;Blue;Bleu\n");
        file(dir1, "sizes.xml", "<d2_dictionary>"
            + "<d2_dictionary_value object_name=\"S\" order_no=\"0\"><locale name=\"en\" value=\"Small\"/></d2_dictionary_value>"
            + "<d2_dictionary_value object_name=\"L\" order_no=\"1\"><locale name=\"en\" value=\"Large\"/></d2_dictionary_value>"
            + "</d2_dictionary>");
        file(dir2, "shapes.csv", "is_enabled;name;en\n1;SQUARE;Square\n1;ROUND;Round\n");
        // Builds an .xls workbook with the same header and rows a CSV would have, one string cell
        // per column; LB is disabled.
        try (HSSFWorkbook w = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir2.resolve("units.xls").toFile())) {
            String[][] rows = { { "is_enabled", "name", "en" }, { "1", "KG", "Kilogram" }, { "0", "LB", "Pound" } };
            Sheet sheet = w.createSheet("units");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 3; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            w.write(out);
        }
        // The folder list also names a folder that does not exist; the checks below show the other
        // folders are still imported.
        runJob("D2ImportDictionaryMethod", "-folder " + dir1 + "," + dir2 + "," + dir.resolve("missing"), "-separator ;", "-update true");

        // For each dictionary: manual_order is T, each value's order_no is its position in the
        // file counted from 0, and a d2_update_docbase_queue item with event d2_dictionary_update
        // carries its name.
        for (String[] d : new String[][] { { "paints", "RED:0,BLUE:1" }, { "sizes", "S:0,L:1" }, { "shapes", "SQUARE:0,ROUND:1" }, { "units", "KG:0,LB:1" } }) {
            assertEquals("T", TestRepository.dql(s, "select manual_order from d2_dictionary where object_name = '" + d[0] + "'"), d[0]);
            List<String> values = new ArrayList<>();
            for (String v : d[1].split(",")) {
                String name = v.split(":")[0];
                values.add(name + ":" + TestRepository.dql(s, "select order_no from d2_dictionary_value where dictionary_name = '" + d[0] + "' and object_name = '" + name + "'"));
            }
            assertEquals(d[1], String.join(",", values));
            assertEquals(d[0], TestRepository.dql(s, "select message from dmi_queue_item where name = 'd2_update_docbase_queue' and event = 'd2_dictionary_update' and message = '" + d[0] + "'"));
        }
        assertEquals("Large", TestRepository.dql(s, "select locale_value from d2_dictionary_value where object_name = 'L'"));
        assertEquals("F", TestRepository.dql(s, "select is_enabled from d2_dictionary_value where object_name = 'LB'"));
        // One refresh request per imported dictionary, sorted because the order of the requests is
        // not checked.
        assertEquals(Arrays.asList("paints", "shapes", "sizes", "units"), refreshRequests("dictionary").stream().sorted().toList());
        // Each imported file moves to imported_files in its own folder, renamed to its name, an
        // underscore, a yyyy-MM-dd HH-mm style stamp and the extension. Sorting puts paints before
        // sizes and shapes before units; no plain file stays in either source folder.
        String[] moved = dir1.resolve("imported_files").toFile().list();
        Arrays.sort(moved);
        assertEquals(2, moved.length);
        String[] moved2 = dir2.resolve("imported_files").toFile().list();
        Arrays.sort(moved2);
        assertEquals(2, moved2.length);
        assertTrue(moved2[1].matches("units_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.xls"), moved2[1]);
        assertTrue(moved[0].matches("paints_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.csv"), moved[0]);
        assertTrue(moved[1].matches("sizes_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.xml"), moved[1]);
        assertEquals(0, dir1.toFile().listFiles(File::isFile).length + dir2.toFile().listFiles(File::isFile).length);
    }

    @Test
    void importTaxonomiesFromFolders() throws Throwable {
        Path dir1 = dir.resolve("t1"), dir2 = dir.resolve("t2");
        // The four level dictionaries are imported first with the dictionary job. Their files then
        // sit in t1/imported_files, which is why the later check of that folder filters by name.
        file(dir1, "regions.csv", "is_enabled;name;en\n1;North;North\n1;South;South\n");
        file(dir1, "lands.csv", "is_enabled;name;en\n1;Norway;Norway\n1;Chile;Chile\n");
        file(dir1, "ranges.csv", "is_enabled;name;en\n1;Home;Home\n");
        file(dir1, "items.csv", "is_enabled;name;en\n1;Chair;Chair\n");
        runJob("D2ImportDictionaryMethod", "-folder " + dir1);
        file(dir1, "atlas.csv", "regions;lands\nNorth;Norway\nSouth;Chile\n");
        file(dir2, "products.csv", "ranges;items\nHome;Chair\n");
        // The taxonomy job reads atlas from t1 and products from t2, again with a missing folder
        // in the list.
        runJob("D2ImportTaxonomyMethod", "-folder " + dir1 + "," + dir2 + "," + dir.resolve("missing"));

        assertEquals(List.of("North/Norway", "South/Chile"), D2Taxonomy.getInstanceByName(s, "atlas").getAllPaths().stream().sorted().toList());
        assertEquals(List.of("Home/Chair"), D2Taxonomy.getInstanceByName(s, "products").getAllPaths());
        // Empty taxonomies values are dropped before comparing; the list also holds any requests
        // left from the dictionary job, which refreshRequests clears along with these.
        assertEquals(List.of("atlas", "products"), refreshRequests("taxonomies").stream().filter(x -> !x.isEmpty()).sorted().toList());
        String[] moved = dir1.resolve("imported_files").toFile().list((d, n) -> n.startsWith("atlas_") || n.startsWith("products_"));
        assertEquals(1, moved.length);
        moved = dir2.resolve("imported_files").toFile().list();
        assertEquals(1, moved.length);
        assertTrue(moved[0].matches("products_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.csv"), moved[0]);
        assertEquals(0, dir1.toFile().listFiles(File::isFile).length + dir2.toFile().listFiles(File::isFile).length);
    }
}
