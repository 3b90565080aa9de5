/*
 * Maps each of the four states to the integer stored in the status attribute through
 * getStatusValue, from NOT_STARTED as 0 to FAILED as 3.
 */
package com.emc.common.dctm.methods;

/**
 * States of an asynchronous operation object (its "status" attribute).
 */
public final class D2AsyncOperation {

    public enum OPERATION_STATUS {
        NOT_STARTED(0), RUNNING(1), SUCCESS(2), FAILED(3);

        private final int m_statusValue;

        OPERATION_STATUS(int statusValue) {
            m_statusValue = statusValue;
        }

        public int getStatusValue() {
            return m_statusValue;
        }
    }

    private D2AsyncOperation() {
    }
}
