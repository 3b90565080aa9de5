/*
 * Keeps the table of repository type names and the classes bound to them, registers those pairs
 * with the DFC module registry, and hands out admin tickets and privileged sessions. initTBOEx
 * reads the C6-dbor bundle first and then the built-in s_tbo map, skipping map types the bundle
 * already names, and registers each pair through reflection; on non-5 DFC each type is registered
 * once per process. Admin tickets are cached per docbase name in s_ticket, and getAdminSession and
 * getAuditSession log in as the install owner with that ticket as password, retrying on
 * authentication failure after dropping the cached ticket. getTboList returns the same merged view
 * without registering anything.
 */
package com.emc.d2.api;

import com.documentum.fc.client.DfAuthenticationException;
import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.utils.C6DfSessionUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.D2CoreBofServicesUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.comments.D2cNote;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.D2Specifications;
import com.emc.d2.api.config.application.D2Application;
import com.emc.d2.api.config.archive.D2ArchiveConfig;
import com.emc.d2.api.config.attributemapping.D2AttributeMappingConfig;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.create.D2CreateValueConfig;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.D2DictionaryArchive;
import com.emc.d2.api.config.dictionary.D2DictionaryValue;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.fonts.D2FontConfig;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mailattachment.D2MailAttachmentConfig;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.audit.D2DctmAuditConfig;
import com.emc.d2.api.config.modules.bocs.D2BocsPreCacheConfig;
import com.emc.d2.api.config.modules.checkin.D2CheckinConfig;
import com.emc.d2.api.config.modules.checkout.D2CheckoutConfig;
import com.emc.d2.api.config.modules.convert.D2ConvertConfig;
import com.emc.d2.api.config.modules.distribution.D2DistributionConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.filter.D2FilterConfig;
import com.emc.d2.api.config.modules.inheritance.D2InheritanceConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecyclebatch.D2LifecycleBatchConfig;
import com.emc.d2.api.config.modules.link.D2LinkConfig;
import com.emc.d2.api.config.modules.linkeddocument.D2LinkedDocumentConfig;
import com.emc.d2.api.config.modules.mailing.D2MailingConfig;
import com.emc.d2.api.config.modules.mailing.D2cMailingAudit;
import com.emc.d2.api.config.modules.massupdate.D2MassUpdateConfig;
import com.emc.d2.api.config.modules.massupdate.D2cMassCreateQueue;
import com.emc.d2.api.config.modules.menus.client.D2MenuConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenusConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenuConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenuConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenusConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingCounter;
import com.emc.d2.api.config.modules.pdfrender.D2PdfRenderConfig;
import com.emc.d2.api.config.modules.plugin.D2PluginConfig;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.search.D2QueryFormConfig;
import com.emc.d2.api.config.modules.search.D2SearchConfig;
import com.emc.d2.api.config.modules.sendmail.D2SendmailConfig;
import com.emc.d2.api.config.modules.skin.D2SkinConfig;
import com.emc.d2.api.config.modules.structure.D2StructureConfig;
import com.emc.d2.api.config.modules.subscription.D2SubscriptionConfig;
import com.emc.d2.api.config.modules.subscription.D2cSubscription;
import com.emc.d2.api.config.modules.subscription.D2cSubscriptionAudit;
import com.emc.d2.api.config.modules.subscription.D2cSubscriptionQueue;
import com.emc.d2.api.config.modules.template.D2Template;
import com.emc.d2.api.config.modules.template.D2TemplateConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarsConfig;
import com.emc.d2.api.config.modules.treeview.D2TreeViewConfig;
import com.emc.d2.api.config.modules.treeview.D2TreeViewItemConfig;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.config.modules.userpreferences.D2UserPreferencesConfig;
import com.emc.d2.api.config.modules.vdtemplate.D2VDTemplateConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowPopHistory;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowFollowUpTaskAudit;
import com.emc.d2.api.config.preset.D2PresetConfig;
import com.emc.d2.api.config.preset.D2PresetValueConfig;
import com.emc.d2.api.config.register.D2RegisterConfig;
import com.emc.d2.api.config.relation.D2RelationConfig;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.config.search.D2cQuery;
import com.emc.d2.api.config.search.D2cQueryCategory;
import com.emc.d2.api.config.search.D2cQueryDql;
import com.emc.d2.api.config.search.D2cQueryForm;
import com.emc.d2.api.config.search.D2cQueryOpensearch;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.D2TaxonomyArchive;
import com.emc.d2.api.config.user.D2UserConfig;
import com.emc.d2.api.d2link.D2Link;
import com.emc.d2.api.d2link.D2LinkCheckout;
import com.emc.d2.api.distributions.D2cDistributionTracker;
import com.emc.d2.api.images.D2Image;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.workflows.D2cDelegation;
import com.emc.d2.api.workflows.D2cTaskFolder;
import com.emc.d2.api.workflows.D2cTaskUserFolder;
import com.emc.d2.api.workflows.D2cWorkflowTracker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the maps, the ticket cache and the audit session manager are shared
 * by every session and docbase in the JVM.
 */
public final class D2Session {
    /**
     * Resource bundle name read by both initTBOEx and getTboList, so registration and the reported
     * list use the same override entries.
     */
    public static final String C6_DBOR = "C6-dbor";

    /**
     * Type name to class name, filled only by the static block below and never changed afterwards;
     * bundle overrides are applied when registering or listing, not written into this map.
     */
    private static Map<String, String> s_tbo = new HashMap<>();
    /**
     * Type names already passed to the registry by registerTBO6, guarded by locking on this map;
     * only the key matters, the value is always true. Because it is process-wide, a type
     * registered while serving one docbase is not registered again for another, and a later call
     * with a different class for the same type is ignored.
     */
    private static Map<String, Boolean> s_registedTbos = new HashMap<>();

    /**
     * Read once at class load; registerTBO picks the registration path by whether this string
     * starts with "5".
     */
    public final static String DFC_VERSION = DfClient.getDFCVersion();

    /**
     * Built during class initialization and never reassigned in this class; it holds null if
     * creating the manager throws a DfException.
     */
    private static volatile IDfSessionManager auditSessionManager = initAuditSessionManager();

    private final static Logger LOG = LoggerFactory.getLogger(D2Session.class.getName());

    static {
        // Keys must match the repository type names exactly, since they are what the registry
        // binds to each class.
        s_tbo.put("d2_dictionary", D2Dictionary.class.getName());
        s_tbo.put("d2_dictionary_value", D2DictionaryValue.class.getName());
        s_tbo.put("d2_dictionary_archive", D2DictionaryArchive.class.getName());

        s_tbo.put("d2_taxonomy", D2Taxonomy.class.getName());
        s_tbo.put("d2_taxonomy_archive", D2TaxonomyArchive.class.getName());

        s_tbo.put("d2_register_config", D2RegisterConfig.class.getName());

        s_tbo.put("d2_documentset", D2DocumentSet.class.getName());
        s_tbo.put("d2_documentset_switch", D2DocumentSetSwitch.class.getName());

        s_tbo.put("d2_acl_config", D2AclConfig.class.getName());
        s_tbo.put("d2_checkin_config", D2CheckinConfig.class.getName());
        s_tbo.put("d2_checkout_config", D2CheckoutConfig.class.getName());
        s_tbo.put("d2_audit_config", D2AuditConfig.class.getName());
        s_tbo.put("d2_dctmaudit_config", D2DctmAuditConfig.class.getName());
        s_tbo.put("d2_link_config", D2LinkConfig.class.getName());
        s_tbo.put("d2_naming_config", D2NamingConfig.class.getName());
        s_tbo.put("d2_naming_counter", D2NamingCounter.class.getName());
        s_tbo.put("d2_pdfrender_config", D2PdfRenderConfig.class.getName());
        s_tbo.put("d2_property_config", D2PropertyConfig.class.getName());
        s_tbo.put("d2_mass_update_config", D2MassUpdateConfig.class.getName());
        s_tbo.put("d2_template_config", D2TemplateConfig.class.getName());
        s_tbo.put("d2_template", D2Template.class.getName());
        s_tbo.put("d2_inheritance_config", D2InheritanceConfig.class.getName());
        s_tbo.put("d2_options", D2Options.class.getName());
        s_tbo.put("d2_create_config", D2CreateConfig.class.getName());
        s_tbo.put("d2_create_value_config", D2CreateValueConfig.class.getName());
        s_tbo.put("d2_relation_config", D2RelationConfig.class.getName());
        s_tbo.put("d2_linked_document_config", D2LinkedDocumentConfig.class.getName());
        s_tbo.put("d2_uniqueness_config", D2UniquenessConfig.class.getName());
        s_tbo.put("d2_extended_create_config", D2ExtendedCreateConfig.class.getName());

        s_tbo.put("d2_menu_config", D2MenuConfig.class.getName());
        s_tbo.put("d2_menus_config", D2MenusConfig.class.getName());
        s_tbo.put("d2_portalmenu_config", D2PortalMenuConfig.class.getName());
        s_tbo.put("d2_portalmenus_config", D2PortalMenusConfig.class.getName());
        s_tbo.put("u4_menu_config", U4MenuConfig.class.getName());
        s_tbo.put("u4_menus_config", U4MenusConfig.class.getName());
        s_tbo.put("d2_toolbar_config", D2ToolbarConfig.class.getName());
        s_tbo.put("d2_toolbars_config", D2ToolbarsConfig.class.getName());

        s_tbo.put("d2_skin_config", D2SkinConfig.class.getName());
        s_tbo.put("d2_treeview_config", D2TreeViewConfig.class.getName());
        s_tbo.put("d2_treeview_item_config", D2TreeViewItemConfig.class.getName());
        s_tbo.put("d2_search_config", D2SearchConfig.class.getName());
        s_tbo.put("d2_queryform_config", D2QueryFormConfig.class.getName());

        s_tbo.put("d2c_preferences", D2cPreferences.class.getName());

        s_tbo.put("d2_workflow_config", D2WorkflowConfig.class.getName());
        s_tbo.put("d2c_wf_pop_history", D2cWorkflowPopHistory.class.getName());
        s_tbo.put("d2c_task_folder", D2cTaskFolder.class.getName());
        s_tbo.put("d2c_task_user_folder", D2cTaskUserFolder.class.getName());
        s_tbo.put("d2_lifecycle_config", D2LifecycleConfig.class.getName());

        s_tbo.put("d2_query_config", D2QueryConfig.class.getName());
        s_tbo.put("d2c_query", D2cQuery.class.getName());
        // The wizard type reuses the class of d2c_query; d2c_query_dql_wizard below reuses
        // D2cQueryDql the same way.
        s_tbo.put("d2c_query_wizard", D2cQuery.class.getName());
        s_tbo.put("d2c_query_dql", D2cQueryDql.class.getName());
        s_tbo.put("d2c_query_dql_wizard", D2cQueryDql.class.getName());
        s_tbo.put("d2c_query_opensearch", D2cQueryOpensearch.class.getName());
        s_tbo.put("d2c_query_category", D2cQueryCategory.class.getName());
        s_tbo.put("d2c_query_form", D2cQueryForm.class.getName());

        s_tbo.put("d2_specifications", D2Specifications.class.getName());
        s_tbo.put("d2c_workflow_tracker", D2cWorkflowTracker.class.getName());

        s_tbo.put("d2_mail_config", D2MailConfig.class.getName());
        s_tbo.put("d2_archive_config", D2ArchiveConfig.class.getName());
        s_tbo.put("d2_mailing_config", D2MailingConfig.class.getName());
        s_tbo.put("d2_sendmail_config", D2SendmailConfig.class.getName());
        s_tbo.put("d2c_mailing_audit", D2cMailingAudit.class.getName());

        s_tbo.put("d2_lifecycle_batch_config", D2LifecycleBatchConfig.class.getName());
        s_tbo.put("d2_attribute_mapping_config", D2AttributeMappingConfig.class.getName());
        s_tbo.put("d2_default_value_config", D2DefaultValueConfig.class.getName());

        s_tbo.put("d2_subscription_config", D2SubscriptionConfig.class.getName());
        s_tbo.put("d2c_subscription", D2cSubscription.class.getName());
        s_tbo.put("d2c_subscription_audit", D2cSubscriptionAudit.class.getName());

        s_tbo.put("d2_filter_config", D2FilterConfig.class.getName());
        s_tbo.put("d2c_delegation", D2cDelegation.class.getName());

        s_tbo.put("d2_user_config", D2UserConfig.class.getName());
        s_tbo.put("d2_user_preferences_config", D2UserPreferencesConfig.class.getName());
        s_tbo.put("d2_plugin_config", D2PluginConfig.class.getName());

        s_tbo.put("d2_vdtemplate_config", D2VDTemplateConfig.class.getName());

        s_tbo.put("d2c_note", D2cNote.class.getName());

        s_tbo.put("d2_link", D2Link.class.getName());
        s_tbo.put("d2_link_checkout", D2LinkCheckout.class.getName());

        s_tbo.put("d2_bocs_precache_config", D2BocsPreCacheConfig.class.getName());
        s_tbo.put("d2_font_config", D2FontConfig.class.getName());
        s_tbo.put("d2_image", D2Image.class.getName());

        s_tbo.put("d2c_subscription_queue", D2cSubscriptionQueue.class.getName());

        s_tbo.put("d2_mail_attachment_config", D2MailAttachmentConfig.class.getName());

        s_tbo.put("d2_structure_config", D2StructureConfig.class.getName());

        s_tbo.put("d2_convert_config", D2ConvertConfig.class.getName());

        s_tbo.put("d2_distribution_config", D2DistributionConfig.class.getName());
        s_tbo.put("d2c_distribution_tracker", D2cDistributionTracker.class.getName());

        // C6MethodReturn sits in this same package, so it needs no import.
        s_tbo.put("c6_method_return", C6MethodReturn.class.getName());
        s_tbo.put("d2c_followup_task_audit", D2cWorkflowFollowUpTaskAudit.class.getName());

        s_tbo.put("d2c_mass_create_queue", D2cMassCreateQueue.class.getName());

        s_tbo.put("d2_application", D2Application.class.getName());

        s_tbo.put("d2_preset_config", D2PresetConfig.class.getName());
        s_tbo.put("d2_preset_value_config", D2PresetValueConfig.class.getName());

    }

    /**
     * Registration only; default configurations are not touched. getAdminSession and
     * getPrivateSession call this on every session they create.
     */
    public static void initTBO(IDfSession session) throws DfException {
        initTBOEx(session, false);
    }

    // init = true also initializes the default configurations
    public static void initTBOEx(IDfSession session, boolean init) throws DfException {
        // The timer is only printed in the debug logs after each phase.
        StopWatch stopWatch = new StopWatch(true);

        Class<?> classObject;
        Object moduleRegistry;
        Method registerTBOMethod;
        try {
            // If the registry class or either of its methods cannot be found or invoked, the
            // method logs and returns early, so nothing is registered and initDefault is skipped
            // even when init is true.
            classObject = Class.forName("com.documentum.fc.client.impl.bof.registry.IntrinsicModuleRegistry");
            Method instanceMethod = classObject.getDeclaredMethod("getInstance" ,(Class<?>[]) null);
            // getInstance is static, so the target passed to invoke is ignored and the call
            // returns the registry singleton.
            moduleRegistry = instanceMethod.invoke(classObject, (Object[]) null);

            Class[] paramTypes = { String.class, String.class };
            registerTBOMethod = classObject.getDeclaredMethod("registerTBO" , paramTypes);
            // The registry method may not be public, so access is forced before any invoke.
            registerTBOMethod.setAccessible(true);
        } catch (Exception e) {
            LOG.error("Unable to find com.documentum.fc.client.impl.bof.registry.IntrinsicModuleRegistry class or method {}", e);
            return;
        }
        // register TBOs defined within a MultiResourceBundle
        // C6-dbor.properties may provide registrations for overriding default d2-api TBOs

        MultiResourceBundle dborBundle = MultiResourceBundle.getBundle(C6_DBOR);
        // Collects every type the bundle names so the map loop below can skip it, giving bundle
        // entries precedence over the built-in table.
        Set<String> bundleTypes = new HashSet<String>();

        for (Iterator<Map.Entry<Object, Object>> iterator = dborBundle.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, Object> e = iterator.next();
            // Keys and values are cast to String; any other entry type throws ClassCastException,
            // which is not caught and escapes initTBOEx.
            String typeName = (String) e.getKey();
            String className = (String) e.getValue();
            bundleTypes.add(typeName);
            // Failures for a single entry are logged and swallowed inside registerTBO, so one bad
            // entry does not stop the remaining ones.
            registerTBO(session, classObject, registerTBOMethod, moduleRegistry, typeName, className);
        }

        LOG.debug("D2Session::initTBOEx after tbos {} bundle {}", C6_DBOR, stopWatch);
        // register TBOs defined within the D2Session class (types of the bundle are skipped):

        for (Iterator<Map.Entry<String, String>> iterator = s_tbo.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> e = iterator.next();
            String typeName = e.getKey();
            String className = e.getValue();
            // For example, if the bundle maps d2_options to another class, the D2Options entry
            // from the map is skipped here.
            if (bundleTypes.contains(typeName))
                continue;
            registerTBO(session, classObject, registerTBOMethod, moduleRegistry, typeName, className);
        }

        LOG.debug("D2Session::initTBOEx after tbos from map {}", stopWatch);

        // make sure default configurations are initialized:
        if (init) { // only if requested - so we don't do this every time session is initialized in code:
            // Runs only after both registration loops, so the default-configuration code sees
            // every type already registered.
            initDefault(session);
            LOG.debug("D2Session::initTBOEx after initDefault {}", stopWatch);
        }
    }

    // make sure default configurations are initialized
    public static void initDefault(IDfSession session) throws DfException {
        // make sure an initial filter configuration is created:
        D2FilterConfig.initDefault(session);
        // make sure default/unity menus are initialized:
        D2MenusConfig.initDefault(session);
        // make sure default toolbars are initialized:
        D2ToolbarsConfig.initDefault(session);
        // make sure default search configs are initialized:
        D2SearchConfig.initDefault(session);
    }

    /**
     * Chooses the path by DFC_VERSION: a version starting with "5" registers on the given session
     * through its registerClass method, any other version goes through the process-wide registry.
     * The 5 path ignores classObject, registerTBOMethod and moduleRegistry, and the other path
     * ignores session. Any exception from either path is logged with the type name and not
     * rethrown.
     */
    @SuppressWarnings("unused")
    public static void registerTBO(IDfSession session, Class<?> classObject, Method registerTBOMethod, Object moduleRegistry, String typeName, String className) {
        try {
            if (DFC_VERSION.startsWith("5"))
                registerTBO5(session, typeName, className);
            else
                registerTBO6(classObject, registerTBOMethod, moduleRegistry, typeName, className);
        } catch (Exception e) {
            LOG.error("Unable to Registry method {} {}", typeName, e);
        }
    }

    private static void registerTBO5(IDfSession session, String typeName, String className) throws Exception {
        Class[] paramTypes = { String.class, String.class };
        // getDeclaredMethod looks only at the session's concrete runtime class, and the lookup
        // runs again on every call. Unlike registerTBO6, this path has no once-only check.
        Method method = session.getClass().getDeclaredMethod("registerClass", paramTypes);
        method.setAccessible(true);
        Object[] arguments = { typeName, className };
        method.invoke(session, arguments);
    }
    private static void registerTBO6(Class<?> classObject, Method registerTBOMethod, Object moduleRegistry, String typeName, String className) throws Exception {
        Object[] arguments = { typeName, className };
        // register each type only once:
        synchronized (s_registedTbos) {
            if (!s_registedTbos.containsKey(typeName)) {
                s_registedTbos.put(typeName, true);
                registerTBOMethod.invoke(moduleRegistry, arguments);
            }
        }
    }

    /**
     * Takes the same class lock that getAdminTicket holds around its check and put, so a removal
     * cannot land between them.
     */
    public static void removeAdminTicket(IDfSession session) throws DfException {
        String key = session.getDocbaseName();
        synchronized (D2Session.class) {
            s_ticket.remove(key);
        }
    }
    
    /**
     * Docbase name to admin ticket. The synchronized wrapper makes single calls atomic; the
     * check-then-put in getAdminTicket also holds the class lock.
     */
    private static volatile Map<String, String> s_ticket = Collections.synchronizedMap(new HashMap<String, String>());

    /*
     * The admin account used is the one returned by DfSessionUtil.getInstallOwnerName(session).
     */
    public static String getAdminTicket(IDfSession session) throws DfException {
        // The cache key is the docbase name alone, so every caller on a docbase shares one ticket
        // whatever user its session belongs to. Whichever caller fills the entry decides which
        // branch produced it: after a superuser session fills it, non-superusers also get the
        // install-owner ticket, and the reverse holds too. The ticket is produced once per docbase
        // until removeAdminTicket or a failed validation drops it.
        String result = null;
        String docbase = session.getDocbaseName();
        boolean fromCache = false;

        // double-checked locking: check again once inside the synchronized block

        if (!s_ticket.containsKey(docbase)){
            // A ticket found here, only after taking the lock, is returned without the validation
            // below.
            synchronized (D2Session.class) {
                if (!s_ticket.containsKey(docbase)) {
                    // get a privileged ticket for the super user and for privileged users
                    if (session.getUser(null).isSuperUser()) {
                        // user logged in with superuser credentials: use the install owner
                        String userName = DfSessionUtil.getInstallOwnerName(session);
                        // Global scope, the largest int timeout and singleUse false let the one
                        // cached ticket be reused across many calls; the validation below is what
                        // catches a ticket that no longer authenticates.
                        String scope = "global";
                        int timeout = Integer.MAX_VALUE;
                        boolean singleUse = false;

                        LOG.debug("calling session.getLoginTicketEx: ");
                        // get the actual ticket:
                        result = session.getLoginTicketEx(userName, scope, timeout, singleUse, "_ANY_SERVER_");
                    } else {
                        LOG.debug("calling D2CoreBofServicesUtil.getPriviledgedTicket() for docbase={}", docbase);
                        // for non super users
                        result = D2CoreBofServicesUtil.getPriviledgedTicket(session, C6DfSessionUtil.getLocale(session));
                    }
                    // Stored before the lock is released, so later callers find it on the unlocked
                    // first check.
                    s_ticket.put(docbase, result);
                } else {
                    LOG.debug("ticket already found 2:: docbase={}", docbase);
                    // found after obtaining lock (by another thread)
                    result = s_ticket.get(docbase);
                    return result;
                }
            }
        } else {
            LOG.debug("ticket already found 1:: docbase={}", docbase);
            // found before locking
            result = s_ticket.get(docbase);
            // Only this path sets fromCache, so only tickets read before locking are validated.
            fromCache = true;
        }

        // validate the ticket so that an expired one is not reused
        boolean isValid = true;
        // A cached ticket that fails to authenticate is dropped, and the whole lookup runs again.
        // A newly obtained ticket is returned without this check.
        if (fromCache)
            isValid = validateAdminTicket(session, result);
        // After removal, the recursive call normally finds no entry and takes the fresh path,
        // which is not validated, so the recursion usually goes only one level deep.
        if (!isValid){
            LOG.debug("remove expired ticket");
            removeAdminTicket(session);
            LOG.debug("get a new ticket");
            result = getAdminTicket(session);
        }

        return result;
    }

    /**
     * Authenticates the install owner on the caller's session with the ticket as password, without
     * forcing authentication. Any DfException, including an authentication failure, gives false;
     * other runtime exceptions are not caught and propagate.
     */
    private static boolean validateAdminTicket(IDfSession session, String ticket) {
        boolean isValid = false;

        LOG.debug("validateAdminTicket: start");

        try {
            String adminLogin = DfSessionUtil.getInstallOwnerName(session);

            IDfLoginInfo loginInfo = new DfLoginInfo();
            loginInfo.setUser(adminLogin);
            loginInfo.setPassword(ticket);
            loginInfo.setForceAuthentication(false);

            session.authenticate(loginInfo);
            isValid = true;
        } catch (DfException e) {
            LOG.debug("validateAdminTicket: exception = {}", e.getMessage());
            isValid = false;
        }

        LOG.debug("validateAdminTicket: isValid={}", isValid);

        LOG.debug("validateAdminTicket: end");

        return isValid;
    }

/**
 * Each attempt builds a new session manager, gives it the install owner with the admin ticket as
 * its identity, and sets the locale language and, when the static flag allows, the time zone. It
 * optionally starts a transaction, then takes a session and registers TBOs on it. Only
 * DfAuthenticationException is retried; any other DfException leaves at once. Example: if attempts
 * 1 and 2 fail to authenticate and attempt 3 succeeds, the session from attempt 3 is returned; if
 * attempt 3 also fails, its exception is rethrown.
 */
public static IDfSession getAdminSession(IDfSession session, boolean transaction) throws DfException {
 IDfSession result = null;
 IDfSessionManager adminSessionManager = null;
 String docbase = null;
 // Three attempts in total, counting the first one.
 final int MAX_RETRY = 3;

 for (int i = 1; i <= MAX_RETRY; i++) {
  LOG.debug("getAdminSession: attempt: {}", i);
  try {
   String adminLogin = DfSessionUtil.getInstallOwnerName(session);
   String adminTicket = getAdminTicket(session);
   IDfLoginInfo loginInfo = new DfLoginInfo();
   loginInfo.setUser(adminLogin);
   loginInfo.setPassword(adminTicket);
   IDfClient client = DfClient.getLocalClient();
   adminSessionManager = client.newSessionManager();
   docbase = session.getDocbaseName();
   adminSessionManager.setIdentity(docbase, loginInfo);
   Locale locale = DfSessionUtil.getLocale(session);
   adminSessionManager.setLocale(locale.getLanguage());

   // The time zone is looked up on every attempt but applied only when isClientTimeZoneEnable is
   // set.
   String timeZoneId = DfSessionUtil.getTimeZoneId(session);
   if(DfSessionUtil.isClientTimeZoneEnable){
      adminSessionManager.getConfig().setTimeZone(timeZoneId);
   }
   
   // The transaction is started on the manager before getSession, so the returned session is taken
   // inside it; the isTransactionActive check avoids starting a second one on the same manager.
   if (transaction)
    if (!adminSessionManager.isTransactionActive())
     adminSessionManager.beginTransaction();
   result = adminSessionManager.getSession(docbase);
   // Registration problems are logged inside initTBO rather than thrown, so they do not trigger a
   // retry.
   initTBO(result);
   // if we were successful, break out of loop
   break;
  } catch (DfAuthenticationException e) {
   // the exception is rethrown if retries are exhausted
   LOG.error("got DfAuthenticationException in getAdminSession: {}", e.getMessage());
   if (i == MAX_RETRY) {
    LOG.error("Not able to get the admin session as sessions are exhausted.");
    LOG.error("exception: {}", e);
    // rethrow the exception
    throw e;
   }
   // retry if we haven't exhausted the number of tries
   LOG.debug("attempting until MAX_RETRY = {}", MAX_RETRY);
   // The manager or docbase can still be null when the failure came before they were set, for
   // example when getAdminTicket itself threw on the first attempt.
   if (adminSessionManager != null && docbase != null) {
    adminSessionManager.clearIdentity(docbase);
   }
   // Dropping the ticket makes the next attempt's getAdminTicket fetch a new one instead of
   // reusing the one that just failed.
   removeAdminTicket(session);
  }
 }
 // Reached only through the break, because a failed last attempt rethrows.
 return result;
}

    /**
     * Returns null for a null argument. Otherwise it opens a new session on the same docbase from
     * the caller's own session manager, so the result is a separate session from the argument, and
     * registers TBOs on it.
     */
    public static IDfSession getPrivateSession(IDfSession session) throws DfException {
        // be really generous with the argument value and let the caller simplify it's code (no need to check for nulls):
        if (session == null)
            return session;

        IDfSessionManager sessionManager = session.getSessionManager();
        IDfSession newSession = sessionManager.newSession(session.getDocbaseName());

        D2Session.initTBO(newSession);
        return newSession;
    }

    /**
     * Runs once, while the class is being initialized, and returns null if the client cannot
     * create a manager.
     */
    private static IDfSessionManager initAuditSessionManager() {
        IDfSessionManager sessionManager = null;
        try {
            IDfClient client = DfClient.getLocalClient();
            sessionManager = client.newSessionManager();
        }
            // If you cannot initialize the session manager, there is not much you can do
        catch (DfException dfe) {
            // LOG is declared after auditSessionManager, so it is still null when this initializer
            // runs; the error therefore goes to standard output.
            System.out.println("Error occured while initializing session manager" + dfe);
        }
        return sessionManager;
    }

    /*
     * The admin account used is the one returned by DfSessionUtil.getInstallOwnerName(session).
     */
    public static IDfSession getAuditSession(IDfSession session) throws DfException {
        // Unlike getAdminSession, every call shares the one manager built at class load. The
        // install-owner identity is added to it once per docbase, and later calls reuse it
        // directly. On DfAuthenticationException the docbase identity and the cached ticket are
        // both dropped, so the next attempt logs in again with a fresh ticket; after three failed
        // attempts the exception is rethrown.
        IDfSession auditSession = null;
        String docbase = null;
        final int MAX_RETRY = 3;

        for (int i = 1; i <= MAX_RETRY; i++) {
            LOG.debug("getAuditSession: attempt: {}", i);
            try {
                docbase = session.getDocbaseName();
                // The field is never reassigned after class load, so this local copy simply reads
                // the volatile field once for the checks that follow.
                IDfSessionManager local_auditSessionManager = auditSessionManager;
                if (!local_auditSessionManager.hasIdentity(docbase)) {
                    String adminLogin = DfSessionUtil.getInstallOwnerName(session);
                    // The ticket is fetched before taking the lock, so a thread that loses the
                    // race below may fetch a ticket it then does not use.
                    String adminTicket = getAdminTicket(session);

                    IDfLoginInfo loginInfo = new DfLoginInfo();
                    loginInfo.setUser(adminLogin);
                    loginInfo.setPassword(adminTicket);

                    synchronized (D2Session.class) {
                        local_auditSessionManager = auditSessionManager;
                        // Checked again under the class lock so only one thread sets the identity
                        // for a docbase.
                        if (!local_auditSessionManager.hasIdentity(docbase)) {
                            local_auditSessionManager.setIdentity(docbase, loginInfo);
                            // setLocale takes no docbase, so the language applies to the shared
                            // manager as a whole, and whichever docbase identity is added last
                            // decides it.
                            Locale locale = DfSessionUtil.getLocale(session);
                            local_auditSessionManager.setLocale(locale.getLanguage());
                        }
                    }
                }
                auditSession = local_auditSessionManager.getSession(docbase);

                // if we were successful, break out of loop
                break;
            } catch (DfAuthenticationException e) {
                // the exception is rethrown if retries are exhausted
                LOG.error("got DfAuthenticationException in getAuditSession: {}", e.getMessage());
                if (i == MAX_RETRY) {
                    LOG.error("Not able to get the audit session as sessions are exhausted.");
                    LOG.error("exception: {}", e);
                    // rethrow the exception
                    throw e;
                }
                // retry if we haven't exhausted the number of tries
                if (auditSessionManager != null && docbase != null) {
                    // The null checks cover a manager that failed to build at class load and a
                    // failure that happened before the docbase name was read.
                    auditSessionManager.clearIdentity(docbase);
                }
                removeAdminTicket(session);
            }
        }
        // Reached only through the break, because a failed last attempt rethrows.
        return auditSession;
    }

    /**
     * Builds a new mutable map on each call: the built-in table first, then every bundle entry put
     * over it, so bundle classes win for shared types. Example: a bundle entry mapping d2_options
     * to another class yields that class under d2_options. Nothing is registered here, and because
     * the registry keeps the first class per type, this list can differ from what was actually
     * registered.
     */
    public static Map<String, String> getTboList() {
        Map<String, String> result = new HashMap<String, String>();

        result.putAll(s_tbo);
        MultiResourceBundle dborBundle = MultiResourceBundle.getBundle(C6_DBOR);
        for (Iterator<Map.Entry<Object, Object>> iterator = dborBundle.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, Object> e = iterator.next();
            String typeName = (String) e.getKey();
            String className = (String) e.getValue();
            result.put(typeName, className);
        }

        return result;
    }
}
