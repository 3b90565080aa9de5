/*
 * Resolves the $DOCBASE token to the repository name of the resolver's session; the parameter is
 * ignored.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

public class D2DollarProcessorDOCBASE implements ID2DollarProcessorResolver
    {
        public static String TYPE = "DOCBASE";
        /**
         * Both separators are null, so no parameter wrapper is defined for this token.
         */
        public static String START_SEPARATOR = null;
        public static String END_SEPARATOR = null;
        
        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorResolver#getValue(java.lang.String, com.emc.d2.api.dollaritem.D2DollarDataResolver)
         */
        @Override
        public Object getValue(String attrName, D2DollarDataResolver dataForResolver) throws DfException
            {
                // Needs the resolver to hold a session. A DfException from getDocbaseName passes
                // straight to the caller.
                return dataForResolver.getSession().getDocbaseName();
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
        
    }
