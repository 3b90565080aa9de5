package com.emc.d2.api.config.modules.template;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;

import java.util.List;

import org.slf4j.Logger;

/****************************************************************
 * This defines the D2Template object class.
 ****************************************************************/
public final class D2Template extends DfSysObject implements ID2Template {
    private static final Logger LOG = C6Logger.getAPILogger(D2Template.class.getName());

    /**
     * Retrieves an instance of D2Template located in the repository.
     * If no object with the given name and type exists,
     * C6ObjectNotFoundByNameException will be thrown.
     *
     * @param  session  The session from which object will be retreived.
     * @param  moduleName  The name of the instance to be retrieved.
     * @return  An instance of D2Template.
     */
    public static ID2Template getInstanceByName(IDfSession session,String moduleName)
        throws DfException, C6ObjectNotFoundByNameException {
        return (ID2Template) DfSessionUtil.getObjectByName(session, D2_TEMPLATE, moduleName);
    }

    /**
     * Creates a new instance of d2_template with the specified name.
     *
     * @param  session  The session from which the object will be created
     * @param  objectName  The name of the new instance
     * @return  A new instance of D2Template
     */
    public static ID2Template newObject(IDfSession session, String objectName) throws DfException {
        // Only creates the object and sets its name. The first save() runs the uniqueness check
        // and links it to DEFAULT_PATH.
        ID2Template result = (ID2Template) session.newObject(D2_TEMPLATE);

        result.setObjectName(objectName);
        return result;
     }

    /**
     * Any setString on object_name is routed through renameTo, so configs that list this template
     * by name are updated too.
     */
    @Override
    public void setString(String attrName, String attrValue) throws DfException {
        //renaming process, template name is stored in config as array
        if (attrName.equals(DfDocbaseConstants.OBJECT_NAME)){
            renameTo(attrValue);
        } else {
            super.setString(attrName, attrValue);
        }

    }

    /**
     * renameTo rename the object and update template name in all configs
     */
    public void renameTo(String newObjectName) throws DfException{
        // Propagation only happens for an already saved object with a non-empty current name that
        // actually changes. A new object, an unnamed one, or the same name just sets the
        // attribute.
        if( !isNew() && (getObjectName().length() != 0) && !(getObjectName().equals(newObjectName))) {
            String oldObjectName = getObjectName();
            LOG.info("Rename template {} to {}",oldObjectName,newObjectName);
            // This goes through super to avoid re-entering setString and renameTo. The object is
            // saved at once so the new name can be found when the configs rebuild their lists.
            super.setString(DfDocbaseConstants.OBJECT_NAME, newObjectName);
            //d2_template_config refers to template name, so it have to be renamed too
            this.save();           
            //get all d2_template_config
            String dql = "select r_object_id from d2_template_config";
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql);
                // Each config's renameTemplate may save that config. That save recomputes the ACLs
                // of all its templates, including this one.
                col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
                while (col.next()) {
                    IDfId templateConfigId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                    ID2TemplateConfig templateConfig = (ID2TemplateConfig) getSession().getObject(templateConfigId);

                    //here we call update template method from d2 config that will update name in d2_template
                    //and update name in template config only if it was modified
                    templateConfig.renameTemplate(oldObjectName, newObjectName);
                }
            }
            finally {
                // The collection is closed even if a config rename throws. Configs already
                // processed stay renamed.
                if (col != null) {
                    col.close();
                }
            }
            
        } else {
            super.setString(DfDocbaseConstants.OBJECT_NAME, newObjectName);
        }
    }

    @Override
    public void save() throws DfException {
        // Name uniqueness within the type is checked only on the first save. renameTo does not
        // repeat this check.
        if (isNew()){
            if (DfSessionUtil.objectExistByName(getSession(),getTypeName(), getObjectName())) {
                throw new C6ObjectNotUniqueException(getSession(), getTypeName(), getObjectName());
            }
        }

        if (isNew()){
            // New objects are linked into DEFAULT_PATH with DEFAULT_ACL before the first save.
            DfObjectUtil.forceLink(this, DEFAULT_PATH, null, DEFAULT_ACL,true);
        }

        super.save();
    }

    /**
     * Init ACL
     * @param remove true if the config has been renamed or removed
     * @throws DfException
     */
    @Override
    public void initACL(ID2TemplateConfig templateConfig,
            boolean remove) throws DfException {

        // Proceeds only when getXPermitNames reports CHANGE_PERMIT. Otherwise the ACL is left
        // untouched, although callers still call save().
        if (getXPermitNames(null).indexOf("CHANGE_PERMIT")!=-1){

            // suppression des acl existantes
            for (int i=getAccessorCount()-1;i>=0;i--) {
                // Revoking from the last index down keeps the remaining accessor indices valid
                // while entries are removed.
                revoke(getAccessorName(i), null);
            }

            // This is the baseline for every template: world can read, owner gets nothing.
            grant("dm_world",IDfACL.DF_PERMIT_READ,null);
            grant("dm_owner",IDfACL.DF_PERMIT_NONE,null);

            // ajout des droits pour le groupe de sécurité associé

            if (!remove && (templateConfig != null)){
                // When remove is true, the changed config's group is not granted. Groups that do
                // not exist in the repository are skipped.
                String groupName = templateConfig.getSecurityGroup();
                if ((groupName != null) && (groupName.length() != 0)){
                    if (getSession().getGroup(groupName) != null)
                        grant(groupName,IDfACL.DF_PERMIT_WRITE,"CHANGE_PERMIT");
                }
            }

            // Collects the groups of every other config that lists this template. The changed
            // config is excluded by name: on removal its group is dropped, and otherwise it was
            // already granted above.
            StringBuffer dql = new StringBuffer(128);
            dql.append("select distinct security_group from ");
            dql.append(D2TemplateConfig.D2_TEMPLATE_CONFIG);
            dql.append(" where any ");
            dql.append(D2TemplateConfig.TEMPLATE);
            dql.append(" = '");
            // Names are quote-escaped because they are inlined into the DQL.
            dql.append(StringUtil.escapeQuote(getObjectName()));
            dql.append("'");

            if (templateConfig != null){
                dql.append(" and object_name <> '");
                dql.append(StringUtil.escapeQuote(templateConfig.getObjectName()));
                dql.append("'");
            }

            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql.toString());
                col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);
                while (col.next()) {
                    String groupName = col.getString("security_group");
                    if ((groupName != null) && (groupName.length() != 0)){
                        if (getSession().getGroup(groupName) != null)
                            grant(groupName,IDfACL.DF_PERMIT_WRITE,"CHANGE_PERMIT");
                    }
                }
            }
            finally {
                if (col != null) {
                    col.close();
                }
            }                       
            
            // admingroup always gets DELETE. The configured config-security group also gets DELETE
            // when it is a different group.
            grant("admingroup",IDfACL.DF_PERMIT_DELETE,null);
            
            // add admin group
            D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(getSession());
            if (!d2OptionsHelper.getConfigSecurityGroupName().equals("admingroup")) {
    			IDfGroup configAdminGroup = d2OptionsHelper.getConfigSecurityGroup(getSession());
    			if (configAdminGroup != null) {
    				grant(configAdminGroup.getGroupName(), IDfACL.DF_PERMIT_DELETE, null);
    			}
            }
        }
    }

    @Override
    public XmlNode getXmlExport() throws DfException {
        return D2Config.getStandardXmlExport(this);
    }

    @Override
    public void importXml(XmlNode xmlImport) throws DfException {
        D2Config.importStandardXml(this, xmlImport);
    }

    /**
     * Returns null, not an empty list.
     */
    @Override
    public List<String> getParentsConfig() throws DfException {
        //ID2Template is not child of a config
        return null;
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
    }
}
