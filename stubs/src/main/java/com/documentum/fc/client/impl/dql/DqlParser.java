/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.dql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.documentum.fc.common.DfException;

/** Tokenizer and recursive-descent parser for DQL. */
final class DqlParser {

    static final class Tok {
        final char kind; // i ident, q quoted ident, s string, n number, p punctuation, e end
        final String text;
        final int start, end;

        Tok(char kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** Expression / predicate node. */
    static final class Node {
        String kind; // lit num bool col idx func star bin neg cmp like in is between and or not any exists sub kw
        String op, qual, name, text;
        final List<Node> args = new ArrayList<>();
        Select sub;
        boolean neg, distinct;

        Node(String kind) {
            this.kind = kind;
        }
    }

    static final class Item {
        Node expr;
        String alias, text;
    }

    static final class From {
        String type, alias, join;
        boolean all, dbo;
        Select sub;
        Node on;
    }

    static final class Order {
        Node expr;
        String text;
        boolean desc;
    }

    static final class Select {
        boolean distinct;
        final List<Item> items = new ArrayList<>();
        final List<From> from = new ArrayList<>();
        Node where, having, inDoc;
        String inKind, search, withText, treeOrder;
        boolean descend;
        final List<Node> groupBy = new ArrayList<>();
        final List<Order> orderBy = new ArrayList<>();
        final List<Select> unions = new ArrayList<>();
        int top = -1;
    }

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("where", "in", "search", "order", "group",
            "union", "enable", "left", "right", "join", "inner", "on", "objects", "object", "set", "append", "truncate",
            "remove", "insert", "having", "with", "from", "as", "and", "or", "not", "link", "unlink", "outer"));

    final String src;
    private final List<Tok> toks = new ArrayList<>();
    private int pos;

    DqlParser(String src) throws DfException {
        this.src = src;
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int s = i++;
                while (true) {
                    if (i >= n)
                        throw new DfException("DQL: unterminated string in " + src);
                    if (src.charAt(i) == '\'') {
                        if (i + 1 < n && src.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(src.charAt(i++));
                }
                toks.add(new Tok('s', sb.toString(), s, i));
            } else if (c == '"') {
                int s = i, e = src.indexOf('"', i + 1);
                if (e < 0)
                    throw new DfException("DQL: unterminated identifier in " + src);
                toks.add(new Tok('q', src.substring(i + 1, e).toLowerCase(), s, e + 1));
                i = e + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '$'))
                    i++;
                toks.add(new Tok('i', src.substring(s, i).toLowerCase(), s, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                int s = i;
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.'))
                    i++;
                toks.add(new Tok('n', src.substring(s, i), s, i));
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("||")) {
                    toks.add(new Tok('p', two, i, i + 2));
                    i += 2;
                } else {
                    toks.add(new Tok('p', String.valueOf(c), i, i + 1));
                    i++;
                }
            }
        }
        toks.add(new Tok('e', "", n, n));
    }

    Tok peek() {
        return toks.get(pos);
    }

    Tok peek(int k) {
        return toks.get(Math.min(pos + k, toks.size() - 1));
    }

    Tok next() {
        return toks.get(pos < toks.size() - 1 ? pos++ : pos);
    }

    boolean is(String w) {
        Tok t = peek();
        return (t.kind == 'i' || t.kind == 'p') && t.text.equals(w);
    }

    boolean accept(String w) {
        if (!is(w))
            return false;
        pos++;
        return true;
    }

    void expect(String w) throws DfException {
        if (!accept(w))
            throw error("'" + w + "' expected");
    }

    boolean atEnd() {
        accept(";");
        return peek().kind == 'e';
    }

    DfException error(String msg) {
        return new DfException("DQL syntax error: " + msg + " at position " + peek().start + " in: " + src);
    }

    String name() throws DfException {
        Tok t = next();
        if (t.kind != 'i' && t.kind != 'q')
            throw error("name expected");
        return t.text;
    }

    String string() throws DfException {
        Tok t = next();
        if (t.kind != 's')
            throw error("string expected");
        return t.text;
    }

    int prevEnd() {
        return toks.get(pos - 1).end;
    }

    /** An optional alias: [as] name, not a keyword. */
    String alias() throws DfException {
        if (accept("as"))
            return name();
        Tok t = peek();
        if (t.kind == 'q' || (t.kind == 'i' && !RESERVED.contains(t.text)))
            return next().text;
        return null;
    }

    // ---- select ----

    Select select() throws DfException {
        Select s = core();
        while (accept("union")) {
            accept("all");
            s.unions.add(core());
        }
        if (accept("order")) {
            expect("by");
            do {
                Order o = new Order();
                int st = peek().start;
                o.expr = expr();
                o.text = src.substring(st, prevEnd());
                if (accept("desc"))
                    o.desc = true;
                else
                    accept("asc");
                s.orderBy.add(o);
            } while (accept(","));
        }
        if (accept("enable")) {
            expect("(");
            // Only RETURN_TOP followed by a number is kept, in top; every other token between the
            // parentheses is read and dropped, whereas the Content Server acts on its other ENABLE
            // hints, such as RETURN_RANGE or ROW_BASED.
            while (!accept(")")) {
                Tok t = next();
                if (t.kind == 'e')
                    throw error("')' expected");
                if (t.text.equals("return_top") && peek().kind == 'n')
                    s.top = Integer.parseInt(next().text);
            }
        }
        return s;
    }

    Select core() throws DfException {
        Select s = new Select();
        expect("select");
        if (accept("distinct"))
            s.distinct = true;
        else
            accept("all");
        do {
            Item it = new Item();
            int st = peek().start;
            it.expr = expr();
            it.text = src.substring(st, prevEnd());
            it.alias = alias();
            s.items.add(it);
        } while (accept(","));
        expect("from");
        fromList(s);
        if (is("in") && (peek(1).text.equals("document") || peek(1).text.equals("assembly"))) {
            next();
            s.inKind = next().text;
            s.inDoc = primary();
            if (accept("descend"))
                s.descend = true;
            if (accept("with")) {
                int st = peek().start;
                expr();
                s.withText = src.substring(st, prevEnd());
            }
        }
        if (accept("search")) {
            accept("document");
            accept("topic");
            expect("contains");
            s.search = string();
        }
        if (accept("where"))
            s.where = expr();
        if (accept("group")) {
            expect("by");
            do
                s.groupBy.add(expr());
            while (accept(","));
        }
        if (accept("having"))
            s.having = expr();
        return s;
    }

    void fromList(Select s) throws DfException {
        s.from.add(fromItem());
        while (true) {
            if (accept(",")) {
                s.from.add(fromItem());
            } else if (is("left") || is("inner") || is("join") || is("right")) {
                String j = next().text;
                accept("outer");
                if (!j.equals("join"))
                    expect("join");
                From f = fromItem();
                f.join = j.equals("join") ? "inner" : j;
                expect("on");
                f.on = expr();
                if (allHint()) { // "a LEFT OUTER JOIN b ON a.x = b.x(all)"
                    pos += 3;
                    s.from.get(0).all = f.all = true;
                }
                s.from.add(f);
            } else {
                return;
            }
        }
    }

    boolean allHint() {
        return is("(") && (peek(1).text.equals("all") || peek(1).text.equals("deleted")) && peek(2).text.equals(")");
    }

    From fromItem() throws DfException {
        From f = new From();
        if (accept("(")) {
            f.sub = select();
            expect(")");
        } else {
            f.type = name();
            if (f.type.equals("dm_dbo") && accept(".")) {
                f.dbo = true;
                f.type = name();
            }
            if (allHint()) {
                pos += 3;
                f.all = true;
            }
        }
        f.alias = alias();
        return f;
    }

    // ---- expressions ----

    Node expr() throws DfException {
        Node l = and();
        while (accept("or")) {
            Node n = new Node("or");
            n.args.add(l);
            n.args.add(and());
            l = n;
        }
        return l;
    }

    Node and() throws DfException {
        Node l = not();
        while (accept("and")) {
            Node n = new Node("and");
            n.args.add(l);
            n.args.add(not());
            l = n;
        }
        return l;
    }

    Node not() throws DfException {
        if (accept("not")) {
            Node n = new Node("not");
            n.args.add(not());
            return n;
        }
        if (accept("any")) {
            Node n = new Node("any");
            n.args.add(not());
            return n;
        }
        if (is("exists") && peek(1).text.equals("(")) {
            next();
            next();
            Node n = new Node("exists");
            n.sub = select();
            expect(")");
            return n;
        }
        return predicate();
    }

    Node predicate() throws DfException {
        Node l = additive();
        boolean neg = false;
        if (is("not") && (peek(1).text.equals("like") || peek(1).text.equals("in") || peek(1).text.equals("between"))) {
            next();
            neg = true;
        }
        Tok t = peek();
        Node n;
        if (t.kind == 'p' && Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
            next();
            n = new Node("cmp");
            n.op = t.text.equals("!=") ? "<>" : t.text;
            n.args.add(l);
            n.args.add(additive());
        } else if (accept("like")) {
            n = new Node("like");
            n.args.add(l);
            n.args.add(additive());
            if (accept("escape"))
                n.args.add(additive());
        } else if (accept("in")) {
            n = new Node("in");
            n.args.add(l);
            expect("(");
            if (is("select")) {
                n.sub = select();
            } else {
                do
                    n.args.add(additive());
                while (accept(","));
            }
            expect(")");
        } else if (accept("between")) {
            n = new Node("between");
            n.args.add(l);
            n.args.add(additive());
            expect("and");
            n.args.add(additive());
        } else if (accept("is")) {
            n = new Node("is");
            n.neg = accept("not");
            n.op = name();
            n.args.add(l);
            return n;
        } else {
            return l;
        }
        n.neg = neg;
        return n;
    }

    Node additive() throws DfException {
        Node l = mult();
        while (is("+") || is("-") || is("||")) {
            Node n = new Node("bin");
            n.op = next().text;
            n.args.add(l);
            n.args.add(mult());
            l = n;
        }
        return l;
    }

    Node mult() throws DfException {
        Node l = unary();
        while (is("*") || is("/")) {
            Node n = new Node("bin");
            n.op = next().text;
            n.args.add(l);
            n.args.add(unary());
            l = n;
        }
        return l;
    }

    Node unary() throws DfException {
        if (accept("-")) {
            Node n = new Node("neg");
            n.args.add(unary());
            return n;
        }
        return primary();
    }

    Node primary() throws DfException {
        int st = peek().start;
        Node n = atom();
        n.text = src.substring(st, prevEnd());
        if (accept("[")) {
            Node i = new Node("idx");
            i.args.add(n);
            i.args.add(expr());
            expect("]");
            i.text = src.substring(st, prevEnd());
            return i;
        }
        return n;
    }

    private Node atom() throws DfException {
        Tok t = next();
        switch (t.kind) {
        case 's': {
            Node n = new Node("lit");
            n.name = t.text;
            return n;
        }
        case 'n': {
            Node n = new Node("num");
            n.name = t.text;
            return n;
        }
        case 'p':
            if (t.text.equals("*"))
                return new Node("star");
            if (t.text.equals("(")) {
                Node n;
                if (is("select")) {
                    n = new Node("sub");
                    n.sub = select();
                } else {
                    n = expr();
                }
                expect(")");
                return n;
            }
            break;
        case 'q':
        case 'i': {
            if (t.kind == 'i' && (t.text.equals("true") || t.text.equals("false"))) {
                Node n = new Node("bool");
                n.name = t.text;
                return n;
            }
            if (t.kind == 'i' && Arrays.asList("user", "nulldate", "nullstring", "nullid", "nullint", "null").contains(t.text)
                    && !is("(") && !is(".")) {
                Node n = new Node("kw");
                n.name = t.text;
                return n;
            }
            String qual = null, nm = t.text;
            if (is(".") && (peek(1).kind == 'i' || peek(1).kind == 'q' || peek(1).text.equals("*"))) {
                next();
                qual = nm;
                if (accept("*")) {
                    Node n = new Node("star");
                    n.qual = qual;
                    return n;
                }
                nm = name();
            }
            if (t.kind == 'i' && is("(") && !allHint()) {
                next();
                Node n = new Node("func");
                n.name = nm;
                n.qual = qual;
                if (!is(")")) {
                    n.distinct = accept("distinct");
                    do
                        n.args.add(expr());
                    while (accept(","));
                }
                expect(")");
                return n;
            }
            Node n = new Node("col");
            n.qual = qual;
            n.name = nm;
            return n;
        }
        default:
        }
        pos--;
        throw error("unexpected '" + t.text + "'");
    }
}
