/*
 * Destroys one or more sysobjects. Ids come from "-list_id"; when that list is empty, the single
 * "-id" argument is used instead. Objects are destroyed in list order, and a DfException for one
 * object is logged so the remaining ids are still processed.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2DeleteObjectMethod implements ID2Method {
	private static final Logger LOG = C6Logger.getAPILogger(D2DeleteObjectMethod.class.getName());

	public static final String ARG_LIST_ID = "-list_id";
	
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		List<IDfId> listIds = argumentParser.getListIdsArgument(ARG_LIST_ID);		
		// Fallback path: the list then holds exactly one entry, the "-id" value.
		if (listIds.size() == 0) {
			listIds = new ArrayList<IDfId>();
			listIds.add(argumentParser.getIdArgument("-id"));
		}
		
		for (int i = 0; i < listIds.size(); i++) {
			try {
				LOG.info("Destroying : {}", listIds.get(i));
				IDfId objectId = listIds.get(i);
				// Only DfException is caught below, so a failing cast or any other exception stops
				// the loop and leaves the later ids untouched.
				IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);
				sysObject.destroy();
			} catch (DfException e) {
				// Catch the exception in order to process all the list
				LOG.error(e.getMessage());
			}
		}
		
		return null;
	}
}
