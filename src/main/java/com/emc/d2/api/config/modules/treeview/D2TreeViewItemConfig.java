/*
 * Stores one tree view node as a repository object of type d2_treeview_item_config, identified by
 * the pair of its object_name and its parent_name. Lookup and the uniqueness check both build the
 * same DQL qualification on that pair. On first save, a new node is checked for duplicates and
 * linked under DEFAULT_PATH with a computed ACL path string. After every save, the default ACL is
 * applied. Its XML content is read through the D2 cache manager and written back as content of
 * type "xml".
 */
package com.emc.d2.api.config.modules.treeview;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2SysObjectConfig;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

//TreeView
public final class D2TreeViewItemConfig extends D2SysObjectConfig implements ID2TreeViewItemConfig {

    /**
     * Retrieves instance of an existing configuration
     * @param session Session
     * @param objectName Name of the configuration to retrieve
     * @return Object
     * @throws DfException
     */
    public static ID2TreeViewItemConfig getInstanceByName(IDfSession session, String objectName, String parentObjectName)
            throws C6ObjectNotFoundByNameException, DfException {
        // Quotes in both names are escaped so that a name with an apostrophe stays inside the
        // string literal. Example: O'Brien becomes a valid DQL literal rather than ending the
        // qualification early.
        StringBuffer sbQualif = new StringBuffer(D2_TREEVIEW_ITEM_CONFIG);
        sbQualif.append(" where ");
        sbQualif.append(DfDocbaseConstants.OBJECT_NAME);
        sbQualif.append(" = '");
        sbQualif.append(StringUtil.escapeQuote(objectName));
        sbQualif.append("' and ");
        sbQualif.append(PARENT_NAME).append(" = '").append(StringUtil.escapeQuote(parentObjectName)).append("'");

        IDfId objectId = session.getIdByQualification(sbQualif.toString());
        // A node is found only when both object_name and parent_name match. A node with the right
        // name under another parent does not match, and this throws
        // C6ObjectNotFoundByNameException instead of returning null.
        if( objectId.isNull() )
        {
                throw new C6ObjectNotFoundByNameException(session, D2_TREEVIEW_ITEM_CONFIG, objectName);
            }
        return (ID2TreeViewItemConfig) session.getObject(objectId);
    }

    /**
     * Creates new instance of a configuration
     * @param session Session
     * @param objectName Name of the configuration to create
     * @return Object
     * @throws DfException
     */
    public static ID2TreeViewItemConfig newObject(IDfSession session, String objectName, String parentName) throws DfException {
        // The object is only created in the session, not saved. The caller must call save(), which
        // runs the duplicate check and links the new object.
        ID2TreeViewItemConfig result = (ID2TreeViewItemConfig) session.newObject( D2_TREEVIEW_ITEM_CONFIG );
        result.setObjectName( objectName );
        result.setParentName( parentName);
        return result;
    }

    public void save() throws DfException {
        if (isNew()) {
            // The duplicate check runs only while the object is new. Renaming or re-parenting an
            // object that is already saved is not checked here.
            if (!isUnique()) {
                throw new C6ObjectNotUniqueException(getSession(), D2_TREEVIEW_ITEM_CONFIG, getObjectName());
            }
        }

        //Calculation of default acl
        String defaultAcls = "";
        // The parent name is appended to DEFAULT_PATH, so a parent name containing '/' adds
        // further levels to the split.
        String path = DEFAULT_PATH + "/" + this.getParentName();
        List folders = StringUtil.split(path, '/');
        // Each element of the split path adds one '/', and every element after the first also adds
        // d2_acl_public. Example: if the split yields 4 elements, the result is
        // "//d2_acl_public/d2_acl_public/d2_acl_public".
        for (int i = 0; i < folders.size(); i++) {
            defaultAcls += '/';
            if (i != 0) {
                defaultAcls += "d2_acl_public";
            }
        }

        // Linking with the computed ACL string happens only for new objects, and must come before
        // super.save() so the link is stored with the first save.
        if (isNew()) {
            DfObjectUtil.forceLink(this, DEFAULT_PATH, null, defaultAcls, true);
        }

        super.save();
        // setDefaultACL runs after the save, so it applies on every save and not only the first.
        D2Config.setDefaultACL(this);
    }

    /**
     * Returns true when no node with the same object_name and parent_name exists, judged by a null
     * id from getIdByQualification.
     */
    private boolean isUnique() throws DfException {
            StringBuffer sbQualif = new StringBuffer(D2_TREEVIEW_ITEM_CONFIG);
            sbQualif.append(" where ");
            sbQualif.append(DfDocbaseConstants.OBJECT_NAME);
            sbQualif.append(" = '");
            sbQualif.append(StringUtil.escapeQuote(getObjectName()));
            sbQualif.append("' and ");
            sbQualif.append(PARENT_NAME).append(" = '").append(StringUtil.escapeQuote(getParentName())).append("'");

            IDfId objectId = getSession().getIdByQualification(sbQualif.toString());
            return objectId.isNull();
}

    public XmlDocument getXmlContent() throws DfException, IOException, SAXException
    {
        return D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
    }
    public void setXmlContent( XmlDocument xmlContent ) throws DfException, SAXException
    {
        // The content type is set before the content so the stream is stored under the xml format.
        setContentType("xml");
        setContent( xmlContent.getOutputStream(true) );
    }

    public void setParentName(String parentObjectName) throws DfException {
        setString(PARENT_NAME, parentObjectName);
    }

    public String getParentName() throws DfException {
        return getString(PARENT_NAME);
    }

}
