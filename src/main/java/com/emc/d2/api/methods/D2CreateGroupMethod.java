/*
 * Creates a repository group from the "-group_name", "-description" and "-group_address" arguments
 * and reports the outcome in a D2methodBean. An empty name gives a fatal result without touching
 * the repository. Otherwise a new dm_group is filled in and saved, and the success bean carries
 * the new group's object id. A DfException raised while creating the group is logged and returned
 * as a fatal bean holding its message, so it is not thrown to the caller.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;

import java.util.Locale;

import org.slf4j.Logger;

public final class D2CreateGroupMethod implements ID2Method {
	private static final Logger LOG = C6Logger.getAPILogger(D2CreateGroupMethod.class.getName());

	public static final String ARG_GROUP_NAME = "-group_name";
	public static final String ARG_GROUP_DESCRIPTION = "-description";
	public static final String ARG_GROUP_ADDRESS = "-group_address";


	@Override	
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		D2methodBean result = null;

		// Get method arguments
		final String sGroupName = argumentParser.getStringArgument(ARG_GROUP_NAME, "");
		final String sGroupDesc = argumentParser.getStringArgument(ARG_GROUP_DESCRIPTION, "");
		final String sGroupAddress = argumentParser.getStringArgument(ARG_GROUP_ADDRESS, "");

		// Check mandatory arguments
		if(sGroupName.length() == 0) {
			// A missing group name also lands here, because every argument defaults to the empty
			// string; nothing is created and no exception is raised.
			result = new D2methodBean(D2Method.RETURN_FATAL_STR, "0000000000000000");
		}
		else {
			try {
				// Create group
				LOG.info("Creating group :{}", sGroupName);
				IDfGroup group = (IDfGroup) session.newObject("dm_group");
				group.setGroupName(sGroupName);
				group.setDescription(sGroupDesc);
				// The address is set only when one is given, so an empty argument leaves the
				// attribute as newObject initialised it.
				if(sGroupAddress.length() > 0) {
					group.setGroupAddress(sGroupAddress);
				}
				// Nothing reaches the repository until save, and the object id logged and returned
				// below is read after it.
				group.save();
				// result
				LOG.info("Group created :{}", sGroupName);
				LOG.info("Return code :{}", D2Method.RETURN_SUCCESS_STR);
				LOG.info("Return message :{}", group.getObjectId().getId());
				result = new D2methodBean(D2Method.RETURN_SUCCESS_STR, group.getObjectId().getId());
			} catch(DfException de) {
				LOG.info("Error during group creation :{}", de.getMessage());
				result = new D2methodBean(D2Method.RETURN_FATAL_STR, de.getMessage());
			}
		}
		return result;
	}
}
