/*
 * Checks the query helpers DfQueryUtil, D2Query, D2QueryBuilder and DfQueryToExcel against one
 * repository set up once, with documents A and B in /Temp that carry titles, keywords, text
 * content and different owners. The tests share these statics. Documents that other tests add are
 * placed in /Resources or /System and have no content, so the /Temp queries and the full-text
 * search see only A and B, whatever order the tests run in.
 */
package com.emc.common.dctm.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.client.search.DfFacetDefinition;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.attributemapping.D2AttributeMappingCache;
import com.emc.d2.api.facets.search.D2FacetDefinition;
import com.emc.d2.api.facets.search.facet.ID2Facet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryJobsTest {
    static IDfSession s;
    /**
     * a has keywords k1 and k2 and is owned by dmadmin; b has no keywords and is owned by jdoe.
     */
    static IDfSysObject a, b;
    @TempDir static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        a = doc("/Temp", "A", "Title A", "k1", "k2");
        b = doc("/Temp", "B", "Title B");
        for (IDfSysObject d : List.of(a, b)) {
            // The text "The contract of A" or "The contract of B" holds the term that the
            // full-text test searches for.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            text.writeBytes(("The contract of " + d.getObjectName()).getBytes(StandardCharsets.UTF_8));
            d.setContentType("crtext");
            d.setContent(text);
            // Two distinct owners give the owner_name facet two values, each with a count of 1.
            d.setOwnerName(d == a ? "dmadmin" : "jdoe");
            d.save();
        }
    }

    static IDfSysObject doc(String folder, String name, String title, String... keywords) throws Exception {
        IDfSysObject d = (IDfSysObject) s.newObject("dm_document");
        d.setObjectName(name);
        d.setTitle(title);
        // Each keyword is appended to the repeating attribute in the order given.
        for (String k : keywords) d.appendString("keywords", k);
        d.link(folder);
        d.save();
        return d;
    }

    @Test
    void queryUtilFlattensRows() throws Exception {
        String dql = "select r_object_id, object_name, keywords from dm_document where folder('/Temp') order by object_name";
        // Rows are raw maps; a repeating attribute comes back as a List, and ordering by
        // object_name puts A at index 0.
        List<Map> rows = DfQueryUtil.getAllValues(s, dql);
        assertEquals(2, rows.size());
        assertEquals(List.of("k1", "k2"), rows.get(0).get("keywords"));
        // Keyed by object_name; the key order A, B is asserted, so the map has to keep the order
        // of the query.
        Map keyed = DfQueryUtil.getAllValues(s, dql, "object_name");
        assertEquals(List.of("A", "B"), List.copyOf(keyed.keySet()));
        // The single-value select returns only the named column, with repeating values joined by
        // ", ", and null when no row matches.
        assertEquals("k1, k2", DfQueryUtil.getSingletonSelect(s, "select r_object_id, keywords from dm_document where object_name = 'A'", "keywords"));
        assertNull(DfQueryUtil.getSingletonSelect(s, "select keywords from dm_document where object_name = 'none'"));
        // Each row element under dql1 becomes a map of attribute name to its value attribute; the
        // expected X, which is not in the repository, shows that the rows come from the URL and
        // not from the repository.
        Path xml = Files.writeString(dir.resolve("rows.xml"), "<root><dql1><row><object_name type=\"2\" value=\"X\"/></row></dql1></root>", StandardCharsets.UTF_8);
        assertEquals(List.of(Map.of("object_name", "X")), DfQueryUtil.getAllValuesFromUrl(s, dql, xml.toUri().toURL()));
        // R becomes a virtual document: C2 is added first, then C1 with G as C1's own child.
        IDfSysObject r = doc("/Resources", "R", ""), c1 = doc("/Resources", "C1", ""), c2 = doc("/Resources", "C2", ""), g = doc("/Resources", "G", "");
        IDfVirtualDocument vd = r.asVirtualDocument("CURRENT", false);
        vd.addNode(vd.getRootNode(), null, c2.getChronicleId(), "CURRENT", false, false);
        vd.addNode(vd.addNode(vd.getRootNode(), null, c1.getChronicleId(), "CURRENT", false, false), null, g.getChronicleId(), "CURRENT", false, false);
        r.save();
        List vdRows = DfQueryUtil.getAllVdValues(s, "select r_object_id, object_name, depth from dm_document in document id('" + r.getObjectId() + "') descend", List.of("object_name", "depth"));
        // Children sit under "_CHILDS_" with depths as strings, and leaves have no such key; C1 is
        // listed before C2 even though C2 was added first.
        assertEquals(List.of(Map.of("object_name", "R", "depth", "0", "_CHILDS_", List.of(Map.of("object_name", "C1", "depth", "1", "_CHILDS_",
                List.of(Map.of("object_name", "G", "depth", "2"))), Map.of("object_name", "C2", "depth", "1")))), vdRows);
    }

    @Test
    void d2QueryLabelsRows() throws Exception {
        // Data-dictionary label "Document" for dm_document in the en locale, which getLabel of
        // r_object_type is expected to return.
        TestRepository.dql(s, "create dmi_dd_type_info object set type_name = 'dm_document', set nls_key = 'en', set label_text = 'Document'");
        // dm_document.title and keywords are not in the select list, yet their labels are asserted
        // below, so execute has to fetch them for each row.
        ID2Collection col = new D2Query(s).execute("select r_object_id, r_object_type, object_name, r_modify_date from dm_document where folder('/Temp') order by object_name",
                List.of("object_name", "r_modify_date", "dm_document.title", "keywords"), true);
        assertTrue(col.next());
        assertEquals("A", col.getString("object_name"));
        assertEquals("Title A", col.getLabel("dm_document.title"));
        assertEquals("Document", col.getLabel("r_object_type"));
        assertEquals("k1, k2", col.getLabel("keywords"));
        // The date label has to match the object's modify date formatted with D2Query's date
        // format.
        assertEquals(new D2Query(s).getDateFormat().format(a.getModifyDate().getDate()), col.getLabel("r_modify_date"));
        assertTrue(col.next());
        assertEquals("Title B", col.getLabel("dm_document.title"));
        assertTrue(!col.next());
        // An update statement returns no rows, so next is false at once.
        assertTrue(!new D2Query(s).execute("update dm_document objects set title = 'x'", List.of("object_name")).next());
    }

    @Test
    void fullTextSearchWithFacets() throws Exception {
        D2QueryBuilder qb = new D2QueryBuilder(s);
        qb.setObjectType("dm_document");
        qb.getRootExpressionSet().addFullTextExpression("contract");
        qb.setColNames(List.of("object_name", "dm_document.title"));
        qb.addFacetDefinition(new D2FacetDefinition(new DfFacetDefinition("owner_name", 0)));
        qb.setThumbailsInformation(true, "jpeg", "100");
        // Only A gets a jpeg rendition, so only A's mfile_url2 is expected to start with "file:".
        a.addRendition(Files.write(dir.resolve("a.jpg"), new byte[] { 1 }).toString(), "jpeg");
        ID2Collection col = qb.execute();
        int count = 0;
        while (col.next()) {
            count++;
            assertTrue(col.getString("dm_document.title").startsWith("Title "));
            assertEquals("contract", col.getString("matchingTerms"));
            assertEquals(col.getString("object_name").equals("A"), col.getString("mfile_url2").startsWith("file:"));
        }
        assertEquals(2, count);
        assertEquals(1, qb.getFacets().size());
        ID2Facet facet = qb.getFacets().get(0);
        assertEquals(2, facet.getValues().size());
        // Each owner owns one of the two matching documents, so the first facet value counts 1.
        assertEquals(1, facet.getValues().get(0).getCount());
        // Two ids with these arguments are expected to give null instead of a query.
        assertNull(D2QueryBuilder.buildQueryForObjectIdSet(new ArrayList<>(List.of("1", "2")), 3, 1, "select r_object_id from dm_document where"));
    }

    @Test
    void excelExportAndRead() throws Exception {
        IDfSysObject plan = doc("/System", "Plan", "p");
        // A name that looks like a formula; row 2 must hold it with a leading apostrophe so that
        // it stays text.
        doc("/System", "=SUM(A1)", "f");
        // Gives object_name the header "Name"; title has no such entry, so its header stays
        // "title".
        TestRepository.dql(s, "create dmi_dd_attr_info object set type_name = 'dm_document', set attr_name = 'object_name', set nls_key = 'en', set label_text = 'Name'");
        DfQueryToExcel export = new DfQueryToExcel(s, D2AttributeMappingCache.getMapping(s));
        List<String> cols = List.of("object_name", "title");
        String dql = "select r_object_id, r_object_type, object_name, title from dm_document where folder('/System') order by object_name desc";
        // Descending name order puts "Plan" in row 1 before "=SUM(A1)" in row 2, because 'P' sorts
        // after '='; a third "Location" column links to the base URL with the docbase and
        // locateId.
        File xlsx = export.exportQuery("http://app/D2", s.getDocbaseName(), Locale.ENGLISH, new D2Query(s).execute(dql, cols, true), "dm_document", cols, List.of(100, 50), "xlsx");
        try (Workbook wb = WorkbookFactory.create(xlsx)) {
            Sheet sheet = wb.getSheet("Export-D2");
            // The pane split sits one row down, right below the header row.
            assertEquals(1, sheet.getPaneInformation().getHorizontalSplitPosition());
            assertEquals(List.of("Name", "title", "Location"), List.of(sheet.getRow(0).getCell(0).getStringCellValue(), sheet.getRow(0).getCell(1).getStringCellValue(),
                    sheet.getRow(0).getCell(2).getStringCellValue()));
            assertEquals("Plan", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("http://app/D2?docbase=" + s.getDocbaseName() + "&locateId=" + plan.getObjectId(), sheet.getRow(1).getCell(2).getHyperlink().getAddress());
            assertEquals("'=SUM(A1)", sheet.getRow(2).getCell(0).getStringCellValue());
        }
        // Exported as xls with no column list; readExcelFile gives 3 rows, the header and the two
        // documents, and "Locate" is the text of the location cell.
        File xls = export.exportQuery("http://app/D2", s.getDocbaseName(), Locale.ENGLISH, new D2Query(s).execute(dql, cols, true), "dm_document", cols, null, "xls");
        String[][] values = DfQueryToExcel.readExcelFile(xls);
        assertEquals(3, values.length);
        assertEquals(List.of("Plan", "p", "Locate"), List.of(values[1]));
    }
}
