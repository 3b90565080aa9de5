package com.emc.d2.api.images;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2SysObjectConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents D2 Image objects.
 * 
 */
public class D2Image extends D2SysObjectConfig implements ID2Image
{

    /**
     * Gets the names of the D2 image objects of a category, or of all D2 images when no category is given.
     * @param session the session on which docbase you want to query.
     * @param category the image category, may be null or empty.
     * @return a List<String> of the d2 image object names.
     * @throws DfException when accessing the docbase.
     */
    public static List<String> getD2ImagesFromCategory(IDfSession session, String category) throws DfException
    {
    	List<String> listD2Images = new ArrayList<String>();

        // With no category, every d2_image name is returned. "order by 1" sorts on object_name,
        // the first selected column.
        StringBuilder dql = new StringBuilder("select object_name from " + D2_IMAGE);
        if (category != null && category.length() > 0)
        {
            // Quotes in the category are escaped before it is placed inside the DQL string
            // literal.
            dql.append(" where category='").append(StringUtil.escapeQuote(category)).append("' ");
        }
        dql.append(" order by 1");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql.toString());
            // The collection is closed in finally even when next() or getString throws.
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                listD2Images.add(col.getString(DfDocbaseConstants.OBJECT_NAME));
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
       return listD2Images;
    }

    /**
     * Retrieves persistent configuration object from the repository, given its name.
     * @param session the repository session.
     * @param objectName the searched object name.
     * @return an ID2Image implmentation corresponding to the name.
     * @throws C6ObjectNotFoundByNameException if object does not exist.
     * @throws DfException when accessing the repository.
     */
    public static ID2Image getInstanceByName(IDfSession session, String objectName) throws C6ObjectNotFoundByNameException, DfException
    {
        return (ID2Image) DfSessionUtil.getObjectByName(session, D2_IMAGE, objectName);
    }

    /**
     * Creates a new image object.
     * @param session the session on which docbase you want to create the object.
     * @param objectName the name of the image to create.
     * @param category the category of the image to create, "default" when null or empty.
     * @return an implementation of image for this new object, with object name attribute filled.
     * @throws DfException if object type does not exist in the repository.
     */
    public static ID2Image newObject(IDfSession session, String objectName, String category) throws DfException
    {
    	// The cast requires that the session's object for d2_image implements ID2Image, otherwise
    	// ClassCastException.
    	ID2Image result = (ID2Image) session.newObject(D2_IMAGE);
        ((IDfSysObject) result).setObjectName(objectName);
        // A null or empty category becomes CATEGORY_DEFAULT.
        if ( category == null || category.length() == 0)
        {
        	category = CATEGORY_DEFAULT;
        }
        result.setCategory(category);

        return result;
    }

    /**
     * Saves a D2image in the repository, linking new objects to the default path.
     */
    @Override
    public void save() throws DfException
    {
        // Uniqueness is checked only for new objects, so renaming an existing image is not checked
        // here.
        if (this.isNew() && !isUnique())
        {
            // D2 image with the same name exists
            throw new C6ObjectNotUniqueException(getSession(), D2_IMAGE, getObjectName());
        }

        // grant rights everyone (public), but NOT to a particular group
        String defaultAcls = "";
        // Builds one "/" per segment of DEFAULT_PATH and adds d2_acl_public after every one but
        // the first. For N segments this gives "/" followed by N-1 times "/d2_acl_public"; with 3
        // segments that is "//d2_acl_public/d2_acl_public".
        String path =  DEFAULT_PATH;
		List folders = StringUtil.split(path, '/');
		for (int i = 0; i < folders.size(); i++)
		{
            defaultAcls += "/";
            if ( i != 0 )
            {
            	defaultAcls += "d2_acl_public";
            }
		}		
    	if ( isNew() )
    	{
            // Linking comes before super.save(), so a new image is filed under DEFAULT_PATH in the
            // same save.
            DfObjectUtil.forceLink(this, DEFAULT_PATH, null, defaultAcls, true);
    	}
        super.save();
        // Runs after every save, whether the object is new or existing.
        D2Config.setDefaultACL(this);
    }

    /**
     * Checks if there isn't already a ID2image object with the same name in the docbase.
     * 
     * @return true if the object name is unique for a configuration object in the docbase
     * @throws DfException
     *             in case of Documentum error
     */
    private boolean isUnique() throws DfException
    {
        // The name is quote-escaped before it goes into the qualification.
        StringBuffer sbQualif = new StringBuffer(D2_IMAGE);
        sbQualif.append(" where ");
        sbQualif.append(DfDocbaseConstants.OBJECT_NAME);
        sbQualif.append(" = '");
        sbQualif.append(StringUtil.escapeQuote(getObjectName()));
        sbQualif.append("' ");
        // A null id means no d2_image carries this name. The unsaved new object itself cannot
        // match.
        IDfId objectId = getSession().getIdByQualification(sbQualif.toString());
        return objectId.isNull();
    }

    // ATTRIBUTES ACCESSORS

    @Override
    public String getCategory() throws DfException
    {
    	return getString(CATEGORY);
    }

    @Override
	public void setCategory(String category) throws DfException
	{
    	setString(CATEGORY,  category);
	}
}
