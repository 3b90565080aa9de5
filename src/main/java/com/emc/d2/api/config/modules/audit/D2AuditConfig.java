/*
 * Reads and edits the audit settings stored on a d2_audit_config object and writes audit trail
 * entries for events. The static apply methods find the config that is valid for an object, check
 * that the event is listed in audited_events, and create an audit trail record. For events in
 * AUDITED_PROPERTIES_EVENTS, that record also carries the configured audited properties. After
 * auditing, apply and applyOnVersion pass the event to the subscription module when its method is
 * installed, and apply also clears the object's audit dump for properties events. The instance
 * getters and setters work on repeating attributes, and several are guarded by hasAttr so that a
 * missing attribute reads as false or empty.
 */
package com.emc.d2.api.config.modules.audit;

import com.documentum.fc.client.DfAttributeValueException;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditDump;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ClassUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.subscription.D2SubscriptionConfig;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2SubscriptionMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.MessagingException;

import org.slf4j.Logger;

public final class D2AuditConfig extends D2ModuleConfig implements ID2AuditConfig {
	private final static Logger LOG = C6Logger.getAPILogger(D2AuditConfig.class.getName());
	/**
	 * Case-insensitive set, filled once by the static block from the keys of the bundle named by
	 * ClassUtil.getBaseClassName().
	 */
	public final static Set<String> AUDITABLE_EVENTS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Events whose audit record carries the audited properties. The set is static and not final,
	 * and addAuditedPropertiesEvent adds to it, so it is shared by all callers. Unlike
	 * AUDITABLE_EVENTS, it matches case-sensitively.
	 */
	public static Set<String> AUDITED_PROPERTIES_EVENTS = new TreeSet<String>();

	static {
		// Each bundle key is taken as an event name.
		final String name = ClassUtil.getBaseClassName();
		final MultiResourceBundle bundle = MultiResourceBundle.getBundle(name);
		final Enumeration enumeration = bundle.keys();
		while (enumeration.hasMoreElements()) {
			final String element = (String) (enumeration.nextElement());
			AUDITABLE_EVENTS.add(element);
		}

		AUDITED_PROPERTIES_EVENTS.add("d2_properties_save");
		AUDITED_PROPERTIES_EVENTS.add("d2_mass_update");
		AUDITED_PROPERTIES_EVENTS.add("d2_create");
		AUDITED_PROPERTIES_EVENTS.add("d2_import");
	}

	public static ID2AuditConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
		return (ID2AuditConfig) DfSessionUtil.getObjectByName(session, "d2_audit_config", objectName);
	}

	public static ID2AuditConfig newObject(IDfSession session, String objectName) throws DfException {
		return (ID2AuditConfig) D2ModuleConfig.newObject(session, "d2_audit_config", objectName);
	}

	public static ID2AuditConfig findValidConfig(IDfPersistentObject persistentObject) throws DfException {
		return findValidConfig(persistentObject, null);
	}

	/**
	 * Returns null when no config name applies to the object, so callers must check for null.
	 * userName is passed on to the name lookup.
	 */
	public static ID2AuditConfig findValidConfig(IDfPersistentObject persistentObject, String userName) throws DfException {
		ID2AuditConfig result = null;
		final String configName = findValidConfigName(persistentObject, "d2_audit_config", userName);
		if (configName != null) {
			result = getInstanceByName(persistentObject.getSession(), configName);
		}

		return result;
	}

	public static IDfPersistentObject apply(IDfPersistentObject persistentObject, String eventName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5) throws DfException {
		return apply(persistentObject, eventName, null, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5);
	}

	public static IDfPersistentObject applyWithWorkflowId(IDfPersistentObject persistentObject, String eventName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5, IDfId workflowId) throws DfException {
		return applyWithWorkflowId(persistentObject, eventName, null, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5, workflowId);
	}

	/**
	 * Delegates with useCallerLoginforAudit set to false, so the config is looked up without a
	 * user name.
	 */
	public static IDfPersistentObject apply(IDfPersistentObject persistentObject, String eventName, String userName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5) throws DfException {
		return apply(persistentObject, eventName, userName, false, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5);
	}

	public static IDfPersistentObject apply(IDfPersistentObject persistentObject, String eventName, String userName, boolean useCallerLoginforAudit, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5) throws DfException {
		IDfPersistentObject result = null;

		final IDfSession session = persistentObject.getSession();
		// Resolves the user name first; the result is recorded in the audit entry and, for
		// d2_destroy, passed to the subscription module.
		userName = DfSessionUtil.getLoginUserName(userName, persistentObject);
		ID2AuditConfig auditConfig = null;
		// With useCallerLoginforAudit set, the resolved user selects the config; otherwise the
		// lookup uses no user name.
		if (useCallerLoginforAudit) {
			auditConfig = findValidConfig(persistentObject, userName);
		} else {
			auditConfig = findValidConfig(persistentObject);
		}
		// With no config, or with an event missing from audited_events, no record is written and
		// result stays null, but the dump cleanup and subscription steps below still run.
		if (auditConfig != null && auditConfig.isAuditedEvent(eventName)) {
			List<String> attributes = null;
			// Only properties events carry an attribute list; for other events, attributes stays
			// null.
			if (AUDITED_PROPERTIES_EVENTS.contains(eventName)) {
				attributes = auditConfig.getAuditedProperties();
			}

			IDfSession privateSession = null;
			/*
			 * Only get a private session for Oracle
			 */
			if (persistentObject.getSession().getDBMSName().equalsIgnoreCase("oracle")) {
				privateSession = D2Session.getAuditSession(persistentObject.getSession());
			}
			// On non-Oracle databases, privateSession is null here.
			try {
				result = DfAuditTrailEx.create(persistentObject, privateSession, eventName, userName, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5, attributes);
			} catch (DfAttributeValueException e) {
				// The error is swallowed only when its message holds both DFC_OBJECT_BADATTRVALUE
				// and UTF-8 length, leaving result null; any other attribute error is rethrown.
				if (e.getMessage().indexOf("DFC_OBJECT_BADATTRVALUE") == -1 || e.getMessage().indexOf("UTF-8 length") == -1) {
					throw e;
				}
			} finally {
				// Released in finally, so the Oracle audit session goes back to its manager even
				// when create throws.
				if (privateSession != null) {
					privateSession.getSessionManager().release(privateSession);
				}
			}
		}

		// Runs for properties events whether or not a record was written.
		if (AUDITED_PROPERTIES_EVENTS.contains(eventName) && persistentObject != null) {
			DfAuditDump.remove(persistentObject);
		}

		// Subscription handling happens only when D2Method.exist finds the subscription method.
		// d2_destroy is applied at once, and other events are queued with addEvent. A mail failure
		// on destroy is logged, not thrown.
		if (D2Method.exist(session, ClassUtil.getBaseClassName(D2SubscriptionMethod.class))) {
			if (eventName.equals("d2_destroy")) {
				try {
					D2SubscriptionConfig.apply(persistentObject, userName, eventName);
				} catch (MessagingException e) {
					LOG.error("{}", e);
				}
			} else {
				D2SubscriptionConfig.addEvent(session, eventName, persistentObject, 0);
			}
		}

		return result;
	}

	/**
	 * Differs from apply in several ways: it does no user name resolution, attaches no property
	 * list and does no dump cleanup, and it calls addEvent without checking that the subscription
	 * method exists.
	 */
	public static IDfPersistentObject applyWithWorkflowId(IDfPersistentObject persistentObject, String eventName, String userName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5, IDfId workflowId) throws DfException {
		IDfPersistentObject result = null;
		ID2AuditConfig auditConfig = findValidConfig(persistentObject);
		if (auditConfig != null && auditConfig.isAuditedEvent(eventName)) {
			result = DfAuditTrailEx.create(persistentObject, eventName, userName, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5, null, null, workflowId);
		}

		final IDfSession session = persistentObject.getSession();
		D2SubscriptionConfig.addEvent(session, eventName, persistentObject, 0);

		return result;
	}

	public static IDfPersistentObject applyOnVersion(IDfPersistentObject persistentObject, String eventName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5, String version) throws DfException {
		return applyOnVersion(persistentObject, eventName, null, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5, version);
	}

	/**
	 * Like apply, but creates the record on the given version and uses no Oracle private session.
	 * The user name is resolved only for the subscription step, so the audit record gets the
	 * userName exactly as passed in, which may be null.
	 */
	public static IDfPersistentObject applyOnVersion(IDfPersistentObject persistentObject, String eventName, String userName, String auditParam1, String auditParam2, String auditParam3, String auditParam4, String auditParam5, String version) throws DfException {
		IDfPersistentObject result = null;
		ID2AuditConfig auditConfig = findValidConfig(persistentObject);
		if (auditConfig != null && auditConfig.isAuditedEvent(eventName)) {
			List<String> attributes = null;
			if (AUDITED_PROPERTIES_EVENTS.contains(eventName)) {
				attributes = auditConfig.getAuditedProperties();
			}
			result = DfAuditTrailEx.createOnVersion(persistentObject, eventName, userName, auditParam1, auditParam2, auditParam3, auditParam4, auditParam5, attributes, version);
		}

		final IDfSession session = persistentObject.getSession();
		if (D2Method.exist(session, ClassUtil.getBaseClassName(D2SubscriptionMethod.class))) {
			userName = DfSessionUtil.getLoginUserName(userName, persistentObject);
			if (eventName.equals("d2_destroy")) {
				try {
					D2SubscriptionConfig.apply(persistentObject, userName, eventName);
				} catch (MessagingException e) {
					LOG.error("{}", e);
				}
			} else {
				D2SubscriptionConfig.addEvent(session, eventName, persistentObject, 0);
			}
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match against audited_events through List.indexOf; each call reads the
	 * attribute again.
	 */
	public boolean isAuditedEvent(String eventName) throws DfException {
		return (getAuditedEvents().indexOf(eventName) != -1);
	}

	public List<String> getAuditedEvents() throws DfException {
		final List<String> result = new ArrayList<String>();

		final int count = getValueCount("audited_events");
		for (int i = 0; i < count; i++) {
			result.add(getRepeatingString("audited_events", i));
		}

		return result;
	}

	public void setAuditedEvents(List<String> eventNames) throws DfException {
		removeAll("audited_events");

		// Sorts the caller's list in place before writing, so the stored events are ordered and
		// the caller also sees the new order.
		Collections.sort(eventNames);
		for (String eventName : eventNames) {
			appendString("audited_events", eventName);
		}
	}

	public List<String> getAuditedProperties() throws DfException {
		final List<String> result = new ArrayList<String>();

		final int count = getValueCount("audited_properties");
		for (int i = 0; i < count; i++) {
			result.add(getRepeatingString("audited_properties", i));
		}

		return result;
	}

	public boolean isAuditedProperty(String propertyName) throws DfException {
		return (getAuditedProperties().indexOf(propertyName) != -1);
	}

	/**
	 * The three lists are parallel: index i of each describes the same property, so auditOldValues
	 * and auditOnlyChanges need at least as many entries as properties.
	 */
	public void setAuditedProperties(List<String> properties, List<Boolean> auditOldValues, List<Boolean> auditOnlyChanges) throws DfException {
		removeAll("audited_properties");
		removeAll("audited_properties_old");
		removeAll("audited_properties_delta");
		for (int i = 0; i < properties.size(); i++) {
			appendString("audited_properties", properties.get(i));
			appendBoolean("audited_properties_old", auditOldValues.get(i).booleanValue());
			appendBoolean("audited_properties_delta", auditOnlyChanges.get(i).booleanValue());
		}
	}

	public List<String> getDisplayedEvents() throws DfException {
		List<String> result = new ArrayList<String>();

		// A missing attribute yields an empty list rather than an error.
		if (hasAttr("displayed_events")) {
			final int count = getValueCount("displayed_events");
			for (int i = 0; i < count; i++) {
				result.add(getRepeatingString("displayed_events", i));
			}
		}

		return result;
	}

	public void setDisplayedEvents(List<String> eventNames) throws DfException {
		// Does nothing, not even sorting, when the object has no displayed_events attribute.
		if (hasAttr("displayed_events")) {
			removeAll("displayed_events");

			Collections.sort(eventNames);
			for (String eventName : eventNames) {
				appendString("displayed_events", eventName);
			}
		}
	}

	public boolean isHiddenDocumentumEvents() throws DfException {
		boolean result = false;

		if (hasAttr("hide_documentum_events")) {
			result = getBoolean("hide_documentum_events");
		}

		return result;
	}

	public void setHideDocumentumEvents(boolean hide) throws DfException {
		if (hasAttr("hide_documentum_events")) {
			setBoolean("hide_documentum_events", hide);
		}
	}

	public boolean isExtendedDisplay() throws DfException {
		boolean result = false;

		if (hasAttr("extended_display")) {
			result = getBoolean("extended_display");
		}

		return result;
	}

	public void setExtendedDisplay(boolean value) throws DfException {
		if (hasAttr("extended_display")) {
			setBoolean("extended_display", value);
		}
	}

	public boolean isAuditOldValues(String propertyName) throws DfException {
		boolean result = false;

		if (hasAttr("audited_properties_old")) {
			// Finds the property's position in audited_properties and reads the flag at the same
			// index. For example, a property at position 2 needs at least 3 old values; otherwise
			// the result is false.
			final int pos = findString("audited_properties", propertyName);
			if (pos != -1 && (getValueCount("audited_properties_old") > pos)) {
				result = getRepeatingBoolean("audited_properties_old", pos);
			}
		}

		return result;
	}

	public boolean isAuditOnlyChanges(String propertyName) throws DfException {
		boolean result = false;

		if (hasAttr("audited_properties_delta")) {
			// Same positional lookup as isAuditOldValues, but against audited_properties_delta.
			final int pos = findString("audited_properties", propertyName);
			if (pos != -1 && (getValueCount("audited_properties_delta") > pos)) {
				result = getRepeatingBoolean("audited_properties_delta", pos);
			}
		}

		return result;
	}

	/**
	 * Changes the shared static set for every later apply call.
	 */
	public static void addAuditedPropertiesEvent(String eventName) {
		AUDITED_PROPERTIES_EVENTS.add(eventName);
	}

	public void save() throws DfException {
		// linkIfNew runs before super.save, while the object is still new.
		linkIfNew("d2_audit_config");
		super.save();
	}
}
