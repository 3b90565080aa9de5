/*
 * Static helpers around a Documentum session turn names and paths into object ids and fetch
 * objects, ACLs, the install owner, locales, the time zone, the server time and login tickets, and
 * create a user resource folder. Named lookups go through getObjectIdByNameWithCache. It checks a
 * shared Ehcache of ids before it runs a DQL qualification, and it stores every non-null id it
 * finds. When a fetch fails, getObjectByName drops the cached id and retries, up to a limit
 * counted per thread. Time-zone reads and writes act only when client time-zone awareness is on, a
 * flag fixed once at class load.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.queries.C6DqlManager;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.java.cache.ObjectIdsCacheKey;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.utils.D2fsProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DfSessionUtil {
    private final static Logger LOG = LoggerFactory.getLogger(DfSessionUtil.class.getName());

    /**
     * Group whose owner getInstallOwnerName reports for each repository.
     */
    private final static String         D2_PRIVILEGED_USERS     = "d2_privileged_users";
    public final static String          SESSION_LOCALE          = "session_locale";
    public final static String          DM_SESSION_DD_LOCALE    = "DM_SESSION_DD_LOCALE";
    /**
     * Maps a repository name to the owner of its d2_privileged_users group. It is filled on the
     * first lookup for each repository and is never cleared here. It is a plain HashMap shared by
     * all callers.
     */
    private static Map<String, String>  s_installOwnerCache     = new HashMap<>();
    /**
     * Shared cache from ObjectIdsCacheKey to IDfId. initObjectIdsCache reads this field while it
     * is still null during static initialization, so it asks the cache manager for the cache; if
     * that call throws, the field may stay null.
     */
    private static Ehcache              s_objectIdsCache        = initObjectIdsCache();
    /**
     * Per-thread count of failed fetches in the current getObjectByName call chain. It starts at 0
     * and is removed in that method's finally block.
     */
    private static ThreadLocal<Integer> s_fetchRetryCount       = ThreadLocal.withInitial(() -> 0);

    /**
     * True when the REST web application's listener class is on the class path; checked once at
     * class load.
     */
    private final static boolean isRestServer = isRestServer();
    
    /**
     * Awareness is on when the enableClientTimeZoneAwareness property reads as true
     * (case-insensitive) or when running in the REST server. Boolean.valueOf gives false for a
     * missing property. The value is read once, so later property changes have no effect.
     */
    public final static boolean isClientTimeZoneEnable= Boolean.valueOf(D2fsProperties.getProperty("enableClientTimeZoneAwareness", null)) || isRestServer;

    private DfSessionUtil() {
    }

    /**
     * Adopts the DMCL session named apisession from the local client; both connection-pool methods
     * below send their API commands through it.
     */
    public static IDfSession getAPISession() throws DfException {
        return DfClient.getLocalClient().adoptDMCLSession("apisession");
    }

    public static String dumpConnectPool() throws DfException {
        return getAPISession().apiGet("dumpconnectpool", "");
    }

    public static boolean flushConnectPool() throws DfException {
        return getAPISession().apiExec("flushconnectpool", "");
    }

    /**
     * Empties the shared id cache for every key, so the next named lookups query the repository
     * again.
     */
    public static void removeCache() {
        s_objectIdsCache.removeAll();
    }

    /**
     * Returns the id of the objectType object named objectName, or of the single object of that
     * type when objectName is null. A cached id is used only when the cache is initialized and
     * holds the key; otherwise the id comes from a DQL qualification built by C6DqlManager. The
     * key comes from the cache manager and is built from the session, the type and the name.
     */
    public static IDfId getObjectIdByNameWithCache(final IDfSession session, final String objectType, final String objectName) throws DfException {
        IDfId result = null;
       
        ObjectIdsCacheKey key = D2CommonBofServicesUtil.getD2CacheManager().getObjectIdsCacheKey(session, objectType, objectName);

        // An entry can expire or be removed between isKeyInCache and get, so get may still return
        // null and the query path then runs.
        if (isObjectIdsCacheEnabled() && s_objectIdsCache.isKeyInCache(key)) {
            Element element = s_objectIdsCache.get(key);
            if (element != null) {
                result = (IDfId) element.getObjectValue();
            }
        }

        if (result == null) {
            C6DqlManager dqlManager = (C6DqlManager) DqlManager.getInstance(C6DqlManager.class);
            String qualification = null;
            if (objectName != null) {
                qualification = dqlManager.getObjectByName(objectType, objectName);
            } else {
                qualification = dqlManager.getUniqueObject(objectType);
            }
            result = session.getIdByQualification(qualification);

            // A null id is never cached, so a later call queries again and can find an object
            // created since.
            if (!result.isNull() && isObjectIdsCacheEnabled()) {
                s_objectIdsCache.put(new Element(key, result));
            }
        }

        return result;
    }

    /**
     * Uncached counterpart of getObjectIdByNameWithCache: it neither reads nor writes the id
     * cache.
     */
    public static IDfId getObjectIdByName(final IDfSession session,  final String objectType,final String objectName) throws DfException {
        C6DqlManager dqlManager = (C6DqlManager) DqlManager.getInstance(C6DqlManager.class);
        String qualification = null;
        if (objectName != null) {
            qualification = dqlManager.getObjectByName(objectType, objectName);
            // On Oracle an empty name and a single blank are matched together
            if (session.getDBMSName().equalsIgnoreCase("oracle") && (objectName.equals("") || objectName.equals(" "))) {
                if (objectName.equals("")) qualification = qualification + " or object_name = ' '";
                else if (objectName.equals(" ")) qualification = qualification + " or object_name = ''";
            }
        } else {
            qualification = dqlManager.getUniqueObject(objectType);
        }
        return session.getIdByQualification(qualification);
    }

    /**
     * Returns username unchanged when it is not null. Otherwise it returns the login name of the
     * object's session, or null when object or its session is null or the session call fails.
     */
    public static String getLoginUserName(String username, IDfPersistentObject object) {
        // get login name from session then
        String loginUserName = username;
        if (username == null) {
            try {
                IDfSession session = null;
                if (object != null) {
                    session = object.getSession();
                }
                if (session != null) {
                    loginUserName = session.getLoginUserName();
                }
            } catch (DfException e) {
                e.printStackTrace();
            }
        }

        return loginUserName;
    }

    /**
     * Resolves the id through the cached lookup and throws C6ObjectNotFoundByNameException for a
     * null id, then fetches the object. A failed fetch may come from a stale cached id, so the
     * entry is removed and the whole lookup runs again recursively, and that run queries the
     * repository.
     */
    public static IDfPersistentObject getObjectByName(IDfSession session, String objectType, String objectName) throws DfException, C6ObjectNotFoundByNameException {

        IDfPersistentObject result = null;

        IDfId objectId = getObjectIdByNameWithCache(session, objectType, objectName);

        if (objectId.isNull()) throw new C6ObjectNotFoundByNameException(session, objectType, objectName);

        try {
            result = session.getObject(objectId);
            return result;
        } catch (DfException ex) {
            s_fetchRetryCount.set(s_fetchRetryCount.get() + 1);
            // The recursive lookup caches again the id it finds, so a fetch that keeps failing
            // would always find an entry to remove. The thread's counter stops this after five
            // retries (the counter is 1 to 5 here). It is set back to 0 whenever the lookup ends.
            if (invalidateObjectIdsCache(session, objectType, objectName) && s_fetchRetryCount.get() <= 5) {
                result = getObjectByName(session, objectType, objectName);
                if (result != null) return result;
            }
            // Reached when no cached entry was removed, when the retry limit was passed or when
            // the retry returned null; the first fetch error is rethrown.
            throw ex;
        } finally {
            // Each recursive call also removes the counter on its way out, so every top-level call
            // starts from zero.
            s_fetchRetryCount.remove();
        }
    }

    /**
     * Gets an admin method id
     * 
     * @param session
     *            session
     * @param methodName
     *            admin method name
     * @return adm method id
     */
    public static IDfId getAdminMethodId(IDfSession session, String methodName) {
        IDfId objectId = null;
        try {
            // Any DfException is logged and null is returned. A method that does not exist gives
            // the null id instead, not null.
            objectId = getObjectIdByNameWithCache(session, "dm_method", methodName);
        } catch (DfException e) {
            LOG.warn(e.toString());
        }
        return objectId;
    }

    /**
     * Invalidate the objectId in the cache by the key relative to the
     * combination of objectType and objectName
     * 
     * @param session
     * @param objectType
     * @param objectName
     * @return true if a cached entry was removed
     * @throws IllegalStateException
     * @throws DfException
     */
    private static boolean invalidateObjectIdsCache(final IDfSession session, final String objectType, final String objectName) throws IllegalStateException, DfException {
        boolean result = false;

        ObjectIdsCacheKey key = D2CommonBofServicesUtil.getD2CacheManager().getObjectIdsCacheKey(session, objectType, objectName);

        // getObjectByName retries only when this returns true, that is when an entry was there to
        // drop. Unlike the lookups, this does not check that the cache is initialized.
        if (s_objectIdsCache.isKeyInCache(key)) {
            s_objectIdsCache.remove(key);
            result = true;
        }
        return result;
    }

    /**
     * Resolves the id with the uncached getObjectIdByName, then fetches through the session's
     * getObjectWithCaching with the type name, null for the two following arguments and false for
     * both flags.
     */
    public static IDfPersistentObject getObjectByNameWithCaching(final IDfSession session, String objectType, final String objectName) throws DfException, C6ObjectNotFoundByNameException {
        IDfId objectId = getObjectIdByName(session, objectType, objectName);
        if (objectId.isNull()) throw new C6ObjectNotFoundByNameException(session, objectType, objectName);
        return session.getObjectWithCaching(objectId, objectType, null, null, false, false);
    }

    /**
     * True when the uncached lookup finds a non-null id; a missing object gives false, not an
     * exception.
     */
    public static boolean objectExistByName(IDfSession session, String objectType, String objectName) throws DfException {
        return !getObjectIdByName(session, objectType, objectName).isNull();
    }

    public static IDfACL getACL(IDfSession session, String aclName) throws DfException {
        IDfACL result = null;

        try {
            // The name is quote-escaped before it goes into the DQL. Any DfException here is
            // swallowed and reported, like no match, as C6ObjectNotFoundByNameException.
            result = (IDfACL) session.getObjectByQualification("dm_acl where object_name = '" + StringUtil.escapeQuote(aclName) + "'");
        } catch (DfException e) {
            // treated as not found below
        }

        if (result == null) throw new C6ObjectNotFoundByNameException(session, "dm_acl", aclName);

        return result;
    }

    public static IDfId getFolderIdByPath(IDfSession session, String path) throws DfException {
        // Only absolute paths at least two characters long and without a trailing slash are
        // accepted; anything else gives the null id.
        if (path == null || path.length() <= 1 || !path.startsWith("/") || path.endsWith("/")) return DfId.DF_NULLID;
        // A single slash, as in /Temp, means a cabinet named Temp.
        if (path.lastIndexOf("/") == 0) return session.getIdByQualification("dm_cabinet where object_name='" + StringUtil.escapeQuote(path.substring(1)) + "'");
        // For /Temp/A/B the child is B and the parent /Temp/A; the qualification asks for a
        // dm_folder named B linked in that parent.
        String childFolderName = path.substring(path.lastIndexOf("/") + 1);
        String parentFolderName = path.substring(0, path.lastIndexOf("/"));
        return session.getIdByQualification("dm_folder where object_name='" + StringUtil.escapeQuote(childFolderName) + "'" + " and folder('"
                + StringUtil.escapeQuote(parentFolderName) + "')");

    }

    public static String getInstallOwnerName(IDfSession session) throws DfException {
        String key = session.getDocbaseName();
        String result = null;
        // A group lookup happens only on the first call for each repository name; later calls read
        // the map.
        if (s_installOwnerCache.containsKey(key)) result = s_installOwnerCache.get(key);
        else {
            IDfGroup group = session.getGroup(D2_PRIVILEGED_USERS);
            result = group.getOwnerName();
            s_installOwnerCache.put(key, result);
        }
        return result;
    }

    public static Locale getLocale(IDfSession session) throws DfException {
        Locale result = null;
        if (session != null) {
            // Reads session_locale from the session config and converts it with LocaleUtil; a null
            // session gives null.
            String strLocale = session.getSessionConfig().getString(SESSION_LOCALE);
            result = LocaleUtil.getLocale(strLocale);
        }
        return result;
    }

    public static Locale getLocaleFull(IDfSession session) throws DfException {
        Locale result = null;
        if (session != null) {
            String language = session.getSessionConfig().getString(SESSION_LOCALE);
            String locale = D2fsThreadLocal.getLocale();
            // When the thread-local locale is set, it is combined with the first two characters of
            // the session language, so session_locale en and thread locale fr_FR pass ("fr_FR",
            // "en"). The session language must then be at least two characters long.
            if (locale != null) {
                result = LocaleUtil.getEffectiveLocale(locale, language.substring(0, 2));
                LOG.debug("D2fsThreadLocal effective locale: " + result.toString());
            } else result = LocaleUtil.getLocale(language);
        }
        return result;
    }

   public static String getTimeZoneId(IDfSession session) throws DfException{
       String result = null;
       LOG.debug("DfSessionUtil getTimeZoneId :: ClientTimeZoneEnable {}",isClientTimeZoneEnable);
       
       // Returns the session manager config's time zone only when awareness is on; otherwise null,
       // even for a valid session.
       if (session != null && isClientTimeZoneEnable) {
           result=(session.getSessionManager().getConfig().getTimeZone());
       }
       return result;
  }

    public static void setLocale(IDfSession session, Locale locale) throws DfException {
        // Stores only the language part, so Locale fr_CA becomes fr; a null locale leaves the
        // session unchanged.
        if (locale != null) {
            String lang = locale.getLanguage();
            session.getSessionConfig().setString(SESSION_LOCALE, lang);
        }
    }

    public static void setTimeZoneId(IDfSession session, String timeZoneId) throws DfException {
        LOG.debug("DfSessionUtil setTimeZoneId :: ClientTimeZoneEnable {}",isClientTimeZoneEnable);

        // Ignored for a null or empty id and when awareness is off. The value goes to the session
        // manager's config, not to the session config.
        if (!StringUtil.isNullOrEmpty(timeZoneId) && isClientTimeZoneEnable) {
            session.getSessionManager().getConfig().setTimeZone(timeZoneId);
        }
    }

    public static List<String> getStringLocales(IDfSession session) throws DfException {
        List<String> locales = new ArrayList<>();
        IDfTypedObject docbaseConfig = session.getDocbaseConfig();
        // Copies the repeating dd_locales attribute in order; an empty attribute gives an empty
        // list.
        int count = docbaseConfig.getValueCount("dd_locales");
        for (int i = 0; i < count; i++) {
            locales.add(docbaseConfig.getRepeatingString("dd_locales", i));
        }
        return locales;
    }

    public static boolean isFolderSecurity(IDfSession session) throws DfException {
        return session.getDocbaseConfig().getBoolean("folder_security");
    }

    public static IDfTime getServerTime(IDfSession session) throws DfException {
        IDfTime result = null;
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            // Reads the repository's own current time through DQL date(now), so the result does
            // not depend on the local clock. It is null when the query returns no row.
            String dql = "select date(now) as server_time from dm_server_config";
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (col.next()) result = col.getTime("server_time");
        } finally {
            // The collection is closed even when execution or reading fails.
            if (col != null) col.close();
        }
        return result;
    }

    public static List<Locale> getInstalledLocales(IDfSession session) throws DfException {
        List<Locale> result = new ArrayList<>();
        IDfTypedObject docbaseConfig = session.getDocbaseConfig();
        // Same dd_locales values as getStringLocales, each converted with LocaleUtil.getLocale.
        int count = docbaseConfig.getValueCount("dd_locales");
        for (int i = 0; i < count; i++) {
            String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
            Locale locale = LocaleUtil.getLocale(strLocale);
            result.add(locale);
        }
        return result;
    }

    public static String getLoginTicket(final IDfSession adminSession) throws DfException {
        // A null user name is passed through as the ticket's user.
        return getLoginTicketForUser(adminSession, null);
    }

    public static String getLoginTicketForUser(IDfSession adminSession, final String userName) throws DfException {
        // Requests a ticket with scope global, timeout 0, not single-use and no server name.
        return adminSession.getLoginTicketEx(userName, "global", 0, false, null);
    }

    /**
     * Init the object ids cache.
     * 
     * @return the object ids cache
     */
    private static Ehcache initObjectIdsCache() {
        try {
            // Runs during static initialization while the field is still null, so the cache is
            // fetched from the cache manager here.
            if (s_objectIdsCache == null) {
                s_objectIdsCache = D2CommonBofServicesUtil.getD2CacheManager().getObjectIdsCache();
            }

            // Its result is unused here; a DfException it raises is logged below.
            isObjectIdsCacheEnabled();
        } catch (DfException e) {
            LOG.error(e.getMessage());
        }

        return s_objectIdsCache;
    }

    /**
     * Tells whether the object ids cache is initialized.
     * 
     * @return true if the cache is initialized
     * @throws DfException
     */
    private static boolean isObjectIdsCacheEnabled() throws DfException {
        return D2CommonBofServicesUtil.isCacheInitialized(s_objectIdsCache);
    }
    
    public static boolean isCSLanguageInstalled(final IDfSession session, final String language) throws DfException {
        IDfTypedObject docbaseConfig = session.getDocbaseConfig();
        int count = docbaseConfig.getValueCount("dd_locales");
        // Only the first two characters of language are compared with each entry, ignoring case.
        // So fr_FR matches an entry fr but not an entry fr_FR, and language must be at least two
        // characters long.
        String sLang = language.substring(0, 2);
        for (int i = 0; i < count; i++) {
            String locale = docbaseConfig.getRepeatingString("dd_locales", i);
            if (sLang.equalsIgnoreCase(locale)) return true;
        }
        return false;
    }
    
    private static boolean isRestServer() {
        try {
            // Loading the class by name needs no compile-time reference to it. Class-loading
            // errors other than ClassNotFoundException propagate.
            Class.forName("com.emc.d2.rest.context.WebAppContextListener");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * This method specifically creates user resource folder.
     */
    public static void createUserResourceFolder(IDfSession session, String userName, String userResourceFolderPath) throws DfException {
        LOG.info("createUserResourceFolder has been called for folderPath : " + userResourceFolderPath);
        IDfFolder userResourceFolder = session.getFolderByPath(userResourceFolderPath);
        // Nothing happens when a folder already exists at the path.
        if (userResourceFolder == null) {
            LOG.debug("createUserResourceFolder folderPath : {} does not exist its creating a new folder ", userResourceFolderPath);
            try {
                IDfFolder folder = (IDfFolder) session.newObject("dm_folder");
                // The new folder is named after the user, whatever the last segment of
                // userResourceFolderPath is.
                folder.setObjectName(userName);
                D2OptionsHelper.setOwnerACL(folder, false);
                // Saved once with the owner ACL before allUnlink clears its folder links and the
                // single link below is made.
                folder.save();
                LOG.debug("folder ACL before linking : {} ", folder.getACLName());
                DfObjectUtil.allUnlink(folder);
                // The exact path /Resources/D2 puts the new folder inside /Resources/D2; any other
                // path puts it inside /Resources.
                if (userResourceFolderPath.equals("/Resources/D2"))
                    folder.link(userResourceFolderPath);
                else
                    folder.link("/Resources");
                folder.save();
                LOG.debug("folder ACL After linking : {} ", folder.getACLName());
            } catch (DfException e) {
                // Failures are logged and not rethrown, so a caller cannot tell from the call
                // whether the folder now exists.
                LOG.error("Error occured while create a User Resource Folder : " + e.getMessage());
            }
        }
    }
}
