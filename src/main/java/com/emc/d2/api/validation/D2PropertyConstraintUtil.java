/*
 * Evaluates condition strings built from clauses like (getValue(attr).op('v1|v2')) against a map
 * of property values. isConditionRequiredValid pulls each clause out with a regex and splits the
 * named property into its values. It then dispatches on the operator: a single value goes to the
 * string* helpers, several values go to the array* helpers, and ordering operators go to compare.
 * Each helper splits the test value on "|", so one clause can name several alternatives.
 */
package com.emc.d2.api.validation;

import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.D2TestCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class D2PropertyConstraintUtil {

	/**
	 * Returns false when no clause matches. In AND mode the first failing clause returns false;
	 * otherwise the last test, which is true, is returned. In OR mode the first passing clause
	 * returns true; otherwise the last test, which is false, is returned. An unknown operator
	 * leaves its clause false.
	 */
	public static boolean isConditionRequiredValid(String condition, Map properties) throws Exception
	{
		boolean result = false;
		
		//get values of all attributes
		Pattern REGEX_GET_VALUE = Pattern.compile("\\(?\\s*\\(getValue\\((\\s*[\\w]*?)\\).([\\w]*?)\\('(.*?)'\\)\\)\\s*(\\&\\&|\\|\\|)?\\)?");		
		// Group 1 is the attribute name, group 2 the operator and group 3 the quoted test value. A
		// trailing && or || is consumed but never read.
		Matcher matcher = REGEX_GET_VALUE.matcher(condition);
		
		//conditions joined with && must all be true, otherwise one true condition is enough
		boolean andOperator = condition.contains(")&&(");
		
		// The mode comes from one check on the whole string. A condition containing any ")&&(" is
		// therefore evaluated as all-AND, even if it also holds ||.
		while (matcher.find())
		{
			String attrName = matcher.group(1);
			String operator = matcher.group(2);
			String testValue = matcher.group(3);
			
			String property = (String)properties.get(attrName);
			List<String> attrValues = StringUtil.split(property, "\u00ac");
			
			boolean test = false;
						
			if (operator.equalsIgnoreCase("equals"))
			{
				// Example: property "A" with equals('A|B') calls stringEquals("A", "A|B"), which
				// is true because A is one of the alternatives.
				if (attrValues.size() == 1)
					test = stringEquals(attrValues.get(0), testValue);
				else
					test = arrayEquals(attrValues, testValue);					
			}
			else if (operator.equalsIgnoreCase("notEquals"))
			{
				if (attrValues.size() == 1)
					test = stringNotEquals(attrValues.get(0), testValue);
				else
					test = arrayNotEquals(attrValues, testValue);					
			}
			else if (operator.equalsIgnoreCase("contains"))
			{
				if (attrValues.size() == 1)
					test = stringContains(attrValues.get(0), testValue);
				else
					test = arrayContains(attrValues, testValue);	
			}
			else if (operator.equalsIgnoreCase("notContains"))
			{
				if (attrValues.size() == 1)
					test = stringNotContains(attrValues.get(0), testValue);
				else
					test = arrayNotContains(attrValues, testValue);	
			}
			else if (operator.equalsIgnoreCase("isGreaterThan"))
			{
				test = compare(attrValues, "gt", testValue);
			}
			else if (operator.equalsIgnoreCase("isGreaterOrEqualsThan"))
			{
				test = compare(attrValues, "gte", testValue);
			}
			else if (operator.equalsIgnoreCase("isLessThan"))
			{
				test = compare(attrValues, "lt", testValue);
			}
			else if (operator.equalsIgnoreCase("isLessOrEqualsThan"))
			{
				test = compare(attrValues, "lte", testValue);
			}
			
			if (andOperator)
			{
				//If test is TRUE, continue to the next test
				//If FALSE, stop testing...at least one is FALSE
				if (test == false)
				{
					result = false;
					break;
				}
			}
			else
			{
				//If test is FALSE, continue to the next test
				//If TRUE, stop testing...at least one is TRUE
				if (test == true)
				{
					result = true;
					break;
				}
			}
			
			//always get the last result
			result = test;
		}
		
		return result;
	}
	
	/** Numeric when both values parse, else text, as D2TestCondition compares; one value only. */
	private static boolean compare(List<String> attrValues, String op, String testValue)
	{
		return attrValues.size() == 1 && D2TestCondition.testValue(attrValues.get(0), op, testValue).isSuccess();
	}

	 public static boolean arrayEquals(List aThisOri, String sValues)
     {
    	 List<String> aValues = StringUtil.split(sValues, "|");
    	 // Sorting happens on a copy so the caller's value list keeps its order.
    	 List aThis = new ArrayList(aThisOri);
    	 
         int iLength = aThis.size();
         int iValuesLength = aValues.size();
        
         java.util.Collections.sort(aThis);
         java.util.Collections.sort(aValues);
         
         // After sorting, equal lengths plus element-wise equality mean the same values in any
         // order. For example, [b, a] equals "a|b", but [a, a] does not.
         if (iLength != iValuesLength) return false;
         
         for (int i = 0; i < iLength; i++)
         {
        	 if (!aValues.get(i).equals(aThis.get(i)))
             {
                 return false;
             }
         }
         
         return true;
     }

     public static boolean arrayNotEquals(List aThis, String sValues)
    {
    	return !arrayEquals(aThis, sValues);
     }
     
	/**
	 * Matching uses exact equals, with no trimming or case folding.
	 */
	private static boolean _arrayContains(List aArray, String sValue)
	{				
         for (int i = 0; i < aArray.size(); i++)
         {
        	 if (aArray.get(i).equals(sValue))
             {
                 return true;
             }
         }         
         return false;
	}
     
     /**
      * Every pipe-separated value must be found in the list. For example, [a, b, c] contains "a|c"
      * but not "a|d".
      */
     public static boolean arrayContains(List aThis, String sValues)
     {
         List<String> aValues = StringUtil.split(sValues, "|");
         
         for (int i = 0; i < aValues.size(); i++)
         {
        	 if (!_arrayContains(aThis, aValues.get(i)))
             {
            	 return false;
             }
         }
         
         return true;
     }

     /**
      * This is true as soon as any one test value is absent, unlike stringNotContains, which needs
      * all of them absent.
      */
     public static boolean arrayNotContains(List aThis, String vValues)
     {
    	 return !arrayContains(aThis, vValues);
     }
     
     /**
      * This is true when the text exactly equals any one alternative.
      */
     public static boolean stringEquals(String sText, String sValues)
     {
    	 List<String> aValues = StringUtil.split(sValues, "|");
    	 
         for (int i = 0; i < aValues.size(); i++)
         {
        	 if (sText.equals(aValues.get(i)))
             {
                 return true;
             }
         }

         return false;
     }

     public static boolean stringNotEquals(String sText, String sValues)
     {
    	 List<String> aValues = StringUtil.split(sValues, "|");
    	 
         for (int i = 0; i < aValues.size(); i++)
         {
        	 if (sText.equals(aValues.get(i)))
             {
                 return false;
             }
         }
         
         return true;
     }


     /**
      * This is a substring match: "report" contains "port|xyz" because "port" occurs in it.
      */
     public static boolean stringContains(String sText, String sValues)
     {
         List<String> aValues = StringUtil.split(sValues, "|");

         for (int i = 0; i < aValues.size(); i++)
         {
        	 if (sText.indexOf(aValues.get(i)) != -1)
             {
                 return true;
             }
         }

         return false;
     }

     public static boolean stringNotContains(String sText, String sValues)
     {
    	 List<String> aValues = StringUtil.split(sValues, "|");

         for (int i = 0; i < aValues.size(); i++)
         {
        	 if (sText.indexOf(aValues.get(i)) != -1)
             {
                 return false;
             }
         }

         return true;
     }
}
