/*
 * Holds the lifecycle configurations that match one object and answers questions across all of
 * them, such as next states, labels, confirmations, signoff flags, dialogs and actions, and it
 * also runs state changes. The constructor loads the configs into m_lifecycles once. Each query
 * walks that list in order, and most of them first narrow it through
 * getLifecycleConfigsForNextState, which keeps only configs that compute a non-empty target. A
 * state change runs either through applyByMethod, which packs arguments for
 * D2LifecycleChangeStateMethod and runs it locally, or through apply, which calls each config's
 * actions directly. Any list set through setDisabledActions must be in place before apply is
 * called.
 */
package com.emc.d2.api.config.modules.lifecycle;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.methods.D2LifecycleChangeStateMethod;
import com.emc.d2.api.methods.D2Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2LifecycleManager {
    private static final Logger LOG = LoggerFactory.getLogger(D2LifecycleManager.class.getName());

    /**
     * Configs matching the constructor's object, in the order the loader returned them. Where a
     * method keeps only the first value (getNextStateAction, getNextStateEvent, getNextStateType),
     * the earliest config in this list wins.
     */
    List<ID2LifecycleConfig> m_lifecycles = new ArrayList<>();

    /**
     * Action names passed to every config.applyActions call in apply; it stays an empty list
     * unless setDisabledActions is called first.
     */
    List<String> m_disabled_actions = new ArrayList<>();

    /**
     * The object is used only here, to select the configs; every later call takes its own object
     * argument.
     */
    public D2LifecycleManager(IDfPersistentObject persistentObject) throws DfException {
        m_lifecycles = D2LifecycleConfig.getInstancesForObject(persistentObject);
    }

    /**
     * This is a method to specify restricted lifecycles
     *
     * @param persistentObject
     * @param lStrictConfigs   names of the lifecycle configs to restrict to
     * @throws DfException
     */
    public D2LifecycleManager(IDfPersistentObject persistentObject, List<String> lStrictConfigs) throws DfException {
        // Same load as the other constructor, but the list of config names is forwarded to
        // getInstancesForObject to limit which configs are kept.
        m_lifecycles = D2LifecycleConfig.getInstancesForObject(persistentObject, lStrictConfigs);
    }

    public List<String> getDisabledActions() {
        return m_disabled_actions;
    }

    public void setDisabledActions(List<String> disabledActions) {
        // Stores the caller's list reference itself, so later changes the caller makes to that
        // list are seen by apply.
        this.m_disabled_actions = disabledActions;
    }

    /**
     * use getNextStateNames instead because of typos
     *
     * @param persistentObject
     * @return
     */
    @Deprecated
    public List<String> getNextSateNames(IDfPersistentObject persistentObject) {
        return getNextStateNames(persistentObject);
    }

    /**
     * Unions the next states reachable from the object's current state in every config, keeping
     * first-seen order and dropping duplicates. For example, configs offering [Review, Draft] and
     * [Review, Approved] give [Review, Draft, Approved].
     */
    public List<String> getNextStateNames(IDfPersistentObject persistentObject) {
        List<String> result = new ArrayList<>();
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return result;

        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            // Each config reports the object's state in its own terms, so next states are looked
            // up per config with that config's state.
            String sStatus = config.getObjectState(persistentObject);
            for (int j = 0; j < config.getNextStatesCount(sStatus); j++) {
                String sNextState = config.getNextStateName(sStatus, j);
                if (!result.contains(sNextState))
                    result.add(sNextState);
            }
        }
        return result;
    }

    /**
     * A null list is counted as zero configs.
     */
    public int getLifecycleCount() {
        if (m_lifecycles == null)
            return 0;
        return m_lifecycles.size();
    }

    /**
     * @param sysObject
     * @return true if at least one config has empty status
     * @throws DfException
     */
    public boolean hasEmptyStatus(IDfSysObject sysObject) throws DfException {
        boolean result = false;
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return (sysObject.getStatus().trim().length() == 0);
        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            String sStatus = config.getObjectState(sysObject);
            if (sStatus.trim().length() == 0)
                return true;
        }
        return result;
    }

    /**
     * Returns entry states to config with empty state
     *
     * @param sysObject
     * @return
     */
    public List<String> getApplicableEntryStateNames(IDfSysObject sysObject) {
        List<String> result = new ArrayList<>();
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return result;

        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            String sStatus = config.getObjectState(sysObject);
            if (sStatus.trim().length() == 0) {
                List lEntryStates = config.getEntryStateNames();
                for (int j = 0; j < lEntryStates.size(); j++) {
                    // Entries from the raw list are cast to String, so a config must return a list
                    // of strings here.
                    String sEntryState = (String) lEntryStates.get(j);
                    if (!result.contains(sEntryState))
                        result.add(sEntryState);
                }
            }
        }
        return result;
    }

    /**
     * A config qualifies when it computes a non-empty next state for the object from the given
     * target, operation and event, and m_lifecycles order is kept. Most other methods in this
     * class choose their configs through here, passing null for operation and event.
     */
    public List<ID2LifecycleConfig> getLifecycleConfigsForNextState(IDfSysObject sysObject, String sTargetState,
                                                                    String sOperation, String sEventName) {
        LOG.debug("Getting LC configs for next state for object {}, targetState {}, operation {}, event {}",
                sysObject, sTargetState, sOperation, sEventName);
        List<ID2LifecycleConfig> result = new ArrayList<>();

        // Nulls become empty strings so every config receives non-null arguments.
        if (sEventName == null)
            sEventName = "";
        if (sTargetState == null)
            sTargetState = "";
        if (sOperation == null)
            sOperation = "";

        if (m_lifecycles == null || m_lifecycles.size() == 0) {
            LOG.debug("- No lifecycles - returning");
            return result;
        }

        LOG.debug("- {} lifecycles lo loop", m_lifecycles.size());
        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);

            LOG.debug("- - LC #{} - Getting computed next state name", i);
            String sComputedStateName = config.getComputedNextStateName(sysObject, sTargetState, sOperation, sEventName);
            LOG.debug("- - Computed next state name : {}", sComputedStateName);
            if (sComputedStateName != null && sComputedStateName.length() > 0) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * Selects configs whose declared state names contain sState by exact String equality. A null
     * or empty state gives an empty list without looking at any config.
     */
    public List<ID2LifecycleConfig> getLifecycleConfigsWithState(IDfSysObject sysObject, String sState) {
        List<ID2LifecycleConfig> result = new ArrayList<>();
        if (sState == null || sState.length() == 0)
            return result;
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return result;

        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            List names = config.getStateNames();
            if (names.contains(sState)) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * Starts from a passing result and only adds errors, so it passes when no config applies. For
     * each applying config it recomputes the target, fills in a missing operation, optionally
     * skips configs whose transitivity rules reject the move, and collects the config's failures.
     */
    public ID2LifecycleReturn testChangeStateConditions(IDfSysObject sysObject, String sOperation, String sTargetState,
                                                        String sEvent, boolean bCheckTransitivity) {
        ID2LifecycleReturn result = new D2LifecycleReturn(true);

        if (sEvent == null)
            sEvent = "";
        if (sTargetState == null)
            sTargetState = "";
        if (sOperation == null)
            sOperation = "";

        String sLifecycleTargetState = sTargetState;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sTargetState, sOperation, sEvent);
        if (configs == null || configs.size() == 0)
            return result;
        for (int i = 0; i < configs.size(); i++) {
            sLifecycleTargetState = sTargetState;
            ID2LifecycleConfig config = configs.get(i);
            String state = config.getObjectState(sysObject);

            // Recomputed per config because each config may map the requested target to its own
            // state name.
            sLifecycleTargetState = config.getComputedNextStateName(sysObject, sTargetState, sOperation, sEvent);

            // When no operation was given, the one defined on the transition from the current
            // state is used. sOperation keeps that value for the configs that follow.
            if (sOperation == null || sOperation.length() == 0) {
                sOperation = config.getNextStateOperation(state, sLifecycleTargetState);
            }

            if (sLifecycleTargetState == null || sLifecycleTargetState.length() == 0)
                continue;

            // A config whose transitivity rule rejects the move is skipped; the rejection is not
            // reported as an error.
            if (bCheckTransitivity) {
                LOG.debug("Check transitivity ON.");
                if (!config.verifyTransitivityRules(state, sOperation, sLifecycleTargetState)) {
                    LOG.debug("Check transitivity rules. Current state '{}' is greater than or equal '{}'.", state,
                            sLifecycleTargetState);
                    continue;
                }
            } else {
                LOG.debug("Check transitivity OFF.");
            }

            ID2LifecycleReturn testReturn = config.testChangeStateConditions(sysObject, state, sOperation,
                    sLifecycleTargetState);
            if (testReturn != null)
                if (testReturn.isFailed()) {
                    // Each message is HTML-escaped before being merged, for example a message
                    // containing <b> becomes &lt;b&gt;.
                    List<String> htmlSafeErrors = new LinkedList<>();
                    for (Object error : testReturn.getAllErrors()) {
                        htmlSafeErrors.add(StringEscapeUtils.escapeHtml(error.toString()));
                    }
                    result.addErrors(htmlSafeErrors);
                }
        }
        return result;
    }

    /**
     * For each config that can reach sNextState, the label is looked up against that config's
     * current state. Empty labels and duplicates are left out.
     */
    public List<String> getNextStateLabels(IDfSysObject sysObject, String sNextState) {
        LOG.debug("Getting next state labels for object {} and nextStateName: {}", sysObject, sNextState);
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0) {
            LOG.debug(" - next state name null or empty - returning");
            return result;
        }

        LOG.debug("- getting LC configs for next state");
        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);
        LOG.debug("- found {} configs for next state", configs != null ? configs.size() : "null");

        // Only null is checked here; an empty list simply skips the loop and returns an empty
        // result.
        if (configs == null) {
            LOG.debug("- configs null or empty - returning");
            return result;
        }

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);

            LOG.debug("- - getting next state label for config # {}", j);
            String nextStateLabel = config.getNextStateLabel(sObjectState, sNextState);
            LOG.debug("- - next state label :{}", nextStateLabel);
            if (nextStateLabel != null && nextStateLabel.length() > 0) {
                if (result.contains(nextStateLabel)) {
                    LOG.debug("- - skipping adding it to results ( already added )");
                } else {
                    result.add(nextStateLabel);
                }
            } else {
                LOG.debug("- - skipping adding it to results ( null or empty )");
            }
        }

        return result;
    }

    /**
     * getNextStateIndex gives the position of sNextState among the transitions from the config's
     * current state. A negative index means that config has no such transition, so it is skipped.
     * Empty confirmations and duplicates are dropped.
     */
    public List<String> getNextStateConfirmations(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return result;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return result;

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String sConfirm = config.getNextStateConfirmationWithObj(sObjectState, iIndex, sysObject);
                if (sConfirm != null && sConfirm.length() > 0 && !result.contains(sConfirm))
                    result.add(sConfirm);
            }
        }
        return result;
    }

    /**
     * Unlike the string lookups, the booleans are not de-duplicated: there is one entry per config
     * that has the transition. For example, two configs answering true and false give [true,
     * false]. An empty list means no config has the transition.
     */
    public List<Boolean> getNextStateSignoffRequired(IDfSysObject sysObject, String sNextState) {
        List<Boolean> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() <= 0)
            return result;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return result;

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                boolean bSignRequired = config.getNextStateSignoffRequired(sObjectState, iIndex);
                result.add(bSignRequired);
            }
        }
        return result;
    }

    /**
     * Same shape as getNextStateSignoffRequired: one boolean per config with a transition to
     * sNextState, not de-duplicated.
     */
    public List<Boolean> getNextStateSignoffIntentionRequired(IDfSysObject sysObject, String sNextState) {
        List<Boolean> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() <= 0)
            return result;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return result;

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                boolean bIntentionRequired = config.getNextStateSignoffIntentionRequired(sObjectState, iIndex);
                result.add(bIntentionRequired);
            }
        }
        return result;
    }

    /**
     * Distinct non-empty dictionary names across the configs that have the transition, in config
     * order.
     */
    public List<String> getNextStateSignoffIntentionDictionary(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return result;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return result;

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String sIntentionDis = config.getNextStateSignoffIntentionDictionary(sObjectState, iIndex);
                if (sIntentionDis != null && sIntentionDis.length() > 0 && !result.contains(sIntentionDis))
                    result.add(sIntentionDis);
            }
        }
        return result;
    }

    /**
     * Distinct non-empty dialog names across the configs that have the transition, in config
     * order.
     */
    public List<String> getNextStateDialogs(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return result;

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return result;

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String sDialog = config.getNextStateDialogName(sObjectState, iIndex);
                if (sDialog != null && sDialog.length() > 0 && !result.contains(sDialog))
                    result.add(sDialog);
            }
        }
        return result;
    }

    /**
     * Collects distinct non-empty action names but returns only the first. The result is therefore
     * the action of the earliest config in m_lifecycles that defines one, or "" when none does or
     * the state name is empty.
     */
    public String getNextStateAction(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return "";

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return "";

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String sAction = config.getNextStateActionName(sObjectState, iIndex);
                if (sAction != null && sAction.length() > 0 && !result.contains(sAction))
                    result.add(sAction);
            }
        }
        if (result != null && result.size() > 0)
            return result.get(0);
        else
            return "";
    }

    /**
     * Same first-match rule as getNextStateAction, applied to the event defined on the transition.
     */
    public String getNextStateEvent(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return "";

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return "";

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String nextStateEvent = config.getNextStateEvent(sObjectState, iIndex);
                if (nextStateEvent != null && nextStateEvent.length() > 0 && !result.contains(nextStateEvent))
                    result.add(nextStateEvent);
            }
        }
        if (result != null && result.size() > 0)
            return result.get(0);
        else
            return "";
    }

    /**
     * Same first-match rule as getNextStateAction, applied to the transition type.
     */
    public String getNextStateType(IDfSysObject sysObject, String sNextState) {
        List<String> result = new ArrayList<>();

        if (sNextState == null || sNextState.length() == 0)
            return "";

        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);

        if (configs == null || configs.size() <= 0)
            return "";

        for (int j = 0; j < configs.size(); j++) {
            ID2LifecycleConfig config = configs.get(j);
            String sObjectState = config.getObjectState(sysObject);
            int iIndex = config.getNextStateIndex(sObjectState, sNextState);
            if (iIndex >= 0) {
                String nextStateType = config.getNextStateType(sObjectState, iIndex);
                if (nextStateType != null && nextStateType.length() > 0 && !result.contains(nextStateType))
                    result.add(nextStateType);
            }
        }
        if (result != null && result.size() > 0)
            return result.get(0);
        else
            return "";
    }

    /**
     * Convenience overload that forces no config.
     */
    public ID2LifecycleReturn applyByMethod(IDfSysObject sysObject, String sTargetState, String sTransitionType, String sEvent,
                                            Map mapAttr) {
        return applyByMethod(sysObject, sTargetState, sTransitionType, sEvent, mapAttr, false, "");
    }

    /**
     * Runs the state change as D2LifecycleChangeStateMethod in this process and turns its result
     * map into a return object. At least one of target state, transition type or event must be
     * non-empty, otherwise success is set to false with no error. DfExceptions are not thrown:
     * each is logged and its message added as an error, and a non-zero "code" in the result adds
     * its "message".
     */
    public ID2LifecycleReturn applyByMethod(IDfSysObject sysObject, String sTargetState, String sTransitionType, String sEvent,
                                            Map mapAttr, boolean bforceLifecycleConfig, String sLifecycleNameToForce) {
        ID2LifecycleReturn actionsReturn = new D2LifecycleReturn("");

        Map result = null;
        StopWatch stopWatch = new StopWatch(true);
        try {
            // The id is recorded first so the return carries it even when a later step fails.
            String sID = sysObject.getObjectId().getId();
            actionsReturn.setID(sID);

            if (sTargetState == null)
                sTargetState = "";
            if (sTransitionType == null)
                sTransitionType = "";
            if (sEvent == null)
                sEvent = "";

            if (sTargetState.length() == 0 && sTransitionType.length() == 0 && sEvent.length() == 0) {
                actionsReturn.setSuccess(false);
                return actionsReturn;
            }

            // Caller login, domain and locale all come from the user's session.
            IDfSession session = sysObject.getSession();
            String sUserOSName = session.getLoginInfo().getUser();
            String sUserDomain = session.getLoginInfo().getDomain();

            Map<String, Object> arguments = new HashMap<>();
            arguments.put("-id", sysObject.getObjectId());
            arguments.put("-caller_login", sUserOSName);
            arguments.put("-caller_domain", sUserDomain);
            arguments.put("-target_state", sTargetState);
            arguments.put("-event", sEvent);
            arguments.put("-transition_type", sTransitionType);
            arguments.put("-client_locale", DfSessionUtil.getLocale(session).getLanguage());

            arguments.put("-application", D2fsThreadLocal.getApplicationName());

            if (mapAttr != null && mapAttr.size() > 0) {
                Object[] arrKeys = mapAttr.keySet().toArray();
                String sList = "";
                for (int i = 0; i < arrKeys.length; i++) {
                    if (sList.length() > 0)
                        sList += "\u00ac";
                    // Keys are cast to String; a non-string key throws ClassCastException, which
                    // the catch below, taking only DfException, does not handle.
                    sList += (String) arrKeys[i];

                    if (mapAttr.get(arrKeys[i]) != null) {
                        Object objValue = mapAttr.get(arrKeys[i]);
                        // convert IDfTime values to current user locale
                        if (objValue instanceof IDfTime)
                            objValue = DfUtilEx.getLocalizedDfTime((IDfTime) objValue, true, DfSessionUtil.getLocale(session),
                                    DfSessionUtil.getTimeZoneId(session));
                        // join List<IDfTime> values into a single separated string
                        if (objValue instanceof List && ((List) objValue).stream().allMatch(IDfTime.class::isInstance)) {
                            List<IDfTime> tempValue = (List<IDfTime>) objValue;
                            // A list is joined only when every element is an IDfTime, and an empty
                            // list also passes allMatch and becomes "". Unlike single values,
                            // these elements are converted with toString and are not localized.
                            objValue = tempValue.stream().map(n -> n.toString()).collect(Collectors.joining("\u00ac"));
                        }
                        arguments.put("-" + arrKeys[i], objValue);
                    }
                }
                arguments.put("-list", sList);
            }

            // The forced name is sent as -valid_configs only when forcing is on and the name is
            // non-empty.
            if (bforceLifecycleConfig && sLifecycleNameToForce != null && sLifecycleNameToForce.length() > 0)
                arguments.put("-valid_configs", sLifecycleNameToForce);

            // The change-state method runs locally with both the user session and an admin
            // session. The admin session is released through its own session manager once the
            // method returns or throws.
            IDfSession adminSession = D2Session.getAdminSession(session, false);

            try {
                result = D2Method.startLocally(session, adminSession, D2LifecycleChangeStateMethod.class, arguments);
            } finally {
                IDfSessionManager adminSessionManager = adminSession.getSessionManager();
                adminSessionManager.release(adminSession);
            }
            // A null result map becomes a DfException so it is reported through the same catch as
            // other failures; by then the admin session has already been released.
            if (result == null) throw new DfException("Method not found :D2LifecycleChangeStateMethod");
        } catch (DfException e) {
            LOG.error("{}", e);
            actionsReturn.addError(e.getMessage());
            // An empty map lets the code below run with an empty code and message, so only the
            // exception message is reported.
            result = new HashMap<>();
        }
        String sCode = result.containsKey("code") ? (String) result.get("code") : "";
        String sMessage = result.containsKey("message") ? (String) result.get("message") : "";
        LOG.info("Call method D2LifecycleChangeStateMethod {}", stopWatch);
        LOG.info("Result code  : {}", sCode);
        LOG.info("Result message : {}", sMessage);

        // Only a non-empty code other than "0" counts as failure; a missing code is treated as
        // success.
        if ((sCode.length() > 0) && !(sCode).equals(Integer.toString(0)))
            actionsReturn.addError(sMessage);

        return actionsReturn;
    }

    /**
     * Applies the transition directly through each qualifying config's actions, using both
     * sessions, and stops at the first failure. States are read for all configs before any action
     * runs, so each config is judged by the state the object had on entry, even if an earlier
     * config's actions change it.
     */
    public ID2LifecycleReturn apply(IDfSysObject sysObject, String sTargetState, String sOperation, String sEvent,
                                    IDfSession sessAdmin, IDfSession sessUser, Map mapAttr, boolean bCheckTransitivity)
            throws DfException {
        ID2LifecycleReturn result = new D2LifecycleReturn(true);
        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sTargetState, sOperation, sEvent);

        if (configs == null || configs.size() == 0)
            return result;

        // Labels already audited, so that several configs already in the target state with the
        // same label write one audit entry rather than one each.
        List<String> alreadyAudited = new ArrayList<>();
        List<String> currentState = new ArrayList<>();
        for (int i = 0; i < configs.size(); i++) {
            ID2LifecycleConfig config = configs.get(i);
            currentState.add(config.getObjectState(sysObject));
        }

        sysObject.getObjectId().getId();
        for (int i = 0; i < configs.size(); i++) {
            ID2LifecycleConfig config = configs.get(i);
            String sState = currentState.get(i);
            String sLifecycleTargetState = sTargetState;

            // A "start" operation with no target uses the config's start state; otherwise the
            // target is computed from the state read before the loop.
            if ((sLifecycleTargetState == null || sLifecycleTargetState.length() == 0)
                    && sOperation != null && sOperation.equalsIgnoreCase("start")) {
                sLifecycleTargetState = config.getStartStateName();
            } else {
                sLifecycleTargetState = config.getComputedNextStateName(sState, sTargetState, sOperation, sEvent);
            }

            // A config that cannot compute a target is skipped; this is not treated as a failure.
            if (sLifecycleTargetState == null || sLifecycleTargetState.length() == 0) {
                if (sLifecycleTargetState == null)
                    sLifecycleTargetState = "";

                LOG.info("Cannot compute the target '{}' state using lifecycle '{}'.",
                        new String[]{sTargetState, config.getObjectName()});

                continue;
            } else {
                LOG.info("Target state '{}' using lifecycle '{}'.",
                        new String[]{sTargetState, config.getObjectName()});
            }

            // When the object is already in the target state, a d2_change_state audit entry is
            // written once per label and no actions run. A start operation goes on even when the
            // state already equals the target.
            if (sState.equals(sLifecycleTargetState) && !"start".equalsIgnoreCase(sOperation)) {
                String sLabel = config.getNextStateLabel(sState, sLifecycleTargetState);
                if (!alreadyAudited.contains(sLabel)) {
                    D2AuditConfig.apply(sysObject, "d2_change_state", sLabel, sState, sLifecycleTargetState, "", "");
                    LOG.info("Target state '" + sLifecycleTargetState + "' is the current state into the lifecycle '" + config.getObjectName() + "'. No action needed.");
                    alreadyAudited.add(sLabel);
                }
                continue;
            }

            // As in testChangeStateConditions, a config rejected by its transitivity rules is
            // skipped without adding an error.
            if (bCheckTransitivity) {
                LOG.debug("Check transitivity ON.");
                if (!config.verifyTransitivityRules(sState, sOperation, sLifecycleTargetState)) {
                    LOG.info("Check transitivity rules. Current state '{}' is greater than or equal '{}'. Do nothing.",
                            sState, sLifecycleTargetState);
                    continue;
                }
            } else {
                LOG.debug("Check transitivity OFF.");
            }

            // The id is read from sysObject at each pass, so after a reload below the following
            // configs act on the new object. The disabled actions list is passed to every call.
            ID2LifecycleReturn actionReturn = config.applyActions(sysObject.getObjectId().getId(), sLifecycleTargetState,
                    sOperation, sessAdmin, sessUser, mapAttr, getDisabledActions());

            // reload the object when the actions produced a new id, so the next configs work on it
            if (actionReturn.isNewID()) {
                sysObject = (IDfSysObject) sessUser.getObject(new DfId(actionReturn.getNewID()));
            }
            // Returns at the first failing config. Actions already applied by earlier configs are
            // not undone here.
            if (actionReturn.isFailed()) {
                result.addErrors(actionReturn.getAllErrors());
                return result;
            }
        }
        return result;
    }

    /**
     * One state per config in m_lifecycles order, not de-duplicated; values are kept as each
     * config returns them, including empty ones.
     */
    public List<String> getCurrentStates(IDfSysObject sysObject) {
        List<String> result = new ArrayList<>();
        LOG.debug("- {} lifecycles loop", m_lifecycles.size());
        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            result.add(config.getObjectState(sysObject));
        }
        return result;
    }

    /**
     * @param sysObject
     * @param sState
     * @return false if a config knowing the given state has the object in another state
     */
    public boolean isCurrentState(IDfSysObject sysObject, String sState) {
        boolean result = true;

        List configs = getLifecycleConfigsWithState(sysObject, sState);
        if (configs == null || configs.size() == 0)
            return true;
        for (int i = 0; i < configs.size(); i++) {
            ID2LifecycleConfig config = (ID2LifecycleConfig) configs.get(i);
            String configState = config.getObjectState(sysObject);
            if (!sState.equals(configState))
                return false;
        }
        return result;
    }

    /**
     * True when at least one config computes a non-empty next state for sNextState with no
     * operation or event given.
     */
    public boolean hasNextState(IDfSysObject sysObject, String sNextState) {
        List<ID2LifecycleConfig> configs = getLifecycleConfigsForNextState(sysObject, sNextState, null, null);
        if (configs == null || configs.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A config whose name cannot be read is left out, so this list can be shorter than
     * getLifecycleCount().
     */
    public List<String> getLifecycleNames() {
        List<String> result = new ArrayList<>();
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return result;

        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            try {
                result.add(config.getObjectName());
            } catch (DfException ignored) {
            }
        }
        return result;
    }

    /**
     * For each config, the event is matched against transitions from the object's current state in
     * that config. The result holds the distinct non-empty next states in config order.
     */
    public List<String> getNextStateNamesOnEvent(IDfPersistentObject persistentObject, String sEvent) {
        List<String> result = new ArrayList<>();
        if (m_lifecycles == null || m_lifecycles.size() == 0)
            return result;

        for (int i = 0; i < m_lifecycles.size(); i++) {
            ID2LifecycleConfig config = m_lifecycles.get(i);
            String sState = config.getObjectState(persistentObject);
            String sNextState = config.getNextStateNameOnEvent(sState, sEvent);
            if (sNextState != null && sNextState.length() > 0) {
                if (!result.contains(sNextState))
                    result.add(sNextState);
            }
        }
        return result;
    }
}
