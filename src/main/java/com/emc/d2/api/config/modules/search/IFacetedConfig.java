/*
 * Declares the facet queries shared by ID2SearchConfig and ID2QueryFormConfig. A caller lists the
 * search type names and their attribute names, then asks, per type and attribute name, whether
 * each is a facet and its position, indent, sort and default display.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.common.DfException;

import java.util.List;

public interface IFacetedConfig
{
    List<String> getSearchTypeNames() throws DfException;

    List<String> getAttrNames(String typeName) throws DfException;

    boolean isFacet(String typeName, String attrName) throws DfException;

    String getFacetSort(String typeName, String attrName) throws DfException;

    int getFacetPosition(String typeName, String attrName) throws DfException;

    int getFacetIndent(String typeName, String attrName) throws DfException;

    boolean isDefaultFacet(String typeName, String attrName) throws DfException;
}
