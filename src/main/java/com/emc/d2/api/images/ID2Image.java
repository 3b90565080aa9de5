package com.emc.d2.api.images;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2SysObjectConfig;

/**
 * Represents persistent D2 Image object.<br>
 * 
 */
public interface ID2Image extends ID2SysObjectConfig
{
	
    /**
     * Folder that new images are linked to on first save. D2Image.save derives its per-level ACL
     * string from the segments of this path.
     */
    static final public String DEFAULT_PATH = "/System/D2/Image";
    
    /** D2 Image object type. */
	static final public String D2_IMAGE = "d2_image";

    static final public String CATEGORY = "category";
    
    /**
     * Category that newObject assigns when none is given.
     */
    static final public String CATEGORY_DEFAULT = "default";
    
    /**
     * Gets image category.
     * 
     * @return \c image category
     * @throws DfException
     * 	when repository error occurs.
     */
    public String getCategory() throws DfException;
    
    /**
     * Sets image category.
     * @param category 
     * 	\c image category 
     * @throws DfException
     * 	when repository error occurs.
     */
	public void setCategory(String category) throws DfException;
	
}
