package com.emc.common.dctm.utils;

import com.documentum.fc.common.DfException;

import java.util.Map;

/**
 * Saves a sysobject the way an administrator fixes it: the save leaves the object's last
 * modifier and modification date as they were (keepModifyInfo, the default), unless other values
 * are given for them.
 */
public interface IDfAdminSysObject {
    void save() throws DfException;

    void save(boolean keepModifyInfo) throws DfException;

    void saveLock() throws DfException;

    void saveLock(boolean keepModifyInfo) throws DfException;

    /**
     * Values written with SQL after the save; a null value keeps the value the object had when
     * this wrapper was made.
     */
    void setOtherOracleAttributes(Map<String, Object> attributes) throws DfException;
}
