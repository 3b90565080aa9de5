/*
 * Runs DQL read queries against a Documentum session and turns the rows into plain Java
 * structures: a single string, a list of attribute maps, a map keyed by one column, a modifiable
 * result set, or a nested tree for rows carrying a depth column. The IDfQuery-based methods
 * execute the query, walk the IDfCollection with next(), convert the current row, and close the
 * collection in a finally block. Per-row conversion goes through getAllValues(IDfCollection),
 * which dispatches on each attribute's data type via getValue and getRepeatingValue, so times
 * become Date or "" and numbers become boxed values. The Url variants read the same row shape from
 * an XML file instead of the docbase when a URL is passed.
 */
package com.emc.common.dctm.queries;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.search.IDfModifiableResultEntry;
import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.impl.result.DfResultEntry;
import com.documentum.fc.client.search.impl.result.DfResultsSet;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Utility for docbase queries with Documentum API.
 * 
 */
public final class DfQueryUtil
{
    /**
     * Used by the XML loader for a debug trace and by the keyed getAllValues to log failures
     * before rethrowing.
     */
    private static final Logger LOG                     = C6Logger.getAPILogger(DfQueryUtil.class.getName());

    /**
     * Joins repeating values in getSingletonSelect, so values a and b come back as "a, b".
     */
    public final static String  REPEATING_SEPARATOR     = ", ";
    /**
     * Key under which getAllVdValues stores a row's list of child rows inside that row's own
     * attribute map.
     */
    public final static String _CHILDS_                 = "_CHILDS_";
    
    /**
     * Only static members are offered, so instances are never needed.
     */
    private DfQueryUtil()
    {
    }

    /**
     * Get value from database or from an xml file if a url is given.
     */
    public static String getSingletonSelectFromUrl(IDfSession session, String dql, URL url) throws DfException, IOException, SAXException
    {
        String result = null;
        if (url == null)
        { // get values from database
            result = getSingletonSelect(session, dql);
        }
        else
        {  // get values from an xml file
            // In XML mode the whole file is loaded and only the first row's first attribute is
            // used; the dql argument is passed along but the XML branch does not read it.
            List<Map> attrValues = getAllValuesFromUrl(session, dql, url);
            // Guards against a file with no rows or a first row with no attributes, which leaves
            // the result null. The first key is the first attribute element in document order
            // because rows are LinkedHashMaps; a repeating attribute yields the List's toString
            // form, such as "[a, b]".
            if (attrValues.size() > 0 && !attrValues.get(0).isEmpty())
            {
                // value of the first attribute of the first row
                result = attrValues.get(0).get(attrValues.get(0).keySet().toArray()[0]).toString();
            }
        }
        
        return result;
    }
    
    public static String getSingletonSelect(IDfSession session, String dql) throws DfException
    {
        return getSingletonSelect(session, dql, null);
    }

    /**
     * Only the first row is read; a query returning no rows gives null.
     */
    public static String getSingletonSelect(IDfSession session, String dql, String attrName) throws DfException
    {
        String result = null;
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (col.next())
            {
                // With no attribute name given, the first column of the select list is used.
                String tmpAttrName = attrName == null ? col.getAttr(0).getName() : attrName;
                // All values of the attribute are joined with REPEATING_SEPARATOR, so a repeating
                // attribute collapses into one string.
                result = col.getAllRepeatingStrings(tmpAttrName, REPEATING_SEPARATOR);
            }
        }
        finally
        {
            // col stays null if setDQL or execute throws, so the close is skipped; otherwise the
            // collection is closed even when next or reading a value fails.
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }
    
    /**
     * Get values from database or from an xml file if a url is given.
     */
    public static List<Map> getAllValuesFromUrl(IDfSession session, String dql, URL url) throws DfException, IOException, SAXException
    {
        List<Map> result;
        if (url == null)
        { // get values from database
            result = getAllValues(session, dql);
        }
        else
        {  // get values from an xml file
            result = new ArrayList<Map>();
            LOG.debug("Load Xml dql from {}", url);
            // Expected layout: the root holds a dql1 element, each child of dql1 is a row, and
            // each child of a row is an attribute element named after the attribute.
            XmlDocument xmlCollection = XmlUtil.loadFromURL(url);
            XmlNode xmlRoot = xmlCollection.getRootXmlNode();
            xmlRoot = xmlRoot.getFirstXmlNode("dql1");
            for (XmlNode xmlRow : xmlRoot.getChildNodes())
            {
                // LinkedHashMap keeps attribute elements in document order, which
                // getSingletonSelectFromUrl relies on to pick the first attribute.
                Map<String, Object> attributes = new LinkedHashMap<String,Object>();
                for (XmlNode xmlAttribute : xmlRow.getChildNodes())
                {
                        String attrName = xmlAttribute.getName();
                        // A missing type attribute falls back to 0; the type is only compared with
                        // DF_TIME, and everything else is kept as the raw string.
                        int type = xmlAttribute.getIntAttribute("type", 0);

                        if ( xmlAttribute.getBooleanAttribute("repeating", false))
                        { // repeating attribute
                            // count must be present and numeric or parseInt throws; values are
                            // read from value0 up to value(count-1), so count="2" reads value0 and
                            // value1.
                            int count = Integer.parseInt(xmlAttribute.getStringAttribute("count"));
                            List<Object>repeatingList = new ArrayList<Object>();
                            for ( int r = 0; r < count; r++)
                            {
                                String value = xmlAttribute.getStringAttribute("value" + r);
                                if ( type == IDfValue.DF_TIME)
                                {
                                    // Time strings are parsed with this fixed pattern; a null date
                                    // becomes "" and any other becomes a Date, matching what
                                    // getValue returns for database rows.
                                    IDfTime time = new DfTime(value, "mm/dd/yyyy hh:mi:ss");
                                    if ( time.isNullDate())
                                    {
                                        repeatingList.add("");
                                    }
                                    else
                                    {
                                        repeatingList.add(time.getDate());
                                    }
                                }
                                else
                                {
                                    // Non-time values stay strings even when the type names a
                                    // number, unlike getValue, which boxes integers and doubles.
                                    repeatingList.add(value);
                                }
                            }
                            attributes.put(attrName, repeatingList);
                        }
                        else
                        { // single attribute
                            // A single-valued attribute is read from the plain value attribute
                            // rather than from numbered ones.
                            String value = xmlAttribute.getStringAttribute("value");
                            if ( type == IDfValue.DF_TIME)
                            {
                                IDfTime time = new DfTime(value, "mm/dd/yyyy hh:mi:ss");
                                if ( time.isNullDate())
                                {
                                    attributes.put(attrName, "");
                                }
                                else
                                {
                                    attributes.put(attrName, time.getDate());
                                }
                            }
                            else
                            {
                                attributes.put(attrName, value);
                            }
                        }
                }
                result.add(attributes);
            }
        }
        
        return result;
    }
    
    /**
     * With no key, each entry is keyed by r_object_id when the query selects it.
     */
    public static IDfModifiableResultsSet getResults(IDfSession session, String dql) throws DfException
    {
        return getResults(session, dql, null);
    }

    public static IDfModifiableResultsSet getResults(IDfSession session, String dql, String key) throws DfException
    {
        // Entries are added one per row in the order the query returns them.
        IDfModifiableResultsSet result = new DfResultsSet();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                // add row to the result set
                result.add(getResultEntry(col, key));
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }

    /**
     * Get a DFResultEntry for the current position of an IDFCollection.
     */
    public static IDfModifiableResultEntry getResultEntry(IDfCollection col, String key) throws DfException
    {
        // Get the r_object_id as key for the new DfResultEntry unless a key is given.
        // For relation entries there may be no r_object_id.
        String keyValue = null;
        // A null or empty key falls back to r_object_id; when that column is not selected, the
        // entry's key stays null.
        if (key == null || key.length() == 0)
        {
            if (col.hasAttr("r_object_id"))
            {
                keyValue = col.getString("r_object_id");
            }
        }
        else
        {
            keyValue = col.getString(key);
        }
        DfResultEntry result = new DfResultEntry(keyValue);
        for (int i = 0; i < col.getAttrCount(); i++)
        {
            IDfAttr attr = col.getAttr(i);
            String attrName = attr.getName();
            // r_object_id is always treated as single-valued, even if the attribute reports itself
            // as repeating.
            if (attrName.equals("r_object_id") || !attr.isRepeating())
            {
                // Single values are stored as IDFValue.
                IDfValue value = col.getValue(attrName);
                result.addAttribute(attr, value);
            }
            else
            {
                // Repeating values are collected into a list.
                List<IDfValue> repeatingList = new ArrayList<>();
                // getValueCount is evaluated on each pass; a repeating attribute with zero values
                // yields an empty list.
                for (int v = 0; v < col.getValueCount(attrName); v++)
                {
                    repeatingList.add(col.getRepeatingValue(attrName, v));
                }
                // The collected values go through D2QueryBuilder.addAttributeRepeatingValue with
                // the attribute name, instead of addAttribute with the IDfAttr.
                D2QueryBuilder.addAttributeRepeatingValue(result, attrName, repeatingList);
            }
        }
        return result;
    }

    /**
     * Map of the given columns for the current row, keyed by attribute name without table prefix.
     */
    private static Map<String, Object> getAllValues(ID2Collection col, List<String> colNames) throws DfException
    {
        // HashMap does not keep column order, so callers should look values up by name.
        Map<String, Object> result = new HashMap<String, Object>();
        for (String colName : colNames)
        {
            // Only the part after the first dot is kept as the key, so "d.object_name" is stored
            // as "object_name" while the full name is still used to read the value.
            int pos = colName.indexOf('.');
            String attrName = colName;
            if (pos != -1)
            {
                attrName = colName.substring(pos + 1, colName.length());
            }
            // List values are kept as they are; any other non-null value is read again as its
            // string form.
            Object value = col.getValue(colName);
            if (value != null && ! (value instanceof List<?>))
            {
                value = col.getString(colName);
            }
            
            // Columns with a null value are left out, so their key is absent rather than mapped to
            // null.
            if (value != null)             
            {
                result.put(attrName, value);
            }
        }
        return result;
    }

    /**
     * Builds a tree from rows that carry a depth column, expected in depth-first order starting at
     * depth 0. depthResult[d] holds the list currently receiving rows at depth d, and index 0 is
     * the returned list. Trace with depths 0,1,1,0,1 for rows A to E: A goes into the result; B
     * starts [B], stored as A's _CHILDS_; C joins [B, C]; D joins the result; E starts [E], which
     * replaces slot 1 and becomes D's _CHILDS_.
     */
    public static List getAllVdValues(IDfSession session, String dql, List<String> colNames) throws DfException
    {
        List result = new ArrayList();
        int previousDepth = 0;
        List<Object> depthResult = new ArrayList<Object>();
        depthResult.add(result);
        D2Query d2Query = new D2Query(session);
        ID2Collection d2Col = d2Query.execute(dql, colNames);

        while (d2Col.next())
        {
            Map<String, Object> attrValues = getAllValues(d2Col, colNames);
            // depth must be among the returned columns, since it is read from the D2 collection
            // for every row.
            int depth = d2Col.getInt("depth");
            if (previousDepth == depth)
            { // sibling
                List tmpList = ((List) depthResult.get(previousDepth));
                tmpList.add(attrValues);
            }
            else if (depth > previousDepth)
            { // child
                List previousList = ((List) depthResult.get(previousDepth));
                List newList = new ArrayList();
                newList.add(attrValues);
                // Replacing the slot makes later rows at this depth attach to the new parent
                // instead of to an earlier parent's list.
                if (depthResult.size() > depth)
                { // replace child hierarchy
                    depthResult.set(depth, newList);
                }
                else
                { // add new child hierarchy
                    depthResult.add(newList);
                }
                // The parent is the last row added at the previous depth, and it gets the new list
                // under _CHILDS_.
                Map previousAttrValues = (Map) previousList.get(previousList.size() - 1);
                previousAttrValues.put(_CHILDS_, newList);
                previousDepth = depth;
            }
            else
            { // uncle
                // Moving back up appends to the list still recorded for that depth, which belongs
                // to the nearest earlier row at that level.
                List previousList = ((List) depthResult.get(depth));
                previousList.add(attrValues);
                previousDepth = depth;
            }
        }

        return result;
    }

    /**
     * Get value from TypedObject for the current attributes position.
     */
    public static Object getRepeatingValue(IDfTypedObject typedObject, String attrName, int index) throws DfException
    {
        Object result;
        // Maps the attribute's data type to a Java value: Boolean, String, Date (or "" for a null
        // date), Integer or Double; any other type is read as a string.
        switch (typedObject.getAttrDataType(attrName))
        {
        case IDfValue.DF_BOOLEAN:
            result = new Boolean(typedObject.getRepeatingBoolean(attrName, index));
            break;
        case IDfValue.DF_STRING:
        case IDfValue.DF_ID:
        case IDfValue.DF_UNDEFINED:   // for type id or string
            result = typedObject.getRepeatingString(attrName, index);
            break;
        case IDfValue.DF_TIME:
            IDfTime dfTime = typedObject.getRepeatingTime(attrName, index);
            // A null date becomes "" rather than null, so callers get an empty string for unset
            // times.
            if (dfTime.isNullDate())
            {
                result = "";
            }
            else
            {
                result = dfTime.getDate();
            }
            break;
        case IDfValue.DF_INTEGER:
            result = new Integer(typedObject.getRepeatingInt(attrName, index));
            break;
        case IDfValue.DF_DOUBLE:
            result = new Double(typedObject.getRepeatingDouble(attrName, index));
            break;
        default:
            result = typedObject.getRepeatingString(attrName, index);
        }
        return result;
    }


    /**
     * Get value from TypedObject for the given attribute.
     */
    public static Object getValue(IDfTypedObject typedObject, String attrName) throws DfException
    {
        Object result;
        // Same type mapping as getRepeatingValue, applied to a single-valued attribute.
        switch (typedObject.getAttrDataType(attrName))
        {
        case IDfValue.DF_BOOLEAN:
            result = new Boolean(typedObject.getBoolean(attrName));
            break;
        case IDfValue.DF_STRING:
        case IDfValue.DF_ID:
        case IDfValue.DF_UNDEFINED:  // for type id or string
            result = typedObject.getString(attrName);
            break;
        case IDfValue.DF_TIME:
            IDfTime dfTime = typedObject.getTime(attrName);
            // An unset time is reported as "" instead of a Date, the same as for repeating values.
            if (dfTime.isNullDate())
            {
                result = "";
            }
            else
            {
                result = dfTime.getDate();
            }
            break;
        case IDfValue.DF_INTEGER:
            result = new Integer(typedObject.getInt(attrName));
            break;
        case IDfValue.DF_DOUBLE:
            result = new Double(typedObject.getDouble(attrName));
            break;
        default:
            result = typedObject.getString(attrName);
        }
        return result;
    }

    /**
     * Get List with attribute Values for the DFResultEntry.
     */
    public static List<String> getStringList(IDfResultEntry row, String attrName)
    {
        List<String> result = new ArrayList<>();
        // Each value is read as a string whatever the attribute's type; zero values give an empty
        // list.
        for (int i = 0; i < row.getValueCount(attrName); i++)
        {
            result.add(row.getRepeatingString(attrName, i));
        }
        return result;
    }

    /**
     * Returns one map per row in query order, with no merging of rows; each map comes from
     * getAllValues(IDfCollection).
     */
    public static List getAllValues(IDfSession session, String dql) throws DfException
    {
        List result = new ArrayList();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                Map attrValues = getAllValues(col);
                result.add(attrValues);
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }

	public static Map getAllValues(IDfSession session, String dql, String key) throws DfException 
	{
		// ListOrderedMap keeps keys in first-insertion order, and putting an existing key again
		// replaces its value without moving it.
		Map result = new ListOrderedMap();
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			int queryOpt = IDfQuery.DF_READ_QUERY;
			// On an Oracle docbase the query runs with DF_EXEC_QUERY instead of DF_READ_QUERY.
			if ( session.getDBMSName().equalsIgnoreCase("oracle") ) 
			{
				queryOpt = IDfQuery.DF_EXEC_QUERY;
			}
			col = query.execute(session, queryOpt);
			while (col.next()) 
			{
				Map attrValues = getAllValues(col);
				// merge repeating values of rows sharing the same key
				Map prevVals = (Map)result.get(attrValues.get(key));
				if( null != prevVals )
				{					
					for (java.util.Iterator entries =
						prevVals.entrySet().iterator();
						entries.hasNext();) 
					{
						Map.Entry entry = (Map.Entry) entries.next();
						String theKey = (String) entry.getKey();
						Object entryVal = entry.getValue();
						// Only list-valued (repeating) attributes are merged; single values from
						// the latest row replace earlier ones. Example: earlier keywords [a, b]
						// and new keywords [b, c] give [b, c, a], because a is appended and b is
						// already present.
						if(entryVal != null && entryVal instanceof List )					
						{
							List<Object> entryList = (List<Object>)entryVal;
							List<Object> attList = (List<Object>)attrValues.get(theKey);
							if( attList != null )
							{
								for( int idx = 0; idx < entryList.size(); idx++ )
								{
									if( !attList.contains(entryList.get(idx)))
										attList.add(entryList.get(idx));
								}
							}
							else
								attrValues.put(theKey, entryList);
						}
					}
				}
				// The merged map for the current row replaces the earlier one under the same key.
				result.put(attrValues.get(key), attrValues);
			}
		} 
		catch (Exception e)
		{
		    // On any failure, the error is logged with the dql and passed on to the caller.
		    LOG.error("getAllValues() exception ", e);
		    LOG.error("   dql={} ", dql);
		    throw e;
		}
		finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

    /**
     * Get HashMap with all attribute Values for the current IDFCollection.
     */
    public static Map<String, Object> getAllValues(IDfCollection col) throws DfException
    {
        // HashMap keeps no column order; every selected attribute gets an entry, even one whose
        // value is empty.
        Map<String, Object> result = new HashMap<>();

        for (int i = 0; i < col.getAttrCount(); i++)
        {
            IDfAttr attr = col.getAttr(i);
            String attrName = attr.getName();
            Object value;
            // r_object_id is always read as a single value, even if the attribute reports itself
            // as repeating.
            if (attrName.equals("r_object_id") || !attr.isRepeating())
            {
               value = getValue(col, attrName);
            }
            else
            {
                List<Object> list = new ArrayList<>();
                value = list;
                // Repeating attributes are always stored as a List, empty when there are no values
                // and one element long for a single value.
                int repeatCount = col.getValueCount(attrName);
                for(int v = 0; v < repeatCount; v++)
                {
                    list.add(getRepeatingValue(col, attrName, v));
                }
            }
            result.put(attrName, value);
        }
        return result;
    }

    /**
     * Get List with attribute Values for the IDFCollection.
     */
    public static List<String> getRepeatingList(IDfCollection col, String attrName) throws DfException
    {
        List<String> result = new ArrayList<>();
        // Each value is read as a string; an attribute with zero values gives an empty list.
        int count = col.getValueCount(attrName);
        for (int i = 0; i < count; i++)
        {
            result.add(col.getRepeatingString(attrName, i));
        }
        return result;
    }

}
