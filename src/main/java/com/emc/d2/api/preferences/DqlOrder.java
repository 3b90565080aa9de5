/*
 * Immutable holder for one sort order: an attribute name, a direction string and an optional
 * column position.
 */
package com.emc.d2.api.preferences;

public final class DqlOrder {

    
    public final static String ASC = "Asc";
    public final static String DESC = "Desc";

    private String m_attrName;
    private String m_direction;
    private int m_colPosition;
    
    public DqlOrder(String attrName, String direction) {
        m_attrName = attrName;
        m_direction = direction;
        // Zero marks that no column is selected; the other constructor stores the position as
        // given.
        m_colPosition = 0; // Nothing selected
    }

    public DqlOrder(String attrName, String direction, int colPosition) {
        m_attrName = attrName;
        m_direction = direction;
        m_colPosition = colPosition;
    }

    public String getAttrName() {
        return m_attrName;
    }
    
    public String getDirection() {
        return m_direction;
    }
    
    /**
     * The match ignores case, so "desc" counts as reverse, and any other direction counts as
     * ascending. A null direction throws here.
     */
    public boolean isReverse() {
        return m_direction.equalsIgnoreCase(DESC);
    }
    
    public int getColPosition() {
        return m_colPosition;
    }
    
    /**
     * For example, ("object_name", "Asc") renders as "object_name Asc".
     */
    public String toString() {
        return getAttrName() + ' ' + getDirection();
    }

}
