/*
 * Manages a register configuration: a persistent repository object of type d2_register_config
 * whose object name is also the name of a database table under dm_dbo. Attribute accessors read
 * and write the administration group, title, application names and an ordered list of parent
 * configurations, while the table methods build DQL by appending that object name. Export runs
 * "select * ... order by 1" and writes a header row of column names followed by one row per
 * record, with time values formatted by the session locale's pattern. Import first reads the
 * column types, then parses an .xls or CSV file, deletes every row through reset, and inserts one
 * row per data line. Saving a new object is refused when another object of the same type already
 * has its name.
 */
package com.emc.d2.api.config.register;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DfQueryToExcel;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.config.D2PersistentConfig;
import com.emc.d2.api.queries.D2DqlManager;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;

public class D2RegisterConfig extends D2PersistentConfig implements ID2RegisterConfig {

	private static final Logger LOG = C6Logger.getAPILogger(D2RegisterConfig.class
			.getName());

	/**
	 * Looks the object up by name within the d2_register_config type and casts the result to the
	 * register interface.
	 */
	public static ID2RegisterConfig getInstanceByName(IDfSession session,
			String objectName) throws C6ObjectNotFoundByNameException, DfException {
				
		ID2RegisterConfig result = (ID2RegisterConfig) DfSessionUtil.getObjectByName(session,
				D2_REGISTER_CONFIG, objectName);
		return result;
	}

	/**
	 * The object is created unsaved with only its name set; it reaches the repository only through
	 * save, which also checks name uniqueness and links it.
	 */
	public static ID2RegisterConfig newObject(IDfSession session, String objectName)
			throws DfException {
				
		ID2RegisterConfig result = (ID2RegisterConfig) session
				.newObject(D2_REGISTER_CONFIG);
		result.setObjectName(objectName);
		return result;
	}

	public String getAdministrationGroup() throws DfException {
		return getString(ADMIN_GROUP);
	}

	public String getObjectName() throws DfException {
		return getString("object_name");
	}

	/**
	 * The DQL text comes from the shared D2DqlManager instance, keyed by this object's name; the
	 * returned collection is left open, so the caller must close it.
	 */
	public IDfCollection getCollectionValuesEx() throws DfException {

		D2DqlManager dqlManager = (D2DqlManager) DqlManager
				.getInstance(D2DqlManager.class);
		String dql = dqlManager.getRegisterTableValues(getObjectName());

		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection result = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

		return result;
	}

	public void setAdministrationGroup(String groupName) throws DfException {
		setString(ADMIN_GROUP, groupName);
	}

	public void setObjectName(String objectName) throws DfException {
		setString("object_name", objectName);
	}

	public String getTitle() throws DfException {
		return getString("title");
	}

	public void setTitle(String title) throws DfException {
		setString("title", title);
	}

	/**
	 * Returns an empty list when the type has no application_names attribute, otherwise every
	 * value in repeating-attribute order.
	 */
	public final List getApplicationNames() throws DfException {
		List<String> result = new ArrayList<String>();

		if(hasAttr(D2RegisterConfig.APPLICATION_NAMES)) {
			int count = getValueCount(D2RegisterConfig.APPLICATION_NAMES);
	
			for (int i=0;i<count;i++) {
				result.add(getRepeatingString(D2RegisterConfig.APPLICATION_NAMES, i));
			}
		}
		return result;
	}

	/**
	 * Has no effect when the attribute is absent; otherwise replaces all values in list order, and
	 * each element must be a String because of the cast.
	 */
	public final void setApplicationNames(List applicationNames)
			throws DfException {
				
		if(hasAttr(D2RegisterConfig.APPLICATION_NAMES)) {
			removeAll(D2RegisterConfig.APPLICATION_NAMES);
			for (int i = 0; i < applicationNames.size(); i++) {
				appendString(D2RegisterConfig.APPLICATION_NAMES, (String) applicationNames.get(i));
			}
		}
	}

	/**
	 * Builds an application_names node with one XmlOption child per name, in the order
	 * getApplicationNames returns them.
	 */
	public final XmlNode getXmlApplicationNames() throws DfException {

		XmlNode xmlApplication = new XmlNodeImpl(D2RegisterConfig.APPLICATION_NAMES);

		List applis = getApplicationNames();

		for (int i = 0; i < applis.size(); i++) {

			XmlOption xmlOption = new XmlOption((String) applis.get(i));
			xmlApplication.appendXmlNode(xmlOption);
		}

		return xmlApplication;
	}

	/**
	 * The whole file is built in memory and written as UTF-8 only after the collection is closed.
	 * Every field, header names included, is followed by the separator, and lines end with CRLF;
	 * for columns code and label with ';' the header is "code;label;\r\n". Time values bypass
	 * toCsvField and are written with getDatePattern for the session locale.
	 */
	public File exportCsv(char separator) throws DfException, IOException {
		IDfSession session = getSession();
		File result = FileUtil.createTempFile(FORMAT_CSV);
		StringBuffer csvContent = new StringBuffer();
				
		StringBuffer dql = new StringBuffer(128);
		dql.append("select * from dm_dbo.");
		dql.append(getObjectName());
		dql.append(" order by 1");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		Locale locale = DfSessionUtil.getLocale(session);
		String format = D2RegisterConfig.getDatePattern(locale);

		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			// The column count is read once from the result metadata and reused for the header and
			// every data row.
			int attrCount = col.getAttrCount();
			// export atributes
			for (int i = 0; i < attrCount; i++) {

				csvContent.append(col.getAttr(i).getName());
				csvContent.append(separator);
			}
			csvContent.append("\r\n");

			// export data
			while (col.next()) {
				for (int i = 0; i < attrCount; i++) {
					if (col.getValueAt(i).getDataType() == IDfType.DF_TIME)
					{
						IDfTime time = col.getValueAt(i).asTime();
						csvContent.append(DfUtilEx.getDateString(time, format, locale));
					}
					else
						csvContent.append(StringUtil.toCsvField(col.getValueAt(i).asString(), separator));
					csvContent.append(separator);
				}
				csvContent.append("\r\n");
			}
		}
		finally {
			if (col!=null) {
				col.close();
			}
		}
		
		OutputStream outputStream = new FileOutputStream(result);
		try {
			outputStream.write(csvContent.toString().getBytes("utf-8"));
		} finally {
			outputStream.close();
		}
				
		return result;
	}

	/**
	 * Writes an HSSF (.xls) workbook with one sheet named from the object name, a styled header
	 * row of column names and one row per record. Time values are stored as strings formatted with
	 * the session locale's pattern, like the CSV export. The output stream is closed in the outer
	 * finally, and an error while closing it is logged rather than thrown.
	 */
	public File exportExcel() throws DfException, IOException {
		File result = FileUtil.createTempFile(FORMAT_XLS);
		FileOutputStream out = new FileOutputStream(result);
		Workbook workbook = new HSSFWorkbook();

		try {
			// add a worksheet table to the workbook
			Sheet sheet = workbook.createSheet(DfUtilEx.getExcelSheetName(getObjectName()));
			// add excel style
			CellStyle titleCellStyle = workbook.createCellStyle();
			Font titleFont = workbook.createFont();
			titleFont.setFontHeightInPoints((short) 10);
			titleFont.setBold(true);
			titleCellStyle.setFont(titleFont);
			titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
			titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			// Row 0 is created before the query so that the header cells can be filled as soon as
			// the column metadata is available.
			Row row = sheet.createRow(0);

			StringBuffer dql = new StringBuffer(128);
			dql.append("select * from dm_dbo.");
			dql.append(getObjectName());
			dql.append(" order by 1");

			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			Locale locale = DfSessionUtil.getLocale(getSession());
			String format = D2RegisterConfig.getDatePattern(locale);

			try {
				query.setDQL(dql.toString());
				col = query.execute(getSession(),
						IDfQuery.DF_READ_QUERY);
				// set attributes
				for (int i = 0; i < col.getAttrCount(); i++) {
					Cell cell = row.createCell(i);
					cell.setCellStyle(titleCellStyle);
					ExcelHelper.setCellValue(cell, col.getAttr(i).getName());
				}

				// Freezes everything above row 1, so the header row stays visible while scrolling;
				// data rows therefore start at index 1.
				sheet.createFreezePane(0, 1, 0, 1);
				int rowNumber = 1;

				while (col.next()) {
					row = sheet.createRow(rowNumber);
					for (int i = 0; i < col.getAttrCount(); i++) {
						Cell cell = row.createCell(i);
						if (col.getValueAt(i).getDataType() == IDfType.DF_TIME)
						{
							IDfTime time = col.getValueAt(i).asTime();
							ExcelHelper.setCellValue(cell, DfUtilEx.getDateString(time, format, locale));
						}
						else
							ExcelHelper.setCellValue(cell, col.getValueAt(i).asString());
					}
					rowNumber++;
				}
				// auto size cols
				for (int i = 0; i < col.getAttrCount(); i++) {
					sheet.autoSizeColumn(i);
				}
			}
			finally {
				if (col!=null) {
					col.close();
				}
		
			}
				
			workbook.write(out);

		} finally { 
			try {
				out.close();
			} catch (Exception e2) {
				LOG.error("{}", e2);
			}
		}
		return result;
	}

	/**
	 * The first row of the file is the header, and its names are matched case-insensitively
	 * against the table columns. Because reset runs before the first insert, a failure partway
	 * leaves the table holding only the rows inserted so far, unless the caller's session already
	 * wraps the call in a transaction. The separator is used only for CSV files.
	 */
	public void importFile(File importFile, char separatorChar)
			throws DfException, IOException {

		IDfSession session = getSession();

		// read the column types of the table
		StringBuffer dql = new StringBuffer(128);
		dql.append("select * from dm_dbo.");
		dql.append(getObjectName());
		// "where 1=0" returns no rows but still exposes the column names and types used to decide
		// how each value is quoted.
		dql.append(" where 1=0");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		// store attrName and its type Id
		Map attribType = new HashMap<String, Integer>();
		try {
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			int attrCount = col.getAttrCount();
			for (int i = 0; i < attrCount; i++) {
				int type = col.getAttr(i).getDataType();
				// Keys are lower-cased so that header cells such as "Label" match a column named
				// label.
				attribType.put(col.getAttr(i).getName().toLowerCase(), new Integer(type));
			}
		}
		finally {
			if (col != null) {
				col.close();
			}
		}
		// This is the DQL Date() pattern, whose field order matches the Java pattern used on
		// export for the same locale, so exported files can be imported back.
		String pattern = getExcelDatePattern(DfSessionUtil.getLocale(session));

		// get register values from excel or csv file
		String[][] newValues;

		// The suffix test ignores case, and any other extension is parsed as CSV.
		if (importFile.toString().toLowerCase().endsWith(".xls")) {
			newValues = DfQueryToExcel.readExcelFile(importFile);
		} else {
			Reader reader = FileUtil.getReaderForCSV(importFile);
			try {
				CSVReader csvParser = new CSVReader(reader, separatorChar);
				List<String[]> listVals = csvParser.readAll();
				newValues = new String[listVals.size()][];
				listVals.toArray(newValues);
			} finally {
				reader.close();
			}
		}

		// reset the table
		reset();

		// get all columns
		int colCount = newValues[0].length;
		// get all rows
		int rowCount = newValues.length;

		StringBuffer insertAttributes = new StringBuffer();
		StringBuffer insertValues = new StringBuffer();

		for (int i = 1; i < rowCount; i++) {
			// a blank line holds no row
			if (newValues[i].length == 1 && newValues[i][0].length() == 0) {
				continue;
			}
			insertAttributes.setLength(0);
			insertValues.setLength(0);

			// Cells beyond the header width are ignored, and a row shorter than the header is
			// padded with empty strings.
			for (int j = 0; j < colCount; j++) {
				String attrName = newValues[0][j];

				String attrValue = StringUtil.escapeQuote(j < newValues[i].length ? newValues[i][j] : "");

				// Blank header cells and headers naming no table column are skipped together with
				// their values; with header code,Label,extra and columns code,label, only code and
				// Label are inserted.
				if (attrName.length() != 0 && attribType.containsKey(attrName.toLowerCase())) {
					if (insertAttributes.length() != 0) {
						insertAttributes.append(",");
						insertValues.append(",");
					}
					int type = (Integer) attribType.get(attrName.toLowerCase());

					insertAttributes.append(attrName);
					// An empty time cell becomes null; a non-empty one becomes
					// Date('value','pattern') so the server parses it with the locale's field
					// order.
					if (type == IDfType.DF_TIME)
					{
						if (attrValue.length() != 0) {
							insertValues.append("Date('");
							insertValues.append(attrValue);
							insertValues.append("','");
							insertValues.append(pattern);
							insertValues.append("')");
						} else
							insertValues.append("null");
					}
					else
					{
						// Every non-time column, numeric ones included, is sent as a quoted
						// literal after escapeQuote has doubled any quotes.
						insertValues.append("'");
						insertValues.append(attrValue);
						insertValues.append("'");
					}
				}
			}

			dql = new StringBuffer(128);
			dql.append("insert into dm_dbo.");
			dql.append(getObjectName());
			dql.append(" (");
			dql.append(insertAttributes);
			dql.append(") values (");
			dql.append(insertValues);
			dql.append(")");

			query = new DfQuery();
			col = null;
			try 
			{
				LOG.debug("{}", dql);

				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
				col.next(); // to force execute
			}
			finally 
			{
				if (col != null)
					col.close();
			}
		}

	}

	/**
	 * Deletes every row of the register table, not the configuration object itself.
	 */
	public void reset() throws DfException {

		StringBuffer dql = new StringBuffer(128);
		dql.append("delete from dm_dbo.");
		dql.append(getObjectName());

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try 
		{
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);
			col.next(); // to force the execution

		}
		finally {
			if (col != null)
				col.close();
		}

	}

	public int getNumberOfValues() throws DfException {

		int result = 0;
		StringBuffer dql = new StringBuffer(128);
		// The count is aliased as nb_values so that it can be read by name from the single result
		// row.
		dql.append("select count (*) as nb_values from dm_dbo.");
		dql.append(getObjectName());
		
		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		try 
		{
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);
			col.next();
			result = col.getInt("nb_values");
			
		} 
		finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Unlike the other table methods, a DfException is logged and swallowed here, so the caller
	 * receives whatever names were collected, possibly an empty list.
	 */
	public List getAttrNames() throws DfException {
		
		List result = new ArrayList();
		IDfCollection col = null;
		try {
			StringBuffer dql = new StringBuffer(128);
			dql.append("select * from dm_dbo.");
			dql.append(getObjectName());
			dql.append(" where 0=1");

			IDfQuery query = new DfQuery();
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);

			int attrCount = col.getAttrCount();
			for (int i = 0; i < attrCount; i++) {
				result.add(col.getAttr(i).getName());
			}
		}
		catch (DfException e) {
			LOG.error("{}", e.getMessage());
		}
		finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Only the language is compared, so every English locale, whatever its country, gets
	 * month-first and all other languages get day-first; these are DQL tokens (MI for minutes).
	 */
	public static String getExcelDatePattern(Locale locale) {
		return locale.getLanguage().equals(Locale.ENGLISH.getLanguage())
				? "MM/DD/YYYY HH:MI:SS"
				: "DD/MM/YYYY HH:MI:SS";
	}

	public static DateFormat getDateFormat(Locale locale) {
		return new SimpleDateFormat(getDatePattern(locale), locale);
	}

	/**
	 * Gives the same field orders as getExcelDatePattern in SimpleDateFormat letters;
	 * Locale.FRENCH yields "dd/MM/yyyy HH:mm:ss".
	 */
	public static String getDatePattern(Locale locale) {
		return locale.getLanguage().equals(Locale.ENGLISH.getLanguage())
				? "MM/dd/yyyy HH:mm:ss"
				: "dd/MM/yyyy HH:mm:ss";
	}
	
	
	@Override
	public void save() throws DfException {
		
		// In case of a new object and the object name already exists, throw an exception
		if (isNew() && DfSessionUtil.objectExistByName(getSession(), D2RegisterConfig.D2_REGISTER_CONFIG, getObjectName())) {
			// Revert before to return to a "normal state" of the object
			String tempObjectName = getObjectName();
			revert();
			throw new C6ObjectNotUniqueException(getSession(), D2_REGISTER_CONFIG, tempObjectName);
		}
		linkIfNew(D2_REGISTER_CONFIG);
		super.save();
		
		
	}

    /**
     * Returns an empty list when the type has no parents_config attribute.
     */
    public List<String> getParentsConfig() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("parents_config")) {
            int count = getValueCount("parents_config");

            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("parents_config", i));
            }
        }
        return result;
    }

    /**
     * Unlike setApplicationNames, this does not check hasAttr first; it clears the values and then
     * writes them at indexes 0 to n-1.
     */
    public void setParentsConfig(List<String> parents) throws DfException {
        removeAll("parents_config");
        for (int i = 0; i < parents.size(); i++) {
            setRepeatingString("parents_config", i, parents.get(i));
        }
    }

    /**
     * Returns the last value of parents_config, or an empty string when there is none or the
     * attribute is absent.
     */
    public String getParentConfig() throws DfException {
        if (hasAttr("parents_config")) {
            int count = getValueCount("parents_config");
            if (count > 0) {
                return getRepeatingString("parents_config", count - 1);
            }
        }
        return "";
    }

    /**
     * Writing at index getValueCount appends after the last value; nothing happens when the
     * attribute is absent.
     */
    public void addParent(String parentName) throws DfException {
        if (hasAttr("parents_config")) {
            setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
        }
    }

}
