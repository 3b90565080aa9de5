package com.emc.d2.api.utils;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.utils.DfTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities used to dump the content of a DFC object into a Map.
 * 
 * Provides also few functions to read / manipulate this Map.
 * 
 */
public class DfDumpUtil
{
    /**
     * Converts a DFC object into a map where the key corresponds to an attribute name, with the
     * values in a list for a repeating attribute, or a single value for a single-value attribute.
     * 
     * @param p_obj A DFC object
     * @return the map, maybe empty
     * @throws DfException
     */
    public static Map<String, Object> getDump(IDfPersistentObject p_obj) throws DfException
    {
        return getDump(p_obj, null);
    }

    /**
     * Converts a DFC object into a map where the key corresponds to an attribute name, with the
     * values in a list for a repeating attribute, or a single value for a single-value attribute.
     * 
     * @param p_obj A DFC object
     * @param p_attributes A list of attributes to extract from the object. If null,
     *            extracts all attributes of the underlying type.
     * @return the map, maybe empty
     * @throws DfException
     */
    public static Map<String, Object> getDump(IDfPersistentObject p_obj, List<String> p_attributes) throws DfException
    {
        // Map keys are attribute names. Repeating attributes map to a List, even when it has no
        // values; single ones map to the value itself.
        Map<String, Object> l_result = new HashMap<String, Object>();

        if (p_obj == null)
        {
            return l_result;
        }
        List<String> l_attributes = p_attributes;

        if (l_attributes == null)
        {
            l_attributes = getDefaultAttributes(p_obj);
        }
        // goes through all (requested) attributes
        for (String attrName : l_attributes)
        {
            // r_object_id is always read, even if hasAttr does not report it. Any other requested
            // name the object lacks is skipped without error.
            if (!attrName.equals("r_object_id") && !p_obj.hasAttr(attrName))
            {
                continue;
            }
            // Gets the value(s)
            Object l_values = getValues(p_obj, attrName);
            // Null values are left out, so a missing key can mean either an unknown attribute or a
            // null value.
            if (l_values != null)
            {
                l_result.put(attrName, l_values);
            }
        }
        return l_result;
    }

    private static List<String> getDefaultAttributes(IDfPersistentObject p_obj) throws DfException
    {
        List<String> l_result = new ArrayList<String>();
        // r_object_id is listed first. If the attribute loop lists it again, the map still holds
        // one entry, since the later put overwrites it.
        l_result.add("r_object_id");

        // Goes through all object's attributes
        for (int i = 0; i < p_obj.getAttrCount(); i++)
        {
            String attrName = p_obj.getAttr(i).getName();
            l_result.add(attrName);

        }
        return l_result;
    }

    private static Object getValues(IDfPersistentObject p_obj, String attrName) throws DfException
    {
        Object l_result = null;

        // Gets the value(s)
        if (DfTypeUtil.isAttrRepeating(p_obj, attrName))
        {
            // different behavior for repeating values
            List<Object> list = new ArrayList<Object>();

            for (int j = 0; j < p_obj.getValueCount(attrName); j++)
            {
                list
                        .add(DfQueryUtil.getRepeatingValue(p_obj, attrName, j));

            }
            l_result = list;
        }
        else
        {
            l_result = DfQueryUtil.getValue(p_obj, attrName);
        }
        return l_result;
    }

    /**
     * Returns the number of occurences of the specified attribute (specified by its name).
     * 
     * @param p_obj The DFC Dump object, could be null
     * @param attrName The name of the attribute
     * @return the number of occurences of the attribute (1 for single-value) or 0 if not valid
     */
    public static int getValueCount(Map<String, Object> p_obj, String attrName)
    {
        return getValueCount(p_obj, attrName, 0);
    }

    /**
     * Returns the number of occurences of the specified attribute (specified by its name).
     * 
     * @param p_obj The DFC Dump object, could be null
     * @param attrName The name of the attribute
     * @param p_default the value to be returned if p_obj is null or attrName is not found 
     * @return the number of occurences of the attribute (1 for single-value) or p_default if not valid
     */
    public static int getValueCount(Map<String, Object> p_obj, String attrName, int p_default)
    {
        int l_result = p_default;
        // A missing key or a null value gives p_default, but an empty list gives 0. For
        // {"keywords": []} the result is 0 even when p_default is -1.
        if (p_obj == null || p_obj.size() == 0 || !p_obj.containsKey(attrName))
        {
            return l_result;
        }
        Object l_values = p_obj.get(attrName);
        if (l_values == null)
        {
            return l_result;
        }
        if (l_values instanceof List<?>)
        {
            l_result = ((List<?>) l_values).size();
        }
        else
        {
            l_result = 1;
        }
        return l_result;
    }
    
    /**
     * Returns a repeating value of the specified attribute (specified by its name) at the given position.
     * 
     * @param p_obj The Map containing the DFC Dump object.
     * @param p_attrName The name of the attribute
     * @param p_position the position of repeating value
     * @param p_defaultValue the value returned if there is no value at that position.
     * @return the repeating or single attribute value of the specified attribute name. 
     */
    public static Object getRepeatingValue(Map<String, Object> p_obj, String p_attrName, int p_position, Object p_defaultValue)
    {

        // p_obj must not be null here, unlike in getValueCount.
        Object l_result = p_defaultValue;
        Object l_values = p_obj.get(p_attrName);
        if (l_values == null)
        {
            return l_result;
        }
        // p_position must be 0 or more. A single value counts only as position 0; any other
        // position returns p_defaultValue.
        if (l_values instanceof List<?> && ((List<?>) l_values).size() > p_position)
        {
            l_result = ((List<?>) l_values).get(p_position);
        }
        else if (!(l_values instanceof List<?>) && p_position == 0)
        {
            l_result = l_values;
        }
        else
        {
            l_result = p_defaultValue;
    }
        return l_result;
    }

    /**
     * Returns the single-value of the requested attribute.
     * 
     * @param p_obj The DFC Dump object
     * @param attrName The name of the attribute (could be repeating or not)
     * @return the first occurence or p_defaultValue if not valid
     */
    public static Object getSingleValue(Map<String, Object> p_obj, String attrName, Object p_defaultValue)
    {
        Object l_result = p_defaultValue;
        Object l_values = p_obj.get(attrName);
        if (l_values == null)
        {
            return l_result;
        }
        // An empty list returns p_defaultValue. Otherwise the first element, or the single value
        // itself, is returned.
        if (l_values instanceof List<?> && ((List<?>) l_values).size() > 0)
        {
            l_result = ((List<?>) l_values).get(0);
        }
        else if (!(l_values instanceof List<?>))
        {
            l_result = l_values;
        }
        return l_result;
    }

    /**
     * Returns the single-value of the requested attribute.
     * 
     * @param p_obj The DFC Dump object
     * @param attrName The name of the attribute (could be repeating or not)
     * @return the first occurence or an empty string if not valid
     */
    public static String getString(Map<String, Object> p_obj, String attrName)
    {
        // Values that are not Strings are returned as their toString text.
        return getSingleValue(p_obj, attrName, "").toString();
    }

    /**
     * Returns the repeating value of the requested attribute at the specified position.
     * 
     * @param p_obj The DFC Dump object
     * @param p_attrName The name of the attribute (should be a repeating attribute)
     * @param p_position The position of the repeating attribute
     * @return the value at that position or an empty string if not valid
     */
    public static String getRepeatingString(Map<String, Object> p_obj, String p_attrName, int p_position)
    {
        return getRepeatingValue(p_obj, p_attrName, p_position, "").toString();
    }

    /**
     * Finds a value into a dump object.
     * 
     * @param p_obj The dump object where to search in
     * @param p_attrName The name of attribute
     * @param p_valueToFind The value to find
     * @return the position of the value for repeating attribute, or 0 for single attribute; -1 if not found.
     */
    public static int findValue(Map<String, Object> p_obj, String p_attrName, Object p_valueToFind)
    {
        int l_result = -1;
        if (p_valueToFind == null)
        {
            return l_result;
        }
        if (p_obj == null || p_obj.size() == 0 || !p_obj.containsKey(p_attrName))
        {
            return l_result;
        }
        Object l_values = p_obj.get(p_attrName);
        if (l_values == null)
        {
            return l_result;
        }
        // Matching uses equals, so the types must match: the String "5" does not find the Integer
        // 5. For a list, the first matching index is returned.
        if (l_values instanceof List<?>)
        {
            l_result = ((List<?>) l_values).indexOf(p_valueToFind);
        }
        else if (l_values.equals(p_valueToFind))
        {
            l_result = 0;
        }
        return l_result;
    }
}
