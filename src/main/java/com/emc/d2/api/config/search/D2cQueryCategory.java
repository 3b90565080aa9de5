/*
 * Represents a saved-search folder of type d2c_query_category, with an is_public flag and a list
 * of reader groups. link resolves node keys through D2QueryConfig.getRootFolderId. initACL
 * rebuilds permissions from the readers, the public flag and the query configuration's public
 * security groups. Every object_name change made through setString is routed to renameTo, so
 * dependent query form paths follow the new name.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfFolder;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.d2.api.config.modules.search.ID2QueryFormConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class D2cQueryCategory extends DfFolder implements ID2cQueryCategory {

	private static final Logger LOG = C6Logger
			.getAPILogger(D2cQueryCategory.class.getName());

	@Override
	public void setPublic(boolean isPublic) throws DfException {
		setBoolean("is_public", isPublic);
	}

	@Override
	public void setReaderGroupsNames(List<String> readerGroupsNames)
			throws DfException {
		// Replaces all reader groups; initACL later turns each existing one into a read grant.
		removeAll("reader_groups");
		for (int i = 0; i < readerGroupsNames.size(); i++) {
			appendString("reader_groups", readerGroupsNames.get(i));
		}
	}

	@Override
	public List<String> getReaderGroupsNames() throws DfException {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < getValueCount("reader_groups"); i++) {
			result.add(getRepeatingString("reader_groups", i));
		}
		return result;
	}

	@Override
	public void link(String folderSpec) throws DfException {
		// Node keys resolve to the root folder id, creating the folder if it is absent. Any other
		// value is treated as an id string and passed through.
		folderSpec = D2QueryConfig.getRootFolderId(getSession(), this,
				folderSpec).toString();
		super.link(folderSpec);
	}

	@Override
	public void initACL() throws DfException {
		// Works on a freshly fetched copy of this object. After that copy is saved, fetch(null)
		// reloads this instance so it reflects the new permissions.
		IDfSysObject sysObject = (IDfSysObject) getSession().getObject(
				getObjectId());

		// remove all current accessors
		for (int i = sysObject.getAccessorCount() - 1; i >= 0; i--) {
			// Revoking from the last index down keeps the remaining lower indices valid while
			// entries are removed.
			sysObject.revoke(sysObject.getAccessorName(i), null);
		}

		// and initialize them
		sysObject.grant("admingroup", IDfACL.DF_PERMIT_DELETE, null);

		// set reader
		boolean readersDefined = false;
		for (int i = 0; i < sysObject.getValueCount("reader_groups"); i++) {
			String groupName = sysObject.getRepeatingString("reader_groups", i);
			// Only existing groups other than admingroup get read, so admingroup keeps the delete
			// grant above. If no group qualifies, dm_world gets read; otherwise dm_world gets
			// none.
			if (getSession().getGroup(groupName) != null
					&& !groupName.equalsIgnoreCase("admingroup")) {
				sysObject.grant(groupName, IDfACL.DF_PERMIT_READ, null);
				readersDefined = true;
			}
		}
		if (!readersDefined) {
			sysObject.grant("dm_world", IDfACL.DF_PERMIT_READ, null);
		} else {
			sysObject.grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
		}

		// set access
		if (sysObject.getBoolean("is_public")) {
			// For a public category with no public security groups, the owner gets delete and
			// dm_world is granted read after the reader step. For example, readers [staff] first
			// set dm_world to none, then this branch sets it to read. When groups are configured,
			// each existing one except admingroup gets delete.
			ID2QueryConfig queryConfig = D2QueryConfig.getInstance(getSession());
			if (queryConfig.getPublicSecurityGroupCount() == 0) {
				sysObject.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);
				sysObject.grant("dm_world", IDfACL.DF_PERMIT_READ, null);
			} else {
				for (int i = 0; i < queryConfig.getPublicSecurityGroupCount(); i++) {
					String groupName = queryConfig.getPublicSecurityGroupName(i);
					if (getSession().getGroup(groupName) != null
							&& !groupName.equalsIgnoreCase("admingroup")) {
						sysObject.grant(groupName, IDfACL.DF_PERMIT_DELETE, null);
					}
				}
			}
		} else {
			// Private categories give the owner delete and dm_world none, while reader group
			// grants stay.
			sysObject.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);
			sysObject.grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
		}

		sysObject.save();
		fetch(null);
	}

	@Override
	public void setString(String attrName, String attrValue)
			throws DfException {
		// Setting object_name through setString goes through renameTo instead of writing the name
		// directly.
		if (attrName.equals(DfDocbaseConstants.OBJECT_NAME)) {
			renameTo(attrValue);
		} else {
			super.setString(attrName, attrValue);
		}
	}

	/**
	 * Only a saved object with a non-blank name that actually changes is saved at once and has
	 * dependent query form paths rewritten. Only the first path segment equal to the old name is
	 * replaced. For example, "/Public searches/Old/Sub" renamed from "Old" to "New"
	 * gives "/Public searches/New/Sub". All other cases just set the name.
	 */
	public void renameTo(String newObjectName) throws DfException {
		if (!isNew() && getObjectName().length() != 0
				&& !getObjectName().equals(newObjectName)) {
			String oldObjectName = getObjectName();
			LOG.info("Rename category {} to {}", oldObjectName, newObjectName);
			super.setString(DfDocbaseConstants.OBJECT_NAME, newObjectName);
			save();

			String dql = "select r_object_id from d2_queryform_config";
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql);
				col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
				while (col.next()) {
					IDfId queryFormConfigId = col
							.getId(DfDocbaseConstants.R_OBJECT_ID);
					ID2QueryFormConfig queryFormConfig = (ID2QueryFormConfig) getSession()
							.getObject(queryFormConfigId);
					String path = queryFormConfig.getPath();

					// pos is where the old name starts in path, matched only as a whole segment,
					// so renaming Old leaves a segment named Older untouched.
					int pos = indexOfSegment(path, oldObjectName);
					if (pos != -1) {
						int posEnd = path.indexOf("/", pos);
						String begin = path.substring(0, pos);
						String end = "";
						if (posEnd != -1) {
							end = path.substring(posEnd);
						}
						path = begin + newObjectName + end;
						queryFormConfig.setPath(path);
						queryFormConfig.save();
					}
				}
			} finally {
				if (col != null)
					col.close();
			}
		} else {
			super.setString(DfDocbaseConstants.OBJECT_NAME, newObjectName);
		}
	}

	/**
	 * Prefixing a slash lets a name at the start of path match like any other segment. Because the
	 * extra slash shifts everything by one, the slash's index in slashed equals the name's index
	 * in path. For example, with path Old/Sub and name Old, slashed is /Old/Sub, i is 0 and a
	 * slash follows, so 0 is returned. A hit followed by another character, as in /Older, is
	 * skipped and the search continues.
	 */
	private static int indexOfSegment(String path, String name) {
		String slashed = "/" + path;
		for (int i = slashed.indexOf("/" + name); i != -1; i = slashed.indexOf("/" + name, i + 1)) {
			int after = i + 1 + name.length();
			if (after == slashed.length() || slashed.charAt(after) == '/') {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isPublic() throws DfException {
		return getBoolean("is_public");
	}
}
