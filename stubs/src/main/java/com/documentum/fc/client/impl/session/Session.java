/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.DfAuthenticationException;
import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.DfTypedObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfAuditTrailManager;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfRelationType;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfVersionTreeLabels;
import com.documentum.fc.client.IDfWorkflowBuilder;
import com.documentum.fc.client.impl.bof.registry.IntrinsicModuleRegistry;
import com.documentum.fc.client.impl.dql.DqlContext;
import com.documentum.fc.client.impl.dql.DqlEngine;
import com.documentum.fc.client.impl.dql.DqlResult;
import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.common.IDfValue;
import com.documentum.fc.tools.DqlRunner;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session of a user on a repository. All sessions of a repository share its one JDBC
 * connection, so a transaction is the repository's. Sign-in: the user must exist (user_name or
 * user_login_name); the password must match user_password, or be a ticket from
 * getLoginTicketEx, or be empty for the install owner (trusted login).
 */
public class Session implements ISession, DqlContext {
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<String, Ticket>();
    private static final String TICKET_PREFIX = "DM_TICKET=";
    private static volatile Repository lastRepository;

    private final Repository repo;
    private final SessionManager manager;
    private final String sessionId;
    private String userName;
    private IDfLoginInfo loginInfo;
    private final DfTypedObject sessionConfig = new DfTypedObject(this);
    private final Map<String, DfPersistentObject> unsaved = new ConcurrentHashMap<String, DfPersistentObject>();

    private static final class Ticket {
        final String docbase, user;
        final long expires;
        final boolean singleUse;
        Ticket(String docbase, String user, long expires, boolean singleUse) {
            this.docbase = docbase; this.user = user; this.expires = expires; this.singleUse = singleUse;
        }
    }

    Session(Repository repo, SessionManager manager, String userName, IDfLoginInfo loginInfo) {
        this.repo = repo;
        this.manager = manager;
        this.userName = userName;
        this.loginInfo = loginInfo;
        this.sessionId = String.format("01%06x%08x", repo.getDocbaseId(), COUNTER.incrementAndGet());
        sessionConfig.addAttr(new DfAttr("session_locale", IDfValue.DF_STRING, false, 32),
            Collections.<Object>singletonList(manager != null && manager.getLocale() != null ? manager.getLocale() : "en"));
        sessionConfig.addAttr(new DfAttr("time_zone", IDfValue.DF_STRING, false, 64),
            Collections.<Object>singletonList(manager != null ? manager.getConfig().getTimeZone() : ""));
        lastRepository = repo;
    }

    /** Signs in to a repository with the login info. */
    static Session open(Repository repo, SessionManager manager, IDfLoginInfo info) throws DfException {
        return new Session(repo, manager, checkCredentials(repo, info.getUser(), info.getPassword()), withoutPassword(info));
    }

    /** The login info to keep: user and domain, no password. */
    private static IDfLoginInfo withoutPassword(IDfLoginInfo info) {
        DfLoginInfo copy = new DfLoginInfo(info.getUser(), null);
        copy.setDomain(info.getDomain());
        return copy;
    }

    /** A session of the install owner, without sign-in (repository set-up, DO_METHOD, adopted sessions). */
    public static Session trusted(Repository repo, SessionManager manager) {
        return new Session(repo, manager, repo.installOwner(), new DfLoginInfo(repo.installOwner(), null));
    }

    /** Creates the core objects of a new repository and runs the install scripts. */
    public static void install(Repository repo) throws DfException {
        Session s = trusted(repo, null);
        String owner = repo.installOwner();
        IDfACL acl = (IDfACL) s.newObject("dm_acl");
        acl.setObjectName(Repository.DEFAULT_ACL);
        acl.setDomain(owner);
        acl.grant("dm_world", IDfACL.DF_PERMIT_READ, null);
        acl.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);
        acl.save();
        IDfPersistentObject user = s.newObject("dm_user");
        user.setString("user_name", owner);
        user.setString("user_login_name", owner);
        user.setString("user_os_name", owner);
        user.setString("user_address", owner);
        user.setInt("user_privileges", 16);
        user.setInt("user_xprivileges", 56);
        user.setString("default_folder", "/" + owner);
        user.setInt("client_capability", 8);
        user.save();
        IDfPersistentObject docbase = s.newObject("dm_docbase_config");
        docbase.setString("object_name", repo.getName());
        docbase.setInt("r_docbase_id", repo.getDocbaseId());
        docbase.appendString("dd_locales", "en");
        docbase.setBoolean("folder_security", true);
        docbase.setString("r_dbms_name", "H2");
        docbase.save();
        IDfPersistentObject server = s.newObject("dm_server_config");
        server.setString("object_name", repo.getName());
        server.setString("r_install_owner", owner);
        server.setString("r_server_version", DfClient.getDFCVersion() + " H2");
        server.save();
        for (String script : new String[] { "install-objects.dql", "install-workflow.dql" }) {
            InputStream in = Repository.resource(script);
            if (in == null) continue;
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                DqlRunner.runScript(s, r);
            } catch (java.io.IOException e) {
                throw new DfException("Cannot run " + script + ": " + e.getMessage(), e);
            }
        }
    }

    // ---- sign-in and tickets ----

    /** The user_name of a user whose credentials are valid; DfAuthenticationException otherwise. */
    static String checkCredentials(Repository repo, String login, String password) throws DfException {
        String[] user = findUser(repo, login);
        if (user == null) throw auth("Unknown user " + login + " in repository " + repo.getName() + ".");
        String name = user[0];
        if (password == null || password.isEmpty()) {
            if (name.equalsIgnoreCase(repo.installOwner())) return name;
            throw auth("A password is required for user " + login + ".");
        }
        if (password.startsWith(TICKET_PREFIX)) {
            Ticket t = TICKETS.get(password);
            if (t != null && t.docbase.equalsIgnoreCase(repo.getName()) && t.user.equalsIgnoreCase(name) && t.expires > System.currentTimeMillis()) {
                if (t.singleUse) TICKETS.remove(password);
                return name;
            }
            if (t != null && t.expires <= System.currentTimeMillis()) TICKETS.remove(password);
            throw auth("The login ticket for user " + login + " is not valid.");
        }
        if (password.equals(user[1])) return name;
        throw auth("Wrong password for user " + login + ".");
    }

    public void checkCredentials(String login, String password) throws DfException { checkCredentials(repo, login, password); }

    private static DfAuthenticationException auth(String message) {
        DfAuthenticationException e = new DfAuthenticationException("[DM_SESSION_E_AUTH_FAIL] Authentication failed: " + message);
        e.setMessageId("DM_SESSION_E_AUTH_FAIL");
        return e;
    }

    /** user_name, user_password, user_privileges of a user by user_name or user_login_name. */
    private static String[] findUser(Repository repo, String login) throws DfException {
        if (login == null || login.isEmpty()) return null;
        String sql = "SELECT \"USER_NAME\", \"USER_PASSWORD\", \"USER_PRIVILEGES\" FROM \"DM_USER_S\" WHERE \"USER_NAME\" = ? OR \"USER_LOGIN_NAME\" = ? ORDER BY CASE WHEN \"USER_NAME\" = ? THEN 0 ELSE 1 END";
        synchronized (repo) {
            try (PreparedStatement ps = repo.connection().prepareStatement(sql)) {
                ps.setString(1, login);
                ps.setString(2, login);
                ps.setString(3, login);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new String[] { rs.getString(1), rs.getString(2), String.valueOf(rs.getInt(3)) } : null;
                }
            } catch (SQLException e) {
                throw new DfException(e.getMessage(), e);
            }
        }
    }

    /**
     * The scope and serverName arguments are ignored, and tickets live only in this process's
     * memory, unlike the library, where the scope decides which repositories or servers accept the
     * ticket.
     */
    public String getLoginTicketEx(String user, String scope, int timeoutMinutes, boolean singleUse, String serverName) throws DfException {
        String name = user == null || user.isEmpty() ? userName : user;
        String[] u = findUser(repo, name);
        if (u == null) throw DfException.of("DM_TICKET_E_NO_USER", "Unknown user " + name + ".");
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String ticket = TICKET_PREFIX + Base64.getEncoder().encodeToString(b);
        long minutes = timeoutMinutes <= 0 ? 5 : timeoutMinutes;
        long expires = minutes >= Integer.MAX_VALUE / 2 ? Long.MAX_VALUE : System.currentTimeMillis() + minutes * 60000L;
        TICKETS.put(ticket, new Ticket(repo.getName(), u[0], expires, singleUse));
        return ticket;
    }

    public String getLoginTicket() throws DfException { return getLoginTicketEx(null, "docbase", 0, false, null); }
    public String getLoginTicketForUser(String user) throws DfException { return getLoginTicketEx(user, "docbase", 0, false, null); }

    public void authenticate(IDfLoginInfo info) throws DfException { checkCredentials(repo, info.getUser(), info.getPassword()); }

    public void assume(IDfLoginInfo info) throws DfException {
        userName = checkCredentials(repo, info.getUser(), info.getPassword());
        loginInfo = withoutPassword(info);
    }

    // ---- identity ----

    public Repository repository() { return repo; }
    public String userName() { return userName; }

    public boolean isSuperUser() {
        try {
            String[] u = findUser(repo, userName);
            return u != null && Integer.parseInt(u[2]) >= 16;
        } catch (DfException e) {
            return false;
        }
    }

    public String getLoginUserName() { return userName; }
    public IDfLoginInfo getLoginInfo() { return loginInfo; }
    public String getDocbaseName() { return repo.getName(); }
    public String getDocbaseScope() { return repo.getName(); }
    public String getDocbaseId() { return String.valueOf(repo.getDocbaseId()); }
    public String getDocbaseOwnerName() { return repo.installOwner(); }
    public String getDBMSName() throws DfException { return getDocbaseConfig().getString("r_dbms_name"); }
    public String getServerVersion() throws DfException { return getServerConfig().getString("r_server_version"); }
    public String getSessionId() { return sessionId; }
    /**
     * This always returns true in this stub, even after the session was released; the library
     * reports false once the session is disconnected.
     */
    public boolean isConnected() { return true; }
    public IDfSessionManager getSessionManager() { return manager; }
    public IDfClient getClient() throws DfException { return DfClient.getLocalClient(); }
    public IDfTypedObject getSessionConfig() { return sessionConfig; }
    public IDfTypedObject getDocbaseConfig() throws DfException { return firstOfType("dm_docbase_config"); }
    public IDfTypedObject getServerConfig() throws DfException { return firstOfType("dm_server_config"); }

    public static Repository lastUsed() { return lastRepository; }

    /** The session as this client's Session; DfException for a session of another kind. */
    public static Session of(IDfSession session) throws DfException {
        if (!(session instanceof Session)) throw new DfException("The session is not a session of this client.");
        return (Session) session;
    }

    private IDfPersistentObject firstOfType(String type) throws DfException {
        String id;
        synchronized (repo) {
            id = repo.firstString("SELECT MIN(\"R_OBJECT_ID\") FROM \"DMI_OBJECT_TYPE\" WHERE \"R_OBJECT_TYPE\" = ?", type);
        }
        if (id == null) throw DfException.of("DM_API_E_EXIST", "No " + type + " object in repository " + repo.getName() + ".");
        return getObject(new DfId(id));
    }

    // ---- transactions ----

    public void beginTrans() throws DfException { repo.begin(); }
    public void commitTrans() throws DfException { repo.commit(); }
    public void abortTrans() throws DfException { repo.rollback(); }
    public boolean isTransactionActive() { return repo.inTransaction(); }

    // ---- caches (the stand-in keeps only the objects changed in this session and not yet saved) ----

    public void flush(String flushType, String cacheKey) {}
    public void flushCache(boolean discardChanged) {}
    public void flushObject(IDfId id) {}

    // ---- objects ----

    public IDfPersistentObject getObject(IDfId id) throws DfException {
        String oid = id == null ? null : id.getId().toLowerCase();
        DfPersistentObject held = oid == null ? null : unsaved.remove(oid);
        if (held != null && held.isChangedAndCurrent()) return holdUnsaved(oid, held);
        return getUncachedObject(id, null);
    }

    /**
     * The currencyCheck argument is ignored and the object is always read from the store; the
     * library uses it to decide whether a cached copy is still current.
     */
    public IDfPersistentObject getUncachedObject(IDfId id, String currencyCheck) throws DfException {
        if (id == null || !id.isObjectId()) throw DfException.of("DM_API_E_BADID", "Bad ID given: " + id + ".");
        String oid = id.getId().toLowerCase();
        TypeDef type = repo.types().get(repo.typeOf(oid));
        Map<String, List<Object>> values = type == null ? null : repo.store().load(oid);
        if (values == null) {
            DfIdNotFoundException e = new DfIdNotFoundException("[DM_API_E_EXIST] The object " + id + " does not exist.");
            e.setMessageId("DM_API_E_EXIST");
            throw e;
        }
        DfPersistentObject o = instantiate(type);
        o.attach(this, type, oid, values, false);
        return o;
    }

    /** Keeps an object changed in this session and not yet saved: getObject hands it back while nobody saved it since. */
    public DfPersistentObject holdUnsaved(String oid, DfPersistentObject object) {
        unsaved.put(oid, object);
        return object;
    }


    /**
     * The type name, class name, currency check and both cache flags are ignored, so this is plain
     * getObject; the library can serve the object from its persistent or shared cache.
     */
    public IDfPersistentObject getObjectWithCaching(IDfId id, String typeName, String className, String currencyCheckValue,
        boolean usePersistentCache, boolean useSharedCache) throws DfException {
        return getObject(id);
    }

    public IDfPersistentObject newObject(String typeName) throws DfException {
        TypeDef type = repo.types().get(typeName);
        if (type == null) throw DfException.of("DM_API_E_BADTYPE", "Unknown type " + typeName + ".");
        DfPersistentObject o = instantiate(type);
        o.attach(this, type, repo.newObjectId(type.name()), null, true);
        return o;
    }

    private static DfPersistentObject instantiate(TypeDef type) throws DfException {
        Class<? extends DfPersistentObject> c = IntrinsicModuleRegistry.getInstance().classFor(type);
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DfException("Cannot create an object of class " + c.getName() + ": " + e, e);
        }
    }

    public IDfId getIdByQualification(String qualification) throws DfException {
        List<String> ids = DqlEngine.selectIds(this, qualification);
        return ids.isEmpty() ? DfId.DF_NULLID : new DfId(ids.get(0));
    }

    public IDfPersistentObject getObjectByQualification(String qualification) throws DfException {
        IDfId id = getIdByQualification(qualification);
        return id.isNull() ? null : getObject(id);
    }

    private IDfPersistentObject byQual(String qualification, String value) throws DfException {
        return value == null ? null : getObjectByQualification(qualification + " = '" + value.replace("'", "''") + "'");
    }

    public IDfFolder getFolderByPath(String path) throws DfException {
        if (path == null || path.isEmpty()) return null;
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return (IDfFolder) byQual("dm_folder where any r_folder_path", p);
    }

    public IDfPersistentObject getObjectByPath(String path) throws DfException {
        IDfFolder folder = getFolderByPath(path);
        if (folder != null || path == null) return folder;
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return null;
        IDfFolder parent = getFolderByPath(path.substring(0, slash));
        if (parent == null) return null;
        return getObjectByQualification("dm_sysobject where object_name = '" + path.substring(slash + 1).replace("'", "''")
            + "' and any i_folder_id = '" + parent.getObjectId().getId() + "'");
    }

    public IDfUser getUser(String name) throws DfException {
        String n = name == null || name.isEmpty() ? userName : name;
        IDfPersistentObject u = byQual("dm_user where user_name", n);
        if (u == null) u = byQual("dm_user where user_login_name", n);
        return (IDfUser) u;
    }

    /**
     * The domain argument is ignored in this stub, unlike the library, which matches the user's OS
     * domain as well as the OS name.
     */
    public IDfUser getUserByOSName(String osName, String domain) throws DfException {
        IDfPersistentObject u = byQual("dm_user where user_os_name", osName);
        if (u == null) u = byQual("dm_user where user_login_name", osName);
        return (IDfUser) u;
    }

    public IDfGroup getGroup(String name) throws DfException {
        IDfPersistentObject g = byQual("dm_group where group_name", name);
        if (g == null && name != null && !name.equals(name.toLowerCase())) g = byQual("dm_group where group_name", name.toLowerCase());
        return (IDfGroup) g;
    }

    public IDfFormat getFormat(String name) throws DfException { return (IDfFormat) byQual("dm_format where name", name); }
    public IDfRelationType getRelationType(String name) throws DfException { return (IDfRelationType) byQual("dm_relation_type where relation_name", name); }

    public IDfType getType(String typeName) throws DfException {
        TypeDef t = repo.types().get(typeName);
        if (t == null) return null;
        String id;
        synchronized (repo) {
            id = repo.firstString("SELECT \"R_OBJECT_ID\" FROM \"DM_TYPE_S\" WHERE \"NAME\" = ?", t.name());
        }
        return id == null ? null : (IDfType) getObject(new DfId(id));
    }

    /** The data dictionary entry of a type or of one of its attributes (labels are the names). */
    public IDfTypedObject getTypeDescription(String typeName, String attrName, IDfId policyId, String stateName) throws DfException {
        TypeDef t = repo.types().get(typeName);
        if (t == null) throw DfException.of("DM_API_E_BADTYPE", "Unknown type " + typeName + ".");
        AttrDef a = attrName == null || attrName.isEmpty() ? null : t.attr(attrName);
        if (attrName != null && !attrName.isEmpty() && a == null)
            throw DfException.of("DM_API_E_BADATTRNAME", "Bad attribute name '" + attrName + "' for type " + typeName + ".");
        DfTypedObject d = new DfTypedObject(this);
        str(d, "type_name", t.name());
        str(d, "attr_name", a == null ? "" : a.name);
        str(d, "label_text", a == null ? t.name() : a.name);
        str(d, "help_text", "");
        str(d, "category_name", "");
        d.addAttr(new DfAttr("domain_type", IDfValue.DF_INTEGER, false, 0), Collections.<Object>singletonList(a == null ? 0 : a.dataType));
        d.addAttr(new DfAttr("domain_length", IDfValue.DF_INTEGER, false, 0), Collections.<Object>singletonList(a == null ? 0 : a.length));
        for (String b : new String[] { "is_repeating", "read_only", "is_required", "is_hidden", "not_null", "ignore_immutable" })
            d.addAttr(new DfAttr(b, IDfValue.DF_BOOLEAN, false, 0), Collections.<Object>singletonList(b.equals("is_repeating") && a != null && a.repeating));
        return d;
    }

    private static void str(DfTypedObject d, String name, String value) {
        d.addAttr(new DfAttr(name, IDfValue.DF_STRING, false, 0), Collections.<Object>singletonList(value));
    }

    public void dequeue(IDfId queueItemId) throws DfException {
        IDfPersistentObject item = getObject(queueItemId);
        if (item.hasAttr("delete_flag")) item.setBoolean("delete_flag", true);
        if (item.hasAttr("dequeued_date")) item.setTime("dequeued_date", new DfTime());
        if (item.hasAttr("dequeued_by")) item.setString("dequeued_by", userName);
        item.save();
    }

    // ---- other areas ----

    public IDfAuditTrailManager getAuditTrailManager() throws DfException {
        return (IDfAuditTrailManager) delegate("com.documentum.fc.client.impl.objects.AuditTrailManager", this);
    }

    public IDfWorkflowBuilder newWorkflowBuilder(IDfId processId) throws DfException {
        return (IDfWorkflowBuilder) delegate("com.documentum.fc.client.impl.workflow.WorkflowBuilder", this, processId);
    }

    public IDfVersionTreeLabels getVersionTreeLabels(IDfId objectId) throws DfException {
        return (IDfVersionTreeLabels) delegate("com.documentum.fc.client.impl.objects.VersionTreeLabels", this, objectId);
    }

    /** A new instance of a class of another area, by its public constructor taking the arguments. */
    public static Object delegate(String className, Object... args) throws DfException {
        try {
            for (Constructor<?> c : Class.forName(className).getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length != args.length) continue;
                boolean ok = true;
                for (int i = 0; i < p.length; i++) ok &= args[i] == null || p[i].isInstance(args[i]);
                if (ok) return c.newInstance(args);
            }
            throw new DfException("No matching constructor in " + className + ".");
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof DfException) throw (DfException) t;
            throw new DfException(t);
        } catch (ReflectiveOperationException e) {
            throw new DfException("Not available: " + className + " (" + e + ")", e);
        }
    }

    // ---- queries, apply and the api ----

    /** Runs a DQL statement; the collection is a snapshot. */
    public IDfCollection query(String dql) throws DfException {
        return new DfCollection(this, DqlEngine.execute(this, dql));
    }

    /** DO_METHOD runs a method; TRANSCODE_CONTENT queues a rendition request (result_id = the queue item). */
    public IDfCollection apply(String objectId, String command, IDfList names, IDfList types, IDfList values) throws DfException {
        Map<String, String> args = new java.util.HashMap<String, String>();
        for (int i = 0; names != null && i < names.getCount(); i++) args.put(names.getString(i).toUpperCase(), values.getString(i));
        if ("DO_METHOD".equalsIgnoreCase(command))
            return new DfCollection(this, doMethod(args.get("METHOD"), args.getOrDefault("ARGUMENTS", "")));
        if ("TRANSCODE_CONTENT".equalsIgnoreCase(command)) {
            IDfPersistentObject o = getObject(new DfId(objectId));
            IDfPersistentObject q = newObject("dmi_queue_item");
            setIf(q, "name", userName);
            setIf(q, "event", "transcode_content");
            setIf(q, "message", args.getOrDefault("MESSAGE", ""));
            setIf(q, "item_id", o.getObjectId().getId());
            setIf(q, "item_name", o.hasAttr("object_name") ? o.getString("object_name") : "");
            setIf(q, "item_type", o.getTypeName());
            setIf(q, "content_type", args.getOrDefault("TARGET_FORMAT", ""));
            setIf(q, "sent_by", userName);
            setIf(q, "priority", args.getOrDefault("PRIORITY", "0"));
            if (q.hasAttr("date_sent")) q.setTime("date_sent", new DfTime());
            q.save();
            List<List<List<Object>>> rows = new ArrayList<List<List<Object>>>();
            rows.add(Collections.singletonList(Collections.<Object>singletonList(q.getObjectId())));
            return new DfCollection(this, new DqlResult(Arrays.asList("result_id"), Arrays.asList(IDfAttr.DM_ID), Arrays.asList(false), rows));
        }
        throw DfException.of("DM_API_E_BADAPPLY", "Unknown apply command " + command + ".");
    }

    /** Sets an attribute (the text converted to its datatype) when the object's type has it. */
    public static void setIf(IDfPersistentObject o, String attr, String value) throws DfException {
        if (o.hasAttr(attr)) o.setString(attr, value);
    }

    public DqlResult doMethod(String methodName, String arguments) throws DfException {
        return MethodRunner.run(this, methodName, arguments);
    }

    /** Runs plain SQL on the repository's connection. */
    public void execSql(String sql) throws DfException {
        synchronized (repo) {
            try (Statement st = repo.connection().createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new DfException("[DM_QUERY_E_SQL] " + e.getMessage(), e);
            }
        }
    }

    /** A collection of one row with column "result" = T (after exec_sql). */
    public IDfCollection resultTrueCollection() { return new DfCollection(this, resultTrue()); }

    /** One row with column "result" = T. */
    static DqlResult resultTrue() {
        List<List<List<Object>>> rows = new ArrayList<List<List<Object>>>();
        rows.add(Collections.singletonList(Collections.<Object>singletonList(Boolean.TRUE)));
        return new DqlResult(Arrays.asList("result"), Arrays.asList(IDfAttr.DM_BOOLEAN), Arrays.asList(false), rows);
    }

    /**
     * Only four api commands are known; save merely loads the object without saving it and
     * flushconnectpool does nothing, unlike the library's commands of the same names.
     */
    public boolean apiExec(String command, String args) throws DfException {
        String c = command.toLowerCase();
        switch (c) {
        case "execsql":
            execSql(args);
            return true;
        case "save":
            getObject(new DfId(args.split(",")[0].trim()));
            return true;
        case "flushconnectpool":
            return true;
        case "removepart":
            apiGet(c, args);
            return true;
        default:
            throw DfException.of("DM_API_E_NOTSUPPORTED", "Unsupported api command " + command + ".");
        }
    }

    /**
     * Only dumpconnectpool, appendpart and removepart are handled; any other api get command
     * throws DM_API_E_NOTSUPPORTED instead of reaching a server.
     */
    public String apiGet(String command, String args) throws DfException {
        String c = command.toLowerCase();
        String[] a = args == null ? new String[0] : args.split(",");
        switch (c) {
        case "dumpconnectpool":
            // A fixed text in this stub, not the library's listing of the pooled connections.
            return "repository " + repo.getName() + ": 1 connection";
        case "appendpart": {
            IDfPersistentObject parent = getObject(new DfId(a[0].trim()));
            IDfPersistentObject child = getObject(new DfId(a[1].trim()));
            IDfPersistentObject part = newObject("dmr_containment");
            part.setId("parent_id", parent.getObjectId());
            part.setId("component_id", child.getObjectId());
            if (a.length > 2 && !a[2].trim().isEmpty()) part.setString("version_label", a[2].trim());
            IDfCollection col = query("select max(order_no) as m from dmr_containment where parent_id = '" + parent.getObjectId().getId() + "'");
            int order = col.next() ? col.getInt("m") : 0;
            col.close();
            part.setInt("order_no", order + 1);
            part.save();
            countParts(parent.getObjectId().getId());
            return part.getObjectId().getId();
        }
        case "removepart":
            getObject(new DfId(a[1].trim())).destroy();
            countParts(a[0].trim());
            return "";
        default:
            throw DfException.of("DM_API_E_NOTSUPPORTED", "Unsupported api command " + command + ".");
        }
    }

    /** A virtual document's r_link_cnt is its number of parts; set in place, so a lock or a held copy stays valid. */
    private void countParts(String parentId) throws DfException {
        com.documentum.fc.client.impl.objects.Store.update(this, "update dm_sysobject_s set r_is_virtual_doc = 1, r_link_cnt ="
            + " (select count(*) from dmr_containment_s where parent_id = ?) where r_object_id = ?", parentId, parentId);
    }

    public String toString() { return sessionId + " (" + userName + "@" + repo.getName() + ")"; }
}
