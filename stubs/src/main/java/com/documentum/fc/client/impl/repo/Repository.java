/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.repo;

import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One repository ("docbase"): an H2 file database <dfc.data.dir>/<name>/db and a content folder.
 * Created on first use with the types of types-core.txt, types-objects.txt, types-workflow.txt,
 * the core objects, then install-objects.dql and install-workflow.dql.
 */
public final class Repository {
    private static final Map<String, Repository> REPOSITORIES = new HashMap<String, Repository>();
    private static final String RES = "/com/documentum/fc/client/impl/repo/";
    private static final Map<String, Integer> TAGS = new LinkedHashMap<String, Integer>();
    static {
        String[] t = { "dm_document", "09", "dm_cabinet", "0c", "dm_folder", "0b", "dm_user", "11", "dm_group", "12", "dm_acl", "45",
            "dmi_queue_item", "1b", "dmi_workitem", "4a", "dm_workflow", "4d", "dm_process", "4b", "dm_activity", "4c",
            "dmi_package", "49", "dm_relation", "37", "dm_audittrail", "5f", "dmr_content", "06", "dmr_containment", "05",
            "dm_assembly", "0d", "dm_type", "03", "dmi_type_info", "30", "dm_server_config", "3d", "dm_docbase_config", "3c",
            "dm_alias_set", "66", "dm_sysobject", "08" };
        for (int i = 0; i < t.length; i += 2) TAGS.put(t[i], Integer.parseInt(t[i + 1], 16));
    }

    private final String name;
    private final File dir;
    private Connection connection;
    private int docbaseId;
    private final TypeRegistry types = new TypeRegistry(this);
    private final ObjectStore store = new ObjectStore(this);

    private Repository(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    /** Opens the repository, creating it on first use. */
    public static Repository get(String docbaseName) throws DfException {
        if (docbaseName == null || docbaseName.trim().isEmpty()) throw new DfException("No repository name given.");
        String key = docbaseName.trim().toLowerCase();
        synchronized (REPOSITORIES) {
            Repository r = REPOSITORIES.get(key);
            if (r != null) return r;
            r = new Repository(docbaseName.trim(), new File(dataDir(), docbaseName.trim()));
            r.open();
            REPOSITORIES.put(key, r);
            return r;
        }
    }

    /** The names of the repositories in the data folder. */
    public static List<String> names() {
        List<String> result = new ArrayList<String>();
        File[] dirs = dataDir().listFiles();
        if (dirs != null)
            for (File d : dirs)
                if (new File(d, "db.mv.db").isFile()) result.add(d.getName());
        return result;
    }

    /** dfc.properties: the file named by the system property dfc.properties.file, else the class path. */
    public static Properties config() {
        Properties p = new Properties();
        String file = System.getProperty("dfc.properties.file");
        try (InputStream in = file != null ? new FileInputStream(file) : Repository.class.getResourceAsStream("/dfc.properties")) {
            if (in != null) p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read dfc.properties: " + e.getMessage(), e);
        }
        return p;
    }

    public static File dataDir() {
        String d = System.getProperty("dfc.data.dir", config().getProperty("dfc.data.dir"));
        return new File(d == null || d.trim().isEmpty() ? System.getProperty("user.dir") + File.separator + "dfc-data" : d.trim());
    }

    public String getName() { return name; }
    public int getDocbaseId() { return docbaseId; }
    public synchronized Connection connection() { return connection; }
    public File contentDir() { return new File(dir, "content"); }
    public TypeRegistry types() { return types; }
    public ObjectStore store() { return store; }
    /** The default ACL made with the repository (owned by the install owner), for users created without one. */
    public static final String DEFAULT_ACL = "dm_default_acl";
    public String installOwner() {
        String o = config().getProperty("dfc.install.owner");
        // The install owner falls back to dmadmin when dfc.install.owner is unset, whereas a real
        // repository's owner is the account it was installed under.
        return o == null || o.trim().isEmpty() ? "dmadmin" : o.trim();
    }

    /** A quoted upper-case SQL name (tables and columns are created that way, so plain names match). */
    public static String table(String n) { return "\"" + n.toUpperCase() + "\""; }
    public static String col(String n) { return table(n); }
    static String name(String n) { return n.toUpperCase(); }

    /** Transactions on the shared connection (autocommit off / commit / rollback). */
    public synchronized boolean inTransaction() {
        try {
            return !connection.getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized void begin() throws DfException {
        try {
            if (connection.getAutoCommit()) connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new DfException(e.getMessage(), e);
        }
    }

    public void commit() throws DfException { end(true); }
    public void rollback() throws DfException { end(false); }

    private synchronized void end(boolean commit) throws DfException {
        try {
            if (!connection.getAutoCommit()) {
                if (commit) connection.commit(); else connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DfException(e.getMessage(), e);
        }
    }

    public String newObjectId(String typeName) throws DfException {
        int tag = 0;
        TypeDef t = types.get(typeName);
        for (; t != null; t = t.superType())
            if (TAGS.containsKey(t.name())) { tag = TAGS.get(t.name()); break; }
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR \"DMI_OBJECT_SEQ\"")) {
            rs.next();
            return String.format("%02x%06x%08x", tag, docbaseId, rs.getLong(1));
        } catch (SQLException e) {
            throw new DfException("Cannot make an object id: " + e.getMessage(), e);
        }
    }

    public String typeOf(String objectId) throws DfException {
        return objectId == null ? null : firstString("SELECT \"R_OBJECT_TYPE\" FROM \"DMI_OBJECT_TYPE\" WHERE \"R_OBJECT_ID\" = ?", objectId.toLowerCase());
    }

    /** The first column of the first row of a query with one string parameter; null if no row. */
    public String firstString(String sql, String arg) throws DfException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new DfException(e.getMessage(), e);
        }
    }

    private void open() throws DfException {
        boolean exists = new File(dir, "db.mv.db").isFile();
        // The docbase id is one more than the number of repositories already in the data folder,
        // unlike a real repository, whose id is fixed when it is installed.
        int newId = names().size() + 1;
        dir.mkdirs();
        contentDir().mkdirs();
        try {
            // Each repository is an H2 database opened inside this process, whereas a real client
            // talks to a Content Server over the network and has no database connection of its
            // own.
            connection = DriverManager.getConnection("jdbc:h2:" + new File(dir, "db").getAbsolutePath() + ";MODE=Regular", "sa", "");
            try (Statement st = connection.createStatement()) {
                st.execute("SET NON_KEYWORDS VALUE, KEY, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TOP, ROW, ROWS, RANGE");
            }
            if (exists) {
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT \"DOCBASE_ID\" FROM \"DMI_REPOSITORY\"")) {
                    rs.next();
                    docbaseId = rs.getInt(1);
                }
                types.load();
                return;
            }
            docbaseId = newId;
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE \"DMI_REPOSITORY\" (\"DOCBASE_NAME\" VARCHAR, \"DOCBASE_ID\" INT)");
                st.execute("INSERT INTO \"DMI_REPOSITORY\" VALUES ('" + name.replace("'", "''") + "', " + docbaseId + ")");
                st.execute("CREATE TABLE \"DMI_OBJECT_TYPE\" (\"R_OBJECT_ID\" VARCHAR(16) PRIMARY KEY, \"R_OBJECT_TYPE\" VARCHAR(64))");
                st.execute("CREATE SEQUENCE \"DMI_OBJECT_SEQ\" START WITH 256");
            }
        } catch (SQLException e) {
            throw new DfException("Cannot open repository " + name + ": " + e.getMessage(), e);
        }
        try {
            for (String f : new String[] { "types-core.txt", "types-objects.txt", "types-workflow.txt" }) loadTypes(f);
            types.metaReady = true;
            for (TypeDef t : types.all()) types.writeMeta(t);
            Session.install(this);
        } catch (DfException | RuntimeException e) {
            try { connection.close(); } catch (SQLException x) { /* already failing */ }
            for (String f : new String[] { "db.mv.db", "db.trace.db" }) new File(dir, f).delete();
            throw e;
        }
    }

    /** One type a line: name : super|- : attr datatype[*], ... (a listed type gets the attributes added). */
    private void loadTypes(String resource) throws DfException {
        InputStream in = resource(resource);
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("--")) continue;
                String[] parts = line.split(":", 3);
                String typeName = parts[0].trim(), superName = parts.length > 1 ? parts[1].trim() : "-";
                List<AttrDef> attrs = new ArrayList<AttrDef>();
                if (parts.length > 2)
                    for (String a : parts[2].split(",")) {
                        a = a.trim();
                        if (a.isEmpty()) continue;
                        boolean rep = a.contains("*");
                        String[] w = a.replace("*", "").trim().split("\\s+", 2);
                        attrs.add(attrDef(w[0], w.length > 1 ? w[1] : "string", rep));
                    }
                if (types.get(typeName) != null) types.addAttrs(typeName, attrs);
                else types.create(typeName, superName, attrs);
            }
        } catch (IOException e) {
            throw new DfException("Cannot read " + resource + ": " + e.getMessage(), e);
        }
    }

    /** An attribute from a datatype word: bool|int|string[(n)]|id|time|double. */
    private static AttrDef attrDef(String name, String datatype, boolean repeating) {
        String d = datatype.trim().toLowerCase();
        int len = 0;
        int p = d.indexOf('(');
        if (p > 0) {
            len = Integer.parseInt(d.substring(p + 1, d.indexOf(')')).trim());
            d = d.substring(0, p).trim();
        }
        int type;
        switch (d) {
        case "bool": type = IDfAttr.DM_BOOLEAN; break;
        case "int": type = IDfAttr.DM_INTEGER; break;
        case "id": type = IDfAttr.DM_ID; break;
        case "time": type = IDfAttr.DM_TIME; break;
        case "double": type = IDfAttr.DM_DOUBLE; break;
        default: type = IDfAttr.DM_STRING;
        }
        return new AttrDef(name, type, repeating, type == IDfAttr.DM_STRING ? len : 0);
    }

    /** Reads a text resource of the repository (e.g. install-objects.dql), null if absent. */
    public static InputStream resource(String resource) { return Repository.class.getResourceAsStream(RES + resource); }
}
