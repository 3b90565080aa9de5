package com.emc.d2.api.config.modules.checkin;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;

/**
 * Checkin settings stored as attributes. Accessors guarded by hasAttr return false or an empty
 * string when the type lacks the attribute, and the matching setters then do nothing.
 */
public final class D2CheckinConfig extends D2ModuleConfig implements ID2CheckinConfig
{
	public static ID2CheckinConfig getInstanceByName( IDfSession session, String objectName ) throws DfException
	{
		return (ID2CheckinConfig) DfSessionUtil.getObjectByName( session, D2_CHECKIN_CONFIG, objectName );
	}

	public static ID2CheckinConfig newObject( IDfSession session, String objectName ) throws DfException
	{
		return (ID2CheckinConfig) newObject( session, D2_CHECKIN_CONFIG, objectName );
	}

	/**
	 * Returns null when no config name is found for the subject.
	 */
	public static ID2CheckinConfig findValidConfig( IDfSysObject subject ) throws DfException
	{
		ID2CheckinConfig result = null;

		String configName = findValidConfigName( subject, D2_CHECKIN_CONFIG );
		if ( configName != null )
		{
			result = getInstanceByName( subject.getSession(), configName );
		}
		return result;
	}

	@Override
	public void setCanSameVersion( boolean state ) throws DfException
	{
		if ( hasAttr( CAN_SAME_VERSION ) )
		{
			setBoolean( CAN_SAME_VERSION, state );
		}
	}

	@Override
	public boolean canSameVersion() throws DfException
	{
		boolean result = false;
		if ( hasAttr( CAN_SAME_VERSION ) )
		{
			result = getBoolean( CAN_SAME_VERSION );
		}

		return result;
	}

	@Override
	public void setCanMinorVersion( boolean state ) throws DfException
	{
		if ( hasAttr( CAN_MINOR_VERSION ) )
		{
			setBoolean( CAN_MINOR_VERSION, state );
		}
	}

	@Override
	public boolean canMinorVersion() throws DfException
	{
		boolean result = false;

		if ( hasAttr( CAN_MINOR_VERSION ) )
		{
			result = getBoolean( CAN_MINOR_VERSION );
		}

		// Minor versioning is reported as allowed when same, major and all silent options are off.
		// This means at least one of these options always reads true.
		if ( !result && !canSameVersion() && !canMajorVersion() && !isSilentCheckinMajor() && !isSilentCheckinMinor()
				&& !isSilentCheckinSame() )
		{
			result = true;
		}

		return result;
	}

	@Override
	public void setCanMajorVersion( boolean state ) throws DfException
	{
		// This setter has no hasAttr check, so the type must define this attribute or the call
		// fails. The same holds for the silent same and minor flags.
		setBoolean( CAN_MAJOR_VERSION, state );
	}

	@Override
	public boolean canMajorVersion() throws DfException
	{
		return getBoolean( CAN_MAJOR_VERSION );
	}

	@Override
	public void setCanBranchVersion( boolean state ) throws DfException
	{
		if ( hasAttr( CAN_BRANCH_VERSION ) )
		{
			setBoolean( CAN_BRANCH_VERSION, state );
		}
	}

	@Override
	public boolean canBranchVersion() throws DfException
	{
		boolean result = false;
		if ( hasAttr( CAN_BRANCH_VERSION ) )
		{
			result = getBoolean( CAN_BRANCH_VERSION );
		}
		return result;
	}

	@Override
	public void setCanLogEntry( boolean state ) throws DfException
	{
		setBoolean( CAN_LOG_ENTRY, state );
	}

	@Override
	public boolean canLogEntry() throws DfException
	{
		return getBoolean( CAN_LOG_ENTRY );
	}

	@Override
	public void setLogEntryRequired( boolean state ) throws DfException
	{
		setBoolean( LOG_ENTRY_REQUIRED, state );
	}

	@Override
	public boolean isLogEntryRequired() throws DfException
	{
		return getBoolean( LOG_ENTRY_REQUIRED );
	}

	@Override
	public void setCanCheckinFromFile( boolean state ) throws DfException
	{
		setBoolean( CAN_CHECKIN_FROM_FILE, state );
	}

	@Override
	public boolean canCheckinFromFile() throws DfException
	{
		return getBoolean( CAN_CHECKIN_FROM_FILE );
	}

	@Override
	public void setAlwaysSetAsCurVersion( boolean state ) throws DfException
	{
		setBoolean( ALWAYS_SET_AS_CUR_VERSION, state );
	}

	@Override
	public boolean alwaysSetAsCurVersion() throws DfException
	{
		return getBoolean( ALWAYS_SET_AS_CUR_VERSION );
	}

	@Override
	public void setAlwaysUnlockNewVersion( boolean state ) throws DfException
	{
		setBoolean( ALWAYS_UNLOCK_NEW_VERSION, state );
	}

	@Override
	public boolean alwaysUnlockNewVersion() throws DfException
	{
		return getBoolean( ALWAYS_UNLOCK_NEW_VERSION );
	}

	/**
	 * Clears all silent checkin modes, then enables the given mode if it is an attribute of this configuration.
	 */
	@Override
	public void setSilentCheckin( String mode ) throws DfException
	{
		// All three flags are cleared first, so this call leaves at most one silent mode set. Same
		// and minor have no hasAttr check, so those attributes must exist. Any name with no
		// matching attribute leaves all three cleared.
		setSilentCheckinSame( false );
		setSilentCheckinMinor( false );
		setSilentCheckinMajor( false );
		if ( hasAttr( mode ) )
		{
			setBoolean( mode, true );
		}
	}

	@Override
	public String getSilentCheckin() throws DfException
	{
		String result = "";

		// Flags are checked in the order same, minor, major, so if several are set, the first one
		// found wins. Returns an empty string when none is set.
		if ( isSilentCheckinSame() )
		{
			result = SILENT_CHECKIN_SAME;
		}
		else if ( isSilentCheckinMinor() )
		{
			result = SILENT_CHECKIN_MINOR;
		}
		else if ( isSilentCheckinMajor() )
		{
			result = SILENT_CHECKIN_MAJOR;
		}

		return result;
	}

	@Override
	public void setSilentCheckinSame( boolean state ) throws DfException
	{
		setBoolean( SILENT_CHECKIN_SAME, state );
	}

	@Override
	public boolean isSilentCheckinSame() throws DfException
	{
		return getBoolean( SILENT_CHECKIN_SAME );
	}

	@Override
	public void setSilentCheckinMinor( boolean state ) throws DfException
	{
		setBoolean( SILENT_CHECKIN_MINOR, state );
	}

	@Override
	public boolean isSilentCheckinMinor() throws DfException
	{
		return getBoolean( SILENT_CHECKIN_MINOR );
	}

	@Override
	public void setSilentCheckinMajor( boolean state ) throws DfException
	{
		if ( hasAttr( SILENT_CHECKIN_MAJOR ) )
		{
			setBoolean( SILENT_CHECKIN_MAJOR, state );
		}
	}

	@Override
	public boolean isSilentCheckinMajor() throws DfException
	{
		boolean result = false;

		if ( hasAttr( SILENT_CHECKIN_MAJOR ) )
		{
			result = getBoolean( SILENT_CHECKIN_MAJOR );
		}

		return result;
	}

	@Override
	public boolean isQueueRendition() throws DfException
	{
		return getBoolean( QUEUE_RENDITION );
	}

	@Override
	public void setQueueRendition( boolean state ) throws DfException
	{
		setBoolean( QUEUE_RENDITION, state );
	}

	@Override
	public void setKeepSymbolicLabel( boolean keep ) throws DfException
	{
		setBoolean( KEEP_SYMBOLIC_LABEL, keep );
	}

	@Override
	public boolean keepSymbolicLabel() throws DfException
	{
		return getBoolean( KEEP_SYMBOLIC_LABEL );
	}

	@Override
	public void setSyncSharedAsNative( boolean sync ) throws DfException
	{
		setBoolean( SYNC_SHARED_AS_NATIVE, sync );
	}

	@Override
	public boolean isSyncSharedAsNative() throws DfException
	{
		return getBoolean( SYNC_SHARED_AS_NATIVE );
	}

	@Override
	public void setResetLogEntry( boolean resetLogEntry ) throws DfException
	{
		setBoolean( RESET_LOG_ENTRY, resetLogEntry );
	}

	@Override
	public boolean isResetLogEntryEnabled() throws DfException
	{
		return getBoolean( RESET_LOG_ENTRY );
	}

	/**
	 * Determines is the property page should be displayed during a checkin process.
	 * @return Returns <code>true</code> if the property page should be displayed during a checkin process; <code>false</code> otherwise.
	 */
	@Override
	public boolean isDisplayPropertyPage() throws DfException
	{
		boolean result = false;

		if ( hasAttr( DISPLAY_PROPERTY_PAGE ) )
		{
			result = getBoolean( DISPLAY_PROPERTY_PAGE );
		}

		return result;
	}

	/**
	 * Sets if the property page should be displayed during a checkin process.
	 * @param   state  <code>true</code> if the property page should be displayed during a checkin process; <code>false</code> if not.
	 */
	@Override
	public void setDisplayPropertyPage( boolean state ) throws DfException
	{
		if ( hasAttr( DISPLAY_PROPERTY_PAGE ) )
		{
			setBoolean( DISPLAY_PROPERTY_PAGE, state );
		}
	}

	/**
	 * The fully qualified path and name of the property page that can be used for the checkin operation.
	 * @return propertyPage string value of the path and name to the property page
	 */
	@Override
	public String getPropertyPage() throws DfException
	{
		String result = "";

		if ( hasAttr( PROPERTY_PAGE ) )
		{
			result = getString( PROPERTY_PAGE );
		}

		return result;
	}

	/**
	 * Sets the property page to be used.
	 * @param 	propertyPage 	string value of the path and name of the property page
	 */
	@Override
	public void setPropertyPage( String propertyPage ) throws DfException
	{
		if ( hasAttr( PROPERTY_PAGE ) )
		{
			setString( PROPERTY_PAGE, propertyPage );
		}
	}

	/**
	 * Indicates if a Matrix Property page should be used to determine the Property
	 * page to display.
	 * @return indication of a Matrix property page
	 */
	@Override
	public boolean isPropertyPageResolvedByMatrix() throws DfException
	{
		// A PROPERTY_PAGE attribute that is missing counts as empty here. So this is true whenever
		// display is on and no page path is configured.
		return ( isDisplayPropertyPage() && getPropertyPage().length() == 0 );
	}

	/**
	 * <code>linkIfNew</code> guarantees this persistent object will be linked into the correct documentum layer.
	 * @throws DfException indicates a problem with the persistent layer
	 */
	@Override
	public void save() throws DfException
	{
		linkIfNew( D2_CHECKIN_CONFIG );
		super.save();
	}
}
