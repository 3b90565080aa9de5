package com.emc.d2.api.config.modules.template;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

public interface ID2TemplateConfig extends ID2ModuleConfig {
    /**
     * Repository type name of the config.
     */
    public static final String D2_TEMPLATE_CONFIG      = "d2_template_config";
    /**
     * Repeating list of template object_names. Entries refer to templates by name, so a template
     * rename must rewrite them.
     */
    public static final String TEMPLATE                = "template";
    public static final String NO_CONTENT_AUTHORIZED   = "no_content_authorized";
    /**
     * The group named here gets WRITE and CHANGE_PERMIT on every template this config lists.
     */
    public static final String SECURITY_GROUP          = "security_group";
    /**
     * Repeating attribute matched to TEMPLATE by position. It may be shorter than TEMPLATE, and
     * missing positions read as null.
     */
    public static final String TEMPLATE_CONDITION      = "template_condition";
    public static final String TEMPLATE_QUERY          = "template_query";
    public static final String SELECTION_MODE          = "selection_mode";

    /**
     * isListSelectionMode is true only for 0.
     */
    public static final int LIST_SELECTION_MODE = 0;
    public static final int QUERY_SELECTION_MODE = 1;

    /**
     * renameTemplate uses isDirty to decide whether a second save is needed.
     */
    public boolean isDirty() throws DfException;

    @Override
    public void save() throws DfException;

    @Override
    public void destroy() throws DfException;

    /**
     * isNoContentAuthorized
     * @return true if no content is authorized
     */
    public boolean isNoContentAuthorized() throws DfException;

    /**
     * setNoContentAuthorized
     * @param flag true to authorize no content
     */
    public void setNoContentAuthorized(boolean flag) throws DfException;

    /**
     * getTemplateCount
     * @return number of templates
     */
    public int getTemplateCount() throws DfException;

    /**
     * getTemplateName
     * @param pos position of the template
     * @return name of the template
     */
    public String getTemplateName(int pos) throws DfException;

    /**
     * removeTemplate remove the template name from config
     * and update the corresponding ACL (to remove the group rights)
     */
    public void removeTemplate(int pos) throws DfException;

    public List<String> getListTemplates() throws DfException;
    
    public List<String> getListTemplates(boolean isSorted) throws DfException;

    /**
     * setListTemplates
     * @param newListTemplates
     */
    public void setListTemplates(List<String> newListTemplates) throws DfException;

    /**
     * setListTemplates
     * @param newListTemplates
     * @param newListConditions
     */
    public void setListTemplates(List<String> newListTemplates,List<String> newListConditions) throws DfException;

    /**
     * getListTemplateConditions
     * @return the condition of each template
     * @throws DfException
     */
    public List<String> getListTemplateConditions() throws DfException;

    /**
     * @param pos position of the template
     * @return the condition of the template, or null if none is set
     * @throws DfException
     */
    public String getTemplateCondition(int pos) throws DfException;

    public String getSecurityGroup() throws DfException;

    public void setSecurityGroup(String securityGroup) throws DfException;

    public void setSelectionMode(int mode) throws DfException;

    public int getSelectionMode() throws DfException;

    public boolean isListSelectionMode() throws DfException;

    public void setTemplateQuery(String query) throws DfException;

    public String getTemplateQuery() throws DfException;
    
    /**
     * Replaces the first occurrence of the old name while keeping its position and condition. Does
     * nothing if the old name is absent.
     */
    public void renameTemplate(String oldObjectName, String newObjectName) throws DfException;
}
