/*
 * Finds each clause keyword in a fixed order: select, from, where, group by, having, order by,
 * enable. Each search starts no earlier than the furthest keyword already found. The text between
 * consecutive found keywords becomes the clause bodies, and any text before select becomes a
 * prefix. The accessors split the select, from and order by bodies at top-level commas. getDql
 * rebuilds the statement from the prefix and the non-null clauses, so changes made by addOrderBy
 * show up there.
 */
package com.emc.common.dctm.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits a select statement into its clauses. Keywords count only outside quotes and
 * parentheses, so subqueries and function arguments stay inside their clause.
 */
public class DqlParser {
    private static final String[] CLAUSES = { "select", "from", "where", "group by", "having", "order by", "enable" };

    private final String[] m_clauses = new String[CLAUSES.length];
    private final String m_prefix;

    public DqlParser(String dql) {
        String text = dql.trim();
        // A trailing semicolon is dropped so it does not end up inside the last clause.
        if (text.endsWith(";")) text = text.substring(0, text.length() - 1).trim();
        int[] starts = new int[CLAUSES.length];
        for (int i = 0; i < CLAUSES.length; i++) {
            // Starting at the largest earlier start keeps the clauses in order. Example: in
            // "select a from t where b = 1", from is found at 9, and where is then searched for
            // from 9 onward.
            starts[i] = findKeyword(text, CLAUSES[i], maxStart(starts, i));
        }
        // When select is missing (-1) or at 0, the prefix is empty.
        m_prefix = starts[0] > 0 ? text.substring(0, starts[0]) : "";
        for (int i = 0; i < CLAUSES.length; i++) {
            if (starts[i] < 0) continue;
            int end = text.length();
            // A clause ends at the next found keyword that starts after it. Missing keywords (-1)
            // fail this test, so the last clause runs to the end of the text.
            for (int j = i + 1; j < CLAUSES.length; j++) {
                if (starts[j] > starts[i]) {
                    end = starts[j];
                    break;
                }
            }
            // The body leaves out the keyword itself. A keyword that is not found leaves its slot
            // null, and getDql then omits it.
            m_clauses[i] = text.substring(starts[i] + CLAUSES[i].length(), end).trim();
        }
    }

    private static int maxStart(int[] starts, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) result = Math.max(result, starts[i]);
        return result;
    }

    /** Position of the keyword at depth 0 outside quotes, -1 if none. */
    private static int findKeyword(String text, String keyword, int from) {
        // Matching is done on a lower-cased copy so keywords are found in any case, while
        // characters are still read from the original text.
        String lower = text.toLowerCase(Locale.ENGLISH);
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each quote flips the quoted state, so a doubled quote inside a string flips it twice
            // and leaves it unchanged.
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && i >= from && lower.startsWith(keyword, i) && (i == 0 || !isWordChar(text.charAt(i - 1)))) {
                int end = i + keyword.length();
                if (end == text.length() || !isWordChar(text.charAt(end))) return i;
            }
        }
        return -1;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /** Splits at the commas of depth 0 outside quotes. */
    private static List<String> split(String clause) {
        List<String> result = new ArrayList<>();
        // A missing clause splits to an empty list.
        if (clause == null) return result;
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < clause.length(); i++) {
            char c = clause.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                result.add(clause.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last piece is added only when the clause is not blank, so a blank clause gives no
        // items. A trailing comma still yields a final empty item.
        if (clause.trim().length() != 0) result.add(clause.substring(start).trim());
        return result;
    }

    private List<String> getSelectItems() {
        String select = m_clauses[0];
        // The 9 characters of "distinct " are cut off so that the first item does not begin with
        // the keyword.
        if (select != null && select.toLowerCase(Locale.ENGLISH).startsWith("distinct ")) select = select.substring(9);
        return split(select);
    }

    /** The selected attributes without alias prefix nor "as" name: "o.title as t" gives "title". */
    public List<String> getAttributes() {
        List<String> result = new ArrayList<>();
        for (String item : getSelectItems()) {
            // Only an as at depth 0 outside quotes counts. Requiring pos > 0 leaves an item that
            // starts with as untouched.
            int pos = findKeyword(item, "as", 0);
            String attr = (pos > 0 ? item.substring(0, pos) : item).trim();
            // The alias prefix is cut only when there is no parenthesis, so count(o.x) keeps its
            // dot. With no dot, indexOf gives -1 and the whole name stays.
            if (attr.indexOf('(') == -1) attr = attr.substring(attr.indexOf('.') + 1);
            result.add(attr);
        }
        return result;
    }

    /** The selected columns as the results name them: the "as" name, else the attribute. */
    public List<String> getFormattedAttributes() {
        List<String> result = new ArrayList<>();
        List<String> attributes = getAttributes();
        List<String> items = getSelectItems();
        for (int i = 0; i < items.size(); i++) {
            int pos = findKeyword(items.get(i), "as", 0);
            // Adding 2 skips the two letters of as. Example: "o.title as t" gives t, and "o.title"
            // gives title.
            result.add(pos > 0 ? items.get(i).substring(pos + 2).trim() : attributes.get(i));
        }
        return result;
    }

    /** The type names of the from clause, without "(all)" and aliases. */
    public List<String> getFrom() {
        List<String> result = new ArrayList<>();
        for (String item : split(m_clauses[1])) {
            // Cutting at the first whitespace or parenthesis drops aliases and (all). Example:
            // "dm_document (all) d" gives dm_document.
            String type = item.split("[\\s(]", 2)[0];
            if (type.length() != 0) result.add(type);
        }
        return result;
    }

    public List<String> getOrderBy() {
        return split(m_clauses[5]);
    }

    public void addOrderBy(String orderBy) {
        // New sort keys go after the existing ones, so the earlier keys keep precedence.
        m_clauses[5] = m_clauses[5] == null || m_clauses[5].length() == 0 ? orderBy : m_clauses[5] + ", " + orderBy;
    }

    public boolean isAssemblyOrVD() {
        String from = m_clauses[1] == null ? "" : m_clauses[1].toLowerCase(Locale.ENGLISH);
        // Because of the surrounding spaces, the test holds only when text comes both before and
        // after the phrase, as in "dm_document in document id(...)".
        return from.contains(" in assembly ") || from.contains(" in document ");
    }

    public String getDql() {
        StringBuilder result = new StringBuilder(m_prefix);
        for (int i = 0; i < CLAUSES.length; i++) {
            if (m_clauses[i] != null) {
                // A clause whose body is empty still writes its keyword.
                if (result.length() != 0) result.append(' ');
                result.append(CLAUSES[i]).append(' ').append(m_clauses[i]);
            }
        }
        return result.toString();
    }
}
