/*
 * Stores a search configuration as parallel repeating attributes on a repository object. Index i
 * of type_name, attr_name, dictionary_name, alias_locale_name, dql_qualification, is_facet,
 * facet_position, facet_indent, facet_sort and is_default_facet together describe one searchable
 * attribute row. Static helpers fetch, create or list configuration objects, and initDefault seeds
 * a default through the query configuration. setSearchTypes rewrites all rows from a
 * D2SearchTypeList and getSearchTypes rebuilds that list, while the per-attribute getters scan for
 * the first row whose type and attribute names both match. getFacets and getDefaultFacets order
 * facet rows by facet_position, and default_search_type is a separate repeating attribute that is
 * joined and split on "¬".
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.config.search.ID2QueryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public final class D2SearchConfig
        extends D2ModuleConfig
        implements ID2SearchConfig
{
    // ------------------------------------------------------------------------------------
    public static ID2SearchConfig getInstanceByName( IDfSession session,
                                                     String objectName )
    throws DfException
    {
        // The object is looked up by name within the d2_search_config type. If the object found
        // does not implement ID2SearchConfig, the cast throws ClassCastException.
        return (ID2SearchConfig) DfSessionUtil.getObjectByName( session, "d2_search_config", objectName );
    }

    // ------------------------------------------------------------------------------------
    public static ID2SearchConfig getInstanceById( IDfSession session,
                                                     String objectId )
    throws DfException
    {
        // The string must parse as a repository object id. The object is fetched whatever its
        // type, so an id of another type fails at the cast rather than in the lookup.
        return (ID2SearchConfig) session.getObject( new DfId( objectId ) );
    }

    // ------------------------------------------------------------------------------------
    public static ID2SearchConfig newObject( IDfSession session,
                                             String objectName )
    throws DfException
    {
        return (ID2SearchConfig) D2ModuleConfig.newObject( session, "d2_search_config", objectName );
    }

    // ------------------------------------------------------------------------------------
    public static List<String> findValidConfigNames( IDfPersistentObject persistentObject )
    throws DfException
    {
        return findValidConfigNames( persistentObject, "d2_search_config" );
    }

    // ------------------------------------------------------------------------------------
    public static List<String> findValidConfigNames( IDfSession session )
    throws DfException
    {
        // Passes the session's login user name and a null last argument to the base lookup for
        // this module's type.
        return D2ModuleConfig.findValidConfigNames( session, "d2_search_config", session.getLoginUserName(), null );
    }

    // ------------------------------------------------------------------------------------
    @Override
    public List<String> getSearchTypeNames()
    throws DfException
    {
        // Collects distinct type names in first-occurrence order. For example, rows dm_document,
        // dm_folder, dm_document give [dm_document, dm_folder]. Because contains scans the list,
        // the loop is quadratic in the row count.
        List<String> result = new ArrayList<String>();
        int count = getValueCount("type_name");
        for (int i = 0; i < count; i++) {
            String typeName = getRepeatingString("type_name", i);
            if (false == result.contains(typeName)) {
                result.add(typeName);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    @Override
    public List<String> getAttrNames( String attrType )
    throws DfException
    {
        // Returns attr_name values for each row whose type_name equals the argument, in row order.
        // The loop is bounded by the attr_name count but reads type_name at the same index, so it
        // relies on both attributes holding aligned rows.
        List<String> result = new ArrayList<String>();
        int count = getValueCount("attr_name");
        for (int i = 0; i < count; i++) {
            String tmpObjectType = getRepeatingString("type_name", i);
            if (tmpObjectType.equals(attrType)) {
                result.add(getRepeatingString("attr_name", i));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    @Override
    public String getDictionaryName( String objectType,
                                     String attributeName )
    throws DfException
    {
        // Returns the dictionary of the first row that matches both type and attribute name, or
        // null when no row matches. Rows past the dictionary_name value count are never examined.
        String result = null;
        int count = getValueCount("dictionary_name");
        for (int i = 0; i < count; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingString("dictionary_name", i);
                break;
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    @Override
    public String getAliasLocaleName( String objectType,
                                      String attributeName )
    throws DfException
    {
        // Uses the same first-match scan as getDictionaryName, bounded by the alias_locale_name
        // value count, and returns null when nothing matches.
        String result = null;
        int count = getValueCount("alias_locale_name");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingString("alias_locale_name", i);
                break;
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    @Override
    public String getDQLQualification( String objectType,
                                       String attributeName )
    throws DfException
    {
        // Uses the same first-match scan, over dql_qualification, and returns null when nothing
        // matches.
        String result = null;
        int count = getValueCount("dql_qualification");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingString("dql_qualification", i);
                break;
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    @Override
    public D2SearchTypeList getSearchTypes()
    throws DfException
    {
        // Builds one D2SearchType per type_name row, in row order, so the list index matches the
        // stored row index.
        D2SearchTypeList result = new D2SearchTypeList();
        int count = getValueCount("type_name");
        for (int i = 0; i < count; i++) {
        	D2SearchType   searchType = null;
            String         typeName = getRepeatingString(  "type_name", i);
            String         attrName = getRepeatingString(  "attr_name", i);
            String         dicoName = getRepeatingString(  "dictionary_name", i);
            String         aliasLocaleName = getRepeatingString(  "alias_locale_name", i);
            String         dqlValue = getRepeatingString(  "dql_qualification", i);
            boolean        isFacet = getRepeatingBoolean(  "is_facet", i);
            boolean        isDefaultFacet = getRepeatingBoolean(  "is_default_facet", i);
            // Position, indent and sort are read only when their attribute has a value at this
            // index. Configurations stored with shorter facet lists therefore fall back to 0, 0
            // and null.
            int            facetPosition = i < getValueCount(  "facet_position") ? getRepeatingInt(  "facet_position", i) : 0;
            int            facetIndent = i < getValueCount(  "facet_indent") ? getRepeatingInt(  "facet_indent", i) : 0;
            String         facetSort = i < getValueCount(  "facet_sort") ? getRepeatingString(  "facet_sort", i) : null;
            
            // set default Facet Sort Order when facetSort is not set
            if ( (isFacet) && StringUtil.isNullOrEmpty(facetSort)){
            	facetSort = "Frequency";
            }
            
            // The fourth constructor argument records where the value comes from. A dictionary (0)
            // takes precedence over a DQL qualification (1), and -1 with an empty string marks a
            // row with neither. For example, dictionary "countries" with alias locale "fr" gives
            // "countries.fr" with 0.
            if (false == StringUtil.isNullOrEmpty(dicoName)) {
                if (false == StringUtil.isNullOrEmpty(aliasLocaleName)) {
                    searchType = new D2SearchType(typeName, attrName, dicoName+"."+aliasLocaleName, 0, isFacet, facetPosition, facetIndent, facetSort, isDefaultFacet);
                }
                else {
                    searchType = new D2SearchType(typeName, attrName, dicoName, 0, isFacet, facetPosition, facetIndent, facetSort, isDefaultFacet);
                }
            }
            else if (false == StringUtil.isNullOrEmpty(dqlValue)) {
                searchType = new D2SearchType(typeName, attrName, dqlValue, 1, isFacet, facetPosition, facetIndent, facetSort, isDefaultFacet);
            }
            else {
                searchType = new D2SearchType(typeName, attrName, "", -1, isFacet, facetPosition, facetIndent, facetSort, isDefaultFacet);
            }
            result.add(searchType);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    public void reset()
    throws DfException
    {
        // Clears all ten row attributes together so their indexes stay aligned.
        // default_search_type is left untouched.
        removeAll("type_name");
        removeAll("attr_name");
        removeAll("dictionary_name");
        removeAll("alias_locale_name");
        removeAll("dql_qualification");
        removeAll("is_facet");
        removeAll("facet_position");
        removeAll("facet_indent");
        removeAll("facet_sort");
        removeAll("is_default_facet");
    }

    // ------------------------------------------------------------------------------------
    @Override
    public void setSearchTypes( D2SearchTypeList searchTypeList )
    throws DfException
    {
        // Starts from empty rows so that appending builds index i of every attribute from element
        // i of the list. Without the reset, new rows would follow the old ones and the repeating
        // attributes could fall out of step.
        reset();
        for (int i = 0; i < searchTypeList.size(); i++) {
        	D2SearchType   searchType = searchTypeList.get(i);
            appendString("type_name", searchType.getTypeName());
            appendString("attr_name", searchType.getAttrName());
            appendString("dictionary_name", searchType.getDictionaryName());
            appendString("alias_locale_name", searchType.getAliasLocaleName());
            appendString("dql_qualification", searchType.getDqlQualification());
            appendBoolean("is_facet", searchType.isFacet() );
            appendInt("facet_position", searchType.getFacetPosition() );
            appendInt("facet_indent", searchType.getFacetIndent() );
            appendString("facet_sort", searchType.getFacetSort() );
            appendBoolean("is_default_facet", searchType.isDefaultFacet() );
        }
    }

    // ------------------------------------------------------------------------------------
    @Override
    public void destroy()
    throws DfException
    {
        super.destroy();
    }

    // ====================================================================================
    // ---
    // ---
    // --- I m p o r t   /   E x p o r t
    // ---
    // ---
    // ====================================================================================
    @Override
    public XmlNode getXmlExport()
    throws DfException
    {
        return D2Config.getStandardXmlExport(this);
    }

    // ------------------------------------------------------------------------------------
    @Override
    public void importXml( XmlNode xmlImport )
    throws DfException
    {
        D2Config.importStandardXml(this, xmlImport);
    }

    // ------------------------------------------------------------------------------------
    public static void initDefault(IDfSession session)
    throws DfException
    {
    	// A default is seeded only when three conditions hold: the d2_search_config type is
    	// installed, no object matches the bare type qualification yet, and at least one
    	// d2_query_config exists. In that case the query configuration instance is fetched and
    	// saved.
    	if (DfTypeUtil.isInstalled(session, "d2_search_config") &&
    			   session.getIdByQualification("d2_search_config").isNull() &&
    			   isSearchConfigDefaultNeeded(session)) {
    	
    		ID2QueryConfig  queryConfig = D2QueryConfig.getInstance(session);
    		queryConfig.save();
        }
    }

    // ------------------------------------------------------------------------------------
    public static boolean isSearchConfigDefaultNeeded(IDfSession session)
    throws DfException
    {
        // Counts d2_query_config objects; any count above zero means a default is needed.
        StringBuffer   dql = new StringBuffer(128);
        dql.append("select count(object_type) as num_value from d2_query_config");

        IDfQuery       query = new DfQuery();
        IDfCollection  col = null;
        int            result = 0;
        try {
        	
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            // next is called once without checking its result, because a count query returns
            // exactly one row.
            col.next();
            result = col.getInt("num_value");
        }
        finally {
            // The collection is closed even when the query or the read throws.
            if (null != col) {
                col.close();
            }
        }
        return (result > 0);
    }

	@Override
	public boolean isFacet(String objectType, String attributeName)
			throws DfException {

		// Returns is_facet of the first matching row, or false when no row matches within the
		// is_facet value count.
		boolean result = false;
        int count = getValueCount("is_facet");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingBoolean("is_facet", i);
                break;
            }
        }
        return result;
 	
	}

	@Override
	public int getFacetPosition(String objectType, String attributeName)
			throws DfException {

		// Returns facet_position of the first matching row, or 0 when none matches or the
		// attribute has no values.
		int result = 0;
        int count = getValueCount("facet_position");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingInt("facet_position", i);
                break;
            }
        }
        return result;
 	}

	@Override
	public int getFacetIndent(String objectType, String attributeName)
			throws DfException {

		// Returns facet_indent of the first matching row, or 0 when none matches. getFacets uses
		// this to decide where facet chains break.
		int result = 0;
        int count = getValueCount("facet_indent");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingInt("facet_indent", i);
                break;
            }
        }
        return result;
 	}
	
	@Override
	public String getFacetSort(String objectType, String attributeName)
			throws DfException {

		// Returns an empty string, not null, when no row matches. A matching facet row with no
		// sort yields "Frequency", the same default that getSearchTypes applies.
		String result = "";
        int count = getValueCount("facet_sort");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingString("facet_sort", i);

                // set default Facet Sort Order
                if ((getRepeatingBoolean("is_facet", i)) && (StringUtil.isNullOrEmpty(result))){
                	result = "Frequency";
                }
                
                break;
            }
        }
        return result;
 	}	

	@Override
	public boolean isDefaultFacet(String objectType, String attributeName)
			throws DfException {
		
		// Returns is_default_facet of the first matching row, or false when none matches.
		boolean result = false;
        int count = getValueCount("is_default_facet");
        for (int i = 0 ; i < count ; i++) {
            if (   (getRepeatingString("type_name", i).equals(objectType))
                && (getRepeatingString("attr_name", i).equals(attributeName))) {
                result = getRepeatingBoolean("is_default_facet", i);
                break;
            }
        }
        return result;
	}

	@Override
	public Map<String, String> getFacets()
	throws DfException {
		
		// Maps a facet chain key to a type name. Facet rows are ordered by position; each indent-0
		// facet starts a new chain, and each indented facet is appended with "¬". For example,
		// positions 1 A (indent 0), 2 B (indent 1), 3 C (indent 0) give keys "A¬B" and "C", each
		// valued with the type of its chain's last row.
		Map<String, String> result = new HashMap<String, String>();
		String structAttrName = "";
		String prevTypeName = "";
		String typeName		= "";
		int facetCount 		= 0;
		int pos				= 0;

		// When no facet_position values exist at all, positions are generated as 1, 2, 3 and so on
		// in row order.
		boolean hasPosition = getValueCount("facet_position") != 0;


		TreeMap<Integer, Integer> positionToIndexMap = new TreeMap<Integer, Integer>();
		
		for (int i = 0; i < getValueCount("is_facet"); i++) {

			boolean isFacet = getRepeatingBoolean("is_facet", i);

			if (isFacet) {
				if (hasPosition) {
					pos = getRepeatingInt("facet_position", i);
				} else {
					pos++;
				}
				// Rows sharing a position overwrite one another, so only the highest index with
				// that position survives.
				positionToIndexMap.put(pos, i);
			}
		}
		

	   for (Map.Entry<Integer, Integer> posToIndex : positionToIndexMap.entrySet()) {
	        String attrName = getRepeatingString("attr_name", posToIndex.getValue());
	        typeName = getRepeatingString("type_name", posToIndex.getValue());
			// getFacetIndent looks up the first row with this type and attribute pair. If a pair
			// repeats, that row can differ from the row at this index.
			int indent = getFacetIndent(typeName, attrName);

			// An indent-0 facet that follows at least one earlier facet closes the current chain
			// before starting a new one. An indented first facet is appended to the empty starting
			// key, giving for example "¬B".
			if ((facetCount != 0) && (indent == 0)) {

				result.put(structAttrName, prevTypeName);
				structAttrName = attrName;
				prevTypeName = typeName;
			} else if (indent == 0) {
				structAttrName = attrName;
				prevTypeName = typeName;
			} else {
				structAttrName = structAttrName.concat("¬").concat(attrName);
				prevTypeName = typeName;
			}
			facetCount++;
		}

		
		// write out last record
		if ( ! StringUtil.isNullOrEmpty(structAttrName)) {
			result.put(structAttrName, typeName);
		}

	    return result;
	}


	@Override
	public Collection<String> getDefaultFacets()
	throws DfException {

		// Sorted by facet position through the TreeMap instead of read configuration order
	    Map<Integer, String> result = new TreeMap<Integer, String>();

		// Only top-level (indent 0) default facets are returned. A missing facet_position falls
		// back to the row index, and rows sharing a position keep only the later attribute name.
		// For example, rows X at position 2 and Y at position 1 give [Y, X].
		for (int i = 0 ; i < getValueCount("is_default_facet"); i++) {
			
			boolean isDefault = getRepeatingBoolean("is_default_facet", i);
			int indent  = i < getValueCount("facet_indent") ? getRepeatingInt("facet_indent", i) : 0;
			int position = i < getValueCount("facet_position") ? getRepeatingInt("facet_position", i) : i;

			if (isDefault && indent == 0) {
				result.put(position, getRepeatingString("attr_name", i));
			}
		}
		
	    return result.values();
	}

	
    public static boolean isXploreInstalled(IDfSession session)
    		throws DfException {
    	// Returns true when the server config's fulltext_location value contains "dsearch".
    	return session.getServerConfig().getString("fulltext_location").contains("dsearch");
    }

    // Supporting multiple punctuation separated string value
	@Override
	public String getDefaultSearchType()
	throws DfException {

        final String SEP_REGEX = "¬";

        // Joins the values in index order with "¬", so [dm_document, my_type] gives
        // "dm_document¬my_type". No values give an empty string. setDefaultSearchType splits on
        // the same separator.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < getValueCount("default_search_type"); i++) {
			if (i != 0)
				sb.append((SEP_REGEX));
			sb.append(getRepeatingString("default_search_type", i));
		}
		return sb.toString();
	}

	@Override
	public List<String> getDefaultSearchTypeList() throws DfException {

        // Returns the same values as getDefaultSearchType, one list element per repeating value,
        // without joining them.
        List<String> result = new ArrayList<String>();

		for (int i = 0 ; i < getValueCount("default_search_type"); i++) {
			result.add(getRepeatingString("default_search_type", i));
		}
		return result;
	}

	// Supporting multiple punctuation separated string value
	@Override
	public void setDefaultSearchType(String defaultSearchType)
	throws DfException {
		// Existing values are removed first, so null or empty input leaves the attribute with no
		// values. split treats "¬" as a regex matching that literal character. It keeps leading
		// empty pieces but drops trailing ones, so "a¬b¬" stores two values and "¬a" stores an
		// empty value before "a".
		removeAll("default_search_type");
		
		if(!StringUtil.isNullOrEmpty(defaultSearchType)) {
			final String SEP_REGEX = "¬";
			String[] defaultTypes = defaultSearchType.split(SEP_REGEX);
			for (int i = 0; i < defaultTypes.length; i++) {
				setRepeatingString("default_search_type", i, defaultTypes[i]);
			}
		}
	}

	// Store object.
	@Override
	public void save() throws DfException {
		linkIfNew("d2_search_config");
		super.save();
	}

	
}
