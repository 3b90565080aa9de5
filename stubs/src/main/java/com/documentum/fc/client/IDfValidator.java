/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfValidator {
    void validateAll(IDfTypedObject values, boolean stopAtFirstError) throws DfException;
    boolean hasValueAssistance(String attrName) throws DfException;
    IDfValueAssistance getValueAssistance(String attrName, IDfTypedObject dependentValues) throws DfException;
}
