package com.emc.d2.api.config;

import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;

import java.util.List;

/**
 * Base for configuration objects stored in the repository, with XML import and export delegated to
 * D2Config.
 */
public class D2PersistentConfig extends D2SysObject implements ID2PersistentConfig
{
    /**
     * Standard xml export.
     * 
     * @throws DfException
     */
    @Override
    public XmlNode getXmlExport() throws DfException
    {
        return D2Config.getStandardXmlExport(this);
    }

    @Override
    public void importXml(XmlNode xmlImport) throws DfException
    {
        D2Config.importStandardXml(this, xmlImport);
    }

    /**
     * Returns the object_type attribute
     * 
     * @return
     * @throws DfException
     */
    @Override
    public String getObjectType() throws DfException
    {
        return getString("object_type");
    }

    /**
     * Sets the object_type attribute
     * 
     * @param objectType
     * @throws DfException
     */
    @Override
    public void setObjectType(String objectType) throws DfException
    {
        setString("object_type", objectType);
    }


    /**
     * Saves the API object to the Documentum repository.
     * Automatically assures that the API object has <code>object_type
     * </code> set equal to the Documentum object Type name.
     * 
     * @throws DfException
     */
    @Override
    public void save() throws DfException
    {
        // object_type is set before super.save so the stored value matches the real type. The
        // default ACL is applied only after the object exists.
        setObjectType(getType().getName());
        super.save();

        // Set default acl
        D2Config.setDefaultACL(this);
    }

    /**
     * Not implemented, does nothing.
     * 
     * @param newObjectName Object name String
     * @throws DfException Standard Documentum exception
     */
    public void renameTo(String newObjectName) throws DfException
    {
    }

    @Override
    public void setLocked(boolean locked) throws DfException
    {
        // Types without a lock_config attribute ignore this call, and isLocked always reports
        // false for them.
        if (hasAttr("lock_config"))
            setBoolean("lock_config", locked);
    }

    @Override
    public boolean isLocked() throws DfException
    {
        return hasAttr("lock_config") ? getBoolean("lock_config") : false;
    }

    @Override
    public List<String> getParentsConfig() throws DfException
    {
        // Always null at this level; a subclass can override it to return parent configurations.
        return null;
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException
    {
        D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
    }
}
