/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.impl.dql.DqlResult;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.methodserver.IDfMethod;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DO_METHOD in this process, as a method server would run it: the dm_method's verb names the
 * class (an IDfMethod); the rest of the verb and the arguments become the "-name" -> value map
 * given to execute(Map, PrintWriter), values without a name under their position ("0", "1", ...),
 * with -caller_login the caller's login when not given. The
 * method signs in on its own (trusted as the install owner); a method that throws failed to launch.
 */
final class MethodRunner {
    private static final Logger LOG = LoggerFactory.getLogger(MethodRunner.class);
    private static final List<String> COLUMNS = Arrays.asList("result", "method_return_val", "process_id", "launch_failed",
        "timed_out", "time_out_length", "error_message", "os_system_error");
    private static final List<Integer> TYPES = Arrays.asList(IDfAttr.DM_INTEGER, IDfAttr.DM_INTEGER, IDfAttr.DM_INTEGER,
        IDfAttr.DM_BOOLEAN, IDfAttr.DM_BOOLEAN, IDfAttr.DM_INTEGER, IDfAttr.DM_STRING, IDfAttr.DM_STRING);

    private MethodRunner() {}

    static DqlResult run(Session session, String methodName, String arguments) throws DfException {
        String verb = verbOf(session, methodName);
        if (verb == null) throw DfException.of("DM_METHOD_E_METHOD_NOT_FOUND", "The method " + methodName + " does not exist.");
        List<String> words = words(verb);
        if (words.isEmpty()) return result(-1, true, "The method " + methodName + " has no verb.");
        Map<String, String> args = new LinkedHashMap<String, String>();
        List<String> rest = new ArrayList<String>(words.subList(1, words.size()));
        rest.addAll(words(arguments));
        for (int i = 0, n = 0; i < rest.size(); i++) {
            String w = rest.get(i);
            if (!isName(w)) { args.put(String.valueOf(n++), w); continue; }
            String value = i + 1 < rest.size() && !isName(rest.get(i + 1)) ? rest.get(++i) : "";
            args.put(w, value);
        }
        args.putIfAbsent("-caller_login", session.getLoginInfo().getUser());
        IDfMethod method;
        try {
            method = (IDfMethod) Class.forName(words.get(0)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            return result(-1, true, "Cannot launch " + words.get(0) + ": " + e);
        }
        StringWriter out = new StringWriter();
        try (PrintWriter w = new PrintWriter(out)) {
            int rc = method.execute(args, w);
            w.flush();
            LOG.debug("method {} returned {}: {}", methodName, rc, out);
            return result(rc, false, "");
        } catch (Exception e) {
            LOG.warn("method {} failed", methodName, e);
            return result(-1, true, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static boolean isName(String w) { return w.length() > 1 && w.charAt(0) == '-' && Character.isLetter(w.charAt(1)); }

    private static String verbOf(Session session, String methodName) throws DfException {
        if (methodName == null) return null;
        synchronized (session.repository()) {
            return session.repository().firstString(
                "SELECT \"METHOD_VERB\" FROM \"DM_METHOD_S\" m JOIN \"DM_SYSOBJECT_S\" s ON m.\"R_OBJECT_ID\" = s.\"R_OBJECT_ID\" WHERE s.\"OBJECT_NAME\" = ?", methodName);
        }
    }

    /** Splits on blanks; double-quoted parts keep their blanks and lose the quotes. */
    static List<String> words(String s) {
        List<String> result = new ArrayList<String>();
        if (s == null) return result;
        StringBuilder w = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : s.toCharArray()) {
            if (c == '"') { quoted = !quoted; any = true; }
            else if (Character.isWhitespace(c) && !quoted) {
                if (any) result.add(w.toString());
                w.setLength(0);
                any = false;
            } else { w.append(c); any = true; }
        }
        if (any) result.add(w.toString());
        return result;
    }

    private static DqlResult result(int rc, boolean launchFailed, String error) {
        List<List<Object>> row = new ArrayList<List<Object>>();
        for (Object o : new Object[] { rc, rc, 0, launchFailed, false, 0, error, error })
            row.add(new ArrayList<Object>(Arrays.asList(o)));
        List<List<List<Object>>> rows = new ArrayList<List<List<Object>>>();
        rows.add(row);
        return new DqlResult(COLUMNS, TYPES, Collections.nCopies(COLUMNS.size(), false), rows);
    }
}
