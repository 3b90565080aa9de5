/*
 * Declares the contract for a naming configuration module: the property keys for name templates, a
 * counter, intervals, notification settings and regular-expression rules, plus typed getter and
 * setter pairs over them. Templates are handled as a list that can be read whole, by index or by
 * count. Counter values are read plainly through getCounter or advanced for a given object and key
 * through getNextCounterValue. Every accessor declares DfException, so callers must handle
 * repository failures on plain reads as well as on writes.
 */
package com.emc.d2.api.config.modules.naming;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * Naming configuration: name templates, counters, intervals and regular expressions.
 */
public interface ID2NamingConfig extends ID2ModuleConfig {
   //
   // Label
   //
   /** naming type name */
   public static final String D2_NAMING_CONFIG = "d2_naming_config";
  
   //
   // Properties
   //
   /** single name template */
   public static final String TEMPLATE_NAME = "template_name";
   /** names list */
   public static final String TEMPLATES_NAMES = "templates_names";
   public static final String COUNTER = "counter";
   public static final String IS_COUNTER_KEY = "is_counter_key";
   public static final String IS_DYNAMIC = "is_dynamic";
   public static final String IS_VERSION_REGENERATE = "is_version_regenerate";
   public static final String INTERVAL_START = "interval_start";
   public static final String INTERVAL_END = "interval_end";
   public static final String MIN_REMAINING_VALUE = "min_remaining_value";
   public static final String MAIL_NOTIFICATION = "mail_notification";
   public static final String ATTR_NAME = "attr_name";
   public static final String REGEXP_LIST = "regexp_list";
   public static final String REGEXP = "regexp";
   public static final String REGEXP_NAME = "regexp_name";
   public static final String REGEXP_PATTERN = "regexp_pattern";
   public static final String REGEXP_REPLACE = "regexp_replace";
   //
   // Whether the naming config is skipped on the destination of a cross-repository copy
   //
   public static final String DONT_APPLY_CROSS_REPO_COPY = "dont_apply_cross_repo_copy";
   public static final int MISMATCH_RETRY_MAX = 5;

   //
   // Methods
   //
   public List<String> getTemplatesNames() throws DfException;

   /**
    * Replaces the whole templates list in one call; the interface offers no setter for a single
    * entry.
    */
   public void setTemplatesNames(List<String> templatesNames) throws DfException;

   /**
    * Reads one template by position; pair it with getTemplatesNamesCount to bound the index when
    * iterating.
    */
   public String getTemplateName(int i) throws DfException;
   
   public int getTemplatesNamesCount() throws DfException;
   
   public String getAttrName() throws DfException;
   
   public void setAttrName(String attrName) throws DfException;

   /**
    * Takes a version number, so the answer is asked per version rather than once per
    * configuration.
    */
   public boolean isCounterUsed(int version) throws DfException;

   /**
    * Returns the stored counter as is; it does not advance it, unlike getNextCounterValue.
    */
   public int getCounter() throws DfException;

   public void setDynamic(boolean isDynamic) throws DfException;

   public boolean isDynamic() throws DfException;

   public void setCounter(int counter) throws DfException;

   /**
    * Takes the object being named and a key id, so the value produced can depend on both, unlike
    * the argument-free getCounter.
    */
   public int getNextCounterValue(IDfSysObject object, String keyId) throws DfException;

   /**
    * Intervals travel as one D2NamingIntervalList, read and replaced together with setIntervals.
    */
   public D2NamingIntervalList getIntervals() throws DfException;

   public void setIntervals(D2NamingIntervalList intervals) throws DfException;

   public int getMinRemainingValue() throws DfException;

   public void setMinRemainingValue(int value) throws DfException;

   public String getMailNotification() throws DfException;

   public void setMailNotification(String value) throws DfException;

   public boolean isCounterKey() throws DfException;

   public void setCounterKey(boolean isCounterKey) throws DfException;

   public boolean isVersionRegenerate() throws DfException;

   public void setVersionRegenerate(boolean value) throws DfException;

   /**
    * Regular-expression rules travel as one D2NamingRegexList, read and replaced together with
    * setRegexs.
    */
   public D2NamingRegexList getRegexs() throws DfException;
   
   public void setRegexs(D2NamingRegexList list) throws DfException;
   
   //
   // Whether the naming config is skipped on the destination of a cross-repository copy
   //
   public boolean dontApplyCrossRepoCopy() throws DfException; 
   
   /**
    * Setter paired with dontApplyCrossRepoCopy.
    */
   public void setDontApplyCrossRepoCopy(boolean value) throws DfException; 
}
