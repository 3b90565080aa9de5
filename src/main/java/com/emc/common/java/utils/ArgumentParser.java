package com.emc.common.java.utils;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "-name value" arguments of a method. Names are kept with their leading '-', and may be
 * asked for with or without it. Values are strings, or objects when built from a map in a local
 * run (lists, ids, booleans...).
 */
public class ArgumentParser {

    /** Argument naming the c6_method_return object that holds the caller's arguments. */
    public static final String ARG_RETURN_ID = "-method_return_id";
    private static final String ARG_PASSWORD = "-password";
    private static final String LIST_SEPARATOR = "\u00ac";
    private static final String ENCODED_COMMA = "%2C";

    private final Map<String, Object> m_args = new LinkedHashMap<String, Object>();

    /**
     * From a command line: name, value, name, value... Parsing stops at the first null (arrays may
     * be longer than their content); a name without a value gets "". Values wrapped in double
     * quotes lose them.
     */
    public ArgumentParser(final String[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length && args[i] != null; i += 2) {
            m_args.put(toKey(args[i]), unquote(i + 1 < args.length && args[i + 1] != null ? args[i + 1] : ""));
        }
    }

    /**
     * From a map of names to values. A String[] value holds one value, or a list when it has
     * several.
     */
    public ArgumentParser(final Map<?, ?> args) {
        if (args == null) {
            return;
        }
        for (final Map.Entry<?, ?> e : args.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof String[]) {
                final String[] values = (String[]) value;
                value = values.length == 1 ? values[0] : java.util.Arrays.asList(values);
            }
            m_args.put(toKey(e.getKey().toString()), value);
        }
    }

    /**
     * Adds the arguments saved in the c6_method_return object named by -method_return_id
     * (repeating parameter_name and parameter_value; the values of one name are joined in index
     * order). Arguments already present are kept.
     */
    public void setSession(final IDfSession session) throws DfException {
        final IDfId returnId = getIdArgument(ARG_RETURN_ID, DfId.DF_NULLID);
        if (session == null || returnId == null || returnId.isNull()) {
            return;
        }
        final IDfPersistentObject returnObject = session.getObject(returnId);
        final Map<String, StringBuilder> saved = new LinkedHashMap<String, StringBuilder>();
        final int count = returnObject.getValueCount("parameter_name");
        for (int i = 0; i < count; i++) {
            final String name = returnObject.getRepeatingString("parameter_name", i);
            final String value = i < returnObject.getValueCount("parameter_value") ? returnObject.getRepeatingString("parameter_value", i) : "";
            if (!saved.containsKey(name)) {
                saved.put(name, new StringBuilder());
            }
            saved.get(name).append(value);
        }
        for (final Map.Entry<String, StringBuilder> e : saved.entrySet()) {
            m_args.putIfAbsent(toKey(e.getKey()), e.getValue().toString());
        }
    }

    /**
     * Adds the job's method_arguments ("-name value" each). Arguments already present are kept.
     */
    public void setJob(final IDfSysObject job) throws DfException {
        if (job == null || !job.hasAttr("method_arguments")) {
            return;
        }
        final int count = job.getValueCount("method_arguments");
        for (int i = 0; i < count; i++) {
            final String argument = job.getRepeatingString("method_arguments", i).trim();
            if (argument.length() == 0) {
                continue;
            }
            final int space = argument.indexOf(' ');
            final String name = space < 0 ? argument : argument.substring(0, space);
            m_args.putIfAbsent(toKey(name), unquote(space < 0 ? "" : argument.substring(space + 1).trim()));
        }
    }

    public boolean hasArgument(final String name) {
        return m_args.get(toKey(name)) != null;
    }

    /**
     * The value as text; ArgumentNotFoundException when absent.
     */
    public String getStringArgument(final String name) {
        final Object value = get(name);
        if (value == null) {
            throw new ArgumentNotFoundException("Argument not found: " + name);
        }
        return toText(value);
    }

    public String getStringArgument(final String name, final String defaultValue) {
        final Object value = get(name);
        return value == null ? defaultValue : toText(value);
    }

    /**
     * true/t/yes/1 and false/f/no/0 in any case; the default when absent or anything else.
     */
    public boolean getBooleanArgument(final String name, final boolean defaultValue) {
        final Object value = get(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value == null ? defaultValue : StringUtil.toBoolean(toText(value), defaultValue);
    }

    /**
     * The default when absent or empty; IllegalArgumentException when not a number.
     */
    public int getIntArgument(final String name, final int defaultValue) {
        final Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || toText(value).trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(toText(value).trim());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(name + " : " + e.getMessage());
        }
    }

    /**
     * ArgumentNotFoundException when absent; the null id when empty.
     */
    public IDfId getIdArgument(final String name) {
        if (get(name) == null) {
            throw new ArgumentNotFoundException("Argument not found: " + name);
        }
        return getIdArgument(name, DfId.DF_NULLID);
    }

    public IDfId getIdArgument(final String name, final IDfId defaultValue) {
        final Object value = get(name);
        if (value instanceof IDfId) {
            return (IDfId) value;
        }
        if (value == null) {
            return defaultValue;
        }
        final String text = toText(value).trim();
        return text.length() == 0 ? DfId.DF_NULLID : new DfId(text);
    }

    /**
     * A list value: a List as given, or text split on "¬", else on "%2C", else on ",".
     * Null when absent; empty text gives an empty list.
     */
    public List<String> getListArgument(final String name) {
        return getListArgument(name, null);
    }

    public List<String> getListArgument(final String name, final List<String> defaultValue) {
        final Object value = get(name);
        if (value == null) {
            return defaultValue;
        }
        final List<String> result = new ArrayList<String>();
        if (value instanceof List) {
            for (final Object item : (List<?>) value) {
                result.add(item == null ? "" : toText(item));
            }
            return result;
        }
        final String text = toText(value);
        if (text.contains(LIST_SEPARATOR)) {
            return StringUtil.split(text, LIST_SEPARATOR);
        }
        if (text.contains(ENCODED_COMMA)) {
            return StringUtil.split(text, ENCODED_COMMA);
        }
        for (final String item : StringUtil.split(text, ',')) {
            result.add(item.trim());
        }
        return result;
    }

    /**
     * The list value as ids, without empty items; an empty list when absent.
     */
    public List<IDfId> getListIdsArgument(final String name) {
        final List<IDfId> result = new ArrayList<IDfId>();
        final Object value = get(name);
        if (value instanceof List) {
            for (final Object item : (List<?>) value) {
                if (item instanceof IDfId) {
                    result.add((IDfId) item);
                } else if (item != null && item.toString().trim().length() > 0) {
                    result.add(new DfId(item.toString().trim()));
                }
            }
            return result;
        }
        final List<String> items = getListArgument(name, new ArrayList<String>());
        for (final String item : items) {
            if (item.trim().length() > 0) {
                result.add(new DfId(item.trim()));
            }
        }
        return result;
    }

    /**
     * The arguments as name (with '-') and text value, in order.
     */
    public Iterator<Map.Entry<String, String>> iterator() {
        final List<Map.Entry<String, String>> result = new ArrayList<Map.Entry<String, String>>();
        for (final Map.Entry<String, Object> e : m_args.entrySet()) {
            result.add(new AbstractMap.SimpleEntry<String, String>(e.getKey(), e.getValue() == null ? null : toText(e.getValue())));
        }
        return result.iterator();
    }

    /**
     * The arguments for a log line, with the password masked.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, Object> e : m_args.entrySet()) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(e.getKey()).append(' ');
            result.append(ARG_PASSWORD.equals(e.getKey()) ? "*****" : String.valueOf(e.getValue() == null ? null : toText(e.getValue())));
        }
        return result.toString();
    }

    private Object get(final String name) {
        return m_args.get(toKey(name));
    }

    private static String toKey(final String name) {
        return name.startsWith("-") ? name : "-" + name;
    }

    private static String unquote(final String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static String toText(final Object value) {
        if (value instanceof IDfId) {
            return ((IDfId) value).getId();
        }
        if (value instanceof List) {
            return ArrayUtil.join((List<?>) value, LIST_SEPARATOR);
        }
        return value.toString();
    }
}
