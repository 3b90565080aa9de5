/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.search;

import com.documentum.fc.client.search.DfFacetDefinition;
import com.documentum.fc.client.search.IDfExpressionSet;
import com.documentum.fc.client.search.IDfQueryBuilder;
import com.documentum.fc.client.search.IDfSimpleAttrExpression;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Builds: select r_object_id, r_object_type, <attributes> from <type>[(all)] where <conditions> order by ... */
public class QueryBuilder extends QueryDefinition implements IDfQueryBuilder {
    private String objectType = "dm_sysobject";
    private final Set<String> attributes = new LinkedHashSet<String>();
    private final List<String> orderBy = new ArrayList<String>();
    private final List<String> locations = new ArrayList<String>();
    private final ExpressionSet root = new ExpressionSet(IDfExpressionSet.AND);
    private boolean allVersions, hidden;

    QueryBuilder() { super(null); }

    public void setObjectType(String objectType) { this.objectType = objectType; }
    public String getObjectType() { return objectType; }
    public void addResultAttribute(String attrName) { attributes.add(attrName); }
    public void addOrderByAttribute(String attrName, boolean ascending) { orderBy.add(attrName + (ascending ? " asc" : " desc")); }
    /**
     * The source argument is ignored in this stub, so every location applies to the one repository
     * the query runs on, unlike the library, where each location belongs to the named source.
     */
    public void addLocationScope(String source, String folderPath, boolean descend) {
        locations.add("folder('" + folderPath.replace("'", "''") + "'" + (descend ? ", descend)" : ")"));
    }
    public IDfExpressionSet getRootExpressionSet() { return root; }
    public void setIncludeAllVersions(boolean include) { allVersions = include; }
    public void setIncludeHiddenObjects(boolean include) { hidden = include; }
    /**
     * A no-op in this stub, unlike the library, where this caps the number of results taken from
     * each source.
     */
    public void setMaxResultPerSource(int max) {}
    /**
     * Ignored in this stub; the library reads date values in the conditions with this format.
     */
    public void setDateFormat(String dateFormat) {}
    public void setDatabaseSearchRequested(boolean requested) {}
    public void addFacetDefinition(DfFacetDefinition definition) {
        facets.add(definition);
        attributes.add(definition.getName());
    }

    /** The words of the full-text conditions: each result holds them all. */
    List<String> fullText() {
        List<String> words = new ArrayList<String>();
        for (String text : root.fullText) words.addAll(Arrays.asList(text.trim().split("\\s+")));
        return words;
    }

    /** The DQL; hasHiddenFlag tells whether the type has a_is_hidden. */
    String dql(boolean hasHiddenFlag) {
        Set<String> cols = new LinkedHashSet<String>();
        cols.add("r_object_id");
        cols.add("r_object_type");
        cols.addAll(attributes);
        List<String> where = new ArrayList<String>();
        if (!locations.isEmpty()) where.add("(" + String.join(" or ", locations) + ")");
        String conditions = root.dql();
        if (!conditions.isEmpty()) where.add(conditions);
        if (!hidden && hasHiddenFlag) where.add("a_is_hidden = false");
        return "select " + String.join(", ", cols) + " from " + objectType + (allVersions ? "(all)" : "")
            + (root.fullText.isEmpty() ? "" : " search document contains '" + String.join(" ", root.fullText).replace("'", "''") + "'")
            + (where.isEmpty() ? "" : " where " + String.join(" and ", where))
            + (orderBy.isEmpty() ? "" : " order by " + String.join(", ", orderBy))
            + (maxResultCount > 0 ? " enable (return_top " + maxResultCount + ")" : "");
    }

    static class ExpressionSet implements IDfExpressionSet {
        private final int operator;
        private final List<Object> items = new ArrayList<Object>();
        final List<String> fullText = new ArrayList<String>();

        ExpressionSet(int operator) { this.operator = operator; }

        public IDfExpressionSet addExpressionSet(int logicalOperator) {
            ExpressionSet set = new ExpressionSet(logicalOperator);
            items.add(set);
            return set;
        }

        public IDfSimpleAttrExpression addSimpleAttrExpression(String attrName, int dataType, int op, boolean caseSensitive,
                boolean repeated, String value) {
            // Only operators 1 (equals) and 2 (not equals) become DQL here; any other operator the
            // library offers, such as contains or the comparisons, throws instead.
            if (op != 1 && op != 2) throw new IllegalArgumentException("Unsupported search operator " + op);
            boolean quoted = dataType != IDfValue.DF_INTEGER && dataType != IDfValue.DF_DOUBLE && dataType != IDfValue.DF_BOOLEAN;
            String v = quoted ? "'" + value.replace("'", "''") + "'" : value;
            String a = attrName;
            if (!caseSensitive && quoted) {
                a = "upper(" + attrName + ")";
                v = v.toUpperCase();
            }
            items.add((repeated ? "any " : "") + a + (op == 1 ? " = " : " <> ") + v);
            return exact -> {};
        }

        public void addFullTextExpression(String text) { fullText.add(text); }

        String dql() {
            List<String> parts = new ArrayList<String>();
            for (Object o : items) {
                String s = o instanceof ExpressionSet ? ((ExpressionSet) o).dql() : (String) o;
                if (!s.isEmpty()) parts.add(s);
            }
            return parts.isEmpty() ? "" : "(" + String.join(operator == OR ? " or " : " and ", parts) + ")";
        }
    }
}
