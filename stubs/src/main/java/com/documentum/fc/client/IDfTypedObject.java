/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;

/** Named attributes with single or repeating typed values. */
public interface IDfTypedObject {
    IDfSession getSession();
    IDfId getObjectId() throws DfException;

    int getAttrCount() throws DfException;
    IDfAttr getAttr(int index) throws DfException;
    int findAttrIndex(String name) throws DfException;
    boolean hasAttr(String name) throws DfException;
    boolean isAttrRepeating(String name) throws DfException;
    int getAttrDataType(String name) throws DfException;
    int getValueCount(String name) throws DfException;

    String getString(String name) throws DfException;
    int getInt(String name) throws DfException;
    long getLong(String name) throws DfException;
    boolean getBoolean(String name) throws DfException;
    double getDouble(String name) throws DfException;
    IDfId getId(String name) throws DfException;
    IDfTime getTime(String name) throws DfException;
    IDfValue getValue(String name) throws DfException;
    IDfValue getValueAt(int index) throws DfException;
    String getAllRepeatingStrings(String name, String separator) throws DfException;

    String getRepeatingString(String name, int index) throws DfException;
    int getRepeatingInt(String name, int index) throws DfException;
    boolean getRepeatingBoolean(String name, int index) throws DfException;
    double getRepeatingDouble(String name, int index) throws DfException;
    IDfId getRepeatingId(String name, int index) throws DfException;
    IDfTime getRepeatingTime(String name, int index) throws DfException;
    IDfValue getRepeatingValue(String name, int index) throws DfException;

    void setString(String name, String value) throws DfException;
    void setInt(String name, int value) throws DfException;
    void setBoolean(String name, boolean value) throws DfException;
    void setDouble(String name, double value) throws DfException;
    void setId(String name, IDfId value) throws DfException;
    void setTime(String name, IDfTime value) throws DfException;
    void setValue(String name, IDfValue value) throws DfException;

    void setRepeatingString(String name, int index, String value) throws DfException;
    void setRepeatingInt(String name, int index, int value) throws DfException;
    void setRepeatingBoolean(String name, int index, boolean value) throws DfException;
    void setRepeatingTime(String name, int index, IDfTime value) throws DfException;
    void setRepeatingValue(String name, int index, IDfValue value) throws DfException;

    void appendString(String name, String value) throws DfException;
    void appendInt(String name, int value) throws DfException;
    void appendBoolean(String name, boolean value) throws DfException;
    void appendDouble(String name, double value) throws DfException;
    void appendId(String name, IDfId value) throws DfException;
    void appendTime(String name, IDfTime value) throws DfException;
    void appendValue(String name, IDfValue value) throws DfException;

    void insertString(String name, int index, String value) throws DfException;
    void insertTime(String name, int index, IDfTime value) throws DfException;
    void remove(String name, int index) throws DfException;
    void removeAll(String name) throws DfException;
    void truncate(String name, int index) throws DfException;

    int findString(String name, String value) throws DfException;
    int findInt(String name, int value) throws DfException;
    int findBoolean(String name, boolean value) throws DfException;
    int findDouble(String name, double value) throws DfException;
    int findId(String name, IDfId value) throws DfException;
    int findTime(String name, IDfTime value) throws DfException;
    int findValue(String name, IDfValue value) throws DfException;

    String dump() throws DfException;
}
