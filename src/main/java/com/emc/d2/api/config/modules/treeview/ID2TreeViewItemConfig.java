package com.emc.d2.api.config.modules.treeview;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.ID2StandardMethods;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A tree view item is identified by its object_name together with its parent_name. The same
 * object_name may appear under different parents.
 */
public interface ID2TreeViewItemConfig extends ID2StandardMethods {

    /**
     * Default path where treeview nodes  are stored
     */
    public static final String DEFAULT_PATH = "/System/D2/Treeview";

    /**
     * Treeview node type
     */
    public static final String D2_TREEVIEW_ITEM_CONFIG = "d2_treeview_item_config";


    public static final String TREENODE = "treenode";
    /**
     * Operation to append an element in the parent location
     */
    public static final String OPERATION_APPEND = "append";

    /**
     * Operation to remove an element in the parent location
     */
    public static final String OPERATION_REMOVE = "remove";

    /**
     * Operation to modify an element in the parent location
     */
    public static final String OPERATION_MODIFY = "modify";

    /**
     * Operation to insert a new element before
     */
    public static final String OPERATION_INSERT_BEFORE = "insert_before";

    /**
     * Holds the object name of the owning tree view config. Item lookup, the uniqueness check on
     * save, the default ACL path and the owner's reset() all match on this value.
     */
    public static final String PARENT_NAME = "parent_name";

    public void save() throws DfException;

    public String getFile(String fileName) throws DfException;

    public void setObjectName(String objectName) throws DfException;

    public String getObjectName() throws DfException;

    public String getTitle() throws DfException;

    public void setTitle(String title) throws DfException;

    public void destroy() throws DfException;

    /**
     * Returns manager containing xml
     * @return Document
     */
    public XmlDocument getXmlContent() throws DfException, SAXException, IOException;

    /**
     * Sets xml content
     * @param xmlContent Manager containing the xml
     */
    public void setXmlContent(XmlDocument xmlContent) throws DfException, SAXException;

    public IDfFormat getFormat() throws DfException;

    /**
     * Set this before the first save. A new item's uniqueness check and default ACL path both read
     * it.
     */
    public void setParentName(String parentName) throws DfException;

    public String getParentName() throws DfException;

}
