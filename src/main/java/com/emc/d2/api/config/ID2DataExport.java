package com.emc.d2.api.config;

import com.documentum.fc.common.DfException;

import java.io.File;

/**
 * Export data to excel, xml,...
 */
public interface ID2DataExport {

	/** Export to Excel file */
	public static final String FORMAT_XLS = "xls";

	/** Export to XML format */
	public static final String FORMAT_XML = "xml";

	/** Export to CSV format */
	public static final String FORMAT_CSV = "csv";

	/**
	 * Return the object name.
	 * 
	 * @return an objectName
	 * 
	 * @throws DfException
	 */
	public String getObjectName() throws DfException;

	/**
	 * Generate an Excel file regarding the document object representation.
	 * 
	 * @return A {@link File}
	 * @throws Exception
	 */
	public File exportExcel() throws Exception;

	/**
	 * Generate an Xml file regarding the document object representation.
	 * 
	 * @return A {@link File}
	 * @throws Exception
	 */
	public File exportXml() throws Exception;

	/**
	 * Export To CSV.
	 * 
	 * @param separator the character used as a value separator
	 * @return the exported File
	 */
	public File exportCsv(char separator) throws Exception;

}
