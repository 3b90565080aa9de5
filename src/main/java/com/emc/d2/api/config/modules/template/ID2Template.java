package com.emc.d2.api.config.modules.template;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.config.ID2StandardMethods;

import java.io.ByteArrayOutputStream;

/**
 * A config template object, referenced by object_name from the TEMPLATE attribute of
 * d2_template_config.
 */
public interface ID2Template extends ID2StandardMethods {
    public static final String  D2_TEMPLATE    = "d2_template";
    /**
     * New templates are linked to this folder on their first save.
     */
    public static final String  DEFAULT_PATH   = "/Templates/D2";
    /**
     * New templates receive this ACL on their first save. initACL then replaces the accessors when
     * CHANGE_PERMIT is held.
     */
    public static final String  DEFAULT_ACL    = "//d2_acl_public";

    /**
     * @return ID of the object
     */
    public IDfId getObjectId() throws DfException;

    /**
     * @return name of the object
     */
    public String getObjectName() throws DfException;

    /**
     * @param objectName name of the object
     */
    public void setObjectName(String objectName) throws DfException;

    /**
     * @return title of the object
     */
    public String getTitle() throws DfException;

    /**
     * @param title title of the object
     */
    public void setTitle(String title) throws DfException;

    /**
     * @return subject of the object
     */
    public String getSubject() throws DfException;

    /**
     * @param subject subject of the object
     */
    public void setSubject(String subject) throws DfException;

    /**
     * @param format content format of the object
     * @return filepath and name of the content
     */
    public String getFile(String format) throws DfException;

    /**
     * Set the content and save
     * @param path file path and name of the content
     */
    public void setFile(String path) throws DfException;

    /**
     * Set the content of the object
     * @param content ByteArrayOutputStream content bytes
     */
    public boolean setContent(ByteArrayOutputStream content) throws DfException;

    /**
     * @return the content type
     */
    public String getContentType() throws DfException;

    /**
     * @return ID of the content
     */
    public IDfId getContentsId() throws DfException;

    /**
     * @param contentType type of the content (hcsv, xml...)
     */
    public void setContentType(String contentType) throws DfException;

    /**
     * save the object
     */
    @Override
    public void save() throws DfException;

    /**
     * Init ACL to secure the object everywhere where there is a link
     * @param newConfig the config which has changed (or null)
     * @param remove true if the config has been renamed or removed
     * @throws DfException
     */
    public void initACL(ID2TemplateConfig newConfig, boolean remove) throws DfException;
    
    /**
     * Destroy the object
     */
    public void destroy() throws DfException;
    
    public IDfFormat getFormat() throws DfException;
    
    public boolean isDirty() throws DfException;
}
