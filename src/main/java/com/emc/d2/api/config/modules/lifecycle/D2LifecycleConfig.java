/*
 * Reads a lifecycle configuration kept as XML content on a repository object and carries out what
 * it describes. The root's children are states, and each state may hold next_states,
 * entry_conditions and actions elements. The static lookups find configs by name or for a given
 * object, load the XML through the shared cache, and pick a label language from the session
 * locale. The test methods walk transition and entry conditions, and they reach into
 * virtual-document children, related objects and other versions through D2LifecycleManager.
 * executeActions passes a state change to a server method, and applyActions runs a state's action
 * elements in order, passing any new object ID from one action to the next and auditing the start,
 * success or failure.
 */
package com.emc.d2.api.config.modules.lifecycle;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfVersionPolicy;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditDump;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.dctm.utils.IDfAdminSysObject;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.D2TestCondition;
import com.emc.d2.api.config.modules.ID2ConditionReturn;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.mailing.D2MailingConfig;
import com.emc.d2.api.config.modules.mailing.ID2MailingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.pdfrender.D2PdfRenderConfig;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.distributions.D2cDistributionTracker;
import com.emc.d2.api.distributions.ID2cDistributionTracker;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.methods.D2DeleteObjectMethod;
import com.emc.d2.api.methods.D2LifecycleChangeStateMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2MethodInfoCache;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.queries.D2DqlManager;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.utils.D2VDUtil;
import com.emc.d2.api.utils.StringUtils;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Every state, transition and action query below reads the same cached root node from
 * getXmlContent. Edits made on nodes returned by getState therefore act on that shared in-memory
 * tree until it is read again with forceRead.
 */
public class D2LifecycleConfig extends D2ModuleDocConfig implements ID2LifecycleConfig {
    private static final Logger LOG = C6Logger.getAPILogger(D2LifecycleConfig.class.getName());
    /**
     * Suffix that selects localized attributes such as label_xx and confirmation_xx on next-state
     * nodes. It stays "en" until setLanguageCodeLabel is called, which each factory method below
     * does after loading.
     */
    private String m_languageCode = "en";
    /**
     * Root node of the parsed configuration, or null until a load succeeds. Non-forced reads reuse
     * it, so in-memory edits from addAction or insertAction survive until a forced reread replaces
     * it.
     */
    private XmlNode m_xmlContent = null;

    /**
     * Upper bound on attempts in the save retry loops. With 5, an object whose save hits a version
     * mismatch on all five tries is left unsaved, and the mismatch branch itself records no error
     * in the returned result.
     */
    public static final int MISMATCH_RETRY_MAX = 5;

    /**
     * Separator used to split the string produced by resolving a $repeatingvalue( expression in
     * doSetRepeatingAttribute into separate repeating values.
     */
    public static final String COMMA = ",";

    /**
     * Creates a repository object of type d2_lifecycle_config with the given name through the
     * parent factory and casts it to the lifecycle interface. The XML content is not set here; use
     * setXmlContent before relying on any state query.
     */
    public static ID2LifecycleConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2LifecycleConfig) D2ModuleDocConfig.newObject(session, "d2_lifecycle_config", objectName);
    }

    /**
     * Looks the config up by name, forces a fresh XML read and then chooses the label language.
     * The language is the session locale's language if the repository supports it, otherwise "en"
     * if supported, otherwise the first supported locale. Example: session "de" with supported
     * [fr, en] gives "en", and with [fr, it] it gives "fr". XML errors are only logged, so the
     * caller can receive a config with no loaded content.
     */
    public static ID2LifecycleConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        StopWatch stopWatch = new StopWatch(true);
        LOG.debug("D2LifecycleConfig::getInstanceByName start time {}", stopWatch);
        ID2LifecycleConfig result = (ID2LifecycleConfig) DfSessionUtil.getObjectByName(session, "d2_lifecycle_config", objectName);
        try {
            // Forcing the read skips any root already held in this object, so the caller sees the
            // cached document as it stands now. A failure leaves m_xmlContent as it was, and the
            // state getters treat a null root as zero states.
            result.getXmlContent(true);
        } catch (DfException e) {
            LOG.error("{}", e);
        } catch (SAXException e) {
            LOG.error("{}", e);
        }
        String sCodeLang;
        try {
            // The chosen code must be one of the repository's supported locales, because label_xx
            // and confirmation_xx attributes are looked up with exactly this suffix.
            sCodeLang = DfSessionUtil.getLocale(session).getLanguage();
            List<String> locales = DfSessionUtil.getStringLocales(session);
            if (!locales.contains(sCodeLang)) {
                if (locales.contains("en")) {
                    sCodeLang = "en";
                } else {
                    // we take the first supported locale
                    sCodeLang = locales.get(0);
                }
            }
        } catch (DfException e1) {
            // If the session locale or the supported locales cannot be read, the code falls back
            // to English labels rather than failing the lookup.
            sCodeLang = "en";
        }
        result.setLanguageCodeLabel(sCodeLang);
        LOG.debug("D2LifecycleConfig::getInstanceByName end time {}", stopWatch);
        return result;
    }

    /**
     * Repository folder where lifecycle configs are placed by default. It overrides the parent
     * module's default location.
     */
    public String getDefaultPath() {
        return "/System/D2/Lifecycles";
    }

    /**
     * Picks the single config that matches the object using the parent's findValidConfigName, then
     * loads its XML and sets the language as getInstanceByName does. Unlike getInstanceByName, it
     * returns null when no name matches, when the named object is missing, or when the XML cannot
     * be read.
     */
    public static ID2LifecycleConfig getInstanceForObject(IDfSysObject sysObject) throws DfException, C6ObjectNotFoundByNameException {
        String configName = findValidConfigName(sysObject, "d2_lifecycle_config");
        if (configName == null) {
            return null;
        }
        ID2LifecycleConfig d2lc = (ID2LifecycleConfig) DfSessionUtil.getObjectByName(sysObject.getSession(),
                "d2_lifecycle_config", configName);
        if (d2lc == null)
            return null;

        // Loading eagerly here means a broken XML surfaces as a null return at lookup time instead
        // of as empty state lists later.
        try {
            // LOAD XML VALUES:
            d2lc.getXmlContent(true);
        } catch (DfException e) {
            LOG.error("{}", e);
            return null;
        } catch (SAXException e) {
            LOG.error("{}", e);
            return null;
        }
        String sCodeLang;
        try {
            // The same language choice as in getInstanceByName, applied to the object's session.
            sCodeLang = DfSessionUtil.getLocale(sysObject.getSession()).getLanguage();
            List<String> locales = DfSessionUtil.getStringLocales(sysObject.getSession());
            if (!locales.contains(sCodeLang)) {
                if (locales.contains("en")) {
                    sCodeLang = "en";
                } else {
                    // we take the first supported locale
                    sCodeLang = locales.get(0);
                }
            }
        } catch (DfException e1) {
            sCodeLang = "en";
        }
        // Without this call the label getters would keep the default "en" suffix.
        d2lc.setLanguageCodeLabel(sCodeLang);

        return d2lc;
    }

    /**
     * A null name list makes the overload compute the matching config names from the object
     * itself.
     */
    public static List<ID2LifecycleConfig> getInstancesForObject(IDfPersistentObject persistentObject)
            throws DfException {
        return getInstancesForObject(persistentObject, null);
    }

    /**
     * Builds one config per name, in list order. A null lstNames means the names come from
     * findValidConfigNames; an empty list gives an empty result. Names that resolve to null are
     * skipped. A DfException or SAXException on any config makes the whole method return null
     * instead of a partial list.
     */
    public static List<ID2LifecycleConfig> getInstancesForObject(IDfPersistentObject persistentObject, List<String> lstNames)
            throws DfException {
        StopWatch stopWatch = new StopWatch(true);
        LOG.debug("D2LifecycleConfig::getInstancesForObject start time {}", stopWatch);
        List<ID2LifecycleConfig> result = new ArrayList<ID2LifecycleConfig>();
        IDfSession session = persistentObject.getSession();
        List<String> listNames = lstNames;
        if (listNames == null) {
            listNames = findValidConfigNames(persistentObject, "d2_lifecycle_config");
        }
        LOG.debug("D2LifecycleConfig::getInstancesForObject after findValidConfigNames time {}", stopWatch);
        for (String configName : listNames) {
            ID2LifecycleConfig lifecycleConfig = getInstanceByName(session, configName);
            LOG.debug("D2LifecycleConfig::getInstancesForObject after getInstanceByName time {}", stopWatch);
            if (lifecycleConfig == null) {
                continue;
            }
            try {
                //LOAD XML VALUES:
                lifecycleConfig.getXmlContent();
            } catch (DfException e) {
                LOG.error("{}", e);
                // Returning null here discards configs already added to result, so callers must
                // treat null differently from an empty list.
                return null;
            } catch (SAXException e) {
                LOG.error("{}", e);
                return null;
            }
            String sCodeLang;
            try {
                // The language is recomputed per config even though getInstanceByName has already
                // set it. The outcome is the same unless the session locale changes in between.
                sCodeLang = DfSessionUtil.getLocale(session).getLanguage();
                List<String> locales = DfSessionUtil.getStringLocales(session);
                if (!locales.contains(sCodeLang)) {
                    if (locales.contains("en")) {
                        sCodeLang = "en";
                    } else {
                        // we take the first supported locale
                        sCodeLang = locales.get(0);
                    }
                }
            } catch (DfException e1) {
                sCodeLang = "en";
            }
            lifecycleConfig.setLanguageCodeLabel(sCodeLang);
            result.add(lifecycleConfig);
        }
        return result;
    }

    /**
     * Non-forced read: returns the cached root if present and only goes to the XML cache when
     * nothing is held yet.
     */
    public XmlNode getXmlContent() throws DfException, SAXException {
        return getXmlContent(false);
    }

    /**
     * Reads only when forced or when nothing is cached, and then asks the shared D2 XML cache for
     * this object's document. If the cache returns null or throws IOException, m_xmlContent keeps
     * its previous value. A forced read can therefore still return an older root, or null on a
     * first load.
     */
    public XmlNode getXmlContent(boolean forceRead) throws DfException, SAXException {
        if (forceRead || m_xmlContent == null) {
            try {
                XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache()
                        .getXmlDocument(this);
                if (xmlDocument != null) {
                    m_xmlContent = xmlDocument.getRootXmlNode();
                }
            } catch (IOException e) {
                // IOException is only logged, so callers cannot tell a read failure from a config
                // that has no content.
                LOG.error("{}", e);
            }
        }
        return m_xmlContent;
    }

    /**
     * Prefixes an XML declaration, parses the string and stores the serialized document as this
     * object's xml content. Malformed input throws SAXException before any content is replaced.
     * m_xmlContent is not touched here, so a non-forced getXmlContent still returns the root
     * cached earlier.
     */
    public void setXmlContent(String xmlContent) throws DfException, SAXException {
        XmlDocument xmlDocument = XmlUtil
                .loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
        setContentType("xml");
        setContent(xmlDocument.getOutputStream(true));
    }

    /**
     * Scans the root's children in document order and returns the first whose name attribute
     * matches sStatus, ignoring case. With duplicate names the earlier state wins. It returns null
     * when the content cannot be loaded, has no children, or has no match; load exceptions are
     * logged and treated as no content.
     */
    public XmlNode getState(String sStatus) {
        XmlNode xmlContent = null;
        try {
            xmlContent = getXmlContent();
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        if (xmlContent != null && xmlContent.hasChildNodes()) {
            List<XmlNode> list = xmlContent.getChildNodes();
            for (int i = 0; i < list.size(); i++) {
                XmlNode xmlState = list.get(i);
                if (xmlState.getStringAttribute("name").equalsIgnoreCase(sStatus)) {
                    return xmlState;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reads the attribute named by getStateAttribute, which defaults to a_status. Example: a
     * config with state_attribute="doc_state" reads doc_state, and an object type without that
     * attribute yields "".
     */
    public String getObjectState(IDfPersistentObject perObj) {
        String result = "";
        String attributeName = getStateAttribute();
        try {
            if (DfTypeUtil.hasAttr(perObj, attributeName)) {
                result = perObj.getString(attributeName);
            }
        } catch (DfException e) {
        }
        // The empty default covers both a missing attribute and a swallowed DfException, so
        // callers cannot tell those cases from an object whose state is actually empty.
        return result;
    }

    /**
     * Positional access to the root's children. An index at or past the end returns null instead
     * of throwing, so loops may use getStateCount as their bound.
     */
    public XmlNode getState(int iNb) {
        XmlNode xmlContent = null;
        try {
            xmlContent = getXmlContent();
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        if (xmlContent != null && xmlContent.hasChildNodes()) {
            List<XmlNode> list = xmlContent.getChildNodes();
            if (iNb >= list.size()) {
                return null;
            }
            return list.get(iNb);
        } else {
            return null;
        }
    }

    /**
     * Counts every child of the root as a state. It returns 0 when the XML cannot be loaded or is
     * empty, which makes all index-based loops below run zero times.
     */
    public int getStateCount() {
        XmlNode xmlContent = null;
        try {
            xmlContent = getXmlContent();
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        if (xmlContent != null && xmlContent.hasChildNodes()) {
            return xmlContent.getChildNodes().size();
        } else {
            return 0;
        }
    }

    public boolean validate() {
        return false;
    }

    /**
     * Collects the name attribute of each state in document order. getStateCount and getState(i)
     * both read the same cached root, so each index below the count resolves to a node.
     */
    public List<String> getStateNames() {
        List<String> list = new ArrayList<String>();
        int iNbState = getStateCount();
        for (int i = 0; i < iNbState; i++) {
            list.add(getState(i).getStringAttribute("name"));
        }
        return list;
    }

    /**
     * Exact, case-sensitive membership test on the names. getState(String) ignores case, so with a
     * state "Draft", hasState("draft") is false while getState("draft") finds the node.
     */
    public boolean hasState(String name) {
        return getStateNames().contains(name);
    }

    /**
     * Keeps the states whose entry attribute is "true" (any case), preserving document order, so
     * getStartStateName can take the first one.
     */
    public List<String> getEntryStateNames() {
        List<String> entryNames = new ArrayList<String>();
        List<String> stateNames = getStateNames();
        for (int i = 0; i < stateNames.size(); i++) {
            String sName = stateNames.get(i);
            if (isEntry(sName)) {
                entryNames.add(sName);
            }
        }
        return entryNames;
    }

    /**
     * Passes at once when the object is already in sState, compared ignoring case. An unknown
     * sState fails without a message. Otherwise each entry condition runs in XML order and every
     * failure's errors are collected, so the caller sees all unmet conditions rather than only the
     * first.
     */
    public ID2LifecycleReturn testEntryConditions(IDfSysObject sysObject, String sState, String sTypeTransition) {
        ID2LifecycleReturn verifReturn = new D2LifecycleReturn("");
        if (sysObject != null && sState != null && sState.equalsIgnoreCase(getObjectState(sysObject))) {
            verifReturn.setSuccess(true);
            return verifReturn;
        }
        // getEntryConditions dereferences getState(sState) directly, so the unknown-state check
        // must come before it.
        if (getState(sState) == null) {
            verifReturn.setSuccess(false);
            return verifReturn;
        }
        // Conditions are evaluated against the current local sysObject, which can be replaced
        // between iterations as described below.
        List<Condition> entryConditions = getEntryConditions(sState);
        for (int i = 0; i < entryConditions.size(); i++) {
            Condition cond = entryConditions.get(i);
            ID2LifecycleReturn testCondReturn = testCondition(sysObject, sTypeTransition, cond);
            if (testCondReturn != null) {
                try {
                    if (testCondReturn.isFailed()) {
                        verifReturn.addErrors(testCondReturn.getAllErrors());
                    } else if (testCondReturn.isNewID()) {
                        LOG.debug("We have detected a new id change after a condition test success");

                        // A callmethod condition with fetchCurrent can report that the chronicle's
                        // current version has a different ID. Re-reading by that ID makes later
                        // conditions test the new version. Only the local variable changes; the
                        // caller's reference does not.
                        sysObject = (DfSysObject) sysObject.getSession()
                                .getObject(new DfId(testCondReturn.getNewID()));
                    } else {
                        // Check whether a newer version of the object is available in the docbase
                        // and re-fetch the object if so 

                        fetchObjectIfRequired(sysObject);
                    }

                } catch (DfException e) {
                    // A failed re-fetch is only logged, and the remaining conditions keep running
                    // against the object as it was.
                    LOG.error("We were unable to fetch the object: {}", e);
                }
            }
        }
        return verifReturn;
    }

    /**
     * Fetch the specified object from the repository, but only if its cached copy is out-of-date (i.e.
     * an updated version of the object exists in the repository).
     * @param object the object to fetch.
     * @throws DfException if the object does not exist any more, or if an error occurs accessing the
     * repository.
     */
    private static void fetchObjectIfRequired(IDfPersistentObject object) throws DfException {
        if (object != null) {
            // The repository's i_vstamp is compared with the cached one. Example: cached 3 and
            // repository 4 triggers a fetch; repository 3 keeps the cached copy; no row at all
            // yields -1 and an exception.
            int cachedVStamp = object.getVStamp();
            // The (all) qualifier makes non-current versions visible too, so any version's ID
            // resolves to its own row.
            String query = "select i_vstamp from dm_sysobject(all) where r_object_id = '" + object
                    .getObjectId()
                    .getId() + "'";
            // The default of -1 marks both "no row" and "non-numeric value", because real vstamps
            // are not negative.
            int currentVStamp = getQueryResultAsInteger(query, -1, object.getSession());
            if (currentVStamp < 0) {
                throw new DfException(
                        "Invalid object ID: " + object.getObjectId()
                                .getId()
                                + ": the specified object does not exist or is no longer accessible.");
            } else if (currentVStamp > cachedVStamp) {
                LOG.debug("Re-fetching {} \"{}\" (ID={}) - cached object is out-of-date",
                        new String[]{object.getString("r_object_type"), object.getString("object_name"),
                                     object.getObjectId().getId()});
                // Reloading brings in changes saved by an earlier condition's server method, so
                // the next condition reads fresh attribute values.
                object.fetch(null);
            } else {
                LOG.debug("Cached {} \"{}\" (ID={}) is up-to-date",
                        new String[]{object.getString("r_object_type"), object.getString("object_name"),
                                     object.getObjectId().getId()});
            }
        } else {
            throw new DfException("Invalid object: null");
        }
    }

    /**
     * Runs the query through execQuery and parses the first value as a double before truncating
     * it, so "4.0" and "4" both give 4. A null, empty or unparseable value returns defaultValue,
     * and an unparseable one also logs a warning.
     */
    private static int getQueryResultAsInteger(String dql, int defaultValue, IDfSession session)
            throws DfException {
        String result = execQuery(dql, session);
        if (result != null && result.length() > 0) {
            try {
                double val = Double.parseDouble(result);
                return (int) val;
            } catch (NumberFormatException nfe) {
                LOG.warn("Invalid numeric value \"{}\" returned by query: {}", result, dql);
            }
        }

        return defaultValue;
    }

    /**
     * Returns the first column of the first row as a string, taking the column name from the
     * _names attribute of that row, or null when the query returns no rows. The collection is
     * closed in finally even when reading throws.
     */
    private static String execQuery(String dql, IDfSession session) throws DfException {
        LOG.debug("execQuery: Running query: {}", dql);
        DfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection coll = null;
        String result = null;
        try {
            coll = query.execute(session, IDfQuery.DF_QUERY);
            if (coll.next()) {
                String resultColumn = coll.getRepeatingString("_names", 0);
                result = coll.getString(resultColumn);
            }
            LOG.debug("execQuery: Query: {} returned: {}", dql, result);
            return result;
        } finally {
            if (coll != null) {
                coll.close();
            }
        }
    }

    /**
     * Combines two checks into one result: the transition from the object's stored state (read
     * through getObjectState) to sToState, and the entry conditions of sToState. Both checks run
     * even if the first fails, so the errors of both are merged in that order.
     */
    public ID2LifecycleReturn testChangeStateConditions(IDfSysObject sysObject, String sFromState,
                                                        String sTypeTransition, String sToState) {
        ID2LifecycleReturn testChange = new D2LifecycleReturn(true);
        ID2LifecycleReturn verifTransition = testTransitionConditions(sysObject, getObjectState(sysObject), sTypeTransition, sToState);
        ID2LifecycleReturn verifEntry = testEntryConditions(sysObject, sToState, sTypeTransition);

        if (verifTransition != null && verifTransition.isFailed()) {
            testChange.addErrors(verifTransition.getAllErrors());
        }
        if (verifEntry != null && verifEntry.isFailed()) {
            testChange.addErrors(verifEntry.getAllErrors());
        }
        return testChange;
    }

    /**
     * Succeeds without running conditions when the object has no state and the target is direct or
     * entry, or when the current and target states match ignoring case. Example: from "" to an
     * entry state "Draft" passes here. An allowed transition then runs that transition's own
     * conditions and collects every failure.
     */
    public ID2LifecycleReturn testTransitionConditions(IDfSysObject sysObject, String sFromState, String sTypeTransition, String sToState) {
        ID2LifecycleReturn testTransition = new D2LifecycleReturn(true);
        if (sFromState.length() == 0 && (isDirect(sToState) || isEntry(sToState))) {
            return testTransition;
        }
        if (sFromState.equalsIgnoreCase(sToState)) {
            return testTransition;
        }
        if (!isTransitionAllowed(sFromState, sTypeTransition, sToState)) {
            try {
                // The message comes from this class's bundle in the object's session locale and is
                // filled with {from, to, object name}. Any failure there falls back to a plain
                // English message, so an error is recorded in either case.
                MultiResourceBundle resource = MultiResourceBundle.getBundle(D2LifecycleConfig.class.getName(), DfSessionUtil.getLocale(sysObject.getSession()));
                String sMessage = resource.getString("MSG_TRANSITION_NOT_ALLOWED");
                sMessage = MessageFormat.format(sMessage, new String[]{sFromState, sToState, sysObject.getObjectName()});
                testTransition.addError(sMessage);
            } catch (Exception e) {
                LOG.error("{}", e);
                testTransition.addError("Transition " + sFromState + " to " + sToState + "  not allowed.");
            }

            return testTransition;
        }

        // Only conditions declared under the matching next_states entry are tested; a disallowed
        // transition has already returned above.
        List entryConditions = getTransitionConditions(sFromState, sToState);
        for (int i = 0; i < entryConditions.size(); i++) {
            Condition cond = (Condition) entryConditions.get(i);
            ID2LifecycleReturn testOneCondition = testCondition(sysObject, sTypeTransition, cond);
            if (testOneCondition != null && testOneCondition.isFailed()) {
                testTransition.addErrors(testOneCondition.getAllErrors());
            }
        }
        return testTransition;
    }

    /**
     * Dispatches on the condition element's name, ignoring case; element names with no branch here
     * count as passed. The success result can carry a new object ID, from callmethod with
     * fetchCurrent. The failure result receives the condition's localized message through
     * insertError, after any sub-errors copied from vdchildren, linkeddocument or uniquenesscheck.
     */
    private ID2LifecycleReturn testCondition(IDfSysObject sysObject, String sTypeTransition, Condition cond) {
        boolean bRet = true;
        String sTypeCond = cond.getType();
        ID2LifecycleReturn testReturnSuccess = new D2LifecycleReturn(true);
        ID2LifecycleReturn testReturnFailed = new D2LifecycleReturn(false);

        // Compares attribute name against value with the operator in compare; D2TestCondition
        // decides what each operator means.
        if ("attribute".equalsIgnoreCase(sTypeCond)) {
            String sAttr = cond.getValue("name");
            String sValue = cond.getValue("value");
            String sComp = cond.getValue("compare");
            ID2ConditionReturn returnCondition = D2TestCondition.testAttribute(sysObject, sAttr, sComp, sValue);
            if (returnCondition != null && returnCondition.isFailed()) {
                bRet = false;
            }
        } else if ("hasrendition".equalsIgnoreCase(sTypeCond)) {
            String sFormat = cond.getValue("rendition_format");
            ID2ConditionReturn returnCondition = D2TestCondition.testHasRendition(sysObject, sFormat);
            if (returnCondition != null && returnCondition.isFailed()) {
                bRet = false;
            }
        } else if ("callmethod".equalsIgnoreCase(sTypeCond)) {
            String sMethodName = cond.getValue("name");
            String sArgument = cond.getValue("argument");
            String sFetchCurrent = cond.getValue("fetchCurrent");
            boolean doFetchCurrent = Boolean.parseBoolean(sFetchCurrent);
            if (sArgument != null)
                try {
                    sArgument = eval(sArgument, sysObject.getObjectId().toString(), sysObject.getSession(),
                            DfSessionUtil.getLocale(sysObject.getSession()));
                } catch (DfException e) {
                    LOG.error("{}", e);
                }
            ID2ConditionReturn returnCondition = D2TestCondition.testByMethod(sysObject, sMethodName,
                    sArgument);
            if (returnCondition != null && returnCondition.isFailed()) {
                bRet = false;
            } else if (doFetchCurrent) {
                try {
                    IDfId newId = sysObject
                            .getSession()
                            .getIdByQualification("dm_sysObject where i_chronicle_id = '" + sysObject
                                    .getChronicleId() + "'");
                    if (!newId.isNull() && !newId.equals(sysObject.getObjectId())) {
                        testReturnSuccess.setNewID(newId.getId());
                    }
                } catch (DfException e) {
                    LOG.error("{}", e);
                }
            }
        } else if ("group".equalsIgnoreCase(sTypeCond)) {
            String sGroup = cond.getValue("name");
            try {
                ID2ConditionReturn returnCondition = D2TestCondition.testUserInGroup(sysObject
                                .getSession()
                                .getUser(null),
                        sGroup);
                if (returnCondition != null && returnCondition.isFailed()) {
                    bRet = false;
                }
            } catch (DfException e) {
                LOG.error("{}", e);
                bRet = false;
            }

        } else if ("groupdicoalias".equalsIgnoreCase(sTypeCond)) {
            String sSource = cond.getValue("source");
            String sName = cond.getValue("name");
            String sDico = cond.getValue("dico");
            String sAlias = cond.getValue("alias");
            try {
                ID2ConditionReturn returnCondition = D2TestCondition
                        .testUserInGroupDicoAlias(sysObject.getSession().getUser(null), sysObject, sSource,
                                sName, sDico, sAlias);
                if (returnCondition != null && returnCondition.isFailed()) {
                    bRet = false;
                }
            } catch (DfException e) {
                LOG.error("{}", e);
                bRet = false;
            }
        } else if ("permit".equalsIgnoreCase(sTypeCond)) {
            String sPermit = cond.getValue("value");
            ID2ConditionReturn returnCondition = D2TestCondition.testPermit(sysObject, sPermit);
            if (returnCondition != null && returnCondition.isFailed()) {
                bRet = false;
            }
        } else if ("vdchildren".equalsIgnoreCase(sTypeCond)) {
            String sFilter = cond.getValue("filter");
            String sDescend = cond.getValue("descend");
            boolean bDescend = false;
            if (sDescend == null) {
                bDescend = false;
            } else {
                bDescend = sDescend.equalsIgnoreCase("true");
            }

            String sTargetState = cond.getValue("target_state");
            ID2LifecycleReturn vdReturn = testVDChildrenConditions(sysObject, bDescend, sFilter, sTargetState, sTypeTransition);
            if (vdReturn != null && vdReturn.isFailed()) {
                bRet = false;
                testReturnFailed.addError(vdReturn.getError());
            }
        } else if ("linkeddocument".equalsIgnoreCase(sTypeCond)) {
            String sTargetState = cond.getValue("lifecycle_state");
            String sRelationName = cond.getValue("relation_name");
            String sDirection = cond.getValue("relation_direction");
            boolean bLinkedChild = true;
            if (sDirection.endsWith("parent")) {
                bLinkedChild = false;
            }

            ID2LifecycleReturn linkReturn = testChangeStateLinked(sysObject, sRelationName, bLinkedChild, sTargetState, sTypeTransition);
            if (linkReturn != null && linkReturn.isFailed()) {
                bRet = false;
                testReturnFailed.addError(linkReturn.getError());
            }
        } else if ("uniquenesscheck".equalsIgnoreCase(sTypeCond)) {
            String sConfigName = cond.getValue("uniqueness");
            ID2LifecycleReturn unicityReturn = testUniqueness(sysObject, sConfigName);
            if (unicityReturn != null && unicityReturn.isFailed()) {
                bRet = false;
                testReturnFailed.addError(unicityReturn.getError());
            }
        }

        if (bRet) return testReturnSuccess;

        // The condition's own localized message goes into the failure result through insertError,
        // so the user sees it together with any sub-errors already added above.
        testReturnFailed.insertError(cond.getMessageFailed(sysObject));
        return testReturnFailed;
    }

    /**
     * Succeeds unless D2UniquenessConfig.apply throws a DfException, whose message becomes the
     * error. A quiet return from apply is read as "unique".
     */
    public ID2LifecycleReturn testUniqueness(IDfSysObject sysObject, String sConfigName) {
        ID2LifecycleReturn testUniquenessReturn = new D2LifecycleReturn(true);
        StopWatch stopWatch = new StopWatch(true);
        LOG.info("{} - testUniqueness", stopWatch);

        try {
            D2UniquenessConfig.apply(sysObject, sConfigName);
        } catch (DfException e) {
            LOG.error("{}", e);
            testUniquenessReturn.addError(e.getMessage());
        }
        return testUniquenessReturn;
    }

    /**
     * Runs only for virtual documents or objects with a positive link count. It collects the
     * CURRENT versions reached by an "in document" query, across all levels when descending, and
     * tests each child that has at least one lifecycle against sTargetState. Child errors are
     * merged; a DfException is only logged, which leaves the result successful.
     */
    public ID2LifecycleReturn testVDChildrenConditions(IDfSysObject sysObject, boolean bDescend, String sFilter,
                                                       String sTargetState, String sTypeTransition) {
        ID2LifecycleReturn testVDReturn = new D2LifecycleReturn(true);
        StopWatch stopWatch = new StopWatch(true);
        LOG.info("{} - testVDChildrenConditions", stopWatch);

        try {
            if (sysObject.isVirtualDocument() || sysObject.getLinkCount() > 0) {
                LOG.info("{} - Get VD", stopWatch);
                String sDescend = "";
                if (bDescend) {
                    sDescend = "DESCEND";
                }
                List<IDfId> listIDs = new ArrayList<IDfId>();
                IDfCollection colVD = null;
                IDfQuery qVD = new DfQuery();

                // The query has the form "select r_object_id from dm_sysobject in document
                // ID('<id>') DESCEND with any r_version_label='CURRENT' where <filter>". Without
                // DESCEND only first-level components come back.
                String sDQLVD = "select r_object_id from dm_sysobject in document ID('" + sysObject
                        .getObjectId() + "') " + sDescend + " with any r_version_label='CURRENT'";

                if (sFilter != null && sFilter.length() > 0) {
                    // The filter is a raw DQL predicate taken from the XML and appended as
                    // written, so it must be valid inside the where clause.
                    sDQLVD += " where " + sFilter;
                }
                LOG.info("{} - DQL VD :{}", stopWatch, sDQLVD);
                qVD.setDQL(sDQLVD);
                colVD = qVD.execute(sysObject.getSession(), IDfQuery.DF_READ_QUERY);
                try {
                    while (colVD.next()) {
                        IDfId childID = colVD.getId(DfDocbaseConstants.R_OBJECT_ID);
                        // The in-document query returns the root itself too, and it is dropped
                        // here so the object is not tested against its own children's target.
                        if (!sysObject.getObjectId().equals(childID)) {
                            listIDs.add(childID);
                        }
                    }
                } finally {
                    colVD.close();
                }

                int iNbChild = listIDs.size();
                LOG.info("{} - Get VD done =>{} children found.", stopWatch, Integer.toString(iNbChild));

                for (int i = 0; i < iNbChild; i++) {
                    IDfSysObject childObj = (IDfSysObject) sysObject.getSession().getObject(listIDs.get(i));
                    D2LifecycleManager manager = new D2LifecycleManager(childObj);

                    // Children with no matching lifecycle config are skipped, so they neither
                    // block nor pass the parent's condition.
                    if (manager != null && manager.getLifecycleCount() > 0) {

                        ID2LifecycleReturn testChangeState = manager.testChangeStateConditions(childObj, sTypeTransition, sTargetState, "", true);

                        if (testChangeState != null && testChangeState.isFailed()) {
                            testVDReturn.addErrors(testChangeState.getAllErrors());
                        }
                    }
                }
            }
        } catch (DfException e) {
            LOG.error("{}", e);
        }

        return testVDReturn;
    }

    /**
     * Finds the objects on one side of the named relation: children by this object's ID, or
     * parents by its chronicle ID together with its version labels. The query runs on this
     * config's session while the linked objects are loaded through the object's session. Errors
     * from every linked object's test are merged, and a DfException is only logged.
     */
    public ID2LifecycleReturn testChangeStateLinked(IDfSysObject sysObject, String sRelationName, boolean bLinkedChild, String sTargetState, String sTypeTransition) {
        ID2LifecycleReturn testReturn = new D2LifecycleReturn(true);

        StopWatch stopWatch = new StopWatch(true);
        LOG.info("{} - testChangeStateLnked", stopWatch);

        try {
            LOG.info("{} - Get linked document with relation :{}", stopWatch, sRelationName);
            D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
            String dql;
            if (bLinkedChild) {
                dql = dqlManager.getChildRelation(sysObject.getObjectId(), sRelationName);
            } else {
                dql = dqlManager.getParentRelation(sysObject.getChronicleId(), sRelationName,
                        new DqlRepeatingValuesList(sysObject.getVersionLabels()));
            }

            List<IDfId> listIDs = new ArrayList<IDfId>();
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql);
                col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    listIDs.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }

            for (int i = 0; i < listIDs.size(); i++) {
                IDfSysObject linkedObj = (IDfSysObject) sysObject.getSession().getObject(listIDs.get(i));
                D2LifecycleManager manager = new D2LifecycleManager(linkedObj);

                if (manager != null && manager.getLifecycleCount() > 0) {
                    ID2LifecycleReturn testChangeState = manager.testChangeStateConditions(linkedObj, sTypeTransition, sTargetState, "", true);
                    if (testChangeState != null && testChangeState.isFailed()) {
                        testReturn.addErrors(testChangeState.getAllErrors());
                    }
                }
            }

        } catch (DfException e) {
            LOG.error("{}", e);
        }
        return testReturn;
    }

    /**
     * Number of child elements under the state's next_states element. It returns 0 for an unknown
     * state, a missing next_states element or an empty one, and the index-based getters below use
     * this count as their bound.
     */
    public int getNextStatesCount(String sState) {
        XmlNode xmlState = getState(sState);
        if (xmlState == null) {
            return 0;
        }
        XmlNode nodeNext = xmlState.getFirstXmlNode("next_states");
        if (nodeNext == null) {
            return 0;
        }
        if (!nodeNext.hasChildNodes()) {
            return 0;
        }
        return nodeNext.getChildNodes().size();
    }

    /**
     * Exact, case-sensitive name match against each next state. isNextState ignores case, so
     * "Review" and "review" can give different answers in the two methods. A null or empty
     * nextState returns false.
     */
    public boolean hasNextState(String fromState, String nextState) {
        if (nextState == null || nextState.length() == 0) {
            return false;
        }
        int iCount = getNextStatesCount(fromState);

        if (iCount == 0) {
            return false;
        }
        for (int i = 0; i < iCount; i++) {
            String state = getNextStateName(fromState, i);
            if (nextState.equals(state))
                return true;
        }
        return false;
    }

    /**
     * The first entry state in document order, or null when no state has entry="true".
     * executeActions uses it as the target of a "start" transition.
     */
    public String getStartStateName() {
        List<String> stateNames = getEntryStateNames();

        String result = null;
        if (stateNames != null && stateNames.size() >= 1) {
            result = stateNames.get(0);
        }
        return result;
    }

    @Override
    public boolean verifyTransitivityRules(String sFromState, String sTypeTransition, String sToState) {
        if (sFromState.equalsIgnoreCase(sToState)) {
            return true;
        }

        if (sTypeTransition != null && sTypeTransition.length() != 0) {
            // With a transition type given, an object that has no state may go straight to an
            // entry state.
            if (sFromState.length() == 0 && isEntry(sToState)) {
                return true;
            }
        } else {
            return true;
        }

        Stack stExploredStateNames = new Stack();
        Stack stProcessStateNames = new Stack();
        stProcessStateNames.push(sFromState);

        // Depth-first search with an explicit stack. Each popped state is marked explored and
        // explored neighbours are not pushed again, so a cycle such as A -> B -> A ends instead of
        // looping.
        while (!stProcessStateNames.isEmpty()) {
            String sExploreState = (String) stProcessStateNames.pop();
            stExploredStateNames.push(sExploreState);
            int iNbNext = getNextStatesCount(sExploreState);

            for (int i = 0; i < iNbNext; i++) {
                String sState = getNextStateName(sExploreState, i);
                String sStateType = getNextStateType(sExploreState, i);
                if (sStateType.equalsIgnoreCase(sTypeTransition)) {
                    if (sState.equalsIgnoreCase(sToState))
                        return true;
                    if (!stExploredStateNames.contains(sState))
                        stProcessStateNames.push(sState);
                }
            }

        }

        return false;
    }

    /**
     * Name of the i-th next state, or "" when i is not below the count. Because "" never equals a
     * real name, callers can compare the result without a null check.
     */
    public String getNextStateName(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getStringAttribute("name");
        } else {
            return "";
        }
    }

    /**
     * Event attribute of the i-th next state. A missing attribute and an out-of-range index both
     * give "".
     */
    public String getNextStateEvent(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            String sEvent = node.getStringAttribute("event");
            if (sEvent == null) {
                sEvent = "";
            }
            return sEvent;
        } else {
            return "";
        }
    }

    /**
     * First next state whose event matches sEvent ignoring case, or "". A null sEvent never
     * matches, since equalsIgnoreCase(null) is false.
     */
    public String getNextStateNameOnEvent(String sState, String sEvent) {
        int count = getNextStatesCount(sState);
        for (int i = 0; i < count; i++) {
            if (getNextStateEvent(sState, i).equalsIgnoreCase(sEvent)) {
                return getNextStateName(sState, i);
            }
        }
        return "";
    }

    /**
     * Localized label of the i-th next state using the current language suffix. The attribute
     * lookup result is returned as is, so a missing label_xx is not turned into "" here, unlike
     * the confirmation getters.
     */
    public String getNextStateLabel(String sState, int i) {
        int count = getNextStatesCount(sState);

        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getStringAttribute("label_" + getLanguageCodeLabel());
        } else {
            return "";
        }
    }

    /**
     * Finds the first next state whose name matches sToState after English-locale lower-casing,
     * which keeps the comparison independent of the default locale. Example: "Approved" matches
     * "APPROVED". It then returns that entry's label, or "" when no entry matches.
     */
    public String getNextStateLabel(String sFromState, String sToState) {
        LOG.debug("Get Next State Label from: {} , to {}", sFromState, sToState);
        int count = getNextStatesCount(sFromState);
        LOG.debug("Get Next State count from: {}  -> {} next states ", sFromState, count);
        LOG.debug("Finding states with name : {}  inside the {} available states ", sFromState, count);
        for (int i = 0; i < count; i++) {
            String nextStateName = getNextStateName(sFromState, i);
            LOG.debug("- #{} : state has name : {} ", nextStateName);
            LOG.debug("- TEST equalsIgnoreCase between [{}] and [{}] : {}", nextStateName, sToState, nextStateName.equalsIgnoreCase(sToState));
            LOG.debug("- TEST lower case equals between [{}] and [{}] : {}", nextStateName.toLowerCase(Locale.ENGLISH), sToState.toLowerCase(Locale.ENGLISH), nextStateName.toLowerCase(Locale.ENGLISH).equals(sToState.toLowerCase(Locale.ENGLISH)));
            if (nextStateName.toLowerCase(Locale.ENGLISH).equals(sToState.toLowerCase(Locale.ENGLISH))) {
                LOG.debug("-> found !");
                return getNextStateLabel(sFromState, i);
            }
        }
        LOG.debug("-> not found !");
        return "";
    }

    /**
     * Position of the first next state named sToState, ignoring case, or -1 so callers can tell
     * "absent" from index 0.
     */
    public int getNextStateIndex(String sFromState, String sToState) {
        int count = getNextStatesCount(sFromState);
        for (int i = 0; i < count; i++) {
            if (getNextStateName(sFromState, i).equalsIgnoreCase(sToState)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name of the first next state whose type matches sTypeTransition ignoring case, or "".
     * Example: from "Draft" with entries {Review, type=promote} and {Obsolete, type=demote},
     * "promote" gives "Review".
     */
    public String getNextStateNameForTransition(String sFromState, String sTypeTransition) {

        int count = getNextStatesCount(sFromState);

        for (int i = 0; i < count; i++) {
            if (sTypeTransition.equalsIgnoreCase(getNextStateType(sFromState, i))) {
                return getNextStateName(sFromState, i);
            }
        }
        return "";

    }

    /**
     * Reverse lookup of the transition type leading to sToState. An empty or null from-state
     * returns "" before any XML is read.
     */
    public String getNextStateTransitionForState(String sFromState, String sToState) {
        if (sFromState == null || sFromState.length() == 0) {
            return "";
        }
        int count = getNextStatesCount(sFromState);
        for (int i = 0; i < count; i++) {
            if (sToState.equalsIgnoreCase(getNextStateName(sFromState, i))) {
                return getNextStateType(sFromState, i);
            }
        }
        return "";
    }

    /**
     * Type attribute of the i-th next state, with "" for a missing attribute or an out-of-range
     * index. isTransitionAllowed treats "" as a wildcard type.
     */
    public String getNextStateType(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            if (node.getStringAttribute("type") != null) {
                return node.getStringAttribute("type");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Localized confirmation text of the i-th next state, with "" when the attribute is missing.
     * Unlike getNextStateConfirmationWithObj, no dollar tokens are replaced.
     */
    public String getNextStateConfirmation(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            String sMessage = node.getStringAttribute("confirmation_" + getLanguageCodeLabel());
            if (sMessage == null) {
                return "";
            } else {
                return sMessage;
            }
        } else {
            return "";
        }
    }

    /**
     * signoff_required flag of the i-th next state, false when absent or out of range. The count
     * is computed twice, so the XML is queried twice.
     */
    public boolean getNextStateSignoffRequired(String sState, int i) {
        if (getNextStatesCount(sState) > 0 && getNextStatesCount(sState) > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getBooleanAttribute("signoff_required", false);
        } else {
            return false;
        }
    }

    /**
     * signoff_intention_required flag of the i-th next state, with the same default of false.
     */
    public boolean getNextStateSignoffIntentionRequired(String sState, int i) {
        if (getNextStatesCount(sState) > 0 && getNextStatesCount(sState) > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getBooleanAttribute("signoff_intention_required", false);
        } else {
            return false;
        }
    }

    /**
     * Name of the dictionary holding sign-off intention values, or "" when not configured.
     */
    public String getNextStateSignoffIntentionDictionary(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            String sMessage = node.getStringAttribute("signoff_intention_dictionary");
            if (sMessage == null) {
                return "";
            } else {
                return sMessage;
            }
        } else {
            return "";
        }
    }

    /**
     * Confirmation text with the object's $ tokens replaced. A DfException during replacement
     * turns the whole message into "", so no half-resolved text is shown.
     */
    public String getNextStateConfirmationWithObj(String sState, int i, IDfSysObject sysObject) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            String sMessage = node.getStringAttribute("confirmation_" + getLanguageCodeLabel());
            if (sMessage == null) {
                return "";
            } else {
                try {
                    sMessage = DfUtilEx.replaceDollarValue(sMessage, sysObject, false);
                } catch (DfException e) {
                    sMessage = "";
                }
                return sMessage;
            }
        } else {
            return "";
        }
    }

    /**
     * Name of the dialog configured on the i-th next state, or "" when the index is out of range.
     */
    public String getNextStateDialogName(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getStringAttribute("dialog");
        } else {
            return "";
        }
    }

    // Retourne la liste des conditions à tester avant de provoquer la transition
    public List<Condition> getTransitionConditions(String sState, String sToState) {
        // sState must name an existing state, because getState's result is dereferenced directly.
        // Name matching below is case-sensitive, and only the first next_states entry with that
        // exact name supplies conditions.
        List<Condition> listReturnCond = new ArrayList<Condition>();

        XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
        if (nextNodes == null) return listReturnCond;
        List<XmlNode> listNext = nextNodes.getChildNodes();
        if (listNext == null) return listReturnCond;
        for (int i = 0; i < listNext.size(); i++) {
            XmlNode next = listNext.get(i);
            if (((String) next.getAttribute("name")).equals(sToState)) {
                XmlNode xmlCond = next.getFirstXmlNode("transition_conditions");
                if (xmlCond == null) return listReturnCond;
                List<XmlNode> conditions = xmlCond.getChildNodes();
                if (conditions == null) return listReturnCond;
                for (int icond = 0; icond < conditions.size(); icond++) {
                    listReturnCond.add(new Condition(conditions.get(icond)));
                }
                return listReturnCond;
            }
        }
        return listReturnCond;
    }

    // Retourne les conditions à tester à l'entrée dans un état
    public List<Condition> getEntryConditions(String sState) {
        // Precondition as above: sState must exist. testEntryConditions checks this before
        // calling. Each child of entry_conditions becomes one Condition, in XML order.
        List<Condition> result = new ArrayList<Condition>();
        XmlNode xmlCond = getState(sState).getFirstXmlNode("entry_conditions");
        if (xmlCond == null) return result;
        List<XmlNode> conditions = xmlCond.getChildNodes();
        if (conditions == null) return result;
        for (int icond = 0; icond < conditions.size(); icond++) {
            result.add(new Condition(conditions.get(icond)));
        }
        return result;
    }

    /**
     * Number of action elements under the state's actions element, or 0 when none is present.
     */
    private int getActionsCount(XmlNode stateNode) {
        XmlNode nodes = stateNode.getFirstXmlNode("actions");
        if (nodes != null && nodes.hasChildNodes()) {
            return nodes.getChildNodes().size();
        }
        return 0;
    }

    /**
     * Appends an action element with the given attributes at the end of the state's actions list
     * in the cached XML only; nothing is written back to the repository. The state must exist and
     * have an actions element. Attribute values are cast to String.
     */
    public void addAction(String sState, String sActionType, Map attributes) {
        XmlNode node = getState(sState).getFirstXmlNode("actions");
        XmlNode action = node.appendChildNode(sActionType);
        // ajout des attributs optionnels
        if (attributes != null && attributes.size() > 0) {
            Object[] keys = attributes.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                action.setAttribute((String) keys[i], (String) attributes.get(keys[i]));
            }
        }
    }


    /**
     * Same append, but on a caller-supplied node. applyActions uses it on a clone so the cached
     * XML is left unchanged.
     */
    private void addAction(XmlNode stateNode, String sActionType, Map attributes) {
        XmlNode node = stateNode.getFirstXmlNode("actions");
        XmlNode action = node.appendChildNode(sActionType);
        // ajout des attributs optionnels
        if (attributes != null && attributes.size() > 0) {
            Object[] keys = attributes.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                action.setAttribute((String) keys[i], (String) attributes.get(keys[i]));
            }
        }
    }

    /**
     * Inserts a new action at iPosition in the cached XML, shifting the existing action there and
     * every later one up by one.
     */
    public void insertAction(String sState, int iPosition, String sActionType, Map attributes) {
        XmlNode node = getState(sState).getFirstXmlNode("actions");
        XmlNode action = new XmlNodeImpl(sActionType);
        node.insertXmlNode(iPosition, action);
        // ajout des attributs optionnels
        if (attributes != null && attributes.size() > 0) {
            Object[] keys = attributes.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                action.setAttribute((String) keys[i], (String) attributes.get(keys[i]));
            }
        }
    }

    /**
     * Clone-side insert used by applyActions to place generated set actions where an
     * applyparameters placeholder stands.
     */
    private void insertAction(XmlNode stateNode, int iPosition, String sActionType, Map attributes) {
        XmlNode node = stateNode.getFirstXmlNode("actions");
        XmlNode action = new XmlNodeImpl(sActionType);
        node.insertXmlNode(iPosition, action);
        // ajout des attributs optionnels
        if (attributes != null && attributes.size() > 0) {
            Object[] keys = attributes.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                action.setAttribute((String) keys[i], (String) attributes.get(keys[i]));
            }
        }
    }

    /**
     * Removes every action of the given element name, repeating until none is left, since each
     * pass removes only the first match.
     */
    private void removeAction(XmlNode stateNode, String sActionType) {
        XmlNode node = stateNode.getFirstXmlNode("actions");
        while (node.getFirstXmlNode(sActionType) != null) {
            node.removeXmlNode(node.getFirstXmlNode(sActionType));
        }
    }

    /**
     * The action type is the element name, for example set, makeversion or sendmail.
     */
    private String getActionType(XmlNode stateNode, int i) {
        XmlNode node = stateNode.getFirstXmlNode("actions").getChildNodes().get(i);
        return node.getName();
    }

    private String getActionValue(XmlNode stateNode, int i, String sAttribute) {
        return getActionValue(stateNode, i, sAttribute, "");
    }

    /**
     * Reads an attribute of the i-th action, substituting valueNotFound when it is missing.
     * Example: the set action passes null as the default, so a missing value attribute stays null
     * and clears a repeating attribute.
     */
    private String getActionValue(XmlNode stateNode, int i, String sAttribute, String valueNotFound) {
        XmlNode node = stateNode.getFirstXmlNode("actions").getChildNodes().get(i);
        String sVal = node.getStringAttribute(sAttribute);
        if (sVal == null) {
            sVal = valueNotFound;
        }
        return sVal;
    }

    /**
     * Looks up <attribute>_<session language>, then <attribute>_en when that is null or empty,
     * then "". Example: description_fr missing on a French session falls back to description_en.
     * It uses the session locale, not m_languageCode.
     */
    private String getLocalizedActionValue(XmlNode stateNode, int i, String sAttribute, IDfSession session) {
        String sVal = null;
        String sCodeLang = "";
        try {
            sCodeLang = DfSessionUtil.getLocale(session).getLanguage();
        } catch (DfException e1) {
            sCodeLang = "en";
        }
        sVal = getActionValue(stateNode, i, sAttribute + "_" + sCodeLang);
        if (sVal == null || sVal.equals("")) {
            // try to get the value in English
            sVal = getActionValue(stateNode, i, sAttribute + "_" + "en");
        }
        if (sVal == null) {
            sVal = "";
        }
        return sVal;
    }

    /**
     * Shorthand that runs without an admin session and without a list of valid config names.
     */
    public ID2LifecycleReturn executeActions(IDfSysObject sysObject, String sTargetState,
                                             String sTransitionType, Map mapAttr) {
        return executeActions(null, sysObject, sTargetState, sTransitionType, null, mapAttr);
    }

    /**
     * Normalizes target and transition, fills in whichever one is missing from the object's
     * current state, then starts the D2LifecycleChangeStateMethod server method with the gathered
     * arguments. A returned code other than empty or "0" adds the returned message as an error.
     */
    public ID2LifecycleReturn executeActions(IDfSession adminSession, IDfSysObject sysObject, String sTargetState,
                                             String sTransitionType, List<String> listNames, Map mapAttr) {
        ID2LifecycleReturn actionsReturn = new D2LifecycleReturn("");
        StopWatch stopWatch = new StopWatch(true);
        Map result = null;
        try {
            String sID = sysObject.getObjectId().getId();
            actionsReturn.setID(sID);
            if (sTargetState == null) {
                sTargetState = "";
            }
            if (sTransitionType == null) {
                sTransitionType = "";
            }
            // Re-entering the current state is a no-op that succeeds, except for "start", which
            // may re-run the start state.
            if (sTargetState.equalsIgnoreCase(getObjectState(sysObject)) && !"start".equals(sTransitionType)) {
                LOG.info("Target state '{}' same as current state. Nothing to do.", sTargetState);
                actionsReturn.setSuccess(true);
                return actionsReturn;
            }
            if (sTransitionType != null && sTransitionType.equalsIgnoreCase("start")) {
                // A start transition ignores the requested target and uses the first entry state.
                sTargetState = getStartStateName();
            }
            // With neither a target nor a transition there is nothing to resolve, so the call
            // fails without starting the method.
            if (sTargetState.length() == 0 && sTransitionType.length() == 0) {
                actionsReturn.setSuccess(false);
                return actionsReturn;
            }
            if (sTargetState.length() == 0) {
                // Example: current "Draft", transition "promote" and a next state Review of type
                // promote give target "Review". No match gives "", which is still passed to the
                // method.
                sTargetState = getNextStateNameForTransition(getObjectState(sysObject), sTransitionType);
            } else if (sTransitionType.length() == 0) {
                sTransitionType = getNextStateTransitionForState(getObjectState(sysObject), sTargetState);
            }
            IDfSession session = sysObject.getSession();

            String sUserOSName = session.getLoginInfo().getUser();
            String sUserDomain = session.getLoginInfo().getDomain();

            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("-id", sysObject.getObjectId());
            arguments.put("-caller_login", sUserOSName);
            arguments.put("-caller_domain", sUserDomain);
            arguments.put("-target_state", sTargetState);
            arguments.put("-transition_type", sTransitionType);

            if (listNames != null) {
                // List.toString gives "[a, b]", which becomes "a,b" for -valid_configs. Example:
                // ["LC1", "LC2"] becomes "LC1,LC2".
                String names = listNames.toString();
                int beginIndex = 0;
                if (names.startsWith("[")) {
                    beginIndex = names.indexOf("[") + 1;
                }
                if (names.endsWith("]")) {
                    names = names.substring(beginIndex, names.lastIndexOf("]"));
                } else {
                    names = names.substring(beginIndex);
                }
                names = names.replaceAll(", ", ",");
                arguments.put("-valid_configs", names);
            }
            arguments.put("-client_locale", DfSessionUtil.getLocale(session).getLanguage());

            // All keys are joined with "¬" into -list, and each key with a non-null value is also
            // passed as "-key". Example: {title=X, subject=null} gives -list "title¬subject" and
            // -title X. Key order follows the map's iteration order.
            if (mapAttr != null && mapAttr.size() > 0) {
                Object[] keys = mapAttr.keySet().toArray();
                String sList = "";
                for (int i = 0; i < keys.length; i++) {
                    if (sList.length() > 0) {
                        sList += "¬";
                    }
                    sList += (String) keys[i];
                    if (mapAttr.get(keys[i]) != null) {
                        arguments.put("-" + keys[i], mapAttr.get(keys[i]));
                    }
                }
                arguments.put("-list", sList);
            }
            LOG.debug("Before Call method D2LifecycleChangeStateMethod time {}", stopWatch);

            result = D2Method.start(session, adminSession, D2LifecycleChangeStateMethod.class, arguments, true);
            // A null map means the method could not be started, which is reported as a DfException
            // so the catch below records it.
            if (result == null) throw new DfException("Method not found :D2LifecycleChangeStateMethod");
            LOG.debug("Call method D2LifecycleChangeStateMethod time {} result {}", stopWatch, result);

        } catch (DfException e) {
            LOG.error("{}", e);
            actionsReturn.addError(e.getMessage());
            // An empty map makes the code and message lookups below yield "", so only the caught
            // error is reported.
            result = new HashMap();
        }

        String sCode = result.containsKey("code") ? (String) result.get("code") : "";
        String sMessage = result.containsKey("message") ? (String) result.get("message") : "";
        LOG.info("Call method D2LifecycleChangeStateMethod {}", stopWatch);
        LOG.info("Result code : {}", sCode);
        LOG.info("Result message : {}", sMessage);
        if (sCode.length() > 0 && !sCode.equals(Integer.toString(0))) {
            actionsReturn.addError(sMessage);
        }

        return actionsReturn;
    }

    /**
     * Runs the actions of state sState for object sID: check the state exists, read the current
     * state, audit d2_change_state, optionally add set actions built from mapAttr on a clone, then
     * run the actions in order. It stops at the first null or failed action, follows new IDs
     * between actions, and ends with success, property-save and failure audits.
     */
    public ID2LifecycleReturn applyActions(String sID, String sState, String sTypeTransition, IDfSession sessAdmin,
                                           IDfSession sessUser, Map mapAttr, List<String> listDisableActions) {
        StopWatch stopWatch = new StopWatch(true);
        ID2LifecycleReturn actionsReturn = new D2LifecycleReturn(sID);
        if (sState != null && sState.length() > 0) {
            // An unknown non-empty target returns the fresh result without an error and without
            // running or auditing anything.
            if (!hasState(sState)) {
                LOG.info("{} - Target state {} not found.", sState);
                return actionsReturn;
            }
        }
        if (mapAttr == null) {
            mapAttr = new HashMap();
        }

        if (listDisableActions == null) {
            listDisableActions = new ArrayList<String>();
        }

        // retrieve the object
        String sCurrentState = "";
        IDfSysObject sysObject = null;
        try {
            LOG.info("{} - Applying actions of lifecycle '" + getObjectName() + "'", stopWatch);
            // The object is read through the user session so the current state reflects what that
            // user can see.
            sysObject = (IDfSysObject) sessUser.getObject(new DfId(sID));
            sCurrentState = getObjectState(sysObject);
            LOG.info("{} - Document :{}", stopWatch, getObjectState(sysObject));
            if (sCurrentState == null) {
                sCurrentState = "";
            }
        } catch (DfException e) {
            LOG.info("{} - Error getting object or lifecycle.", stopWatch);
            LOG.error("{}", e);
        }

        // AUDIT For Lifecycle
        try {
            LOG.info("{} - Auditing change state", stopWatch);
            // This audit is written before any action runs, with the label of the
            // current-to-target transition, so it exists even if the actions later fail.
            D2AuditConfig.apply(sysObject, "d2_change_state", getNextStateLabel(sCurrentState, sState), sCurrentState, sState, "", "");
            LOG.info("{} - Auditing done.", stopWatch);
        } catch (DfException e) {
            LOG.error("Audit failed :{}", e.getMessage());
        }

        XmlNode stateNode = getState(sState);
        LOG.trace("### Apply State Action XML {} ###", sState);
        LOG.trace("{}", stateNode);
        LOG.trace("### END Apply State Action XML {} ###", sState);

        List<String> inGridAttributes = new ArrayList<String>();
        if (mapAttr.size() > 0) {
            LOG.info("{} - Adding attributes SET", stopWatch);
            // The clone keeps generated set actions out of the cached XML, which later calls on
            // this config share.
            stateNode = stateNode.getClone();
            String sInGridAttributes = (String) mapAttr.get("in_grid_attributes");
            if (!StringUtils.isNullOrEmpty(sInGridAttributes)) {
                // in_grid_attributes is a "¬"-separated list of attribute names; it is removed
                // from mapAttr so it does not become a set action itself, and it is passed to each
                // set for values containing the "#####" marker.
                inGridAttributes = StringUtil.split(sInGridAttributes, "¬");
                mapAttr.remove("in_grid_attributes");
            }

            Object[] keys = mapAttr.keySet().toArray();
            int iCountApply = 0;
            int NbActions = getActionsCount(stateNode);
            // Walking backwards keeps indices valid: inserting at iAction shifts only the
            // placeholder and later nodes, which have already been visited. Example: [set,
            // applyparameters, sendmail] with keys k1, k2 becomes [set, k2, k1, applyparameters,
            // sendmail], since each insert goes to index 1.
            for (int iAction = NbActions - 1; iAction >= 0; iAction--) {
                String sType = getActionType(stateNode, iAction);
                if ("applyparameters".equalsIgnoreCase(sType)) {
                    iCountApply++;
                    for (int i = 0; i < keys.length; i++) {
                        // Ajouter au niveau du XML tous les attributs en tant que 'set'
                        Map mParam = new HashMap();
                        mParam.put("name", keys[i]);
                        String value = null;
                        if (mapAttr.containsKey(keys[i])) {
                            value = (String) mapAttr.get(keys[i]);
                        }
                        mParam.put("value", value);
                        LOG.info("{} - Insert :{}={} at position {}", new Object[]{
                                stopWatch, keys[i], value, Integer.toString(iAction)});
                        insertAction(stateNode, iAction, "set", mParam);
                    }
                }
            }
            // Without an applyparameters placeholder, the generated set actions run after all
            // configured actions.
            if (iCountApply == 0) {
                for (int i = 0; i < keys.length; i++) {
                    // Ajouter au niveau du XML tous les attributs en tant que 'set'
                    Map mParam = new HashMap();
                    mParam.put("name", keys[i]);
                    String value = null;
                    if (mapAttr.containsKey(keys[i])) {
                        value = (String) mapAttr.get(keys[i]);
                    }
                    mParam.put("value", value);
                    LOG.debug("{} - Adding :{}={} at position {}", new Object[]{stopWatch, keys[i], value});
                    // Add the 'set' action at the end of the actions list
                    addAction(stateNode, "set", mParam);
                }
            } else {
                // Placeholders are removed once expanded, so the run loop does not meet them.
                removeAction(stateNode, "applyparameters");
                LOG.info("Remove Action");
            }
            LOG.info("{} - Adding attributes done", stopWatch);
            LOG.trace("### ADD State Action XML {} ###", sState);
            LOG.trace("{}", stateNode);
            LOG.trace("### END ADD Apply State Action XML {} ###", sState);


        }

        Locale locale = null;
        try {
            // If the locale cannot be read it stays null and is passed to the actions as is.
            locale = DfSessionUtil.getLocale(sessUser);
        } catch (DfException e) {
        }
        List<IDfId> auditedObjectsId = new ArrayList<IDfId>();

        // The count is read on each pass; actions do not change stateNode while the loop runs.
        for (int i = 0; i < getActionsCount(stateNode); i++) {
            String sType = getActionType(stateNode, i);

            LOG.info("{} - Applying action {}[{}]:{}", new Object[]{
                    stopWatch, sState, Integer.toString(i), sType});

            // Disabled actions are matched by exact element name, so "Set" in the list does not
            // disable "set".
            if (listDisableActions != null && listDisableActions.contains(sType)) {
                // Action disabled, not executed
                LOG.info("{} - Disabled action.", stopWatch);
            } else {
                // Before a property-changing action, the object as currently read through the
                // admin session is registered with DfAuditDump, and its ID is remembered for the
                // d2_properties_save audit after the loop. The ID used is the current sID, which
                // may already come from an earlier makeversion.
                if ("set".equalsIgnoreCase(sType)
                        || "setproperties".equalsIgnoreCase(sType)
                        || "setrepeating".equalsIgnoreCase(sType)
                        || "append".equalsIgnoreCase(sType)
                        || "insert".equalsIgnoreCase(sType)
                        || "reset".equalsIgnoreCase(sType)) {
                    IDfId auditedId = new DfId(sID);
                    try {
                        IDfPersistentObject persistentObject = sessAdmin.getObject(auditedId);
                        if (!DfAuditDump.contains(persistentObject)) {
                            DfAuditDump.add(persistentObject);
                        }
                    } catch (DfException e) {
                        LOG.error("Audit failed on done :{}", e.getMessage());
                    }
                    if (!auditedObjectsId.contains(auditedId)) {
                        auditedObjectsId.add(auditedId);
                    }
                }
                ID2LifecycleReturn oneActionReturn = applyAction(sID, stateNode, sTypeTransition, i,
                        sessAdmin, sessUser, locale, inGridAttributes);

                LOG.info("{} - Applying action {}[{}] done.", new Object[]{
                        stopWatch, sState, Integer.toString(i)});

                // A null result counts as a failure and ends the run without an error message.
                if (oneActionReturn == null) {
                    actionsReturn.setSuccess(false);
                    break;
                }
                if (oneActionReturn.isFailed()) {
                    // Only the first error of the failing action is kept, and the remaining
                    // actions are skipped.
                    actionsReturn.addError(oneActionReturn.getError());
                    break;
                }
                if (oneActionReturn.isNewID()) {
                    // makeversion and applymethod can produce a new object ID; later actions and
                    // the final audits use it.
                    sID = oneActionReturn.getNewID();
                }
            }
        }

        if (actionsReturn.isSuccess()) {
            // AUDIT LIFECYCLE SUCCESS
            try {
                // The object is re-read by the latest sID so the success audit refers to the
                // version produced by the actions.
                sysObject = (IDfSysObject) sessUser.getObject(new DfId(sID));
                D2AuditConfig.apply(sysObject, "d2_change_state_success", getNextStateLabel(sCurrentState, sState),
                        sCurrentState, sState, "", "");

            } catch (DfException e) {
                LOG.error("Audit failed on done :{}", e.getMessage());
            }
        }
        if (auditedObjectsId.size() > 0) {
            try {
                // A d2_properties_save audit is written for each remembered object, with the
                // user's login name. Exceptions here are dropped, so an audit failure does not
                // change the result.
                for (int i = 0; i < auditedObjectsId.size(); i++) {
                    IDfPersistentObject persistentObject = sessAdmin.getObject(auditedObjectsId.get(i));
                    if (persistentObject != null) {
                        D2AuditConfig.apply(persistentObject, "d2_properties_save", sessUser.getLoginUserName(), null, null, null, null, null);
                    }
                }
            } catch (DfException e) {
            }
        }
        if (actionsReturn.isFailed()) {
            // AUDIT LIFECYCLE FAILED
            try {
                // The failure audit is also written against the latest ID, so a new version
                // created before the failing action is the one audited.
                sysObject = (IDfSysObject) sessUser.getObject(new DfId(sID));
                D2AuditConfig.apply(sysObject, "d2_change_state_failed", getNextStateLabel(sCurrentState, sState), sCurrentState, sState, "", "");
            } catch (DfException e) {
                LOG.error("Audit failed :{}", e.getMessage());
            }
        }
        return actionsReturn;
    }

    /**
     * Runs one action, chosen by the element name ignoring case. Types with no branch return a
     * fresh result for sID without doing anything. If the user's login name cannot be read, the
     * result is built with a false flag and no action runs.
     */
    private ID2LifecycleReturn applyAction(String sID, XmlNode stateNode, String sTypeTransition, int i, IDfSession sessAdmin, IDfSession sessUser, Locale locale, List<String> inGridAttributes) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        String sTypeAction = getActionType(stateNode, i);
        String sUserName = "";
        try {
            sUserName = sessUser.getLoginUserName();

        } catch (DfException e1) {
            return new D2LifecycleReturn(sID, "", "", false);
        }

        // launchworkflow: the name and note are expanded with eval using the session time zone,
        // and dates include the time-zone pattern.
        if ("launchworkflow".equalsIgnoreCase(sTypeAction)) {
            String sWorkflowConfigName = getActionValue(stateNode, i, "d2_workflow_config");
            String sWorkflowName = getActionValue(stateNode, i, "name");
            String sWorkflowNote = getActionValue(stateNode, i, "note");

            String timeZoneId;
            try {
                timeZoneId = DfSessionUtil.getTimeZoneId(sessUser);
            } catch (DfException e) {
                timeZoneId = TimeZone.getDefault().getID();
            }

            boolean includeTZPattern = true;
            sWorkflowName = eval(sWorkflowName, sID, sessUser, locale, timeZoneId, includeTZPattern);
            sWorkflowNote = eval(sWorkflowNote, sID, sessUser, locale, timeZoneId, includeTZPattern);

            actionReturn = launchWorkFlow(sID, sWorkflowConfigName, sWorkflowNote, sWorkflowName, sessUser, locale);

        } else if ("set".equalsIgnoreCase(sTypeAction)) {
            String sAttr = getActionValue(stateNode, i, "name");
            // set: only values containing "$" go through eval, so plain literals are written
            // unchanged. A missing value stays null; doSetAttribute truncates a repeating
            // attribute and writes "" to a single one.
            String sValue = getActionValue(stateNode, i, "value", null);
            if (sValue == null) {
                LOG.info("{} is null.", sAttr);
            }

            if(sValue != null && sValue.indexOf("$")!= -1 ) {
                sValue = eval(sValue, sID, sessUser, locale);
            }

            actionReturn = setAttribute(sID, sAttr, sValue, sessAdmin, sUserName, locale, inGridAttributes);
            return actionReturn;
        } else if ("setproperties".equalsIgnoreCase(sTypeAction)) {
            // setproperties: the whole action element is passed on, because its children each
            // describe one property change.
            XmlNode setPropsNode = stateNode.getFirstXmlNode("actions").getChildNodes().get(i);
            actionReturn = setProperties(sID, setPropsNode, sessAdmin, sUserName, locale, inGridAttributes);
            return actionReturn;
        } else if ("mark".equalsIgnoreCase(sTypeAction) || "unmark".equalsIgnoreCase(sTypeAction)) {

            // mark and unmark share one method that adds or removes the version label given in
            // value.
            String sValue = getActionValue(stateNode, i, "value");
            actionReturn = setMark(sID, sTypeAction, sValue, sessAdmin, sUserName);
            return actionReturn;
        } else if ("setrepeating".equalsIgnoreCase(sTypeAction)) {
            String sAttr = getActionValue(stateNode, i, "name");
            String sValue = getActionValue(stateNode, i, "value");
            String sMode = getActionValue(stateNode, i, "mode");
            String sRemoveDuplicate = getActionValue(stateNode, i, "removeDuplicate");
            // A missing removeDuplicate attribute reads as "" and parses to false, so duplicates
            // are allowed by default.
            boolean bRemoveDuplicate = Boolean.parseBoolean(sRemoveDuplicate);

            if(sValue != null && sValue.indexOf("$") != -1 ) {
                sValue = eval(sValue, sID, sessUser, locale);
            }

            actionReturn = setRepeatingAttribute(sID, sAttr, sValue, sMode, bRemoveDuplicate, sessAdmin, sUserName, locale);
            return actionReturn;
        } else if ("copyrepeating".equalsIgnoreCase(sTypeAction)) {
            String sAttrTo = getActionValue(stateNode, i, "nameTo");
            String sAttrFrom = getActionValue(stateNode, i, "nameFrom");
            String sMode = getActionValue(stateNode, i, "mode");
            String sRemoveDuplicate = getActionValue(stateNode, i, "removeDuplicate");
            boolean bRemoveDuplicate = Boolean.parseBoolean(sRemoveDuplicate);

            // copyrepeating: values are copied from nameFrom to nameTo in the given mode; the copy
            // method defines the accepted mode names.
            actionReturn = copyRepeatingAttribute(sID, sAttrTo, sAttrFrom, sMode, bRemoveDuplicate, sessAdmin, sUserName, locale);
            return actionReturn;
        } else if ("applysecurity".equalsIgnoreCase(sTypeAction)) {
            actionReturn = applySecurity(sUserName, sID, sessAdmin);
        } else if ("applyautonaming".equalsIgnoreCase(sTypeAction)) {
            actionReturn = applyAutonaming(sUserName, sID, sessAdmin);
        } else if ("applyautolink".equalsIgnoreCase(sTypeAction)) {
            actionReturn = applyAutolink(sUserName, sID, sessAdmin);
        } else if ("makeversion".equalsIgnoreCase(sTypeAction)) {
            String sType = getActionValue(stateNode, i, "type");
            String sKeepSymbolicLabel = getActionValue(stateNode, i, "keep_symbolic_label");
            // keep_symbolic_label is matched against "true" ignoring case, and a missing attribute
            // reads as "".
            actionReturn = makeVersion(sID, sType, sKeepSymbolicLabel.equalsIgnoreCase("true"), sessAdmin, sessUser);
            String sNewID = actionReturn.getNewID();
            // makeversion must report a new ID; none means the check-in or mark did not complete,
            // and the action is marked as failed.
            if (sNewID == null || sNewID.length() == 0) {
                actionReturn.setSuccess(false);
            }
            return actionReturn;
        } else if ("destroyversions".equalsIgnoreCase(sTypeAction)) {
            String sFilter = getActionValue(stateNode, i, "filter");
            boolean bDestroyAnnotated = false;
            // The attribute is spelled destroyannoted in the XML; only "true" (any case) also
            // removes annotated versions.
            if ("true".equalsIgnoreCase(getActionValue(stateNode, i, "destroyannoted"))) {
                bDestroyAnnotated = true;
            }
            actionReturn = destroyVersions(sID, sFilter, bDestroyAnnotated, sessAdmin);
            return actionReturn;
        } else if ("applymethod".equalsIgnoreCase(sTypeAction)) {
            String sMethod = getActionValue(stateNode, i, "name");
            String sArgument = getActionValue(stateNode, i, "argument");
            String sFetchCurrent = getActionValue(stateNode, i, "fetchCurrent");
            boolean doFetchCurrent = Boolean.parseBoolean(sFetchCurrent);
            // getActionValue returns "" rather than null for a missing argument, so eval runs on
            // every applymethod argument.
            if (sArgument != null)
                sArgument = eval(sArgument, sID, sessUser, locale);
            actionReturn = applyMethod(sID, sMethod, sArgument, sessAdmin, doFetchCurrent);
            return actionReturn;
        } else if ("sendmail".equalsIgnoreCase(sTypeAction)) {
            String sMailConfig = getActionValue(stateNode, i, "d2_mailing_config");
            actionReturn = sendMail(sID, sMailConfig, sessUser);
            return actionReturn;
        } else if ("vdchildren".equalsIgnoreCase(sTypeAction)) {
            String sTargetState = getActionValue(stateNode, i, "target_state");
            String sFilter = getActionValue(stateNode, i, "filter");
            String sDescend = getActionValue(stateNode, i, "descend");

            String sDisableActions = getActionValue(stateNode, i, "disable_actions");
            List<String> listDisableActions = null;
            if (sDisableActions != null && sDisableActions.length() > 0) {
                // disable_actions is a comma-separated list of action element names that the
                // children of the virtual document skip.
                listDisableActions = StringUtil.split(sDisableActions, ",");
            }

            boolean bDescend = false;
            if (sDescend == null) {
                bDescend = false;
            } else {
                bDescend = sDescend.equalsIgnoreCase("true");
            }

            return applyVDChildrenActions(sID, bDescend, sFilter, sTargetState, sTypeTransition,
                    sessAdmin, sessUser, listDisableActions);
        } else if ("changestatelinked".equalsIgnoreCase(sTypeAction)) {
            // Changestate for linked documents

            String sTargetState = getActionValue(stateNode, i, "lifecycle_state");
            String sLifecycleName = getActionValue(stateNode, i, "lifecycle_name");
            String sRelationName = getActionValue(stateNode, i, "relation_name");
            String sDirection = getActionValue(stateNode, i, "relation_direction");

            boolean bLinkedChild = true;
            // As in the linkeddocument condition, a direction ending in "parent" acts on the
            // parent side of the relation.
            if (sDirection.endsWith("parent")) {
                bLinkedChild = false;
            }
            return changeStateLinked(sID, sRelationName, bLinkedChild, sLifecycleName, sTargetState, sTypeTransition, sessAdmin, sessUser);
        } else if ("changestateversion".equalsIgnoreCase(sTypeAction)) {
            // Changestate for versions

            String sTargetState = getActionValue(stateNode, i, "target_state");
            String sFilter = getActionValue(stateNode, i, "filter");

            // changestateversion moves the object's other versions, selected by filter, to
            // target_state.
            return changeStateVersion(sID, sFilter, sTargetState, sessAdmin, sessUser);
        } else if ("workoffline".equalsIgnoreCase(sTypeAction)) {
            return workOffline(sID, sessUser);
        } else if ("renditionrequest".equalsIgnoreCase(sTypeAction)) {
            return renditionRequest(sID, sessUser);
        } else if ("snapshot".equalsIgnoreCase(sTypeAction)) {
            // The snapshot description is localized from the session locale, falling back to the
            // English attribute.
            String sDescription = getLocalizedActionValue(stateNode,i,"description",sessUser);
            return snapshot(sID, sDescription, sessUser);
        } else if ("manageDistribution".equalsIgnoreCase(sTypeAction)) {
            try {
                String sConfigName = getActionValue(stateNode, i, "d2_distribution_config");
                String sMode = getActionValue(stateNode, i, "mode");
                IDfSysObject sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));
                String userName = sessUser.getUser(null).getUserName();

                // Only mode exactly "start" takes this branch; any other value, including "", runs
                // the stop branch. With status "10" the tracker is saved after fixDocumentVersion,
                // and status "10" or "11" then leads to initRecipientsRelation and sendMail.
                if (sMode.equals("start")) {
                    ID2cDistributionTracker tracker = D2cDistributionTracker.getObjectInPreparation(sysObject, sConfigName);
                    if (tracker != null) {

                        if (tracker.getStatus().equals("10")) {
                            tracker.fixDocumentVersion(sysObject);
                            tracker.save();
                        }

                        if (tracker.getStatus().equals("10") || tracker.getStatus().equals("11")) {
                            tracker.initRecipientsRelation();
                            tracker.sendMail(userName);
                        }
                    }
                } else {
                    ID2cDistributionTracker tracker = D2cDistributionTracker.getObjectInProgress(sysObject, sConfigName);
                    if (tracker != null) {
                        // The in-progress tracker is set to status "12" and a d2_distribution_stop
                        // audit is written with the tracker's name.
                        tracker.changeTrackerStatus("12");
                        D2AuditConfig.apply(sysObject, "d2_distribution_stop", userName, tracker.getObjectName(), "", "", "", null);
                    }
                }
            } catch (DfException e) {
                // Distribution errors are only logged, so the action still returns the success
                // result created at the start.
                LOG.error(e.getMessage());
            } catch (MessagingException e) {
                LOG.error(e.getMessage());
            }
        }
        return actionReturn;
    }

    /**
     * Uses the session's time zone, or the JVM default when it cannot be read, then expands the
     * tokens without a time-zone pattern.
     */
    public static String eval(String sAlias, String sID, IDfSession sessUser, Locale locale) {
        String timeZoneId;
        try {
            timeZoneId = DfSessionUtil.getTimeZoneId(sessUser);
        } catch (DfException e) {
            timeZoneId = TimeZone.getDefault().getID();
        }

        return eval(sAlias, sID, sessUser, locale, timeZoneId);
    }

    public static String eval(String sAlias, String sID, IDfSession sessUser, Locale locale, String timeZoneId) {
        return eval(sAlias, sID, sessUser, locale, timeZoneId, false);
    }

    /**
     * Replaces tokens in a fixed order: $USER, $TODAY, $NOW, $value(, $alias(, $dqlvalue(. Earlier
     * replacements feed later ones, so $USER inside a $dqlvalue( query is already resolved when
     * the query runs. Any failing step leaves its tokens as they were and continues.
     */
    public static String eval(String sAlias, String sID, IDfSession sessUser, Locale locale, String timeZoneId, boolean includeTZPattern) {
        // $USER VALUE
        if (sAlias.indexOf("$USER") != -1) {
            try {
                // If the login name cannot be read, $USER stays in the text unchanged.
                sAlias = StringUtil.replaceAll(sAlias, "$USER", sessUser.getLoginUserName());
            } catch (DfException e) {
            }
        }
        // $TODAY VALUE
        if (sAlias.indexOf("$TODAY") != -1) {
            // $TODAY becomes the localized date only, while $NOW below becomes date and time, both
            // in timeZoneId.
            sAlias = StringUtil.replaceAll(sAlias, "$TODAY", DfUtilEx.getLocalizedDate(new Date(), locale, timeZoneId, includeTZPattern));
        }
        // $NOW VALUE
        if (sAlias.indexOf("$NOW") != -1) {
            sAlias = StringUtil.replaceAll(sAlias, "$NOW", DfUtilEx.getLocalizedDateTime(new Date(), locale, timeZoneId, includeTZPattern));
        }
        // $VALUE()
        if (sAlias.indexOf("$value(") != -1) {
            try {
                // $value( tokens read attributes of the object sID as seen through the user
                // session.
                IDfPersistentObject perObj = sessUser.getObject(new DfId(sID));
                sAlias = D2Util.replaceDollarValue(sAlias, perObj);
            } catch (DfException e) {
                LOG.error("{}", e);
            }
        }
        // $ALIAS
        if (sAlias.indexOf("$alias(") != -1) {
            try {
                sAlias = DfUtilEx.replaceDollarAlias(sAlias, sessUser, false);
            } catch (DfException e) {
                LOG.error("{}", e);
            }
        }
        // $DQLVALUE()
        if (sAlias.indexOf("$dqlvalue(") != -1) {
            try {
                IDfPersistentObject perObj = sessUser.getObject(new DfId(sID));
                sAlias = DfUtilEx.replaceDollarDqlValue(sAlias, perObj, sessUser, ",", "");
            } catch (DfException e) {
                LOG.error("{}", e);
            }
        }

        return sAlias;
    }

    /**
     * Checks the object out under the user session, passing "workoffline" as the special
     * application value. The login name is read for the log only, so its failure does not stop the
     * checkout.
     */
    public ID2LifecycleReturn workOffline(String sID, IDfSession session) {
        ID2LifecycleReturn oReturn = new D2LifecycleReturn(sID);
        String sUser = "";
        try {
            sUser = session.getLoginUserName();
            LOG.info("Workoffline by user :{}", sUser);

        } catch (DfException e1) {
            LOG.error("{}", e1);
        }

        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            sysObject.checkoutEx("", "", "workoffline");
        } catch (DfException e) {
            LOG.error("{}", e);
            oReturn.addError(e.getMessage());
        }
        return oReturn;
    }

    /**
     * Collects all other versions of the object's chronicle that match the optional filter. Unless
     * bDestroyAnnotated is set, versions with a DM_ANNOTATE or D2_ANNOTATE child relation are
     * kept. The remaining IDs are joined with "¬" and handed to D2DeleteObjectMethod in one call.
     */
    private ID2LifecycleReturn destroyVersions(String sID, String sFilter, boolean bDestroyAnnotated,
                                               IDfSession sessAdmin) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));
            LOG.info("Destroying old version  :{}({})", sysObject.getObjectName(), sID);

            List listIDs = new ArrayList();
            // (all) includes non-current versions, and the current object is excluded, so the
            // version being promoted survives.
            String dql = "select r_object_id from " + sysObject.getTypeName() + " (all) where i_chronicle_id='"
                    + sysObject.getChronicleId() + "' and r_object_id<>'" + sysObject.getObjectId() + "'";

            if (sFilter != null && sFilter.length() > 0) {
                dql += " and (" + sFilter + ")";
            }

            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            query.setDQL(dql);
            try {
                col = query.execute(sessAdmin, IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    listIDs.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
                }
                col.close();
            } catch (DfException de) {
                LOG.info("Catched DQL errror  :{}", de.getMessage());
            }

            String sDestroyIDs = "";
            if (!bDestroyAnnotated) {
                for (int i = 0; i < listIDs.size(); i++) {
                    boolean bHasAnnotation = false;
                    IDfSysObject antObj = (IDfSysObject) sessAdmin.getObject((IDfId) listIDs.get(i));
                    // check whether there is an annotation
                    IDfCollection colAnnoted = antObj.getChildRelatives("DM_ANNOTATE");
                    bHasAnnotation = colAnnoted.next();
                    colAnnoted.close();
                    if (!bHasAnnotation) {
                        // check native notes
                        IDfCollection colNativeNotes = antObj.getChildRelatives("D2_ANNOTATE");
                        bHasAnnotation = colNativeNotes.next();
                        colNativeNotes.close();
                        if (!bHasAnnotation) {
                            if (sDestroyIDs.length() > 0) {
                                sDestroyIDs += "¬";
                            }
                            sDestroyIDs += listIDs.get(i);
                        }
                    }
                }
            } else {
                for (int i = 0; i < listIDs.size(); i++) {

                    if (sDestroyIDs.length() > 0) {
                        sDestroyIDs += "¬";
                    }
                    sDestroyIDs += listIDs.get(i);
                }
            }

            LOG.info("Destroying ID list :{}", sDestroyIDs);
            // With nothing left to delete, the delete method is not started.
            if (sDestroyIDs.length() > 0) {
                Map<String, Object> arguments = new HashMap<String, Object>();

                arguments.put("-list_id", sDestroyIDs);
                D2Method.start(sessAdmin, D2DeleteObjectMethod.class, arguments);
            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }

        return actionReturn;
    }

    /**
     * Builds alias values for each performer of the workflow config, checks performer limits and
     * entry criteria, then creates, saves, initializes and starts a workflow tracker with the
     * object attached. Errors are returned as messages in the result; other exception types
     * propagate.
     */
    public ID2LifecycleReturn launchWorkFlow(String sID, String sWorkFlowConfigName, String sNote,
                                             String sWorkFlowName, IDfSession sessionUser, Locale locale) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        Map performersMap = new HashMap();
        boolean bNotifyOnStart = false;
        try {
            LOG.info("ACTION : launchworkflow (workflowConfigName :{}, workflowName :{},note :{},user :{})",
                    new Object[]{sWorkFlowConfigName, sWorkFlowName, sNote, sessionUser.getLoginUserName()});

            ID2WorkflowConfig workFlowConfig = D2WorkflowConfig.getInstanceByName(sessionUser,
                    sWorkFlowConfigName);
            IDfSysObject sysObject = (IDfSysObject) sessionUser.getObject(new DfId(sID));
            IDfProcess process = (IDfProcess) sessionUser
                    .getObjectByQualification("dm_process where object_name='"
                            + DfUtil.escapeQuotedString(workFlowConfig.getAssociatedDmProcess())
                            + "'");
            List aliases = new ArrayList();
            List performers = workFlowConfig.getPerformerAliasNames();
            for (int i = 0; i < performers.size(); i++) {
                String performer = (String) performers.get(i);
                // performersMap is created empty in this method, so performers are resolved from
                // the config's defaults. A required performer without a default stops the launch
                // with "<name> is missing."
                D2WorkflowAliasValue aliasDefault = getDefaultAliasValue(workFlowConfig, performer, sysObject);
                if (isRequired(workFlowConfig, performer)) {
                    if (performersMap.containsKey(performer)) {
                        if (performersMap.get(performer) == null) {
                            actionReturn.addError(performer + " is missing.");
                            return actionReturn;
                        }
                        if (performersMap.get(performer) instanceof List && ((List) performersMap.get(performer)).size() == 0) {
                            actionReturn.addError(performer + " is missing.");
                            return actionReturn;
                        }
                        if (performersMap.get(performer) instanceof String && ((String) performersMap.get(performer)).length() == 0) {
                            actionReturn.addError(performer + " is missing.");
                            return actionReturn;
                        }
                    } else if (aliasDefault == null) {
                        actionReturn.addError(performer + " is missing.");
                        return actionReturn;
                    }
                }
            }
            // Builds the alias list. For performers taken from performersMap, list-type inputs are
            // expanded to user names within groups before counting.
            for (int i = 0; i < performers.size(); i++) {
                int performerSize = 0;
                String performer = (String) performers.get(i);
                if (performersMap.containsKey(performer)) {
                    List aliasValues = new ArrayList();
                    if (performersMap.get(performer) instanceof String) {
                        aliasValues.add(performersMap.get(performer));
                    } else {
                        aliasValues = (List) performersMap.get(performer);
                    }
                    String sTypeInput = workFlowConfig.getAliasTypeForPerformer(performer);
                    if (sTypeInput.equals(D2WorkflowAliasValue.INPUT_TYPE_LIST)) {
                        aliasValues = new ArrayList(DfUserUtil.computeUserNamesInGroups(getSession(), aliasValues));
                    }
                    performerSize = aliasValues.size();
                    aliases.add(new D2WorkflowAliasValue(performer, aliasValues, sTypeInput));
                } else {
                    D2WorkflowAliasValue alias = getDefaultAliasValue(workFlowConfig,
                            performer, sysObject);
                    if (alias != null) {
                        D2WorkflowAliasValue defaultAlias = getDefaultAliasValue(workFlowConfig, performer, sysObject);
                        performerSize = defaultAlias.getListValues().size();
                        aliases.add(defaultAlias);
                    }

                }
                ID2cPreferences prefObj = D2cPreferences.getInstance(sessionUser);
                int maxUserPerType = prefObj.getMaxPerformersPerPerformerType();
                // A preference of -1 means no limit. Example: a limit of 3 and a default alias
                // holding 4 users returns the localized MAX_PERFORMERS_ALLOWED message with (3,
                // performer, object name).
                if (maxUserPerType != -1 && performerSize > maxUserPerType) {
                    MultiResourceBundle resourceFile = MultiResourceBundle.getBundle(D2LifecycleConfig.class.getName(), DfSessionUtil.getLocale(sysObject.getSession()));
                    String sMessage = resourceFile.getString("MAX_PERFORMERS_ALLOWED");
                    sMessage = MessageFormat.format(sMessage, new String[]{Integer.toString(maxUserPerType), performer, sysObject.getObjectName()});
                    actionReturn.addError(sMessage);
                    LOG.error("sMessage: " + sMessage);
                    return actionReturn;
                }
            }

            // The workflow config's own entry criteria are checked after the performers, and all
            // their errors are returned together.
            ID2ConditionReturn testWorkflowCondition = workFlowConfig.verifyEntryCriteria(sysObject);
            if (testWorkflowCondition.isFailed()) {
                actionReturn.addErrors(testWorkflowCondition.getAllErrors());
                return actionReturn;
            }

            if (sWorkFlowName.length() == 0) {
                String timeZoneId;
                try {
                    timeZoneId = DfSessionUtil.getTimeZoneId(sessionUser);
                } catch (DfException e) {
                    timeZoneId = TimeZone.getDefault().getID();
                }

                boolean includeTZPattern = true;
                // An empty name becomes "<config name>_<localized date-time>".
                sWorkFlowName = workFlowConfig.getObjectName() + "_" + DfUtilEx.getLocalizedDateTime(new Date(), locale, timeZoneId, includeTZPattern);
            }

            LOG.info("Starting workflow tracker : {}", sWorkFlowName);
            ID2cWorkflowTracker workflowTracker = D2cWorkflowTracker.newObject(sessionUser,
                    sWorkFlowName);
            workflowTracker.updateTrackerAliases(aliases);
            workflowTracker.setWorkflowConfigName(workFlowConfig.getObjectName());
            workflowTracker.setWorkflowTemplate(process);
            // The object is attached under its first version label.
            workflowTracker.addAttachment(sysObject, sysObject.getVersionLabel(0), true);
            if (sNote == null) {
                sNote = "";
            }
            // Both notification flags are written as false before the first save.
            workflowTracker.setBoolean("send_notif_on_start", bNotifyOnStart);
            workflowTracker.setBoolean("send_notif_before_end", false);
            // The tracker is saved before initWorkflow and startWorkflow run on it.
            workflowTracker.save();
            workflowTracker.initWorkflow();
            workflowTracker.startWorkflow(sNote);

            LOG.info("Workflow tracker started.");
        } catch (C6ObjectNotFoundByNameException e) {
            actionReturn.addError(e.getMessage());
        } catch (DfException e) {
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Looks up the dialog node whose id equals the performer name and reads requiredOnStartup,
     * false by default. A dialog XML that cannot be parsed makes the performer optional.
     */
    public boolean isRequired(ID2WorkflowConfig workFlowConfig, String name) throws DfException {
        XmlNode performer = null;
        try {
            performer = D2WorkflowConfig.getMatchingXmlNode(workFlowConfig.getXmlForDialog(), "id", name);
        } catch (SAXException e) {
            return false;
        }
        return performer != null && performer.getBooleanAttribute("requiredOnStartup", false);
    }

    /**
     * Any exception while computing the default becomes null, which launchWorkFlow reads as "no
     * default".
     */
    private D2WorkflowAliasValue getDefaultAliasValue(ID2WorkflowConfig workFlowConfig,
                                                      String name, IDfSysObject sysObject) {
        try {
            return workFlowConfig.getDefaultAliasValueForPerformer(name, sysObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies the ACL configuration under the user's name and saves with saveLock through the
     * admin wrapper. Version-mismatch or cannot-save messages cause another attempt; other
     * DfExceptions go to the outer catch and become errors. Any other exception records an error,
     * re-fetches the object and ends the loop, because success stays true.
     */
    private ID2LifecycleReturn applySecurity(String sUserName, String sID, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            sysObject.fetch(null);

            // SAVE WITH RETRY LOOP
            LOG.debug("applySecurity :: RetryLogic");
            boolean success = false;
            // The loop runs while attempts remain and the last attempt was marked unsuccessful;
            // success is set to true at the start of each try, so only the mismatch branch forces
            // another pass.
            for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
                try {
                    success = true;
                    if (iRetry > 1)
                        LOG.info("Success after retry.");
                    IDfAdminSysObject adminObj = new DfAdminSysObject(sysObject);
                    LOG.info("Apply security on :{}", sysObject.getObjectName());
                    D2AclConfig.apply(sUserName, sysObject);

                    // SAVE
                    adminObj.saveLock(true);
                    if (iRetry > 1)
                        LOG.info("Success after retry.");
                } catch (DfException e) {
                    // listen only for version mismatch error
                    if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                            || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                        success = false;
                        if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                        }
                    } else {
                        throw e;
                    }
                } catch (Exception e1) {
                    LOG.error("Error during SAVE: {}", e1);
                    actionReturn.addError(e1.getMessage());
                    try {
                        sysObject.fetch(null);

                    } catch (DfException e2) {
                        LOG.error("Error during fetch2: {}", e2);
                        actionReturn.addError(e2.getMessage());

                    }
                }

            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Same retry pattern as applySecurity, applying the auto-link configuration under the user's
     * name before saveLock.
     */
    private ID2LifecycleReturn applyAutolink(String sUserName, String sID, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));

            sysObject.fetch(null);

            // SAVE WITH RETRY LOOP
            LOG.debug("applyAutolink :: RetryLogic");
            boolean success = false;
            for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
                try {
                    success = true;

                    IDfAdminSysObject adminObj = new DfAdminSysObject(sysObject);
                    LOG.info("Apply autolink on :{}", sysObject.getObjectName());
                    D2LinkConfig.apply(sUserName, sysObject);

                    // SAVE
                    adminObj.saveLock(true);
                    if (iRetry > 1) {
                        LOG.info("Success after retry.");
                    }
                } catch (DfException e) {
                    // listen only for version mismatch error
                    if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                            || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                        success = false;
                        if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                        }
                    } else {
                        throw e;
                    }
                } catch (Exception e1) {
                    LOG.error("Error during SAVE: {}", e1);
                    actionReturn.addError(e1.getMessage());
                    try {
                        sysObject.fetch(null);

                    } catch (DfException e2) {
                        LOG.error("Error during fetch2: {}", e2);
                        actionReturn.addError(e2.getMessage());

                    }
                }

            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Same retry pattern as applySecurity, applying the naming configuration before saveLock.
     */
    private ID2LifecycleReturn applyAutonaming(String sUserName, String sID, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            sysObject.fetch(null);

            // SAVE WITH RETRY LOOP
            LOG.debug("applyAutonaming :: RetryLogic");
            boolean success = false;
            for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
                try {
                    success = true;

                    IDfAdminSysObject adminObj = new DfAdminSysObject(sysObject);
                    LOG.info("Apply autonaming on :{}", sysObject.getObjectName());
                    D2NamingConfig.apply(sUserName, sysObject, false);

                    // SAVE
                    adminObj.saveLock(true);
                    if (iRetry > 1) {
                        LOG.info("Success after retry.");
                    }
                } catch (DfException e) {
                    // listen only for version mismatch error
                    if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                            || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                        success = false;
                        if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                        }
                    } else {
                        throw e;
                    }
                } catch (Exception e1) {
                    LOG.error("Error during SAVE: {}", e1);
                    actionReturn.addError(e1.getMessage());
                    try {
                        sysObject.fetch(null);

                    } catch (DfException e2) {
                        LOG.error("Error during fetch2: {}", e2);
                        actionReturn.addError(e2.getMessage());

                    }
                }

            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Writes one attribute under the admin session inside the retry loop. A missing attribute logs
     * a warning and returns without an error. When a modifier is given, r_modifier is overridden
     * and r_modify_date is passed as null in the same save. The result of the last doSetAttribute
     * call replaces actionReturn.
     */
    public ID2LifecycleReturn setAttribute(String sID, String sAttr, String sVal, IDfSession session,
                                           String sModifier, Locale locale, List<String> inGridAttributes) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        LOG.info("ACTION : setAttribute ({},{},session :{},modifier :{})", new Object[]{sAttr, sVal, session.toString(), sModifier});
        try {
            IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(sID));

            if (!sysObj.hasAttr(sAttr)) {
                LOG.warn("Attribute not found :{}", sAttr);
                // attribute doesn't exist
                return actionReturn;
            }

            // SAVE WITH RETRY LOOP
            LOG.debug("setAttribute :: RetryLogic");
            boolean success = false;
            for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
                try {
                    success = true;
                    IDfAdminSysObject adminObj = new DfAdminSysObject(sysObj);
                    // valCount only feeds the log line after the save and does not affect what is
                    // written.
                    int valCount = 1;
                    if (DfTypeUtil.isAttrRepeating(sysObj, sAttr)) {
                        valCount = sysObj.getValueCount(sAttr);
                    }

                    actionReturn = doSetAttribute(sysObj, sID, sAttr, sVal, session, locale, inGridAttributes);

                    if (sModifier != null && sModifier.length() > 0) {
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        attributes.put("r_modifier", sModifier);
                        // to not update modified_date
                        attributes.put("r_modify_date", null);
                        adminObj.setOtherOracleAttributes(attributes);
                    }

                    // doSetAttribute changes the object in memory only; this is the save that
                    // persists it.
                    adminObj.save(true);
                    valCount = sysObj.getValueCount(sAttr);
                    LOG.info("ACTION : after setAttribute ({},{},session :{},modifier :{})",
                            new Object[]{sAttr, valCount, session.toString(), sModifier});

                    if (iRetry > 1) {
                        LOG.info("Success after retry.");
                    }
                } catch (DfException e) {
                    // listen only for version mismatch error
                    if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                            || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                        success = false;
                        if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                        }
                    } else {
                        throw e;
                    }
                } catch (Exception e1) {
                    LOG.error("Error during SAVE: {}", e1);
                    actionReturn.addError(e1.getMessage());
                    try {
                        sysObj.fetch(null);
                    } catch (DfException e2) {
                        LOG.error("Error during fetch2: {}", e2);
                        actionReturn.addError(e2.getMessage());
                    }
                }
            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Writes the value into the object in memory without saving. For repeating attributes: null
     * clears all values; a value containing "#####" goes to DfObjectUtil.processRepeatingAttr;
     * otherwise all values are cleared and the "¬"-separated parts appended. Example: "a¬b¬c"
     * gives [a, b, c]. Single attributes treat null as "", and time attributes parse the value
     * with the locale and time zone.
     */
    public ID2LifecycleReturn doSetAttribute(IDfSysObject sysObj, String sID, String sAttr,
                                             String sVal, IDfSession session, Locale locale, List<String> inGridAttributes) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        LOG.info("ACTION : doSetAttribute ({},{},session :{})", new Object[]{sAttr, sVal, session.toString()});
        try {
            String timeZoneId = DfSessionUtil.getTimeZoneId(session);
            if (DfTypeUtil.isAttrRepeating(sysObj, sAttr)) {
                if (sVal != null) {
                    if (sVal.contains("#####")) {
                        LOG.debug("{} (id : {} ) {} update : {} => {}", new Object[]{
                                sysObj.getObjectName(), sysObj.getObjectId(), sAttr, sysObj.getValue(sAttr), sVal
                        });
                        SimpleDateFormat dateFormat;
                        // English locales use the English date-time format and every other
                        // language uses the French one.
                        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                            dateFormat = (SimpleDateFormat) DfUtilEx.getEnglishDateTimeFormat(timeZoneId);
                        } else {
                            dateFormat = (SimpleDateFormat) DfUtilEx.getFrenchDateTimeFormat(timeZoneId);
                        }
                        DfObjectUtil.processRepeatingAttr(sysObj, inGridAttributes, dateFormat, sAttr, sVal);
                    } else {
                        // set single / repeating Attribute Value
                        sysObj.truncate(sAttr, 0);
                        List listValues = StringUtil.split(sVal, "¬");

                        for (int iVal = 0; iVal < listValues.size(); iVal++) {
                            String sValRep = (String) listValues.get(iVal);

                            // Each part of a time attribute is parsed separately, so every part
                            // must be a date in the locale's format.
                            if (sysObj.getAttrDataType(sAttr) == IDfType.DF_TIME) {
                                // SAVE WITH TIMEZONE
                                LOG.info("appendtime ({}) : {} = {}({})", new Object[]{
                                        sID, sAttr, sValRep, DfUtilEx.getFrenchDateFormat(timeZoneId)});
                                sysObj.appendTime(sAttr, DfUtilEx.getDfTime(sValRep, locale, timeZoneId));
                            } else {
                                sysObj.appendString(sAttr, sValRep);
                                LOG.info("appendstring ({}) : {}[{}] = {}", new Object[]{
                                        sID, sAttr, new Integer(iVal), sValRep});
                            }
                        }
                    }
                } else {
                    sysObj.truncate(sAttr, 0);
                    LOG.info("truncate ({}) : {} = {}", new Object[]{sID, sAttr});
                }
            } else {
                if (sVal == null) {
                    sVal = "";
                }
                if (sysObj.getAttrDataType(sAttr) == IDfType.DF_TIME) {
                    // SAVE WITH TIMEZONE
                    LOG.info("settime ({}) : {} = {}({})", new Object[]{
                            sID, sAttr, sVal, DfUtilEx.getFrenchDateFormat(timeZoneId)});
                    sysObj.setTime(sAttr, DfUtilEx.getDfTime(sVal, locale, timeZoneId));
                } else {
                    LOG.info("setstring ({}) : {} = {}", new Object[]{sID, sAttr, sVal});
                    sysObj.setString(sAttr, sVal);
                }
            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }

        return actionReturn;
    }

    /**
     * Adds or removes a version label on the object and saves it. An empty label returns without
     * an error. Unmark only acts when the label is present in r_version_label. The modifier
     * override applies only when a label changed, but save runs in every other case too.
     */
    public ID2LifecycleReturn setMark(String sID, String sTypeAction, String sLabelMark, IDfSession session,
                                      String sModifier) {

        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);

        LOG.info("ACTION : {} ({},session :{},modifier :{})", new Object[]{sTypeAction, sLabelMark, session.toString(), sModifier});

        try {
            IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(sID));
            sysObj.fetch(null);
            boolean bUpdated = false;

            if (sLabelMark.length() == 0) {
                LOG.error("Mark label is Null");
                return actionReturn;
            }
            IDfAdminSysObject adminObj = new DfAdminSysObject(sysObj);
            if (sTypeAction.equalsIgnoreCase("mark")) {
                LOG.info("Mark ({}) : {}", sID, sLabelMark);
                sysObj.mark(sLabelMark);
                bUpdated = true;
            } else if (sTypeAction.equalsIgnoreCase("unmark")) {
                LOG.info("UnMark ({}) : {}", sID, sLabelMark);
                if (sysObj.findString("r_version_label", sLabelMark) != -1) {
                    sysObj.unmark(sLabelMark);
                    bUpdated = true;
                } else {
                    LOG.info("UnMark ({}) : {} label is missing", sID, sLabelMark);
                }
            }
            if (bUpdated && sModifier != null && sModifier.length() > 0) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("r_modifier", sModifier);
                // to not update modified_date
                attributes.put("r_modify_date", null);
                adminObj.setOtherOracleAttributes(attributes);
            }

            adminObj.save();
        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }

        return actionReturn;
    }

    /**
     * Retry wrapper around doSetRepeatingAttribute with the same modifier override and mismatch
     * handling as setAttribute. A missing attribute is logged and returns without an error.
     */
    public ID2LifecycleReturn setRepeatingAttribute(String sID, String sAttr, String sVal, String sMode,
                                                    boolean bRemoveDuplicate, IDfSession session, String sModifier, Locale locale) {
        LOG.info("ACTION : setRepeatingAttribute ({},{},session :{},modifier :{})", new Object[]{sAttr, sVal, session.toString(), sModifier});
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(sID));
            if (!sysObj.hasAttr(sAttr)) {
                LOG.error("Attribute not found :{}", sAttr);
                // attribute doesn't exist
                return actionReturn;
            }

            // SAVE WITH RETRY LOOP
            LOG.debug("setRepeatingAttribute :: RetryLogic");
            boolean success = false;
            for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
                try {
                    success = true;
                    IDfAdminSysObject adminObj = new DfAdminSysObject(sysObj);
                    actionReturn = doSetRepeatingAttribute(sysObj, sID, sAttr, sVal, sMode, bRemoveDuplicate, session, locale);

                    if (sModifier != null && sModifier.length() > 0) {
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        attributes.put("r_modifier", sModifier);
                        // to not update modified_date
                        attributes.put("r_modify_date", null);
                        adminObj.setOtherOracleAttributes(attributes);
                    }

                    adminObj.save(true);
                    if (iRetry > 1) {
                        LOG.info("Success after retry.");
                    }
                } catch (DfException e) {
                    // listen only for version mismatch error
                    if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                            || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                        success = false;
                        if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                        }
                    } else {
                        throw e;
                    }
                } catch (Exception e1) {
                    LOG.error("Error during SAVE: {}", e1);
                    actionReturn.addError(e1.getMessage());
                    try {
                        sysObj.fetch(null);

                    } catch (DfException e2) {
                        LOG.error("Error during fetch2: {}", e2);
                        actionReturn.addError(e2.getMessage());

                    }
                }
            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Mode "reset" removes all values. Otherwise a time value is parsed and, when duplicates are
     * allowed or absent, appended or inserted at index 0. A $repeatingvalue( expression is
     * resolved against the object and split on commas; plain strings follow the time logic. Modes
     * other than append, insert and reset change nothing.
     */
    public ID2LifecycleReturn doSetRepeatingAttribute(IDfSysObject sysObj, String sID, String sAttr, String sVal, String sMode,
                                                      boolean bRemoveDuplicate, IDfSession session, Locale locale) {
        LOG.info("ACTION : doSetRepeatingAttribute ({},{},{},{},session :{})",
                new Object[]{sAttr, sVal, sMode, bRemoveDuplicate, session.toString()});
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {

            if (sMode.equals("reset")) {
                // reset
                LOG.info("resetAttr ({}) : {}", sID, sAttr);
                sysObj.removeAll(sAttr);
            } else {
                if (sysObj.getAttrDataType(sAttr) == IDfType.DF_TIME) {
                    String timeZoneId = DfSessionUtil.getTimeZoneId(session);
                    IDfTime dftime = DfUtilEx.getDfTime(sVal, locale, timeZoneId);
                    int index = sysObj.findTime(sAttr, dftime);
                    if (!bRemoveDuplicate || index == -1) {
                        // SAVE WITH TIMEZONE
                        LOG.info("settime ({}) : {} = {}({})", new Object[]{
                                sID, sAttr, sVal, DfUtilEx.getFrenchDateFormat(timeZoneId)});
                        if (sMode.equals("append")) {
                            sysObj.appendTime(sAttr, DfUtilEx.getDfTime(sVal, locale, timeZoneId));
                        }
                        if (sMode.equals("insert")) {
                            sysObj.insertTime(sAttr, 0, DfUtilEx.getDfTime(sVal, locale, timeZoneId));
                        }
                    }
                } else {
                    if (sVal.indexOf("$repeatingvalue(") != -1) {
                        try {
                            D2DollarDataResolver dataResolver = new D2DollarDataResolver(sysObj.getSession());
                            dataResolver.put(sysObj);
                            String repeatingValues = D2DollarReplace.getString(sVal, dataResolver);
                            if (!StringUtils.isNullOrEmpty(repeatingValues)) {
                                String[] values = repeatingValues.split(COMMA);
                                LOG.debug("replaced Value {} => {}", sVal, repeatingValues);
                                if (sMode.equals("append")) {
                                    for (String val : values) {
                                        sysObj.appendString(sAttr, val);
                                    }
                                }
                                if (sMode.equals("insert")) {
                                    // Inserting at index 0 from the last value backwards keeps the
                                    // resolved order at the front. Example: "a,b,c" inserted into
                                    // [x] gives [a, b, c, x]. removeDuplicate is not applied to
                                    // these values.
                                    for (int i = values.length - 1; i >= 0; i--) {
                                        sysObj.insertString(sAttr, 0, values[i]);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOG.error("{}", e);
                            actionReturn.addError(e.getMessage());
                        }
                    } else {
                        int index = sysObj.findString(sAttr, sVal);
                        // With removeDuplicate set, a value already present (found by findString)
                        // is skipped. Example: [a, b] with "b" stays unchanged.
                        if (!bRemoveDuplicate || index == -1) {
                            LOG.info("setstring ({}) : {} = {}", new Object[]{sID, sAttr, sVal});
                            if (sMode.equals("append")) {
                                sysObj.appendString(sAttr, sVal);
                            }
                            if (sMode.equals("insert")) {
                                sysObj.insertString(sAttr, 0, sVal);
                            }
                        }
                    }
                }
            }
        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }

        return actionReturn;
    }

    /**
     * Applies every child of a setproperties element to one object and saves once at the end, with
     * no retry loop. Missing attributes are skipped with a warning. A set child goes to
     * doSetAttribute and other children use doSetRepeatingAttribute with their own mode and
     * removeDuplicate.
     */
    public ID2LifecycleReturn setProperties(String sID, XmlNode setPropsNode, IDfSession session, String sModifier, Locale locale, List<String> inGridAttributes) {
        LOG.info("ACTION : setProperties ({}, {}, session :{}, modifier :{})",
                new Object[]{session.toString(), sModifier});
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        ID2LifecycleReturn subActionReturn = new D2LifecycleReturn(sID);

        List<XmlNode> propNodes = setPropsNode.getChildNodes();
        try {

            IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(sID));
            IDfAdminSysObject adminObj = new DfAdminSysObject(sysObj);

            for (int i = 0; i < propNodes.size(); i++) {

                XmlNode propNode = propNodes.get(i);
                String propType = propNode.getName();
                String attrName = propNode.getStringAttribute("name");

                if (!sysObj.hasAttr(attrName)) {
                    LOG.warn("Attribute not found :{}", attrName);
                } else {
                    String attrValue = propNode.getStringAttribute("value");
                    // Every present value is expanded with eval. Elements other than set go to
                    // doSetRepeatingAttribute with their own mode.
                    if (attrValue != null) {
                        attrValue = eval(attrValue, sID, session, locale);
                    }

                    if ("set".equalsIgnoreCase(propType)) {
                        subActionReturn = doSetAttribute(sysObj, sID, attrName, attrValue, session, locale, inGridAttributes);
                    } else {
                        String mode = propNode.getStringAttribute("mode");
                        Boolean removeDuplicate = Boolean.parseBoolean(propNode.getStringAttribute("removeDuplicate"));
                        subActionReturn = doSetRepeatingAttribute(sysObj, sID, attrName, attrValue, mode, removeDuplicate, session, locale);
                    }

                    if (!subActionReturn.isSuccess()) {
                        // Each failure is prefixed with its element name, and its errors are
                        // joined with a newline and indent.
                        actionReturn.addError(propType + " " + subActionReturn.getError("\n   "));
                    }
                }
            }

            // A single failed child blocks the whole save, so no property from this action is
            // persisted.
            if (actionReturn.isSuccess()) {
                if (sModifier != null && sModifier.length() > 0) {
                    Map<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("r_modifier", sModifier);
                    // to not update modified_date
                    attributes.put("r_modify_date", null);
                    adminObj.setOtherOracleAttributes(attributes);
                }

                adminObj.save();
            }

        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }

        return actionReturn;
    }

    /**
     * Copies the values of sAttrFrom into sAttrTo. "replace" clears the target and then appends;
     * "addafter" appends; "addbefore" inserts each value at index 0, so the copied values end up
     * reversed at the front. Example: copying [a, b] with addbefore onto [x] gives [b, a, x]. An
     * empty mode or a missing attribute returns without an error.
     */
    public ID2LifecycleReturn copyRepeatingAttribute(String sID, String sAttrTo, String sAttrFrom, String sMode,
                                                     boolean bRemoveDuplicate, IDfSession session, String sModifier, Locale locale) {
        LOG.info("ACTION : copyRepeatingAttribute ({},{},session :{},modifier :{})", new Object[]{sAttrTo, sAttrFrom, session.toString(), sModifier});
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(sID));
            if (sMode.equals("")) {
                LOG.error("No mode defined.");
                return actionReturn;
            }
            if (!sysObj.hasAttr(sAttrTo)) {
                LOG.error("Source Attribute not found :{}", sAttrTo);
                // attribute doesn't exist
                return actionReturn;
            }
            if (!sysObj.hasAttr(sAttrFrom)) {
                LOG.error("Destination Attribute not found :{}", sAttrFrom);
                // attribute doesn't exist
                return actionReturn;
            }

            IDfAdminSysObject adminObj = new DfAdminSysObject(sysObj);

            // "reset" mode before replacing the attribute
            if (sMode.equals("replace")) {
                // reset
                LOG.info("resetAttr ({}) : {}", sID, sAttrTo);
                sysObj.removeAll(sAttrTo);
            }

            // Values are read as strings and parsed again for time targets, so they must be in the
            // locale's date format.
            int nbrValues = sysObj.getValueCount(sAttrFrom);
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < nbrValues; i++) {
                String value = sysObj.getRepeatingString(sAttrFrom, i);
                values.add(value);
            }

            String timeZoneId = DfSessionUtil.getTimeZoneId(session);
            for (String value : values) {
                int index = sysObj.findString(sAttrTo, value);
                // Duplicates are detected with findString on the target, which is also used when
                // the target is a time attribute.
                if (bRemoveDuplicate && index != -1) {
                    continue;
                }

                if (sysObj.getAttrDataType(sAttrTo) == IDfType.DF_TIME) {
                    LOG.info("settime ({}) : {} = {}({})", new Object[]{
                            sID, sAttrTo, value, DfUtilEx.getFrenchDateFormat(timeZoneId)});
                    if (sMode.equals("addbefore")) {
                        // insert repeating value at first position in time attribute
                        LOG.info("AddBefore ({}) : {}", sID, value);
                        sysObj.insertTime(sAttrTo, 0, DfUtilEx.getDfTime(value, locale, timeZoneId));
                    } else if (sMode.equals("addafter") || sMode.equals("replace")) {
                        LOG.info("AddAfter({}) : {}", sID, value);
                        sysObj.appendTime(sAttrTo, DfUtilEx.getDfTime(value, locale, timeZoneId));
                    }
                } else {
                    LOG.info("setstring ({}) : {} = {}", new Object[]{sID, sAttrTo, value});
                    if (sMode.equals("addbefore")) {
                        // insert repeating value at first position in string attribute
                        LOG.info("AddBefore ({}) : {}", sID, value);
                        sysObj.insertString(sAttrTo, 0, value);
                    } else if (sMode.equals("addafter") || sMode.equals("replace")) {
                        LOG.info("AddAfter({}) : {}", sID, value);
                        sysObj.appendString(sAttrTo, value);
                    }
                }
            }

            adminObj.save();
        } catch (DfException e) {
            LOG.error("{}", e);
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Requests a PDF rendition through D2PdfRenderConfig; a DfException becomes the error message.
     */
    public ID2LifecycleReturn renditionRequest(String sID, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            LOG.info("Rendition request for :{}", sysObject.getObjectId());
            D2PdfRenderConfig.apply(sysObject);
        } catch (DfException e) {
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Only virtual documents get a snapshot; any other object succeeds without action.
     */
    public ID2LifecycleReturn snapshot(String sID, String sDescription, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            if (sysObject.isVirtualDocument()) {
                LOG.info("Snapshot for :{}", sysObject.getObjectId());
                D2VDUtil.createSnapshot(sysObject, sDescription);
            }

        } catch (DfException e) {
            actionReturn.addError(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Creates a new version or relabels the current one, then fixes owner, name, modifier and
     * creator and writes a d2_checkin audit. Each attempt flushes the admin session cache and
     * re-reads the object, so a retry after a version mismatch starts from fresh data. It reports
     * the resulting object ID as the new ID.
     */
    public ID2LifecycleReturn makeVersion(String sID, String sType, boolean bKeepSymbolicLabel, IDfSession sessAdmin, IDfSession sessUser) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        IDfSysObject sysObject = null;
        try {
            LOG.info("makeversion :{} / {}", sID, sType);
            LOG.info("User :{}", sessUser.getLoginUserName());
        } catch (DfException e1) {
            LOG.error("{}", e1);

        }

        // RETRY LOOP (only for the full check-in or mark operation)
        LOG.info("makeVersion :: RetryLogic");
        boolean success = false;
        for (int iRetry = 1; iRetry <= D2LifecycleConfig.MISMATCH_RETRY_MAX && !success; iRetry++) {
            try {
                success = true;
                sessAdmin.flushCache(true);
                sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));

                String previousOwnerName = sysObject.getOwnerName();
                String creatorName = sysObject.getCreatorName();
                IDfVersionPolicy versionPolicy = sysObject.getVersionPolicy();

                String sVersionOld = sysObject.getVersionLabels().getImplicitVersionLabel();
                // The implicit label is split into first segment, middle part and last segment.
                // Example: "1.2" gives "1", ".", "2" and becomes "1.3"; "1.2.5" gives "1", ".2.",
                // "5" and becomes "1.2.6". A label without a dot fails here and is handled by the
                // general catch, which records an error.
                String sMajorVersion = sVersionOld.substring(0, sVersionOld.indexOf("."));
                String sMiddleVersion = sVersionOld.substring(sVersionOld.indexOf("."), sVersionOld.lastIndexOf(".") + 1);
                String sMinorVersion = sVersionOld.substring(sVersionOld.lastIndexOf(".") + 1);
                String sNewVersion = "";
                if (sType.equalsIgnoreCase("major") || sType.equalsIgnoreCase("major_same_document")) {
                    // Major versions take the next major label from the object's version policy
                    // instead of computing it.
                    sNewVersion = versionPolicy.getNextMajorLabel();
                } else {
                    if (sType.equalsIgnoreCase("minor") || sType.equalsIgnoreCase("minor_same_document")) {
                        sMinorVersion = String.valueOf(Integer.parseInt(sMinorVersion) + 1);
                        sNewVersion = sMajorVersion + sMiddleVersion + sMinorVersion;
                    }
                }
                sysObject.fetch(null);
                // Starts as the current ID, so same-document types and unrecognized types keep it;
                // only a check-in replaces it.
                IDfId newId = sysObject.getObjectId();
                if (sType.equalsIgnoreCase("major") || sType.equalsIgnoreCase("minor")) {
                    sysObject.checkout();
                    LOG.info("Checkin as :{}", sNewVersion);
                    if (bKeepSymbolicLabel) {
                        // With keep_symbolic_label, the symbolic labels except _NEW_ and _VD_ are
                        // carried to the new version. Example: "2.0" plus labels Approved and
                        // Final gives "2.0,Approved,Final,CURRENT".
                        List symbolicVersions = DfObjectUtil.getSymbolicVersionLabels(sysObject);
                        symbolicVersions.remove("_NEW_");
                        symbolicVersions.remove("_VD_");
                        if (symbolicVersions.size() > 0) {
                            sNewVersion += ',' + ArrayUtil.join(symbolicVersions, ',');
                        }
                    }
                    LOG.info("Checkin as :{}", sNewVersion);
                    // The first argument releases the lock, and the explicit labels include
                    // CURRENT so the new version becomes the current one.
                    newId = sysObject.checkin(false, sNewVersion + "," + DfDocbaseConstants.CURRENT);

                    // A checked-in version gets the session user as its creator; the same-document
                    // types keep the original creator.
                    creatorName = sessUser.getLoginUserName();
                } else {
                    if (sType.equalsIgnoreCase("major_same_document") || sType.equalsIgnoreCase("minor_same_document")) {
                        LOG.info("Mark as :{}", sNewVersion);
                        // The same-document types add the new label to the existing object with
                        // mark and saveLock, then D2Util adjusts the object for the label change.
                        sysObject.mark(sNewVersion);
                        sysObject.saveLock();
                        D2Util.fixAfterMarkVersion(sysObject, sVersionOld, sNewVersion);
                    }

                }

                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("r_modifier", sessUser.getLoginUserName());
                DfObjectUtil.updateOracle(sysObject, attributes);

                // Reload object from database:
                sysObject = (IDfSysObject) sessAdmin.getObject(newId);

                // verification of owner if changed
                String newOwnerName = sysObject.getOwnerName();
                // If the save handed ownership to the admin login, the previous owner is restored;
                // any other owner change is only logged.
                if (!previousOwnerName.equals(newOwnerName) && newOwnerName.equals(sessAdmin.getLoginUserName())) {
                    LOG.debug("Owner has changed : {} => {}", previousOwnerName, newOwnerName);
                    sysObject.setOwnerName(previousOwnerName);
                    sysObject.saveLock();
                } else if (!previousOwnerName.equals(newOwnerName)) {
                    LOG.debug("Owner has changed : {} => {}", previousOwnerName, newOwnerName);
                }

                // Naming is applied for the new owner and saved only when the naming config
                // actually changed something.
                boolean autonamingApplied = D2NamingConfig.apply(newOwnerName, sysObject, false, true);

                if (autonamingApplied) {
                    sysObject.saveLock();
                }

                // fix creator in oracle
                attributes.put("r_creator_name", creatorName);
                // The map still holds r_modifier, so this update writes both the modifier and the
                // creator.
                DfObjectUtil.updateOracle(sysObject, attributes);

                actionReturn.setNewID(sysObject.getObjectId().getId());

                D2AuditConfig.apply(sysObject, "d2_checkin", sType, null, null, null, null);
                LOG.debug("check-in Audit  done...");

                if (iRetry > 1) {
                    LOG.info("Success after retry.");
                }
            } catch (DfException e) {
                // listen only for version mismatch error
                if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
                        || e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
                    success = false;
                    if (iRetry < D2LifecycleConfig.MISMATCH_RETRY_MAX) {
                        LOG.info("Concurrent access problem detected during save. Retry number {}",
                                new Integer(iRetry));
                    }
                } else {
                    // Any other DfException records an error and ends the loop, because success
                    // stays true.
                    actionReturn.addError(e.getMessage());
                }
            } catch (Exception e1) {
                LOG.error("Error during SAVE: {}", e1);
                actionReturn.addError(e1.getMessage());
                try {
                    if (sysObject != null) {
                        sysObject.fetch(null);
                    }
                } catch (DfException e2) {
                    LOG.error("Error during fetch2: {}", e2);
                    actionReturn.addError(e2.getMessage());
                }
            }
        }

        return actionReturn;
    }

    /**
     * Sends the mail defined by the named mailing config for the object. A missing config and
     * messaging or repository errors are only logged, so this action never returns an error.
     */
    public ID2LifecycleReturn sendMail(String sID, String configName, IDfSession session) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            ID2MailingConfig mailingConfig = D2MailingConfig.getInstanceByName(session, configName);
            if (mailingConfig == null) {
                LOG.info("Mailing config '{}' not found.", configName);
                return actionReturn;
            }
            mailingConfig.sendMail(new DfId(sID));
        } catch (MessagingException e) {
            LOG.info(e.getMessage());
        } catch (DfException e) {
            LOG.info(e.getMessage());
        }
        return actionReturn;
    }

    /**
     * Finds the dm_method by name, reads launch_async, and starts it with "-id" plus the raw
     * argument string. It runs locally when the method verb contains "com.documentum.cdf.methods".
     * A code other than empty or "0" adds the returned message as an error. With fetchCurrent, a
     * different current version in the chronicle is reported as the new ID.
     */
    private ID2LifecycleReturn applyMethod(String sID, String methodName, String argument, IDfSession session,
                                           boolean doFetchCurrent) {
        StopWatch stopWatch = new StopWatch(true);
        LOG.debug("D2LifecycleConfig::applyMethod start '{}'", methodName);

        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        try {
            IDfSysObject method = (IDfSysObject) session
                    .getObjectByQualification("dm_method where object_name='" + DfUtil.escapeQuotedString(methodName) + "'");
            if (method == null) {
                actionReturn.addError("Method not found :" + methodName);
                return actionReturn;
            }
            boolean isLaunchAsync = method.getBoolean("launch_async");
            IDfSysObject sysObject = (IDfSysObject) session.getObject(new DfId(sID));
            sysObject.fetch(null);
            LOG.debug("D2LifecycleConfig::applyMethod before session apply '{}' time: {}", methodName, stopWatch);
            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("-id", sID);
            boolean runLocally = false;
            D2MethodInfoCache.MethodInfo methodInfo = D2MethodInfoCache.getCacheValues(session, methodName);
            // The verb check decides where the method runs and is passed to D2Method.start as
            // runLocally.
            if (methodInfo.getVerb().contains("com.documentum.cdf.methods")) {
                runLocally = true;
            }
            Map<String, String> result = D2Method.start(session, session, methodName, isLaunchAsync, arguments, argument, runLocally);
            if (result == null) throw new DfException("Method not found :" + methodName);

            String sCode = result.containsKey("code") ? result.get("code") : "";
            String sMessage = result.containsKey("message") ? result.get("message") : "";
            LOG.info("Result code  : {}", sCode);
            LOG.info("Result message : {}", sMessage);
            LOG.debug("D2LifecycleConfig::applyMethod after session apply '{}' time: {}", methodName, stopWatch);

            // manage the errors
            if (sCode.length() > 0 && !sCode.equals(Integer.toString(0))) {
                actionReturn.addError(sMessage);
            }

            // The plain type query returns a current version only; finding the same ID turns
            // fetchCurrent off so the object is refreshed below instead.
            if (doFetchCurrent) {
                IDfId newId = session
                        .getIdByQualification("dm_sysObject where i_chronicle_id = '" + sysObject
                                .getChronicleId() + "'");
                if (!newId.isNull() && !newId.equals(sysObject.getObjectId())) {
                    actionReturn.setNewID(newId.getId());
                } else {
                    doFetchCurrent = false;
                }
            }

            if (!doFetchCurrent) {
                // Pending in-memory changes are saved before re-fetching, so a fetch does not
                // discard them.
                if (sysObject.isDirty()) {
                    sysObject.saveLock();
                }
                sysObject.fetch(null);
            }

        } catch (DfException e) {
            actionReturn.addError(e.getMessage());
        }
        LOG.debug("D2LifecycleConfig::applyMethod end '{}' time: {}", methodName, stopWatch);

        return actionReturn;

    }

    /**
     * Same child query as testVDChildrenConditions, run with the admin session and the r_link_cnt
     * attribute. Each child with a lifecycle is moved to the target state with the given actions
     * disabled. Failures are merged, and the loop keeps going through every child instead of
     * stopping at the first failure.
     */
    private ID2LifecycleReturn applyVDChildrenActions(String sID, boolean bDescend, String sFilter,
                                                      String sTargetState, String sTypeTransition, IDfSession sessAdmin, IDfSession sessUser, List listDisableActions) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);

        StopWatch stopWatch = new StopWatch(true);
        LOG.info("{} - applyVDChildrenActions", stopWatch);
        try {
            LOG.info("{} - Get object", stopWatch);
            IDfSysObject sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));
            LOG.info("{} - Get object done.", stopWatch);

            if (sysObject.isVirtualDocument() || sysObject.getInt("r_link_cnt") > 0) {
                LOG.info("{} - Get VD", stopWatch);
                String sDescend = "";
                if (bDescend) {
                    sDescend = "DESCEND";
                }
                List listIDs = new ArrayList();
                IDfCollection colVD = null;
                IDfQuery qVD = new DfQuery();

                String sDQLVD = "select r_object_id from dm_sysobject in document ID('" + sID + "') "
                        + sDescend + " with any r_version_label='CURRENT'";

                if (sFilter != null && sFilter.length() > 0) {
                    sDQLVD += " where " + sFilter;
                }

                qVD.setDQL(sDQLVD);
                colVD = qVD.execute(sessAdmin, IDfQuery.DF_READ_QUERY);
                try {
                    while (colVD.next()) {
                        IDfId childID = colVD.getId(DfDocbaseConstants.R_OBJECT_ID);
                        // The root appears in its own in-document query and is skipped by
                        // comparing ID strings.
                        if (!sID.equals(childID.getId())) {
                            listIDs.add(childID);
                        }
                    }
                } finally {
                    colVD.close();
                }

                int iNbChild = listIDs.size();
                LOG.info("{} - Get VD done =>{} children foud.", stopWatch, Integer.toString(iNbChild));
                for (int i = 0; i < iNbChild; i++) {

                    IDfSysObject childObj = (IDfSysObject) sessAdmin.getObject((IDfId) listIDs.get(i));
                    LOG.info("{} - Get lifecyle instance for child.", stopWatch);
                    D2LifecycleManager manager = new D2LifecycleManager(childObj);

                    manager.setDisabledActions(listDisableActions);

                    LOG.info("{} - Get lifecyle instance for child done.", stopWatch);
                    if (manager.getLifecycleCount() > 0) {
                        ID2LifecycleReturn actionChild = manager.apply(childObj, sTargetState, sTypeTransition,
                                null, sessAdmin, sessUser, null, true);
                        if (actionChild == null) {
                            // A null result from the child's apply is recorded as an empty error
                            // entry.
                            actionReturn.addError("");
                        } else if (actionChild.isFailed()) {
                            actionReturn.addErrors(actionChild.getAllErrors());
                        }
                    }
                }
            }

        } catch (DfException e) {
            actionReturn.addError(e.getMessage());
            LOG.error("{}", e);
        }
        return actionReturn;
    }

    /**
     * An empty relation name does nothing. For each related object on the chosen side, the change
     * is tested first and then applied, and the first failing test or apply is returned at once.
     * actionReturn is replaced by each test result, so after a full pass the caller receives the
     * last linked object's test result.
     */
    private ID2LifecycleReturn changeStateLinked(String sID, String relationName, boolean bLinkedChild, String sLifecycleName, String sTargetState,
                                                 String sTypeTransition, IDfSession sessAdmin, IDfSession sessUser) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        StopWatch stopWatch = new StopWatch(true);

        if (sLifecycleName == null) {
            sLifecycleName = "";
        }
        if (sTargetState == null) {
            sTargetState = "";
        }
        if (sTypeTransition == null) {
            sTypeTransition = "";
        }
        LOG.info("{} - changeStateLinked op:{} state:{}", new Object[]{
                stopWatch, sTypeTransition, sTargetState
        });

        if (relationName == null || relationName.length() == 0) {
            return actionReturn;
        }

        try {
            IDfSysObject sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));
            LOG.info("{} - Get object done.", stopWatch);

            LOG.info("{} - Get linked document with relation : {}", stopWatch, relationName);
            D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
            String dql;
            if (bLinkedChild) {
                dql = dqlManager.getChildRelation(sysObject.getObjectId(), relationName);
            } else {
                dql = dqlManager.getParentRelation(sysObject.getChronicleId(), relationName, new DqlRepeatingValuesList(sysObject.getVersionLabels()));
            }

            List<IDfId> listIds = new ArrayList<IDfId>();

            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql);
                // The relation query runs on this config's session, while the linked objects are
                // loaded through the admin session.
                col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    listIds.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }

            LOG.info("Found : {}", Integer.toString(listIds.size()));
            for (int i = 0; i < listIds.size(); i++) {
                IDfSysObject linkedDoc = (IDfSysObject) sessAdmin.getObject(listIds.get(i));
                // A linked object that cannot be loaded ends the loop and returns the result
                // collected so far.
                if (linkedDoc == null) {
                    return actionReturn;
                }

                D2LifecycleManager manager = new D2LifecycleManager(linkedDoc);
                actionReturn = manager.testChangeStateConditions(linkedDoc, sTypeTransition, sTargetState, "", false);
                if (actionReturn != null && actionReturn.isFailed()) {
                    return actionReturn;
                }

                ID2LifecycleReturn actionChild = manager.apply(linkedDoc, sTargetState, sTypeTransition, "",
                        sessAdmin, sessUser, null, false);
                // A null result from apply adds an empty error entry and processing continues with
                // the next object.
                if (actionChild == null && actionReturn != null) {
                    actionReturn.addError("");
                } else if (actionReturn != null && actionChild != null && actionChild.isFailed()) {
                    actionReturn.addErrors(actionChild.getAllErrors());
                    return actionReturn;
                }


            }

        } catch (DfException e) {
            if (actionReturn == null) {
                actionReturn = new D2LifecycleReturn(sID);
            }
            actionReturn.addError(e.getMessage());
            LOG.error("{}", e);
        }
        return actionReturn;
    }

    /**
     * Moves every other version in the chronicle that matches the optional filter to sTargetState,
     * with an empty transition type. Each version is re-fetched, tested and applied; the first
     * failing test or apply ends the method. On an apply failure only that failure's first error
     * is copied. An empty target does nothing.
     */
    private ID2LifecycleReturn changeStateVersion(String sID, String sFilter, String sTargetState, IDfSession sessAdmin, IDfSession sessUser) {
        ID2LifecycleReturn actionReturn = new D2LifecycleReturn(sID);
        StopWatch stopWatch = new StopWatch(true);
        LOG.info("{} - changeStateVersion", stopWatch);

        if (sTargetState == null || sTargetState.length() == 0) {
            return actionReturn;
        }

        try {
            IDfSysObject sysObject = (IDfSysObject) sessAdmin.getObject(new DfId(sID));
            LOG.info("{} - Get object done.", stopWatch);

            LOG.info("{} - Fetch master document.", stopWatch);
            sysObject.fetch(null);

            LOG.info("{} - Get versions document with filter :{}", stopWatch, sFilter);

            String sDQL = "select r_object_id from " + sysObject.getTypeName() + "(all) where i_chronicle_id='"
                    + sysObject.getChronicleId() + "' and r_object_id<>'" + sID + "'";
            if (sFilter != null && sFilter.length() > 0) {
                sDQL += " and (" + sFilter + ")";
            }

            List<IDfId> listIds = new ArrayList<IDfId>();
            StringBuffer dql = new StringBuffer(128);
            dql.append(sDQL);

            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql.toString());
                col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    listIds.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }

            LOG.info("Found Nb versions :{}", Integer.toString(listIds.size()));
            for (int i = 0; i < listIds.size(); i++) {
                IDfSysObject versionDoc = (IDfSysObject) sessAdmin.getObject(listIds.get(i));
                if (versionDoc == null) {
                    return actionReturn;
                }
                LOG.info("{} - Fetch document version.", stopWatch);
                versionDoc.fetch(null);
                D2LifecycleManager manager = new D2LifecycleManager(versionDoc);
                actionReturn = manager.testChangeStateConditions(versionDoc, "", sTargetState, "", true);
                if (actionReturn != null && actionReturn.isFailed()) {
                    return actionReturn;
                }
                ID2LifecycleReturn actionChild = manager.apply(versionDoc, sTargetState, "", "",
                        sessAdmin, sessUser, null, true);
                if (actionChild == null && actionReturn != null) {
                    actionReturn.addError("");
                } else if (actionReturn != null && actionChild != null && actionChild.isFailed()) {
                    actionReturn.addError(actionChild.getError());
                    return actionReturn;
                }
            }
        } catch (DfException e) {
            if (actionReturn == null) {
                actionReturn = new D2LifecycleReturn(sID);
            }
            actionReturn.addError(e.getMessage());
            LOG.error("{}", e);
        }
        return actionReturn;
    }

    /**
     * Allowed when the target is direct and no type is given, or the type is "start". Otherwise
     * some next state must match the target name ignoring case and have a matching type or no type
     * at all. Example: an entry {name=Review, type=""} allows any transition type to Review.
     */
    public boolean isTransitionAllowed(String sFromState, String sTypeTransition, String sToState) {
        // -------------- direct ------------//
        if ((isDirect(sToState) && sTypeTransition.length() == 0) || sTypeTransition.equalsIgnoreCase("start")) {
            return true;
        }

        // -------------- Transactions ---------//
        for (int i = 0; i < getNextStatesCount(sFromState); i++) {
            String sState = getNextStateName(sFromState, i);
            String sType = getNextStateType(sFromState, i);
            // "".equals(sType) => If Type is not defined in XML we do not test it but only name
            if (sState.equalsIgnoreCase(sToState)) {
                if ((sType.equalsIgnoreCase(sTypeTransition) || (sType.length() == 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive membership test among the next states, ignoring types.
     */
    public boolean isNextState(String sFromState, String sToState) {
        int count = getNextStatesCount(sFromState);
        for (int i = 0; i < count; i++) {
            String sState = getNextStateName(sFromState, i);
            if (sState.equalsIgnoreCase(sToState)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads execute_actions_on_start from the root element, false when the attribute is absent or
     * when the config has no states.
     */
    public boolean getExecuteActionsOnStart() {
        XmlNode xmlContent = null;
        try {
            xmlContent = getXmlContent();
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        if (xmlContent != null && xmlContent.hasChildNodes()) {
            return xmlContent.getBooleanAttribute("execute_actions_on_start", false);
        } else {
            return false;
        }
    }


    /**
     * Name of the attribute that holds the lifecycle state, from the root's state_attribute.
     * Example: state_attribute="doc_state" gives "doc_state", while a missing or empty attribute,
     * or a config without states, gives "a_status".
     */
    @Override
    public String getStateAttribute() {
        XmlNode xmlContent = null;
        try {
            xmlContent = getXmlContent();
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        if (xmlContent != null && xmlContent.hasChildNodes()) {
            String attribute = xmlContent.getStringAttribute("state_attribute", "a_status");
            if (attribute == null || attribute.length() == 0) {
                attribute = "a_status";
            }
            return attribute;
        } else {
            return "a_status";
        }
    }


    @Override
    public String getComputedNextStateName(IDfSysObject sysObject, String targetState, String operation, String event) {
        return getComputedNextStateName(getObjectState(sysObject), targetState, operation, event);
    }


    @Override
    public String getComputedNextStateName(String sStatus, String targetState, String operation,
                                           String event) {
        LOG.debug("Get Computed next state name for Status {} , targetState {}, operation {}, event {}", sStatus, targetState, operation, event);
        String result = "";

        // A target equal to the current state, and not listed as its own next state, is only
        // accepted for "start", which re-runs the state.
        if (targetState.equalsIgnoreCase(sStatus) && !hasNextState(sStatus, targetState)) {
            LOG.debug("- State is already reached and not itself its next state");
            if (operation != null && operation.equals("start")) {
                //if operation is start, the next state can be itself => apply again the process
                LOG.debug("- If operation is start, the next state can be itself => apply again the process");
                return targetState;
            } else {
                return result;
            }
        }

        if ((targetState.length() > 0)
                && (isDirect(targetState) || hasNextState(sStatus, targetState) || ("".equals(sStatus) && isEntry(targetState)))) {
            LOG.debug("- targetState.length() > 0  && (isDirect(targetState) || hasNextState(sStatus, targetState) || (''.equals(sStatus) && isEntry(targetState))");
            return targetState;
        }

        // Without an event or operation, an unreachable or empty target gives "".
        if ((event == null || event.length() == 0)
                && (operation == null || operation.length() == 0)
                && (!hasNextState(sStatus, targetState) || targetState == null || targetState.length() == 0)) {

            LOG.debug("- (event == null || event.length() == 0) && (operation == null || operation.length() == 0) && (!hasNextState(sStatus, targetState) || targetState == null || targetState.length() == 0)");
            return result;
        }

        if (event != null && event.length() > 0) {

            LOG.debug("- get next state name on event");
            result = getNextStateNameOnEvent(sStatus, event);
            LOG.debug("- result = {}", result);
        }

        // The operation is used only when the event found nothing and no target was given; a
        // non-empty target not accepted above yields "".
        if (result.length() == 0 && operation != null && operation.length() > 0 && targetState.length() == 0) {

            LOG.debug("- search for state corresponding to the operation");
            result = getNextStateNameForTransition(sStatus, operation);
            LOG.debug("- result = {}", result);
        }

        return result;
    }

    @Override
    public boolean isDirect(String sState) {
        XmlNode xmlState = getState(sState);
        if (xmlState == null) {
            return false;
        }
        String sDirect = xmlState.getStringAttribute("direct");
        if (sDirect == null) {
            return false;
        }
        return sDirect.equalsIgnoreCase("true");
    }


    /**
     * True only when the state exists and its entry attribute equals "true" ignoring case; entry
     * states can be reached by objects that have no state.
     */
    public boolean isEntry(String sState) {
        XmlNode state = getState(sState);
        if (state == null) {
            return false;
        }
        String sEntry = state.getStringAttribute("entry");
        if (sEntry == null) {
            return false;
        }
        return sEntry.equalsIgnoreCase("true");

    }

    /**
     * Action attribute of the i-th next state, or "" when the index is out of range.
     */
    public String getNextStateActionName(String sState, int i) {
        int count = getNextStatesCount(sState);
        if (count > 0 && count > i) {
            XmlNode nextNodes = getState(sState).getFirstXmlNode("next_states");
            XmlNode node = nextNodes.getChildNodes().get(i);
            return node.getStringAttribute("action");
        } else {
            return "";
	    }
  }

	/**
	 * Type of the first next state named sNextState, ignoring case, or "". Unlike
	 * getNextStateTransitionForState it has no guard for an empty current state.
	 */
	public String getNextStateOperation(String sCurrentState, String sNextState) {

		for (int iOp=0; iOp < getNextStatesCount(sCurrentState); iOp++) {
			if (getNextStateName(sCurrentState, iOp).equalsIgnoreCase(sNextState))
				return getNextStateType(sCurrentState, iOp);
		}
		return "";
	}

    /////// direct SQL
    public static boolean updateModifier(String sID, String sUser, IDfSession sessAdmin) {
        // The user and ID are escaped for the SQL literal, and the whole statement is escaped
        // again because it is embedded in EXEC_SQL's quoted query. It returns the result column of
        // the first row, or false on error or when no row comes back.
        String sSQL = "update dm_sysobject_s set r_modifier = '" + DfUtil.escapeQuotedString(sUser)
                + "' where r_object_id='" + DfUtil.escapeQuotedString(sID) + "'";
        IDfCollection col = null;
        IDfQuery qSQL = new DfQuery();
        boolean bRet = false;
        qSQL.setDQL("EXECUTE EXEC_SQL with query='" + DfUtil.escapeQuotedString(sSQL) + "'");
        try {
            col = qSQL.execute(sessAdmin, IDfQuery.DF_EXEC_QUERY);
            if (col.next()) {
                bRet = col.getBoolean("result");
            }
            col.close();
        } catch (DfException e) {
            LOG.error("{}", e);
        }
        return bRet;
    }

	/**
	 * Sets the suffix used by the label and confirmation getters, for example "fr" to read
	 * label_fr.
	 */
	public void setLanguageCodeLabel(String languageCode) {
		m_languageCode = languageCode;		
	}

	public String getLanguageCodeLabel() {
		return m_languageCode;
	}
	
    /**
     * Thin view over one condition element: its type is the element name and its values are the
     * element's attributes.
     */
    public class Condition {
        XmlNode xmlCond;

        public Condition(XmlNode cond) {
            this.xmlCond = cond;
        }

        public String getType() {
            return xmlCond.getName();
        }

        public String getValue(String sName) {
            return xmlCond.getStringAttribute(sName);
        }

        /**
         * Picks message_failed_<session language>, then message_failed_<fallback language> when
         * that is missing and the languages differ. An empty or missing message returns "".
         * Otherwise $USER is replaced by the session user's name and $value( or $repeatingvalue(
         * tokens are resolved against the object.
         */
        public String getMessageFailed(IDfSysObject sysObject) {
            // The fallback code is normalized through LocaleUtil so it compares with the session
            // language in the same form.
            String sCodeFallbackLang = ID2LifecycleConfig.FALLBACK_LANGUAGE_CODE != null ?
                    LocaleUtil.getLocale(ID2LifecycleConfig.FALLBACK_LANGUAGE_CODE).getLanguage() : null;
            String sCodeLang;
            try {
                sCodeLang = DfSessionUtil.getLocale(sysObject.getSession()).getLanguage();
            } catch (DfException e1) {
                sCodeLang = "en";
            }
            String sMessage = xmlCond.getStringAttribute("message_failed_" + sCodeLang.toLowerCase());
            if (sMessage == null && sCodeFallbackLang != null && !sCodeLang.equals(sCodeFallbackLang)) {
                sMessage = xmlCond.getStringAttribute("message_failed_" + sCodeFallbackLang.toLowerCase());
            }
            if (sMessage == null || sMessage.length() == 0)
                return "";

            try {
                String result = sMessage;
                if (sMessage.indexOf("$USER") != -1) {
                    result = sMessage.replace("$USER", sysObject.getSession().getUser(null).getUserName());
                }
                // The token check looks at the original message, while resolution runs on the text
                // after $USER has been replaced.
                if(sMessage.indexOf("$value(") != -1 || sMessage.indexOf("$repeatingvalue(") != -1){
                    try {
                        D2DollarDataResolver dataResolver = new D2DollarDataResolver(sysObject.getSession());
                        dataResolver.put(sysObject);
                        String actionValueReplaced = D2DollarReplace.getString(result, dataResolver);
                        LOG.debug("getMessageFailed replace {} => {}",sMessage,actionValueReplaced);
                        result= actionValueReplaced;
                    } catch (Exception e) {
                        LOG.error("{}", e);
                    }
                }
                return result;
            } catch (DfException e) {
                // A DfException while resolving the user returns "" so no half-replaced message is
                // shown.
                return "";
            }

        }
    }

    /**
     * Checks whether dependencies exist for the current document configuration, before this
     * configuration is destroyed.
     */
    @Override
    public void destroy() throws DfException {
        // Destruction is blocked with D2DependenciesException while any create config, and then
        // any extended create config, still references this lifecycle by name. super.destroy runs
        // only when both lists are empty.
        List<String> result = D2CreateConfig.getCreateValueConfigDependencies(this.getSession(), "lifecycle", this.getObjectName());
        if (result.size() != 0) {
            throw new D2DependenciesException(this.getSession(), this.getObjectName(), result, "d2_create_config");
        }

        result = D2ExtendedCreateConfig.getCreateValueConfigDependencies(this.getSession(), "lifecycle", this.getObjectName());
        if (result.size() != 0) {
            throw new D2DependenciesException(this.getSession(), this.getObjectName(), result, "d2_extended_create_config");
        }
        super.destroy();
    }

}
