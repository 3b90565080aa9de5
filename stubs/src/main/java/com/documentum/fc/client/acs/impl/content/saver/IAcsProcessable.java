/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.impl.content.saver;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

public interface IAcsProcessable {
    void process(IDfSession session) throws DfException;
}
