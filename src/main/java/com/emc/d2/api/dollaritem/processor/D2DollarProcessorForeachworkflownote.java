/*
 * Expands a note template once per note of a workflow tracker found among the resolver's data
 * items, and joins the copies with a separator. getValue reads a "|"-separated parameter: the
 * template, then an optional separator, then an optional workflow configuration name. It finds a
 * tracker for each data item and rewrites the template into indexed copies. It then hands these,
 * together with the tracker, to D2DollarReplace.getString, which fills in the values.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.Iterator;
import java.util.List;

public class D2DollarProcessorForeachworkflownote implements ID2DollarProcessorResolver {

	public static String TYPE = "foreachworkflownote";
	public static String START_SEPARATOR = "{";
	public static String END_SEPARATOR = "}";

	public Object getValue(String parameter, D2DollarDataResolver dataResolver) throws DfException {
		String result = "";

		List<String> parameters = StringUtil.split(parameter, "|");
		
		
		// The template is the first part. With no "|" in the parameter, the separator stays empty
		// and a tracker of any workflow configuration is accepted.
		String template = parameters.get(0);
		String separator = "";
		if (parameters.size() > 1) separator = parameters.get(1);
		
		String workflowConfig = null;
		if (parameters.size() > 2) workflowConfig = parameters.get(2);

		Iterator<D2DollarData> iterator = dataResolver.iterator();
		// Each data item that yields a tracker with notes overwrites result, so the value comes
		// from the last such item, and is "" when none qualifies.
		while (iterator.hasNext()) {
			D2DollarData e = iterator.next();
			Object value = e.getValue();

			ID2cWorkflowTracker tracker = null;
			if (value instanceof ID2cWorkflowTracker) {
				tracker = (ID2cWorkflowTracker) value;
			} else if (value instanceof IDfWorkflow) {
				IDfWorkflow workflow = (IDfWorkflow) value;

				tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
			} else if (value instanceof IDfWorkitem) {
				IDfWorkitem workitem = (IDfWorkitem) value;

				tracker = D2cWorkflowTracker.getTrackerForWorkItem(workitem);
			} else if (value instanceof IDfSysObject) {
				IDfSysObject sysObject = (IDfSysObject) value;
				// An object can have several trackers. The loop keeps the one with the latest
				// creation date among those whose configuration name matches, or among all of them
				// when no name was given. On equal dates the earlier one in the list is kept.
				List trackers = D2cWorkflowTracker.getTrackersForSysObject(sysObject, true);
				for (int i = 0; i < trackers.size(); i++) {
					ID2cWorkflowTracker tmpTracker = (ID2cWorkflowTracker) trackers.get(i);
					if ((workflowConfig == null || tmpTracker.getWorkflowConfigName().equals(workflowConfig)) && (tracker == null || (tracker != null && tmpTracker.getCreationDate().compareTo(tracker.getCreationDate()) > 0))) {
						tracker = (ID2cWorkflowTracker) trackers.get(i);
					}
				}
			}

			if (tracker != null) {

				int noteCount = tracker.getTrackerNoteCount();
				if (noteCount > 0) {
					
					String newTemplate =  "";
					for (int i = 0; i < noteCount; i++) {

						String newNote = template;
						// Tagging each placeholder with the note index turns "$note(text)" for two
						// notes and separator ", " into "$note(text[0]), $note(text[1])", the
						// indexed form that the note processor parses.
						newNote = StringUtil.replaceAll(newNote, "(date", "(date[" + i +"]");
						newNote = StringUtil.replaceAll(newNote, "(owner", "(owner[" + i +"]");
						newNote = StringUtil.replaceAll(newNote, "(text", "(text[" + i +"]");
						
						if (newTemplate.length() > 0 && separator != null) newTemplate += separator;
						newTemplate += newNote;
					}

					result = D2DollarReplace.getString(newTemplate, tracker);
				}
			}
		}

		return result;
	}

	public String getType() {
		return TYPE;
	}

	public String getStartSeparatorForParameter() {
		return START_SEPARATOR;
	}

	public String getEndSeparatorForParameter() {
		return END_SEPARATOR;
	}
}
