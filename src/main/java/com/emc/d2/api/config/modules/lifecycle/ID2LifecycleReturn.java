package com.emc.d2.api.config.modules.lifecycle;

import com.emc.d2.api.config.modules.ID2Return;

/**
 * ID2Return extension definition
 * 
 */
public interface ID2LifecycleReturn extends ID2Return
{

}
