package com.emc.common.dctm.queries;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

/**
 * Maps an attribute value of an object type to the label shown for it.
 */
public interface IDfMapping {
    String getMappingValue(IDfSession session, String objectType, String attrName, String value) throws DfException;
}
