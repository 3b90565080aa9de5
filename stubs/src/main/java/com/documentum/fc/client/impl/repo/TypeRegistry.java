/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.repo;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The types of a repository; kept in the tables and in dm_type / dmi_type_info objects. */
public final class TypeRegistry {
    private final Repository repo;
    private final Map<String, TypeDef> types = new LinkedHashMap<String, TypeDef>();
    boolean metaReady;

    TypeRegistry(Repository repo) { this.repo = repo; }

    public synchronized TypeDef get(String name) { return name == null ? null : types.get(name.trim().toLowerCase()); }
    public synchronized Collection<TypeDef> all() { return new ArrayList<TypeDef>(types.values()); }

    public synchronized TypeDef create(String name, String superName, List<AttrDef> attrs) throws DfException {
        String n = name.trim().toLowerCase();
        if (types.containsKey(n)) throw DfException.of("DM_TYPE_MGR_E_TYPE_ALREADY_EXISTS", "The type " + n + " already exists.");
        if (superName != null && (superName.trim().isEmpty() || superName.trim().equals("-") || superName.trim().equalsIgnoreCase("null"))) superName = null;
        if (superName != null && get(superName) == null) throw DfException.of("DM_TYPE_MGR_E_BAD_SUPERTYPE", "Unknown super type " + superName + ".");
        TypeDef t = new TypeDef(this, n, superName);
        List<AttrDef> own = new ArrayList<AttrDef>();
        if (superName == null && !hasAttr(attrs, "i_vstamp")) own.add(new AttrDef("i_vstamp", IDfAttr.DM_INTEGER, false, 0));
        for (AttrDef a : attrs)
            if ((t.superType() == null || t.superType().attr(a.name) == null) && !hasAttr(own, a.name)) own.add(a);
        StringBuilder s = new StringBuilder("CREATE TABLE " + Repository.table(n + "_s") + " (\"R_OBJECT_ID\" VARCHAR(16) PRIMARY KEY");
        StringBuilder r = new StringBuilder("CREATE TABLE " + Repository.table(n + "_r") + " (\"R_OBJECT_ID\" VARCHAR(16), \"I_POSITION\" INT");
        for (AttrDef a : own) {
            a.declaringType = t;
            if (a.repeating) r.append(", ").append(a.column()).append(' ').append(a.sqlType());
            else s.append(", ").append(a.column()).append(' ').append(a.sqlType()).append(defaultOf(a));
        }
        try (Statement st = repo.connection().createStatement()) {
            st.execute(s.append(')').toString());
            st.execute(r.append(')').toString());
            st.execute("CREATE INDEX " + Repository.table(n + "_r_id") + " ON " + Repository.table(n + "_r") + " (\"R_OBJECT_ID\")");
        } catch (SQLException e) {
            throw new DfException("Cannot create type " + n + ": " + e.getMessage(), e);
        }
        t.own.addAll(own);
        types.put(n, t);
        if (metaReady) writeMeta(t);
        return t;
    }

    public synchronized void addAttrs(String typeName, List<AttrDef> attrs) throws DfException {
        TypeDef t = get(typeName);
        if (t == null) throw DfException.of("DM_TYPE_MGR_E_TYPE_NOT_FOUND", "Unknown type " + typeName + ".");
        try (Statement st = repo.connection().createStatement()) {
            for (AttrDef a : attrs) {
                if (t.attr(a.name) != null) continue;
                a.declaringType = t;
                String table = Repository.table(t.name() + (a.repeating ? "_r" : "_s"));
                st.execute("ALTER TABLE " + table + " ADD COLUMN " + a.column() + " " + a.sqlType() + (a.repeating ? "" : defaultOf(a)));
                t.own.add(a);
            }
        } catch (SQLException e) {
            throw new DfException("Cannot alter type " + typeName + ": " + e.getMessage(), e);
        }
        if (metaReady)
            for (TypeDef x : all())
                if (x.isSubtypeOf(t.name())) writeMeta(x);
    }

    private static boolean hasAttr(List<AttrDef> attrs, String name) {
        for (AttrDef a : attrs) if (a.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static String defaultOf(AttrDef a) {
        switch (a.dataType) {
        case IDfAttr.DM_BOOLEAN: case IDfAttr.DM_INTEGER: case IDfAttr.DM_DOUBLE: return " DEFAULT 0";
        case IDfAttr.DM_ID: return " DEFAULT '0000000000000000'";
        case IDfAttr.DM_TIME: return "";
        default: return " DEFAULT ''";
        }
    }

    /** Writes the dm_type and dmi_type_info objects of a type. */
    synchronized void writeMeta(TypeDef t) throws DfException {
        TypeDef dmType = get("dm_type"), info = get("dmi_type_info");
        if (dmType == null || info == null) return;
        Map<String, List<Object>> v = new HashMap<String, List<Object>>();
        List<Object> names = new ArrayList<Object>(), dts = new ArrayList<Object>(), reps = new ArrayList<Object>(), lens = new ArrayList<Object>();
        for (AttrDef a : t.allAttrs()) {
            names.add(a.name);
            dts.add(a.dataType);
            reps.add(a.repeating);
            lens.add(a.length);
        }
        v.put("name", one(t.name()));
        v.put("super_name", one(t.superName() == null ? "" : t.superName()));
        v.put("attr_name", names);
        v.put("attr_type", dts);
        v.put("attr_repeating", reps);
        v.put("attr_length", lens);
        String id = findMeta("dm_type", "name", t.name());
        ObjectStore store = repo.store();
        if (id == null) {
            v.put("i_vstamp", one(0));
            store.insert(repo.newObjectId("dm_type"), dmType, v);
        } else {
            v.put("i_vstamp", one(store.vstamp(id) + 1));
            store.update(id, dmType, v);
        }
        if (findMeta("dmi_type_info", "r_type_name", t.name()) == null) {
            Map<String, List<Object>> w = new HashMap<String, List<Object>>();
            w.put("r_type_name", one(t.name()));
            w.put("r_supertype", one(t.superName() == null ? "" : t.superName()));
            w.put("i_vstamp", one(0));
            store.insert(repo.newObjectId("dmi_type_info"), info, w);
        }
    }

    private static List<Object> one(Object o) { return new ArrayList<Object>(Arrays.asList(o)); }

    private String findMeta(String table, String column, String value) throws DfException {
        return repo.firstString("SELECT \"R_OBJECT_ID\" FROM " + Repository.table(table + "_s") + " WHERE " + Repository.col(column) + " = ?", value);
    }

    /** Reads the types back from the dm_type objects (own attributes follow the supertype's). */
    synchronized void load() throws DfException {
        Map<String, String[]> heads = new LinkedHashMap<String, String[]>();
        Map<String, List<AttrDef>> attrs = new HashMap<String, List<AttrDef>>();
        try (Statement st = repo.connection().createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT \"R_OBJECT_ID\", \"NAME\", \"SUPER_NAME\" FROM \"DM_TYPE_S\"")) {
                while (rs.next()) heads.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3) });
            }
            try (ResultSet rs = st.executeQuery("SELECT \"R_OBJECT_ID\", \"ATTR_NAME\", \"ATTR_TYPE\", \"ATTR_REPEATING\", \"ATTR_LENGTH\" FROM \"DM_TYPE_R\" ORDER BY \"R_OBJECT_ID\", \"I_POSITION\" DESC")) {
                while (rs.next()) {
                    if (rs.getString(2) == null) continue;
                    attrs.computeIfAbsent(rs.getString(1), k -> new ArrayList<AttrDef>())
                        .add(new AttrDef(rs.getString(2), rs.getInt(3), rs.getInt(4) != 0, rs.getInt(5)));
                }
            }
        } catch (SQLException e) {
            throw new DfException("Cannot read the types: " + e.getMessage(), e);
        }
        Map<String, List<AttrDef>> byName = new HashMap<String, List<AttrDef>>();
        for (Map.Entry<String, String[]> e : heads.entrySet()) {
            String[] h = e.getValue();
            types.put(h[0], new TypeDef(this, h[0], h[1] == null || h[1].isEmpty() ? null : h[1]));
            byName.put(h[0], attrs.getOrDefault(e.getKey(), new ArrayList<AttrDef>()));
        }
        for (TypeDef t : types.values()) {
            int inherited = t.superType() == null ? 0 : byName.get(t.superName()).size();
            List<AttrDef> all = byName.get(t.name());
            for (AttrDef a : all.subList(Math.min(inherited, all.size()), all.size())) {
                a.declaringType = t;
                t.own.add(a);
            }
        }
        metaReady = true;
    }
}
