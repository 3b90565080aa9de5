package com.emc.d2.api.config.modules.treeview;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;

//TreeView
public final class D2TreeViewConfig extends D2ModuleConfig implements ID2TreeViewConfig {

    /**
     * Retrieves instance of an existing configuration
     * @param session Session
     * @param objectName Name of the configuration to retrieve
     * @return Object
     * @throws DfException
     */
    public static ID2TreeViewConfig getInstanceByName(IDfSession session, String objectName)
            throws DfException {
        return (ID2TreeViewConfig) DfSessionUtil.getObjectByName(session, D2_TREEVIEW_CONFIG, objectName);
    }

    /**
     * Creates new instance of a configuration
     * @param session Session
     * @param objectName Name of the configuration to create
     * @return Object
     * @throws DfException
     */
    public static ID2TreeViewConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2TreeViewConfig) newObject(session, D2_TREEVIEW_CONFIG, objectName);
    }

    /**
     * Lookup for the first config attached to the object.
     * @param session Session
     * @param perObject Object
     * @return Configuration name found or null if any.
     * @throws DfException
     */
    public static String findValidConfigName( IDfSession session, IDfPersistentObject perObject )
            throws DfException {
        return findValidConfigName( session,
                perObject,
                D2TreeViewConfig.D2_TREEVIEW_CONFIG, null,  null );
    }

    /**
     * Items point to this config only through their parent_name, which holds this config's name,
     * so they are deleted before the config itself is destroyed.
     */
    public void destroy() throws DfException {
        // Supprimer tous les items avant le menu
        reset();
        super.destroy();
    }

    public void reset() throws DfException {
        // Supprimer les items enfants
        StringBuffer dql = new StringBuffer(128);
        dql.append("delete ");
        dql.append(ID2TreeViewItemConfig.D2_TREEVIEW_ITEM_CONFIG);
        dql.append(" objects where ");
        dql.append(ID2TreeViewItemConfig.PARENT_NAME);
        dql.append(" = '");
        // The name goes inside a quoted DQL literal, so its quotes are escaped.
        dql.append(StringUtil.escapeQuote(this.getObjectName()));
        dql.append("'");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
            //Comme il n'y a qu'une ligne, franchir le curseur suffi
            col.next();
        }
        finally
        {
            // col is still null if setDQL or execute threw, so the check keeps the finally block
            // from hiding that exception.
            if (col != null) {
                col.close();
            }
        }
    }

    public void save() throws DfException {
        // This runs before super.save() so the link is in place when the object is first stored.
        linkIfNew(D2_TREEVIEW_CONFIG);
        super.save();
    }
}
