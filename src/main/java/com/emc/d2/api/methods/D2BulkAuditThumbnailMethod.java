/*
 * Records a d2_thumbnail_get audit event for each object id passed in -list_id, attributing it to
 * the -caller_login user. execute loads each object through the session and hands it to
 * D2AuditConfig.apply. An id that cannot be found, or an audit call that throws, is logged and the
 * loop moves on to the next id. A missing id list ends the run with nothing audited.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public class D2BulkAuditThumbnailMethod extends Object implements ID2Method
{

    public static final String ARG_LIST_ID = "-list_id";

    /** Access to application logs. */
    private static final Logger          LOG                        = C6Logger.getAPILogger(D2BulkAuditThumbnailMethod.class.getName());

    public D2BulkAuditThumbnailMethod()
    {
        super();

    }

    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale,
                    ArgumentParser argumentParser) throws Exception
    {
        List<String> listIds = argumentParser.getListArgument(ARG_LIST_ID);
        // The caller login defaults to an empty string when absent, and that value is still passed
        // to the audit call.
        String userName = argumentParser.getStringArgument("-caller_login", "");
        LOG.info("Running D2BulkAuditThumbnailMethod .execute... for user name " + userName);
        LOG.info("Running D2BulkAuditThumbnailMethod in   object list " + listIds);
        // A null list returns early; an empty list simply runs the loop zero times.
        if (listIds == null)
        {
            LOG.debug("Object List null, no audit needed");
            return null;
        }

        if (listIds != null)
        {

            IDfPersistentObject perObject = null;
            for (String objectId : listIds)
            {
                try
                {
                    // Only not-found errors are caught around this lookup; any other exception
                    // from getObject propagates out of execute and skips the remaining ids.
                    perObject = session.getObject(new DfId(objectId));

                    if (perObject != null)
                    {

                        try
                        {
                            // The audit call is wrapped separately, so a failure for one object is
                            // logged with its id and the loop continues.
                            D2AuditConfig.apply(perObject, "d2_thumbnail_get", userName, true, null, null, null, null, null);
                        }
                        catch (Exception ex2)
                        {
                            LOG.error("Failed in Audit event in d2_thumbnail_get  call for object id: " + objectId + " " + ex2.getMessage());


                        }


                    }
                }
                catch (C6ObjectNotFoundException | DfIdNotFoundException confe)
                {
                    LOG.error("Object not found " + objectId + " " + confe.getMessage());
                }



            }
        }

        // Returns null whenever the loop completes; per-object outcomes are visible only in the
        // log.
        return null;
    }

}
