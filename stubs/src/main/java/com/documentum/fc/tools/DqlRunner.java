/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.tools;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs DQL against a repository (the stand-in of the interactive DQL tool):
 * java ... com.documentum.fc.tools.DqlRunner -docbase <name> -user <user> [-password <pw>] (-file <script.dql> | -e "<statement>")
 * A script statement ends with ';' at the end of a line; lines starting with '--' are comments.
 */
public final class DqlRunner {
    private DqlRunner() {}

    public static void main(String[] args) throws Exception {
        String docbase = null, user = null, password = "", file = null, statement = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
            case "-docbase": docbase = args[i + 1]; break;
            case "-user": user = args[i + 1]; break;
            case "-password": password = args[i + 1]; break;
            case "-file": file = args[i + 1]; break;
            case "-e": statement = args[i + 1]; break;
            default: usage("unknown option " + args[i]);
            }
        }
        if (docbase == null || user == null || (file == null) == (statement == null)) usage("missing or conflicting options");
        try {
            IDfSessionManager manager = DfClient.getLocalClient().newSessionManager();
            manager.setIdentity(docbase, new DfLoginInfo(user, password));
            IDfSession session = manager.getSession(docbase);
            if (file != null) {
                try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    runScript(session, r, System.out);
                }
            } else {
                print(runStatement(session, statement), System.out);
            }
        } catch (DfException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void usage(String problem) {
        System.err.println(problem + "\nusage: DqlRunner -docbase <name> -user <user> [-password <pw>] (-file <script.dql> | -e \"<statement>\")");
        System.exit(2);
    }

    /** Runs one statement; the collection is a snapshot of its result. */
    public static IDfCollection runStatement(IDfSession session, String dql) throws DfException {
        return Session.of(session).query(dql);
    }

    /** Runs the statements of a script; returns how many ran. */
    public static int runScript(IDfSession session, Reader script) throws DfException, IOException {
        return runScript(session, script, null);
    }

    /** Runs the statements of a script, printing each result as a table when out is not null. */
    public static int runScript(IDfSession session, Reader script, PrintStream out) throws DfException, IOException {
        BufferedReader r = new BufferedReader(script);
        StringBuilder statement = new StringBuilder();
        int count = 0, lineNo = 0, start = 0;
        String line;
        while ((line = r.readLine()) != null) {
            lineNo++;
            String t = line.trim();
            if (statement.length() == 0 && (t.isEmpty() || t.startsWith("--"))) continue;
            if (statement.length() == 0) start = lineNo;
            if (t.startsWith("--")) continue;
            boolean end = t.endsWith(";");
            statement.append(statement.length() == 0 ? "" : "\n").append(end ? line.substring(0, line.lastIndexOf(';')) : line);
            if (!end) continue;
            run(session, statement.toString(), start, out);
            statement.setLength(0);
            count++;
        }
        if (statement.toString().trim().length() > 0) {
            run(session, statement.toString(), start, out);
            count++;
        }
        return count;
    }

    private static void run(IDfSession session, String dql, int line, PrintStream out) throws DfException {
        if (out != null) out.println("> " + dql.trim());
        try {
            IDfCollection c = runStatement(session, dql);
            if (out != null) print(c, out);
            c.close();
        } catch (DfException e) {
            throw new DfException("Statement at line " + line + " failed: " + e.getMessage(), e);
        }
    }

    /** Prints the rows as a table (repeating values joined with ','). */
    public static void print(IDfCollection c, PrintStream out) throws DfException {
        int n = c.getValueCount("_names");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < n; i++) names.add(c.getRepeatingString("_names", i));
        List<String[]> rows = new ArrayList<String[]>();
        while (c.next()) {
            String[] row = new String[n];
            for (int i = 0; i < n; i++) row[i] = c.getAllRepeatingStrings(names.get(i), ",");
            rows.add(row);
        }
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = Math.max(1, names.get(i).length());
            for (String[] row : rows) w[i] = Math.max(w[i], row[i].length());
        }
        StringBuilder head = new StringBuilder(), rule = new StringBuilder();
        for (int i = 0; i < n; i++) {
            head.append(String.format("%-" + w[i] + "s  ", names.get(i)));
            rule.append("-".repeat(w[i])).append("  ");
        }
        out.println(head.toString().trim());
        out.println(rule.toString().trim());
        for (String[] row : rows) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < n; i++) b.append(String.format("%-" + w[i] + "s  ", row[i]));
            out.println(b.toString().trim());
        }
        out.println("(" + rows.size() + " row" + (rows.size() == 1 ? "" : "s") + ")");
    }
}
