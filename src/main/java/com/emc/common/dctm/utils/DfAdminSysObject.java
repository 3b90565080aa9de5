/*
 * Wraps a sysobject and remembers its r_modifier and r_modify_date at the moment of wrapping. Each
 * save or saveLock first runs the object's own call, then passes a map of attribute values to
 * DfObjectUtil.updateOracle. The two modify attributes start as entries with null values, so with
 * keepModifyInfo they get the remembered values. The no-argument saves pass true.
 * setOtherOracleAttributes adds entries or overrides existing ones.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DfAdminSysObject implements IDfAdminSysObject {
    private static final String R_MODIFIER = "r_modifier";
    private static final String R_MODIFY_DATE = "r_modify_date";

    private final IDfSysObject m_sysObject;
    private final Map<String, Object> m_originalValues = new HashMap<>();
    /**
     * Insertion order is kept, so values reach updateOracle in the order they were set. Giving one
     * of the modify attributes a value here overrides the remembered one.
     */
    private final Map<String, Object> m_oracleAttributes = new LinkedHashMap<>();

    public DfAdminSysObject(IDfSysObject sysObject) throws DfException {
        m_sysObject = sysObject;
        m_originalValues.put(R_MODIFIER, sysObject.getString(R_MODIFIER));
        m_originalValues.put(R_MODIFY_DATE, sysObject.getTime(R_MODIFY_DATE));
        m_oracleAttributes.put(R_MODIFIER, null);
        m_oracleAttributes.put(R_MODIFY_DATE, null);
    }

    @Override
    public void save() throws DfException {
        save(true);
    }

    @Override
    public void save(boolean keepModifyInfo) throws DfException {
        // updateOracle runs only after save returns. If save throws, no values are passed on.
        m_sysObject.save();
        updateOracle(keepModifyInfo);
    }

    @Override
    public void saveLock() throws DfException {
        saveLock(true);
    }

    @Override
    public void saveLock(boolean keepModifyInfo) throws DfException {
        m_sysObject.saveLock();
        updateOracle(keepModifyInfo);
    }

    @Override
    public void setOtherOracleAttributes(Map<String, Object> attributes) throws DfException {
        m_oracleAttributes.putAll(attributes);
    }

    /**
     * Writes the other attributes with SQL, a null value giving back the value kept when this
     * wrapper was made. Without keepModifyInfo only the attributes given a value are written.
     */
    public void updateOracle(boolean keepModifyInfo) throws DfException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : m_oracleAttributes.entrySet()) {
            // Example: with no other attributes and keepModifyInfo false, the map stays empty and
            // DfObjectUtil.updateOracle is not called.
            if (entry.getValue() != null) values.put(entry.getKey(), entry.getValue());
            else if (keepModifyInfo) values.put(entry.getKey(), m_originalValues.get(entry.getKey()));
        }
        if (!values.isEmpty()) DfObjectUtil.updateOracle(m_sysObject, values);
    }
}
