package com.emc.d2.api.validation;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlOptionEx;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.D2DictionaryInfoValue;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.property.ID2PropertyConfig;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.ID2Taxonomy;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Utility class for property constraints <br>
 * 
 */

public class PropertyConstraintUtil {

/**
 * Shared API logger; the entry points log banners at info level and per-attribute traces and
 * timings at debug level.
 */
private static final Logger LOG = C6Logger.getAPILogger(PropertyConstraintUtil.class.getName());
    
    /**
     * Validation result cached by hasErrorConstraintType on its first call; it is only assigned
     * while null, so later calls reuse it whatever object they pass.
     */
    private Map m_validationMap = null;
    /**
     * Attribute name to BusinessRule map cached by applyConstraintCheck; its rules carry the
     * enabled and visible flags that the check stored, which getDisabledField and getHiddenField
     * then read.
     */
    private Map m_rulesMap = null;
    
    /**
     * Property page XML cached by applyConstraintCheck; it stays null when no XML is found, the
     * rules map then stays null as well, and each later call repeats the lookup.
     */
    private XmlNode m_xmlPropertyPage = null;
    /**
     * Rule types removed from a BusinessRule before it is checked against an object rather than a
     * value map; the list is public, static and mutable, so a change here affects every caller in
     * the process.
     */
    public static List<String> filteredRulesForObject = new ArrayList<String>();

    static {
        // With these three defaults, object checks never report read-only, length or date errors,
        // because filteredRules strips those types before the rule is evaluated.
        filteredRulesForObject.add("max_length");
        filteredRulesForObject.add("date");
        filteredRulesForObject.add("read_only");
    }
    
    /**
     * Mode handed to PropertyParser by the instance methods; only "edit", "create" or "import" are
     * kept, anything else leaves it null.
     */
    private String m_mode = null;

/**
 * Creates an instance with a null mode; its caches stay empty until the first check call fills
 * them.
 */
public PropertyConstraintUtil() {
        LOG.info("");
        LOG.info("****************** Initializing PropertyConstraintUtil ***************************");
    }

/**
 * Keeps mode only when it is exactly "edit", "create" or "import" (case-sensitive); null or any
 * other string leaves the same state as the no-argument constructor.
 */
public PropertyConstraintUtil(String mode){
        this();
        if (mode!=null && (mode.equals("edit") || mode.equals("create") || mode.equals("import"))){
            m_mode = mode;
        }
    }

    /**
     * Returns true when the code of any checked attribute contains errorType as a substring, e.g.
     * "undefined" matches "value_undefined". The first call runs the object-mode validation and
     * caches it; fullResult is passed as true but only changes map mode, so each cached entry is a
     * single collapsed code. An empty result, as when the property page has no XML, gives false.
     */
    public boolean hasErrorConstraintType(IDfSession session, IDfPersistentObject persistentObject, String errorType)
    throws DfException, SAXException {        

        if (m_validationMap==null){
            m_validationMap = getConstraintValidation(session, persistentObject, null, null, null, true, true, m_mode);
        }
        Iterator it = m_validationMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String attrValue = (String)e.getValue();
            // A substring test rather than equality, so "value" matches every value_* code at
            // once.
            if (attrValue.contains(errorType)){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Runs every rule of the object's property page against the object once per instance and keeps
     * the codes only in debug logs; what matters are the side effects on the cached BusinessRule
     * objects, namely the enabled and visible flags and the removal of filteredRulesForObject
     * types. Once m_rulesMap is set, later calls do nothing.
     */
    public void applyConstraintCheck(IDfSession session, IDfPersistentObject persistentObject)
        throws DfException, SAXException {

        LOG.info("");
        LOG.info("****************** Apply Constraint Check on Object ***************************");
        StopWatch stopWatch = new StopWatch(true);

        if (m_xmlPropertyPage==null){
            // The page is resolved from the object itself; unlike getFilteredBusinessRules, no
            // property page name can be given on this path.
            ID2PropertyConfig propertyConfig = D2PropertyConfig.getInstanceForObject(persistentObject);
            
            String typeName = persistentObject.getType().getName();
            XmlNode xmlPropertyConfig = getXmlContentPropertyPage(session, propertyConfig, typeName);
            
            if (xmlPropertyConfig!=null){
                m_xmlPropertyPage = xmlPropertyConfig;
            }
        }
        
        if (m_rulesMap==null){
            
            // No activation list is passed, so every parsed rule type is kept; a null XML page
            // makes this null and the block below is skipped.
            m_rulesMap = getBusinessRules(session, persistentObject, m_xmlPropertyPage, m_mode);
            
            if (m_rulesMap!=null){
        
                Iterator it = m_rulesMap.entrySet().iterator();

                while(it.hasNext()) {

                    Map.Entry e = (Map.Entry) it.next();

                    String attrName = (String)e.getKey();
                    BusinessRule bRule = (BusinessRule) e.getValue();
                    
                    // r_object_id and names the object lacks are not checked, yet they remain in
                    // m_rulesMap and are still seen by getDisabledField and getHiddenField with
                    // their parsed flags.
                    if (!attrName.equals("r_object_id") && persistentObject.hasAttr(attrName)){

                        if ((bRule==null) || (bRule.getRules()==null) || (bRule.getRules().size()==0)){
                            continue;
                        }

                        LOG.debug("*************START {}***********", attrName);
                        
                        // A null value selects object mode, in which checkValueAgainstRules tests
                        // the rule's own stored value and permanently drops the
                        // filteredRulesForObject types from bRule.
                        String returnCode = checkValueAgainstRules(bRule, null, persistentObject, m_rulesMap, session);
                    
                        LOG.debug("BusinessRule for {} returned: {}\nRule= {}",
                                  new Object[] {attrName, returnCode, bRule.toString()});
                        
                        LOG.debug("*************END {}*************", attrName);
                    }
                }
                

                LOG.debug("****************** Check is done ({})***************************", stopWatch);
            }
        }                
    }    
    
    /**
     * Lists attribute names whose BusinessRule reports isEnabled false, running
     * applyConstraintCheck first when no rules map is cached; the list is empty when no property
     * page XML is found. Only rules checked with an enabled condition have a flag computed by this
     * class; the others keep the flag they had when parsed.
     */
    public List<String> getDisabledField(IDfSession session, IDfPersistentObject persistentObject)
    throws DfException, SAXException {
        
        List<String> disableList = new ArrayList<String>();
        if (m_rulesMap==null){
            this.applyConstraintCheck(session, persistentObject);  
        }
        
        if (m_rulesMap!=null){
            
            Iterator it = m_rulesMap.entrySet().iterator();

            while(it.hasNext()) {

                Map.Entry e = (Map.Entry) it.next();

                String attrName = (String)e.getKey();
                BusinessRule bRule = (BusinessRule) e.getValue(); 

                if (bRule.isEnabled()==false){
                    disableList.add(attrName);
                }                
            }
        }

        return disableList;
    }
    
    /**
     * Same walk as getDisabledField, collecting names whose rule reports isVisible false, a flag
     * that checkConditionVisible stores when a visible condition evaluates to false.
     */
    public List<String> getHiddenField(IDfSession session, IDfPersistentObject persistentObject)
    throws DfException, SAXException {
        
        List<String> hiddenList = new ArrayList<String>();
        if (m_rulesMap==null){
            this.applyConstraintCheck(session, persistentObject);  
        }
        
        if (m_rulesMap!=null){
            
            Iterator it = m_rulesMap.entrySet().iterator();

            while(it.hasNext()) {

                Map.Entry e = (Map.Entry) it.next();

                String attrName = (String)e.getKey();
                BusinessRule bRule = (BusinessRule) e.getValue(); 

                if (bRule.isVisible()==false){
                    hiddenList.add(attrName);
                }                
            }
        }

        return hiddenList;
    }
        
    /**
     * Object-mode validation with the given mode; the overloads that follow differ only in which
     * of property page name, activation list and mode they pass, object overloads setting
     * checkObject and map overloads clearing it, all with fullResult false.
     */
    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject, String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, null, null, true, false, mode);
    }
    
    /**
     * Without a mode argument the seven-argument overload passes a null mode to PropertyParser.
     */
    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, null, null, true, false );
    }

    /**
     * propertyName picks a property page by object name instead of the one resolved for the
     * object.
     */
    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject,
                                                       String propertyName,
                                                       String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, propertyName, null, true, false, mode);
    }

    /**
     * Rule types named in activatedRules are removed from every parsed rule before checking and
     * the remaining types are kept; see getFilteredBusinessRulesFromXml.
     */
    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject,
                                                       List activatedRules, String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, null, activatedRules, true, false, mode);
    }
    
    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject,
                                                       List activatedRules)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, null, activatedRules, true, false );
    }

    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject, 
                                                       String propertyName, List activatedRules,
                                                       String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, propertyName, activatedRules, true, false, mode);
    }

    public static Map getConstraintValidationForObject(IDfSession session, IDfPersistentObject persistentObject, 
                                                       String propertyName, List activatedRules)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, null, propertyName, activatedRules, true, false );
    }

    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, null, null, false, false, mode);
    }
    
    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, null, null, false, false );
    }

    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    String propertyName,
                                                    String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, propertyName, null, false, false, mode);
    }

    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    List activatedRules, String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, null, activatedRules, false, false, mode);
    }
    
    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    List activatedRules)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, null, activatedRules, false, false );
    }

    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    String propertyName, List activatedRules,
                                                    String mode)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, propertyName, activatedRules, false, false, mode);
    }

    public static Map getConstraintValidationForMap(IDfSession session, Map attributes, IDfPersistentObject persistentObject,
                                                    String propertyName, List activatedRules)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, propertyName, activatedRules, false, false );
    }

    /**
     * Delegates with a null mode.
     */
    public static Map getConstraintValidation(IDfSession session, IDfPersistentObject persistentObject, Map attributes,
                                              String propertyName, List activatedRules,
                                              boolean checkObject, boolean fullResult)
    throws DfException, SAXException {
        return getConstraintValidation(session, persistentObject, attributes, propertyName,
                                       activatedRules, checkObject, fullResult,
                                       null);
    }
    
    /**
     * Validates either persistentObject (checkObject true) or the entries of attributes
     * (checkObject false) and returns attribute name to status code. In object mode only
     * attributes named in the rules map and present on the object appear, r_object_id excluded; in
     * map mode every submitted key appears. fullResult only matters in map mode, where it keeps
     * the whole comma-joined code list instead of one code. DfException and SAXException from page
     * lookup and parsing reach the caller.
     */
    public static Map<String, String> getConstraintValidation(IDfSession session, IDfPersistentObject persistentObject, Map attributes,
                                              String propertyName, List activatedRules,
                                              boolean checkObject, boolean fullResult,
                                              String mode)
    throws DfException, SAXException {

        Map<String, String> validationMap = new HashMap<String, String>();

        LOG.info("");        
        LOG.info("****************** Resolving Business Rules and PropertyPage ***************************");
        // Null when the property page has no XML content. Object
        // mode then returns an empty map, and map mode marks every submitted attribute "valid".
        Map resolution = getFilteredBusinessRules(session, persistentObject, propertyName, activatedRules, mode);

        StopWatch stopWatch = new StopWatch(true);
        
        if (checkObject == true){
            
            if (resolution!=null){
                
                LOG.info("");
                LOG.info("****************** Validation using Object ***************************");
        
                Iterator it = resolution.entrySet().iterator();

                while(it.hasNext()) {

                    Map.Entry e = (Map.Entry) it.next();

                    String attrName = (String)e.getKey();
                    BusinessRule bRule = (BusinessRule) e.getValue();
                    
                    if (!attrName.equals("r_object_id") 
                            && persistentObject.hasAttr(attrName)){

                        // A rule with no rule types counts as valid.
                        if ((bRule==null) || (bRule.getRules()==null) || (bRule.getRules().size()==0)){
                            validationMap.put(attrName, "valid");
                            continue;
                        }

                        LOG.debug("*************START {}***********", attrName);
                        
                        String returnCode = checkValueAgainstRules(bRule, null, persistentObject, resolution, session);
                    
                        LOG.debug("BusinessRule for {} returned: {}\nRule= {}",
                                  new Object[] {attrName, returnCode, bRule.toString()});
                        
                        LOG.debug("*************END {}*************", attrName);
                        
                        // Collapses the joined codes: each non-empty code other than "valid"
                        // overwrites the entry, so the last error wins, and "valid" is written
                        // only while no error has been seen. For "valid, value_mandatory,
                        // value_undefined" the stored code is "value_undefined".
                        if (returnCode.indexOf(", ")==-1 && (returnCode.equals("valid"))){
                            
                            validationMap.put(attrName, returnCode);
                            
                        } else {
                            List<String> codes = StringUtil.split(returnCode, ", ");
    
                            boolean hasAtLeastAnError = false;
                            for (int i=0; i < codes.size();i++){
                                
                                String code = codes.get(i);
                                
                                if (code.length()!=0 && !code.equals("valid") ){
                                    hasAtLeastAnError = true;
                                    validationMap.put(attrName, code);
                                }
                                
                                if (hasAtLeastAnError == false){
                                    validationMap.put(attrName, "valid");
                                }
                            }                            
                        }
                    }
                }                
            }
        } else {
            LOG.info("");
            LOG.info("****************** Validation using Value Map ***************************");
            // Every submitted key gets an entry; values are cast to String, so a value of any
            // other type throws ClassCastException here.
            Iterator it = attributes.entrySet().iterator();

            while(it.hasNext()) {

                Map.Entry e = (Map.Entry) it.next();

                String attrName = (String)e.getKey();
                String attrValue = (String)e.getValue();

                if (resolution==null){
                    validationMap.put(attrName, "valid");
                    continue;
                }

                // Submitted names with no rule, or with a rule that has no rule types, are
                // reported valid.
                BusinessRule bRule = (BusinessRule) resolution.get(attrName);
                if ((bRule==null) || (bRule.getRules()==null) || (bRule.getRules().size()==0)){
                    validationMap.put(attrName, "valid");
                    continue;
                }

                LOG.debug("*************START {}***********", attrName);
                LOG.debug("Value from map to check: [{}]", attrValue);
                
                // Passing the whole map lets conditions, dependencies, row checks and taxonomy
                // paths read the sibling values submitted with it. A null value in the map is
                // taken as object mode by checkValueAgainstRules, which then tests the rule's
                // stored value instead.
                String returnCode = checkValueAgainstRules(bRule, attrValue, attributes, resolution, session);

                LOG.debug("BusinessRule for {} returned: {}\nRule= {}",
                          new Object[] {attrName, returnCode, bRule.toString(false)});
                
                LOG.debug("*************END {}*************", attrName);

                // fullResult keeps every code in rule order, e.g. "valid, value_mandatory", with
                // no collapsing.
                if (fullResult == true){
                    validationMap.put(attrName, returnCode);
                    continue;
                }

                // Same collapse as in object mode: the last non-valid code wins.
                if (returnCode.indexOf(", ")==-1 && (returnCode.equals("valid"))){
                    
                    validationMap.put(attrName, "valid");
                    
                } else {
                    List<String> codes = StringUtil.split(returnCode, ", ");

                    boolean hasAtLeastAnError = false;
                    for (int i=0; i < codes.size();i++){
                        
                        String code = codes.get(i);
                        
                        if (code.length()!=0 && !code.equals("valid") ){
                            hasAtLeastAnError = true;
                            validationMap.put(attrName, code);
                        }
                        
                        if (hasAtLeastAnError == false){
                            validationMap.put(attrName, "valid");
                        }
                    }
                }
            }
        }
        LOG.debug("****************** Validation is done ({}) ***************************", stopWatch);
        return validationMap;
    }

    /**
     * Delegates with a null mode.
     */
    public static Map getFilteredBusinessRules(IDfSession session, IDfPersistentObject persistentObject, 
                                               String propertyName, List activatedRules)
    throws DfException, SAXException {
        return getFilteredBusinessRules(session, persistentObject, propertyName, activatedRules, null);
    }
    
    /**
     * Resolves the property page, by name when propertyName is given or otherwise for the object,
     * reads its XML and parses the rules, removing any rule types listed in activatedRules before
     * returning the attribute name to BusinessRule map.
     */
    public static Map getFilteredBusinessRules(IDfSession session, IDfPersistentObject persistentObject, 
                                               String propertyName, List activatedRules,
                                               String mode)
    throws DfException, SAXException {
       
        ID2PropertyConfig propertyConfig = null;
        if (propertyName!=null){
            propertyConfig = D2PropertyConfig.getInstanceByName(session, propertyName);
            LOG.debug("Property Page {} from passed parameter", propertyName);
        } else {
            // May yield null, in which case getXmlContentPropertyPage falls back to the type's
            // dialog configuration.
            propertyConfig = D2PropertyConfig.getInstanceForObject(persistentObject);
            LOG.debug("Property Page {} from resolution", propertyConfig == null ? null : propertyConfig.getObjectName());
        }
        
        // The type name drives both that fallback and the dm_user check in
        // getXmlContentPropertyPage.
        String typeName = persistentObject.getType().getName();
        XmlNode xmlPropertyConfig = getXmlContentPropertyPage(session, propertyConfig, typeName);
        
        if (xmlPropertyConfig==null){
            LOG.error("Property Page {} returned no XML Content", propertyConfig == null ? typeName : propertyConfig.getObjectName());
            return null;
        }
        
        Map rules = getFilteredBusinessRulesFromXml(session, persistentObject, xmlPropertyConfig, activatedRules, mode);
        
        return rules;
    }

    /**
     * Parses every rule type from the given XML with no activation filtering; null XML gives null.
     */
    public static Map getBusinessRules(IDfSession session, IDfPersistentObject persistentObject,
                                       XmlNode xmlPropertyConfig, String mode)
    throws DfException, SAXException {
    
        return getFilteredBusinessRulesFromXml(session, persistentObject, xmlPropertyConfig, null, mode);
    }
    
    public static Map getBusinessRules(IDfSession session, IDfPersistentObject persistentObject,
                                       XmlNode xmlPropertyConfig)
    throws DfException, SAXException {

        return getBusinessRules(session, persistentObject, xmlPropertyConfig, null);
    }

    /**
     * With a null activatedRules every parsed rule is returned as parsed. Otherwise each listed
     * rule type is removed from every BusinessRule in place, and the same rule objects go into a
     * new map; rules ["required", "dql"] with activatedRules ["dql"] leave ["required"].
     */
    private static Map getFilteredBusinessRulesFromXml(IDfSession session, IDfPersistentObject persistentObject,
                                                       XmlNode xmlPropertyConfig,
                                                       List activatedRules,
                                                       String mode) 
    throws DfException, SAXException {

        boolean checkAll = false;
        if (xmlPropertyConfig==null){
            return null;
        }
        
        if (activatedRules==null){
            checkAll = true;
        }
            
        LOG.debug("Init Filtering BusinessRule using all rules: {}, "
                  + "or using activated pre-defined list: {}", Boolean.valueOf(checkAll), activatedRules);

        // Retrieves the business rules from the XML
        Map rules = parsePropertyConfig(session, persistentObject, xmlPropertyConfig, mode);
        if (checkAll == true || rules==null){
            return rules;
        }        

        LOG.debug("Filtering BusinessRule using activation list: {}", activatedRules);

        Map businessRules = new HashMap();
        Iterator it = rules.entrySet().iterator();

        while(it.hasNext()) {

            Map.Entry e = (Map.Entry) it.next();

            String attrName = (String)e.getKey();
            BusinessRule bRule = (BusinessRule) e.getValue();
            // Iterating a copy keeps the index loop stable while removeRule shrinks the rule's own
            // list.
            List<String> rulesCloned = new ArrayList<String>(bRule.getRules());
            
            for (int i=0; i < rulesCloned.size(); i++){
                String ruleType = rulesCloned.get(i);
                
                if (activatedRules.contains(ruleType)){
                    LOG.debug("Removing BusinessRule type {}", ruleType);
                    bRule.removeRule(ruleType);
                } else {
                    // business rule not excluded, so we keep it
                    
                    LOG.info("BusinessRules filtered on {}: {}", attrName, bRule.toString());
                }
            }
            
            // Rules left with no types stay in the map; getConstraintValidation reports them valid
            // and applyConstraintCheck skips them.
            businessRules.put(attrName, bRule);
        }
        
        return businessRules;
    }
    
    /**
     * Removes each filteredRulesForObject type from rules in place and returns the same list;
     * ["required", "max_length", "dql"] becomes ["required", "dql"]. The copy drives the loop, so
     * each duplicate entry triggers its own remove(Object) call, which removes one occurrence each
     * time, and all duplicates go.
     */
    private static List<String> filteredRules(List<String> rules){
        
        List<String> rulesCloned = new ArrayList<String>(rules); 

        LOG.trace("Filtering BusinessRule using filter list: {}", filteredRulesForObject);

        for (int i=0; i < rulesCloned.size(); i++){
            String ruleType = rulesCloned.get(i);
            
            if (filteredRulesForObject.contains(ruleType)){
                LOG.trace("Removing BusinessRule type {}", ruleType);
                
                rules.remove(ruleType);
            }
        }
            
        return rules;
    }
        
    /**
     * A DfException from the parser is logged and passed on to the caller.
     */
    private static Map parsePropertyConfig(IDfSession session, IDfPersistentObject persistentObject,
                                           XmlNode xmlPropertyConfig, String mode) throws DfException {
        
        // A null page gives null rules, as in getFilteredBusinessRulesFromXml.
        if (xmlPropertyConfig==null){
            return null;
        }

        Map businessRules = null;        
        // Static callers may pass any mode string, unchecked; only the instance constructor
        // restricts it. The object is attached before getBusinessRules is called.
        PropertyParser propertyParser = new PropertyParser(session, xmlPropertyConfig, mode);
        propertyParser.setObject(persistentObject);
        
        try {
            businessRules = propertyParser.getBusinessRules();
        } catch(DfException e){
            LOG.error("Unable to read business rules from the property page", e);
            throw e;
        }

        return businessRules;
    }    
        
    /**
     * Runs each rule type of bRule in list order and returns their codes joined with ", ": one
     * code per recognised type, plus a second one for taxonomy, while unrecognised types add
     * nothing. A null attrValue means object mode, where the rule's stored value is tested;
     * otherwise attrValue is tested. attributes is the Map of submitted values or the
     * IDfPersistentObject, read by conditions, dependencies, row and taxonomy checks; rules is the
     * full name-to-rule map used to walk taxonomy levels.
     */
    private static String checkValueAgainstRules(BusinessRule bRule, String attrValue,
                                                 Object attributes, Map rules,
                                                 IDfSession session)
    
    throws DfException {

        // No rule list means nothing to check.
        if (bRule.getRules()==null){
            return "valid";
        }
        
        boolean controlObject = false;
        if (attrValue==null){
            // If the attribute map is not passed, 
            //it means that we are filtering the business for controlling an Object
            // and thus some rules are not usable.
            
            bRule.setRules(filteredRules(bRule.getRules()));
            // The filtered list is stored back in bRule, so later checks of the same rule object,
            // even in map mode, no longer see those types.
            controlObject = true;
        }
        
        List<String> returnCode = new ArrayList<String>(bRule.getRules().size());
        for (int i=0; i < bRule.getRules().size(); i++){

            String typeRule = bRule.getRules().get(i);
            
            // In object mode this is the value under test; in map mode it serves only as the
            // reference for read_only.
            String valueRule = bRule.getValue();
            if (typeRule.equals("required") || typeRule.equals("read_only")
                    || typeRule.equals("max_length")
                    || typeRule.equals("date")
                    || typeRule.equals("noEmptyCell")) {

                // Object mode checks only required and noEmptyCell; the other three types here
                // give "valid", and with the default filteredRulesForObject they have already been
                // removed.
                if (controlObject==true){
                    if ( (typeRule.equals("required")) &&
                         (checkInvalidRequired(valueRule)==true) ){
                        // Invalid because of Required rule
                        returnCode.add("value_mandatory");
                    } else if (typeRule.equals("noEmptyCell")) {
                        // The rule's own name is taken out of the row dependency collection, so
                        // only the other columns of the row are compared with this one.
                        Collection attrNames = bRule.getRowDependency();
                        String attrName = bRule.getName();
                        if ((attrNames != null) && (!attrNames.isEmpty())){
                            attrNames.remove(attrName);
                        }
                        if (checkRowConsistency(valueRule, attrNames, attributes)==false){
                            // Invalid because of NoEmptyCell rule
                            
                            returnCode.add("empty_cell_error");
                        } else {
                            returnCode.add("valid");
                        }
                    } else {
                        returnCode.add("valid");
                    }
                } else {                
                    // Map mode tests attrValue; each rule type adds exactly one code, "valid" when
                    // its own check passes.
                    if ( (typeRule.equals("required")) &&
                         (checkInvalidRequired(attrValue)==true) ){
    
                        // Invalid because of Required rule
                        returnCode.add("value_mandatory");
                        
                    } else if ( (typeRule.equals("read_only")) &&
                                (checkInvalidReadOnly(attrValue, valueRule)==true) ){
    
                        // Invalid because of Read Only rule
                        returnCode.add("value_read_only");
                        
                    } else if ( (typeRule.equals("max_length")) &&
                                (checkInvalidMaxLength(attrValue, bRule.getMaxLength())==true) ) {
    
                        // Invalid because of Max Length rule
                        returnCode.add("value_max_length");
                        
                    } else if ( (typeRule.equals("date")) &&
                                (checkInvalidDateFormat(attrValue, bRule.getLocale())==true) ) {
    
                        // Invalid because of Date Format rule
                        returnCode.add("value_date_format");
                        
                    } else if (typeRule.equals("noEmptyCell")) {
                        Collection attrNames = bRule.getRowDependency();
                        String attrName = bRule.getName();
                        if ((attrNames != null) && (!attrNames.isEmpty())){
                            attrNames.remove(attrName);
                        }
                        if (checkRowConsistency(attrValue, attrNames, attributes)==false){
                            // Invalid because of NoEmptyCell rule
                            
                            returnCode.add("empty_cell_error");
                        } else {
                            returnCode.add("valid");
                        }
                    } else {
                        returnCode.add("valid");
                    }
                }
            } else if (typeRule.equals("enabled") 
                       || typeRule.equals("visible")) {

                // Evaluating the condition also stores its result in bRule's enabled flag, which
                // getDisabledField reads later; without a condition the existing flag decides.
                if ( (typeRule.equals("enabled")) &&
                     (checkConditionEnabled(attributes, bRule)==false) ){
                    // Disabled because of the Hide/Read Only/Enabled rule
                    returnCode.add("disable");
                    
                } else if ( (typeRule.equals("visible")) &&
                            (checkConditionVisible(attributes, bRule)==false) ) {
                    // The visible condition likewise updates the flag that getHiddenField reads.
                    returnCode.add("hidden");
                } else {
                
                    returnCode.add("valid");
                }

            } else if (typeRule.equals("dependency")) {

                // Each non-empty name in getDependency must be a key of the map, even one with a
                // null value, or an attribute of the object; see checkEachAttrExist.
                Collection attrNames = bRule.getDependency();
                if (checkEachAttrExist(attrNames, attributes)==false){
                    // Invalid because of Dependency rule
                    returnCode.add("value_dependency");
                } else {
                    returnCode.add("valid");
                 }

            } else if (typeRule.equals("dictionary") ||
                       typeRule.equals("dql") ||
                       typeRule.equals("taxonomy")){
                
                // Collects the allowed values: the rule's dictionary or taxonomy collection, or
                // the names a DQL query returns; for grid DQL rules values is filled row by row
                // further down.
                Collection<Object> values = null;
                if (typeRule.equals("dictionary")){
                    values = bRule.getDictionary();
                } else if (typeRule.equals("dql")){
                                    
                    List<String> selectedValues = null;
                    
                    // We need to pass the values to the new checker!
                    if (controlObject==false && attrValue!=null && attrValue.indexOf("\u00ac")!=-1){
                        // A multi-valued submission supplies all of its pieces as the selected
                        // set.
                        selectedValues = StringUtil.split(attrValue, "\u00ac"); 
                    } else if (controlObject==true && valueRule!=null && valueRule.indexOf("\u00ac")!=-1){
                        selectedValues = StringUtil.split(valueRule, "\u00ac");
                    } else {
                        // We get selected Values of the first row
                        selectedValues = bRule.getDQLSelectedValues();
                    }
                    
                    // A non-grid DQL rule runs a single query, substituting getDQLAttributes into
                    // it.
                    if (bRule.isGridValidation()==false){
                        
                        values = getDqlValues(session, bRule.getDQLQuery(),
                                              bRule.getDQLAttributes(), 
                                              selectedValues, bRule.isEditable(),
                                              bRule.isAsynchronous(),
                                              bRule.getRegisterKey(), bRule.getRegisterLabel());
                    }
                    
                } else if (typeRule.equals("taxonomy")){
                    values = bRule.getTaxonomy();
                }

                // Grid DQL rules validate row by row and stop at the first row whose value is
                // missing from that row's query result.
                if (typeRule.equals("dql") && bRule.isGridValidation()){
                    
                    boolean isValueUndefined = false;
                    int count = -1;
                    
                    // To receive grid counter of values
                    if (controlObject==false && attrValue!=null){
                        count = StringUtil.split(attrValue, "\u00ac").size();
                    } else if (controlObject==true && valueRule!=null){
                        count = StringUtil.split(valueRule, "\u00ac").size();
                    } else {
                        count = bRule.getDQLAttributesLineCount();
                    }
                    
                    int index = 0;
                    // For repeating attributes, check is done by line returned
                    while ((index < count) && (!isValueUndefined)){

                        LOG.debug("--------------------------------------");
                        LOG.debug("Validating repeating value at index {}", Integer.toString(index));

                        isValueUndefined = false;

                        List<String> selectedValues = null;
                        
                        // To receive grid selected Values for the current row processed
                        if (controlObject==false && attrValue!=null && attrValue.indexOf("\u00ac")!=-1){
                            // When the value has several pieces, every row gets the same full
                            // selected list; only a single value falls back to the rule's per-row
                            // selection.
                            selectedValues = StringUtil.split(attrValue, "\u00ac");
                        } else if (controlObject==true && valueRule!=null && valueRule.indexOf("\u00ac")!=-1){
                            selectedValues = StringUtil.split(valueRule, "\u00ac");
                        } else {
                            // We get selected Values of the current row being processed
                            selectedValues = bRule.getDQLSelectedValuesForLine(index);
                        }
                        
                        Object depAttributes = null;
                        
                        if((controlObject==true) || (attributes instanceof Map == false)) {
                        	// To receive attributes map at the current row processed
                        	// if controlObject is true, it returns automatically the list for the first line.
                            depAttributes = bRule.getDQLAttributesForLine(index);
                        } else {
                        	// we create a map of dependency grouping by index
                        	depAttributes = new HashMap();
                        	
                        	Map attributesMap = (Map)attributes;
                        	Collection attrNames = bRule.getDependency();
                        	Iterator iterator = attrNames.iterator();
                        	while (iterator.hasNext()) {
                        		String depAttrName = (String) iterator.next();
                        		Object object = attributesMap.get(depAttrName);
                        		if ((object != null) && (object instanceof String)) {
                        			String value = (String)object;
	                                if (value.indexOf("\u00ac") != -1) {
	                                	List valuesDepAttr = StringUtil.split(value, "\u00ac");
	                                	if (index < valuesDepAttr.size()) {
	                                		String valueObj = (String)valuesDepAttr.get(index);
	                                		((Map) depAttributes).put(depAttrName, valueObj);
	                                	}
	                                } else {
	                                	((Map) depAttributes).put(depAttrName, value);
	                                }
                        		}
                        	}
                        }
                        
                        // The query runs once per row, with that row's dependency values
                        // substituted.
                        values = getDqlValues(session, bRule.getDQLQuery(),
                                              depAttributes, 
                                              selectedValues, bRule.isEditable(),
                                              bRule.isAsynchronous(),
                                              bRule.getRegisterKey(), bRule.getRegisterLabel());

                        // Editable rules accept any value; otherwise the index-th piece must
                        // appear in this row's result, and a missing piece or a null value counts
                        // as undefined.
                        if (controlObject){
                            isValueUndefined = ((bRule.isEditable()==false) && checkCellValueExist(valueRule, values, index)==false);
                        } else {
                            isValueUndefined = ((bRule.isEditable()==false) && checkCellValueExist(attrValue, values, index)==false);
                        }
                        
                        index++;                        
                    }
                    
                    LOG.debug("--------------------------------------");
                    
                    if (isValueUndefined){
                        // Current selected value unknown for this business rule DQL
                        returnCode.add("value_undefined");
                    } else {
                        returnCode.add("valid");
                    }                

                } else {
                    
                    // Non-grid check: unless the rule is editable, every non-empty piece of the
                    // value must be in values; empty values always pass and a null values
                    // collection rejects any non-empty value.
                    if (controlObject){
                        if ((bRule.isEditable()==false) && (checkEachValueExist(valueRule, values)==false)){
                            // Current selected value unknown for this business rule
                            returnCode.add("value_undefined");
                            
                            // The taxonomy error flag set here is read by checkTaxoPathValid just
                            // below and by the rule of the next taxonomy level.
                            if (typeRule.equals("taxonomy")){
                                bRule.setTaxoError(true);
                            }
                        } else {
                            returnCode.add("valid");
                        }                    
                    } else {
                        if ((bRule.isEditable()==false) && (checkEachValueExist(attrValue, values)==false)){
                            // Current selected value unknown for this business rule
                            returnCode.add("value_undefined");
                            
                            if (typeRule.equals("taxonomy")){
                                bRule.setTaxoError(true);
                            }
                        } else {
                            returnCode.add("valid");
                        }
                    }
                }
            } 

            // Taxonomy rules add a second code after the membership one, so one taxonomy rule can
            // yield "value_undefined, taxo_inconsistency".
            if (typeRule.equals("taxonomy")){
                String inputValue = valueRule;
                if (controlObject==false){
                    inputValue = attrValue;
                }
                
                // For Control Object, if path is empty, we do not need to create a filter.
                if (controlObject==false || (inputValue!=null && inputValue.length()!=0)){
                    
                    if (checkTaxoPathValid(bRule, attributes, rules, session, inputValue)==false){
                        // Current value is not respecting current taxonomy rules. 
                        returnCode.add("taxo_inconsistency");
                    } else {
                        returnCode.add("valid");
                    }
                }

            }
        }
        
        // For rule types ["required", "dql"] this could return "valid, value_undefined", which
        // getConstraintValidation then collapses.
        return ArrayUtil.join (returnCode , ", ");
    }

    /** 
     * Checks if taxonomy path is valid. 
     * If invalid, triggers the error flag in the current business rule.
     * For each current business rule, we create a path by moving through the taxonomy element.
     * To check the value, we will either:
     * - apply a filter !!
     * - or deduce the path of the current element using rules set !!
     */
    private static boolean checkTaxoPathValid(BusinessRule bRule, Object attributes,
            Map rules, IDfSession session, String inputValue)
    throws DfException {

        // These name the attributes of the neighbouring taxonomy levels: deduction applies to
        // levels above 0 that have a previous level, filtering to level 0 with a next level, and
        // any other combination only reads the existing error flags.
        String attrNameAfter = bRule.getTaxonomyAfter();
        String attrNameBefore = bRule.getTaxonomyBefore();

        // The deduction branch passes the negation, so checksPathExist skips "*" elements there
        // instead of counting them as matches.
        boolean isFiltering = true;
        
        // For lowest level, we could deduce the value
        if (bRule.getTaxoLevel()!=0 && attrNameBefore!=null) {

            String taxonomyName = bRule.getTaxonomyName();

            // Each call loads the named taxonomy and all of its paths afresh.
            ID2Taxonomy taxo = D2Taxonomy.getInstanceByName(session, taxonomyName);
            List<String> paths = taxo.getAllPaths();
                        
            // Will compose the path for one or multiple paths and would be validated by checksPathExist
            String pathToCheck = createTaxoPathFromDeduction(bRule, rules, attributes, inputValue);

            // Workaround to support multiplexed (multivalued) branch.
            // We split value and validate if all the paths can be found in the tree
            LOG.debug("Initial path from deduction: {}", pathToCheck);

            List<String> pathsToCheck = convertMultiPathToList(pathToCheck);
            
            boolean foundPath = false;
            if (pathsToCheck!=null){
                foundPath = checksMultiplePathExist(paths, pathsToCheck, !isFiltering);
            } else {
                foundPath = checksPathExist(paths, pathToCheck, !isFiltering);
            }

            if (foundPath==false){
                // The flag is only ever set to true in this class, so an error stays on the rule
                // object for any later check of it.
                bRule.setTaxoError(true);
            }

        } else if (bRule.getTaxoLevel()==0 && attrNameAfter!=null){

            String taxonomyName = bRule.getTaxonomyName();

            ID2Taxonomy taxo = D2Taxonomy.getInstanceByName(session, taxonomyName);
            List<String> paths = taxo.getAllPaths();
            
            // Will compose the path for one or multiple paths and would be validated by checksPathExist
            String pathToCheck = createTaxoPathForFiltering(bRule, rules, attributes, inputValue);

            // Workaround to support multiplexed (multivalued) branch.
            // We split value and validate if all the paths can be found in the tree
            LOG.debug("Initial path from filtering: {}", pathToCheck);
            
            List<String> pathsToCheck = convertMultiPathToList(pathToCheck);
            
            boolean foundPath = false;
            if (pathsToCheck!=null){
                foundPath = checksMultiplePathExist(paths, pathsToCheck, isFiltering);
            } else {
                foundPath = checksPathExist(paths, pathToCheck, isFiltering);
            }

            if (foundPath==false){
                bRule.setTaxoError(true);
            }
        }
        
        boolean isTaxoInError = bRule.isTaxoError();
        boolean isValid = !isTaxoInError;
        
        // An error on this level is pushed to the next level's rule, so that rule fails when it is
        // checked afterwards.
        if (isTaxoInError && attrNameAfter!=null && rules.containsKey(attrNameAfter)){
            // we propagate the errors, FILTERING only.
            BusinessRule bRuleAfter = (BusinessRule)rules.get(attrNameAfter);        
            if (bRuleAfter!=null){
                bRuleAfter.setTaxoError(isTaxoInError);
            }
        }
        
        // This level is invalid when the previous level's rule already carries an error, which
        // depends on that rule having been checked earlier, in this run or a previous one.
        if (attrNameBefore!=null){
            // we propagate the errors, DEDUCTION only.
            BusinessRule bRuleBefore = (BusinessRule)rules.get(attrNameBefore);        
            if (bRuleBefore!=null && bRuleBefore.isTaxoError()){
                isValid = false;
            }            
        }
        
        return isValid;
    }
    
    /**
     * Converts a multiplexed path into a list of multiple single paths
     */
    private static List<String> convertMultiPathToList(String path){

        List<String> pathsToCheck = null;
        
        if (path!=null && path.length()!=0 
                && path.indexOf("\u00ac")!=-1){

            pathsToCheck = new ArrayList<String>();
            String[] pathElements =  path.split("/");
            for (int i=0; i<pathElements.length; i++){
                String pathElement = pathElements[i];
                if (pathElement.indexOf("\u00ac")!=-1){
                    List multipleItems = StringUtil.split(pathElement, "\u00ac");
                    
                    String rootPath = "";
                    for (int j=0; j<multipleItems.size(); j++){
                        String monoItem = (String)multipleItems.get(j);
                        
                        StringBuilder tempMultiplexed = null;
                        if (j<pathsToCheck.size()){
                            tempMultiplexed = new StringBuilder(pathsToCheck.get(j));

                            tempMultiplexed.append('/');
                            rootPath = tempMultiplexed.toString();
                        } else {
                            // We take the current value and we append the next element if any.
                            // We use the rootPath to be prepended when we create the multiplexed path branches
                            tempMultiplexed = new StringBuilder(rootPath);
                        }
                        // If we have empty, substitute by *
                        tempMultiplexed.append(monoItem.length()==0 ? "*" : monoItem);

                        if (j<pathsToCheck.size()){
                            pathsToCheck.set(j, tempMultiplexed.toString());
                        } else {
                            pathsToCheck.add(tempMultiplexed.toString());
                        }
                    }
                } else {
                    StringBuilder tempPath = null;
                    // For plain elements the "*" substitution applies only to the first branch; an
                    // empty element appended to existing branches stays empty.
                    if (pathsToCheck.isEmpty()){
                        // If we have empty, substitute by *
                        tempPath = new StringBuilder(pathElement.length()==0 ? "*" : pathElement);
                        pathsToCheck.add(tempPath.toString());
                    } else {
                        // we go thru each multiplexed path and we append current value
                        for (int j=0; j<pathsToCheck.size(); j++){
                            tempPath = new StringBuilder(pathsToCheck.get(j));
                            tempPath.append('/');
                            tempPath.append(pathElement);
                            pathsToCheck.set(j, tempPath.toString());
                        }
                    }
                }
            }            
        }
        
        return pathsToCheck;
    }
    
    /**
     * Every branch must exist; the first missing one stops the loop, and an empty list gives
     * false.
     */
    private static boolean checksMultiplePathExist(List<String> paths, List<String> pathsToCheck, boolean isFiltering){
        
        boolean foundPath = false;
        
        for (int i=0; i<pathsToCheck.size(); i++){
        
            foundPath = checksPathExist(paths, pathsToCheck.get(i), isFiltering);
            
            // We found currently a non existent path, we stop and we notify failure.
            if (foundPath==false){
                break;
            }
        }
        
        return foundPath;
    }
    
    /**
     * Looks for a taxonomy path whose leading elements match pathToCheck; taxonomy paths with
     * fewer elements are ignored, so this is a prefix test. When filtering, "*" matches any
     * element; when deducing, "*" is skipped and at least one literal element must match, so a
     * path made only of "*" is never found.
     */
    private static boolean checksPathExist(List<String> paths, String pathToCheck, boolean isFiltering){

        if (isFiltering){
            LOG.debug("Looking for the filtered path: {}", pathToCheck);
        } else {
            LOG.debug("Looking for the deducted path: {}", pathToCheck);
        }

        boolean foundPath = false;
        
        String[] pathElements = pathToCheck.split("/");
        
        for (int i = 0; i < paths.size(); i++){
            String pathTaxo = paths.get(i);
            
            String[] pathTaxoElements = pathTaxo.split("/");
            
            // We have to scan each tree path as long as we don't match all partial path
            // or that we scanned them all!
            // ex: if path to checked=/Root/TradeAction/*,*
            // we have to match /Root/TradeAction/M1_BeforeSave,/TopLeftLevel1FrenchFrenchHome,/CatSoumisProd
            
            // ex: if path to checked=/Root/Customer/Customer Type/Texts/Needs Action/Action
            // we have to match /Root/Customer/Customer Type/Texts/Needs Action/Action
            
            if (pathTaxoElements.length >= pathElements.length){
    
                // found is reset for each taxonomy path, so one mismatch only rejects that path
                // and scanning goes on.
                boolean found = false;
                //check if all elements of the path to check exist in the taxo path
                for (int j = 0; j < pathElements.length; j++){
                    String item = pathTaxoElements[j];
                    String itemPathToCheck = pathElements[j];
                    if (isFiltering){
                        if ("*".equals(itemPathToCheck) || item.equals(itemPathToCheck)){
                            found = true;
                        } else {
                            found = false;
                            // We break at first bad result
                            break;
                        }
                    } else {
                        if ("*".equals(itemPathToCheck)){
                            // We do not check on this element
                            continue;
                        }
                        if (item.equals(itemPathToCheck)){
                            found = true;
                        } else {
                            found = false;
                            break;
                        }
                    }
                }
                
                if (found==true){
                    foundPath = true;
                    // We do nothing else, we have found a valid tree path.
                    break;
                }  
            }
        }
        
        return foundPath;
    }
    
    private static String createTaxoPathForFiltering(BusinessRule bRule, Map rules, Object attributes, String path){
        
        String attrNameAfter = bRule.getTaxonomyAfter(); 
        if (attrNameAfter != null){
            BusinessRule bRuleAfter = (BusinessRule)rules.get(attrNameAfter);
            
            String inputValue = null;
            if (attributes instanceof Map){
                inputValue = (String)((Map)attributes).get(attrNameAfter);
            } else {
                inputValue = bRuleAfter.getValue();
            }
            // Use next taxonomy rules to define possible intermediate path
            if (bRuleAfter.getTaxoLevel()>bRule.getTaxoLevel()+1){
                
                for (int i = bRuleAfter.getTaxoLevel() - bRule.getTaxoLevel() - 1;
                     i!=0 && i>=0; i--){
                    path = path + "/*" ;
                }
            }
            
            if (bRuleAfter.getTaxoLevel()<bRule.getTaxoLevel()){
                // here we have to use dedution method and not filtering
                LOG.debug("Filtering can not be done on higher level, should use Deduction");
                
                // We apply a workaround for removing filter on taxo to avoid improper incomplete filter
                inputValue = null;
            }
            
            if (inputValue != null && inputValue.length() != 0){
                
                path = path + "/" 
                    + createTaxoPathForFiltering(bRuleAfter, rules,
                                                 attributes, inputValue);                
            } else {
                path = path + "/*" ;
            }
        }
        
        return path;
    }

    
    private static String createTaxoPathFromDeduction(BusinessRule bRule, Map rules, Object attributes, String path){
        
        String attrNameBefore = bRule.getTaxonomyBefore(); 
        if (attrNameBefore != null){

            BusinessRule bRuleBefore = (BusinessRule)rules.get(attrNameBefore);
            
            String inputValue = null;
            if (attributes instanceof Map){
                inputValue = (String)((Map)attributes).get(attrNameBefore);
            } else {
                inputValue = bRuleBefore.getValue();
            }
            
            // Use previous taxonomy rules to define possible intermediate path
            if (bRuleBefore.getTaxoLevel()<bRule.getTaxoLevel()-1){
                
                for (int i=bRuleBefore.getTaxoLevel()-(bRule.getTaxoLevel()-1); i!=0 && i<=0; i++ ){
                    path = "*/" + path;
                }
            }
            
            if (bRuleBefore.getTaxoLevel()>bRule.getTaxoLevel()){
                // here we have to use filtering method and not deduction
                LOG.debug("Deduction can not be done on lower level, should use Filtering");
                
                // We apply a workaround for removing filter on taxo to avoid improper incomplete filter
                inputValue = null;
            }
            
            if (inputValue != null && inputValue.length() != 0){
                
                path = createTaxoPathFromDeduction(bRuleBefore, rules, attributes,
                                                   inputValue) + "/" + path;                
            } else {
                path = "*/" + path;
            }
        } else {
            // if no value, we do what we can to have a full path
            // We will use the level of rule and add "*"
            if (bRule.getTaxoLevel()>0){
                
                for (int i=bRule.getTaxoLevel(); i>0; i-- ){
                    path = "*/" + path;
                }                        
            }
        }
        
        return path;
    }
    
    /**
     * Combines two condition results: "&&" and "&" are AND, "||" and "|" are OR, and the two forms
     * agree here because both operands are already evaluated; any other operand string gives
     * false.
     */
    private static boolean checkOperand(String operand, boolean tempValue, boolean value){
        
        if (operand.equals("&&")){
            
            return (tempValue && value);
        }
        
        if (operand.equals("&")){
            
            return (tempValue & value);
        }
        
        if (operand.equals("||")){
            
            return (tempValue || value);
        }
        
        if (operand.equals("|")){
            
            // This operand means that we do or keep true = FORCE
            return (tempValue | value);
        }
        
        return false;
    }
    
    /**
     * The six text operators compare the raw strings; the six numeric ones parse both sides as
     * double, e.g. "isGreaterThan" with "10" and "9.5" is true and "is" with "10" and "10.0" is
     * true. A value that doesn't parse is logged and, like an unknown operator, gives false.
     */
    private static boolean checkOperator(String operator, String value, String conditionValue){
        
        try {
        
            if (operator.equals("beginWith")){
    
                return value.startsWith(conditionValue);
            }
            if (operator.equals("contains")){
    
                return (value.indexOf(conditionValue)!=-1);
            }
            if (operator.equals("endWith")){
    
                return (value.endsWith(conditionValue));
            }
            if (operator.equals("equals")){
    
                return value.equals(conditionValue);
            }
            if (operator.equals("notContains") ) {
                
                return (value.indexOf(conditionValue)==-1);
            }
            if (operator.equals("notEquals")){
    
                return !(value.equals(conditionValue));
            }
    
            if (operator.equals("is")){
    
                double dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue == dcondValue;
                // operands are IS, IS GREATER OR EQUALS THAN, IS GREATER THAN, IS LESS OR EQUALS THAN, IS NOT, IS LESS THAN
            }
            if (operator.equals("isGreaterOrEqualsThan")){
    
                double dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue >= dcondValue;
            }
            if (operator.equals("isGreaterThan")){
    
                double dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue > dcondValue;
            }
            if (operator.equals("isLessOrEqualsThan")){
    
                double  dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue <= dcondValue;
            }
            if (operator.equals("isLessThan")){
    
                double dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue < dcondValue;
            }
            if (operator.equals("isNot")){
    
                double dValue = Double.parseDouble(value);
                double dcondValue = Double.parseDouble(conditionValue);
                
                return dValue != dcondValue;
            }
        }
        catch(NumberFormatException nfe){
            LOG.warn(nfe.getMessage());
        }
        
        return false;
    }
    
    /**
     * Stores the enabled condition's result on the rule before returning it; without a condition
     * the rule's current flag is returned unchanged.
     */
    private static boolean checkConditionEnabled(Object attributes, BusinessRule bRule)
    throws DfException {


        if (bRule.getConditionEnabled()!=null){
            // Equivalent to Activated Button!
            boolean isEnable = checkCondition(attributes, bRule.getConditionEnabled());
            bRule.setEnabled(isEnable);
        }

        return bRule.isEnabled();
    }
    
    /**
     * Same as checkConditionEnabled, for the visible flag.
     */
    private static boolean checkConditionVisible(Object attributes, BusinessRule bRule)
    throws DfException {

        if (bRule.getConditionVisible()!=null){

            // Equivalent to Activated Button!
            boolean isVisible = checkCondition(attributes, bRule.getConditionVisible());
            bRule.setVisible(isVisible);
        } 

        return bRule.isVisible();
    }

    /**
     * Evaluates conditions left to right; the operand stored on a condition joins it to the next
     * one, and each new result is combined with the running result through the previous
     * condition's operand. A true combined result followed by "||" or "|" returns true at once.
     */
    private static boolean checkCondition(Object attributes, List conditions)
    throws DfException {

        Boolean tempResult = null;
        
        if (attributes instanceof Map == true){
            
            Map attributesMap = (Map) attributes;
            String tempOperand = null;
            for (int i = 0; i < conditions.size(); i++) {

                ConditionBean condition = (ConditionBean) conditions.get(i);

                String attrName = condition.getAttrName();
                String operand = condition.getOperand();

                Boolean temp = null;

                // A condition on an attribute that was not submitted makes the whole check false,
                // whatever the operands.
                if (attributesMap.containsKey(attrName) == false){
                    return false;
                }

                String value = (String)attributesMap.get(attrName);
                
                temp = checkOperator(condition.getOperator(), value, condition.getValue());
                
                // Returns when neither this condition nor the previous one has an operand, so this
                // single result decides and any earlier ones are dropped.
                if (operand == null && tempOperand == null){
                    return temp;
                }
                
                // With no previous operand the current result simply replaces the running one.
                // Example: [a equals "x" with "&&", b equals "y"] and a="x", b="z" give true
                // first, then checkOperand("&&", false, true) is false, which is returned.
                if ((tempOperand != null) && (tempResult!=null)){

                    temp = checkOperand(tempOperand, temp, tempResult);

                    // always returns true if || or | are found, otherwise keep tempResult
                    if ((operand != null) && ((operand.equals("||")) 
                                              || (operand.equals("|")) ) 
                                              && temp == true){
                        return true;
                    }
                }
                tempOperand = operand;
                tempResult = temp;
            }            
            
        } else if (attributes instanceof IDfPersistentObject == true){            
            
            IDfPersistentObject persObject = (IDfPersistentObject) attributes; 
            String tempOperand = null;
            for (int i = 0; i < conditions.size(); i++) {

                ConditionBean condition = (ConditionBean) conditions.get(i);

                String attrName = condition.getAttrName();
                String operand = condition.getOperand();

                Boolean temp = null;

                // r_object_id and attributes the object lacks make the whole check false.
                if ("r_object_id".equals(attrName) || persObject.hasAttr(attrName)==false){
                    return false;
                }
                
                IDfValue oValue = persObject.getValue(attrName);
                int type  = oValue.getDataType();

                String value = null;
                // boolean data type
                if (type==0){
                    // Booleans become "true" or "false", so conditions compare them as text.
                    value = Boolean.toString(oValue.asBoolean());                    
                } else {
                    value = oValue.asString();
                }
                
                temp = checkOperator(condition.getOperator(), value, condition.getValue());
                
                if (operand == null && tempOperand == null){
                    return temp;
                }
                
                if ((tempOperand != null) && (tempResult!=null)){

                    temp = checkOperand(tempOperand, temp, tempResult);

                    // always returns true if || or | are found, otherwise keep tempResult
                    if ((operand != null) && ((operand.equals("||")) 
                                              || (operand.equals("|")) ) 
                                              && temp == true){
                        return true;
                    }
                }
                tempOperand = operand;
                tempResult = temp;
            }                
        }
        
        // Gives the last combined result; an empty condition list, or a context that is neither
        // Map nor IDfPersistentObject, yields false.
        if (tempResult != null){
            return tempResult;
        }

        return false;
    }

    /**
     * Null or empty is invalid; a multi-valued string is invalid as soon as one piece returned by
     * StringUtil.split is empty.
     */
    private static boolean checkInvalidRequired(String strValue){
        
        boolean isInvalid = false;
        
        if (strValue != null && strValue.indexOf("\u00ac")!= -1){
            
            List values = StringUtil.split(strValue, "\u00ac");
            
           for (int i = 0; i < values.size(); i++) {
               String value = (String) values.get(i);
               
               isInvalid = value.length()==0;
               if (isInvalid==true){
                   return isInvalid;
               }
           }
        } else {
            isInvalid = strValue == null || strValue.length() == 0;
        }
        
        return isInvalid;
    }
    
    private static boolean checkInvalidReadOnly(String strValue, String reference){
        
        boolean isInvalid = false;
        
        if (strValue != null && reference != null){
            if (strValue.indexOf("\u00ac")!= -1 &&
                 reference.indexOf("\u00ac")!= -1){
                
                List<String> values = StringUtil.split(strValue, "\u00ac");
                Collections.sort(values);
                List<String> valuesRef = StringUtil.split(reference, "\u00ac");
                Collections.sort(valuesRef);
                isInvalid = (valuesRef.containsAll(values)==false);
               
            } else {
                isInvalid = !strValue.equals(reference);
            }
        }
        
        return isInvalid;
    }    
    
    private static boolean checkInvalidMaxLength(String strValue, int maxLength){
        
        boolean isInvalid = false;
        if (strValue == null){
            return isInvalid;
        }
        
        if (strValue.indexOf("\u00ac")!= -1){

            List values = StringUtil.split(strValue, "\u00ac");
            
            for (int i = 0; i < values.size(); i++) {
                String value = (String) values.get(i);
               
               isInvalid = value.length() > maxLength;
               if (isInvalid==true){
                   return isInvalid;
               }
           }
        } else {        
           isInvalid =(strValue.length() > maxLength);
        }
        
        return isInvalid;        
    }

    /**
     * A null value or locale passes. A space selects a date-time format, otherwise a date-only
     * format, English when the locale's language is English and French for every other language;
     * only a ParseException marks the value invalid, and DateFormat.parse(String) accepts text
     * whose beginning parses.
     */
    private static boolean checkInvalidDateFormat(String strTime, Locale locale) {

        boolean isInvalid = false;

        if (strTime == null || locale == null) {
            return isInvalid;
        }

        DateFormat dateFormat;

        if (strTime.indexOf(' ') != -1) {
            if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
                dateFormat = DfUtilEx.DATETIME_FORMAT_ENGLISH;
            else
                dateFormat = DfUtilEx.DATETIME_FORMAT_FRENCH;
        } else {
            if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
                dateFormat = DfUtilEx.DATE_FORMAT_ENGLISH;
            else
                dateFormat = DfUtilEx.DATE_FORMAT_FRENCH;
        }

        try {
            dateFormat.parse(strTime);
        } catch (ParseException pe) {
            isInvalid = true;
        }

        return isInvalid;
    }
    
    private static boolean checkRowConsistency(String strValue, Collection attrNames, Object attributes)
    throws DfException{
        
        boolean isValid = true;

        if (attrNames == null){
            return isValid;
        }
        
        int sizeRef = 0;
        
        if (strValue != null){
            if (strValue.indexOf("\u00ac")!= -1){
                List values = StringUtil.split(strValue, "\u00ac");
                for (int i = 0; i < values.size(); i++) {
                   String value = (String)values.get(i);
                   if (value.length()>0){
                       sizeRef++;
                   }
               }
            } else {
                if (strValue.length()>0){
                    sizeRef = 1;
                }
            }
        }

        if(attributes instanceof Map == true) {

            Map attributesMap = (Map) attributes;
            Iterator iterator = attrNames.iterator();
            while (iterator.hasNext()) {
                String depAttrName = (String) iterator.next();

                Object object = attributesMap.get(depAttrName);
                
                // A dependency absent from the map is not compared.
                if (object != null){
                    int sizeObj = 0;
                    if (object instanceof Collection){
                        // A Collection value must have exactly sizeRef elements, empty ones
                        // included.
                        isValid = ((Collection)object).size() == sizeRef;
                    } else if (object instanceof String){
                        String value = (String)object; 
                        if (value.indexOf("\u00ac")!= -1){
                            List values = StringUtil.split(value, "\u00ac");
                            for (int i = 0; i < values.size(); i++) {
                               String valueObj = (String)values.get(i);
                               if (valueObj.length()>0){
                                   sizeObj++;
                               }
                            }
                            // For a string value the test is sizeRef >= sizeObj, so this cell may
                            // hold more filled pieces than the other column but not fewer.
                            isValid = (sizeRef >= sizeObj);
                        } else {
                            if (value.length()>0){
                                sizeObj = 1;
                            }
                            isValid = (sizeRef >= sizeObj);
                        } 
                    }
                }
                
               if (isValid == false){
                   return isValid;
               }
            }

        } else if (attributes instanceof IDfPersistentObject == true){

            IDfPersistentObject persObject = (IDfPersistentObject) attributes; 

            Iterator iterator = attrNames.iterator();

            while (iterator.hasNext()) {

                String depAttrName = (String) iterator.next();

                // r_object_id and attributes missing from the object are skipped rather than
                // failed.
                if ("r_object_id".equals(depAttrName)
                        || persObject.hasAttr(depAttrName) == false) {
                    continue;
                }

                int type = persObject.getAttrDataType(depAttrName); 

                String value = null;

                // boolean data type
                if (type==0){

                    // Repeating booleans are joined with the same separator getAllRepeatingStrings
                    // uses for other types, so object values are counted exactly like map values.
                    if (DfTypeUtil.isAttrRepeating(persObject, depAttrName)){
                        
                        int count = persObject.getValueCount(depAttrName);
                        
                        StringBuilder sb = new StringBuilder();
                        
                        for (int i=0; i<count; i++){
                            
                            sb.append(Boolean.toString(persObject.getRepeatingBoolean(depAttrName, i)));
                            if (i<count-1){
                                sb.append("\u00ac");
                            }
                        }
                        
                        value = sb.toString();
                        
                    } else {
                        
                        value = Boolean.toString(persObject.getBoolean(depAttrName));
                    }                    
                } else {

                    if (DfTypeUtil.isAttrRepeating(persObject, depAttrName)){

                        value = persObject.getAllRepeatingStrings(depAttrName,
                                                                  "\u00ac");
                        
                    } else {
                        
                        value = persObject.getString(depAttrName);
                    }                  
                }

                int sizeObj = 0;
                if (value.indexOf("\u00ac")!= -1){
                    List values = StringUtil.split(value, "\u00ac");
                    for (int i = 0; i < values.size(); i++) {
                       String valueObj = (String)values.get(i);
                       if (valueObj.length()>0){
                           sizeObj++;
                       }
                    }
                    isValid = (sizeRef >= sizeObj);
                } else {
                    if (value.length()>0){
                        sizeObj = 1;
                    }
                    isValid = (sizeRef >= sizeObj);
                }

                if (isValid == false){
                    return isValid;
                }
            }            
        }

        return isValid;
    }
    
    /**
     * Every non-empty name must be present: as a key of the map, whatever its value, or as an
     * attribute of the object, where r_object_id is always accepted. Null attrNames passes and
     * empty names are skipped.
     */
    private static boolean checkEachAttrExist(Collection attrNames, Object attributes)
    throws DfException{
        
        boolean isValid = true;

        if (attrNames == null){
            return isValid;
        }

        if(attributes instanceof Map == true) {

            Map attributesMap = (Map) attributes;
            
            Iterator iterator = attrNames.iterator();
            while (iterator.hasNext()) {
                String attrName = (String) iterator.next();
                
                if (attrName.length()>0){
                    isValid = attributesMap.containsKey(attrName);
                }
               
                if (isValid == false){
                   // as soon as a dependency value does not exist => return isValid == false
                   return isValid; 
                }
            }

        } else if (attributes instanceof IDfPersistentObject == true){

            IDfPersistentObject persObject = (IDfPersistentObject) attributes; 

            Iterator iterator = attrNames.iterator();

            while (iterator.hasNext()) {

                String attrName = (String) iterator.next();
                
                if (attrName.length()>0){

                    isValid = "r_object_id".equals(attrName) 
                                || persObject.hasAttr(attrName);
                }

                if (isValid == false){
                    // as soon as a dependency value does not exist => return isValid == false
                    return isValid; 
                }
            }
        }

        return isValid;        
    }
    
    /**
     * Checks only the index-th piece of a grid value; a null value or an index past the last piece
     * gives false, unlike checkEachValueExist, which passes empty values.
     */
    private static boolean checkCellValueExist(String strValue, Collection<Object> valuesRef, int index) {

        if (strValue != null){
            List values = StringUtil.split(strValue, "\u00ac");
            
            if (index>=0 && index<values.size()){
                String value = (String)values.get(index);
                return checkEachValueExist(value, valuesRef);
            }
        }
        
        // We have a repeating cell with not enough value to be ok!
        return false;
    }
    
    /**
     * Empty or null values pass; a null reference collection rejects any other value. Each
     * non-empty piece must be contained in valuesRef; when valuesRef is a non-empty Set whose
     * first element is a D2DictionaryInfoValue, the piece is wrapped in one first, so the lookup
     * relies on that class's equality.
     */
    private static boolean checkEachValueExist(String strValue, Collection<Object> valuesRef) {


        boolean isValid = true;
        
        if (strValue == null || strValue.length() == 0){
            // Always valid for IN = empty or null value
            return isValid;
        }

        // we need to control valuesRef for some types
        if (valuesRef == null){
            // Always invalid if no list of values provided
            return !isValid;
        }
        
        if (strValue.indexOf("\u00ac")!= -1){
            List values = StringUtil.split(strValue, "\u00ac");
            for (int i = 0; i < values.size(); i++) {
               String value = (String)values.get(i);
               if (value.length()!=0){
                   if (valuesRef instanceof Set && !valuesRef.isEmpty() &&
                           valuesRef.iterator().next() instanceof D2DictionaryInfoValue){
                       D2DictionaryInfoValue dicoValue = new D2DictionaryInfoValue(value);
                       isValid = valuesRef.contains(dicoValue);
                   } else {
                       isValid = valuesRef.contains(value);
                   }
                   if (isValid==false){
                       // as soon as a value does not exist => return isValid == false
                       return isValid;
                   }
               }
           }
        } else {
            if (valuesRef instanceof Set && !valuesRef.isEmpty() &&
                    valuesRef.iterator().next() instanceof D2DictionaryInfoValue){
                D2DictionaryInfoValue dicoValue = new D2DictionaryInfoValue(strValue);
                isValid = valuesRef.contains(dicoValue);
            } else {
                isValid = valuesRef.contains(strValue);
            }
        }
        
        return isValid;        
    }

	/**
	 * Returns the XML of the given property config or, when none is given, D2PropertyConfig's
	 * dialog configuration for the type; without a config, a type whose supertype list contains
	 * dm_user gets null. The supertype list is fetched on every call, even when a config is given.
	 */
	public static XmlNode getXmlContentPropertyPage(IDfSession session, ID2PropertyConfig propertyConfig, String typeName)
			throws DfException, SAXException {

		XmlNode xmlPropertyConfig = null;

		List superTypeNames = DfTypeUtil.getListSuperType(session, typeName);
		if (propertyConfig == null && superTypeNames.contains("dm_user")) {
			return xmlPropertyConfig;
		}

		if (propertyConfig == null) {
			xmlPropertyConfig = D2PropertyConfig.getDctmConfigDialog(session,
					typeName);
		} else {
			xmlPropertyConfig = propertyConfig.getXmlContent();
		}

		LOG.debug("XML from Property Page: {}", xmlPropertyConfig);
		return xmlPropertyConfig;
	}
        
	/**
	 * Runs the DQL and returns the name of each accepted row; a null or empty query gives null,
	 * which makes checkEachValueExist reject every non-empty value. Rows whose is_enabled column
	 * is false are kept only when their name is among selectedValues.
	 */
	private static List<Object> getDqlValues(IDfSession session, String dql, Object attributes, 
								List<String> selectedValues, boolean isEditable, boolean isAsynchronous,
								String nameTemplate, String labelTemplate) throws DfException {

		if(dql == null || dql.length() == 0) 
			return null;

		List<Object> result = new ArrayList<Object>();

		List<String> tmpSelectedValues = null;
		if (selectedValues!=null){
	        // We make a copy of the List !! Because we will change its content !!
	        tmpSelectedValues = new ArrayList<String>(selectedValues);
		}
        
        String tmpDql = dql;

        LOG.debug("Query execution is {}synchronous", isAsynchronous?"a":"");
        
        // Asynchronous queries are narrowed to the selected values through a "filter" value
        // substituted by replaceDollarValue; with nothing selected an empty list is returned, so
        // any non-empty value of a non-editable rule is undefined.
        if (isAsynchronous){
            // We support a performance enhancement by searching only the selected values if we are in Asynchronous mode and not synchronous one
            
            if (tmpSelectedValues!=null && tmpSelectedValues.size()>0){
                
                StringBuilder bufferFilter = new StringBuilder();
                List<StringBuilder> lSelectedValue = new ArrayList<StringBuilder>();
                int j =0;
                // Quoted, escaped values are grouped into chunks of 480, since j/240 first exceeds
                // 1 at j = 480; 1000 values give chunks of 480, 480 and 40.
                for (int i=0; i < tmpSelectedValues.size(); i++){
                    
                    j++;
                    
                    if (bufferFilter.length()!=0){
                        bufferFilter.append(',');
                    }
                    
                    String value = tmpSelectedValues.get(i);
                    bufferFilter.append('\'');
                    bufferFilter.append(StringUtil.escapeQuote(value));
                    bufferFilter.append('\'');
                    
                    if (j/240 > 1){
                        // We save the filter counter for the next loop
                        lSelectedValue.add(bufferFilter);
                        bufferFilter = new StringBuilder();
                        j = 0;
                    }
                }
                // The last partial chunk is kept; a count that is an exact multiple of 480 leaves
                // j at 0 and adds no empty chunk.
                if (j!=0){
                    // We save the filter counter for the next loop
                    lSelectedValue.add(bufferFilter);
                }
                
                String filter="";
                
                for (int i=0; i < lSelectedValue.size(); i++){

                    bufferFilter = lSelectedValue.get(i);
                    
                    // We modify the IN() statement of the query
    
                    // Extract VOB Attr from VOB Query
                    Matcher matcherAttrDqlName = PropertyParser.REGEX_ATTR_DQL_NAME.matcher(dql);
    
                    // There is only one group in this regular expression
                    if (matcherAttrDqlName.matches()) {
    
                        // Each chunk becomes "<attr> in ('a','b')", using the first group that
                        // PropertyParser.REGEX_ATTR_DQL_NAME captures from the query, with chunks
                        // joined by " or "; if the query doesn't match, the filter stays empty.
                        filter = filter + 
                            matcherAttrDqlName.group(1) + " in ("+ bufferFilter.toString() + ')';
                        
                        if (lSelectedValue.size()>1 && i<lSelectedValue.size()-1){
                            filter = filter + " or ";
                        }
                    }
                }

                Map<String, String> tmpAttributes = new HashMap<String, String>();
                tmpAttributes.put("filter", filter);
                tmpDql = DfUtilEx.replaceDollarValue(dql, tmpAttributes, false);
            } else {
                // Nothing selected, nothing to search for
                return result;
            }
        }
        
        
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
            if (labelTemplate != null) {
                if (D2Dictionary.isLocale(labelTemplate))
                    labelTemplate = "label_"+labelTemplate;
                else if (labelTemplate.equals("auto"))
                    labelTemplate = "label_"+DfSessionUtil.getLocale(session);
            }
		    
		    // The caller's dependency values are substituted next, into the already filtered
		    // query.
		    if (attributes != null)
		        tmpDql = DfUtilEx.replaceDollarValue(tmpDql, attributes, true);
		        
		    LOG.debug("DQL Query with replaced value : {}", tmpDql);
		    
			query.setDQL(tmpDql);
			
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			 
			while (col.next()) {
			    // A result without an is_enabled column counts every row as enabled.
			    boolean isEnabled = col.hasAttr("is_enabled") ?
                        col.getBoolean("is_enabled") : 
                            true;

                String name = null;
                
                // The name is what submitted values are compared with: the name template filled
                // from the row, else a "name" column, else the first column, with null turned into
                // an empty string.
                if (nameTemplate != null){
                    name = DfUtilEx.replaceDollarValue(nameTemplate, col, true);
                } else {
                    if (col.hasAttr("name")) {
                        name = col.getString("name");
                    } else {
                        name = col.getString(col.getAttr(0).getName());
                    }
                }
                
                if (name == null) name = "";
                
                String label = null;
                if (labelTemplate != null) {
                    if (col.hasAttr(labelTemplate))
                        label = col.getString(labelTemplate);
                    else if (labelTemplate.indexOf("$value(")!=-1){
                        label = DfUtilEx.replaceDollarValue(labelTemplate, col, true);
                    }
                } else {
                    if (col.hasAttr("label")) {
                        label = col.getString("label");
                    } else {
                        label = col.getString(col.getAttr(col.getAttrCount() > 1 ? 1 : 0).getName());
                    }
                }
                
                if (label==null || label.length()==0){
                    label = name;
                }
                
                int selectedPos = tmpSelectedValues == null ? -1 : tmpSelectedValues.indexOf(name);
                boolean isSelected = selectedPos != -1;
                
                // Disabled rows are kept only when selected, so a current value whose entry has
                // been disabled still validates.
                if (isEnabled || (!isEnabled && isSelected)){
                    XmlOptionEx xmlOption = new XmlOptionEx(name, label, isSelected);
                    if (isSelected){
                        xmlOption.setPosition(selectedPos);
                        
                        if (isEnabled==false){
                            xmlOption.setDeprecated();
                        }
                    }
                    result.add(name);
                }

                // In case of multiple entries for the same value, we do add all of them
                // If we remove it with a tmpSelectedValues.removeAll(name)
                // it would remove all previous all next occurrences of the same value
                if (isSelected && tmpSelectedValues != null){
                    // Every occurrence of the name in the copy is set to null, so later rows with
                    // the same name count as unselected and are kept only when enabled.
                    do {
                        // We neutralize it.
                        tmpSelectedValues.set(selectedPos, null);
                        
                        selectedPos = tmpSelectedValues.indexOf(name);
                        
                    } while( selectedPos != -1);
                } 
            }
			
			if (result.isEmpty()){
				 // Only useful when you want to trace the query result
			    LOG.debug("DQL Query has no result");
			} else {
			    LOG.debug("DQL Query result : {}", result);
			}
        } catch (DfException e) {
         	 // The error is logged and not rethrown, so the names read before it are returned; the
         	 // finally block closes the collection in every case.
         	 LOG.error("{}", e);
		} finally {
			if (col != null)
				col.close();
		} 

		return result;
	}
}
