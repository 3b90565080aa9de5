/*
 * Keeps the repository auditing setup as parallel repeating type and event attributes on a
 * d2_dctmaudit_config object, and on save pushes it into the audit trail manager. getInstance
 * returns an existing such object or a new unsaved one. save first reads the previously stored
 * events, then saves and applies the default ACL. Then, if the user holds extended privilege 8, it
 * unregisters every old or new configured event from every type and registers each current
 * type/event pair again. The remaining methods edit the pairs or read simple flags.
 */
package com.emc.d2.api.config.modules.audit;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfAuditTrailManager;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class D2DctmAuditConfig extends D2SysObject implements ID2DctmAuditConfig {
	/**
	 * getObjectByQualification is given only the type name, so any matching object may be
	 * returned; the new object is not saved here.
	 */
	public static ID2DctmAuditConfig getInstance(IDfSession session) throws DfException {
		ID2DctmAuditConfig auditConfig = (ID2DctmAuditConfig) session.getObjectByQualification("d2_dctmaudit_config");
		if (auditConfig == null) {
			auditConfig = (ID2DctmAuditConfig) session.newObject("d2_dctmaudit_config");
		}

		return auditConfig;
	}

	public void save() throws DfException {
		linkIfNew("d2_dctmaudit_config");

		// A set, so an event configured for several types is handled once. It starts with the
		// events stored before this edit, read before the save overwrites them, so that an event
		// removed from the config is unregistered too.
		final Set<String> eventsAudit = new HashSet<String>();
		// A new object has nothing stored yet, so the query is skipped.
		if (!isNew()) {
			IDfCollection stored = new DfQuery("select event from d2_dctmaudit_config where r_object_id = '"
					+ getObjectId().getId() + "'").execute(getSession(), IDfQuery.DF_READ_QUERY);
			try {
				while (stored.next()) {
					eventsAudit.addAll(DfQueryUtil.getRepeatingList(stored, "event"));
				}
			} finally {
				stored.close();
			}
		}
		// Must come after the stored-event query, which would otherwise read the new values.
		super.save();

		D2Config.setDefaultACL(this);

		// extended privilege 8: user may configure auditing
		if ((getSession().getUser(null).getUserXPrivileges() & 8) != 0) {
			final IDfAuditTrailManager auditTrailManager = getSession().getAuditTrailManager();

			// The count comes from type but is also used to index event, so both lists must stay
			// the same length.
			final int count = getObjectTypeCount();

			for (int i = 0; i < count; i++) {
				String event = getRepeatingString("event", i);
				// Adds the current events to the old ones, so the unregister pass below covers
				// both.
				eventsAudit.add(event);
			}

			// Clears every configured event, old and new, from every type in the repository before
			// registering again. This means a type or event removed from the config loses its
			// registration too.
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL("select name as object_name from dm_type");
				col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
				while (col.next()) {
					String typeName = col.getString(DfDocbaseConstants.OBJECT_NAME);
					// Only events in the combined set are unregistered; other events registered on
					// a type are left alone.
					IDfList eventsForType = auditTrailManager.getRegisteredEventsForType(typeName, null, null, null);
					for (int i = 0; i < eventsForType.getCount(); i++) {
						String tmpEvent = eventsForType.getString(i);
						if (eventsAudit.contains(tmpEvent)) {
							auditTrailManager.unregisterEventForType(typeName, tmpEvent, null, null, null);
						}
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

			// Pairs with an empty type or event, or with a type that is not installed, are skipped
			// without error.
			for (int i = 0; i < count; i++) {
				String typeName = getRepeatingString("type", i);
				String event = getRepeatingString("event", i);
				if (typeName != null && typeName.length() != 0 && event != null && event.length() != 0) {
					if (DfTypeUtil.isInstalled(getSession(), typeName)) {
						auditTrailManager.registerEventForType(typeName, event, false, null, null, null, false, 0, null, null);
					}
				}
			}
		}
	}

	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	}

	public int getObjectTypeCount() throws DfException {
		return getValueCount("type");
	}

	public String getObjectType(int pos) throws DfException {
		return getRepeatingString("type", pos);
	}

	public void reset() throws DfException {
		removeAll("type");
		removeAll("event");
	}

	/**
	 * Replaces all pairs of one type; e.g. setEvents("dm_document", [a, b]) leaves two new pairs,
	 * (dm_document, a) and (dm_document, b), at the end.
	 */
	public void setEvents(String objectType, List events) throws DfException {
		removeEvents(objectType);

		final int count = events.size();
		for (int i = 0; i < count; i++) {
			appendString("type", objectType);
			appendString("event", (String) events.get(i));
		}
	}

	public void removeEvents(String objectType) throws DfException {
		final int count = getValueCount("type");
		// Walks backwards so that removing index i does not shift the indexes still to visit; type
		// and event are removed at the same index to keep them aligned.
		for (int i = count - 1; i >= 0; i--) {
			String tmpObjectType = getRepeatingString("type", i);
			if (tmpObjectType.equals(objectType)) {
				remove("type", i);
				remove("event", i);
			}
		}
	}

	public boolean isConnectionAudited() throws DfException {
		boolean result = false;

		if (hasAttr("is_connection_audited")) {
			result = getBoolean("is_connection_audited");
		}

		return result;
	}

	public void setConnectionAudited(boolean isConnectionAudited) throws DfException {
		// Unlike the other setters, this one has no hasAttr guard.
		setBoolean("is_connection_audited", isConnectionAudited);
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	public boolean isLocked() throws DfException {
		// Reads false when the object has no lock_config attribute, and setLocked ignores the call
		// in that case.
		return hasAttr("lock_config") ? getBoolean("lock_config") : false;
	}

	public void setLocked(boolean lock) throws DfException {
		if (hasAttr("lock_config")) {
			setBoolean("lock_config", lock);
		}
	}

	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}
}
