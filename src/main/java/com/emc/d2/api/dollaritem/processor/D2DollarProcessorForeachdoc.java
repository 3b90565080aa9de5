/*
 * Builds a D2DollarProcessorForeachdocData for a template parameter, which is the text inside
 * braces. Each typed object in the resolver adds one row, a map from each dollar item name in the
 * template to that item's value as text. The values are resolved against that object alone. An
 * entry already holding foreachdoc data makes the result a new data object on that entry's row
 * list. Any other entry is written as key and text into the first row. The returned data later
 * renders the template once per row.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarItem;
import com.emc.d2.api.dollaritem.D2DollarProcessor;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class D2DollarProcessorForeachdoc implements ID2DollarProcessorResolver
    {
        public static String TYPE = "foreachdoc";
        /**
         * Curly braces wrap the template, so the full key is $foreachdoc{template}.
         */
        public static String START_SEPARATOR = "{";
        public static String END_SEPARATOR = "}";

        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getValue(java.lang.String, com.emc.d2.api.dollaritem.D2DollarDataResolver)
         */
        @Override
        public Object getValue(String parameter, D2DollarDataResolver dataResolver) throws DfException
            {
                // Starts with no rows; rows are appended in the resolver's iteration order.
                D2DollarProcessorForeachdocData result = new D2DollarProcessorForeachdocData(parameter);
                Object value;
                Iterator<D2DollarData> iterator = dataResolver.iterator();
                while (iterator.hasNext())
                    {
                        D2DollarData e = iterator.next();
                        value = e.getValue();
                        // The template's items are resolved against the current typed object alone.
                        // Each value is stored as text under its item name.
                        if (value instanceof IDfTypedObject)
                            {
                                HashMap<String, String> values = new HashMap<String, String>();
                                // A fresh resolver holding only this object, sharing the session,
                                // makes the template's items resolve per document rather than
                                // against every entry.
                                D2DollarDataResolver docResolver = new D2DollarDataResolver(dataResolver.getSession());
                                docResolver.put((IDfTypedObject) value);
                                D2DollarProcessor dollarProcessor = new D2DollarProcessor(parameter, docResolver);

                                List<D2DollarItem> dollarItems = dollarProcessor.getDollarItems();

                                for (D2DollarItem dollarItem : dollarItems)
                                    {
                                        // Item names become the row's keys; list values are
                                        // joined, for example ["a","b"] becomes "a, b", and a null
                                        // value is stored as null.
                                        values.put(dollarItem.getName(), getStringFromValue(dollarItem.getValue()));
                                    }
                                result.addMap(values);
                            }
                        else if (value instanceof D2DollarProcessorForeachdocData)
                            {
                                D2DollarProcessorForeachdocData data = (D2DollarProcessorForeachdocData) value;
                                // Rows gathered before this entry are dropped from the result. The
                                // new data stores that entry's list itself, so later rows in this
                                // loop are added to the shared list.
                                result = new D2DollarProcessorForeachdocData(parameter, data.getList());
                            }
                        else
                            {
                                // The value is cast to String, so such entries must hold a String
                                // or null. It goes into the first row, which add creates when
                                // there is none.
                                result.add(e.getKey(), (String) value);
                            }
                    }
                return result;
            }

        /**
         * @param obj the value to convert
         * @return the value as a string, list elements separated by ", "
         */
        private String getStringFromValue(final Object obj)
            {
                if (obj == null)
                    {
                        // null passes through, so the row map records a null value for the item.
                        return null;
                    }

                String result;
                if (obj instanceof List)
                    {
                        List<?> list = (List) obj;
                        StringBuffer sb = new StringBuffer();
                        int i = 0;
                        for (Object s : list)
                            {
                                // The separator goes before every element except the first:
                                // [1,2,3] gives "1, 2, 3".
                                if (i > 0)
                                    {
                                        sb.append(", ");
                                    }
                                sb.append(s.toString());
                                i++;
                            }
                        result = sb.toString();
                    }
                else
                    {
                        if (obj instanceof String)
                            {
                                result = (String) obj;
                            }
                        else
                            {
                                result = obj.toString();
                            }
                    }
                return result;
            }

        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getType()
         */
        @Override
        public String getType()
            {
                return TYPE;
            }

        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getStartSeparatorForParameter()
         */
        @Override
        public String getStartSeparatorForParameter()
            {
                return START_SEPARATOR;
            }

        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getEndSeparatorForParameter()
         */
        @Override
        public String getEndSeparatorForParameter()
            {
                return END_SEPARATOR;
            }


        /**
         * For template "x" this yields "$foreachdoc{x}".
         */
        protected String getFullKeyName(String attributeName)
            {
                StringBuilder sb = new StringBuilder();
                sb.append('$').append(getType()).append(getStartSeparatorForParameter());
                sb.append(attributeName).append(getEndSeparatorForParameter());
                return sb.toString();
            }
    }
