package com.emc.common.dctm.objects;

import java.util.Arrays;
import java.util.List;

/**
 * Work item runtime states (r_runtime_state) and the task states of queue items (task_state)
 * that name them, and the bit flags kept in a queue item's instruction_page.
 */
public final class DfQueueItemEx {
    private static final List<String> STATES = Arrays.asList("dormant", "acquired", "finished", "paused", "faulted");

    public static final Integer WI_STATE_ACQUIRED = 1;

    private DfQueueItemEx() {
    }

    /**
     * The runtime state of a task state name ("dormant" 0, "acquired" 1, "finished" 2, "paused"
     * 3, "faulted" 4), -1 for another name.
     */
    public static int getRuntimeState(String taskState) {
        return taskState == null ? -1 : STATES.indexOf(taskState.trim().toLowerCase());
    }

    /**
     * The task state name of a runtime state, "" for another number.
     */
    public static String getQueueState(int runtimeState) {
        return runtimeState >= 0 && runtimeState < STATES.size() ? STATES.get(runtimeState) : "";
    }

    public static boolean isFlagOn(int flag, int value) {
        return (value & flag) != 0;
    }

    public static int forceFlagOn(int value, int flag) {
        return value | flag;
    }

    public static int forceFlagOff(int value, int flag) {
        return value & ~flag;
    }
}
