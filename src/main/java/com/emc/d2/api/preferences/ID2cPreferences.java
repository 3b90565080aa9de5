package com.emc.d2.api.preferences;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.queries.D2DateFormat;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * This interface defines all methods of the d2c preferences
 * object. Representing a user setting it allows to store UI
 * preferences with an easy access.
 * </p>
 */
public interface ID2cPreferences
extends ID2StandardMethods {
  /**
   * Most constants below name preference settings; the rest are allowed values or defaults.
   * D2cPreferencesCache casts instances to IDfPersistentObject, so every implementation must also
   * be one.
   */
  String D2C_PREFERENCES = "d2c_preferences";

  String DEFAULT_FORMATS = "default_formats";

  /**
   * Unlike its neighbours this key is camelCase and must be used exactly as spelled.
   */
  String MAX_USER_SELECTION_PER_PERFORMER_TYPE = "maxUserSelectionPerPerformerType";

  String VD_SHOW_NUMBER = "vd_show_number";
  String VD_SHOW_VERSION = "vd_show_version";

  String HIDE_VD_TREE = "hide_vd_tree";

  String START_TREENODE = "start_treenode";

  String THUMBNAILS_SIZE = "thumbnails_size";
  String ANIMATION_DISABLED = "animation_disabled";
  /**
   * These hold thumbnail format names, in the same form as the setThumbnailsFormat example, not
   * numeric sizes.
   */
  String THUMBNAILS_SIZE_MEDIUM = "medium_jpeg_th";
  String THUMBNAILS_SIZE_LARGE = "large_jpeg_th";

  String THUMBNAILS_FORMAT = "thumbnails_format";
  
  String VIEW_MODE = "view_mode";
  /**
   * setViewMode takes a plain String, so nothing in the type limits it to these two values.
   */
  String VIEW_MODE_DETAILS = "details";			// enum
  String VIEW_MODE_THUMBNAILS = "thumbnails"; 		// enum
  
  String COL_TYPE = "col_type";
  String COL_NAME = "col_name";
  String COL_WIDTH = "col_width";

  String INTERNAL_VERSION = "internal_version";

  /**
   * Default column width in pixels, the same unit as pxWidth in appendCol and setWidth.
   */
  int COL_WIDTH_DEFAULT = 170;

  /**
   * setDqlOrder takes Asc or Desc. DqlOrder.isReverse treats any value other than Desc as
   * ascending.
   */
  String ORDER_COL_TYPE = "order_col_type";
  String ORDER_ATTR_NAME = "order_attr_name";
  String ORDER_DIRECTION = "order_direction";
  String ORDER_FOLDER_BEFORE = "order_folder_before";

  String HIDE_FOLDER_MAIN = "hide_folder_main";
  String SHOW_VERSION = "show_version";

  String DATEFORMAT_INPUT = "dateformat_input";
  String DATEFORMAT_LOCALE = "dateformat_locale";
  String DATEFORMAT_DATE = "dateformat_date";
  String DATEFORMAT_DATETIME = "dateformat_datetime";

  String MESSAGING_ENABLED = "messaging_enabled";
  String MESSAGING_EMAIL_ENABLED = "messaging_email_enabled";
  String MESSAGING_REFRESH_TIME = "messaging_refresh_time";

  String EDIT_AFTER_IMPORT = "edit_after_import";

  String FILTER_NAME = "filter_name";

  String LAST_NOTIFICATION_ID = "last_notification_id";

  String DEFAULT_OBJECT_NAME = "Default";
  /**
   * These are SimpleDateFormat patterns: day without padding, abbreviated month name, four-digit
   * year, and 24-hour time for the datetime form. The month text depends on the locale used.
   */
  String DEFAULT_FORMAT_DATE = "d MMM yyyy";
  String DEFAULT_FORMAT_DATETIME = "d MMM yyyy HH:mm:ss";

  String DEFAULT_LANGUAGE = "default_language";

  String START_COL = "_col_";
  /**
   * checkMigration calls the methods whose names begin with this prefix.
   */
  String PREFIX_MIGRATE_METHOD = "migrate_";

  String PAGINATION_ENABLED = "pagination_enabled";
  String PAGINATION_NUMBER = "pagination_number";
  /**
   * Default for PAGINATION_NUMBER, returned as an int by getPaginationNumber.
   */
  int DEFAULT_PAGINATION_NUMBER = 50;

  String TEMPLATE_VIEW = "template_view";
  /**
   * Default for TEMPLATE_VIEW.
   */
  String DEFAULT_TEMPLATE_VIEW = "gallery";
  
  String SV_ACCESSIBLE_COMPLIANT = "sv_accessible_compliant";
  String SV_BROWSER_PLUGIN_MODE = "sv_browser_plugin_mode";
  String SV_TASK_COMPLETION = "sv_task_completion";
  /**
   * Default for SV_TASK_COMPLETION, returned as an int by getSVTaskCompletion.
   */
  int DEFAULT_SV_TASK_COMPLETION = 2;
  

  /**
   * Returns the object name.
   *
   * @return the name
   */
  String getObjectName()
  throws DfException;

  /**
   * Returns the view mode.
   *
   * @return the view mode
   */
  String getViewMode()
  throws DfException;

  /**
   * Returns the vdf thumbnails format.
   *
   * @return the thumbnails format
   */
  String getThumbnailsFormat()
  throws DfException;

  /**
   * Returns the vdf thumbnails size
   *
   * @return the thumbnails size
   */
  String getThumbnailsSize()
  throws DfException;

  /**
   * Returns the column names which are displayed for a specified col type from
   * the list of col elements in the preference object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @return the list of column names
   */
  List<String> getColNames(String colType)
  throws DfException;
  
  /**
   * A ColPref without config and widget names reduces to the bare col type, since getColKeyType
   * then returns only colType. With both names it carries config||widget||type.
   */
  List<String> getColNames(ColPref colPref) 
  throws DfException;

  /**
   * Returns a list of all saved column types.
   *
   * @return the column type list
   */
  List<String> getColTypes()
  throws DfException;

  /**
   * Returns the columns width which are displayed for a specified col type from
   * the list of col elements in the preference object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @return the list of columns width
   */
  List<Integer> getColWidths(String colType)
  throws DfException;

  /**
   * Same scoping as getColNames(ColPref). Widths are pixel values, as given to appendCol.
   */
  List<Integer> getColWidths(ColPref colType) 
  throws DfException;

  /**
   * Returns alignement for columns from a specified col type. Show the position
   * of titles and content
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @return the list of alignements
   */
  List<String> getColStyles(String colType)
  throws DfException;

  /**
   * Returns the dql query based on the column names which are displayed for a
   * specified col type.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param mandatoryColNames
   *          list of attribute names which are appended to the DQL select
   *          clause if they are not already in the result, null if no mandatory
   *          attributes
   * @return the DQL stating the column names
   */
  String getDQLColNames(String colType, List<String> mandatoryColNames)
  throws DfException;
  
  /**
   * Mandatory attributes are handled as in the String overload: appended only when absent, and
   * null means none.
   */
  String getDQLColNames(ColPref colType, List<String> mandatoryAttrNames) 
  throws DfException;

  /**
   * Returns the DQL query based on the column names which are displayed for a
   * specified col type. The DQL query doesn't contain repeating column names.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param mandatoryColNames
   *          list of attribute names which are appended to the DQL select
   *          clause if they are not already in the result, null if no mandatory
   *          attributes
   * @return the DQL stating the column names
   */
  String getDQLColNamesWithoutRepeating(String colType,
      List<String> mandatoryColNames)
      throws DfException;

  /**
   * ColPref-scoped form of the String overload, again leaving out repeating attributes.
   */
  String getDQLColNamesWithoutRepeating(ColPref colType, List<String> mandatoryAttrNames) 
  throws DfException;
  
  /**
   * Truncate a given col type. The column col type will be removed from the
   * preferences object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   */
  void truncateCol(String colType)
  throws DfException;

  /**
   * Append a column to the preference object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param colName
   *          the column name which name
   */
  void appendCol(String colType, String colName, int pxWidth)
  throws DfException;

  /**
   * Set the width of the column
   * @param colType
   *          the column type (e.g. search or vd)
   * @param colName
   *          the column name which name
   */
  void setWidth(String colType, String colName, int pxWidth)
    throws DfException;

    /**
     * @set the format of the Date, like yyyy-M-d or M/d/yyyy
     * @param format
     * @throws DfException
     */
    void setFormatDate(String format)
            throws DfException;

    /**
     * @set the format of the Date, like yyyy-M-d or M/d/yyyy
     * @param format
     * @throws DfException
     */
    void setFormatDateInput(String format)
            throws DfException;

    /**
     * @set the locale of the Date, like EN, DE, FR...
     * @param format
     * @param locale
     * @throws DfException
     */
    void setFormatDateLocale(String format, Locale locale)
            throws DfException;
    
    /**
     * @set the format of the DateTime, like yyyy-M-d HH:mm:ss or M/d/yyyy HH:mm:ss
     * @param format
     * @throws DfException
     */
    void setFormatDateTime(String format)
            throws DfException;

    /**
     * @set the format of the DateTime, like yyyy-M-d or M/d/yyyy
     * @param format
     * @throws DfException
     */
    void setFormatDateTimeLocale(String format, Locale locale)
            throws DfException;

    /**
     * @get the format of the Date, like yyyy-M-d or M/d/yyyy
     * @return the date as string
     * @throws DfException
     */
    String getFormatDate()
            throws DfException;

    /**
     * @get the format of the Date with some Locale, like yyyy-M-d or M/d/yyyy
     * @return the date as string
     * @throws DfException
     */
    String getFormatDateLocale(Locale locale)
            throws DfException;

    /**
     * @get the format of the DateTime, like yyyy-M-d HH:mm:ss or M/d/yyyy HH:mm:ss
     * @return the DateTime as string
     * @throws DfException
     */
    String getFormatDateTime()
            throws DfException;

    /**
     * @get the format of the DateTime with some Locale, like yyyy-M-d HH:mm:ss or M/d/yyyy
     * @return the DateTime as string
     * @throws DfException
     */
    String getFormatDateTimeLocale(Locale locale)
            throws DfException;

    /**
     * @get the format of the Date, like yyyy-M-d or M/d/yyyy
     * @return the Date as string
     * @throws DfException
     */
    String getFormatDateInput()
            throws DfException;

    /**
     * @get the format of the DateTime, like yyyy-M-d HH:mm:ss
     * @return the DateTime as string
     * @throws DfException
     */
    String getFormatDateTimeInput()
            throws DfException;

    /**
     * @get the object with all not-deprecated formats
     * @return the object as @see D2DateFormat
     * @throws DfException
     */
    D2DateFormat getD2DateFormat()
            throws DfException;

  /**
   * Set default columns in a given col type.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   */
  boolean initCol(String colType)
  throws DfException;

  /** @return the default column names for the given col type */
  List<String> getDefaultColNames(String colType)
  throws DfException;

  /**
   * Returns alignement for columns from a specified col type by default.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @return the list of standard alignements
   */
  List<String> getDefaultColStyles(String colType)
          throws DfException;

  /**
   * Sets columns to their defaults.
   */
  boolean restoreColDefaults()
  throws DfException;

  /**
   * Restores default colomns for given col type
   */
  boolean restoreColDefaults(List<String> colTypes)
          throws DfException;

  /**
   * Restores default columns for the given column preference.
   *
   * @param colPref
   *          the column preference
   */
  boolean restoreColDefault(ColPref colPref)
          throws DfException;

  /**
   * Save changes to the repository.
   *
   * @throws DfException
   */
  void save()
  throws DfException;

  /**
   * Returns the dql order that should be applied on downoaded objects.
   *
   * @return the dql order
   */
  DqlOrder getDqlOrder(String colType)
  throws DfException;
  
  /**
   * A DqlOrder built without a position reports colPosition 0, meaning no column is selected.
   */
  DqlOrder getDqlOrder(ColPref colPref)
  throws DfException;
 /**
   * Sets the dql order that should be applied on downoaded objects.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param attrName
   *          the dql order's attribute name  (e.g. object_name)
   * @param direction
   *          the dql order's direction (Asc or Desc)
   */
  void setDqlOrder(String colType, String attrName, String direction)
  throws DfException;

  /** Returns true if folder should be placed before files */
  boolean isOrderFolderBefore()
  throws DfException;

  /** Sets whether folder should be placed before files */
  void setOrderFolderBefore(boolean orderFolderBefore)
  throws DfException;

  /**
   * Returns true if version of VD should be displayed in the list.
   *
   * @return true if version of VD should be displayed in the list
   */
  boolean isVdShowVersion()
  throws DfException;

   /**
   * Get the flag if annimation in documentTable is disabled.
   *
   * @return true if animation is disabled
   */
  boolean isAnimationDisabled()
  throws DfException;

  /**
   * Set the flag if annimation in documentTable is disabled
   *
   * @param disabled
   *          if animation is disabled
   */
  void setAnimationDisabled(boolean disabled)
  throws DfException;

  /**
   * Get the tag of migration: internal_version
   *
   * @return the internal version @throws DfException  the df exception
   */
  String getInternalVersion()
  throws DfException;

  /**
   * Set the tag of migration: internal_version
   *
   * @throws DfException  the df exception
   */
  void setInternalVersion()
  throws DfException;

  /**
   * Check migration and call all methods PREFIX_MIGRATE_METHOD_X
   *
   * @throws DfException
   *           the df exception
   */
  void checkMigration()
  throws DfException;

  /**
   * Sets whether version of VD should be displayed in the list.
   *
   * @param vdShowVersion
   *          whether version of VD should be displayed in the list
   */
  void setVdShowVersion(boolean vdShowVersion)
  throws DfException;

  /**
   * Set the thumbnails format in thumbnails view.
   * @param format
   *            the format (e.g. medium_jpeg_th)
   * @throws DfException
   */
  void setThumbnailsFormat(String format)
  throws DfException;
  
  /**
   * Expected values are VIEW_MODE_DETAILS or VIEW_MODE_THUMBNAILS.
   */
  void setViewMode(String viewMode)
  throws DfException;
  
  /**
   * Takes the size as a String; THUMBNAILS_SIZE_MEDIUM and THUMBNAILS_SIZE_LARGE hold format-style
   * names.
   */
  void setThumbnailsSize(String size)
  throws DfException;
  /**
   * Returns true if number of VD should be displayed in the document icon.
   *
   * @return true if number of VD should be displayed in the document icon
   */
  boolean isVdShowNumber()
  throws DfException;

  /**
   * Sets whether number of VD should be displayed in the document icon.
   *
   * @param vdShowNumber
   *          whether number of VD should be displayed in the document icon
   */
  void setVdShowNumber(boolean vdShowNumber)
  throws DfException;

  /**
   * Returns true if VD tree should be hidden.
   *
   * @return true if VD tree should be hidden
   */
  boolean isHideVDTree()
  throws DfException;

  /**
   * Sets whether VD tree should be hidden.
   *
   * @param hideVDTree
   *          whether VD tree should be hidden
   */
  void setHideVDTree(boolean hideVDTree)
  throws DfException;

  /**
   * Returns the start tree node
   */
  String getStartTreeNode()
  throws DfException;

  /**
   * Set the start tree node
   *
   * @param nodeName
   */
  void setStartTreeNode(String nodeName)
  throws DfException;

  /**
   * Returns true if edit should be run after import.
   *
   * @return true if edit should be run after import
   */
  boolean isEditAfterImport()
  throws DfException;

  /**
   * Sets whether edit should be run after import.
   *
   * @param editAfterImport
   *          whether edit should be run after import
   */
  void setEditAfterImport(boolean editAfterImport)
  throws DfException;

  /**
   * Return a set of default object formats to check if edit document shall be done
   *
   */
  Set <String> getDefaultFormats()
  throws DfException;

  /**
   * Returns true if version should be showd in the download action.
   *
   * @return true if version should be showd in the download action
   */
  boolean isShowVersion()
  throws DfException;

  /**
   * Sets whether version should be showd in the download action.
   *
   * @param showVersion
   *          whether version should be showd in the download action
   */
  void setShowVersion(boolean showVersion)
  throws DfException;

  /**
   * Returns the filter that should be applied on downloaded objects.
   *
   * @return the dql filter
   */
  DqlFilter getDqlFilter();

  /**
   * Returns true if the column is in the table.
   *
   * @param colType
   * @param colName
   * @return true if the column is in the table
   * @throws DfException
   */
  boolean containsColName(String colType,
      String colName)
          throws DfException;

  /**
   * Returns a line styles for a specified column in the list
   * from the list of col elements in the preference object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param colName
   *          the column name
   * @return the line style
   */
  String getColStyle(String colType,
      String colName)
          throws DfException;

  /**
   * Returns a width for a specified column in the list
   * from the list of col elements in the preference object.
   *
   * @param colType
   *          the column type (e.g. search or vd)
   * @param colName
   *          the column name
   * @return the width
   */
  Integer getColWidth(String colType,
	      String colName)
	      throws DfException;
  
  /**
   * Width lookup for one column, scoped by ColPref as in getColWidths(ColPref).
   */
  Integer getColWidth(ColPref colType,
	      String colName)
	      throws DfException;
  
  /**
   * Get actually used filter for the preferences display
   *
   * @return the filter name
   */
  String getFilterName()
  throws DfException;

  /**
   * @set actually used filter for the preferences display
   * @throws DfException
   */
  void setFilterName(String filterName)
  throws DfException;

  /**
   * @modify whether folder should not be displayed in main (list or table), only in the tree
   * @param hideFolderMain
   *          whether folder should not be displayed in main (list or table), only in the tree
   */
  void setHideFolderMain(boolean hideFolderMain)
  throws DfException;

  /**
   * Whether folder should not be displayed in main (list or table), only in the tree.
   *
   */
  boolean isHideFolderMain()
  throws DfException;

  /**
   * Get the object id of the last shown popup notification
   *
   * @return the notification id
   */
  IDfId getLastNotificationId()
  throws DfException;

  /**
   * Set object id of the last shown popup notification
   *
   * @throws DfException
   */
  void setLastNotificationId()
  throws DfException;

  /**
   * Set object id of the last shown popup notification
   * to the specified value.
   *
   * @throws DfException
   */
  void setLastNotificationId(IDfId notificationId)
  throws DfException;

  /**
   * Enable or disable notification
   *
   * @throws DfException
   */
  void setMessagingEnabled(boolean enabled)
  throws DfException;

  /**
   * Is notification enabled
   *
   * @throws DfException
   */
  boolean isMessagingEnabled()
  throws DfException;

  /**
   * Set the notification refresh time
   *
   * @param refreshTimeInSec the refresh time in seconds
   */
  void setMessagingRefreshTime(int refreshTimeInSec)
  throws DfException;

  /**
   * Get the notification refresh time
   *
   * @return the refresh time
   */
  int getMessagingRefreshTime()
  throws DfException;

  /**
   * Enable or disable email notification
   *
   * @throws DfException
   */
  void setMessagingEmailEnabled(boolean enabled)
  throws DfException;

  /**
   * Is email notification enabled
   *
   * @throws DfException
   */
  boolean isMessagingEmailEnabled()
  throws DfException;

  /**
   * Sets the default language
   *
   * @param language english|german..
   * @throws DfException
   */
  void setDefaultLanguage(String language)
          throws DfException;

  /**
   * Gets the default language
   * @return the default language
   */
  String getDefaultLanguage()
  throws DfException;

  /**
   * Paging is switched on and off here; the page size is set separately, with
   * DEFAULT_PAGINATION_NUMBER as its default.
   */
  void setPaginationEnabled(boolean enabled)
  throws DfException;
  
  boolean isPaginationEnabled()
  throws DfException;
  
  void setPaginationNumber(int number)
  throws DfException;
  
  int getPaginationNumber()
  throws DfException;

    /**
     * Takes the locale as a String, unlike setFormatDateLocale, which takes java.util.Locale.
     */
    void setLocale(String locale)
      throws DfException;

    /**
     * D2cPreferencesCache calls this on every cache hit with the current session manager's time
     * zone. A shared cached instance therefore carries the time zone of the last session that
     * fetched it.
     */
    void setTimeZone(String timeZone)
        throws DfException;

  /**
   * Default is DEFAULT_TEMPLATE_VIEW.
   */
  String getTemplateView()
  throws DfException;

  void setTemplateView(String template)
  throws DfException;

  /**
   * Declared without DfException, unlike most getters here, so implementations must handle
   * repository errors inside the method.
   */
  int getMaxPerformersPerPerformerType();
  
  boolean isSVAccessibleCompliant()
  throws DfException;
  
  void setSVAccessibleCompliant(boolean compliant)
  throws DfException;
  
  /**
   * The mode is stored under SV_BROWSER_PLUGIN_MODE as a String.
   */
  String getSVBrowserPluginMode()
  throws DfException;
  
  void setSVBrowserPluginMode(String mode)
  throws DfException;
  
  /**
   * Default is DEFAULT_SV_TASK_COMPLETION.
   */
  int getSVTaskCompletion()
  throws DfException;
  
  void setSVTaskCompletion(int value)
  throws DfException;
}
