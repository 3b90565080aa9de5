/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.search;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.client.search.DfFacetDefinition;
import com.documentum.fc.client.search.IDfFacet;
import com.documentum.fc.client.search.IDfFacetValue;
import com.documentum.fc.client.search.IDfQueryEvent;
import com.documentum.fc.client.search.IDfQueryListener;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.documentum.fc.client.search.IDfQueryStatus;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.IDfResultsSet;
import com.documentum.fc.client.search.impl.result.DfResultEntry;
import com.documentum.fc.client.search.impl.result.DfResultsSet;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runs the query as DQL, keeps the rows as results and computes the facets from them. */
public class QueryProcessor implements IDfQueryProcessor {
    private final IDfSessionManager sessionManager;
    private final String docbaseName;
    private final QueryDefinition query;
    private final List<IDfQueryListener> listeners = new ArrayList<IDfQueryListener>();
    private final DfResultsSet results = new DfResultsSet();
    private final List<IDfFacet> facets = new ArrayList<IDfFacet>();
    private volatile int status = IDfQueryStatus.RUNNING;
    private volatile boolean stopped;
    private final StringBuilder history = new StringBuilder();
    private Thread thread;

    QueryProcessor(IDfSessionManager sessionManager, String docbaseName, QueryDefinition query) {
        this.sessionManager = sessionManager;
        this.docbaseName = docbaseName;
        this.query = query;
    }

    public void addListener(IDfQueryListener listener) { listeners.add(listener); }

    public synchronized void search() {
        thread = new Thread(this::run, "search");
        thread.setDaemon(true);
        thread.start();
    }

    public void blockingSearch(long timeout) throws InterruptedException {
        search();
        thread.join(timeout);
    }

    public void stop() { stopped = true; }

    public IDfResultsSet getResults() { return results; }
    public List<IDfFacet> getFacets() { return facets; }

    public IDfQueryStatus getQueryStatus() {
        final int s = status;
        final String h = history.toString();
        return new IDfQueryStatus() {
            public int getStatus() { return s; }
            public String getHistory() { return h; }
            public String toString() { return "Status=" + s + "\n" + h; }
        };
    }

    /**
     * Runs one DQL statement on the single repository given to the constructor; the sources added
     * with addSelectedSource are not consulted, unlike the library, which searches each selected
     * source.
     */
    private void run() {
        IDfSession session = null;
        try {
            session = sessionManager.getSession(docbaseName);
            QueryBuilder builder = query instanceof QueryBuilder ? (QueryBuilder) query : null;
            String dql = builder != null ? builder.dql(hasHiddenFlag(session, builder)) : query.dql();
            List<String> matchingTerms = builder != null ? builder.fullText() : new ArrayList<String>();
            history.append("DQL=").append(dql).append('\n');
            IDfQuery q = new DfQuery();
            q.setDQL(dql);
            IDfCollection col = q.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                while (!stopped && col.next() && (query.maxResultCount <= 0 || results.size() < query.maxResultCount))
                    results.add(entry(col, matchingTerms));
            } finally {
                col.close();
            }
            computeFacets();
            status = IDfQueryStatus.DONE;
        } catch (DfException | RuntimeException e) {
            history.append("Cause=[").append(e.getClass().getSimpleName()).append("] ").append(e.getMessage()).append('\n');
            status = IDfQueryStatus.FAILED;
        } finally {
            if (session != null) sessionManager.release(session);
        }
        // Listeners hear of the results only once, after the whole query has ended, with the full
        // range starting at 0; the library reports results while they arrive.
        for (IDfQueryListener l : listeners) {
            l.onResultChange(this, 0, results.size());
            l.onStatusChange(this, new IDfQueryEvent() {});
            l.onQueryCompleted(this);
        }
    }

    private static boolean hasHiddenFlag(IDfSession session, QueryBuilder builder) {
        TypeDef t = ((Session) session).repository().types().get(builder.getObjectType());
        return t != null && t.attr("a_is_hidden") != null;
    }

    private static IDfResultEntry entry(IDfCollection col, List<String> matchingTerms) throws DfException {
        DfResultEntry e = new DfResultEntry(col.hasAttr("r_object_id") ? col.getString("r_object_id") : null);
        e.setMatchingTerms(matchingTerms);
        for (int i = 0; i < col.getAttrCount(); i++) {
            IDfAttr attr = col.getAttr(i);
            if (attr.isRepeating()) {
                List<IDfValue> values = new ArrayList<IDfValue>();
                for (int k = 0; k < col.getValueCount(attr.getName()); k++)
                    values.add(col.getRepeatingValue(attr.getName(), k));
                e.addRepeatingAttributeValue(attr.getName(), attr.getDataType(), values);
            } else {
                e.addAttribute(attr, col.getValueAt(i));
            }
        }
        return e;
    }

    /** For each facet definition: the values of its attribute in the results, with their counts. */
    private void computeFacets() {
        for (final DfFacetDefinition def : query.facets) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < results.size(); i++) {
                IDfResultEntry r = results.getResultAt(i);
                for (int k = 0; k < r.getValueCount(def.getName()); k++)
                    counts.merge(r.getRepeatingString(def.getName(), k), 1, Integer::sum);
            }
            final List<IDfFacetValue> values = new ArrayList<IDfFacetValue>();
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .limit(def.getMax() > 0 ? def.getMax() : Long.MAX_VALUE).forEach(en -> values.add(new IDfFacetValue() {
                public String getValue() { return en.getKey(); }
                public int getCount() { return en.getValue(); }
                public boolean hasSubFacetValues() { return false; }
                public List<IDfFacetValue> getSubFacetValues() { return Collections.emptyList(); }
            }));
            facets.add(new IDfFacet() {
                public DfFacetDefinition getDefinition() { return def; }
                public List<IDfFacetValue> getValues() { return values; }
            });
        }
    }
}
