package com.emc.d2.api.dollaritem;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.java.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Static helpers that replace the $ items found by D2DollarProcessor with values from a map, a
 * typed object or a default value. getStringForDql quote-escapes values so they can sit inside DQL
 * literals. getString leaves values unescaped and URL-encodes them when the resolver asks for it.
 */
public final class D2DollarReplace
    {
        private static final Logger LOG = C6Logger.getAPILogger(D2DollarReplace.class.getName());

        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param object can be a Map<String, Object> or an IDfTypedObject
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, Object object)
            {
                String result;
                // Dispatch is on the runtime type, and Map is tested first. Any other non-null
                // object is passed on as its toString text. A null object skips parsing and
                // returns query unchanged.
                if (object instanceof Map)
                    {
                        Map<String, Object> map = (Map) object;
                        result = getStringForDql(query, map);
                    }
                else if (object instanceof IDfTypedObject)
                    {
                        IDfTypedObject dfObject = (IDfTypedObject) object;
                        result = getStringForDql(query, dfObject);
                    }
                else if (object != null)
                    {
                        // object.toString() is a String, so this selects the default-value
                        // overload. Every item that resolves to null becomes this text.
                        result = getStringForDql(query, object.toString()); // use default value if needed
                    }
                else
                    {
                        result = query;
                    }
                return result;
            }
        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param object
         * @param session
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, Map<String, Object> object, IDfSession session)
            {
                // The session is passed to the resolver so that items needing the repository can
                // be resolved. The map overload below has no session.
                D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
                dataResolver.put(object);
                return getStringForDql(query, dataResolver);
            }
        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param object
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, Map<String, Object> object)
            {
                D2DollarDataResolver dataResolver = new D2DollarDataResolver();
                dataResolver.put(object);
                return getStringForDql(query, dataResolver);
            }
        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param object
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, IDfTypedObject object)
            {
                // The session comes from the object itself, so object must not be null here.
                IDfSession session = object.getSession();
                D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
                dataResolver.put(object);
                return getStringForDql(query, dataResolver);
            }
        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param defaultValue value to use if no replacement found
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, String defaultValue)
            {
                // No data is registered. Each item whose value resolves to null is replaced by
                // defaultValue, or kept as written when defaultValue is null.
                D2DollarDataResolver dataResolver = new D2DollarDataResolver();
                dataResolver.setDefaultValue(defaultValue);
                return getStringForDql(query, dataResolver);
            }
        /**
         * provide a string ready to be used in a query. Substitute the $ parameters with the attribute value
         * of the specified object and sent to the query
         *
         * @param query
         * @param dataResolver
         * @return query string with the parameters substituted by the attributes values
         */
        public static String getStringForDql(String query, D2DollarDataResolver dataResolver)
            {
                // Items are parsed once from the original query. Replacements are then
                // applied one item at a time to the growing newStr. The one-element arrays are
                // reused for each replaceEach call.
                String newStr = query;
                D2DollarProcessor dollarProcessor = new D2DollarProcessor(query, dataResolver);
                List<D2DollarItem> items = dollarProcessor.getDollarItems();
                int nb = items.size();

                if (nb > 0)
                    {
                        String[] searchList = new String[1];
                        String[] replacementList = new String[1];
                        for (D2DollarItem item : items)
                            {
                                Object value = item.getValue();
                                // A null value with no default leaves the $ token in the result
                                // untouched.
                                if (value == null)
                                    {
                                        if (dataResolver.getDefaultValue() != null)
                                            {
                                                searchList[0] = item.getName();
                                                // The default is quote-escaped like any other value,
                                                // so it stays valid inside a quoted DQL literal.
                                                replacementList[0] = StringUtil.escapeQuote(dataResolver.getDefaultValue());
                                                newStr = StringUtils.replaceEach(newStr, searchList, replacementList);
                                            }
                                        // else ignored
                                    }
                                else
                                    {
                                        boolean isListValue = false;
                                        searchList[0] = item.getName();
                                        LOG.debug("searchList[0] : {}", searchList[0]);
                                        // A List value, such as a repeating attribute, is rendered
                                        // by DqlRepeatingValuesList.
                                        if (value instanceof List)
                                            {
                                                isListValue = true;
                                                replacementList[0] = new DqlRepeatingValuesList((List) value, true).toString();
                                            }
                                        else
                                            {
                                                replacementList[0] = StringUtil.escapeQuote(value.toString());
                                            }
                                        LOG.debug("replacementList[0] : {}", replacementList[0]);
                                        // Items whose name starts with "$value" drop that
                                        // rendering. Their escaped elements are joined with a bare
                                        // comma instead, e.g. ["A","B"] gives "A,B". The elements
                                        // must be Strings for this cast.
                                        if (isListValue && searchList[0] != null && searchList[0].startsWith("$value") && value != null)
                                            {
                                                List<String> listValue = new ArrayList<>();
                                                for (String val : (List<String>) value)
                                                    {
                                                        listValue.add(StringUtil.escapeQuote(val));
                                                    }
                                                replacementList[0] = String.join(",", listValue);
                                                LOG.debug("after change replacementList[0] : {}", replacementList[0]);
                                            }
                                        // replaceEach replaces every occurrence of the name,
                                        // including one that begins a longer token. For example,
                                        // $a also matches the start of $ab.
                                        newStr = StringUtils.replaceEach(newStr, searchList, replacementList);
                                    }
                            }
                    }
                return newStr;
            }
        /**
         * Used to replace the $values with the equivalent values from the object<br>
         * <br>
         * ex:<br>
         * input string :<br>
         * s, where s= "my string with $standardAttribute1 and $extendedAttribute1(RelatedTable.relatedAttribut)" <br>
         * object: object from class TypeDoc<br>
         * <br>
         * output :<br>
         * sAfterReplace, where sAfterReplace = "my string with Hello and 42"<br>
         * <br>
         * s can contain :<br>
         * =>standard dctm attributes : $standardAttribute<br>
         * =>extended dctm attributes : $extendedAttribute(extendedAttributeClass.extendedAttributeName)<br>
         * =>function with object : $:DfFonction(objet) : function IDfObject = function( Object)<br>
         * =>user function : $USER<br>
         *
         * @param label
         *            string on which we want to apply the replacement
         * @param object
         *            object which will be parsed the attribute to replace $value
         * @return a string with all $value replaced by value from the object
         */
        public static String getString(String label, Object object)
            {
                String result;
                // object must not be null, because the last branch calls toString on it.
                if (object instanceof Map)
                    {
                        Map<String, Object> map = (Map) object;
                        result = getString(label, map);
                    }
                else if (object instanceof IDfTypedObject)
                    {
                        IDfTypedObject dfObject = (IDfTypedObject) object;
                        result = getString(label, dfObject);
                    }
                else
                    {
                        // This selects the default-value overload, so unresolved items become
                        // object.toString().
                        result = getString(label, object.toString()); // use default value if needed
                    }

                return result;
            }
        /**
         * Used to replace the $values with the equivalent values from the object<br>
         * <br>
         * ex:<br>
         * input string :<br>
         * s, where s= "my string with $standardAttribute1 and $extendedAttribute1(RelatedTable.relatedAttribut)" <br>
         * object: object from class TypeDoc<br>
         * <br>
         * output :<br>
         * sAfterReplace, where sAfterReplace = "my string with Hello and 42"<br>
         * <br>
         * s can contain :<br>
         * =>standard dctm attributes : $standardAttribute<br>
         * =>extended dctm attributes : $extendedAttribute(extendedAttributeClass.extendedAttributeName)<br>
         * =>function with object : $:DfFonction(objet) : function IDfObject = function( Object)<br>
         * =>user function : $USER<br>
         *
         * @param label string on which we want to apply the replacement
         * @param map map which will be parsed the attribute to replace $value
         * @return a string with all $value replaced by value from the object
         */
        public static String getString(String label, Map<String, Object> map)
            {
                D2DollarDataResolver dataResolver = new D2DollarDataResolver();
                dataResolver.put(map);
                return getString(label, dataResolver);
            }
        /**
         * Used to replace the $values with the equivalent values from the object<br>
         * <br>
         * ex:<br>
         * input string :<br>
         * s, where s= "my string with $standardAttribute1 and $extendedAttribute1(RelatedTable.relatedAttribut)" <br>
         * object: object from class TypeDoc<br>
         * <br>
         * output :<br>
         * sAfterReplace, where sAfterReplace = "my string with Hello and 42"<br>
         * <br>
         * s can contain :<br>
         * =>standard dctm attributes : $standardAttribute<br>
         * =>extended dctm attributes : $extendedAttribute(extendedAttributeClass.extendedAttributeName)<br>
         * =>function with object : $:DfFonction(objet) : function IDfObject = function( Object)<br>
         * =>user function : $USER<br>
         *
         * @param label
         *            string on which we want to apply the replacement
         * @param object
         *            object which will be parsed the attribute to replace $value
         * @return a string with all $value replaced by value from the object
         */
        public static String getString(String label, IDfTypedObject object)
            {
                // A null object returns the label unchanged, unlike the getStringForDql overload.
                if (object == null)
                    {
                        return label;
                    }
                IDfSession session = object.getSession();
                D2DollarDataResolver dataResolver = new D2DollarDataResolver(session);
                dataResolver.put(object);
                return getString(label, dataResolver);
            }
        /**
         * Used to replace the $values with the equivalent values from the object<br>
         * <br>
         * ex:<br>
         * input string :<br>
         * s, where s= "my string with $standardAttribute1 and $extendedAttribute1(RelatedTable.relatedAttribut)" <br>
         * object: object from class TypeDoc<br>
         * <br>
         * output :<br>
         * sAfterReplace, where sAfterReplace = "my string with Hello and 42"<br>
         * <br>
         * s can contain :<br>
         * =>standard dctm attributes : $standardAttribute<br>
         * =>extended dctm attributes : $extendedAttribute(extendedAttributeClass.extendedAttributeName)<br>
         * =>function with object : $:DfFonction(objet) : function IDfObject = function( Object)<br>
         * =>user function : $USER<br>
         *
         * @param label string on which we want to apply the replacement
         * @param defaultValue value to use if no replacement found
         * @return a string with all $value replaced by value from the object
         */
        public static String getString(String label, String defaultValue)
            {
                D2DollarDataResolver dataResolver = new D2DollarDataResolver();
                dataResolver.setDefaultValue(defaultValue);
                return getString(label, dataResolver);
            }
        /**
         * Used to replace the $values with the equivalent values from the object<br>
         * <br>
         * ex:<br>
         * input string :<br>
         * s, where s= "my string with $standardAttribute1 and $extendedAttribute1(RelatedTable.relatedAttribut)" <br>
         * object: object from class TypeDoc<br>
         * <br>
         * output :<br>
         * sAfterReplace, where sAfterReplace = "my string with Hello and 42"<br>
         * <br>
         * s can contain :<br>
         * =>standard dctm attributes : $standardAttribute<br>
         * =>extended dctm attributes : $extendedAttribute(extendedAttributeClass.extendedAttributeName)<br>
         * =>function with object : $:DfFonction(objet) : function IDfObject = function( Object)<br>
         * =>user function : $USER<br>
         *
         * @param label
         *            string on which we want to apply the replacement
         * @param dataResolver
         *            list of values which will be parsed the attribute to replace $value
         * @return a string with all $value replaced by value from the object
         */
        public static String getString(String label, D2DollarDataResolver dataResolver)
            {
                // Each item is handled by getReplacedString. The full item list is passed along so
                // that $dqlvalue names containing other items can be matched.
                String newStr = label;
                D2DollarProcessor dollarProcessor = new D2DollarProcessor(label, dataResolver);

                List<D2DollarItem> items = dollarProcessor.getDollarItems();
                int nb = items.size();

                if (nb > 0)
                    {
                        for (D2DollarItem item : items)
                            {
                                newStr = getReplacedString(newStr, item, items, dataResolver);
                            }
                    }
                return newStr;
            }
        /**
         * Replaces the given item in the string by its value (or the default value), URL-encoded if required.
         *
         * @param str the string to process
         * @param item the item to replace
         * @param items all the items of the string
         * @param dataResolver the data used for the replacement
         * @return the string with the item replaced
         */
        private static String getReplacedString(String str, D2DollarItem item, List<D2DollarItem> items, D2DollarDataResolver dataResolver)
            {
                String newStr = str;
                // Once no "$" is left, nothing more can match, so the string is returned as is.
                if (newStr != null && !newStr.contains("$"))
                    {
                        return newStr;
                    }
                String[] searchList = new String[1];
                String[] replacementList = new String[1];

                Object value = item.getValue();
                if (value == null)
                    {
                        if (dataResolver.getDefaultValue() != null)
                            {
                                searchList[0] = item.getName();
                                // Here the default is not quote-escaped, unlike getStringForDql.
                                replacementList[0] = dataResolver.getDefaultValue();
                                if (dataResolver.isEncodeURL())
                                    {
                                        try
                                            {
                                                // Every Java platform must support UTF-8, so this
                                                // catch is not reached.
                                                replacementList[0] = URLEncoder.encode(replacementList[0], "UTF-8");
                                            }
                                        catch (UnsupportedEncodingException e)
                                            {
                                            }
                                    }
                                // The item name may contain a $dqlvalue whose text includes other
                                // items. The search key is rewritten by replacing the first such
                                // inner item, taken in list order, so that it can match the string
                                // as it now stands.
                                searchList[0] = checkDollarAndReplace(searchList[0], items, dataResolver);

                                newStr = StringUtils.replaceEach(newStr, searchList, replacementList);
                            }
                        // else ignored
                    }
                else
                    {
                        searchList[0] = item.getName();

                        if (value instanceof List)
                            {
                                // List values are rendered with the flag false on this path, and
                                // elements are not quote-escaped.
                                replacementList[0] = new DqlRepeatingValuesList((List) value, false).toString();
                            }
                        else
                            {
                                replacementList[0] = value.toString();
                            }
                        if (dataResolver.isEncodeURL())
                            {
                                try
                                    {
                                        replacementList[0] = URLEncoder.encode(replacementList[0], "UTF-8");
                                    }
                                catch (UnsupportedEncodingException e)
                                    {

                                    }
                            }
                        searchList[0] = checkDollarAndReplace(searchList[0], items, dataResolver);

                        newStr = StringUtils.replaceEach(newStr, searchList, replacementList);

                    }
                return newStr;
            }
        /**
         * @param res The string to be fixed
         * @param items The list of items
         * @param dataResolver the data used for the replacement
         * @return the string with the first matching item replaced if it contains a $dqlvalue
         */
        public static String checkDollarAndReplace(String res, List<D2DollarItem> items, D2DollarDataResolver dataResolver)
            {
                // A null or blank res, or one without "$dqlvalue", is returned unchanged.
                // Otherwise only the first other item in list order whose name occurs in res is
                // replaced, and the loop stops there.
                if (StringUtils.isNotBlank(res))
                    {
                        String searchItem = null;
                        if (res.contains("$dqlvalue"))
                            {

                                // look for the item list if we have the specific replacement value
                                for (D2DollarItem subItem : items)
                                    {
                                        searchItem = subItem.getName();

                                        if (!searchItem.equals(res) && res.contains(searchItem))
                                            {

                                                res = getReplacedString(res, subItem, items, dataResolver);
                                                break;

                                            }
                                    }

                            }
                    }
                return res;
            }
    }
