/*
 * Expands dollar expressions in strings, from a stored document, a plain map or a set of
 * documents, together with the date functions. Setup builds a repository with one user, an alias
 * set that maps an alias to that user, and a "colors" dictionary imported from CSV with English
 * and French labels. A second session, opened for the owner with the extra argument "fr", creates
 * the document that is dated and formatted. The expected date strings use day-first order.
 */
package com.emc.d2.api.dollaritem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfTime;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.utils.D2Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** $-expressions expanded through D2DollarReplace and D2Util. */
class DollarJobsTest {
    static IDfSession s, fr;
    @TempDir static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        s = TestRepository.newRepository();
        D2Session.initTBO(s);
        TestRepository.dql(s, "create dm_user object set user_name = 'jsmith', set user_login_name = 'jsmith'");
        TestRepository.dql(s, "create dm_alias_set object set object_name = 'hr', append alias_name = 'manager', append alias_value = 'jsmith'");
        // The dictionary must be saved before it can be looked up by name and filled.
        D2Dictionary.newObject(s, "colors").save();
        // Semicolon-separated, with a header naming the columns; the single enabled row maps RED
        // to a label in each language.
        D2Dictionary.getInstanceByName(s, "colors").importCsv(Files.writeString(dir.resolve("colors.csv"), "is_enabled;name;en;fr\n1;RED;Red;Rouge\n").toFile(), ';', false);
        fr = TestRepository.login(s.getDocbaseName(), TestRepository.OWNER, "", "fr");
        D2Session.initTBO(fr);
    }

    @Test
    void replaceDollarItems() throws Exception {
        IDfSysObject doc = (IDfSysObject) s.newObject("dm_document");
        // The apostrophe in the name is there for the DQL check at the end, where it must come out
        // doubled.
        doc.setObjectName("O'Neil report");
        doc.appendString("keywords", "a");
        doc.appendString("keywords", "b");
        doc.setSubject("RED");
        doc.save();

        assertEquals("O'Neil report by " + s.getLoginUserName(), D2DollarReplace.getString("$value(object_name) by $USER", doc));
        // $count returns the number of values of a repeating attribute: two keywords give "2".
        assertEquals("2", D2DollarReplace.getString("$count(keywords)", doc));
        assertEquals("jsmith", D2DollarReplace.getString("$alias(hr.manager)", doc));
        // The subject value RED is looked up in the colors dictionary and the fr column is
        // returned.
        assertEquals("Rouge", D2DollarReplace.getString("$value(subject.colors.fr)", doc));
        assertEquals("jsmith", D2DollarReplace.getString("$dqlvalue(\"select user_name from dm_user where user_name = 'jsmith'\")", doc));
        assertEquals("Hello", D2DollarReplace.getString("$skin(label)", doc));
        // An unknown function is left in the text unchanged.
        assertEquals("$foo(x)", D2DollarReplace.getString("$foo(x)", doc));
        // A list in a plain map is joined with a comma and no space, unlike a document's repeating
        // values further down.
        assertEquals("a,b", D2DollarReplace.getString("$value(keywords)", Map.<String, Object>of("keywords", List.of("a", "b"))));
        assertEquals("name = 'O''Neil report'", D2DollarReplace.getStringForDql("name = '$value(object_name)'", doc));
    }

    @Test
    void foreachdocResolvesEachDocument() throws Exception {
        D2DollarDataResolver data = new D2DollarDataResolver(s);
        for (String name : List.of("a", "b")) {
            IDfSysObject doc = (IDfSysObject) s.newObject("dm_document");
            doc.setObjectName(name);
            doc.save();
            data.put(doc);
        }
        // The body in braces is expanded once for each document, in the order they were put: "[a]"
        // and then "[b]".
        assertEquals("[a][b]", D2DollarReplace.getString("$foreachdoc{[$value(object_name)]}", data));
    }

    @Test
    void expandTemplatesAndDateFunctions() throws Exception {
        IDfSysObject doc = (IDfSysObject) fr.newObject("dm_document");
        doc.setTitle("Plan");
        doc.appendString("keywords", "a");
        doc.appendString("keywords", "b");
        doc.save();
        // The creation date is set by the server, so the test changes it in the underlying table
        // and then fetches it again.
        TestRepository.dql(s, "execute exec_sql with query = 'update dm_sysobject_s set r_creation_date = TIMESTAMP ''2024-03-10 12:00:00'' where r_object_id = ''" + doc.getObjectId() + "'''");
        doc.fetch(null);

        assertEquals("Plan [a, b]", D2Util.replaceDollarValue("$value(title) [$value(keywords)]", doc));
        // With the extra flag true, each repeating value is quoted.
        assertEquals("Plan ['a', 'b']", D2Util.replaceDollarValue("$value(title) [$value(keywords)]", doc, true));
        // The index is zero-based: index 1 gives the second keyword.
        assertEquals("b", D2Util.replaceDollarValue("$value(keywords[1])", doc));
        // The suffix after the attribute acts as a date format, giving only the year.
        assertEquals("2024", D2Util.replaceDollarValue("$value(r_creation_date.yyyy)", doc));
        assertEquals("$value(nope)", D2Util.replaceDollarValue("$value(nope)", doc));

        // Three days added in day-first form, in the same month.
        assertEquals("20/12/2024", D2Util.replaceDollarFunctionDate("$DATEADD(day, 3, 17/12/2024)", doc, fr));
        // DATEFLOOR to month gives the first day of that month.
        assertEquals("01/12/2024", D2Util.replaceDollarFunctionDate("$DATEFLOOR(month, 17/12/2024)", doc, fr));
        assertEquals("17/12/24", D2Util.replaceDollarFunctionDate("$DATETOSTRING(17/12/2024, 'dd/MM/yy')", doc, fr));
        // An unknown unit gives an empty string rather than the input.
        assertEquals("", D2Util.replaceDollarFunctionDate("$DATEADD(fortnight, 1, 17/12/2024)", doc, fr));
        // $TODAY plus one day is compared with the current time plus 86400000 ms (one day), in the
        // same format.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(System.currentTimeMillis() + 86400000L)),
            D2Util.replaceDollarFunctionDate("$DATEADD(day, 1, $TODAY)", doc, fr));
    }
}
