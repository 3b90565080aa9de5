package com.emc.d2fs.dctm.api.services.checkin;

/**
 * Checkin choices of a D2 checkin.
 */
public final class D2CheckinProfile
{
	private D2CheckinProfile()
	{
	}

	/**
	 * The version a checkin creates, with the value the checkin operation takes.
	 */
	public enum CheckinVersion
	{
		NEXT_MAJOR(0), NEXT_MINOR(1), SAME_VERSION(2), BRANCH_VERSION(3);

		private final int m_intValue;

		CheckinVersion(int intValue)
		{
			m_intValue = intValue;
		}

		public int getIntValue()
		{
			return m_intValue;
		}
	}
}
