/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfSessionManagerEventListener {
    void onSessionCreate(IDfSession session) throws DfException;
    void onSessionDestroy(IDfSession session) throws DfException;
}
