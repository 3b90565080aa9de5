/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search.impl.result;

import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.IDfResultsSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DfResultsSet implements IDfModifiableResultsSet {
    private final List<IDfResultEntry> entries = new ArrayList<IDfResultEntry>();
    private int cursor = -1;

    public void add(IDfResultEntry entry) { entries.add(entry); }
    public boolean next() { return ++cursor < entries.size(); }
    public IDfResultEntry getResult() { return cursor >= 0 && cursor < entries.size() ? entries.get(cursor) : null; }
    public IDfResultEntry getResultAt(int index) { return entries.get(index); }
    public IDfResultEntry getResultByKey(String key) {
        for (IDfResultEntry e : entries)
            if (e instanceof DfResultEntry && key.equals(((DfResultEntry) e).getKey())) return e;
        return null;
    }
    public int size() { return entries.size(); }
    public void reset() { cursor = -1; }

    public IDfResultsSet sort(String attrName, boolean ascending, String locale) {
        Collator c = Collator.getInstance(locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-')));
        Comparator<IDfResultEntry> cmp = (a, b) -> c.compare(a.getString(attrName), b.getString(attrName));
        DfResultsSet sorted = new DfResultsSet();
        sorted.entries.addAll(entries);
        sorted.entries.sort(ascending ? cmp : cmp.reversed());
        return sorted;
    }
}
