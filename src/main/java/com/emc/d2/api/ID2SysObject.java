/*
 * Persistent object that can be linked into a named folder when new.
 */
package com.emc.d2.api;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;

public interface ID2SysObject extends IDfPersistentObjectEx {

    void linkIfNew(String folderName) throws DfException;

}
