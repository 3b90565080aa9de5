/*
 * Holds a method's outcome as a persistent object: code, error and message strings, plus named
 * parameters stored in two parallel repeating attributes, parameter_name and parameter_value.
 * addParameter turns a list into one string joined by the ¬ character. It also splits any value
 * longer than 2000 UTF-8 bytes across consecutive entries that share the name. getParameterValue
 * rejoins them by concatenating every matching entry in index order. save links a new object into
 * the c6_method_return folder through the inherited folder logic, which throws
 * DfPathNotFoundException rather than create that folder, then assigns an ACL before the
 * superclass save.
 */
package com.emc.d2.api;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.methods.IC6MethodReturn;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This wrapper represents a c6_method_return object.
 */
public class C6MethodReturn extends D2SysObject implements IC6MethodReturn {

    private static final Logger LOG = C6Logger.getAPILogger(C6MethodReturn.class.getName());
    private static final String C6_METHOD_RETURN_FOLDER_NAME = "c6_method_return";
    private static final String PARAMETER_NAME_ATTR_NAME = "parameter_name";
    private static final String PARAMETER_VALUE_ATTR_NAME = "parameter_value";
    private static final String CODE_ATTR_NAME = "code";
    private static final String ERROR_ATTR_NAME = "error";
    private static final String MESSAGE_ATTR_NAME = "message";
    /**
     * The limit counts UTF-8 bytes, not characters, for each parameter_value entry.
     */
    private static final int MAX_PARAMETER_LENGTH = 2000;
    /**
     * Static, so one flag serves every instance in the JVM: after one save finds d2_acl_config,
     * later saves skip the qualification query.
     */
    private static boolean s_d2_acl_config_exists = false;

    /**
     * Get code.
     */
    public String getCode() throws DfException {
    	return getString(CODE_ATTR_NAME);
    }

    /**
     * Get error.
     */
    public String getError() throws DfException {
    	return getString(ERROR_ATTR_NAME);
    }

    /**
     * Get message.
     */
    public String getMessage() throws DfException {
    	return getString(MESSAGE_ATTR_NAME);
    }

    /**
     * Set code.
     */
    public void setCode(String code) throws DfException {
    	setString(CODE_ATTR_NAME, code);
    }

    /**
     * Set error.
     */
    public void setError(String error) throws DfException {
    	setString(ERROR_ATTR_NAME, error);
    }

    /**
     * Set message.
     */
    public void setMessage(String message) throws DfException {
    	setString(MESSAGE_ATTR_NAME, message);
    }

    /**
     * Add parameter.
     * @param name the parameter name.
     * @param value the parameter value.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void addParameter(final String name, final Object value)
            throws DfException {
        // New entries start after the existing ones, so adding a name twice appends more entries
        // rather than replacing; getParameterValue then joins both values.
        int index = getValueCount(PARAMETER_NAME_ATTR_NAME);
        try {
            String strValue = "";
            if(value instanceof List){
                List values = (List) value;
                for(int i = 0; i < values.size(); i++) {
                    String strListValue = (values.get(i) == null) ? "" : values.get(i)
                            .toString();
                    // The separator is added only once strValue is non-empty, so leading null or
                    // empty elements leave no mark: [null, "b"] yields "b", while ["a", null]
                    // yields "a¬".
                    if ( strValue.length() > 0 )
                    {
                        strValue += "\u00AC";
                    }
                    strValue +=  strListValue;
                }
            } else if(value != null) {
                strValue = value.toString();
            }
            if(strValue.getBytes("UTF-8").length > MAX_PARAMETER_LENGTH) {
                int intStartindex = 0;
                // The window starts at up to 2000 characters, which may exceed 2000 bytes for
                // multibyte text, so the inner loop shrinks it one character at a time. Example:
                // 1500 two-byte characters (3000 bytes) start as [0,1500), shrink to [0,1000), and
                // the next window is [1000,1500).
                int intEndIndex = (strValue.length() > MAX_PARAMETER_LENGTH)
                        ? MAX_PARAMETER_LENGTH : strValue.length();
                int i = 0;
                while (intStartindex < intEndIndex) {
                    String subString = strValue.substring(intStartindex, intEndIndex);
                    while(subString.getBytes("UTF-8").length
                            > MAX_PARAMETER_LENGTH
                            && intStartindex < intEndIndex) {
                        subString = strValue.substring(intStartindex, --intEndIndex);
                    }
                    // Should remove the space char from the end of parameter value.
                    if(subString.endsWith(" ")&& subString.trim().length()!=0){
                        int spaceCnt =0;
                        while((spaceCnt < subString.length()) && subString.charAt(subString.length()-1-spaceCnt)==' '){
                            spaceCnt++;
                        }
                        LOG.info("Remove " + spaceCnt + " trailing spaces");
                        intEndIndex -= spaceCnt;
                        subString = strValue.substring(intStartindex, intEndIndex);
                    }
                    // Each chunk takes the next index under the same name, e.g. 2500 ASCII
                    // characters become entries index and index+1 holding 2000 and 500 characters.
                    setRepeatingString(PARAMETER_NAME_ATTR_NAME, index + i, name);
                    setRepeatingString(PARAMETER_VALUE_ATTR_NAME, index + i,
                    		subString);
                    intStartindex = intEndIndex;
                    intEndIndex = intStartindex + MAX_PARAMETER_LENGTH;
                    if(intEndIndex > strValue.length()){
                        intEndIndex = strValue.length();
                    }
                    i++;
                }
            } else {
                setRepeatingString(PARAMETER_NAME_ATTR_NAME, index, name);
                setRepeatingString(PARAMETER_VALUE_ATTR_NAME, index, strValue);
            }
        } catch (UnsupportedEncodingException e) {
            throw new DfException(e);
        }
    }

    /**
     * Get parameter value.
     * @param name the parameter name.
     */
    public String getParameterValue(final String name) throws DfException {
        StringBuffer buffer = new StringBuffer();
        // Concatenates, in index order, every entry with this name, undoing the chunking done by
        // addParameter; an unknown name gives an empty string.
        for(int i = 0; i < getValueCount(PARAMETER_NAME_ATTR_NAME); i++) {
            String attrName = getRepeatingString(PARAMETER_NAME_ATTR_NAME, i);
            if(attrName.equals(name)) {
                buffer.append(getRepeatingString(PARAMETER_VALUE_ATTR_NAME, i));
            }
        }
        try {
            return buffer.toString();
        } catch (Exception e) {
            /**
             * the argument value is wrong. Throw an IllegalArgument exception
             */
            throw new IllegalArgumentException(name + " : " + e.getMessage());
        }
    }

    /**
     * Get parameter names list.
     */
    public List<String> getParameterNamesList() throws DfException {
        List<String> result = new ArrayList<String>();
        for(int i = 0; i < getValueCount(PARAMETER_NAME_ATTR_NAME); i++) {
            String attrName = getRepeatingString(PARAMETER_NAME_ATTR_NAME, i);
            if(!result.contains(attrName)){
                    result.add(attrName);
            }
        }
        return result;
    }

    /**
     * Get parameters map.
     */
    public Map<String, String> getParameters() {
        Map<String, String> result = new HashMap<String, String>();
        try {
            int index = getValueCount(PARAMETER_NAME_ATTR_NAME);
            // Loops over entries, not distinct names, so a name with several entries is rejoined
            // once per entry; on DfException the map built so far is returned.
            for(int i = 0; i < index; i++) {
                String attrName = getRepeatingString(PARAMETER_NAME_ATTR_NAME, i);
                String attrValue = getParameterValue(attrName);
                result.put(attrName, attrValue);
            }
        } catch (DfException e) {
        }

        return result;
    }

    @Override
    public void save() throws DfException {
        // Linking happens only while the object is new; doing it and the ACL before super.save
        // writes both in the same save.
        linkIfNew(C6_METHOD_RETURN_FOLDER_NAME);
        setACL();
        super.save();
    }

    private void setACL() throws DfException {

		// Uses d2_acl_config when the repository has it, else d2_acl_public; the flag only turns
		// true, so a missing config ACL is queried on every save.
		if (s_d2_acl_config_exists) {
			setACL(DfSessionUtil.getACL(getSession(), "d2_acl_config"));
			return;
		} else {			
			IDfACL d2ACLConfig = (IDfACL) getSession().getObjectByQualification("dm_acl where object_name = '"
					+ StringUtil.escapeQuote("d2_acl_config") + "'");

			if (d2ACLConfig == null) {
				setACL(DfSessionUtil.getACL(getSession(), "d2_acl_public"));
			} else {
				s_d2_acl_config_exists = true;
				setACL(d2ACLConfig);
			}
		}
    }
}
