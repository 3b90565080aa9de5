/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage.impl;

import com.documentum.fc.common.IDfTime;
import com.documentum.operations.contentpackage.IDfDataValue;

public class DfDataValue implements IDfDataValue {
    private final Object value;
    public DfDataValue(String value) { this.value = value; }
    public DfDataValue(int value) { this.value = value; }
    public DfDataValue(boolean value) { this.value = value; }
    public DfDataValue(double value) { this.value = value; }
    public DfDataValue(IDfTime value) { this.value = value; }
    public Object getValue() { return value; }
}
