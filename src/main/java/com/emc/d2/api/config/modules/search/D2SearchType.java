package com.emc.d2.api.config.modules.search;

import com.emc.common.java.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Corresponds to a type in the queryform_config document. That type has an attribute. It can be a facet or not
 */
public final class D2SearchType implements Comparable<D2SearchType>, Serializable
{
    /**
     * Value-type codes. The constructor parses value as a dictionary reference only for TYPE_DICO
     * and as a DQL qualification only for TYPE_DQL. isValueType compares against these codes.
     */
    public static final int TYPE_DICO = 0 ;
    public static final int TYPE_DQL = 1 ;

    /**
     * Selectors for getValue(int), a separate scale from TYPE_*. DICO equals TYPE_DICO (0), but
     * ALIAS_LOCALE shares 1 with TYPE_DQL and DQL is 2, so passing a value type here does not pick
     * the matching part.
     */
    public static final int DICO = TYPE_DICO;
    public static final int ALIAS_LOCALE = 1 ;
    public static final int DQL = 2 ;

    /**
     * Type value of the search as computed in the queryform_config
     */
    private String m_typeName ;
    /**
     * Attribute name
     */
    private String m_attrName ;
    /**
     * Raw value (dictionary reference or DQL qualification)
     */
    private String m_value ;
    /**
     * Value type
     */
    private int m_valueType ;

    /**
     * Dql value of the type
     */
    private String m_dqlQualification ;
    /**
     * Dictionary value
     */
    private String m_dictionaryName ;
    /**
     * Locale
     */
    private String m_aliasLocaleName ;
    /**
     * Boolean to define if the facet is enabled or not 
     */
    private boolean m_isFacet ;
    /**
     * Position of the facet
     */
    private int m_facetPosition ;
    /**
     * Indentation of the facet
     */
    private int m_facetIndent ;
    /**
     * What kind of sort to do
     */
    private String m_facetSort ;
    /**
     * Boolean to define if the facet is displayed by default or not in the interface
     */
    private boolean m_isDefaultFacet ;

    /**
     * Constructor
     * @param typeName
     * @param attrName Attribute name
     * @param value Attribute value
     * @param valueType Attribute value type
     * @param isFacet Is the attribute a facet
     * @param facetPosition 
     * @param facetIndent
     * @param facetSort
     * @param isDefaultFacet
     */
    @SuppressWarnings("synthetic-access")
	public D2SearchType(
        String typeName,
        String attrName,
        String value,
        int valueType,
        boolean isFacet,
        int facetPosition,
        int facetIndent,
        String facetSort,
        boolean isDefaultFacet)
    {
        this.m_typeName = typeName;
        this.m_attrName = attrName;
        this.m_value = value;
        this.m_valueType = valueType;
        this.m_isFacet = isFacet ;
        this.m_facetPosition = facetPosition;
        this.m_facetIndent = facetIndent;
        this.m_facetSort = facetSort;
        this.m_isDefaultFacet = isDefaultFacet;

        // With a null value the three derived fields stay null. With any other value they start as
        // "", so parts that don't apply read as empty, and all three stay "" for value types other
        // than TYPE_DICO and TYPE_DQL.
        if (value != null)
        {
            this.m_dictionaryName = "";
            this.m_aliasLocaleName = "";
            this.m_dqlQualification = "";
            if (valueType == TYPE_DICO)
            {
                // "dictionary.alias" form carries an alias locale after the dot
                this.m_dictionaryName = value;
                if (value.indexOf(".") != -1)
                {
                    // For example "colors.fr" gives dictionary "colors" and alias locale "fr".
                    // Without a dot the whole value is the dictionary name and the alias stays "".
                    List<String> dicoValue = StringUtil.split(value, '.');
                    this.m_dictionaryName = dicoValue.get(0);
                    this.m_aliasLocaleName = dicoValue.get(1);
                }
            } else if (valueType == TYPE_DQL)
            {
                this.m_dqlQualification = value;
            }
        }
    }

    /**
     * Method to get the String representation of the class
     */
    @Override
    public String toString()
    {
        // Facet position, indent and sort are left out, and null fields print as "null". compareTo
        // sorts on this text, so changing the format changes the ordering.
        StringBuffer result = new StringBuffer() ;
        result.append('[') ;
        result.append(this.m_typeName) ;
        result.append('-') ;
        result.append(this.m_attrName) ;
        result.append('-') ;
        result.append(this.m_value) ;
        result.append('-') ;
        result.append(this.m_valueType);
        result.append('-') ;
        result.append(this.m_isFacet) ;
        result.append('-') ;
        result.append(this.m_isDefaultFacet) ;
        result.append(']') ;

        return result.toString() ;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Only attribute name and type name take part, matching equals, so keep the two methods in
        // step. Don't change either name while the object sits in a hashed collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.m_attrName == null) ? 0 : this.m_attrName.hashCode());
        result = prime * result + ((this.m_typeName == null) ? 0 : this.m_typeName.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        D2SearchType other = (D2SearchType) obj;
        // Equality is by attribute name and type name alone; value and facet settings are ignored.
        // This is what lets D2SearchTypeList drop a second entry for the same pair.
        if (this.m_attrName == null)
        {
            if (other.m_attrName != null)
            {
                return false;
            }
        }
        else if (!this.m_attrName.equals(other.m_attrName))
        {
            return false;
        }
        if (this.m_typeName == null)
        {
            if (other.m_typeName != null)
            {
                return false;
            }
        }
        else if (!this.m_typeName.equals(other.m_typeName))
        {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(D2SearchType searchType)
    {
        // Orders by the toString text, so value, value type and facet flags count too, and two
        // instances equal under equals can compare non-zero. A null argument throws
        // NullPointerException.
        return this.toString().compareTo(searchType.toString());
    }

    /**
     * @return getTypeName
     */
    public String getTypeName()
    {
        return this.m_typeName ;
    }

    /**
     * @param typeName
     */
    public void setTypeName(String typeName)
    {
        this.m_typeName = typeName ;
    }

    /**
     * @return isFacet
     */
    public boolean isFacet()
    {
        return this.m_isFacet ;
    }

    /**
     * @param isFacet
     */
    public void setIsFacet(boolean isFacet)
    {
        this.m_isFacet = isFacet ;
    }

    /**
     * @return isDefaultFacet
     */
    public boolean isDefaultFacet()
    {
        return this.m_isDefaultFacet ;
    }

    /**
     * @param isDefaultFacet
     */
    public void setIsDefaultFacet(boolean isDefaultFacet)
    {
        this.m_isDefaultFacet = isDefaultFacet ;
    }

    /**
     * @return getFacetPosition
     */
    public int getFacetPosition()
    {
        return this.m_facetPosition ;
    }

    /**
     * @param position
     */
    public void setFacetPosition(int position)
    {
        this.m_facetPosition = position;
    }

    /**
     * @return getFacetIndent
     */
    public int getFacetIndent()
    {
        return this.m_facetIndent ;
    }

    /**
     * @param indent
     */
    public void setFacetIndent(int indent)
    {
        this.m_facetIndent = indent ;
    }

    /**
     * @return getFacetSort
     */
    public String getFacetSort()
    {
        return this.m_facetSort ;
    }

    /**
     * @param sort
     */
    public void setFacetSort(String sort)
    {
        this.m_facetSort = sort ;
    }

    /**
     * @return getAttrName
     */
    public String getAttrName()
    {
        return this.m_attrName;
    }

    /**
     * @param attrName
     */
    public void setAttrName(String attrName)
    {
        this.m_attrName = attrName;
    }

    /**
     * @return getValue
     */
    public String getValue()
    {
        return this.m_value;
    }

    /**
     * Takes a DICO, ALIAS_LOCALE or DQL selector, not a TYPE_* code. Any other number returns
     * null.
     */
    public String getValue(int returnType)
    {
        if (returnType == D2SearchType.DICO)
        {
            return getDictionaryName();
        }
        if (returnType == D2SearchType.ALIAS_LOCALE)
        {
            return getAliasLocaleName();
        }
        if (returnType == D2SearchType.DQL)
        {
            return getDqlQualification();
        }
        return null;
    }

    /**
     * @param value
     */
    public void setValue(String value)
    {
        // Only the raw value changes. Dictionary name, alias locale and DQL qualification keep
        // what the constructor parsed.
        this.m_value = value;
    }

    /**
     * @return getDqlQualification
     */
    public String getDqlQualification()
    {
        return this.m_dqlQualification;
    }

    /**
     * @param dqlQualification
     */
    public void setDqlQualification(String dqlQualification)
    {
        this.m_dqlQualification = dqlQualification;
    }

    /**
     * @return dictionary name
     */
    public String getDictionaryName()
    {
        return this.m_dictionaryName;
    }

    /**
     * @param dictionaryName
     */
    public void setDictionaryName(String dictionaryName)
    {
        this.m_dictionaryName = dictionaryName;
    }

    /**
     * @return alias locale name
     */
    public String getAliasLocaleName()
    {
        return this.m_aliasLocaleName;
    }

    /**
     * @param aliasLocaleName
     */
    public void setAliasLocaleName(String aliasLocaleName)
    {
        this.m_aliasLocaleName = aliasLocaleName;
    }

    /**
     * @return value type
     */
    public int getValueType()
    {
        return this.m_valueType;
    }

    /**
     * @param valueType
     */
    public void setValueType(int valueType)
    {
        // Does not re-parse the value either; the derived fields keep their earlier contents.
        this.m_valueType = valueType;
    }

    /**
     * Compare against TYPE_DICO or TYPE_DQL, not against the getValue selectors.
     */
    public boolean isValueType(int valType)
    {
        return this.m_valueType == valType;
    }
}
