package com.emc.d2.api.config.modules.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Class in which we put all the search types
 */
public final class D2SearchTypeList
{
    /**
     * Kept in insertion order, with at most one entry per type name and attribute name pair when
     * filled through add.
     */
    private List<D2SearchType> m_list = new ArrayList<D2SearchType>();

    /**
     * @return size of list
     */
    public int size()
    {
        return this.m_list.size();
    }

    /**
     * @param pos
     * @return search type at the given position
     */
    public D2SearchType get(int pos)
    {
        // pos outside 0..size()-1 throws IndexOutOfBoundsException.
        return this.m_list.get(pos);
    }
    
    /**
     * Add a search type
     * @param type
     * @param attrName Attribute name
     * @param value Attribute value
     * @param valueType Attribute value type
     * @param isFacet Is the attribute a facet
     * @param facetPosition 
     * @param facetIndent
     * @param facetSort
     * @param isDefaultFacet
     */
    public void add(
            String type,
            String attrName,
            String value,
            int valueType,
            boolean isFacet,
            int facetPosition,
            int facetIndent,
            String facetSort, 
            boolean isDefaultFacet)
    {
        D2SearchType searchType =new D2SearchType(type, attrName, value, valueType, isFacet, facetPosition, facetIndent, facetSort, isDefaultFacet);
        add(searchType);
    }

    /**
     * Adds the search type unless an equal one is already present
     * @param searchType
     */
    public void add(D2SearchType searchType)
    {
        // A later entry for a pair already present is dropped even if its value or facet settings
        // differ, so the first one wins. The check scans the list, so each add takes time linear
        // in its size.
        if (!this.m_list.contains(searchType)) {
            this.m_list.add(searchType);
        }
    }

    /**
     * @return List of search types
     */
    public List<D2SearchType> getList()
    {
        // Returns the live list. Entries added through it, or a list given to setList, skip the
        // duplicate check.
        return this.m_list;
    }

    /**
     * @param list
     */
    public void setList(List<D2SearchType> list)
    {
        this.m_list = list;
    }

    /**
     * String representation of the class
     */
    @Override
    public String toString()
    {
        return this.m_list.toString();
    }

}
