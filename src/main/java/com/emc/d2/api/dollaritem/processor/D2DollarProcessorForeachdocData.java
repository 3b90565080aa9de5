/*
 * Holds the rows produced by the foreachdoc processor, each a map from dollar item name to text,
 * together with the template parameter. toString renders the template once per row through
 * D2DollarReplace.getString and concatenates only the copies in which something changed. evaluate
 * answers a key from the first row that has it. That lets the processors which scan
 * ID2DollarProcessorData entries read these values.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.dollaritem.ID2DollarProcessorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Used to store the value of the foreachdoc tag processor<br>
 * <br>
 * It is linked to the foreachdoc tag processor which is responsible to replace the value with the localize information<br>
 * The replacement is called by the $value replacement<br>
 *
 */
public class D2DollarProcessorForeachdocData implements ID2DollarProcessorData
    {
        /**
         * The reference is final but the list passed to the two-argument constructor is stored as
         * is, so that list is shared with whoever passed it.
         */
        private final List<HashMap<String, String>> _valuesList;
        /**
         * The template rendered per row by toString; the no-argument constructor leaves it null
         * until setParameter is called.
         */
        private String _parameter;
        
        public D2DollarProcessorForeachdocData(String parameter)
        {
            _parameter = parameter;
            _valuesList = new ArrayList<HashMap<String,String>>();            
        }
        public D2DollarProcessorForeachdocData(String parameter, List<HashMap<String, String>> list)
        {
            _parameter = parameter;
            _valuesList = list;            
        }
        public D2DollarProcessorForeachdocData()
        {
            _parameter = null;
            _valuesList = new ArrayList<HashMap<String,String>>();            
        }
        public void addMap (HashMap<String, String> map)
            {
                _valuesList.add(map);
            }
        public List<HashMap<String, String>> getList()
            {
                return _valuesList;
            }
        public void add (String key, String value)
            {
                // add always writes into the first row, created on demand; rows after it are never
                // touched.
                if (_valuesList.size()==0)
                    {
                        _valuesList.add(new HashMap<String, String>());
                    }
                HashMap<String, String> map = _valuesList.get(0);
                map.put(key, value);
            }

        public void setParameter(String parameter)
            {
                _parameter = parameter;
            }

        public String toString()
            {
                StringBuffer result = new StringBuffer();
                for (HashMap<String, String> values : _valuesList)
                    {
                        // The Object overload routes the row map by its runtime type to the Map
                        // version of getString.
                        String s = D2DollarReplace.getString(_parameter, (Object) values);
                        // A row that replaced nothing is skipped: with two rows where only one
                        // fills the template, one rendered copy is appended.
                        if (!s.equals(_parameter)) // something has been replaced
                            {
                                result.append(s);
                            }
                    }
                return result.toString();
            }

        /* (non-Javadoc)
         * @see com.emc.d2.api.dollaritem.ID2DollarProcessorData#evaluate(java.lang.String)
         */
        @Override
        public Object evaluate(String param) throws DfException
            {
                for (HashMap<String, String> values : _valuesList)
                    {
                        // The first row containing the key wins. null is returned when no row has
                        // it, which callers that scan for answers treat as no value.
                        if (values.containsKey(param))
                            {
                                return values.get(param);
                            }
                    }
                return null;
            }
    }
