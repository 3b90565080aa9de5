package com.emc.d2.api.config.modules.lifecycle;

import com.emc.d2.api.config.modules.D2ConditionReturn;

/**
 * Default <code>ID2Return</code> implementation
 * 
 */
public class D2LifecycleReturn extends D2ConditionReturn implements ID2LifecycleReturn
{

	/**
	 * Create new <code>D2LifecycleReturn</code> object
	 */
	public D2LifecycleReturn(final String ArgID, final String sArgNewID
							 , final String sArgError
							 , final boolean bSuccess) {
		super(ArgID, sArgNewID, sArgError, bSuccess);
	}

	/**
	 * Create new <code>D2LifecycleReturn</code> object
	 */
	public D2LifecycleReturn(final String ArgID
								, final boolean bSuccess) {
		// The new ID and the error are both null.
		this(ArgID, null, null, bSuccess);
	}

	/**
	 * Create new <code>D2LifecycleReturn</code> object<br>
	 */
	public D2LifecycleReturn(final String ArgID) {
		// Success is true, and the new ID and the error are null.
		this(ArgID, null, null, true);
	}

	/**
	 * Create new <code>D2LifecycleReturn</code> object
	 */
	public D2LifecycleReturn(final String ArgID, final String sArgError
								, final boolean bSuccess) {
		this(ArgID, null, sArgError, bSuccess);
	}

	/**
	 * Create new <code>D2LifecycleReturn</code> object<br>
	 */
	public D2LifecycleReturn(final boolean bSuccess) {
		// Uses "" as the ID, not null, and leaves the new ID and the error null.
		this("", null, null, bSuccess);
	}
}
