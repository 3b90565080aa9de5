package com.emc.d2.api;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.tools.DqlRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test support: a fresh repository of the stand-in with the project's install script, and
 * sessions on it.
 */
public final class TestRepository {
    public static final String OWNER = "dmadmin";
    private static final AtomicInteger COUNT = new AtomicInteger();

    static {
        if (System.getProperty("dfc.data.dir") == null) {
            try {
                File dir = Files.createTempDirectory("dfc-data").toFile();
                System.setProperty("dfc.data.dir", dir.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private TestRepository() {
    }

    /** A new repository with the install script run; returns a session of the install owner. */
    public static IDfSession newRepository() throws Exception {
        String docbase = "repo" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
        IDfSession session = login(docbase, OWNER, "");
        try (Reader script = new InputStreamReader(TestRepository.class.getResourceAsStream("/install/d2_install.dql"), StandardCharsets.UTF_8)) {
            DqlRunner.runScript(session, script);
        }
        return session;
    }

    public static IDfSession login(String docbase, String user, String password) throws DfException {
        return login(docbase, user, password, null);
    }

    /** A session in the given locale (null: the default). */
    public static IDfSession login(String docbase, String user, String password, String locale) throws DfException {
        IDfSessionManager manager = DfClient.getLocalClient().newSessionManager();
        manager.setIdentity(docbase, new DfLoginInfo(user, password));
        if (locale != null)
            manager.setLocale(locale);
        return manager.getSession(docbase);
    }

    /** Runs one DQL statement and returns its first value as a string. */
    public static String dql(IDfSession session, String statement) throws DfException {
        IDfCollection c = DqlRunner.runStatement(session, statement);
        try {
            return c.next() ? c.getString(c.getAttr(0).getName()) : null;
        } finally {
            c.close();
        }
    }
}
