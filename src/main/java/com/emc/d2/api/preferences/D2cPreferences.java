package com.emc.d2.api.preferences;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfPersistentObjectEx;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;
import com.emc.common.dctm.queries.D2DateFormat;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2ApiVersion;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.modules.filter.D2FilterConfig;
import com.emc.d2.api.config.modules.userpreferences.D2UserPreferencesConfig;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * A d2c_preferences object holding one user's preferences, or the shared "Default". Column and
 * date settings are stored as parallel repeating attributes. Locale and time zone are cached per
 * instance only.
 */
public class D2cPreferences extends DfPersistentObjectEx implements
		ID2cPreferences {

	// Cached parameters
	private Locale m_locale = null;
	private TimeZone m_timeZone = null;

	private static final Logger LOG = C6Logger
			.getAPILogger(D2cPreferences.class.getName());

	// ///////////////////////////
	// Static functions
	// ///////////////////////////

	/**
	 * Get the preference object of the login user, creating it from the
	 * default preferences when not found
	 */
	public static ID2cPreferences getInstance(IDfSession session)
			throws DfException {
		ID2cPreferences result;
		String userName = session.getLoginUserName();
		// Only a missing object triggers creation; other DfExceptions propagate.
		try {
			result = getInstanceByUserName(session, userName);
		} catch (C6ObjectNotFoundByNameException e) {
			LOG.debug("Preferences not found for user: " + userName);

			result = createInstanceFromDefault(session, userName);

		}
		return result;
	}

	/**
	 * Creates the preference object of a user as a copy of the default
	 * preferences
	 * 
	 * @return the new preferences, or null on failure
	 */
	private static ID2cPreferences createInstanceFromDefault(
			final IDfSession session, final String userName) {
		// Locks on the class and looks the object up again, so two threads in this JVM that both
		// missed it create only one object. The lock does not cover other processes.
		synchronized (D2cPreferences.class) {
			try {
				return getInstanceByUserName(session, userName);
			} catch (C6ObjectNotFoundByNameException e) {
				try {
					String objectName = DfUserUtil.computeObjectName(userName);
					final IDfPersistentObjectEx defaultPreferences = (IDfPersistentObjectEx) getDefaultInstance(session);
					// Owner, permissions and ACL are not copied from the default; setOwnerACL
					// below sets them for the new object.
					List<String> skipAttributes = Arrays.asList(
							"owner_name",
							"owner_permit",
							"group_name",
							"group_permit",
							"world_permit",
							"acl_name",
							"acl_domain");
					IDfPersistentObject persistentObject = defaultPreferences
							.copyAsNew(session, skipAttributes);
					persistentObject.setString(DfDocbaseConstants.OBJECT_NAME,
							objectName);
					final ID2cPreferences preferences = (ID2cPreferences) persistentObject;
					D2OptionsHelper.setOwnerACL((IDfSysObject) preferences, true);
					// The time zone is a cached field, so it is set after the save and is not
					// persisted.
					preferences.save();
					preferences.setTimeZone(DfSessionUtil
							.getTimeZoneId(session));
					LOG.debug("Created preferences for user: " + userName);

					return preferences;
				} catch (DfException e2) {
					LOG.error("Could not create user preference from default: {}",
							e2);
					return null;
				}
			} catch (DfException e) {
				LOG.error("Could not get preferences instance for current user: {}",
						e);
				return null;
			}

		}
	}

	public static ID2cPreferences getInstanceByName(IDfSession session,
			String objectName) throws DfException {
		ID2cPreferences result = (ID2cPreferences) DfSessionUtil
				.getObjectByName(session, "d2c_preferences", objectName);
		// Every load runs pending migrations, which may save the object, and sets the session time
		// zone on the cache.
		if (result != null) {
			result.checkMigration();
			result.setTimeZone(DfSessionUtil.getTimeZoneId(session));
		}
		return result;
	}

	public static ID2cPreferences getInstanceByUserName(IDfSession session,
			String userName) throws DfException {
		String objectName = DfUserUtil.computeObjectName(userName);

		return getInstanceByName(session, objectName);
	}

	/**
	 * Get D2C default preferences
	 * 
	 */
	public static ID2cPreferences getDefaultInstance(IDfSession session)
			throws DfException {
		// Lookup order: the preferences given by the user preferences configuration, then the
		// object named "Default", then a newly created "Default".
		ID2cPreferences result = D2UserPreferencesConfig
				.getDefaultD2cPreference(session);
		if (result == null) {
			try {
				result = getInstanceByName(session, "Default");
			} catch (C6ObjectNotFoundByNameException ex) {

				LOG.debug("Default preferences not found. Creating Default.");
				result = createDefaultInstance(session, "Default");
			}

		}
		return result;
	}

	/**
	 * Creates "Default" D2C Preferences Object
	 * 
	 */
	public static ID2cPreferences createDefaultInstance(IDfSession session,
			String objectName) throws DfException {
		ID2cPreferences result = (ID2cPreferences) session
				.newObject("d2c_preferences");
		IDfPersistentObject newPreferences = (IDfPersistentObject) result;

		newPreferences.setString(DfDocbaseConstants.OBJECT_NAME, objectName);
		D2OptionsHelper.setOwnerACL((IDfSysObject) newPreferences, false);

		// Each bundle key that names an attribute sets it. Repeating attributes take a
		// comma-separated list, and an empty value leaves them empty. A "_col_" key that is not an
		// attribute seeds the columns of the type after the prefix.
		MultiResourceBundle resource = MultiResourceBundle.getBundle(D2cPreferences.class
				.getName());
		for (Iterator resourceIterator = resource.entrySet().iterator(); resourceIterator
				.hasNext();) {
			Map.Entry e = (Map.Entry) resourceIterator.next();

			String attrName = (String) e.getKey();
			String value = (String) e.getValue();
			LOG.debug("default attrName=" + attrName);
			if (newPreferences.hasAttr(attrName)) {
				if (DfTypeUtil.isAttrRepeating(newPreferences, attrName)) {
					if (value.length() != 0) {
						List<String> listValues = StringUtil.split(value, ',');
						String tmpValue;
						// The append is in the loop's update clause, after each read, so each list
						// item is appended once, in order.
						for (Iterator iterator = listValues.iterator(); iterator
								.hasNext(); newPreferences.appendValue(
								attrName, new DfValue(tmpValue))) {
							tmpValue = (String) iterator.next();
						}

					}
				} else {
					newPreferences.setValue(attrName, new DfValue(value));
				}
				continue;
			}
			if (attrName.startsWith("_col_")) {
				String colType = attrName.substring("_col_".length());
				result.initCol(colType);
			}
		}

		// The current version is stamped before the first save, so checkMigration finds nothing
		// pending on a new default.
		result.setInternalVersion();
		result.save();

		// Each widget with customizable columns gets rows under its own key type, one per
		// configured column. The width comes from the same-named column of the widget's default
		// type, or is 170 when there is none.
		if (DfTypeUtil.isInstalled(session, "x3_widget_config")) {

			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query
						.setDQL("select r_object_id, object_name, widget_type, columns from x3_widget_config where customize_columns is not null and customize_columns = true order by r_object_id, i_position desc");
				col = query.execute(session, IDfQuery.DF_READ_QUERY);

				Map<String, String> widgetColumnsMapping = null;
				MultiResourceBundle bundle = MultiResourceBundle
						.getBundle("strings.config.WidgetColumnslist");
				if (bundle != null) {
					widgetColumnsMapping = new HashMap<String, String>();
					for (Map.Entry<Object, Object> e : bundle.entrySet()) {
						String widgetType = (String) e.getKey();
						String colType = (String) e.getValue();

						widgetColumnsMapping.put(widgetType, colType);
					}
				}

				while (col.next()) {
					String widgetConfigName = col.getString("object_name");
					String widgetType = col.getString("widget_type");
					String defaultColType = null;

					// Widget types with no WidgetColumnslist entry are skipped.
					if (widgetColumnsMapping != null
							&& widgetColumnsMapping.containsKey(widgetType))
						defaultColType = widgetColumnsMapping.get(widgetType);

					if (defaultColType == null)
						continue;

					int columnsCount = col.getValueCount("columns");
					String colKeyType = new ColPref(widgetConfigName,
							widgetType, defaultColType).getColKeyType();

					IDfPersistentObject defaultPreferences = (IDfPersistentObject) result;

					int count = defaultPreferences.getValueCount("col_type");
					for (int j = 0; j < columnsCount; j++) {
						String colName = col.getRepeatingString("columns", j);
						int colWidth = COL_WIDTH_DEFAULT;

						for (int i = 0; i < count; i++) {
							String tmpColType = defaultPreferences
									.getRepeatingString("col_type", i);
							if (tmpColType.equals(defaultColType)) {
								String defaultColName = defaultPreferences
										.getRepeatingString("col_name", i);

								if (colName.equals(defaultColName)) {
									colWidth = defaultPreferences
											.getRepeatingInt("col_width", i);

									break;
								}
							}
						}

						result.appendCol(colKeyType, colName, colWidth);
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

			// This second save stores the widget columns added after the first save.
			result.save();
		}

		result.setTimeZone(DfSessionUtil.getTimeZoneId(session));
		return result;
	}

	// ///////////////////////////
	// Basic accessor
	// ///////////////////////////

	/**
	 * Object name of the current d2c_preference
	 * 
	 * @throws DfException
	 */
	@Override
	public String getObjectName() throws DfException {
		return this.getString(DfDocbaseConstants.OBJECT_NAME);
	}

	/**
	 * Thumbnails format
	 * 
	 * @throws DfException
	 */
	@Override
	public String getThumbnailsFormat() throws DfException {
		String result = getString("thumbnails_format");
		if (result.length() == 0)
			result = "jpeg_th"; // default value
		return result;
	}

	/**
	 * Thumbnails size
	 * 
	 * @throws DfException
	 */
	@Override
	public String getThumbnailsSize() throws DfException {
		String result = getString("thumbnails_size");
		if (result.length() == 0)
			result = "medium_jpeg_th"; // default value
		return result;
	}

	/**
	 * view mode
	 * 
	 * @throws DfException
	 */
	@Override
	public String getViewMode() throws DfException {
		String viewMode = null;
		// The hasAttr guard lets this work on a type without view_mode. A missing or empty value
		// reads as "details".
		if (hasAttr("view_mode")) {
			viewMode = getString("view_mode");
			if (viewMode == null || viewMode.length() == 0)
				viewMode = "details";
		} else {
			viewMode = "details";
		}
		return viewMode;
	}

	/**
	 * Set Thumbnails format
	 * 
	 * @throws DfException
	 */
	@Override
	public void setThumbnailsFormat(String thumbnailsFormat) throws DfException {
		setString("thumbnails_format", thumbnailsFormat);
	}

	/**
	 * Set Thumbnails size
	 * 
	 * @throws DfException
	 */
	@Override
	public void setThumbnailsSize(String thumbnailsSize) throws DfException {
		setString("thumbnails_size", thumbnailsSize);
	}

	/**
	 * Set view mode
	 * 
	 * @throws DfException
	 */
	@Override
	public void setViewMode(String viewMode) throws DfException {
		setString("view_mode", viewMode);
	}

	// ///////////////////////////
	// Column management
	// ///////////////////////////

	/**
	 * Initialize display values for a specific type
	 * 
	 * @param colType
	 * @throws DfException
	 */
	@Override
	public boolean initCol(String colType) throws DfException {
		boolean result;
		MultiResourceBundle resource = MultiResourceBundle.getBundle(D2cPreferences.class
				.getName());
		try {
			// The entry is a comma list of "name|width[|direction]". For example,
			// "object_name|200|Asc,title|150" appends two columns and stores Asc as the order on
			// object_name. A missing entry returns false; a non-numeric width throws
			// NumberFormatException.
			String value = resource.getString("_col_" + colType);
			List<String> listCols = StringUtil.split(value, ',');

			for (int i = 0; i < listCols.size(); i++) {
				String col = listCols.get(i);
				List<String> listParams = StringUtil.split(col, '|');

				// Header name
				String colName = listParams.get(COL_NAME_POS);
				int colWidth = Integer.parseInt(listParams.get(COL_WIDTH_POS));

				appendCol(colType, colName, colWidth);
				if (listParams.size() > 2) {
					String direction = listParams.get(COL_DIRECTION_POS);
					setDqlOrder(colType, colName, direction);
				}
			}

			result = true;
		} catch (MissingResourceException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Get attributes list
	 * 
	 * @param colType
	 * @throws DfException
	 */
	@Override
	public List<String> getDefaultColNames(String colType) throws DfException {
		// Names from the bundle entry, reordered to follow the user's current order for the type.
		// Names the user lacks come last, in entry order: defaults [a,b,c] with user [c,x,a] give
		// [c,a,b].
		List<String> result = new ArrayList<String>();
		MultiResourceBundle resource = MultiResourceBundle.getBundle(D2cPreferences.class
				.getName());
		try {
			String value = resource.getString("_col_" + colType);
			List<String> listCols = StringUtil.split(value, ',');

			for (int i = 0; i < listCols.size(); i++) {
				String col = listCols.get(i);
				List<String> listParams = StringUtil.split(col, '|');

				// Header name
				String colName = listParams.get(COL_NAME_POS);

				result.add(colName);
			}
		} catch (MissingResourceException e) {
		}

		// Get reference from current prefs
		List<String> refColNames = getColNames(colType);
		List<String> sortedResult = new ArrayList<String>();
		for (int i = 0; i < refColNames.size(); i++) {
			String refName = refColNames.get(i);
			if (result.contains(refName)) {
				sortedResult.add(refName);
				result.remove(refName);
			}
		}

		// add all remaining
		sortedResult.addAll(result);

		return sortedResult;
	}

	/**
	 * Get styles list
	 * 
	 * @param colType
	 * @throws DfException
	 */
	@Override
	public List<String> getDefaultColStyles(String colType) throws DfException {
		List<String> resultNames = new ArrayList<String>();
		List<String> result = new ArrayList<String>();
		MultiResourceBundle resource = MultiResourceBundle.getBundle(D2cPreferences.class
				.getName());
		try {
			String value = resource.getString("_col_" + colType);
			List<String> listCols = StringUtil.split(value, ',');

			for (int i = 0, size = listCols.size(); i < size; i++) {
				String col = listCols.get(i);
				List<String> listParams = StringUtil.split(col, '|');

				// Header name
				String colName = listParams.get(COL_NAME_POS);
				int colWidth = Integer.parseInt(listParams.get(COL_WIDTH_POS));

				StringBuffer style = new StringBuffer(32);
				style.setLength(0);
				style.append("width:");
				style.append(colWidth);
				style.append("px");

				result.add(style.toString());
				resultNames.add(colName);
			}
		} catch (MissingResourceException e) {
		}

		// Get reference from current prefs
		List<String> refColNames = getColNames(colType);
		List<String> sortedResult = new ArrayList<String>();
		for (int i = 0; i < refColNames.size(); i++) {
			String refName = refColNames.get(i);
			// result and resultNames are parallel, so both are removed at the same index.
			int pos = resultNames.indexOf(refName);
			if (pos != -1) {
				sortedResult.add(result.get(pos));
				result.remove(pos);
				resultNames.remove(pos);
			}

		}

		// add all remaining
		sortedResult.addAll(result);
		return sortedResult;
	}

	/**
	 * Restore default user preferences
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean restoreColDefaults() throws DfException {
		// First delete all values in col_type, col_name, col_width
		removeAll("col_type");
		removeAll("col_name");
		removeAll("col_width");

		// Get default preferences
		ID2cPreferences defaultPref = getDefaultInstance(getSession());
		// Rows are replaced in memory only, and the caller must save. Returns false when the
		// default object has no columns, which leaves this object with none.
		IDfPersistentObjectEx defaultPreferences = (IDfPersistentObjectEx) defaultPref;

		// Add the corresponding columns
		int count = defaultPreferences.getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String colType = defaultPreferences.getRepeatingString("col_type",
					i);
			String colName = defaultPreferences.getRepeatingString("col_name",
					i);
			int colWidth = defaultPreferences.getRepeatingInt("col_width", i);

			appendCol(colType, colName, colWidth);
		}

		return (count > 0);
	}

	/**
	 * Restore default user preferences
	 * 
	 * @param colTypes
	 *            List of col types to reset
	 * @throws DfException
	 */
	@Override
	public boolean restoreColDefaults(List<String> colTypes) throws DfException {
		boolean result = false;
		for (String colType : colTypes) {
			// |= does not short-circuit, so every listed type is restored.
			result |= restoreColDefault(new ColPref(colType));
		}
		return result;
	}

	/**
	 * Restore default user preferences
	 * 
	 * @param colPref
	 *            col prefs with (optional) key col to reset
	 * @throws DfException
	 */
	@Override
	public boolean restoreColDefault(ColPref colPref) throws DfException {
		boolean hasCol = false;

		// Get default preferences
		ID2cPreferences defaultPref = getDefaultInstance(getSession());
		// Both the key type and the base type are cleared and refilled from the default object.
		// When it has rows for neither, the bundle entry for the base type is used. Nothing is
		// saved here.
		IDfPersistentObjectEx defaultPreferences = (IDfPersistentObjectEx) defaultPref;

		// First delete all values in col_type, col_name, col_width

		if (colPref.hasColKey()) {
			truncateCol(colPref.getColKeyType());
		}
		truncateCol(colPref.getColType());

		// Add the corresponding columns
		int count = defaultPreferences.getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = defaultPreferences.getRepeatingString(
					"col_type", i);
			if (colPref.hasColKey() && tmpColType.equals(colPref.getColKeyType())) {
				String colName = defaultPreferences.getRepeatingString(
						"col_name", i);
				int colWidth = defaultPreferences.getRepeatingInt("col_width",
						i);

				appendCol(colPref.getColKeyType(), colName, colWidth);

				hasCol = true;
			}

			if (tmpColType.equals(colPref.getColType())) {
				String colName = defaultPreferences.getRepeatingString(
						"col_name", i);
				int colWidth = defaultPreferences.getRepeatingInt("col_width",
						i);

				appendCol(colPref.getColType(), colName, colWidth);

				hasCol = true;
			}

		}

		boolean result;
		if (!hasCol) {
			result = initCol(colPref.getColType());
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * truncate columns definition for a key col type
	 * 
	 * @param colKeyType
	 *            Key col name to truncate
	 * @throws DfException
	 */
	@Override
	public void truncateCol(String colKeyType) throws DfException {
		// Remove the matching columns, starting from the end
		int count = this.getValueCount("col_type");
		for (int i = count - 1; i >= 0; i--) {
			String tmpColType = this.getRepeatingString("col_type", i);
			if (tmpColType.equals(colKeyType)) {
				this.remove("col_type", i);
				this.remove("col_name", i);
				this.remove("col_width", i);
			}
		}
	}

	/**
	 * append columns definition for a specific type
	 * 
	 * @throws DfException
	 */
	@Override
	public void appendCol(String colType, String colName, int colWidth)
			throws DfException {
		// Appends to all three lists together to keep rows aligned.
		appendString("col_type", colType);
		appendString("col_name", colName);
		appendInt("col_width", colWidth);
	}

	/**
	 * columns names for a specific search or columns name.
	 * <p>
	 * If the type is not found, the defaults are restored, or else the
	 * 'default' columns are copied for the type
	 */
	@Override
	public List<String> getColNames(String colKeyType) throws DfException {
		return getColNames(new ColPref(colKeyType));
	}

	/**
	 * columns names for a specific search or columns name.
	 * <p>
	 * If the type is not found, the defaults are restored, or else the
	 * 'default' columns are copied for the type
	 */
	@Override
	public List<String> getColNames(ColPref colPref) throws DfException {
		List<String> resultForColKey = new ArrayList<String>();
		List<String> resultForColType = new ArrayList<String>();

		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			if (colPref.hasColKey() && tmpColType.equals(colPref.getColKeyType())) {
				resultForColKey.add(getRepeatingString("col_name", i));
			}

			if (tmpColType.equals(colPref.getColType())) {
				resultForColType.add(getRepeatingString("col_name", i));
			}
		}

		// Rows under the key type win over rows under the base type. With neither, defaults are
		// restored, saved and read again. Failing that, the "default" names are copied under the
		// base type at width 170, saved and returned. Each call builds a new list, so callers may
		// change it.
		List<String> result;
		if (!resultForColKey.isEmpty()) {
			result = resultForColKey;
		} else if (!resultForColType.isEmpty()) {
			result = resultForColType;
		} else {
			// not found, try the default
			if (restoreColDefault(colPref)) {
				save();
				result = getColNames(colPref);
			} else {
				result = getColNames("default");
				for (int i = 0; i < result.size(); i++) {
					String colName = result.get(i);
					appendCol(colPref.getColType(), colName,
							COL_WIDTH_DEFAULT);
				}
				save();
			}
		}
		return result;
	}

	/**
	 * Return all col types found
	 * 
	 * @throws DfException
	 */
	@Override
	public List<String> getColTypes() throws DfException {

		List<String> result = new ArrayList<String>();

		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String colType = getRepeatingString("col_type", i);

			if (!result.contains(colType)) {
				result.add(colType);
			}
		}
		return result;

	}

	/**
	 * Check if a column is defined for a col type
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean containsColName(String colType, String colName)
			throws DfException {
		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			if (tmpColType.equals(colType)) {
				if (colName.equals(getRepeatingString("col_name", i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * column width (in pixels) for a specific search
	 * <p>
	 * Returns 0 if the column is not found
	 */
	@Override
	public Integer getColWidth(String colType, String colName)
			throws DfException {
		return getColWidth(new ColPref(colType), colName);
	}

	/**
	 * column width (in pixels) for a specific search
	 * <p>
	 * Returns 0 if the column is not found
	 */
	@Override
	public Integer getColWidth(ColPref colPref, String colName)
			throws DfException {
		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			// Only rows under the key type match here. Returns 0, not 170, when none does.
			if (tmpColType.equals(colPref.getColKeyType())) {
				if (colName.equals(getRepeatingString("col_name", i))) {
					return new Integer(getRepeatingInt("col_width", i));
				}
			}
		}
		return new Integer(0);
	}

	/**
	 * column style for a specific search
	 * <p>
	 * Returns a 170px width if the column is not found
	 */
	@Override
	public String getColStyle(String colType, String colName)
			throws DfException {
		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			if (tmpColType.equals(colType)) {
				if (colName.equals(getRepeatingString("col_name", i))) {
					return "width:" + getRepeatingString("col_width", i) + "px";
				}
			}
		}
		return "width:170px";
	}

	/**
	 * columns widths (in pixels) for a specific search
	 * <p>
	 * If the type is not found, the defaults are restored, or else the
	 * 'default' widths are returned
	 */
	@Override
	public List<Integer> getColWidths(String colKeyType) throws DfException {
		return getColWidths(new ColPref(colKeyType));
	}

	/**
	 * columns widths (in pixels) for a specific search
	 * <p>
	 * If the type is not found, the defaults are restored, or else the
	 * 'default' widths are returned
	 */
	@Override
	public List<Integer> getColWidths(ColPref colPref) throws DfException {
		List<Integer> resultForColKey = new ArrayList<Integer>();
		List<Integer> resultForColType = new ArrayList<Integer>();

		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			if (colPref.hasColKey() && tmpColType.equals(colPref.getColKeyType())) {
				int width = getRepeatingInt("col_width", i);
				resultForColKey.add(new Integer(width));
			}

			if (tmpColType.equals(colPref.getColType())) {
				int width = getRepeatingInt("col_width", i);
				resultForColType.add(new Integer(width));
			}
		}

		List<Integer> result;
		if (!resultForColKey.isEmpty()) {
			result = resultForColKey;
		} else if (!resultForColType.isEmpty()) {
			result = resultForColType;
		} else {
			// not found, try the default
			if (restoreColDefault(colPref)) {
				save();
				result = getColWidths(colPref);
			} else {
				// Unlike getColNames, the "default" widths are returned without being copied under
				// this type.
				result = getColWidths("default");
			}
		}
		return result;
	}

	/**
	 * columns style for a specific search
	 * <p>
	 * If the type is not found, the defaults are restored, or else the
	 * 'default' styles are returned
	 */
	@Override
	public List<String> getColStyles(String colType) throws DfException {
		List<String> result = new ArrayList<String>();
		StringBuffer style = new StringBuffer(32);

		int count = getValueCount("col_type");
		for (int i = 0; i < count; i++) {
			String tmpColType = getRepeatingString("col_type", i);
			// Only the base type is matched here; there is no key-type lookup.
			if (!tmpColType.equals(colType)) {
				continue;
			}
			int width = getRepeatingInt("col_width", i);

			style.setLength(0);
			style.append("width:");
			style.append(width);
			style.append("px");
			result.add(style.toString());
		}

		if (result.size() == 0) {
			// not found, try the default
			final ColPref colPref = new ColPref(colType);
			if (restoreColDefault(colPref)) {
				save();
				result = getColStyles(colPref.getColType());
			} else {
				result = getColStyles("default");
			}
		}
		return result;
	}

	// ///////////////////////////
	// functions
	// ///////////////////////////

	/**
	 * Get columns names for a DQL
	 * 
	 * @param colType
	 * @param filter
	 * @throws DfException
	 */
	@Override
	public String getDQLColNames(String colType, List<String> filter)
			throws DfException {
		return getDQLColNames(new ColPref(colType), filter);
	}

	/**
	 * Get columns names for a DQL
	 * 
	 * @param colPref
	 * @param filter
	 * @throws DfException
	 */
	@Override
	public String getDQLColNames(ColPref colPref, List<String> filter)
			throws DfException {
		// The result starts with a comma, e.g. ",object_name,title", or is empty, so it can follow
		// an existing select list. The names pass through a HashSet, so column order is not kept;
		// dotted names are left out.
		StringBuffer result = new StringBuffer(512);
		List<String> colNames = this.getColNames(colPref);
		// Remove existing values from filter
		colNames.removeAll(filter);

		// Remove duplicates
		Set<String> uniqueColNames = new HashSet<String>(colNames);

		// Remove dotted attributes
		for (String colName : uniqueColNames) {
			if (colName.indexOf('.') == -1) {
				result.append(',');
				result.append(colName);
			}
		}
		return result.toString();
	}

	/**
	 * Get columns names for a DQL
	 * 
	 * @param colType
	 * @param filter
	 * @throws DfException
	 */
	@Override
	public String getDQLColNamesWithoutRepeating(String colType,
			List<String> filter) throws DfException {
		return getDQLColNamesWithoutRepeating(new ColPref(colType), filter);
	}

	/**
	 * Get columns names for a DQL
	 * 
	 * @param colPref
	 * @param filter
	 * @throws DfException
	 */
	@Override
	public String getDQLColNamesWithoutRepeating(ColPref colPref,
			List<String> filter) throws DfException {
		StringBuffer result = new StringBuffer(512);
		IDfType type = this.getSession().getType(
				DfDocbaseConstants.DM_SYSOBJECT);

		List<String> colNames = this.getColNames(colPref);

		// Remove existing values from filter
		colNames.removeAll(filter);

		// Remove duplicates
		Set<String> uniqueColNames = new HashSet<String>(colNames);

		// Remove dotted attributes and remove repeating attributes
		for (String colName : uniqueColNames) {
			if (colName.indexOf('.') == -1) {
				try {
					// Repeating attributes of dm_sysobject are dropped, but r_object_id is always
					// kept. A name whose type lookup throws is kept.
					if ((colName.equals(DfDocbaseConstants.R_OBJECT_ID))
							|| (!DfTypeUtil.isTypeAttrRepeating(type, colName))) {
						result.append(',');
						result.append(colName);
					}
				} catch (DfException e) {
					result.append(',');
					result.append(colName);
				}
			}
		}
		return result.toString();
	}

	// ///////////////////////////
	// Advanced accessor
	// ///////////////////////////

	/**
	 * Set width for a given col
	 */
	@Override
	public void setWidth(String colType, String colName, int width)
			throws DfException {
		int count = getValueCount("col_type");
		boolean bFound = false;
		// Updates the first row matching type and name, or appends a new row.
		for (int i = 0; i < count; i++) {

			String tmpColType = getRepeatingString("col_type", i);
			if (tmpColType.equals(colType)) {
				if (colName.equals(getRepeatingString("col_name", i))) {
					setRepeatingInt("col_width", i, width);
					bFound = true;
					break;
				}
			}
		}
		if (!bFound) {
			appendCol(colType, colName, width);
		}
	}

	/**
	 * Gets DqlOrder from the "order_col_type" repeating attribute, or on the
	 * first column if not defined
	 * 
	 * @throws DfException
	 */
	@Override
	public DqlOrder getDqlOrder(String colKeyType) throws DfException {
		return getDqlOrder(new ColPref(colKeyType));
	}

	/**
	 * Gets DqlOrder from the "order_col_type" repeating attribute, or on the
	 * first column if not defined
	 * 
	 * @throws DfException
	 */
	@Override
	public DqlOrder getDqlOrder(ColPref colPref) throws DfException {
		DqlOrder result = null;
		// The key type's order wins over the base type's. If the stored column is no longer
		// displayed, the order falls back to the first column, ascending. colPos is that column's
		// index in the displayed list.
		int pos = findString("order_col_type", colPref.getColKeyType());
		if (pos == -1) {
			pos = findString("order_col_type", colPref.getColType());
		}

		if (pos != -1) {
			String attrName = getRepeatingString("order_attr_name", pos);
			String direction = getRepeatingString("order_direction", pos);

			// check if attrName is still in cols defs
			List<String> colNames = getColNames(colPref);
			int colPos = colNames.indexOf(attrName);
			if (colPos != -1) {
				result = new DqlOrder(attrName, direction, colPos);
			} else {
				result = getDqlOrderOnFirstAttribute(colPref);
			}
		} else {
			result = getDqlOrderOnFirstAttribute(colPref);
		}
		return result;
	}

	private DqlOrder getDqlOrderOnFirstAttribute(ColPref colPref) throws DfException {
		// Makes sure the columns are defined
		getColNames(colPref);
		// findString returns the first match, so this is the first row appended for the type.
		int pos = findString("col_type", colPref.getColKeyType());
		if (pos == -1) {
			pos = findString("col_type", colPref.getColType());
		}
		String attrName = getRepeatingString("col_name", pos);
		String direction = "Asc";
		return new DqlOrder(attrName, direction);
	}

	/**
	 * Sets DqlOrder in the "order_col_type" repeating attributes
	 * 
	 * @throws DfException
	 */
	@Override
	public void setDqlOrder(String colKeyType, String colName, String direction)
			throws DfException {
		// order_col_type, order_attr_name and order_direction are parallel, with one entry per
		// type; an existing entry is replaced in place.
		int pos = findString("order_col_type", colKeyType);
		if (pos == -1) {
			appendString("order_col_type", colKeyType);
			appendString("order_attr_name", colName);
			appendString("order_direction", direction);
		} else {
			setRepeatingString("order_col_type", pos, colKeyType);
			setRepeatingString("order_attr_name", pos, colName);
			setRepeatingString("order_direction", pos, direction);
		}
	}

	/**
	 * check if folders needs to be before files when sorting
	 * 
	 */
	@Override
	public boolean isOrderFolderBefore() throws DfException {
		return getBoolean("order_folder_before");
	}

	/**
	 * set folders before files when sorting
	 * 
	 * @param flag
	 * @throws DfException
	 */
	@Override
	public void setOrderFolderBefore(boolean flag) throws DfException {
		setBoolean("order_folder_before", flag);
	}

	/**
	 * get Date format. ex: dd/MM/yyyy Or simple numeric values with java
	 * java.text.DateFormat constants
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDate() throws DfException {
		Locale locale = getLocale();

		return getFormatDateLocale(locale);
	}

	/**
	 * get Date format. ex: dd/MM/yyyy Or simple numeric values with java
	 * java.text.DateFormat constants
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDateLocale(Locale locale) throws DfException {
		String result = null;
		if (hasAttr("dateformat_locale")) {
			int pos = findString("dateformat_locale", locale.getLanguage());
			int nval = getValueCount("dateformat_date");
			// dateformat_locale is shared by dateformat_date and dateformat_datetime, but each
			// setter appends only to its own list. A list can therefore be shorter than
			// dateformat_locale, and a position past its end falls back to the entry with an empty
			// locale.
			if (pos == -1 || pos > nval - 1) {
				pos = findString("dateformat_locale", "");
			}
			if (pos != -1) {
				result = getRepeatingString("dateformat_date", pos);
			}
		}
		if (result == null || result.length() == 0) {
			result = "d MMM yyyy";
		}
		return result;
	}

	/**
	 * get Date input format. ex: dd/MM/yyyy
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDateInput() throws DfException {
		String result = null;
		if (hasAttr("dateformat_input")) {
			result = getString("dateformat_input");
		}
		if (result == null || result.length() == 0) {
			Locale locale = getLocale();
			// Display names are compared in the JVM's default locale. Any language other than
			// English gets the French input pattern.
			if (Locale.ENGLISH.getDisplayLanguage().equals(
					locale.getDisplayLanguage())) {
				result = ((SimpleDateFormat) DfUtilEx
						.getEnglishDateFormat(m_timeZone != null ? m_timeZone
								.getID() : null)).toPattern();
			} else {
				result = ((SimpleDateFormat) DfUtilEx
						.getFrenchDateFormat(m_timeZone != null ? m_timeZone
								.getID() : null)).toPattern();
			}
		}
		return result;
	}

	/**
	 * get Date input HH:mm:ss format. ex: dd/MM/yyyy HH:mm:ss
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDateTimeInput() throws DfException {
		String fmt = getFormatDateInput();
		return (fmt + " HH:mm:ss");
	}

	/**
	 * get Date time format. ex: dd/MM/yyyy HH:mm:ss Or simple numeric values
	 * with java java.text.DateFormat constants
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDateTime() throws DfException {
		Locale locale = getLocale();
		return getFormatDateTimeLocale(locale);
	}

	/**
	 * get Date time format. ex: dd/MM/yyyy HH:mm:ss Or simple numeric values
	 * with java java.text.DateFormat constants
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFormatDateTimeLocale(Locale locale) throws DfException {
		String result = null;
		if (hasAttr("dateformat_locale")) {
			int pos = findString("dateformat_locale", locale.getLanguage());
			int nval = getValueCount("dateformat_datetime");
			if (pos == -1 || pos > nval - 1) {
				pos = findString("dateformat_locale",	"");
			}
			if (pos != -1) {
				result = getRepeatingString("dateformat_datetime", pos);
			}
		}
		if (result == null || result.length() == 0) {
			result = "d MMM yyyy HH:mm:ss";
		}
		return result;
	}

	/**
	 * get Date Runtime bean SimpleDateFormat
	 * 
	 * @throws DfException
	 */
	@Override
	public D2DateFormat getD2DateFormat() throws DfException {
		SimpleDateFormat simpleDateInputFormat = new SimpleDateFormat(
				getFormatDateInput(), getLocale());

		SimpleDateFormat simpleDateTimeInputFormat = new SimpleDateFormat(
				getFormatDateTimeInput(), getLocale());

		if(DfSessionUtil.isClientTimeZoneEnable){
			simpleDateInputFormat.setTimeZone(m_timeZone);
			simpleDateTimeInputFormat.setTimeZone(m_timeZone);
		}
		return new D2DateFormat(getSimpleDateFormat(),
				getSimpleDateTimeFormat(), simpleDateInputFormat,
				simpleDateTimeInputFormat);
	}

	/**
	 * get Date Runtime bean SimpleDateFormat
	 * 
	 * @throws DfException
	 */
	public DateFormat getSimpleDateFormat() throws DfException {
		String formatDate = getFormatDate();
		Locale locale = getLocale();
		DateFormat result;

		try {
			// A number selects a style: 4 gives "yyyy-MM-dd", 5 gives "dd-MMM-yyyy", and other
			// values are DateFormat style constants (0 FULL to 3 SHORT). A non-number, or a style
			// DateFormat rejects, is used as a pattern instead.
			int style = Integer.parseInt(formatDate);
			if (style == 4) {
				result = new SimpleDateFormat("yyyy-MM-dd", locale);
			} else if (style == 5) {
				result = new SimpleDateFormat("dd-MMM-yyyy", locale);
			} else {
				result = DateFormat.getDateInstance(style, locale);
			}
		} catch (Exception e) {
			result = new SimpleDateFormat(formatDate, locale);
		}

		// The time zone is applied only when client time zones are enabled; m_timeZone is only
		// ever set under the same flag.
		if(DfSessionUtil.isClientTimeZoneEnable)
			result.setTimeZone(m_timeZone);

		return result;
	}

	/**
	 * get Date Runtime bean SimpleDateFormat
	 * 
	 * @throws DfException
	 */
	public SimpleDateFormat getSimpleDateTimeFormat() throws DfException {
		String formatDateTime = getFormatDateTime();
		Locale locale = getLocale();
		SimpleDateFormat result;

		try {
			int style = Integer.parseInt(formatDateTime);
			if (style == 4) {
				result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
			} else if (style == 5) {
				result = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", locale);
			} else {
				result = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(style, style, locale);
			}
		} catch (Exception e) {
			result = new SimpleDateFormat(formatDateTime, locale);
		}

		if(DfSessionUtil.isClientTimeZoneEnable)
			result.setTimeZone(m_timeZone);

		return result;
	}

	/**
	 * set Date format. ex: dd/MM/yyyy
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFormatDate(String formatDate) throws DfException {
		Locale locale = getLocale();

		setFormatDateLocale(formatDate, locale);
	}

	/**
	 * set Date format. ex: dd/MM/yyyy
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFormatDateLocale(String formatDate, Locale locale)
			throws DfException {
		// Validates the pattern
		new SimpleDateFormat(formatDate);

		// An invalid pattern has already thrown IllegalArgumentException above, before any change.
		// A new language is appended to dateformat_locale and dateformat_date only.
		int pos = findString("dateformat_locale", locale.getLanguage());
		if (pos == -1) {
			appendString("dateformat_locale", locale.getLanguage());
			pos = getValueCount("dateformat_locale") - 1;
		}
		while (getValueCount("dateformat_date") < pos) {
			appendString("dateformat_date", "");
		}
		if (pos == getValueCount("dateformat_date")) {
			appendString("dateformat_date", formatDate);
		} else {
			setRepeatingString("dateformat_date", pos, formatDate);
		}
	}

	/**
	 * set Date input format. ex: dd/MM/yyyy
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFormatDateInput(String formatDate) throws DfException {
		// An invalid pattern throws before any change. The value is dropped silently when the type
		// lacks dateformat_input.
		new SimpleDateFormat(formatDate);

		if (hasAttr("dateformat_input")) {
			setString("dateformat_input", formatDate);
		}
	}

	/**
	 * set Date time format. ex: dd/MM/yyyy HH:mm:ss
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFormatDateTime(String formatDateTime) throws DfException {
		Locale locale = getLocale();

		setFormatDateTimeLocale(formatDateTime, locale);
	}

	/**
	 * set Date time format. ex: dd/MM/yyyy HH:mm:ss
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFormatDateTimeLocale(String formatDateTime, Locale locale)
			throws DfException {
		new SimpleDateFormat(formatDateTime);

		int pos = findString("dateformat_locale", locale.getLanguage());
		if (pos == -1) {
			appendString("dateformat_locale", locale.getLanguage());
			pos = getValueCount("dateformat_locale") - 1;
		}
		while (getValueCount("dateformat_datetime") < pos) {
			appendString("dateformat_datetime", "");
		}
		if (pos == getValueCount("dateformat_datetime")) {
			appendString("dateformat_datetime", formatDateTime);
		} else {
			setRepeatingString("dateformat_datetime", pos, formatDateTime);
		}
	}

	/**
	 * Show versions number in VD Profile
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isVdShowVersion() throws DfException {
		return getBoolean("vd_show_version");
	}

	/**
	 * Show versions number in VD Profile
	 * 
	 * @throws DfException
	 */
	@Override
	public void setVdShowVersion(boolean flag) throws DfException {
		setBoolean("vd_show_version", flag);
	}

	/**
	 * Show ID number in VD Profile
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isVdShowNumber() throws DfException {
		return getBoolean("vd_show_number");
	}

	/**
	 * set Show ID number in VD Profile
	 * 
	 * @throws DfException
	 */
	@Override
	public void setVdShowNumber(boolean flag) throws DfException {
		setBoolean("vd_show_number", flag);
	}

	/**
	 * Hide VD Tree
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isHideVDTree() throws DfException {
		return getBoolean("hide_vd_tree");
	}

	/**
	 * set Hide VD Tree
	 * 
	 * @throws DfException
	 */
	@Override
	public void setHideVDTree(boolean flag) throws DfException {
		setBoolean("hide_vd_tree", flag);
	}

	/**
	 * Get start folder node
	 * 
	 * @throws DfException
	 */
	@Override
	public String getStartTreeNode() throws DfException {
		return getString("start_treenode");
	}

	/**
	 * Set start folder node
	 * 
	 * @throws DfException
	 */
	@Override
	public void setStartTreeNode(String startTreeNode) throws DfException {
		setString("start_treenode", startTreeNode);
	}

	/**
	 * Check if Edit after Import is checked
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isEditAfterImport() throws DfException {
		return getBoolean("edit_after_import");
	}

	/**
	 * set Edit after Import is checked
	 * 
	 * @throws DfException
	 */
	@Override
	public void setEditAfterImport(boolean flag) throws DfException {
		setBoolean("edit_after_import", flag);
	}

	/**
	 * Check if Show versions is checked
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isShowVersion() throws DfException {
		return getBoolean("show_version");
	}

	/**
	 * set Show versions is checked
	 * 
	 * @throws DfException
	 */
	@Override
	public void setShowVersion(boolean isShowVersion) throws DfException {
		setBoolean("show_version", isShowVersion);
	}

	/**
	 * Return configured default formats for import
	 * 
	 * @throws DfException
	 */
	@Override
	public Set<String> getDefaultFormats() throws DfException {
		Set<String> result;
		int count = getValueCount("default_formats");
		// When empty, the formats are copied from the default preferences, or from the bundle's
		// comma list when those are empty too, and then saved, so this getter can write the
		// object. The returned set drops duplicates and order.
		if (count == 0) {
			// not found, try the default preferences
			ID2cPreferences defaultPreferences = getDefaultInstance(getSession());

			count = ((IDfPersistentObject) defaultPreferences)
					.getValueCount("default_formats");

			// If Default not found, set default by preference
			if (count == 0) {
				MultiResourceBundle resource = MultiResourceBundle
						.getBundle(D2cPreferences.class.getName());
				String values = resource.getString("default_formats");
				List<String> listValues = StringUtil.split(values, ',');
				result = new HashSet<String>(listValues);
				for (Iterator iterator = listValues.iterator(); iterator
						.hasNext();) {
					String formatName = (String) iterator.next();
					appendString("default_formats", formatName);
				}
			} else {
				result = defaultPreferences.getDefaultFormats();
				for (Iterator iterator = result.iterator(); iterator.hasNext();) {
					String formatName = (String) iterator.next();
					appendString("default_formats", formatName);
				}
			}

			save();
		} else {
			result = new HashSet<String>();
			String formatName;
			for (int i = 0; i < count; i++) {
				formatName = getRepeatingString("default_formats", i);
				result.add(formatName);
			}
		}

		return result;

	}

	/**
	 * get filter for DQL
	 */
	@Override
	public DqlFilter getDqlFilter() {
		DqlFilter result = new DqlFilter(false, false);

		return result;
	}

	/**
	 * get filter name
	 * 
	 * @throws DfException
	 */
	@Override
	public String getFilterName() throws DfException {
		String result = "";
		if (this.hasAttr("filter_name")) {
			result = getString("filter_name");
		}
		return result;
	}

	/**
	 * set filter name
	 * 
	 * @throws DfException
	 */
	@Override
	public void setFilterName(String filterName) throws DfException {
		setString("filter_name", filterName);

		// Also overwrites show_version with the named filter's all-versions setting.
		setShowVersion(D2FilterConfig.getInstanceByName(getSession(),
				filterName).isAllVersions());
	}

	/**
	 * set Hide folder navigation in home page
	 * 
	 * @throws DfException
	 */
	@Override
	public void setHideFolderMain(boolean hideFolderMain) throws DfException {
		setBoolean("hide_folder_main", hideFolderMain);
	}

	/**
	 * Check if Hide folder navigation in home page.
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isHideFolderMain() throws DfException {
		// If hide_folder_main attribute does not exists, return false, ie. the
		// folder is visible
		boolean result = false;
		if (hasAttr("hide_folder_main"))
			result = getBoolean("hide_folder_main");

		return result;
	}

	/**
	 * Get last notification id
	 * 
	 * @throws DfException
	 */
	@Override
	public IDfId getLastNotificationId() throws DfException {
		IDfId result = DfId.DF_NULLID;

		if (this.hasAttr("last_notification_id"))
			result = getId("last_notification_id");

		return result;
	}

	/**
	 * Set last notification id
	 * 
	 * @throws DfException
	 */
	@Override
	public void setLastNotificationId(IDfId queueId) throws DfException {
		// Setters guarded by hasAttr ignore the value when the type lacks the attribute.
		if (this.hasAttr("last_notification_id")) {
			this.setId("last_notification_id", queueId);
		}
	}

	/**
	 * Set last notification id
	 * 
	 * @throws DfException
	 */
	@Override
	public void setLastNotificationId() throws DfException {
		if (this.hasAttr("last_notification_id")) {
			IDfId lastId = null;
			// USER is the session's user in DQL. Descending order with return_top 1 gives the
			// newest queue item's stamp; with no item, lastId stays null.
			String dql = "select stamp as r_object_id from dm_queue where name = USER order by 1 desc enable (return_top 1)";
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql);
				col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
				while (col.next()) {
					lastId = col.getId("r_object_id");
				}
			} finally {
				if (col != null)
					col.close();
			}
			this.setId("last_notification_id", lastId);
			this.save();
		}
	}

	/**
	 * Standard XML export
	 * 
	 * @throws DfException
	 */
	@Override
	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	/**
	 * Standard XML import
	 * 
	 * @throws DfException
	 */
	@Override
	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	}

	/**
	 * Get refresh time for messaging
	 * 
	 * @throws DfException
	 */
	@Override
	public int getMessagingRefreshTime() throws DfException {
		return (this.hasAttr("messaging_refresh_time")) ? getInt("messaging_refresh_time")
				: 0;
	}

	/**
	 * Get messaging enabled
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isMessagingEnabled() throws DfException {
		if (this.hasAttr("messaging_enabled")) {
			return getBoolean("messaging_enabled");
		}
		return false;
	}

	/**
	 * Set messaging enabled
	 * 
	 * @throws DfException
	 */
	@Override
	public void setMessagingEnabled(boolean isEnabled) throws DfException {
		setBoolean("messaging_enabled", isEnabled);
	}

	/**
	 * Set messaging email enabled
	 * 
	 * @throws DfException
	 */
	@Override
	public void setMessagingEmailEnabled(boolean isEnabled) throws DfException {
		if (this.hasAttr("messaging_email_enabled"))
			setBoolean("messaging_email_enabled", isEnabled);
	}

	/**
	 * Get messaging email enabled
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isMessagingEmailEnabled() throws DfException {
		if (this.hasAttr("messaging_email_enabled")) {
			return getBoolean("messaging_email_enabled");
		}
		return false;
	}

	/**
	 * set refresh time for messaging
	 * 
	 * @throws DfException
	 */
	@Override
	public void setMessagingRefreshTime(int refreshTime) throws DfException {
		setInt("messaging_refresh_time", refreshTime);
	}

	/**
	 * Get default language
	 * 
	 * @return language
	 * @throws DfException
	 */
	@Override
	public String getDefaultLanguage() throws DfException {
		return (hasAttr("default_language")) ? this
				.getString("default_language") : "";
	}

	/**
	 * Set default language
	 * 
	 * @throws DfException
	 */
	@Override
	public void setDefaultLanguage(String language) throws DfException {
		setString("default_language", language);
	}

	/**
	 * Get Animation Disabled flag
	 * 
	 * @throws DfException
	 */
	@Override
	public boolean isAnimationDisabled() throws DfException {
		return (hasAttr("animation_disabled")) ? getBoolean("animation_disabled")
				: false;
	}

	/**
	 * Set Animation Disabled flag
	 * 
	 * @throws DfException
	 */
	@Override
	public void setAnimationDisabled(boolean disabled) throws DfException {
		setBoolean("animation_disabled", disabled);
	}

	/**
	 * Set pagination enabled
	 * 
	 * @param enabled
	 * @throws DfException
	 */
	@Override
	public void setPaginationEnabled(boolean enabled) throws DfException {
		if (this.hasAttr("pagination_enabled")) {
			setBoolean("pagination_enabled", enabled);
		}
	}

	/**
	 * Is pagination enabled?
	 * 
	 * @return true if enabled
	 * @throws DfException
	 */
	@Override
	public boolean isPaginationEnabled() throws DfException {
		boolean result = false;
		if (this.hasAttr("pagination_enabled")) {
			// Also requires a positive page size. A stored 0 reads as 50, so only a negative value
			// turns pagination off here.
			result = getBoolean("pagination_enabled")
					&& this.getPaginationNumber() > 0;
		}
		return result;
	}

	/**
	 * Set pagination number
	 * 
	 * @param pageNumber
	 * @throws DfException
	 */
	@Override
	public void setPaginationNumber(int pageNumber) throws DfException {
		if (this.hasAttr("pagination_number")) {
			this.setInt("pagination_number", pageNumber);
		}
	}

	/**
	 * Get pagination number
	 * 
	 * @return number
	 * @throws DfException
	 */
	@Override
	public int getPaginationNumber() throws DfException {
		int result = 0;
		if (this.hasAttr("pagination_number")) {
			result = getInt("pagination_number");
		}
		// 0 means unset and reads as 50.
		if (result == 0) {
			result = DEFAULT_PAGINATION_NUMBER;
		}
		return result;
	}

	/**
	 * Get internal version
	 * 
	 * @return version
	 * @throws DfException
	 */
	@Override
	public String getInternalVersion() throws DfException {
		return (hasAttr("internal_version")) ? getString("internal_version")
				: "";
	}

	/**
	 * Set internal version to current version
	 * 
	 * @throws DfException
	 */
	@Override
	public void setInternalVersion() throws DfException {
		if (hasAttr("internal_version")) {
			setString("internal_version", getCurrentVersion());
		}

	}

	/**
	 * Check for migrate methods
	 * 
	 * @throws DfException
	 */
	@Override
	public void checkMigration() throws DfException {
		// Migrations are found by reflection. Each declared method whose name starts with
		// "migrate_" and whose version value is above the stored internal version is run. With
		// internal version "3_0_0", migrate_3_1_0 (30100) and migrate_4_2_0 (40200) run, but
		// migrate_3_0_0 (30000) does not. When internal_version is empty, "migrate_" has the value
		// -1, so every migration runs.
		if (!hasAttr("internal_version"))
			return;

		String methodName;
		String methodInternalVersion = "migrate_" + getInternalVersion();

		// The set sorts names case-insensitively as text, not by numeric version, and migrations
		// run in that order.
		Set<String> migrateMethods = new TreeSet<String>(
				String.CASE_INSENSITIVE_ORDER);
		Method[] methods = this.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			methodName = methods[i].getName();
			if (methodName.startsWith("migrate_")) {
				if (methodName.compareToIgnoreCase(methodInternalVersion) > 0) {
					// Both tests must pass. The build suffix does not count toward the value, so
					// with stored version "2_6_0", migrate_2_6_0_build_001 sorts after it as text
					// but has the same value, 20600, and is not run.
					if (methodVersionValue(methodName) > methodVersionValue(methodInternalVersion)) {
						migrateMethods.add(methodName);
					}
				}
			}
		}

		boolean exception = false;
		for (String migrateMethodName : migrateMethods) {
			LOG.debug("Call method {}", migrateMethodName);
			try {
				// getMethod finds only public methods, so a migration must be public and take no
				// arguments. Each migration is saved as soon as it succeeds.
				Method method = this.getClass().getMethod(migrateMethodName);
				method.invoke(this);
				save();
			} catch (Throwable e) {
	        	exception = true;
				LOG.warn(migrateMethodName, e);
				revert();
			}
		}

		// The version is stamped only when at least one migration ran and none failed, so an
		// object with nothing pending keeps its stored version string.
		if (!exception && migrateMethods.size() > 0) {
			setInternalVersion();
			save();
		}

	}

	/**
	 * Turns "migrate_M_m_p..." into M*10000 + m*100 + p, so "migrate_4_2_0" gives 40200. Parts
	 * after the third number are ignored. Fewer than three numbers, or a non-numeric part, gives
	 * -1. Minor and patch must stay below 100, or values overlap the next field: 1_100_0 and 2_0_0
	 * both give 20000.
	 */
	private int methodVersionValue(final String methodVersion) {
		try {
			String[] versionValues = methodVersion.split("_");
			return 10000 * Integer.parseInt(versionValues[1]) + 100
					* Integer.parseInt(versionValues[2])
					+ Integer.parseInt(versionValues[3]);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Returns current version of d2c_preferences internal value
	 * 
	 * @return version
	 */
	private String getCurrentVersion() {
		// Uses the same underscore form as the migration method names. Version "4.2.0" with build
		// 7 gives "4_2_0_build_007"; build -1 gives "4_2_0".
		StringBuffer result = new StringBuffer(128);

		D2ApiVersion version = new D2ApiVersion();
		result.append(version.getVersion().replace('.', '_'));
		int buildNumber = version.getBuildNumber();
		if (buildNumber != -1) {
			result.append("_build_");

			DecimalFormat counterFormat = new DecimalFormat("000");
			result.append(counterFormat.format(buildNumber));
		}

		return result.toString();
	}

	/**
	 * Migration methods. Take care of name methods, order is important
	 * 
	 * @throws DfException
	 */
	public void migrate_2_6_0() throws DfException {

	}

	public void migrate_2_6_0_build_001() throws DfException {

	}

	public void migrate_3_0_0() throws DfException {
		truncateCol("detail_renditions");
	}

	public void migrate_3_1_0() throws DfException {
		truncateCol("search");
	}

	public void migrate_4_2_0() throws DfException {
		truncateCol("default_formats");
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	/**
	 * Not supported
	 */
	@Override
	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	@Override
	public void setLocale(String sLocale) throws DfException {
		this.m_locale = LocaleUtil.getEffectiveLocale(sLocale,
				getDefaultLanguage());
	}

	@Override
	public void setTimeZone(String timeZoneId) throws DfException {
		// Null or empty ids are ignored, and nothing is stored unless client time zones are
		// enabled.
		if (!StringUtil.isNullOrEmpty(timeZoneId)) {
			if(DfSessionUtil.isClientTimeZoneEnable) {
				this.m_timeZone = TimeZone.getTimeZone(timeZoneId);
			}
		}
	}

	public Locale getLocale() throws DfException {
		// Cached for the object's lifetime, and setLocale replaces it. The full session locale is
		// tried first, then the basic one.
		if (m_locale == null)
			m_locale = DfSessionUtil.getLocaleFull(this.getSession());
		if (m_locale == null)
			m_locale = DfSessionUtil.getLocale(this.getSession());

		return m_locale;
	}

	/**
	 * On a version-mismatch or can't-save error, the object is re-fetched, the caller's values are
	 * set again on it, and it is saved once more. A second failure, or any other error,
	 * propagates. Every save first checks the folder link.
	 */
	@Override
	public void save() throws DfException {
		try {
			linkUnlink();
			saveAndRefreshCache();
		} catch (DfException e) {
			if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") != -1
					|| e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") != -1) {
				// The fetch reloads the newer stored object and drops the pending values, so they
				// are kept here and set again: the retry saves the caller's edits over it.
				Map<String, List<IDfValue>> pending = new HashMap<String, List<IDfValue>>();
				for (int i = 0; i < getAttrCount(); i++) {
					String name = getAttr(i).getName();
					if (!name.startsWith("r_") && !name.startsWith("i_")) {
						List<IDfValue> values = new ArrayList<IDfValue>();
						for (int j = 0; j < getValueCount(name); j++) {
							values.add(getRepeatingValue(name, j));
						}
						pending.put(name, values);
					}
				}
				super.fetch(null);
				for (Map.Entry<String, List<IDfValue>> attr : pending.entrySet()) {
					if (isAttrRepeating(attr.getKey())) {
						removeAll(attr.getKey());
						for (IDfValue value : attr.getValue()) {
							appendValue(attr.getKey(), value);
						}
					} else {
						setValue(attr.getKey(), attr.getValue().get(0));
					}
				}
				saveAndRefreshCache();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Check that the d2c_preferences object belongs to the user resource folder
	 * 
	 * @throws DfException
	 */
	private void linkUnlink() throws DfException {
		// Objects named "Default" or starting with "@" go to /Resources/D2. Any other object goes
		// to the resource folder of the session's user, not of the user named in object_name.
		// Errors here are only logged, so the save goes ahead wherever the object is linked.
		try {
			String defaultResourceFolder = "";

			if (this.getObjectName().startsWith("@")
					|| this.getObjectName().equals("Default")) {
				defaultResourceFolder = "/Resources/D2";
			} else {
				defaultResourceFolder = DfUserUtil.getUserResourceFolderPath(
						this.getSession(), this.getSession().getUser(null)
								.getUserName(), false);
			}

			DfSessionUtil.createUserResourceFolder(this.getSession(), this
					.getSession().getUser(null).getUserName(),
					defaultResourceFolder);
			// When the object is not already in the target folder, it is unlinked from every
			// folder and then linked there. An unlink failure is logged, and the link is still
			// attempted.
			if (this.findId("i_folder_id", this.getSession().getFolderByPath(defaultResourceFolder).getObjectId()) == -1) {
				LOG
						.debug(
								"d2c_preferences object was not found in user resource folder '{}', we must migrate it (unlinking it from all current locations, then linking it at the right location",
								defaultResourceFolder);
				try {
					DfObjectUtil.allUnlink(this);
				} catch (DfException dfe) {
					LOG
							.warn(
									"Could not unlink d2c_preferences from existing folder links",
									dfe);
				}
				this.link(defaultResourceFolder);
			}

		} catch (Exception e) {
			LOG.error("Could not achieve d2c_preferences location migration", e);
		}
	}

	/**
	 * The session cache is cleared after every save, so getCachedInstance reloads instead of
	 * returning old values.
	 */
	private void saveAndRefreshCache() throws DfException {
		super.save();
		D2cPreferencesCache.clearCachedValue(getSession());
	}

	public static ID2cPreferences getCachedInstance(IDfSession session) throws DfException {
		return D2cPreferencesCache.getCachedValues(session);
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}

	@Override
	public String getTemplateView() throws DfException {
		String result = getString("template_view");
		if (result.length() == 0) {
			result = "gallery";
		}
		return result;
	}

	@Override
	public void setTemplateView(String templateView) throws DfException {
		setString("template_view", templateView);
	}

	@Override
	public int getMaxPerformersPerPerformerType() {
		MultiResourceBundle resource = MultiResourceBundle
				.getBundle(D2cPreferences.class.getName());

		// A missing entry, an empty value or a non-integer all give -1.
		String value = resource.getString("maxUserSelectionPerPerformerType", "-1");
		int maxUserPerType = -1;

		if (!value.equalsIgnoreCase(""))
			try {
				maxUserPerType = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LOG.debug("Parsing Exception " + e);
			}
		return maxUserPerType;
	}

	@Override
	public boolean isSVAccessibleCompliant() throws DfException {
		boolean result = false;
		if (this.hasAttr("sv_accessible_compliant"))
			result = getBoolean("sv_accessible_compliant");
		return result;
	}

	@Override
	public void setSVAccessibleCompliant(boolean flag) throws DfException {
		setBoolean("sv_accessible_compliant", flag);
	}

	@Override
	public String getSVBrowserPluginMode() throws DfException {
		String result = null;
		if (this.hasAttr("sv_browser_plugin_mode"))
			result = getString("sv_browser_plugin_mode");
		return result;
	}

	@Override
	public void setSVBrowserPluginMode(String mode) throws DfException {
		setString("sv_browser_plugin_mode", mode);
	}

	@Override
	public int getSVTaskCompletion() throws DfException {
		int result =  getInt("sv_task_completion");
		// 0 means unset and reads as 2.
		if (result == 0) {
			result = DEFAULT_SV_TASK_COMPLETION;
		}
		return result;
	}

	@Override
	public void setSVTaskCompletion(int mode) throws DfException {
		this.setInt("sv_task_completion", mode);
	}


	// Positions of the parameters in a "_col_" resource entry
	private static final int COL_NAME_POS = 0;

	private static final int COL_WIDTH_POS = 1;
	private static final int COL_DIRECTION_POS = 2;
}
