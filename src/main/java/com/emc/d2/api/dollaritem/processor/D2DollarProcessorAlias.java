/*
 * Resolves an alias parameter written as setName.aliasName to a value. It first asks the
 * resolver's data entries, using the full key built by getFullKeyName, for example
 * "$alias(MySet.reviewer)". A data object may answer that key, or an entry may be stored under
 * exactly that key. Only when neither gives a value does it load the dm_alias_set whose
 * object_name is the set name through the resolver's session. It then scans that set's entries for
 * the alias name.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfAliasSet;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorData;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.Iterator;
import java.util.List;

public class D2DollarProcessorAlias implements ID2DollarProcessorResolver
    {
        /**
         * These constants give the token name and the round brackets that wrap the parameter in
         * the full key.
         */
        public static String TYPE = "alias";
        public static String START_SEPARATOR = "(";
        public static String END_SEPARATOR = ")";
        
        /**
         * Positions inside the dot-split parameter: index 0 is the alias set name and index 1 is
         * the alias name.
         */
        private static final int POS_ALIAS_SET_NAME    = 0;
        private static final int POS_ALIAS_NAME    = 1;

        /*
         * (non-Javadoc)
         * 
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getValue(java.lang.String, com.emc.d2.api.dollaritem.D2DollarDataResolver)
         */
        @Override
        public Object getValue(String parameter, D2DollarDataResolver dataForResolver) throws DfException
            {
                Object result = null;

                // search if an instance of ID2DollarProcessorData is searching this parameter
                Iterator<D2DollarData> iterator = dataForResolver.iterator();
                // A data object is asked with the full key and the loop keeps going, so a later
                // entry with a value overwrites its result. An exact key match stops the loop.
                while (iterator.hasNext())
                    {
                        D2DollarData e = iterator.next();
                        Object value = e.getValue();
                        if (value instanceof ID2DollarProcessorData)
                            {
                                ID2DollarProcessorData data = (ID2DollarProcessorData) value;
                                // For parameter "MySet.reviewer" the data object is asked about
                                // "$alias(MySet.reviewer)". A null answer leaves any earlier
                                // result in place.
                                Object evaluated = data.evaluate(getFullKeyName(parameter));
                                if (evaluated != null)
                                    {
                                        result = evaluated;
                                    }
                            }
                        else if ((e.getKey() != null) && e.getKey().equals(getFullKeyName(parameter))) // parameter found
                            {
                                result = e.getValue();
                                break;
                            }
                    }

                // A null result here means no data entry answered, so the repository lookup runs.
                // It also runs when a data entry stored null under the exact key.
                if (result == null)
                    {
                        // "MySet.reviewer" splits into set "MySet" and alias "reviewer". The
                        // parameter therefore needs a second element after a dot for index 1 to
                        // exist.
                        List<String>   splitElement = StringUtil.split(parameter, '.');
                        String  aliasSetName  = splitElement.get(POS_ALIAS_SET_NAME);
                        String  aliasName     = splitElement.get(POS_ALIAS_NAME);
                        
                        // The set name is quote-escaped before it is placed inside the
                        // single-quoted DQL qualification. getObjectByQualification gives null
                        // when no alias set has that name, and the result then stays null.
                        IDfAliasSet aliasSet = (IDfAliasSet)dataForResolver.getSession().getObjectByQualification("dm_alias_set where object_name = '" + StringUtil.escapeQuote(aliasSetName)+"'");
                        
                        if (aliasSet != null)
                            {
                                int nbAlias = aliasSet.getAliasCount();
                                // Names are compared with equals, so the match is case-sensitive
                                // and the first matching index wins.
                                for (int i=0 ; i< nbAlias; i++)
                                {
                                    if (aliasSet.getAliasName(i).equals(aliasName))
                                        {
                                            result  = aliasSet.getAliasValue(i);
                                            break;
                                        }
                                }
                            }
                        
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
         * Produces "$" + type + "(" + parameter + ")", which is the key that data entries are
         * matched against.
         */
        protected String getFullKeyName(String attributeName)
            {
                StringBuilder sb = new StringBuilder();
                sb.append('$').append(getType()).append(getStartSeparatorForParameter());
                sb.append(attributeName).append(getEndSeparatorForParameter());
                return sb.toString();
            }
    }
