/*
 * Computes a count for an attribute name from every entry held by the resolver. Typed objects that
 * have the attribute give their value count for a repeating attribute. For a single-valued
 * attribute they give 1 when the value is non-empty. Other entries count when their key is either
 * "$count(attr)" or the bare attribute name. Iteration never breaks, so the last entry that
 * produces a count decides the result. null is returned when nothing matched.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.util.Iterator;
import java.util.List;

public class D2DollarProcessorCount implements ID2DollarProcessorResolver
    {
        public static String TYPE = "count";
        public static String START_SEPARATOR = "(";
        public static String END_SEPARATOR = ")";
        
        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getValue(java.lang.String, com.emc.d2.api.dollaritem.D2DollarDataResolver)
         */
        @Override
        public Object getValue(String attrName, D2DollarDataResolver dataForResolver) throws DfException
            {
                // Stays null when no entry produces a count. Callers must therefore tell "no data"
                // apart from a count of 0.
                Integer result = null;
                
                Iterator<D2DollarData> iterator = dataForResolver.iterator();
                // No break anywhere in this loop: a later matching entry overwrites an earlier
                // count, so the resolver's iteration order matters.
                while (iterator.hasNext())
                    {
                        D2DollarData e = iterator.next();
                        
                        Object value = e.getValue();
                        if (value instanceof IDfTypedObject)
                            {
                                IDfTypedObject obj = (IDfTypedObject) value;
                                if (DfTypeUtil.hasAttr(obj, attrName))
                                    {
                                        if (DfTypeUtil.isAttrRepeating(obj, attrName))
                                            {
                                                // For a repeating attribute the count is the number
                                                // of stored values, for example 3 for an attribute
                                                // holding three entries.
                                                result = new Integer(obj.getValueCount(attrName));
                                            }
                                        else
                                            {
                                                // An empty single value does not set 0. It leaves
                                                // result as it was, which is null or the count from
                                                // an earlier entry.
                                                if (obj.getString(attrName).length()!=0)
                                                    {
                                                        result = new Integer(1);
                                                    }                                                    
                                            }
                                    }
                            }
                        else
                            {
                                // A precomputed count stored under "$count(attr)" is used as is.
                                // For key "$count(keywords)", value 4 or "4" both give 4.
                                if (getFullKeyName(attrName).equals(e.getKey()))
                                    {
                                        if (value instanceof Integer)
                                            {
                                                result = (Integer) value;
                                            }
                                        else
                                            {
                                                if (value instanceof String)
                                                    {
                                                        // new Integer(String) throws NumberFormatException
                                                        // when the stored text is not a whole number.
                                                        result = new Integer((String) value);
                                                    }
                                            }
                                    }
                                else if (attrName.equals(e.getKey()))
                                    {
                                        if (value instanceof List)
                                            {
                                                List<?> list = (List)value;
                                                // A list holding a single empty string counts as no
                                                // values: [""] gives 0 while ["a","b"] gives 2.
                                                if (list.size()==1 && list.get(0).equals(""))
                                                    {
                                                        result = new Integer(0);
                                                    }
                                                else
                                                    {
                                                        result = new Integer(list.size());
                                                    }
                                            }
                                        else
                                            {
                                                // Scalars count 1 unless the value is null or an
                                                // empty string, which give 0.
                                                if (value!=null && (!(value instanceof String) || ((String)value).length()!=0))
                                                    {
                                                        result = new Integer(1);
                                                    }
                                                else
                                                    {
                                                        result = new Integer(0);
                                                    }
                                            }
                                    }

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
         * For attribute "keywords" this yields "$count(keywords)".
         */
        protected String getFullKeyName(String attributeName)
            {
                StringBuilder sb = new StringBuilder();
                sb.append('$').append(getType()).append(getStartSeparatorForParameter());
                sb.append(attributeName).append(getEndSeparatorForParameter());
                return sb.toString();
            }

    }
