/*
 * Covers saved searches, search configuration, query forms and asynchronous search against a fresh
 * repository. setUp creates user jdoe and caps query results through the query config, a limit
 * that appears as RETURN_TOP 10 in generated DQL. savedSearches checks where each kind of saved
 * query is filed, searchConfigAndQueryForms checks facets, mappings and category folders, and
 * asyncSearch runs a DQL query through D2AsyncQuery with a listener that records status changes.
 * The tests share the admin and jdoe sessions and the repository.
 */
package com.emc.d2.api.config.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.exceptions.D2cQueryAlreadyExistException;
import com.emc.d2.api.preferences.D2cPreferences;

import com.emc.d2.api.config.modules.search.D2QueryFormConfig;
import com.emc.d2.api.config.modules.search.D2SearchConfig;
import com.emc.d2.api.config.modules.search.D2SearchMappingCache;
import com.emc.d2.api.config.modules.search.D2SearchType;
import com.emc.d2.api.config.modules.search.D2SearchTypeList;
import com.emc.d2.api.config.modules.search.ID2QueryFormConfig;
import com.emc.d2.api.config.modules.search.ID2SearchConfig;

import com.documentum.fc.client.search.IDfQueryEvent;
import com.documentum.fc.client.search.IDfQueryListener;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.documentum.fc.client.search.IDfResultEntry;
import com.emc.d2.api.queries.D2AsyncQuery;
import com.emc.d2.api.queries.D2AsyncResult;
import com.emc.d2.api.queries.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchJobsTest {
    static IDfSession admin, jdoe;

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestRepository.newRepository();
        D2Session.initTBO(admin);
        TestRepository.dql(admin, "create dm_user object set user_name = 'jdoe', set user_login_name = 'jdoe', set user_password = 'pw'");
        jdoe = TestRepository.login(admin.getDocbaseName(), "jdoe", "pw");
        ID2QueryConfig config = D2QueryConfig.getInstance(admin);
        // The result cap set here shows up in saved-search DQL as ENABLE (RETURN_TOP 10).
        config.setReturnTopMax(10);
        config.save();
    }

    /**
     * Saves a simple jdoe search over dm_document, ordered by object_name descending, with
     * object_name and title as result columns. overwrite decides whether an existing name is
     * replaced or rejected.
     */
    static IDfId save(String name, boolean overwrite) throws Exception {
        return D2cQuery.saveD2QuerySearch(jdoe, name, "node_saved_searches", List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of("dm_document"), false, "", "object_name", "Desc", "", "", "", List.of(), false, false, overwrite, false, false, false,
                List.of("object_name", "title"), List.of(), null);
    }

    @Test
    void savedSearches() throws Exception {
        // A saved search lands in jdoe's Private searches folder, and a copy is filed in Recent
        // searches.
        D2cQuery mine = (D2cQuery) jdoe.getObject(save("Mine", false));
        IDfSysObject folder = (IDfSysObject) jdoe.getObject(mine.getFolderId(0));
        assertEquals("Private searches", folder.getObjectName());
        assertEquals(DfUserUtil.getUserResourceFolderPath(jdoe, "jdoe", false) + "/Private searches", ((IDfFolder) folder).getFolderPath(0));
        // The private folder grants its owner delete permission.
        assertEquals(IDfACL.DF_PERMIT_DELETE, folder.getPermitEx("jdoe"));
        assertEquals(2, mine.getInt("migrate_version"));
        assertEquals("1", TestRepository.dql(admin, "select count(*) from d2c_query where object_name = 'Mine' and any i_folder_id in (select r_object_id from dm_folder where object_name = 'Recent searches')"));
        String dql = mine.getDql(List.of("r_object_id", "r_object_type"), D2cPreferences.getInstance(jdoe));
        assertTrue(dql.startsWith("select r_object_id,r_object_type,object_name,title from dm_document"), dql);
        // The requested columns come first, so object_name is column 3; ordering becomes order by
        // 3 desc, then column 1 (r_object_id).
        assertTrue(dql.contains(" order by 3 desc, 1 ENABLE (RETURN_TOP 10)"), dql);
        // Without overwrite, saving an existing name raises the already-exists error.
        assertThrows(D2cQueryAlreadyExistException.class, () -> save("Mine", false));
        // Six searches are saved in all, yet the test expects Recent searches to hold only five.
        for (int i = 0; i < 5; i++) save("S" + i, false);
        assertEquals("5", TestRepository.dql(admin, "select count(*) from d2c_query where any i_folder_id in (select r_object_id from dm_folder where object_name = 'Recent searches')"));

        // The node_saved_public_searches id files the query under /Resources/D2/Public searches,
        // and the order by clause is stored split into column and direction.
        D2cQueryDql pub = (D2cQueryDql) admin.getObject(D2cQueryDql.saveD2QuerySearch(admin, "Pub", new DfId("node_saved_public_searches"),
                "select object_name from dm_document order by object_name desc", false, true, false, false));
        assertEquals("d2c_query_dql", pub.getTypeName());
        assertEquals("/Resources/D2/Public searches", ((IDfFolder) admin.getObject(pub.getFolderId(0))).getFolderPath(0));
        assertEquals("object_name", pub.getString("order_by"));
        assertEquals("desc", pub.getString("order_by_direction"));

        // An opensearch query needs no name and stores the search term itself.
        IDfSysObject open = (IDfSysObject) jdoe.getObject(D2cQueryOpensearch.saveD2QuerySearch(jdoe, null, "contract", false, false));
        assertEquals("d2c_query_opensearch", open.getTypeName());
        assertEquals("contract", open.getString("search_term"));
    }

    @Test
    void searchConfigAndQueryForms() throws Exception {
        // my_doc is a subtype of dm_document, which lets the mapping lookup below fall back to
        // dm_document's entries.
        TestRepository.dql(admin, "create type my_doc with supertype dm_document");
        ID2SearchConfig config = D2SearchConfig.newObject(admin, "default");
        D2SearchTypeList types = new D2SearchTypeList();
        // title uses the dictionary titles.fr, and the facet sort it gets without being given one
        // is Frequency.
        types.add("dm_document", "title", "titles.fr", D2SearchType.TYPE_DICO, true, 1, 0, null, false);
        types.add("dm_document", "authors", "", -1, true, 2, 1, null, false);
        types.add("my_doc", "subject", "", -1, true, 3, 0, null, true);
        config.setSearchTypes(types);
        config.save();
        config = D2SearchConfig.getInstanceByName(admin, "default");
        D2SearchType title = config.getSearchTypes().get(0);
        assertEquals("titles.fr", title.getValue());
        assertEquals(D2SearchType.TYPE_DICO, title.getValueType());
        assertEquals("Frequency", title.getFacetSort());
        assertEquals(Map.of("title\u00acauthors", "dm_document", "subject", "my_doc"), config.getFacets());
        // Only the my_doc entry has its last flag set, and it alone comes back as a default facet.
        assertEquals(List.of("subject"), List.copyOf(config.getDefaultFacets()));
        // Looking up title for my_doc returns dm_document's mapping; the test expects the
        // dictionary name titles from the titles.fr value.
        assertEquals("titles", D2SearchMappingCache.getSearchMapping(admin, admin.getDocbaseName(), "default").getMappingSearchType(admin, "my_doc", "title").getDictionaryName());

        ID2QueryFormConfig form = D2QueryFormConfig.newObject(admin, "Contracts");
        // The double slash is collapsed, giving the category folder Legal/Contracts under Public
        // searches.
        form.setPath("/Legal//Contracts");
        form.save();
        IDfFolder contracts = (IDfFolder) admin.getObject(((IDfSysObject) form).getFolderId(0));
        assertEquals("/Resources/D2/Public searches/Legal/Contracts", contracts.getFolderPath(0));
        assertEquals("d2c_query_category", contracts.getTypeName());
        // Category folders created for query forms are public.
        assertTrue(((ID2cQueryCategory) contracts).isPublic());
        ID2QueryFormConfig other = D2QueryFormConfig.newObject(admin, "Other");
        other.setPath("/Legal/Other");
        other.save();
        // The second form reuses the existing Legal folder instead of creating another.
        assertEquals("1", TestRepository.dql(admin, "select count(*) from d2c_query_category where object_name = 'Legal'"));
        // A saved form records the name of the query form config it came from.
        IDfSysObject saved = (IDfSysObject) admin.getObject(D2cQueryForm.saveD2QueryForm(admin, "My form", "Contracts", Map.of("object_name", "X"), List.of("object_name")));
        assertEquals("d2c_query_form", saved.getTypeName());
        assertEquals("Contracts", saved.getString("config_name"));
    }

    @Test
    void asyncSearch() throws Exception {
        for (String name : List.of("A1", "A2")) {
            IDfSysObject d = (IDfSysObject) admin.newObject("dm_document");
            d.setObjectName(name);
            d.setTitle("Title " + name);
            d.link("/Temp");
            d.save();
        }
        String dql = "select r_object_id, r_object_type, object_name from dm_document";
        D2cQueryDql query = (D2cQueryDql) admin.getObject(D2cQueryDql.saveD2QuerySearch(admin, "Async", new DfId("node_saved_searches"), dql, false, false, false, false));
        query.setCustomColNames(List.of("object_name", "title"));
        Map<String, D2AsyncResult> map = new HashMap<>();
        List<Status> seen = new ArrayList<>();
        IDfQueryListener listener = new IDfQueryListener() {
            // Both callbacks record the status of the single result entry that the constructor put
            // in the map.
            public void onResultChange(IDfQueryProcessor p, int from, int to) { seen.add(map.values().iterator().next().getCurrentStatus()); }
            public void onStatusChange(IDfQueryProcessor p, IDfQueryEvent e) { }
            public void onQueryCompleted(IDfQueryProcessor p) { seen.add(map.values().iterator().next().getCurrentStatus()); }
        };
        // The constructor registers a result under a new id in the map, starting in STATUS_INIT.
        D2AsyncQuery async = new D2AsyncQuery(admin, listener, query, "My async", dql, map);
        D2AsyncResult result = map.values().iterator().next();
        assertTrue(result.getId().startsWith("D2AsyncResult\u00acdmadmin\u00ac"), result.getId());
        assertEquals(Status.STATUS_INIT, result.getCurrentStatus());
        assertEquals(null, async.execute(dql, query.getColNames(), true));
        // The loop polls up to 100 times 50 ms (5 s) until the ticket is cleared, which marks the
        // query as finished.
        for (int i = 0; i < 100 && result.getTicket() != null; i++) Thread.sleep(50);
        assertEquals(null, result.getTicket());
        // The listener sees FETCH and then DONE; the message shows any exception stored on the
        // result.
        assertEquals(List.of(Status.STATUS_FETCH, Status.STATUS_DONE), seen, String.valueOf(result.getException()));
        assertEquals(2, result.getResultCount());
        IDfResultEntry entry = result.getResultsSet().getResultAt(0);
        assertTrue(entry.getString("title").startsWith("Title A"));
        // Each result entry carries an mfile_url2 attribute besides the requested columns.
        assertTrue(entry.hasAttr("mfile_url2"));
        // The query is also queued as an async_query_event item under its name.
        assertEquals("async_query_event", TestRepository.dql(admin, "select item_type from dm_queue where item_name = 'My async'"));
        Map<String, D2AsyncResult> unnamed = new HashMap<>();
        // An empty name falls back to node_async_search.
        new D2AsyncQuery(admin, null, query, "", dql, unnamed);
        assertEquals("node_async_search", unnamed.values().iterator().next().getName());
    }
}
