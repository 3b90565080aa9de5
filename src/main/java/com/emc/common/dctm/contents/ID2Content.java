/*
 * Declares the single content-retrieval call that DfsContent implements by delegating to
 * DfcContent.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

/**
 * Bridge interface for retrieving content files between DFS and DFC.
 */
public interface ID2Content {
    /**
     * Arguments pass through unchanged; failures surface as DfException.
     */
    public abstract String getFileEx2(IDfSysObject sysObject,
                                     String fileName,
                                     String formatName,
                                     int pageNumber,
                                     String pageModifier,
                                     boolean other) throws DfException;
}
