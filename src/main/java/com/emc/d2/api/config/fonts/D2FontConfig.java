/*
 * Represents a font configuration object in the repository. Static helpers fetch every instance
 * through a DQL query, look one up by object name or by font name, or create a new one, and
 * instance methods read and write the family name, font name, label and lock flag. Each getter
 * first checks that the object's type has the attribute, returning an empty string or false
 * instead of reading a missing one. Save applies the default ACL after the standard save.
 */
package com.emc.d2.api.config.fonts;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2SysObjectConfig;

import java.util.ArrayList;
import java.util.List;

public class D2FontConfig extends D2SysObjectConfig implements ID2FontConfig
{

    static public List<ID2FontConfig> getAllInstance(final IDfSession session) throws DfException
    {
        final List<ID2FontConfig> result = new ArrayList<ID2FontConfig>();
        final String dql = "select r_object_id from " + D2_FONT_CONFIG;
        IDfId objectId;
        IDfCollection col = null;

        IDfQuery query = new DfQuery();

        try
        {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            // Each returned id is fetched as a full object and cast, so every object of this type
            // must implement ID2FontConfig. The collection is closed in finally even when the
            // query or a fetch throws.
            while (col.next())
            {
                objectId = col.getId("r_object_id");
                result.add((ID2FontConfig) session.getObject(objectId));
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }

    static public ID2FontConfig getInstanceByName(final IDfSession session, final String objectName)
            throws C6ObjectNotFoundByNameException, DfException
    {
        return (ID2FontConfig) DfSessionUtil.getObjectByName(session, D2_FONT_CONFIG, objectName);
    }

    static public ID2FontConfig getInstanceByFontName(final IDfSession session, final String fontName)
            throws C6ObjectNotFoundByNameException, DfException
    {
        // The font name is quote-escaped before it goes into the DQL qualification.
        // FontConfigManager.getFontFile checks the returned object for null.
        final String qualification = D2_FONT_CONFIG + " where " + NAME + " = '"
                + StringUtil.escapeQuote(fontName) + "'";
        return (ID2FontConfig) session.getObjectByQualification(qualification);
    }
    
    static public ID2FontConfig newObject(final IDfSession session, final String objectName) throws DfException
    {
        // The new object is not saved here; callers set its attributes and content, then call
        // save.
        ID2FontConfig result = (ID2FontConfig) session.newObject(D2_FONT_CONFIG);
        ((IDfSysObject) result).setObjectName(objectName);
        return result;
    }

    public void save() throws DfException
    {
        super.save();
        // Runs after the superclass save, so the ACL step works on the stored object.
        D2Config.setDefaultACL(this);
    }

    public String getFamilyName() throws DfException
    {
        return hasAttr(FAMILY_NAME) ? getString(FAMILY_NAME) : "";
    }

    public String getLabel() throws DfException
    {
        return hasAttr(LABEL) ? getString(LABEL) : "";
    }

    public String getName() throws DfException
    {
        return hasAttr(NAME) ? getString(NAME) : "";
    }

    public void setFamilyName(String familyName) throws DfException
    {
        setString(FAMILY_NAME, familyName);
    }

    public void setLabel(String label) throws DfException
    {
        setString(LABEL, label);
    }

    public void setName(String name) throws DfException
    {
        setString(NAME, name);
    }

    public boolean isLocked() throws DfException
    {
        return hasAttr("lock_config") ? getBoolean("lock_config") : false;
    }

    public void setLocked(boolean lock) throws DfException
    {
        // When the type lacks the lock attribute, this call does nothing and isLocked keeps
        // returning false.
        if (hasAttr("lock_config"))
        {
            setBoolean("lock_config", lock);
        }
    }
}
