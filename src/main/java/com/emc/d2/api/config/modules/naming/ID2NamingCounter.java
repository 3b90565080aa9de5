/*
 * Declares a stored counter record tied to a naming configuration and a counter key, with getters
 * and setters for its integer value and getNextCounterValue to advance it.
 */
package com.emc.d2.api.config.modules.naming;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2StandardMethods;

public interface ID2NamingCounter extends ID2StandardMethods {
   ///////////////////////////////////////////////////
   //
   // static section
   //
   // label
   public static final String D2_NAMING_COUNTER = "d2_naming_counter";

   //
   // properties Name
   //
   // IDs
   public static final String NAMING_COUNTER = "naming_config";
   public static final String COUNTER_KEY = "counter_key";
   // Value
   public static final String COUNTER = "counter"; 

   //
   // methods
   //
   public void setNamingConfig(ID2NamingConfig config) throws DfException;

   public int getCounter() throws DfException;

   public void setCounter(int counter) throws DfException;

   public void setCounterKey(String value) throws DfException;

   public int getNextCounterValue() throws DfException;

   /**
    * The naming configuration can be given as an object through setNamingConfig or as a string
    * here.
    */
   public void setStringNamingConfig(String value) throws DfException;

}
