package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a job (dm_job): its repeating method_arguments, each "-name value" (a quoted
 * value loses its quotes), and its method trace level.
 */
public final class DfJobEx {
    private static final String LIST_SEPARATOR = "\u00ac";

    private DfJobEx() {
    }

    /**
     * The value of the argument ("" when it has none), or the default value when there is no job
     * or the job does not have the argument.
     */
    public static String getJobArgumentString(IDfSysObject job, String name, String defaultValue) throws DfException {
        ArgumentParser arguments = new ArgumentParser((String[]) null);
        arguments.setJob(job);
        return arguments.getStringArgument(name, defaultValue);
    }

    /**
     * "true", "t", "yes" and "1" are true (any case); an argument without value is true.
     */
    public static boolean getJobArgumentBoolean(IDfSysObject job, String name, boolean defaultValue) throws DfException {
        String value = getJobArgumentString(job, name, null);
        if (value == null) return defaultValue;
        value = value.toLowerCase();
        return value.length() == 0 || value.equals("true") || value.equals("t") || value.equals("yes") || value.equals("1");
    }

    public static int getJobArgumentInt(IDfSysObject job, String name, int defaultValue) throws DfException {
        String value = getJobArgumentString(job, name, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The values separated by "\u00ac" or by commas, or null when the job does not have the
     * argument.
     */
    public static List<String> getJobArgumentList(IDfSysObject job, String name) throws DfException {
        String value = getJobArgumentString(job, name, null);
        if (value == null) return null;
        if (value.contains(LIST_SEPARATOR)) return StringUtil.split(value, LIST_SEPARATOR);
        List<String> result = new ArrayList<>();
        for (String item : StringUtil.split(value, ',')) {
            if (item.trim().length() != 0) result.add(item.trim());
        }
        return result;
    }

    public static int getMethodTraceLevel(IDfSysObject job) throws DfException {
        return job.getInt("method_trace_level");
    }
}
