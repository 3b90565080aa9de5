/*
 * Stores a saved full-text search as a repository object of type d2c_query_opensearch, whose
 * object name and search term are repository attributes read and written through the inherited
 * sysobject getters and setters. The static saveD2QuerySearch finds an existing d2c_query record
 * by name and checks its permits. It replaces that record with a fresh d2c_query_opensearch object
 * when the type differs, then sets name, term and visibility. It ends in saveAndSecurityLink,
 * which saves, runs the D2 core method on the object id and refetches. The name lastSearch marks a
 * per-user last search, which is forced private.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.exceptions.D2cQueryAlreadyExistException;
import com.emc.d2.api.exceptions.D2cQueryNoChangeDisplayModePermitException;
import com.emc.d2.api.exceptions.D2cQueryNoWritePermitException;
import com.emc.d2.api.methods.D2CoreMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.preferences.DqlOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class D2cQueryOpensearch extends DfSysObject implements ID2cQueryOpensearch {

	/**
	 * Looks up by type d2c_query_opensearch and object name, and casts the result to
	 * ID2cQueryOpensearch.
	 */
	public static ID2cQueryOpensearch getInstanceByName(IDfSession session, String objectName) throws DfException, C6ObjectNotFoundByNameException {
		return (ID2cQueryOpensearch) DfSessionUtil.getObjectByName(session, "d2c_query_opensearch", objectName);
	}

	/**
	 * @see com.emc.d2.api.config.search.ID2cQueryCommon#getQueryParameters()
	 */
	@Override
	public Map getQueryParameters() throws DfException {
		Map result = new HashMap();

		String sName = this.getObjectName();
		// The last-search name is reported as an empty name, compared ignoring case, so
		// "LastSearch" yields object_name "" while "invoices" stays "invoices".
		if (sName.equalsIgnoreCase(DEFAULT_NAME))
			sName = "";

		result.put(DfDocbaseConstants.OBJECT_NAME, sName);
		result.put("search_term", this.getSearchTerm());

		return result;
	}

	/**
	 * Builds the object in memory only; the caller must save it. It is stamped with migrate
	 * version 2 and owned by the session's login user.
	 */
	public static ID2cQueryOpensearch newObject(IDfSession session, String objectName) throws DfException {
		ID2cQueryOpensearch result = (ID2cQueryOpensearch) session.newObject("d2c_query_opensearch");

		result.setObjectName(objectName);
		((IDfSysObject) result).setInt(MIGRATE_VERSION, CURRENT_MIGRATE_VERSION);
		((IDfSysObject) result).setOwnerName(session.getLoginUserName());

		return result;
	}

	/**
	 * @see com.emc.d2.api.config.search.ID2cQueryCommon#getObjectName()
	 */
	@Override
	public String getObjectName() throws DfException {
		return this.getString(DfDocbaseConstants.OBJECT_NAME);
	}

	/**
	 * @see com.emc.d2.api.config.search.ID2cQueryCommon#setObjectName(String)
	 */
	@Override
	public void setObjectName(String objectName) throws DfException {
		this.setString(DfDocbaseConstants.OBJECT_NAME, objectName);
	}

	@Override
	public String getSearchTerm() throws DfException {
		return this.getString("search_term");
	}

	@Override
	public void setSearchTerm(String searchTerm) throws DfException {
		this.setString("search_term", searchTerm);
	}

	@Override
	public boolean isPublic() throws DfException {
		return this.getBoolean(ID2cQueryCommon.IS_PUBLIC);
	}

	@Override
	public void setIsPublic(boolean flag) throws DfException {
		this.setBoolean(ID2cQueryCommon.IS_PUBLIC, flag);
	}

	/**
	 * Returns the id of the saved query. A null or empty name means the user's last search. An
	 * existing named search needs isOverwrite, and any existing object needs write permit. A named
	 * search of another query type also needs delete permit before it is destroyed and recreated.
	 */
	public static IDfId saveD2QuerySearch(IDfSession session, String sName, String sSearchTerm, boolean isOverwrite, boolean isPublic) throws DfException {
		IDfId result = null;

		boolean isNew = false;

		ID2cQueryOpensearch query;

		if (sName == null || sName.length() == 0)
			sName = DEFAULT_NAME;

		StringBuffer qualification = new StringBuffer(128);

		qualification.append(ID2cQuery.D2C_QUERY);
		qualification.append(" where object_name = '");
		// Single quotes in the name are escaped so the name stays one DQL string literal.
		qualification.append(StringUtil.escapeQuote(sName));
		qualification.append("'");

		// Each user has their own last search, so the lookup is limited to the current user's row;
		// named searches match any owner.
		if (sName.equalsIgnoreCase(DEFAULT_NAME)) {
			qualification.append(" and owner_name = USER");
		}

		// Newest id first, so when several objects share the name the one with the highest
		// r_object_id is picked.
		qualification.append(" order by r_object_id desc");

		// The qualification selects from d2c_query, so the match may be any query subtype, not
		// just an opensearch one.
		IDfSysObject sysObject = (IDfSysObject) session.getObjectByQualification(qualification.toString());

		if (sysObject != null) {
			if (sysObject.getPermit() < IDfACL.DF_PERMIT_WRITE) {
				throw new D2cQueryNoWritePermitException(session);
			}

			String typeName = sysObject.getTypeName();

			// A last search of another type is replaced after only the write-permit check above;
			// no delete-permit check is made here.
			if (sName.equals(DEFAULT_NAME)) {
				if (!typeName.equals("d2c_query_opensearch")) {
					sysObject.destroy();
					query = (ID2cQueryOpensearch) session.newObject("d2c_query_opensearch");
					((IDfSysObject) query).setInt(MIGRATE_VERSION, CURRENT_MIGRATE_VERSION);
					((IDfSysObject) query).setOwnerName(session.getLoginUserName());
					isNew = true;
				} else {
					query = (ID2cQueryOpensearch) sysObject;
				}
			} else {
				// Saving under a taken name without overwrite fails rather than replacing the
				// other search.
				if (isOverwrite == false)
					throw new D2cQueryAlreadyExistException(session);

				if (!typeName.equals("d2c_query_opensearch")) {
					// Switching a named search to the opensearch type destroys the old object, so
					// delete permit is required first.
					if (sysObject.getPermit() < IDfACL.DF_PERMIT_DELETE) {
						throw new D2cQueryNoChangeDisplayModePermitException(session);
					}

					sysObject.destroy();
					query = (ID2cQueryOpensearch) session.newObject("d2c_query_opensearch");
					((IDfSysObject) query).setInt(MIGRATE_VERSION, CURRENT_MIGRATE_VERSION);
					((IDfSysObject) query).setOwnerName(session.getLoginUserName());
					isNew = true;
				} else {
					query = (ID2cQueryOpensearch) sysObject;
				}
			}
		} else {
			query = (ID2cQueryOpensearch) session.newObject("d2c_query_opensearch");
			((IDfSysObject) query).setInt(MIGRATE_VERSION, CURRENT_MIGRATE_VERSION);
			((IDfSysObject) query).setOwnerName(session.getLoginUserName());
			isNew = true;
		}

		query.setObjectName(sName);
		query.setSearchTerm(sSearchTerm);

		// A last search is always private, whatever isPublic says.
		if(query.isLastSearch()){
			query.setIsPublic(false);
		}else {
			query.setIsPublic(isPublic);
		}

		// A newly created last search is linked into the user's resources folder before its first
		// save. An existing one is only saved, keeping its folder links.
		if(query.isLastSearch() && !isNew){
			query.save();
		}else if(query.isLastSearch() && isNew){

			DfObjectUtil.linkToResourcesFolder((IDfSysObject) query, session.getUser(null).getUserName(), true);

			query.save();
		}


		// Every path ends here, so a last search is saved twice: once above and once inside this
		// call.
		query.saveAndSecurityLink();

		result = query.getObjectId();

		return result;
	}

	/**
	 * Saves first so the object id exists. It then runs D2CoreMethod with -id and -naming false.
	 * Any open transaction is committed beforehand, so the caller's pending work cannot be rolled
	 * back after this call.
	 */
	@Override
	public void saveAndSecurityLink() throws DfException {
		boolean isTransaction = false;

		this.save();

		Map arguments = new HashMap();
		arguments.put("-id", this.getObjectId());
		arguments.put("-naming", Boolean.FALSE);

		// Commit any open transaction before running the D2 core method, and reopen it afterwards
		if(this.getSession().isTransactionActive()) {
			this.getSession().getSessionManager().commitTransaction();
			isTransaction = true;
		}

		try {
			D2Method.start(this.getSession(), D2CoreMethod.class, arguments);

			// Reloads the object so later reads see any attributes the core method changed on the
			// server.
			this.fetch(null);
		} finally {
			// Reopens the transaction only if one was open, even when the core method throws.
			if (isTransaction && (this.getSession().getSessionManager() != null)) {
				this.getSession().getSessionManager().beginTransaction();
			}
		}
	}

	@Override
	public List getColNames() throws DfException {
		// Result lists always hold a single column, description.
		List result = new ArrayList();
		result.add("description");
		return result;
	}

	public String getSearchedType() throws DfException {
		return null;
	}

	@Override
	public List getSearchedTypes() throws DfException {
		return null;
	}

	@Override
	public DqlOrder getDqlOrder() throws DfException {
		return null;
	}

	@Override
	public boolean isLastSearch() throws DfException {
		// True for lastSearch in any letter case.
		return this.getObjectName().equalsIgnoreCase(DEFAULT_NAME);
	}

	@Override
	public void link(String folderSpec) throws DfException {
		// The given folder spec is passed through D2QueryConfig.getRootFolderId with this object,
		// and the resulting id is what gets linked.
		folderSpec = D2QueryConfig.getRootFolderId(this.getSession(), this, folderSpec).toString();
		super.link(folderSpec);
	}

	@Override
	public XmlNode getXmlExport() throws DfException {
		return null;
	}

	@Override
	public void importXml(XmlNode xmlImport) throws DfException {
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	@Override
	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
	}

}
