/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl;

import com.documentum.fc.client.content.impl.ContentManager;
import com.documentum.fc.common.DfException;

/** Internal side of a sysobject. */
public interface ISysObject {
    ContentManager getContentManager() throws DfException;
}
