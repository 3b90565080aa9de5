/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfVersionLabels {
    String getImplicitVersionLabel() throws DfException;
    int getVersionLabelCount() throws DfException;
    String getVersionLabel(int index) throws DfException;
}
