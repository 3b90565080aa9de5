package com.emc.d2.api.dollaritem;

import com.documentum.fc.common.DfException;

/**
 * One implementation per item type. The key form is $ + type + start separator + parameter + end
 * separator. For example, type alias with "(" and ")" gives $alias(set.name).
 */
public interface ID2DollarProcessorResolver
    {

        /**
         * evaluate the $value(parameter) and return it
         * 
         * @param parameter
         * @param dataForResolver
         * @return the evaluated value
         */
        Object getValue(String parameter, D2DollarDataResolver dataForResolver) throws DfException;

        /**
         * @return s_s+param+e_s : ex: $param$ for normal attributes, $param(other.param) => case of extended attributes $:#cpt$ <br>
         *         for the #cpt function => s_s (the start is) = "("
         */
        String getStartSeparatorForParameter();

        /**
         * @return s_s+param+e_s : ex: $param$ for normal attributes, $param(other.param) => case of extended attributes $:#cpt$ <br>
         *         for the #cpt function => e_s (the end Id) = ")"
         */
        String getEndSeparatorForParameter();

        /**
         * ":" is for function : ex : $:#cpt(att_name)$
         * 
         * @return the type linked to the processor
         */
        public String getType();

    }
