/*
 * Launches installed server methods and runs their implementing classes. Callers use the start and
 * startWithCallerInfo overloads, which check that a dm_method with the class's base name exists
 * (cached per docbase) and, for synchronous launches, park the arguments on a c6_method_return
 * object and pass only its id on. startEx then either sends a DO_METHOD apply with a built command
 * line, or creates the implementing class in-process when the cached method info allows it. On the
 * server side, execute and the main overloads parse the arguments, open a session, check the class
 * is allowed and hand off to callExecute, which sets up the job, trace level and transaction
 * before calling execute or execute2. Results come back through the code, message and error
 * attributes of the c6_method_return object, which start reads into its result map before
 * destroying the object.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.impl.typeddata.DataConverter;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.methodserver.IDfMethod;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.methods.IC6MethodReturn;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2ApiVersion;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.methods.options.D2JmsProperties;
import com.emc.d2.api.utils.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 *
 * Class is used by the JMS Servers to run methods
 *
 */
public final class D2Method implements IDfMethod {


    /**
     * Shared API logger; the JMS entry point additionally routes its output to the method server's
     * writer between activateJMSLog and deactivateJMSLog.
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2Method.class.getName());

    /**
     * Return codes with matching string forms; main returns RETURN_SUCCESS whenever it does not
     * throw.
     */
    public static final int RETURN_FATAL = -1;
    public static final String RETURN_FATAL_STR = Integer.toString(RETURN_FATAL);
    public static final int RETURN_SUCCESS = 0;
    public static final String RETURN_SUCCESS_STR = Integer.toString(RETURN_SUCCESS);
    public static final int RETURN_WARNING = 1;
    public static final String RETURN_WARNING_STR = Integer.toString(RETURN_WARNING);

    /**
     * Command-line switch names; getStandardArguments writes -docbase_name and -user_name, and
     * main reads them back together with -class_name, -password and -domain_name.
     */
    public static final String ARG_CLASSNAME = "-class_name";
    public static final String ARG_DOCBASE = "-docbase_name";
    public static final String ARG_USERNAME = "-user_name";
    public static final String ARG_PASSWORD = "-password";
    public static final String ARG_DOMAIN = "-domain_name";
    public static final String ARG_JOBID = "-job_id";
    public static final String ARG_TRACE = "-method_trace_level";
    public static final String ARG_ID = "-id";
    public static final String ARG_LOCALE = "-locale";
    public static final String ARG_TRANSACTION = "-transaction";  // parameter value true or false
    public static final String ARG_CALLER_LOGIN = "-caller_login";
    public static final String ARG_CALLER_DISPLAY_NAME = "-caller_display_name";
    public static final String ARG_CALLER_DOMAIN = "-caller_domain";
    public static final String ARG_CLIENT_LOCALE = "-client_locale";
    public static final String WORKFLOW_WITH_TBO = "-workflow_with_tbo";

    public static final String ARG_APPLICATION = "-application"; // name of calling application
    /**
     * Carries the IDfId of the c6_method_return object through a synchronous launch;
     * setMethodReturn and setMethodError write into the object it names, and do nothing when it is
     * absent.
     */
    public static final String ARG_RETURN_ID = "-method_return_id";

    /**
     * Sent as SAVE_RESULTS in the DO_METHOD apply, but only for synchronous launches; startEx
     * forces false when the launch is asynchronous.
     */
    public static boolean s_saveResults = false;
    /**
     * Maps "docbase_className" to whether a dm_method of that name exists; entries are only ever
     * added, so an answer, including false, is reused for the life of the class.
     */
    private static Map<String, Boolean> s_methodCache = new ConcurrentHashMap<String, Boolean>();


    /**
     * Looks up the dm_method object by its object name; start uses it to read launch_async when
     * the caller passes a null launch mode.
     */
    static public IDfSysObject getObject(IDfSession session, String className)
        throws DfException {
        return (IDfSysObject)DfSessionUtil.getObjectByName(session, "dm_method",
            className);
    }

    /**
     * Reduces the class to its base name through ClassUtil, which is also the name start uses to
     * find the dm_method.
     */
    static public boolean exist(IDfSession session, Class<?> methodClass)
        throws DfException {
        String baseName = ClassUtil.getBaseClassName(methodClass);
        return exist(session, baseName);
    }

    static public boolean exist(IDfSession session, String className)
        throws DfException {

        boolean result = false;

        // The key combines docbase and method name, e.g. docbase "repo1" and class "MyMethod" give
        // "repo1_MyMethod", so the same name in two repositories is cached separately.
        String key = session.getDocbaseName() + '_' + className;
        if (s_methodCache.containsKey(key)) {
            result = s_methodCache.get(key).booleanValue();
        } else {
            // First lookup for a key queries the repository once; a null id means not installed,
            // and that false result is cached as well.
            IDfId id = DfSessionUtil.getObjectIdByName(session, "dm_method", className);
            result = !id.isNull();
            s_methodCache.put(key, new Boolean (result));
        }

        return result;
    }

    /**
     * Same as start with a null launch mode (so the dm_method's launch_async decides) and the
     * runLocally hint set, which getLocalMethod honours unless the method info forces remote
     * execution.
     */
    public static Map startLocally(IDfSession session, IDfSession adminSession, Class methodClass, Object parameters)
            throws DfException {
        return start(session, adminSession, methodClass, null, parameters, true);
    }

    /**
     * Launches with no admin session and no local hint; every start overload ends in the
     * seven-argument start with an empty methodParams string.
     */
    static public Map start(IDfSession session, Class methodClass, Object parameters) throws DfException {
        return start(session, null, methodClass, null, parameters, false);

    }

    public static Map start(IDfSession session, IDfSession adminSession, Class methodClass, Object parameters, boolean runLocally)
            throws DfException {
        return start(session, adminSession, methodClass, null, parameters, runLocally);

    }

    static public Map start(IDfSession session, Class methodClass,
        Boolean isLaunchAsync, Object parameters) throws DfException {
        return start(session, null, methodClass, isLaunchAsync, parameters, false);
    }

    static public Map start(IDfSession session, IDfSession adminSession, Class methodClass,
        Boolean isLaunchAsync, Object parameters, boolean runLocally) throws DfException {

        // Converts the class to its base name before delegating, so the dm_method name must match
        // that base name.
        String className = ClassUtil.getBaseClassName(methodClass);
        return start(session, adminSession, className, isLaunchAsync, parameters, "", runLocally);
    }

    static public Map startWithCallerInfo(IDfSession session, Class methodClass,
                                          Boolean isLaunchAsync, Object parameters) throws DfException {
        return startWithCallerInfo(session, null, methodClass, isLaunchAsync, parameters, false);
    }

    static public Map startWithCallerInfo(IDfSession session, IDfSession adminSession, Class methodClass,
                                          Boolean isLaunchAsync, Object parameters, boolean runLocally) throws DfException {
        String className = ClassUtil.getBaseClassName(methodClass);
        return startWithCallerInfo(session, adminSession, className, isLaunchAsync, parameters, runLocally);
    }

    static public Map startWithCallerInfo(IDfSession session, String className,
                                          Boolean isLaunchAsync, Object parameters) throws DfException {
        return startWithCallerInfo(session, null, className, isLaunchAsync, parameters, false);
    }

    /**
     * Adds the caller's display name, OS login, domain and client language to the arguments before
     * starting, overwriting any entries with those keys the caller supplied.
     */
    static public Map startWithCallerInfo(IDfSession session, IDfSession adminSession, String className,
                                          Boolean isLaunchAsync, Object parameters, boolean runLocally) throws DfException {
        Map<String, Object> mapArguments;

        // A Map is copied so the caller's map is never changed; a bare IDfId is stored under -id;
        // any other value, including null, yields an empty argument map.
        if (parameters instanceof Map) {
            mapArguments = new HashMap<String, Object>((Map) parameters);
        } else{
            mapArguments = new HashMap<String, Object>();
            if (parameters instanceof IDfId) {
                IDfId id = (IDfId) parameters;
                mapArguments.put(ARG_ID, id);
            }
        }
        String sUserDisplayName = session.getLoginUserName();
        String sUserOSName = session.getLoginInfo().getUser(); // The OS login name under which the user is currently connected.
        String sUserDomain = session.getLoginInfo().getDomain();

        mapArguments.put(ARG_CALLER_DISPLAY_NAME, sUserDisplayName);
        mapArguments.put(ARG_CALLER_LOGIN, sUserOSName);
        mapArguments.put(ARG_CALLER_DOMAIN, sUserDomain);
        // Only the language part is sent, e.g. a session locale of en_US gives "en".
        mapArguments.put(ARG_CLIENT_LOCALE, DfSessionUtil.getLocale(session).getLanguage());

        return start(session, adminSession, className, isLaunchAsync, mapArguments, "", runLocally);
    }

    /**
     * Returns null when the method is not installed; otherwise returns the apply or local result
     * merged, for synchronous launches, with the return object's attributes.
     */
    static public Map start(IDfSession session, IDfSession adminSession, String className,
        Boolean isLaunchAsync, Object parameters, String methodParams, boolean runLocally)
        throws DfException {

        Map<String, String> result = null;

        if (!exist(session, className)) {

            LOG.debug("Method {} is not installed !", className);

        } else {

            boolean isTransaction = false;
            Map<String, Object> mapArguments;

            // Same normalization as startWithCallerInfo, so arguments reaching here from there are
            // copied a second time.
            if (parameters instanceof Map) {
                mapArguments = new HashMap<String, Object>((Map) parameters);
            } else{
                mapArguments = new HashMap<String, Object>();
                if (parameters instanceof IDfId) {
                    IDfId id = (IDfId) parameters;
                    mapArguments.put(ARG_ID, id);
                }
            }

            // Commits the caller's open transaction so that its pending changes and the
            // c6_method_return object saved below are committed before the method reads them; the
            // finally block opens a fresh transaction, so the caller cannot roll back work done
            // before the launch.
            if (session.isTransactionActive()) {
                LOG.debug("Commit transaction...");
                session.getSessionManager().commitTransaction();
                isTransaction = true;
            }

            // An explicit launch mode wins; with null, the dm_method's launch_async attribute
            // decides, which needs one extra repository fetch.
            boolean isTmpLaunchAsync = isLaunchAsync != null ? isLaunchAsync.booleanValue() : getObject
                    (session, className).getBoolean("launch_async");

            IC6MethodReturn returnObject = null;
            try {
                if (!isTmpLaunchAsync) {

                    /**
                     * The return id is passed into the method services via mapArguments,
                     * either reusing a given c6_method_return object or creating a new one
                     * that holds the arguments.
                     */
                    if (mapArguments.containsKey(ARG_RETURN_ID)) {
                        LOG.debug("map argument contains ARG_RETURN_ID: " + ARG_RETURN_ID);
                        // The value under -method_return_id must be an IDfId; a reused return
                        // object keeps the full argument map rather than replacing it.
                        IDfId docId = (IDfId)mapArguments.get(ARG_RETURN_ID);
                        LOG.debug("docId is : " + docId.getId());

                        returnObject = (IC6MethodReturn) session.getObject(docId);
                        LOG.debug("getObject called, user session used: {}", returnObject.getObjectId().getId());

                    } else {
                        LOG.debug("No ARG_RETURN_ID in mapArguments");
                        returnObject = (IC6MethodReturn) session.newObject("c6_method_return");
                        LOG.debug("newObject created, user session used: {}", returnObject.getObjectId().getId());

                        // Copies every argument onto the new return object as a parameter, then
                        // saves it so the method side can load it by id.
                        Iterator iterator = mapArguments.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry e = (Map.Entry) iterator.next();
                            String name = (String) e.getKey();
                            Object value = e.getValue();
                            returnObject.addParameter(name, value);
                        }
                        returnObject.save();
                        // Replaces the map with only the return id, so the command line built by
                        // startEx carries that id in place of the other arguments.
                        mapArguments.clear();
                        mapArguments.put(ARG_RETURN_ID, returnObject.getObjectId());
                    }
                }

                // The original parameters are passed only to be logged inside startEx.
                result = startEx(session, adminSession, className, isTmpLaunchAsync, mapArguments, parameters, methodParams, runLocally);

                if (!isTmpLaunchAsync) {
                    // Re-fetches the return object to pick up what the method wrote, then copies
                    // every attribute whose name does not start with "i_" into the result as a
                    // string, overwriting any apply or local key with the same name.
                    returnObject.fetch(null);
                    for (int i = 0; i < returnObject.getAttrCount(); i++) {
                        IDfAttr attr = returnObject.getAttr(i);
                        String attrName = attr.getName();
                        if (!attrName.startsWith("i_")) {
                            String attrValue = returnObject.getString(attrName);
                            result.put(attrName, attrValue);
                        }
                    }

                    // Throw the exception if launch_failed = T
                    if (result.containsKey("launch_failed") && result.get("launch_failed").equals("T"))
                        throw new DfException(result.get("error"));
                }
            } finally {

                try {
                    // Destroys the return object whether it was created here or passed in through
                    // -method_return_id; it stays null for asynchronous launches.
                    if (returnObject != null) {
                        LOG.debug("destroy returnObj - start");
                        returnObject.destroy();
                        LOG.debug("destroy returnObj - end");
                    }
                } catch (Exception ex) {
                    LOG.debug("Exception in returnObject.destroy(): {}", ex);
                    // retry the destroy after switching the object to the public ACL
                    destroyReturnObject(session, returnObject);
                }
                // Reopens a transaction only when one was committed above, so the caller's session
                // is left in the same transaction state it arrived in.
                if (isTransaction) {
                    session.getSessionManager().beginTransaction();
                }
            } // finally
        } // method exist

        return result;
    }

    /**
     * Switches the object to the d2_acl_public ACL, saves and destroys it; any failure is logged
     * at debug level and swallowed, so the object may remain in the repository.
     */
    public static void destroyReturnObject(IDfSession session, IDfPersistentObject returnObject){
        try {
            IDfACL publicACL = DfSessionUtil.getACL(session, "d2_acl_public");
            LOG.debug("got ACL: {}", "d2_acl_public");

            String domain = publicACL.getDomain();
            LOG.debug("set acl_domain: {}", domain);
            String acl = publicACL.getObjectName();
            LOG.debug("set acl_name: {}", acl);

            returnObject.setString("acl_domain", domain);
            returnObject.setString("acl_name", acl);
            returnObject.save();
            LOG.debug("IDfPersistentObject saved.");

            returnObject.destroy();
        } catch (Exception exc) {
            LOG.debug("destroyReturnObject Exception: {}", exc);
        }
    }

    /**
     * Changes SAVE_RESULTS for all later synchronous launches in this JVM, since the flag is
     * static.
     */
    public static void setSaveResults(boolean saveResults) {
        s_saveResults = saveResults;
    }

    /**
     * Builds the four DO_METHOD apply arguments and either applies them or, when getLocalMethod
     * returns an instance, runs the method in-process with the same values converted back into a
     * map.
     */
    private static Map<String, String> startEx(IDfSession session, IDfSession adminSession, String className,
        boolean isLaunchAsync, Object arguments, Object origArguments, String methodParams, boolean runLocally) throws DfException {

        LOG.debug("mapArguments: {}", arguments);
        LOG.debug("origArguments: {}", origArguments);
        LOG.debug("methodName: {}", className);
        LOG.debug("methodParams: {}", methodParams);

        StopWatch stopWatch = new StopWatch(true);

        Map<String, String> result = new HashMap<String, String>();
        LOG.debug("Start {} method with JMS (Java Method Services) runLocally hint set is {}", className, runLocally);

        // Three parallel lists: the entry at index i in each gives name, type (S string, B
        // boolean) and value of one apply argument; convertApplyArguments relies on them staying
        // the same length.
        IDfList listParms = new DfList();
        IDfList listTypes = new DfList();
        IDfList listVals = new DfList();

        listParms.appendString("METHOD");
        listParms.appendString("SAVE_RESULTS");
        listParms.appendString("LAUNCH_ASYNC");
        listParms.appendString("ARGUMENTS");

        listTypes.appendString("S");
        listTypes.appendString("B");
        listTypes.appendString("B");
        listTypes.appendString("S");

        listVals.appendString(className);
        // Asynchronous launches never save results, whatever s_saveResults holds.
        boolean isSaveResults = isLaunchAsync ? false : s_saveResults;

        listVals.appendString(DfUtil.toString(isSaveResults));
        listVals.appendString(DfUtil.toString(isLaunchAsync));

        StringBuffer bufferArguments = new StringBuffer(512);
        // The command line always starts as "-docbase_name <scope> -user_name <install owner>",
        // followed by the arguments below.
        bufferArguments.append(D2Method.getStandardArguments(session));

        IDfId id = null;
        if (arguments != null) {

            if (arguments instanceof IDfId) {

                id = (IDfId)arguments;
                bufferArguments.append(' ');
                bufferArguments.append(D2Method.ARG_ID);
                bufferArguments.append(' ');
                bufferArguments.append(id);

            } else {

                // Any non-IDfId argument object must be a Map with String keys, otherwise the cast
                // throws ClassCastException.
                Map mapArguments = (Map)arguments;
                Iterator iterator = mapArguments.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry e = (Map.Entry)iterator.next();
                    String key = (String) e.getKey();
                    Object value = e.getValue();

                    LOG.debug("key: {}, and value: {}", key, value);

                    String strValue = "";
                    if (value instanceof List) {
                        List values = (List) value;
                        for (int i=0; i<values.size(); i++) {
                            // The separator is added only after a non-empty prefix, so leading
                            // null or empty elements leave no trace: [null, "x"] yields "x".
                            String strListValue = values.get(i) == null ? "" : values.get(i).toString();
                            if (strValue.length() > 0)
                                strValue += "%2C";
                            strValue += strListValue;
                        }
                    }  else  if (value != null) {
                        // A null non-list value becomes an empty string, sent as key "".
                        strValue = value.toString();
                    }

                    // List elements are joined with %2C, and then every literal comma in the value
                    // is also encoded as %2C. So a list ["a","b,c"] becomes "a%2Cb%2Cc", and each
                    // value goes out double-quoted, with any double quote in it doubled.
                    strValue = StringUtil.replaceAll(strValue, ",", "%2C");
                    strValue = StringUtil.replaceAll(strValue, "\"", "\"\"");

                    bufferArguments.append(' ');
                    bufferArguments.append(key);
                    bufferArguments.append(" \"");
                    bufferArguments.append(strValue);
                    bufferArguments.append('"');
                }

            }
        }
        bufferArguments.append(' ');
        // The locale goes after the map entries in full toString form, e.g. "en_US", even if the
        // map already held a -locale entry.
        bufferArguments.append(ARG_LOCALE);
        bufferArguments.append(' ');
        bufferArguments.append(DfSessionUtil.getLocale(session));

        // The application name from the thread local is wrapped in double quotes without doubling
        // any quote inside it.
        if (!StringUtils.isNullOrEmpty(D2fsThreadLocal.getApplicationName())) {
            bufferArguments.append(' ');
            bufferArguments.append(ARG_APPLICATION);
            bufferArguments.append(' ');
            bufferArguments.append("\"" + D2fsThreadLocal.getApplicationName() + "\"");
        }
        // Extra method parameters are appended verbatim, with no quoting or comma encoding.
        if (methodParams != null && methodParams.length() > 0) {
            bufferArguments.append(' ');
            bufferArguments.append(methodParams);
        }

        LOG.debug("bufferArguments: {}", bufferArguments.toString());

        // The finished command line becomes the fourth value, ARGUMENTS, typed S.
        listVals.appendString(bufferArguments.toString());

        IDfCollection col = null;
        try {
            LOG.debug("D2Method::startEx before apply time {} ", stopWatch);
            // A non-null instance means in-process execution; a null one, including any lookup or
            // instantiation failure, falls back to the DO_METHOD apply.
            ID2Method method = getLocalMethod(session, className, runLocally);
            if (method != null) {
                LOG.debug("local method 1 start");
                LOG.debug("D2Method::startEx {} executeLocally time {}", className, stopWatch);
                // Local execution works on a copy of the launch arguments (a synchronous launch has
                // only the return id), not the command line. The entries added below go in this
                // order: parsed methodParams, the caller login, then the four apply arguments.
                // Later entries overwrite earlier ones with the same key.
                Map<String, Object> args = new HashMap<String, Object>((Map<String, Object>) arguments);
                // StringUtils.parseArguments supplies keys without a leading dash, so each one is
                // prefixed before insertion.
                Map<String, String> lineArgs = StringUtils.parseArguments(methodParams);
                for (Map.Entry<String, String> entry : lineArgs.entrySet()) {
                    args.put("-" + entry.getKey(), entry.getValue());
                }
                // no apply call is made when running locally, so pass the caller login explicitly
                args.put(ARG_CALLER_LOGIN, session.getLoginUserName());
                // Adds METHOD, SAVE_RESULTS, LAUNCH_ASYNC and ARGUMENTS as typed entries, so the
                // local method can read the same values a remote one would get.
                convertApplyArguments(args, listParms, listTypes, listVals);

                ArgumentParser argumentParser = new ArgumentParser(args);

                try {
                    // -locale is in args only if the launch map or methodParams supplied it, since
                    // the value appended to the command line is not parsed here; otherwise the JVM
                    // default locale is used.
                    String strLocale = argumentParser.getStringArgument(ARG_LOCALE, Locale.getDefault().toString());
                    Locale locale = LocaleUtil.getLocale(strLocale);
                    result = executeLocally(method, adminSession, session, locale, argumentParser);
                } catch (Throwable e) {
                    e.printStackTrace();
                    setMethodError(session, argumentParser, e);
                    result.put("launch_failed", "T");
                }
            } else {
                LOG.debug("local method 2 start");
                LOG.debug("D2Method::startEx session.apply time {} listVals {}", stopWatch, listVals.toString());

                // Only the first row of the apply collection is read; each of its attributes is
                // copied into the result as a string, and the finally block closes the collection.
                col = session.apply(null, "DO_METHOD", listParms, listTypes, listVals);
                if (col.next()) {
                    int count = col.getAttrCount();
                    for (int i=0; i<count; i++){
                        IDfAttr attr = col.getAttr(i);
                        String attrName = attr.getName();
                        String attrValue = col.getString(attrName);
                        result.put(attrName, attrValue);
                    }
                }
            }
            LOG.debug("D2Method::startEx after apply time {} result {}", stopWatch, result);
        } finally {
            if (col != null) {
                col.close();
            }
        }

        return result;
    }

    /**
     * Turns the parallel apply lists into typed map entries; an empty or null name list does
     * nothing, and the asserts only run with assertions enabled.
     */
    private static void convertApplyArguments(Map<String, Object> args, IDfList names, IDfList dataTypes, IDfList values) throws DfException {
        if ((names == null) || (names.getCount() == 0)) {
            return;
        }

        assert ((dataTypes != null) && (dataTypes.getCount() == names.getCount()));
        assert ((values != null) && (values.getCount() == names.getCount()));

        int limit = names.getCount();
        for (int i = 0; i < limit; i++) {
            String name = names.getString(i);
            String value = values.getString(i);
            String dataType = dataTypes.getString(i);

            if (dataType.equalsIgnoreCase("S")) {
                // String values are unquoted first, so a quoted command line arrives as its plain
                // text.
                value = DfUtil.fromQuotedString(value);
                args.put(name, DataConverter.convertToString(value));
            } else if (dataType.equalsIgnoreCase("I")) {
                args.put(name, DataConverter.convertToInt(value));
            } else if (dataType.equalsIgnoreCase("B")) {
                args.put(name, DataConverter.convertToBoolean(value));
            } else if (dataType.equalsIgnoreCase("D")) {
                args.put(name, DataConverter.convertToDouble(value));
            } else if (dataType.equalsIgnoreCase("T")) {
                args.put(name, DataConverter.convertToTime(value));
            } else {
                // Only S, I, B, D and T (any case) are accepted; any other code aborts the
                // conversion with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid data type for apply argument: " + dataType);
            }
        }
    }


    /**
     * Returns an implementing instance only when local execution is chosen and the dm_method's
     * verb names this class; every failure is logged at debug level and yields null, so the caller
     * applies DO_METHOD instead.
     */
    private static ID2Method getLocalMethod(IDfSession session, String className, boolean runLocally) {

        ID2Method method = null;
        try {
            D2MethodInfoCache.MethodInfo methodInfo = D2MethodInfoCache.getCacheValues(session, className);
            if (methodInfo != null) {

                // The rule name is built only for the debug line below.
                String executionRule = "useDefault";
                if (methodInfo.getExecutionRules() == D2MethodInfoCache.MethodInfo.ExecutionRules.executeRemotely)
                    executionRule = "executeRemotely";
                if (methodInfo.getExecutionRules() == D2MethodInfoCache.MethodInfo.ExecutionRules.executeLocally)
                    executionRule = "executeLocally";
                LOG.debug("D2Method::getLocalMethod {} method found Execution Rule is {}", className, executionRule);

                boolean executeLocally = false;
                // executeRemotely always wins; executeLocally always runs in-process; any other
                // rule runs in-process only when the caller passed the runLocally hint.
                if (methodInfo.getExecutionRules() != D2MethodInfoCache.MethodInfo.ExecutionRules.executeRemotely) {
                    if (methodInfo.getExecutionRules() == D2MethodInfoCache.MethodInfo.ExecutionRules.executeLocally) {
                        executeLocally = true;
                    }  else if (runLocally) {
                        executeLocally = true;
                    }
                }

                if (executeLocally) {
                    String methodVerb = methodInfo.getVerb();
                    // The verb is split on single spaces and the third token is the class to
                    // create, e.g. "<this class> -class_name com.x.MyMethod" gives
                    // "com.x.MyMethod"; a verb with fewer than three tokens throws
                    // ArrayIndexOutOfBoundsException, caught below as a RuntimeException.
                    String[] verbargs = methodVerb.split(" ");
                    if (verbargs[0].equalsIgnoreCase(D2Method.class.getName())) {
                        Class<?> clazz = Class.forName(verbargs[2]);
                        method = (ID2Method) clazz.newInstance();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            LOG.debug("D2Method::getLocalMethod cannot find class for: {}", className);
        } catch (InstantiationException e) {
            LOG.debug("D2Method::getLocalMethod cannot find class for: {}", className);
        } catch (IllegalAccessException e) {
            LOG.debug("D2Method::getLocalMethod cannot find class for: {}", className);
        } catch (DfException | RuntimeException e) {
            LOG.debug("D2Method::getLocalMethod cannot find class for: {}", className);
        }
        return method;
    }

    /**
     * Runs one method under the admin session: resolves the optional job, sets trace level and
     * transaction, calls execute or execute2, records any failure on the return object, then
     * rethrows it after cleanup.
     */
    private static D2methodBean callExecute(ID2Method method, IDfSession adminSession, IDfSession session, boolean onJMS,
                                            Locale locale, ArgumentParser argumentParser) throws Throwable {

        StopWatch stopWatch = new StopWatch(true);

        LOG.debug("D2Method::callExecute Start {} ", stopWatch);

        D2methodBean beanResult = null;
        IDfSessionManager sessionManager = null;
        Throwable error =  null;

        try {
            IDfId jobId = argumentParser.getIdArgument(ARG_JOBID, DfId.DF_NULLID);
            sessionManager = adminSession.getSessionManager();
            IDfSysObject job = jobId.isNull() ? null : (IDfSysObject) adminSession.getObject(jobId);
            // A job's own trace level wins; without a job, -method_trace_level is used with a
            // default of 10.
            int traceLevel = job == null ? argumentParser.getIntArgument(ARG_TRACE, 10) :
                DfJobEx.getMethodTraceLevel(job);

            if (onJMS) {
                C6Logger.setJMSLevel(traceLevel);
            }

            boolean isTransaction = false;
            String strTransaction = argumentParser.getStringArgument(ARG_TRANSACTION, null);
            // An explicit -transaction value decides; without it, only job runs get a transaction,
            // e.g. a -job_id with no -transaction begins one.
            if (strTransaction == null) {
                isTransaction = !jobId.isNull();
            } else {
                isTransaction = Boolean.parseBoolean(strTransaction);
            }
            if (isTransaction && !sessionManager.isTransactionActive()) {
                sessionManager.beginTransaction();
            }

            // The parser is given the admin session and job so the method can resolve arguments
            // against them.
            argumentParser.setSession(adminSession);
            argumentParser.setJob(job);

            LOG.debug("D2Method::callExecute Before execute {} ", stopWatch);
            // execute2 is used only when the method implements ID2Method2 and a user session
            // exists; main always passes a null user session, so JMS runs use execute.
            if ((method instanceof ID2Method2) && (session != null)) {
                beanResult = ((ID2Method2) method).execute2(adminSession, session, job, locale, argumentParser);
            } else {
                beanResult = method.execute(adminSession, job, locale, argumentParser);
            }
            LOG.debug("D2Method::callExecute After execute {} ", stopWatch);

        } catch (Throwable e) {
            // Aborting first means the error saved next by setMethodError is written outside the
            // rolled-back transaction and so persists.
            if (sessionManager != null && sessionManager.isTransactionActive()) {
                sessionManager.abortTransaction();
            }
            error = e;
            LOG.error("{}", e);
            setMethodError(adminSession, argumentParser, e);
        } finally {
            // On success commits whatever transaction is active on the admin session manager,
            // including one opened by main before this call.
            if (sessionManager != null && sessionManager.isTransactionActive()) {
                sessionManager.commitTransaction();
            }
            // Clears the thread-local state, including the application name main may have set.
            D2fsThreadLocal.clear(false);
        }

        LOG.debug("D2Method::callExecute End {} ", stopWatch);
        if (error != null)
            throw error;

        return beanResult;
    }

    /**
     * Runs the method in-process and builds a map with the same keys a DO_METHOD row carries, so
     * start treats local and remote results alike; exceptions propagate to startEx.
     */
    private static Map<String, String> executeLocally(ID2Method method, IDfSession adminSess, IDfSession session,
                                                      Locale locale, ArgumentParser argumentParser) throws Throwable {

        StopWatch stopWatch = new StopWatch(true);
        LOG.debug("D2Method::executeLocally method: {}", method.getClass().getSimpleName());

        Map<String, String> result = new HashMap<String, String>();

        // Without an admin session the user session serves as both, so the method then runs with
        // the caller's rights.
        IDfSession adminSession = adminSess;
        if (adminSession == null) {
            adminSession = session;
        }

        D2methodBean beanResult = callExecute(method, adminSession, session, false, locale, argumentParser);

        result.put("result", "0");
        result.put("timed_out", "F");
        result.put("launch_failed", "F");

        String message = "";
        String code = "";
        if (beanResult != null) {
            // Writes the code and message to the return object before they are normalized below,
            // so a null code or message reaches setString unchanged.
            setMethodReturn(adminSession, argumentParser, beanResult.getCode(), beanResult.getMessage());
            code = beanResult.getCode() ;
            message = beanResult.getMessage();
        }

        if (code == null) {
            code = "";
        }
        result.put("method_return_val", code);

        // A null or empty message is reported as "No Error" in all three message keys.
        if (message == null || message.isEmpty()) {
            message = "No Error";
        }
        result.put("os_system_error", message);
        result.put("error_message", message);
        result.put("code", code);
        result.put("message", message);

        LOG.debug("D2Method::executeLocally method: {} complete: {}", method.getClass().getSimpleName(), stopWatch);
        return result;
    }

    /**
     * Produces e.g. "-docbase_name repo1 -user_name owner", using the docbase scope and the
     * repository's install owner rather than the caller.
     */
    public static String getStandardArguments(IDfSession session) throws DfException {

        StringBuffer result = new StringBuffer(128);

        result.append(ARG_DOCBASE);
        result.append(' ');
        result.append(session.getDocbaseScope());

        result.append(' ');
        result.append(ARG_USERNAME);
        result.append(' ');
        result.append(DfSessionUtil.getInstallOwnerName(session));

        return result.toString();
    }

    /**
     * Looks up the caller user from the ARG_CALLER_LOGIN and ARG_CALLER_DOMAIN
     * arguments, first by OS name and then by user login name.
     *
     * If no caller login is given return NULL.
     */
    public static IDfUser getCallerUser(IDfSession session, ArgumentParser argumentParser)
        throws DfException {

        String sCallerLogin = argumentParser.getStringArgument( ARG_CALLER_LOGIN, "");
        String sCallerDomain = argumentParser.getStringArgument( ARG_CALLER_DOMAIN, "");

        if (sCallerLogin.length() == 0)
            return null;

        IDfUser user = null;

        // The first lookup uses the OS name with the caller domain; the fallback matches
        // user_login_name only, with quotes escaped, ignoring the domain, and returns null if
        // neither finds a user.
        user = session.getUserByOSName(sCallerLogin, sCallerDomain);
        if (user == null) {
            user = (IDfUser) session.getObjectByQualification("dm_user where user_login_name='"+ StringUtil.escapeQuote(sCallerLogin) + "'");
        }
        return user;
    }

    /**
     * returnId is object id of c6_method_return object specifying status and
     * other dynamic parameters of the result
     */
    private static void setMethodReturn(IDfSession session, ArgumentParser argumentParser,
                                        String code, String message) {

        // Without a return id there is nowhere to report, so nothing is written; a DfException is
        // only logged, so the method's result still returns normally.
        IDfId returnId = argumentParser.getIdArgument(ARG_RETURN_ID, DfId.DF_NULLID);
        if (!returnId.isNull()) {
            try {
                IDfPersistentObject returnObject = session.getObject(returnId);
                returnObject.setString("code", code);
                returnObject.setString("message", message);
                returnObject.save();
            } catch (DfException e) {
                LOG.error("{}", e);
            }
        }
    }

    /**
     * Stores the failure text in the return object's error attribute, which start raises as a
     * DfException after reading it back.
     */
    private static void setMethodError(IDfSession session, ArgumentParser argumentParser, Throwable error) {
        IDfId returnId = argumentParser.getIdArgument(ARG_RETURN_ID, DfId.DF_NULLID);
        if (!returnId.isNull()) {
            try {
                IDfPersistentObject returnObject = session.getObject(returnId);

                String errorMessage = error.getMessage();
                // Any message mentioning dm_ticket, in any case, is replaced by a fixed text so
                // ticket data is not stored in the error attribute passed back to the caller.
                if (errorMessage != null && errorMessage.trim().toLowerCase().indexOf("dm_ticket") >= 0) {
                    errorMessage = "Error message not available. Please consult your administrator.";
                }

                returnObject.setString("error", errorMessage);
                returnObject.save();
            } catch (DfException e) {
                LOG.error("{}", e);
            }
        }

    }

    /**
     *
     * Launch implementation of the class declared by argument value
     * ARG_CLASSNAME. Class must have a no argument constructor.
     *
     * @return int  - return code
     */
    public static int main(ArgumentParser argumentParser) throws Throwable {

        // The application name is kept in a thread local for the run and cleared in the finally
        // block.
        String sApplication = argumentParser.getStringArgument( ARG_APPLICATION, "");
        if (!StringUtils.isNullOrEmpty(sApplication)) {
            D2fsThreadLocal.setApplicationName(sApplication);
        }

        int result = RETURN_SUCCESS;
        String className = argumentParser.getStringArgument(ARG_CLASSNAME);

        LOG.info("D2Method Main method {} arguments: {} ", className, argumentParser.toString());

        Throwable error =  null;

        StopWatch stopWatch = new StopWatch(true);

        String docbase = argumentParser.getStringArgument(ARG_DOCBASE);
        // Without -user_name the JVM's user.name property is used; password and domain default to
        // null.
        String username = argumentParser.getStringArgument(ARG_USERNAME, System.getProperty("user.name"));
        String password = argumentParser.getStringArgument(ARG_PASSWORD, null);
        String domain = argumentParser.getStringArgument(ARG_DOMAIN, null);
        IDfId jobId = argumentParser.getIdArgument(ARG_JOBID, DfId.DF_NULLID);

        D2JmsProperties jmsProperties = D2JmsProperties.getInstance();

        boolean isTransaction = false;
        String strTransaction = argumentParser.getStringArgument(ARG_TRANSACTION, null);
        // Same transaction rule as callExecute: an explicit -transaction decides, otherwise only
        // job runs get one.
        if (strTransaction == null) {
            isTransaction = !jobId.isNull();
        } else {
            isTransaction = Boolean.parseBoolean(strTransaction);
        }

        IDfClient client = DfClient.getLocalClient();
        // Each run gets a new session manager from the local client, so no sessions are shared
        // between runs.
        IDfSessionManager sessionManager = client.newSessionManager();
        IDfSession session = null;

        try {
            IDfLoginInfo loginInfo = new DfLoginInfo();
            loginInfo.setUser(username);
            loginInfo.setPassword(password);
            loginInfo.setDomain(domain);

            sessionManager.setIdentity(docbase, loginInfo);

            String strLocale = argumentParser.getStringArgument(ARG_LOCALE, Locale.getDefault().toString());
            Locale locale  = LocaleUtil.getLocale(strLocale);

            sessionManager.setLocale(locale.getLanguage());

            // The transaction is begun on the manager before the session is taken, and callExecute
            // commits or aborts it.
            if (isTransaction && !sessionManager.isTransactionActive()) {
                sessionManager.beginTransaction();
            }

            session = sessionManager.getSession(docbase);
            D2Session.initTBO(session);

            LOG.info("==== START ======================================================================");
            LOG.info("{}", new D2ApiVersion());
            LOG.info("DFC version : {}", DfUtilEx.getDFCVersion());
            LOG.info("file.encoding : {}", System.getProperty("file.encoding", null));
            LOG.info("Arguments : {}", argumentParser);

            Class<?> methodClass = Class.forName(className);
            // A class that is not allowed is only logged as a warning; main still returns
            // RETURN_SUCCESS.
            if( jmsProperties.isMethodAllowed(methodClass) ) {
                ID2Method method = (ID2Method) methodClass.newInstance();

                // The new session is passed as the admin session with no user session, and onJMS
                // is true so the JMS trace level is applied.
                D2methodBean bean = callExecute(method, session, null, true, locale, argumentParser);
                if (bean != null) {
                    setMethodReturn(session, argumentParser, bean.getCode(), bean.getMessage());
                }

            } else {
                LOG.warn( "{} is not allowed !", className );
            }
        } catch (Throwable e) {
            error = e;
            LOG.error("Exception in Main Method " + e.getMessage());
        } finally {
            // Releases and flushes only when a session was obtained, so a login failure leaves
            // nothing to release.
            if (sessionManager != null) {
                if (session != null) {
                    sessionManager.release(session);
                    sessionManager.flushSessions();
                }
            }
            D2fsThreadLocal.clear(false);
        }

        LOG.info("D2Method Main END method {} time ({}) ================================================", className, stopWatch);
        // Errors are rethrown only after the session is released and the thread local cleared.
        if (error != null)
            throw error;

        return result;
    }

    /**
     * Method-server entry point: routes logging to the given writer for the run and wraps any
     * non-Exception Throwable in an Exception that keeps only its message.
     */
    public int execute(Map args, PrintWriter printWriter) throws Exception {

        ArgumentParser argumentParser = new ArgumentParser(args);
        try {

            String className = argumentParser.getStringArgument(ARG_CLASSNAME);
            C6Logger.activateJMSLog(printWriter, className);

            return main(argumentParser);
        } catch (Throwable e) {
            LOG.error("{}", e);
            if (e instanceof Exception)
                throw (Exception) e;

            throw new Exception(e.getMessage());
        } finally {
            C6Logger.deactivateJMSLog();
        }
    }

    /**
     * Command-line entry point; the return code of main is discarded.
     */
    public static void main(String[] args) throws Throwable {
        ArgumentParser argumentParser = new ArgumentParser(args);
        main(argumentParser);
    }

    /**
     * Starts local method programmatically.
     *
     * @param session
     *            session
     * @param parameters
     *            map of parameters=values
     */
    @SuppressWarnings("unchecked")
    public static Map main(IDfSession session, Class methodClass, Object parameters) throws Exception {

        // A Map is copied, a bare IDfId is stored under -id, and null or any other value gives no
        // extra arguments.
        Map<String, Object> mapArguments;
        if (parameters != null) {
            if (parameters instanceof Map) {
                mapArguments = new HashMap<String, Object>((Map) parameters);
            } else {
                mapArguments = new HashMap<String, Object>();
                if (parameters instanceof IDfId) {
                    IDfId id = (IDfId) parameters;
                    mapArguments.put(ARG_ID, id);
                }
            }
        } else {
            mapArguments = new HashMap<String, Object>();
        }

        // Fifty slots hold the eight fixed entries plus at most 21 map entries; a 22nd entry
        // throws ArrayIndexOutOfBoundsException before the try below.
        String[] arguments = new String[50];

        int i = 0;
        arguments[i++] = ARG_CLASSNAME;
        arguments[i++] = methodClass.getName();

        arguments[i++] = ARG_DOCBASE;
        arguments[i++] = session.getDocbaseName();

        arguments[i++] = ARG_USERNAME;
        arguments[i++] = session.getLoginUserName();

        arguments[i++] = ARG_PASSWORD;
        // The current session's login ticket serves as the password, so main connects as the same
        // user.
        arguments[i++] = session.getLoginTicket();

        Iterator iterator = mapArguments.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry e = (Map.Entry) iterator.next();
            String key = e.getKey().toString();
            Object value = e.getValue();
            arguments[i++] = key;
            // Every value must be non-null, since toString is called on it directly.
            arguments[i++] = value.toString();
        }

        try {
            ArgumentParser argumentParser = new ArgumentParser(arguments);
            argumentParser.setSession(session);

            String sApplication = argumentParser.getStringArgument( ARG_APPLICATION, "");
            if (!StringUtils.isNullOrEmpty(sApplication)) {
                D2fsThreadLocal.setApplicationName(sApplication);
            }

            // main opens its own session from these arguments and its return code is discarded.
            main(argumentParser);
        } catch (Throwable e) {
            LOG.error("{}", e);
            // Any failure, including one thrown by the method, is wrapped in a DfException.
            throw new DfException(e);
        }

        // Always returns an empty map; results are visible only through the method's own side
        // effects or the return object.
        return new HashMap<String, Object>();
    }
}
