package com.emc.d2.api.config.modules.checkin;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

/**
 * Checkin options stored as attributes of d2_checkin_config objects. In D2CheckinConfig several of
 * these attributes are optional: getters return false or an empty string when they are absent.
 * canMinorVersion() also reports true when no same, major or silent option is on.
 * getSilentCheckin() returns one of the SILENT_CHECKIN_* names, preferring same, then minor, then
 * major, or an empty string when none is set.
 */
public interface ID2CheckinConfig extends ID2ModuleConfig {

	/**
	 * Type name used to look up, create and link checkin configurations.
	 */
	static final String D2_CHECKIN_CONFIG = "d2_checkin_config";

	/** Boolean attribute indicating if silent checkin with same version
	 * is allowed. */
	static final String SILENT_CHECKIN_SAME = "silent_checkin_same";

	/** Boolean attribute indicating if silent checkin with minor version
	 * is allowed. */
	static final String SILENT_CHECKIN_MINOR = "silent_checkin_minor";

	/** Boolean attribute indicating if silent checkin with major version
	 * is allowed. */
	static final String SILENT_CHECKIN_MAJOR = "silent_checkin_major";

	/** Boolean attribute indicating if same version checkin is allowed */
	static final String CAN_SAME_VERSION = "can_same_version";

	/** Boolean attribute indicating if minor version checkin is allowed */
	static final String CAN_MINOR_VERSION = "can_minor_version";

	/** Boolean attribute indicating if major version checkin is allowed */
	static final String CAN_MAJOR_VERSION = "can_major_version";

	/** Boolean attribute indicating if branch version checkin is allowed */
	static final String CAN_BRANCH_VERSION = "can_branch_version";

	/** Boolean attribute indicanting if checkin can enter a log entry */
	static final String CAN_LOG_ENTRY = "can_log_entry";

	/** Boolean attribute indicanting a log entry is required on checkin */
	static final String LOG_ENTRY_REQUIRED = "log_entry_required";

	/** Boolean attribute indicating if checkin can be performed from a file */
	static final String CAN_CHECKIN_FROM_FILE = "can_checkin_from_file";

	/** Boolean attribute indicating if newly checked in file should be queued 
	 * for rendition. */
	static final String QUEUE_RENDITION = "queue_rendition";

	/** Boolean attribute indicating if a symbolic label will remain once 
	 * branch-checkin into a specific version */
	static final String KEEP_SYMBOLIC_LABEL = "keep_symbolic_label";

	/** Boolean attribute indicating if native content will also be synced
	 * when the shared sysobject is changed. */
	static final String SYNC_SHARED_AS_NATIVE = "sync_shared_as_native";

	/**
	 * An attribute indicating if the user can choose to reset the log entry.
	 */
	static final String RESET_LOG_ENTRY = "reset_log_entry";

	/**
	 * Boolean attribute that shows the property page during checkin. Together with an empty
	 * PROPERTY_PAGE it selects the Matrix property page. It reads as false when the type lacks it.
	 */
	static final String DISPLAY_PROPERTY_PAGE = "display_property_page";

	/**
	 * The property page to use (if any). Can be set to an empty string, in which case the system tries to locate a Matrix property page.
	 */
	static final String PROPERTY_PAGE = "property_page";

	/** Single valued string containing the current silent checkin
	 type that the API should use when perform checkin. Currently
	 it allow silent_checkin_same|silent_checkin_minor|silent_checkin_major. */
	static final String SILENT_CHECKIN = "silent_checkin";

	/** Indicated whether the new version of checked-in document should be set as current (CURRENT) if none of the versions
	 * under the same version tree is already marked as such. If this value is not set, the new version will be made the
	 * current version if the version label was changed explicitly; otherwise the new version will not be made current. */
	static final String ALWAYS_SET_AS_CUR_VERSION = "always_set_as_cur_version";

	/** Indicates whether the dm_sysobject.r_immutable_flag of the new version of checked-in document should be set to "false" if set to
	 * "false" for the previous version. If this value is not set, the "immutable" status of the previous version is carried over to the
	 * new version as is. */
	static final String ALWAYS_UNLOCK_NEW_VERSION = "always_unlock_new_version";

	/** To set whether this configuration can check-in the document
	 with same version or not */
	void setCanSameVersion( boolean state ) throws DfException;

	/** Returns true if can check-in with same version */
	boolean canSameVersion() throws DfException;

	/** To set whether this configuration can check-in the document
	 with minor version or not */
	void setCanMinorVersion( boolean state ) throws DfException;

	/** Returns true if can check-in with minor version */
	boolean canMinorVersion() throws DfException;

	/** To set whether this configuration can check-in the document
	 with Major version or not */
	void setCanMajorVersion( boolean state ) throws DfException;

	/** Returns true if can check-in with Major version */
	boolean canMajorVersion() throws DfException;

	/**To set whether this configuration can check-in the document
	 with Branch version or not */
	void setCanBranchVersion( boolean state ) throws DfException;

	/** Returns true if can check-in with Branch version */
	boolean canBranchVersion() throws DfException;

	/** To set whether this configuration can check-in the document
	 with Log entry or not */
	void setCanLogEntry( boolean state ) throws DfException;

	/** Returns true if can check-in with Log entry */
	boolean canLogEntry() throws DfException;

	/**To set whether this configuration's check-in should always have 
	 a log entry */
	void setLogEntryRequired( boolean state ) throws DfException;

	/** Returns true if can check-in require a log entry. */
	boolean isLogEntryRequired() throws DfException;

	/** To set whether this configuration can check-in documents from a file */
	void setCanCheckinFromFile( boolean state ) throws DfException;

	/** Return true if can check-in documents from a file */
	boolean canCheckinFromFile() throws DfException;

	/**Indicated whether the new version of checked-in document should
	 * be set as current (CURRENT) if none of the versions under the same 
	 * version tree is already marked as such. If this value is not set, 
	 * the new version will be made the current version if the version 
	 * label was changed explicitly; otherwise the new version will
	 * not be made current.
	 */
	void setAlwaysSetAsCurVersion( boolean state ) throws DfException;

	/**
	 * It will return the true if the new version of checked-in documentument should
	 * be set as current (CURRENT) if none of the versions under 
	 * version tree is already marked as such. 
	 */
	boolean alwaysSetAsCurVersion() throws DfException;

	/** Indicates whether the dm_sysobject.r_immutable_flag of the new version of checked-in document should be set to FALSE if set to TRUE
	 * for the previous version. If this value is not set, the TRUE/FALSE status of the previous version is carried over to the new version
	 * as is.
	 */
	void setAlwaysUnlockNewVersion( boolean state ) throws DfException;

	/**
	 * Returns true if the new version of a checked-in document should always be unlocked.
	 */
	boolean alwaysUnlockNewVersion() throws DfException;

	/**Clears all silent checkin modes, then enables the given mode
	 * if it is an attribute of this configuration.
	 */
	void setSilentCheckin( String mode ) throws DfException;

	/**To check the current silent checkin mode 
	 */
	String getSilentCheckin() throws DfException;

	/**To set the silent checkin mode same
	 */
	void setSilentCheckinSame( boolean state ) throws DfException;

	/** To check the silent checkin mode same is set or not.
	 */
	boolean isSilentCheckinSame() throws DfException;

	/**To set the silent checkin mode minor
	 */
	void setSilentCheckinMinor( boolean state ) throws DfException;

	/**To check the silent checkin mode minor is set or not
	 */
	boolean isSilentCheckinMinor() throws DfException;

	/**To set the silent checkin mode major
	 */
	void setSilentCheckinMajor( boolean state ) throws DfException;

	/**To check the silent checkin mode major is set or not
	 */
	boolean isSilentCheckinMajor() throws DfException;

	/** Check wheter newly checked in file should be queued for rendition */
	boolean isQueueRendition() throws DfException;

	/** Set to true if newly checked in file should be queued for rendition */
	void setQueueRendition( boolean state ) throws DfException;

	/**
	 * Set to true if symbolic label should remain on version
	 */
	void setKeepSymbolicLabel( boolean keep ) throws DfException;

	/**
	 * If true symbolic label will remain once 
	 * branch-checked into a specific version
	 */
	boolean keepSymbolicLabel() throws DfException;

	/** Set to true if native content should be sync'ed
	 * when shared sysobject is changed
	 */
	void setSyncSharedAsNative( boolean sync ) throws DfException;

	/** Check if native content should be sync'ed
	 * when shared sysobject is changed
	 */
	boolean isSyncSharedAsNative() throws DfException;

	/**
	 * Sets if the user is able to reset the log entry
	 * @param resetLogEntry indication of the user is able to reset the log entry or not
	 */
	void setResetLogEntry( boolean resetLogEntry ) throws DfException;

	/** 
	 * Indicates if the user can reset the log entry.
	 * @return status of the resetting of the log entry is enabled or not 
	 */
	boolean isResetLogEntryEnabled() throws DfException;

	/**
	 * Determines is the property page should be displayed during a checkin process.
	 * @return Returns <code>true</code> if the property page should be displayed during a checkin process; <code>false</code> otherwise.
	 */
	boolean isDisplayPropertyPage() throws DfException;

	/**
	 * Sets if the property page should be displayed during a checkin process.
	 * @param   displayPropertyPage  <code>true</code> if the property page should be displayed during a checkin process; <code>false</code> if not.
	 */
	void setDisplayPropertyPage( boolean displayPropertyPage ) throws DfException;

	/**
	 * The property page to use when performing a checkin operation.
	 * @return propertyPage string value of the property page to use
	 */
	String getPropertyPage() throws DfException;

	/**
	 * Sets the property page to be used.  If this is set the system ignores the
	 * Matrix property page.	
	 * @param 	propertyPage 	string value of the path and name of the property page
	 */
	void setPropertyPage( String propertyPage ) throws DfException;

	/**
	 * Indicates if a Matrix Property page should be used to determine the Property
	 * page to display.
	 * @return indication of a Matrix property page
	 */
	boolean isPropertyPageResolvedByMatrix() throws DfException;
}
