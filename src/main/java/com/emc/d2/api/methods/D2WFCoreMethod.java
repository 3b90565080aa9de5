package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.workflows.D2WorkflowUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Applies the D2 core rules to the documents attached to a workflow workitem, then completes it on
 * its first forward activity. On any failure it is completed on its first reject activity instead,
 * and the error is rethrown.
 */
public final class D2WFCoreMethod implements ID2Method
{
	private static final Logger LOG =  C6Logger.getAPILogger(D2WFCoreMethod.class.getName());

	public static final String ARG_WORKITEM_ID 			= "-packageId";
	public static final String ARG_USER 			    = "-user";
	public static final String ARG_DOCBASE_NAME 	= "-docbase_name";
	public static final String ARG_TICKET 			= "-ticket";

	public String m_errors = "";

	public int m_package_index =0;

	/**
	 * Executes the method.
	 * ArgumentParser object is built for providing information about the method arguments set.
	 * Available arguments are:
	 * -caller_login, {@link #ARG_WORKITEM_ID}, -create, -naming, -autolink, -security, -force_security.
	 *
	 * @param session is IDfSession the method is called with.
	 * @param job is an IDfSysObject representing the job object in Documentum.
	 * @param locale is the locale of the caller.
	 * @param argumentParser is an ArgumentParser object built by the server for getting the method arguments.
	 * @return the D2 Methods Status
	 */
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {

		IDfWorkitem dfWI = null;

        // get the arguments
		try{

            String sCallerLogin = argumentParser.getStringArgument("-caller_login", "");

			// get package ID ( workitem )
	        IDfId wi_id = argumentParser.getIdArgument(ARG_WORKITEM_ID);
            LOG.info("Workitem ID: {}",wi_id.getId());

	        dfWI = (IDfWorkitem)session.getObject(wi_id);
            LOG.info("Get packaged documents...");

            List listPackagedSysObjects = D2WorkflowUtils.getPackagedSysObjects(dfWI);
            // A workitem with no attached sysobjects counts as a failure and goes down the reject
            // path.
            if(listPackagedSysObjects == null || listPackagedSysObjects.size() == 0)
                throw new Exception("Attached document(s) not found.");

            LOG.info("Workitem acquire...");
            if(dfWI.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant"))
            	dfWI.acquire();

            LOG.info("Applying...");
			// -create and -force_security default to off; naming, auto-link and security default
			// to on.
			boolean isCreate = argumentParser.getBooleanArgument("-create",false);
			boolean isApplyNaming = argumentParser.getBooleanArgument("-naming",true);
			boolean isApplyAutoLink = argumentParser.getBooleanArgument("-autolink",true);
			boolean isApplySecurity = argumentParser.getBooleanArgument("-security",true);
            boolean isForceSecurity = argumentParser.getBooleanArgument("-force_security", false);

			D2CoreMethod.execute(sCallerLogin, session, null, listPackagedSysObjects, isCreate, isApplyNaming, isApplyAutoLink, isApplySecurity, isForceSecurity);

            IDfList dlSwitchActs = dfWI.getForwardActivities();
            IDfList ldSelectedActs = new DfList();
            // Only the first forward activity is chosen; with none, the workitem completes without
            // an explicit output.
            if(dlSwitchActs != null && dlSwitchActs.getCount() > 0){
                ldSelectedActs.append(dlSwitchActs.get(0));
                dfWI.setOutputByActivities(ldSelectedActs);
            }

            LOG.info("D2CoreMethod done.");
			dfWI.complete();
		}catch(Exception e){

            IDfList dlSwitchActs = null;
            // dfWI is still null when loading the workitem failed, and then nothing is completed.
            if(dfWI != null)
                dlSwitchActs = dfWI.getRejectActivities();
            if(dlSwitchActs != null && dlSwitchActs.getCount() > 0 && dfWI != null){
                if(dfWI.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant"))
                    dfWI.acquire();
                IDfList ldSelectedActs = new DfList();
                ldSelectedActs.append(dlSwitchActs.get(0));
                dfWI.setOutputByActivities(ldSelectedActs);
                LOG.info("ERROR : {} ", e.getMessage());
                dfWI.complete();
            }
			throw e;
		}
		return null;
	}
}
