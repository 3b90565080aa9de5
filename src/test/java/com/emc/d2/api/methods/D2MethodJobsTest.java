/*
 * Integration tests of the D2Method launcher on one repository, including its argument handling,
 * transactions, return objects, local runs and method cache. Methods are run from command-line
 * arrays, from a method-server style map with an output writer, from session-based main, and
 * through start, startLocally and startWithCallerInfo with synchronous or asynchronous flags.
 * Probe and LocalProbe save the arguments and login user of their latest call in static fields, so
 * a test starts them and then reads what they received. Some tests use reflection to reset static
 * singletons and restore them in finally blocks; others check MethodHelper audit entries and the
 * GetCryptedPassword console tool.
 */
package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.DfAuthenticationException;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.crypto.D2Crypto;
import com.emc.common.java.crypto.D2LockboxProperties;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.D2ApiVersion;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.methods.options.D2JmsProperties;
import com.emc.d2.api.utils.GetCryptedPassword;
import com.emc.d2.api.utils.MethodHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class D2MethodJobsTest {
    private static IDfSession session;
    private static String docbase;

    /** A method that records its arguments and session user, and throws on -fail true. */
    public static class Probe implements ID2Method {
        /**
         * Volatile, so values written by a method run on another thread can be seen by the test
         * thread; each call replaces what the one before it wrote.
         */
        static volatile ArgumentParser args;
        static volatile String user;

        @Override
        public D2methodBean execute(IDfSession s, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
            args = argumentParser;
            user = s.getLoginUserName();
            // The message of this exception is expected to reach the caller as the DfException
            // message.
            if (argumentParser.getBooleanArgument("-fail", false)) {
                throw new IllegalStateException("probe failed");
            }
            // The message is the string form of the -items list, for example [a, b,c] for the
            // items "a" and "b,c".
            return new D2methodBean(D2Method.RETURN_SUCCESS_STR, String.valueOf(argumentParser.getListArgument("-items")));
        }
    }

    /** The same, installed with -runLocally. */
    public static class LocalProbe implements ID2Method {
        @Override
        public D2methodBean execute(IDfSession s, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
            // Delegates, so that LocalProbe calls record into Probe's static fields.
            return new Probe().execute(s, job, locale, argumentParser);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        session = TestRepository.newRepository();
        docbase = session.getDocbaseName();
        D2Session.initTBO(session);
        // Both dm_method objects run D2Method with the probe class; only LocalProbe's gets the
        // -runLocally argument.
        installMethod("Probe", "com.emc.d2.api.methods.D2Method -class_name " + Probe.class.getName(), "");
        installMethod("LocalProbe", "com.emc.d2.api.methods.D2Method -class_name " + LocalProbe.class.getName(), "-runLocally");
        TestRepository.dql(session, "create dm_user object set user_name = 'u1', set user_login_name = 'u1', set user_password = 'pw1'");
    }

    /**
     * Values go inside single quotes without escaping, so names and verbs must not contain a
     * single quote; method_args is only appended when args is non-empty.
     */
    private static void installMethod(String name, String verb, String args) throws DfException {
        TestRepository.dql(session, "create dm_method object set object_name = '" + name + "', set method_verb = '" + verb
            + "', set launch_async = false" + (args.isEmpty() ? "" : ", append method_args = '" + args + "'"));
    }

    private static String group(String name, String attr) throws DfException {
        return TestRepository.dql(session, "select " + attr + " from dm_group where group_name = '" + name + "'");
    }

    /**
     * Reads key and value pairs; an odd count throws ArrayIndexOutOfBoundsException, a repeated
     * key keeps its last value, and values may be null.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * Tests expect 0 after every synchronous launch, so no c6_method_return object may be left
     * behind.
     */
    private static int returnObjects() throws DfException {
        return Integer.parseInt(TestRepository.dql(session, "select count(*) as c from c6_method_return"));
    }

    @Test
    void runFromCommandLineAndMethodServer() throws Throwable {
        String[] line = { "-class_name", D2CreateGroupMethod.class.getName(), "-docbase_name", docbase, "-user_name", "dmadmin",
            "-password", session.getLoginTicket(), "-group_name", "grp_a", "-description", "Group A", null, null };
        D2Method.main(line);
        assertEquals("Group A", group("grp_a", "description"));

        MethodHelper.main(new String[] { "-class_name", D2CreateGroupMethod.class.getName(), "-docbase_name", docbase,
            "-user_name", "dmadmin", "-password", session.getLoginTicket(), "-group_name", "grp_b", "-description", "Group B" });
        assertEquals("Group B", group("grp_b", "description"));

        StringWriter out = new StringWriter();
        // Method-server style call: options come as a map with no password, and progress goes to
        // the PrintWriter, which must contain the confirmation text.
        int rc = new D2Method().execute(map("-class_name", D2CreateGroupMethod.class.getName(), "-docbase_name", docbase,
            "-user_name", "dmadmin", "-group_name", "grp_m", "-description", "Group M"), new PrintWriter(out));
        assertEquals(D2Method.RETURN_SUCCESS, rc);
        assertEquals("Group M", group("grp_m", "description"));
        assertTrue(out.toString().contains("Group created :grp_m"), out.toString());

        D2Method.main(session, D2CreateGroupMethod.class, map("-group_name", "grp_n", "-description", "Group N"));
        assertEquals("Group N", group("grp_n", "description"));
    }

    @Test
    void prohibitedMethodDoesNotRun() throws Throwable {
        Path dir = Files.createTempDirectory("jms");
        // The properties file lists D2CreateGroupMethod as prohibited; the class loader below
        // makes the file visible as a resource from the temp directory.
        Files.write(dir.resolve("D2-JMS.properties"), "prohibitedMethods=D2IsJMSRunning,D2CreateGroupMethod\n".getBytes());
        Field instance = D2JmsProperties.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader jms = new URLClassLoader(new URL[] { dir.toUri().toURL() }, loader)) {
            // Clearing the singleton makes D2JmsProperties read the file again through the new
            // context loader; the finally block clears it again so later tests do not use this
            // file.
            instance.set(null, null);
            Thread.currentThread().setContextClassLoader(jms);
            int rc = D2Method.main(new ArgumentParser(new String[] { "-class_name", D2CreateGroupMethod.class.getName(),
                "-docbase_name", docbase, "-user_name", "dmadmin", "-group_name", "grp_x" }));
            // The call still returns success, but the group must not exist.
            assertEquals(D2Method.RETURN_SUCCESS, rc);
            assertNull(group("grp_x", "group_name"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
            instance.set(null, null);
        }
    }

    @Test
    void launchThroughDoMethod() throws Exception {
        // The synchronous launch runs inside a caller transaction, which must still be active
        // afterwards.
        session.getSessionManager().beginTransaction();
        Map<String, String> result = D2Method.start(session, D2CreateGroupMethod.class, Boolean.FALSE, map("-group_name", "grp_c"));
        assertTrue(session.isTransactionActive());
        session.getSessionManager().commitTransaction();
        assertEquals("F", result.get("launch_failed"));
        assertEquals(D2Method.RETURN_SUCCESS_STR, result.get("code"));
        // The message of a synchronous launch is the id of the new group.
        assertEquals(TestRepository.dql(session, "select r_object_id from dm_group where group_name = 'grp_c'"), result.get("message"));
        assertEquals(0, returnObjects());

        // Boolean.TRUE is an asynchronous launch: the group appears, but the result has no code.
        result = D2Method.start(session, D2CreateGroupMethod.class, Boolean.TRUE, map("-group_name", "grp_d"));
        assertEquals("grp_d", group("grp_d", "group_name"));
        assertNull(result.get("code"));

        // Without -group_name the method reports the fatal code.
        assertEquals(D2Method.RETURN_FATAL_STR, D2Method.start(session, D2CreateGroupMethod.class, Boolean.FALSE, map()).get("code"));
    }

    @Test
    void asyncLaunchKeepsCallerTransaction() throws Exception {
        session.getSessionManager().beginTransaction();
        D2Method.start(session, D2CreateGroupMethod.class, Boolean.TRUE, map("-group_name", "grp_t"));
        assertTrue(session.isTransactionActive());
        session.getSessionManager().commitTransaction();
        assertEquals("grp_t", group("grp_t", "group_name"));
    }

    @Test
    void doMethodCommandLineAndArguments() throws Exception {
        // Passes a list whose item contains a comma, plus an IDfId value, to check how values are
        // encoded.
        Map<String, String> result = D2Method.start(session, Probe.class, Boolean.FALSE, map("-items", Arrays.asList("a", "b,c"), "-id", session.getDocbaseConfig().getObjectId()));
        ArgumentParser args = Probe.args;
        // A synchronous launch adds -method_return_id, drops -password, and fills -user_name and
        // -caller_login from the session.
        assertTrue(args.hasArgument("-method_return_id"));
        assertFalse(args.hasArgument("-password"));
        assertEquals("dmadmin", args.getStringArgument("-user_name"));
        assertEquals("dmadmin", Probe.user);
        assertEquals("dmadmin", args.getStringArgument("-caller_login"));
        assertEquals(session.getDocbaseConfig().getObjectId(), args.getIdArgument("-id"));
        // "b,c" reaches the method as one item, not split at its comma.
        assertEquals("[a, b,c]", result.get("message"));

        D2Method.start(session, Probe.class, Boolean.TRUE, map("-items", Arrays.asList("a", "b")));
        // An asynchronous launch gets no -method_return_id.
        assertFalse(Probe.args.hasArgument("-method_return_id"));
        assertEquals(Arrays.asList("a", "b"), Probe.args.getListArgument("-items"));
        // A value with a double quote must not produce a stray positional argument such as "0".
        D2Method.start(session, Probe.class, Boolean.TRUE, map("-items", "5\" disk"));
        assertFalse(Probe.args.hasArgument("0"));
        assertEquals(DfSessionUtil.getLocale(session).toString(), Probe.args.getStringArgument("-locale"));

        // Only startWithCallerInfo adds -caller_display_name.
        D2Method.startWithCallerInfo(session, Probe.class, Boolean.FALSE, map());
        assertEquals("dmadmin", Probe.args.getStringArgument("-caller_display_name"));

        // The probe's exception comes back as a DfException with the same message, and no return
        // object is left.
        DfException e = assertThrows(DfException.class, () -> D2Method.start(session, Probe.class, Boolean.FALSE, map("-fail", "true")));
        assertEquals("probe failed", e.getMessage());
        assertEquals(0, returnObjects());
    }

    @Test
    void runLocally() throws Exception {
        Map<String, Object> params = map("-group_name", "grp_e");
        Map<String, String> result = D2Method.startLocally(session, session, D2CreateGroupMethod.class, params);
        assertEquals("F", result.get("launch_failed"));
        assertEquals(D2Method.RETURN_SUCCESS_STR, result.get("code"));
        assertEquals(TestRepository.dql(session, "select r_object_id from dm_group where group_name = 'grp_e'"), result.get("message"));
        assertEquals(map("-group_name", "grp_e"), params);

        // The extra argument string gives -group_address grp@localhost, and that value replaces
        // the one in the map.
        D2Method.start(session, null, "D2CreateGroupMethod", Boolean.TRUE, map("-group_name", "grp_f", "-group_address", "old@localhost"), "-group_address grp@localhost", true);
        assertEquals("grp@localhost", group("grp_f", "group_address"));

        IDfId id = session.getDocbaseConfig().getObjectId();
        // Started by id only; LocalProbe's call is expected to carry -METHOD and the id as -id.
        result = D2Method.start(session, LocalProbe.class, Boolean.FALSE, id);
        assertTrue(Probe.args.hasArgument("-METHOD"));
        assertEquals(id, Probe.args.getIdArgument("-id"));

        // A local failure is rethrown the same way as a remote one, with nothing left in
        // c6_method_return.
        DfException e = assertThrows(DfException.class, () -> D2Method.startLocally(session, null, Probe.class, map("-fail", "true")));
        assertEquals("probe failed", e.getMessage());
        assertEquals(0, returnObjects());

        // Setting the cache to null forces D2MethodInfoCache to be rebuilt on next use; the
        // finally block puts the old cache back.
        Field cache = D2MethodInfoCache.class.getDeclaredField("s_cache");
        cache.setAccessible(true);
        Object saved = cache.get(null);
        try {
            cache.set(null, null);
            D2Method.start(session, LocalProbe.class, Boolean.FALSE, id);
            assertTrue(Probe.args.hasArgument("-METHOD"));
            assertEquals(D2Method.RETURN_SUCCESS_STR, D2Method.start(session, D2CreateGroupMethod.class, Boolean.FALSE, map("-group_name", "grp_g")).get("code"));
        } finally {
            cache.set(null, saved);
        }

        // A leading space is added to LocalProbe's verb; after refreshCache the call no longer
        // carries -METHOD.
        TestRepository.dql(session, "update dm_method object set method_verb = ' com.emc.d2.api.methods.D2Method -class_name "
            + LocalProbe.class.getName() + "' where object_name = 'LocalProbe'");
        D2MethodInfoCache.refreshCache(session);
        D2Method.start(session, LocalProbe.class, Boolean.FALSE, id);
        assertFalse(Probe.args.hasArgument("-METHOD"));
    }

    @Test
    void probesAndAdminTicket() throws Exception {
        assertEquals(new D2ApiVersion().getFullVersion(), D2Method.start(session, D2GetApiServerVersionMethod.class, Boolean.FALSE, null).get("message"));
        Map<String, String> result = D2Method.start(session, D2IsJMSRunning.class, Boolean.FALSE, null);
        // D2IsJMSRunning answers with an empty code and an empty message.
        assertEquals("", result.get("code"));
        assertEquals("", result.get("message"));

        String passphrase = D2LockboxProperties.getInstance().getD2MethodPassphrase();
        // The admin ticket arrives AES-encrypted with the lockbox method passphrase; by default it
        // is single-use, so the second login must fail.
        String once = D2Crypto.getAESInstance().decrypt((String) D2Method.start(session, D2GetAdminTicketMethod.class, Boolean.FALSE, null).get("message"), passphrase);
        TestRepository.login(docbase, "dmadmin", once);
        assertThrows(DfAuthenticationException.class, () -> TestRepository.login(docbase, "dmadmin", once));
        // With -singleUse false and -timeout 5, the same ticket logs in twice.
        String reusable = D2Crypto.getAESInstance().decrypt((String) D2Method.start(session, D2GetAdminTicketMethod.class, Boolean.FALSE,
            map("-singleUse", "false", "-timeout", "5")).get("message"), passphrase);
        TestRepository.login(docbase, "dmadmin", reusable);
        TestRepository.login(docbase, "dmadmin", reusable);

        // In a fresh repository with these dm_method objects deleted, start returns null instead
        // of throwing.
        IDfSession other = TestRepository.newRepository();
        TestRepository.dql(other, "delete dm_method objects where object_name in ('D2IsJMSRunning', 'D2CreateGroupMethod')");
        assertNull(D2Method.start(other, D2IsJMSRunning.class, Boolean.FALSE, null));
        assertNull(D2Method.start(other, D2CreateGroupMethod.class, Boolean.FALSE, map("-group_name", "grp_z")));
    }

    @Test
    void auditEvent() throws Exception {
        IDfSysObject doc1 = (IDfSysObject) session.newObject("dm_document");
        doc1.setObjectName("doc1");
        doc1.save();
        IDfId id = session.getDocbaseConfig().getObjectId();
        // Of the seven strings, string_5 must hold the fifth one, e; id_1 holds the single id, and
        // attribute_list holds the new values.
        MethodHelper.auditEvent(doc1, "evt", "jdoe", new String[] { "a", "b", "c", "d", "e", "f", "g" }, new IDfId[] { id }, "n=1", "n=0");
        String where = " from dm_audittrail where audited_obj_id = '" + doc1.getObjectId().getId() + "'";
        assertEquals("evt", TestRepository.dql(session, "select event_name" + where));
        assertEquals("jdoe", TestRepository.dql(session, "select user_name" + where));
        assertEquals("e", TestRepository.dql(session, "select string_5" + where));
        assertEquals(id.getId(), TestRepository.dql(session, "select id_1" + where));
        assertEquals("n=1", TestRepository.dql(session, "select attribute_list" + where));

        IDfSysObject doc2 = (IDfSysObject) session.newObject("dm_document");
        doc2.setObjectName("doc2");
        doc2.save();
        // 4500 characters are too long for the entry: 2000 stay on the entry and the other 2500 go
        // to one dmi_audittrail_attrs object, and joining them gives back the original text.
        String newValues = "n".repeat(4500);
        String oldValues = "o".repeat(4500);
        MethodHelper.auditEvent(doc2, "evt", "jdoe", new String[] { "a" }, new IDfId[] { id }, newValues, oldValues);
        where = " from dm_audittrail where audited_obj_id = '" + doc2.getObjectId().getId() + "'";
        IDfPersistentObject entry = session.getObject(new com.documentum.fc.common.DfId(TestRepository.dql(session, "select r_object_id" + where)));
        assertEquals(2000, entry.getString("attribute_list").length());
        assertEquals(2000, entry.getString("attribute_list_old").length());
        IDfPersistentObject attrs = session.getObject(entry.getId("attribute_list_id"));
        assertEquals(entry.getObjectId(), attrs.getId("audit_obj_id"));
        assertEquals(newValues, entry.getString("attribute_list") + attrs.getAllRepeatingStrings("attribute_list", ""));
        assertEquals(oldValues, entry.getString("attribute_list_old") + attrs.getAllRepeatingStrings("attribute_list_old", ""));
        assertEquals("1", TestRepository.dql(session, "select count(*) as c from dmi_audittrail_attrs where audit_obj_id = '" + entry.getObjectId().getId() + "'"));
    }

    @Test
    void cryptedPassword() throws Exception {
        // With no algorithm argument the output decrypts as AES with the default key.
        assertEquals("secret", D2Crypto.getCryptoInstance("AES").decrypt(encrypted(runCryptedPassword("secret")), D2Crypto.DEFAULT_CRYPT_KEY));
        String des = encrypted(runCryptedPassword("secret", "DES"));
        assertEquals("secret", D2Crypto.getCryptoInstance("DES").decrypt(des, D2Crypto.DEFAULT_CRYPT_KEY));
        // DES output must not decrypt as AES; the call throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> D2Crypto.getCryptoInstance("AES").decrypt(des, D2Crypto.DEFAULT_CRYPT_KEY));
        // Three arguments print the usage line and the key prompt.
        assertEquals("Usage : java com.emc.d2.api.utils.GetCryptedPassword <password> [DES|AES]\nPress any key to continue...\n",
            runCryptedPassword("a", "b", "c"));
    }

    /**
     * The tool must print exactly two lines: the prefixed result and the key prompt; the result is
     * the text after the prefix.
     */
    private static String encrypted(String output) {
        String[] lines = output.split("\n");
        assertEquals(2, lines.length);
        assertEquals("Press any key to continue...", lines[1]);
        assertTrue(lines[0].startsWith("Encrypted password : "), lines[0]);
        return lines[0].substring("Encrypted password : ".length());
    }

    private static String runCryptedPassword(String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayInputStream keys = new ByteArrayInputStream(new byte[] { '\n', 'x' });
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.in and System.out are swapped only around the call and put back in finally, even
        // if main throws.
        try {
            System.setIn(keys);
            System.setOut(new PrintStream(buffer, true));
            GetCryptedPassword.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals(1, keys.available());
        // Windows line endings become \n so the expected text compares the same on every platform.
        return buffer.toString().replace("\r\n", "\n");
    }
}
