package com.emc.d2.api.config.modules.lifecycle;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;
import com.emc.d2.api.utils.D2fsProperties;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The lifecycle config object definition.
 */
public interface ID2LifecycleConfig extends ID2ModuleDocConfig
{
	/**
	 * Repository folder path for lifecycle configs.
	 */
	public static final String DEFAULT_PATH = "/System/D2/Lifecycles";

	/**
	 * Type name of the lifecycle config objects.
	 */
	public static final String D2_LIFECYCLE_CONFIG = "d2_lifecycle_config";

	/**
	 * Link type values, as returned by getNextStateType. "dialog" links give a dialog name and
	 * "action" links give an action name.
	 */
	public static final String TRANSITION_DIALOG_CONFIG = "dialog";
	public static final String TRANSITION_ACTION_CONFIG = "action";

	/**
	 * Language code used for state labels when no other is set.
	 */
	public static final String DEFAULT_LANGUAGE_CODE  = "en";

	/**
	 * Read once, when this interface is initialized. A later change to the property is not seen
	 * until reload.
	 */
	public static final String FALLBACK_LANGUAGE_CODE = D2fsProperties.getProperty("localeFallback");

    /**
     * Name of the setting behind getExecuteActionsOnStart.
     */
    public static final String EXECUTE_ACTIONS_ON_START = "execute_actions_on_start";
    /**
     * Name of the setting behind getStateAttribute, which holds the name of the attribute storing
     * the current state.
     */
    public static final String STATE_ATTRIBUTE          = "state_attribute";

	/**
	 * Names of the transitions passed as strTransition to the condition tests and as operation to
	 * getComputedNextStateName.
	 */
	public static interface Transition {
		public static final String TRANSITION_PROMOTE = "promote";
		public static final String TRANSITION_DEMOTE = "demote";
		public static final String TRANSITION_SUSPEND = "suspend";
		public static final String TRANSITION_RESUME = "resume";
		/**
		 * The "start" transition is the one accepted by the state from getStartStateName.
		 */
		public static final String TRANSITION_START = "start";
	}

	/**
	 * Action type names as stored in the lifecycle model. All are lower case except
	 * ACTION_MANAGE_DISTRIBUTION.
	 */
	public static interface Action {

		public static final String ACTION_LAUNCH_WORKFLOW     = "launchworkflow";
		public static final String ACTION_MARK                = "mark";
		public static final String ACTION_UNMARK              = "unmark";
		public static final String ACTION_APPLY_METHOD        = "applymethod";
		public static final String ACTION_SEND_MAIL           = "sendmail";
		public static final String ACTION_APPLY_SECURITY      = "applysecurity";
		public static final String ACTION_APPLY_AUTONAMING    = "applyautonaming";
		public static final String ACTION_APPLY_PARAMETERS    = "applyparameters";
		public static final String ACTION_APPLY_AUTOLINK      = "applyautolink";
		public static final String ACTION_WORKOFFLINE         = "workoffline";
		public static final String ACTION_MAKEVERSION         = "makeversion";
		public static final String ACTION_CHANGE_STATE_LINKED = "changestatelinked";
		public static final String ACTION_CHANGE_STATE_VERSION = "changestateversion";
		/**
		 * "set" writes a single value. "setrepeating" uses the insert, append and reset modes
		 * below.
		 */
		public static final String ACTION_ATTR_SET            = "set";
		public static final String ACTION_ATTR_SET_REPEATING  = "setrepeating";
		public static final String ACTION_ATTR_SET_PROPERTIES = "setproperties"; 
	    /**
	     * The mode values below are for "copyrepeating" only.
	     */
	    public static final String ACTION_ATTR_COPY_REPEATING = "copyrepeating";
	    public static final String ACTION_ATTR_COPY_REPEATING_MODE_ADD_BEFORE  = "addbefore";
	    public static final String ACTION_ATTR_COPY_REPEATING_MODE_ADD_AFTER   = "addafter";
	    public static final String ACTION_ATTR_COPY_REPEATING_MODE_REPLACE     = "replace";
		/**
		 * The mode values below are for "setrepeating" only.
		 */
		public static final String ACTION_ATTR_SET_REPEATING_INSERT = "insert";
		public static final String ACTION_ATTR_SET_REPEATING_APPEND = "append";
		public static final String ACTION_ATTR_SET_REPEATING_RESET  = "reset";
		public static final String ACTION_TRIGGER             = "trigger";
		public static final String ACTION_VD_CHILDREN         = "vdchildren";
		/**
		 * The value is "destroyversions", plural, while the constant name is singular.
		 */
		public static final String ACTION_DESTROYVERSION      = "destroyversions";

		/**
		 * Version kinds accepted by the "makeversion" action.
		 */
		public static final String MAKEVERSION_TYPE_MAJOR                 = "major";
		public static final String MAKEVERSION_TYPE_MINOR                 = "minor";
		public static final String MAKEVERSION_TYPE_MINOR_SAME_DOCUMENT   = "minor_same_document";
		public static final String MAKEVERSION_TYPE_MAJOR_SAME_DOCUMENT   = "major_same_document";
		
		/**
		 * Unlike the other action constants, this name has no ACTION_ prefix.
		 */
		public static final String RENDITION_REQUEST          = "renditionrequest";
		public static final String ACTION_SNAPSHOT            = "snapshot";
		
		/**
		 * Comma used to separate several values within one action value.
		 */
		public static final String ACTION_VALUE_SEPARATOR     = ","; 
		
		/**
		 * Mixed case, unlike every other action name here, so it must be written exactly as shown.
		 */
		public static final String ACTION_MANAGE_DISTRIBUTION = "manageDistribution";

	}

	/**
	 * Set the default language code Label
	 * 
	 * @param language
	 *            the language code Label, ex: en
	 */
	public void setLanguageCodeLabel(String language);

	/**
	 * Get the default language code Label
	 * 
	 * @return the language code used to get label of entry states
	 */
	public String getLanguageCodeLabel();

	/**
	 * Get the d2_lifecycle_config model
	 * 
	 * @return an XmlNode representing the D2 lifecycle
	 */
	public XmlNode getXmlContent() throws DfException, SAXException;

	/**
	 * Get the d2_lifecycle_config model
	 * 
	 * @param forceRead
	 *            true to read the model again instead of using the one already loaded
	 * @return an XmlNode representing the D2 lifecycle
	 */
	public XmlNode getXmlContent(boolean forceRead) throws DfException, SAXException;

	/**
	 * Set the d2_lifecycle_config model
	 * 
	 * @param content
	 *            the lifecycle model as XML
	 */
	public void setXmlContent(String content) throws DfException, SAXException;

	/**
	 * Should the action be applied on starting the lifecycle, even without
	 * promote for example
	 * 
	 * @return true if action should be applied on start
	 */
	boolean getExecuteActionsOnStart();

	/**
	 * Get the name of the attribute that hold the current state from the xml lc
	 * configuration.<br>
	 * 
	 * @return The name of the state attribute or null if not set.
	 */
	String getStateAttribute();

	/**
	 * How much the state have ?
	 * 
	 * @return how much count states?
	 */
	int getStateCount();

	/**
	 * Check content cohesivity
	 * 
	 * @return true if the configuration is valid
	 */
	boolean validate();

	/**
	 * Get the entry state names, so every state that has no incoming links in
	 * the model
	 * 
	 * @return a list of possible entry state
	 */
	List<String> getEntryStateNames();

	/**
	 * get the stateNames
	 * 
	 * @return list of state names
	 */
	public List<String> getStateNames();

	/**
	 * Get all condition as a List
	 * 
	 * @return list of condition object
	 */
	List<D2LifecycleConfig.Condition> getEntryConditions(String stateName);

	/**
	 * get the given <code>persistent</code> state attribute
	 * 
	 * @param persistent
	 *            the document to get the state of
	 * @return a string form of the state, null if not set
	 */
	public String getObjectState(IDfPersistentObject persistent);

	/**
	 * Test if a state has any loop back to itself
	 * 
	 * @param stateName
	 *            the name of the state to test
	 * @return true if there are no reflexive state on the state
	 */
	public boolean isDirect(String stateName);

	/**
	 * Get the nextState name<br>
	 * Must be sure that configuration is valid
	 * 
	 * @param stateName
	 *            the source state
	 * @param targetState
	 *            the requested target state, may be empty
	 * @param operation
	 *            the transition type, used when no target state is given
	 * @param event
	 *            the event to look up the next state for
	 * @return the nextStateName
	 */
	String getComputedNextStateName(String stateName, String targetState, String operation, String event);

	/**
	 * Get the nextState name based on the requested transition<br>
	 * If no specified next state is return, we will try to find the next state
	 * of the line that has the default transition, if no state have default
	 * flag, first is returned
	 * 
	 * @param sysObject
	 *            the object for which the action is taken; its state is the source state
	 * @param targetState
	 *            the requested target state, may be empty
	 * @param operation
	 *            the transition type, used when no target state is given
	 * @param event
	 *            the event to look up the next state for
	 * @return the nextStateName
	 */
	public String getComputedNextStateName(IDfSysObject sysObject, String targetState, String operation,
			String event);

	/**
	 * get all condition as a List
	 * 
	 * @return condition object
	 */
	public List<D2LifecycleConfig.Condition> getTransitionConditions(String stateName, String nextState);

	/**
	 * test all the entry condition of the state
	 * 
	 * @param sysObject
	 *            The document or folder to test condition
	 * @param nextState
	 *            the next state name to test
	 * @return ID2LifecycleReturn with success true if all conditions are
	 *         verified<br>
	 *         the error is the first condition that failed
	 */
	public ID2LifecycleReturn testEntryConditions(final IDfSysObject sysObject, String nextState,
			final String strTransition);

	/**
	 * test all the transition condition of the state
	 * 
	 * @param sysObject
	 *            The document or folder to test condition
	 * @param nextState
	 *            the next state name to test
	 * @return ID2LifecycleReturn with success true if all conditions are
	 *         verified<br>
	 *         the error is the first condition that failed
	 */
	ID2LifecycleReturn testTransitionConditions(final IDfSysObject sysObject, final String stateName,
			final String strTransition, final String nextState);

	/**
	 * test all the condition of the state
	 * 
	 * @param sysObject
	 *            The document or folder to test condition
	 * @param nextState
	 *            the next state name to test
	 * @return ID2LifecycleReturn with success true if all conditions are
	 *         verified<br>
	 *         the error is the first condition that failed
	 */
	public ID2LifecycleReturn testChangeStateConditions(final IDfSysObject sysObject, final String stateName,
			final String strTransition, final String nextState);

	/**
	 * How many state does a <code>stateName</code> have
	 * 
	 * @return how much count states?
	 */
	int getNextStatesCount(final String stateName);

	/**
	 * Has the state <code>name</code> a link to
	 * <code>nextStateName</code> ?
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param nextStateName
	 *            the name to search for
	 * @return true if <code>nextStateName</code> is a valid name in
	 *         <code>stateName</code> states
	 */
	public boolean hasNextState(final String stateName, final String nextStateName);

	/**
	 * get the operation for the next state
	 * 
	 * @param stateName
	 *            the name of the state who is searched
	 * @param nextStateName
	 *            the name of the state to get the operation
	 * @return the operation to enter nextStateName from stateName
	 * @see ID2WorkflowConfig.Operation
	 */
	String getNextStateOperation(final String stateName, final String nextStateName);

	/**
	 * Get the state name configured as start state
	 * 
	 * @return the name of the single state that is configured to accept
	 *         lifecycle start
	 */
	public String getStartStateName();

	/**
	 * Get the state name at position index of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return the state name according to the label map
	 */
	public String getNextStateName(final String stateName, final int index);

	/**
	 * get the state Label at position index of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return the state label according to the label map
	 */
	public String getNextStateLabel(final String stateName, final int index);

	/**
	 * get the state Label for <code>nextStateName</code> state
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param nextStateName
	 *            the name to search for
	 * @return the state label according to the label map
	 */
	public String getNextStateLabel(final String stateName, final String nextStateName);

	/**
	 * get the state index for the <code>nextStateName</code> state
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param nextStateName
	 *            the name to search for
	 * @return the index of state, or -1 if name doesn't match any state link
	 */
	public int getNextStateIndex(final String stateName, final String nextStateName);

	/**
	 * get the state Type at position index of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return the state type according to the label map
	 */
	public String getNextStateType(final String stateName, final int index);

	/**
	 * get the state's confirmation message at position <code>index</code> of
	 * <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return the state's confirmation message according to the label map
	 *         separate by ';' if needSignoff attribute is true, or none
	 */
	public String getNextStateConfirmation(final String stateName, final int index);

	/**
	 * get if the signoff is required on the state at position
	 * <code>index</code> of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return true if signoff is needed for this state change
	 */
	public boolean getNextStateSignoffRequired(final String stateName, final int index);

	/**
	 * get if the signoff intention is required on the state at position
	 * <code>index</code> of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return true if signoff intention is needed for this state change
	 */
	public boolean getNextStateSignoffIntentionRequired(final String stateName, final int index);

	/**
	 * get the signoff intention dictionary of the state at
	 * position <code>index</code> of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @return the signoff intention dictionary for this state change
	 */
	public String getNextStateSignoffIntentionDictionary(final String stateName, final int index);

	/**
	 * get the state's confirmation message at position <code>index</code> of
	 * <code>stateName</code>
	 * 
	 * @param stateName
	 *            the state to search among
	 * @param index
	 *            the index to search for
	 * @param sysObject
	 *            the DfSysObject used to return message
	 * @return the state's confirmation message according to the label map
	 *         separate by ';' if needSignoff attribute is true, or none
	 */
	public String getNextStateConfirmationWithObj(final String stateName, final int index, final IDfSysObject sysObject);

	/**
	 * Get the name of state of type dialog
	 * 
	 * @param stateName
	 *            the state name to search among
	 * @param index
	 *            the index to search for
	 * @return the dialog name called before doing action ? (null if no dialog)
	 */
	public String getNextStateDialogName(final String stateName, final int index);

	/**
	 * Get the name of state of type action
	 * 
	 * @param stateName
	 *            the state name to search among
	 * @param index
	 *            the index of the link
	 * @return the action type name to apply in the link, configured in the
	 *         config lifecycle
	 */
	public String getNextStateActionName(final String stateName, final int index);

	/**
	 * add lifecycle action to the next state index of <code>stateName</code>
	 * 
	 * @param stateName
	 *            the source state
	 * @param actionName
	 *            the action to add at the end of the action execution list
	 * @param params
	 *            is the parameters for action
	 */
	public void addAction(String stateName, String actionName, Map params);

	/**
	 * insert lifecycle action to the next state index of
	 * <code>stateName</code>
	 * 
	 * @param stateName
	 *            the source state
	 * @param index
	 *            the index of where to place this action
	 * @param actionName
	 *            the action to insert in the action execution list
	 * @param params
	 *            is the parameters for action
	 */
	public void insertAction(String stateName, int index, String actionName, Map params);

	/**
	 * apply actions of <code>stateName</code> to object
	 * 
	 * @param objectId
	 *            id of the object
	 * @param stateName
	 *            the target state whose actions are applied
	 * @param strTransition
	 *            the transition type
	 * @param sessAdmin
	 *            the session with privileges to use to execute action
	 * @param sessUser
	 *            the session to use to execute the action
	 * @param params
	 *            action parameters
	 * @param disabledActions
	 *            action types that are not executed
	 * @return the result of action execution (success, error & path failed)
	 */
	public ID2LifecycleReturn applyActions(String objectId, String stateName, String strTransition,
			IDfSession sessAdmin, IDfSession sessUser, Map params, List<String> disabledActions);

	/**
	 * Runs the actions for entering nextState, with adminSession as the privileged session.
	 * validConfigNames restricts the lifecycle configs that are used.
	 */
	public ID2LifecycleReturn executeActions(final IDfSession adminSession, final IDfSysObject sysObject, String nextState,
			final String strTransition, final List<String> validConfigNames, final Map mapParams);

	/**
	 * Same as the variant above, but takes no explicit session and no config restriction.
	 */
	public ID2LifecycleReturn executeActions(final IDfSysObject sysObject, String nextState, final String strTransition,
			final Map mapParams);

	/**
	 * get the event attribute value
	 * 
	 * @param strState
	 *            the state to search among
	 * @param i
	 *            the index of the next state link &gt;= 0
	 * @return if event is not null state could be used as promote entry point
	 */
	public String getNextStateEvent(String strState, int i);

	/**
	 * get the nextState name with <code>strEvent</code> as event
	 * 
	 * @param strCurrentState
	 *            the state to search among
	 * @param strEvent
	 *            the event attribute to compute state for
	 * @return the nextState name to promote to
	 */
	public String getNextStateNameOnEvent(String strCurrentState, String strEvent);

	/**
	 * get file from lifecycle archive
	 * 
	 * @return the file content as String
	 */
	String getFile(String filePath) throws DfException;

	/**
	 * Verify if the transitivity rules allows a promotion between currentState
	 * and nextState
	 * 
	 * @param sCurrentState
	 *            current state name
	 * @param sNextState
	 *            next state name
	 * @param sTransitionMode
	 *            transition mode
	 * @return true if transitivity allowed, else false
	 */
	public boolean verifyTransitivityRules(String sCurrentState, String sTransitionMode, String sNextState);

	/**
	 * Verify if the transition is allowed. For example, if promotion of non
	 * required sign-off is currently not authorized, return false
	 * 
	 * @param sCurrentState
	 *            current state name
	 * @param sNextState
	 *            next state name
	 * @param sTransitionMode
	 *            transition mode
	 * @return true if transition allowed, else false
	 */
	public boolean isTransitionAllowed(String sCurrentState, String sTransitionMode, String sNextState);
}
