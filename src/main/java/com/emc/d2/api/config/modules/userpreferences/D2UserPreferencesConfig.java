/*
 * Wraps the d2_user_preferences_config repository object and keeps two companion objects in step
 * with it: a D2cPreferences object and an x3_preferences object, each named with "@" in front of
 * this config's object name. destroy, getXmlExport, importXml and importXmlConfig each build that
 * companion name, then delete, export, or create and fill the companions together with the config
 * itself. Static helpers find the config chosen for a login user and fetch companions by name; the
 * companion lookups return null when the object is not found. The repeating attribute
 * subscription_defaults is read and replaced as a whole list.
 */
package com.emc.d2.api.config.modules.userpreferences;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The Class D2UserPreferencesConfig provides the representation of the object type d2_user_preferences_config of DA.
 */
public final class D2UserPreferencesConfig extends D2ModuleConfig implements ID2UserPreferencesConfig {
	private static final Logger LOG = C6Logger.getAPILogger(D2UserPreferencesConfig.class.getName());


    /**
     * Gets the instance by name.
     *
     * @param session       the IDfSession
     * @param objectName    the object name
     * @return D2UserPreferencesConfig instance
     * @throws DfException
     * <ul>
     * <li>if an unexpected error happend
     * </ul>
     */
    public static ID2UserPreferencesConfig getInstanceByName(IDfSession session, final String objectName) throws DfException {
        // Looks up by type d2_user_preferences_config and name; unlike getD2cPreference and
        // getX3Preference, no not-found exception is caught here, so a missing object is not
        // turned into null.
        return (ID2UserPreferencesConfig) DfSessionUtil.getObjectByName(session, D2_USER_PREFERENCES_CONFIG, objectName);
    }

    /**
     * New object.
     * 
     * @param session
     *            DfSession
     * @param objectName
     *            object name
     * @return
     * @throws DfException
     */
    public static ID2UserPreferencesConfig newObject(IDfSession session, final String objectName) throws DfException {
        return (ID2UserPreferencesConfig) D2ModuleConfig.newObject(session, D2_USER_PREFERENCES_CONFIG, objectName);
    }

    /**
     * Destroy this object.
     * 
     */
    @Override
    public void destroy()
    throws DfException {
        IDfSession session = this.getSession();
        // The session and the companion name are both taken before super.destroy(), so neither is
        // read from an already destroyed object; a config named "Default" gives the companion name
        // "@Default".
        final String objectName = CONFIGNAME_PREFIX + this.getObjectName();
        super.destroy();
        
        // Each companion is removed in its own try block, so a failure on one is only logged and
        // stops neither the other removal nor the config deletion, which has already run.
        try {
            ID2cPreferences d2cpreference = D2cPreferences.getInstanceByName(session, objectName);
            IDfPersistentObject d2cObject = (IDfPersistentObject)d2cpreference;
            if (d2cObject != null)
                d2cObject.destroy();
        } catch (Exception e) {
            LOG.error("error destroying associated D2cPreferences " + objectName, e);
        }

        try {
            IDfPersistentObject x3Object = DfSessionUtil.getObjectByName(session, X3_PREFERENCES, objectName);
            x3Object.destroy();
        } catch (Exception e) {
            LOG.error("error getting/destroying associated X3Preferences " + objectName, e);
        }
     }    

    public List<String> getSubscriptionDefaults() throws DfException {
	    List<String> result = new ArrayList<String>();
	    
	    // The count is read again on each pass; an attribute with no values yields an empty list,
	    // never null.
	    for (int i = 0; i < getValueCount(SUBSCRIPTION_DEFAULTS); i++) {
	    	String subscription = getRepeatingString(SUBSCRIPTION_DEFAULTS, i);
	        result.add(subscription);
	    }
	    
	    return result;
    }

    public void setSubscriptionDefaults(List<String> defaults) throws DfException {
        // All values are cleared first so a shorter list leaves no old entries behind: old
        // ["a","b","c"] with new ["x"] ends as ["x"]. A null list leaves the attribute empty.
        removeAll(SUBSCRIPTION_DEFAULTS);

        if (defaults != null) {
            for (int i = 0; i < defaults.size(); i++)
                setRepeatingString(SUBSCRIPTION_DEFAULTS, i, defaults.get(i));
        }
    }

    /**
     * Get the D2cPreference object for the default preference config for the current user
     * 
     * @return The D2cPreference for the D2UserPreferencesConfig
     * @throws DfException
     */
    public static ID2cPreferences getDefaultD2cPreference(IDfSession session) throws DfException {
        LOG.debug("getDefaultD2cPreference()");
        ID2cPreferences result = null;

        // The config is resolved for the session's login user; the result is null when no config
        // matches that user or when the matching config has no D2cPreferences companion.
        ID2UserPreferencesConfig preferenceConfig = getDefaultConfig(session, session.getLoginUserName());
        if (preferenceConfig != null) {
            result = getD2cPreference(session, CONFIGNAME_PREFIX + preferenceConfig.getObjectName());
        }

        return result;
    }

    /**
     * Get the config object for the given login name
     * 
     * @param session
     * @param loginUserName
     * @return
     * @throws DfException
     */
    public static ID2UserPreferencesConfig getDefaultConfig(IDfSession session, final String loginUserName) throws DfException {
        ID2UserPreferencesConfig result = null;

        String configName = getDefaultConfigName(session, loginUserName);
        // A null name returns null without any lookup; a found name goes to getInstanceByName,
        // which does not map not-found to null.
        if (configName != null)
            result = getInstanceByName(session, configName);

        return result;
    }
    
    public static String getDefaultConfigName(IDfSession session, final String loginUserName) throws DfException {
    	
    	String configName = findValidConfigName(session, null, D2_USER_PREFERENCES_CONFIG, loginUserName, null);
    	
		// A null or empty name becomes null here, so callers such as getDefaultConfig only need to
		// test for null.
		if (!StringUtil.isNullOrEmpty(configName)) {
			LOG.debug("configName=" + configName);
			return configName;
		}

    	return null;
    }

    /**
     * Get a d2cPreferences object for given name
     * 
     * @param session
     * @param objectName
     * @return
     * @throws DfException
     */
    public static ID2cPreferences getD2cPreference(IDfSession session, final String objectName) throws DfException {
        ID2cPreferences result;

        try {
            result = D2cPreferences.getInstanceByName(session, objectName);
            LOG.debug("Found D2cPreferences object_name=" + objectName);
        } catch (C6ObjectNotFoundByNameException e) {
            result = null;
        }
        return result;
    }

    /**
     * Get a x3Preferences object for given name
     * 
     * @param session
     * @param objectName
     * @return
     * @throws DfException
     */
    public static IDfPersistentObject getX3Preference(IDfSession session, final String objectName) throws DfException {
    	IDfPersistentObject result;

        try {
            // Same rule as getD2cPreference, applied to the x3_preferences type: only the
            // not-found case becomes null.
            result = DfSessionUtil.getObjectByName(session, X3_PREFERENCES, objectName);
        } catch (C6ObjectNotFoundByNameException e) {
            result = null;
        }
        return result;
    }
    
    @Override
    public XmlNode getXmlExport()
    throws DfException {
        IDfSession session = this.getSession();
        // The inherited export is built first, and the companions are appended after it as child
        // nodes, D2cPreferences before x3_preferences; a companion that does not exist adds
        // nothing.
        XmlNode result = super.getXmlExport();
        
        final String objectName = CONFIGNAME_PREFIX + this.getObjectName();
        ID2cPreferences d2cpreference = D2UserPreferencesConfig.getD2cPreference(session, objectName);
        if (d2cpreference != null) {
        	XmlNode d2cprefNode = D2Config.getStandardXmlExport((IDfPersistentObject)d2cpreference);
        	result.appendXmlNode(d2cprefNode);
        }
        
        IDfPersistentObject x3preference = D2UserPreferencesConfig.getX3Preference(session, objectName);
        if (x3preference != null) {
        	XmlNode x3prefNode = D2Config.getStandardXmlExport(x3preference);
        	result.appendXmlNode(x3prefNode);
        }
        
        return result;
    }
    
    @Override
    public void importXml(XmlNode xmlImport)
	throws DfException {
    	IDfSession session = this.getSession();
    	
    	// The companion name comes from the object_name in the XML, not from this object, so the
    	// companions follow the name being imported.
    	XmlNode nameNode = xmlImport.getFirstXmlNode("object_name");
    	if (nameNode == null)
    		throw new DfException("xmlImport missing object_name!");
    	
    	final String objectName = CONFIGNAME_PREFIX + nameNode.getAttribute("value");
    	
    	XmlNode d2cPrefNode = xmlImport.getFirstXmlNode("d2c_preferences");
    	// A missing companion is created, filled from the node and saved; the node is then removed
    	// from xmlImport so the inherited import that runs last does not receive companion data.
    	if (d2cPrefNode != null) {
    		ID2cPreferences d2cpreference = D2UserPreferencesConfig.getD2cPreference(session, objectName);
    		
    		if (d2cpreference == null) {
    			d2cpreference = D2cPreferences.createDefaultInstance(session, objectName);
    		}
    		
    		D2Config.importStandardXml((IDfPersistentObject)d2cpreference, d2cPrefNode);
    		d2cpreference.save();
    		
    		xmlImport.removeXmlNode(d2cPrefNode);
    	}
    	
    	XmlNode x3PrefNode = xmlImport.getFirstXmlNode(X3_PREFERENCES);
    	if (x3PrefNode != null) {
    		IDfPersistentObject x3preference = D2UserPreferencesConfig.getX3Preference(session, objectName);
    		
    		if (x3preference == null) {
    			x3preference = D2UserPreferencesConfig.createX3Preferences(session, objectName);
    		}
    		
    		D2Config.importStandardXml(x3preference, x3PrefNode);
    		x3preference.save();
    		
    		xmlImport.removeXmlNode(x3PrefNode);
    	}
    	
    	// This runs only after both companion nodes have been removed from xmlImport.
    	super.importXml(xmlImport);
    }
    
    @Override
    public void importXmlConfig(XmlNode xmlImport)
    throws DfException {
        IDfSession session = this.getSession();
        
        // Expects content/d2_user_preferences_config; if either node is absent the method returns
        // without importing anything. super.importXmlConfig gets the whole xmlImport, whose nested
        // config node has had its companion nodes removed in place.
        XmlNode content = xmlImport.getFirstXmlNode("content");
        if (content != null) {
            XmlNode d2UserPrefConfig = content.getFirstXmlNode(D2_USER_PREFERENCES_CONFIG);
            if (d2UserPrefConfig == null)
                return;
            
            XmlNode nameNode = d2UserPrefConfig.getFirstXmlNode("object_name");
            if (nameNode == null)
                throw new DfException("xmlImport missing object_name!");
            
            final String objectName = CONFIGNAME_PREFIX + nameNode.getAttribute("value");
            
            XmlNode d2cPrefNode = d2UserPrefConfig.getFirstXmlNode("d2c_preferences");
            if (d2cPrefNode != null) {
                ID2cPreferences d2cpreference = D2UserPreferencesConfig.getD2cPreference(session, objectName);
                
                if (d2cpreference == null) {
                    d2cpreference = D2cPreferences.createDefaultInstance(session, objectName);
                }
                
                D2Config.importStandardXml((IDfPersistentObject)d2cpreference, d2cPrefNode);
                d2cpreference.save();
                
                d2UserPrefConfig.removeXmlNode(d2cPrefNode);
            }
            
            XmlNode x3PrefNode = d2UserPrefConfig.getFirstXmlNode(X3_PREFERENCES);
            if (x3PrefNode != null) {
                IDfPersistentObject x3preference = D2UserPreferencesConfig.getX3Preference(session, objectName);
                
                if (x3preference == null) {
                    x3preference = D2UserPreferencesConfig.createX3Preferences(session, objectName);
                }
                
                D2Config.importStandardXml(x3preference, x3PrefNode);
                x3preference.save();
                
                d2UserPrefConfig.removeXmlNode(x3PrefNode);
            }
            
            super.importXmlConfig(xmlImport);
        }
    }

   
    /**
     * Create empty object
     * 
     * @param session
     * @param objectName
     * @return
     * @throws DfException
     */
    public static IDfPersistentObject createX3Preferences(IDfSession session, final String objectName)
    throws DfException {
    	LOG.debug("Creating empty X3Preferences object");
    	// The object is only created in the session and not saved here; importXml and
    	// importXmlConfig fill it from XML and then save it.
    	IDfPersistentObject result = session.newObject(X3_PREFERENCES);
    	    	
        return result;
    }


    @Override
	public void save()
	throws DfException {
		// linkIfNew is given this type name before the inherited save runs.
		this.linkIfNew(D2_USER_PREFERENCES_CONFIG);
		super.save();
	}
}
