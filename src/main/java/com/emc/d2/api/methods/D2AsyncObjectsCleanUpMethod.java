/*
 * Deletes d2_async_operation objects of one operation type, run either as a job or as a method
 * with arguments. execute reads the type and two ages in minutes and rejects empty or sub-minute
 * input. deleteAsyncObjects then runs the DQL built by prepareDql and destroys each returned
 * object in turn. Finished operations go once older than the age, not-started or running ones only
 * once older than the abandoned age.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.methods.D2AsyncOperation;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Deletes d2_async_operation objects of a given operation type: finished ones older than an age,
 * and not started or running ones older than an abandoned age (both in minutes).
 *
 */
public final class D2AsyncObjectsCleanUpMethod  implements ID2Method
{

    /** Access to application logs. */
    private static final Logger			LOG							= C6Logger.getAPILogger(D2AsyncObjectsCleanUpMethod.class.getName());
    
    /**
     * Argument names, looked up either in the job's arguments or in the method arguments; both
     * ages are in minutes.
     */
    private static final String ARG_AGE = "-age";
    
    private static final String ARG_OPERATION_TYPE = "-operation_type";
    
    private static final String ARG_ABANDONED_OPERATION_AGE = "-abandoned_operation_age"; 
    public D2AsyncObjectsCleanUpMethod()
    {
    }

    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale,
        ArgumentParser argumentParser) throws Exception
    {
        
        // comes from job
        int age;
        int abandonedOperationAge;
        String operationType;
        // A non-null job supplies the arguments; otherwise they come from the argument parser.
        // Missing ages default to -1 and a missing type to null, so absent arguments fall into the
        // checks below.
        if ( job != null )
        {
            age = DfJobEx.getJobArgumentInt(job, ARG_AGE, -1);
            abandonedOperationAge = DfJobEx.getJobArgumentInt(job, ARG_ABANDONED_OPERATION_AGE, -1);
            operationType = DfJobEx.getJobArgumentString(job, ARG_OPERATION_TYPE, null);
        }
        // comes from Method's Object
        else
        {
            age = argumentParser.getIntArgument(ARG_AGE,  -1);
            abandonedOperationAge = argumentParser.getIntArgument(ARG_ABANDONED_OPERATION_AGE,  -1);
            operationType = argumentParser.getStringArgument(ARG_OPERATION_TYPE,null);
        }
        if ( StringUtil.isNullOrEmpty(operationType))
        {
            LOG.error("The operation type in D2AsyncObjectCleanMethod is empty" );
            return null;
        }
        
        // Either age missing or below 1 stops the run with nothing deleted; e.g. -age 60 with no
        // -abandoned_operation_age yields -1 and nothing is removed.
        if ( (age < 1) || (abandonedOperationAge<1))
        {
            LOG.error("The age and abandoned age in D2AsyncObjectCleanMethod needs to be 1 minute or more" );
            return null;
        }
        
        deleteAsyncObjects(session,operationType, age, abandonedOperationAge);
        
      
        // Returns null on every path that completes; validation problems are only reported through
        // the log.
        return null;

        
    }
    
    private void deleteAsyncObjects(IDfSession session,String operationType, int age, int abandonedOperationAge ) throws DfException
    {
        
        String dql = prepareDql(operationType, age, abandonedOperationAge);
            
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {            
            query.setDQL(dql);
            // The collection is closed in the finally block whether or not iteration throws.
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            while (col.next())
            {
                IDfId id = col.getId("r_object_id");
                
                // Each row's object is destroyed while the result collection is still open.
                delete(session, id);
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
        
       
    }
    
    /**
     * Builds the DQL selecting the async operations to delete; ages are in minutes and dates are compared in UTC.
     */
    private String prepareDql(String operationType, int age, int abandonedOperationAge)
    {
        // Java uses mm for minutes where the DQL Date pattern uses mi, so the two patterns
        // describe the same text and the formatted cutoff can be parsed back by DQL.
        String dateFormat = "MM/dd/yyyy HH:mm:ss";
        String dqlDateFormat = "MM/dd/yyyy HH:mi:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        // Cutoffs are formatted in UTC to match the ' utc' suffix inside the DQL Date call.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Cutoff is now minus the age; e.g. age 60 at 12:00:00 UTC gives 11:00:00, so finished
        // operations created before 11:00 are selected.
        String dateForAge = simpleDateFormat.format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(age)));
        String dateForAbandonedObjectAge = simpleDateFormat.format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(abandonedOperationAge)));
        
        // The first status pair (success, failed) is compared to the age cutoff, and the second
        // pair (not started, running) to the abandoned cutoff.
        String format="select r_object_id from d2_async_operation where operation_type='%s' "
            + "and ((status in (%d,%d) and r_creation_date < Date('%s utc','%s')) "
            + "or (status in (%d,%d) and r_creation_date < Date('%s utc','%s')))";
        
        // The operation type is quote-escaped before being placed inside the single-quoted
        // literal.
        String dql = String.format(format, StringUtil.escapeQuote(operationType),
                                         D2AsyncOperation.OPERATION_STATUS.SUCCESS.getStatusValue(),
                                         D2AsyncOperation.OPERATION_STATUS.FAILED.getStatusValue(), dateForAge, dqlDateFormat,
                                         D2AsyncOperation.OPERATION_STATUS.NOT_STARTED.getStatusValue(),
                                         D2AsyncOperation.OPERATION_STATUS.RUNNING.getStatusValue(),dateForAbandonedObjectAge,dqlDateFormat);
        LOG.info(dql);
        return dql;
    }
    
    /**
     * Errors are caught per object, so one object that cannot be fetched or destroyed does not
     * stop the rest of the loop.
     */
    private void delete(IDfSession session, IDfId asyncObjectId)
    {
        try
        {
            LOG.info("Deleting d2_async_operation object => " + asyncObjectId);
            IDfSysObject object = (IDfSysObject) session.getObject(asyncObjectId);
            object.destroy();
        }
        catch (DfException ex)
        {
            LOG.error("Delete failed for d2_async_operation objects", ex);
        }
    }
    
}
