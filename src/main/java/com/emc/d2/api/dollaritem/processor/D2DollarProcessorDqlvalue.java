/*
 * Resolves a DQL query written inside ("…") to the values of its first result column. Values
 * already held for the full key "$dqlvalue(\"query\")" are used first. These come either from a
 * data object's evaluate answer or from an entry stored under exactly that key. Otherwise the
 * dollar items inside the query are substituted by D2DollarReplace.getStringForDql with the same
 * resolver. The query is then run as a read query on the resolver's session and column 0 of each
 * row is collected into a list.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfValue;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.dollaritem.ID2DollarProcessorData;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class D2DollarProcessorDqlvalue implements ID2DollarProcessorResolver
    {
        public static String TYPE = "dqlvalue";
        /**
         * The separators include the double quotes, so the key for query Q is $dqlvalue("Q").
         */
        public static String START_SEPARATOR = "(\"";
        public static String END_SEPARATOR = "\")";

        /*
         * (non-Javadoc)
         * 
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getValue(java.lang.String, com.emc.d2.api.dollaritem.D2DollarDataResolver)
         */
        @Override
        public Object getValue(String dql, D2DollarDataResolver dataResolver) throws DfException
            {
                // search if an instance of ID2DollarProcessorData is searching this parameter
                Object result = null;
                Iterator<D2DollarData> iterator = dataResolver.iterator();
                // A data object's non-null answer is kept but the loop goes on, so a later answer
                // replaces it. An exact key match stops the loop at once.
                while (iterator.hasNext())
                    {
                        D2DollarData e = iterator.next();
                        Object value = e.getValue();
                        if (value instanceof ID2DollarProcessorData)
                            {
                                ID2DollarProcessorData data = (ID2DollarProcessorData) value;
                                Object evaluated = data.evaluate(getFullKeyName(dql));
                                if (evaluated != null)
                                    {
                                        result = evaluated;
                                    }
                            }
                        else if ((e.getKey() != null) && e.getKey().equals(getFullKeyName(dql))) // parameter found
                            {
                                result = e.getValue();
                                break;
                            }
                    }

                if (result == null) // parameter not found
                    {
                        List<IDfValue> values = new ArrayList<>();
                        IDfQuery query = new DfQuery();
                        IDfCollection col = null;
                        try
                            {
                                // Dollar items inside the query are replaced first, with quotes
                                // escaped for DQL. An item with no value and no default keeps its
                                // original text in the query.
                                String tmpDql = D2DollarReplace.getStringForDql(dql, dataResolver);
                                query.setDQL(tmpDql);
                                // A DfException from execute or from reading rows propagates out
                                // of getValue after the finally block has closed the collection.
                                col = query.execute(dataResolver.getSession(), IDfQuery.DF_READ_QUERY);
                                while (col.next())
                                    {
                                        // Only column 0 is read; a query returning no rows leaves
                                        // the list empty.
                                        IDfValue value = col.getValueAt(0);
                                        values.add(value);
                                    }

                            }
                        finally
                            {
                                if (col != null)
                                    {
                                        // Closing in finally releases the collection even when
                                        // reading a row throws.
                                        col.close();
                                    }
                            }

                        // The list is returned even when empty, so this path never yields null.
                        result = values;

                    }
                return result;
            }

        /*
         * (non-Javadoc)
         * 
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getType()
         */
        @Override
        public String getType()
            {
                return TYPE;
            }

        /*
         * (non-Javadoc)
         * 
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getStartSeparatorForParameter()
         */
        @Override
        public String getStartSeparatorForParameter()
            {
                return START_SEPARATOR;
            }

        /*
         * (non-Javadoc)
         * 
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getEndSeparatorForParameter()
         */
        @Override
        public String getEndSeparatorForParameter()
            {
                return END_SEPARATOR;
            }

        /**
         * Unlike the other processors it appends TYPE directly and is public. For query "select 1"
         * it builds $dqlvalue("select 1").
         */
        public String getFullKeyName(String attributeName)
            {
                StringBuilder sb = new StringBuilder();
                sb.append('$').append(TYPE).append(getStartSeparatorForParameter());
                sb.append(attributeName).append(getEndSeparatorForParameter());
                return sb.toString();
            }
    }
