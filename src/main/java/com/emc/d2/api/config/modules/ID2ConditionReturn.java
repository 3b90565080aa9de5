package com.emc.d2.api.config.modules;

/**
 * This interface used to define a return on a configuration condition.
 * <p/>
 * This interface contains errors and a success flag defined by {@link ID2Return}.
 *
 *
 */
public interface ID2ConditionReturn extends ID2Return {

}
