/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.bof.registry;

import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.impl.repo.TypeDef;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes of objects by type: classes registered for a type (type based objects), else the
 * default class of the nearest system type, else DfPersistentObject.
 */
public final class IntrinsicModuleRegistry {
    private static final IntrinsicModuleRegistry INSTANCE = new IntrinsicModuleRegistry();
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        String p = "com.documentum.fc.client.", o = "com.documentum.fc.client.impl.objects.";
        String[] d = { "dm_sysobject", p + "DfSysObject", "dm_folder", p + "DfFolder", "dm_cabinet", p + "DfFolder",
            "dm_document", p + "DfDocument", "dm_user", p + "DfUser", "dm_group", p + "DfGroup", "dm_acl", p + "DfACL",
            "dm_format", p + "DfFormat", "dm_relation", p + "DfRelation", "dm_relation_type", p + "DfRelationType",
            "dmi_queue_item", p + "DfQueueItem", "dm_alias_set", p + "DfAliasSet", "dm_type", p + "DfType",
            "dm_audittrail", o + "DfAuditTrail", "dm_assembly", o + "DfAssembly", "dm_process", p + "DfProcess",
            "dm_activity", p + "DfActivity", "dm_workflow", p + "DfWorkflow", "dmi_workitem", p + "DfWorkitem",
            "dmi_package", p + "DfPackage", "dmr_content", p + "content.impl.DfContent" };
        for (int i = 0; i < d.length; i += 2) DEFAULTS.put(d[i], d[i + 1]);
    }

    private final Map<String, String> tbos = new ConcurrentHashMap<String, String>();

    private IntrinsicModuleRegistry() {}

    public static IntrinsicModuleRegistry getInstance() { return INSTANCE; }

    /** Registers the class of a type (found by reflection by the project's session set-up). */
    void registerTBO(String typeName, String className) {
        if (find(className, false) == null) throw new IllegalArgumentException("No class " + className + " for type " + typeName);
        tbos.put(typeName.toLowerCase(), className);
    }

    /** The class for objects of a type: registered or default for the type or its nearest supertype. */
    public Class<? extends DfPersistentObject> classFor(TypeDef type) {
        for (TypeDef t = type; t != null; t = t.superType()) {
            Class<? extends DfPersistentObject> c = load(tbos.get(t.name()));
            if (c == null) c = load(DEFAULTS.get(t.name()));
            if (c != null) return c;
        }
        return DfPersistentObject.class;
    }

    /** The class by name from the context class loader or this one; null if neither has it. */
    private static Class<?> find(String className, boolean initialize) {
        for (ClassLoader l : new ClassLoader[] { Thread.currentThread().getContextClassLoader(), IntrinsicModuleRegistry.class.getClassLoader() }) {
            try {
                return Class.forName(className, initialize, l);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next loader
            }
        }
        return null;
    }

    private static Class<? extends DfPersistentObject> load(String className) {
        Class<?> c = className == null ? null : find(className, true);
        return c != null && DfPersistentObject.class.isAssignableFrom(c) ? c.asSubclass(DfPersistentObject.class) : null;
    }
}
