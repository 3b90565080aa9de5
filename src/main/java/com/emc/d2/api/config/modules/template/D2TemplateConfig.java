package com.emc.d2.api.config.modules.template;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/****************************************************************
 * This defines the D2TemplateConfig object class.
 ****************************************************************/

public final class D2TemplateConfig extends D2ModuleConfig implements ID2TemplateConfig {
    private static final Logger LOG = C6Logger.getAPILogger(D2TemplateConfig.class.getName());

    /**
     * Retrieves an instance of D2TemplateConfig located in the repository.
     * If no object with the given name and type exists,
     * C6ObjectNotFoundByNameException will be thrown.
     *
     * @param  session  The session from which object will be retreived.
     * @param  moduleName  The name of the instance to be retrieved.
     * @return  An instance of D2TemplateConfig.
     */
    public static ID2TemplateConfig getInstanceByName(IDfSession session,String moduleName)
        throws DfException, C6ObjectNotFoundByNameException {
        return (ID2TemplateConfig) DfSessionUtil.getObjectByName(session, D2_TEMPLATE_CONFIG, moduleName);
    }

    /**
     * Creates a new instance of d2_template_config with the specified name.
     *
     * @param  session  The session from which the object will be created
     * @param  objectName  The name of the new instance
     * @return  A new instance of D2TemplateConfig
     */
    public static ID2TemplateConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2TemplateConfig) D2ModuleConfig.newObject(session, D2_TEMPLATE_CONFIG, objectName);
    }

    @Override
    public void save() throws DfException {
        // The object is linked when new and saved before the template ACLs are recomputed, because
        // initACL queries the stored security_group and template values.
        linkIfNew(D2_TEMPLATE_CONFIG);
        super.save();

        int count = getTemplateCount();
        // ACL propagation is skipped during an import and when no templates are listed.
        // updateAllAcls recomputes the ACL of every template.
        if ((!D2Config.isImportInProgress(getSession())) &&  (count > 0)){
            StopWatch stopWatch = new StopWatch(true);
            IDfSession adminSession = null;
            try {
                // Templates are loaded and saved through an admin session, which is always
                // released in finally.
                adminSession = D2Session.getAdminSession(getSession(), false);
                for (int i = 0; i < count; i++) {
                    try {
                        StopWatch tmpStopWatch = new StopWatch(true);
                        String templateName = getTemplateName(i);
                        ID2Template template = D2Template.getInstanceByName(adminSession, templateName);
                        template.initACL(this, false);
                        template.save();
                        LOG.debug("ACL update d2_template {} : {}",template.getObjectName(),tmpStopWatch);
                    }
                    catch (C6ObjectNotFoundByNameException e) {
                        LOG.warn("{}", e.getLocalizedMessage());
                    }
                }
            }
            finally {
                if (adminSession != null) adminSession.getSessionManager().release(adminSession);
            }
            
            LOG.debug("ACL update d2_template_config {} : {}",getObjectName(),stopWatch);
        }
    }

    /**
     * Finds the template config that applies to the given object
     * @param sysObject the object to check
     * @return the matching config, or null if none applies
     * @throws DfException
     */
    public static ID2TemplateConfig findValidConfig(IDfSysObject sysObject) throws DfException {
        ID2TemplateConfig result = null;

        String configName = findValidConfigName(sysObject,D2_TEMPLATE_CONFIG);
        if (configName != null){
            result = getInstanceByName(sysObject.getSession(), configName);
        }

        return result;
    }

    @Override
    public boolean isNoContentAuthorized() throws DfException {
        return getBoolean(NO_CONTENT_AUTHORIZED);
    }

    @Override
    public void setNoContentAuthorized(boolean flag) throws DfException {
        setBoolean(NO_CONTENT_AUTHORIZED, flag);
    }

    @Override
    public int getTemplateCount() throws DfException {
        return getValueCount(TEMPLATE);
    }

    @Override
    public String getTemplateName(int pos) throws DfException {
        return getRepeatingString(TEMPLATE, pos);
    }


    /**
     * removeTemplate remove the template name from config
     * and update the corresponding ACL (to remove the group rights)
     */
    @Override
    public void removeTemplate(int pos) throws DfException {
        // The template ACL is recomputed with remove=true before the name is taken out. The name
        // is removed from TEMPLATE only, and the config is not saved here.
        IDfSession adminSession = null;

        try {
           adminSession = D2Session.getAdminSession(getSession(), false);

            try {
                String templateName = getTemplateName(pos);
                ID2Template template = D2Template.getInstanceByName(adminSession,templateName);
                template.initACL(this,true);
                template.save();
            }
            catch (C6ObjectNotFoundByNameException e) {
                // on autorise les objets non trouves
            }
        }
        finally {
            if (adminSession != null){
                adminSession.getSessionManager().release(adminSession);
            }
        }

        remove(TEMPLATE, pos);
    }

    @Override
    public List<String> getListTemplates() throws DfException {
        return getListTemplates(true);
    }

    @Override
    public List<String> getListTemplates(boolean isSorted) throws DfException {
        List<String> result = new ArrayList<>();

        int count = getTemplateCount();
        for (int i = 0; i < count; i++) {
            String templateName = getTemplateName(i);
            result.add(templateName);
        }
        // on trie la liste des templates, de manière insensible a la casse
        if (isSorted){
            // Sorting breaks the positional match with TEMPLATE_CONDITION. Code that pairs names
            // with conditions uses getListTemplates(false).
            Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        }

        return result;
    }

    @Override
    public void setListTemplates(List<String> newListTemplates) throws DfException {
        setListTemplates(newListTemplates, null);
    }

    @Override
    public void renameTemplate(String oldObjectName, String newObjectName) throws DfException {
        //modify template name
        List<String> templatesList = getListTemplates(false);
        // Only the first occurrence of the old name is replaced, and its position is kept so its
        // condition stays attached.
        int pos = templatesList.indexOf(oldObjectName);
        if (pos != -1){
            templatesList.set(pos, newObjectName);
            // TEMPLATE is rewritten before setListTemplates, so that call sees the new name as
            // already present. As a result it writes no add or remove audit entries and carries
            // the condition over by name.
            removeAll(TEMPLATE);
            for (String name : templatesList){
                appendString(TEMPLATE,name);
            }
            setListTemplates(templatesList);
            // setListTemplates already saved once, with empty lists. This save stores the rebuilt
            // lists, and only if something changed.
            if (isDirty()){
                save();
            }
        }

    }

    @Override
    public void setListTemplates(List<String> newListTemplates, List<String> newListConditions) throws DfException {
        // The unsorted list is used so that indices line up with TEMPLATE_CONDITION.
        List<String> oldListTemplates = getListTemplates(false);
        List<String> oldListConditions = null;

        // With no new conditions given, existing conditions are carried over, matched by template
        // name.
        if (newListConditions == null){
            oldListConditions = getListTemplateConditions();
        }

        // on ne peut pas supprimer la liste des templates dans le config, car
        // cela supprime aussi les autorisations
        // on commence par supprimer tous les éléments que l'on ne retrouve plus
        // dans la nouvelle liste
        int size = oldListTemplates.size();
        // Iterating backwards means removeTemplate(i) cannot shift entries not yet visited. The
        // local lists keep their original positions, so the removed entry's condition is set to
        // null rather than deleted.
        for (int i = size-1; i >= 0; i--) {
            String oldTemplate = oldListTemplates.get(i);
            if (!newListTemplates.contains(oldTemplate)){
                // One audit entry is written per template dropped from the list.
                DfAuditTrailEx.create(this, "d2_template_remove", oldTemplate, null, null, null, null, null);
                removeTemplate(i);

                if ((oldListConditions != null) && (i < oldListConditions.size())){
                    remove(TEMPLATE_CONDITION, i);
                    oldListConditions.set(i, null);
                }
            }
        }

        // Both attributes are emptied and saved before the rebuild. With zero templates that save
        // skips ACL propagation, and the rebuilt lists are left unsaved.
        removeAll(TEMPLATE);
        removeAll(TEMPLATE_CONDITION);

        // valide les modifications précédentes, avant d'ajouter les nouveaux éléments
        save();

        // ajoute les éléments de la nouvelle liste s'ils n'appartiennent pas à l'ancienne liste
        size = newListTemplates.size();
        for (int i = 0; i < size; i++) {
            String newTemplateName = newListTemplates.get(i);
            // This only checks that the template exists. An unknown name throws
            // C6ObjectNotFoundByNameException after the removals above are already saved.
            D2Template.getInstanceByName(getSession(), newTemplateName);
            appendString(TEMPLATE, newTemplateName);

            // Explicit conditions are appended by position. A shorter conditions list leaves
            // TEMPLATE_CONDITION shorter than TEMPLATE, and the readers pad it with null.
            if ((newListConditions != null) && (i < newListConditions.size())){
                String newTemplateCondition = newListConditions.get(i);
                appendString(TEMPLATE_CONDITION, newTemplateCondition);
            }

            // An add entry is audited only for names that were not in the old list.
            if (!oldListTemplates.contains(newTemplateName)){
                DfAuditTrailEx.create(this, "d2_template_add", newTemplateName, null, null, null, null, null);
            }

            if (newListConditions == null){
                // A condition is always appended in this branch, so both attributes keep the same
                // length. For duplicate names, indexOf picks the first old position. A new name
                // gets null.
                int pos = oldListTemplates.indexOf(newTemplateName);
                appendString(TEMPLATE_CONDITION,
                             (pos != -1) && (oldListConditions != null) && (pos < oldListConditions.size())
                             ? oldListConditions.get(pos)
                             : null);
            }
        }
    }    

    @Override
    public String getSecurityGroup() throws DfException {
        return getString(SECURITY_GROUP);
    }

    @Override
    public void setSecurityGroup(String securityGroup) throws DfException {
        setString(SECURITY_GROUP, securityGroup);
    }

    /**
     * Returns the condition of each template, null where none is set
     * @return the list of template conditions
     * @throws DfException
     */
    @Override
    public List<String> getListTemplateConditions() throws DfException {

        // on utilise TEMPLATE et pas TEMPLATE_CONDITION, car le nombre de paramètres
        // apparaissant dans TEMPLATE_CONDITION peut être inférieur au nombre de templates
        int count = getValueCount(TEMPLATE_CONDITION);

        List<String> result = new ArrayList<>(getTemplateCount());

        // The result always has one entry per template. Missing conditions become null and extra
        // conditions are ignored.
        for (int i = 0; i < getTemplateCount(); i++) {
            if (i < count){
                String templateCondition = getRepeatingString(D2TemplateConfig.TEMPLATE_CONDITION, i);
                result.add(templateCondition);
            }
            else {
                result.add((String) null);
            }
        }

        return result;
    }

    /**
     * @param pos position of the template
     * @return the condition of the template, or null if none is set
     * @throws DfException
     */
    @Override
    public String getTemplateCondition(int pos) throws DfException {
        String result = null;

        // A position beyond the stored conditions yields null rather than an exception.
        if (pos < getValueCount(TEMPLATE_CONDITION) ){
            result = getRepeatingString(TEMPLATE_CONDITION, pos);
        }

        return result;
    }

    @Override
    public String getTemplateQuery() throws DfException {
        return getString(TEMPLATE_QUERY);
    }

    @Override
    public int getSelectionMode() throws DfException {
        return getInt(SELECTION_MODE);
    }

    @Override
    public boolean isListSelectionMode() throws DfException {
        int selection = getSelectionMode();
        boolean result = true;

        // Any mode other than LIST_SELECTION_MODE (0), including QUERY_SELECTION_MODE (1), gives
        // false.
        result = (selection == LIST_SELECTION_MODE);

        return result;
    }

    @Override
    public void setTemplateQuery(String query) throws DfException {
        setString(TEMPLATE_QUERY, query);
    }

    @Override
    public void setSelectionMode(int mode) throws DfException {
        setInt(SELECTION_MODE, mode);
    }

    public static void updateAllAcls(IDfSession session) throws DfException {
        // Does nothing when the d2_template_config type is not installed.
        if (DfTypeUtil.isInstalled(session,D2_TEMPLATE_CONFIG))
        {
            LOG.debug("Update ACL for all d2_template");

            String templateDql = "select r_object_id from d2_template";
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(templateDql);
                col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
                while (col.next()) {
                    IDfId templateConfigId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                    ID2Template template = (ID2Template) session.getObject(templateConfigId);
                    // A null config means no config is excluded, so the groups of all configs
                    // listing each template are granted.
                    template.initACL(null, false);
                    template.save();
                }
            }
            finally {
                if (col != null) {
                    col.close();
                }
            }
        }
    }

}
