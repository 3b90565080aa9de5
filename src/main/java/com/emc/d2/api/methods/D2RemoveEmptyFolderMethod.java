/*
 * Deletes empty folders below the comma-separated -paths of the job. Whole passes repeat until a
 * pass deletes nothing, because removing a folder can leave its parent empty. Arguments are read
 * from the job object, not the argument parser, and nothing happens when job is null. Each pass
 * runs one DQL query per path, finds objects of -object_type (dm_folder by default) that contain
 * no sysobject, grants the session user delete permission where needed, and destroys them.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Implementation of the method to remove empty folders
 */
public final class D2RemoveEmptyFolderMethod implements ID2Method
{
    /** Logger */
    private static final Logger LOG = C6Logger.getAPILogger(D2RemoveEmptyFolderMethod.class.getName());

    /** Argument {@value} */
    public static final String ARG_PATHS = "-paths";
    /** Argument {@value} */
    public static final String ARG_OBJECT_TYPE = "-object_type";
    

    /**
     * {@inheritDoc}
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
    {
        if (job != null)
        {
            String paths = DfJobEx.getJobArgumentString(job, ARG_PATHS, null);
            String objectType = DfJobEx.getJobArgumentString(job, ARG_OBJECT_TYPE, DfDocbaseConstants.DM_FOLDER);

            // Paths full path 
            List<String> pathList = StringUtil.split(paths, ',');
            // Each loop iteration is a full pass: with /P/x/y where only y is empty, pass 1
            // deletes y, pass 2 deletes the now empty x, and pass 3 deletes nothing and ends the
            // loop.
            LOG.info("PATHS : {}", pathList);
            // do we need to relaunch ?
            while (execute(session, pathList, objectType) != 0)
                LOG.info("============================================================================");
        }
        return null;
    }
    
    /**
     * Method to do the real test and delete
     * @param session - the session
     * @param pathList list of folder paths to follow
     * @param objectType the type of object to check
     * @return the number of empty folder deleted
     * @throws Exception error occured
     */
    private static int execute(IDfSession session, List<String> pathList, String objectType) throws Exception
    {
        IDfFolder folder;
        IDfId objectId;
        int result;

        result = 0;

        for (String path : pathList)
        {
            // escape
            String dqlPath = StringUtil.escapeQuote(path);
            // Quotes in the path are escaped for the DQL literal, while objectType is inserted as
            // given.
            StringBuffer dql = new StringBuffer(128);
        
            dql.append("select r_object_id from ");
            dql.append(objectType);
            // dm_sysobject(all) includes non-current versions, so a folder that holds only old
            // versions is not treated as empty.
            dql.append(" f where not exists (select distinct i_folder_id from dm_sysobject(all) where any i_folder_id = f.r_object_id");
            // The inner folder() condition limits the children checked to the path, and the outer
            // one limits the candidate folders to it.
            dql.append(" and (folder('");
            dql.append(dqlPath);
            dql.append("', descend))) and (folder('");
            dql.append(dqlPath);
            dql.append("', descend))");

            // call DQL
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try
            {
                query.setDQL(dql.toString());
                col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
                // Only folders empty when the query ran are returned; folders emptied by these
                // deletions are found in the next pass.
                while (col.next())
                {
                        objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                        folder = (IDfFolder) session.getObject(objectId);
                        // The path is read before destroy so it can still be logged afterward.
                        String folderPath = folder.getFolderPath(0);
                        try
                        {
                            // The grant is saved before destroy so the delete runs with the new
                            // permission.
                            if (folder.getPermit() != IDfACL.DF_PERMIT_DELETE)
                            {
                                folder.grant(session.getLoginUserName(), IDfACL.DF_PERMIT_DELETE, null);
                                folder.save();
                            }
                            folder.destroy();
                            LOG.info(folderPath);
                            result++;
                        }
                        catch (DfException e)
                        {
                            // A failed folder is logged and not counted, so a folder that fails
                            // every time cannot keep the outer loop running.
                            LOG.error("ERROR FOR {}", objectId);
                            LOG.error("{}", e);
                        }
                }
            }
            finally
            {
                // Closes the collection even when an exception leaves the loop.
                if (col != null)
                    col.close();
            }
        }
        // Sum of deletions over all paths in this pass.
        return result;
    }
}
