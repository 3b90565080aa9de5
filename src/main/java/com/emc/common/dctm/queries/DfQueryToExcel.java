package com.emc.common.dctm.queries;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.bundles.DfAttributeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRst;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class produces an Excel-file from the result of a DFC-query. 
 * 
 */

public final class DfQueryToExcel {
	
	/**
	 * The DFC-session. We need it to query the attribute labels.
	 */
    private final IDfSession m_session;
	
    /** 
     * Maps attributes. 
     */
    private final IDfMapping m_mapping;
    
    /**
     * 255 * 256: POI's largest column width, counted in 1/256ths of a character, so no column can
     * be wider than 255 characters.
     */
    public final static Integer EXCEL_COLUMN_WIDTH_MAX = 65280;

	/**
	 * @param session the DFC-session
	 * @param mapping the attribute mapping
	 */
	public DfQueryToExcel(final IDfSession session, final IDfMapping mapping) {
		m_session = session;
		m_mapping = mapping;
	}

	/**
	 * Processes the query and puts the result processedQueries into a new file, returned by the function.
	 * @param webAppURL URL of the application server.
	 * @param repoName String object for this method to know the current  repository name, and get a D2ClsBundle from it
	 * @param locale The user locale from which the query is launched.
	 * @param dql the DQL query to run
	 * @param defObjectType the object type of the queried objects
	 * @param colNames the columns to export, or null to take them from the query
	 * @return a fresh File with the content of the query and a link to locate the object from the application
	 * @throws IOException if the file cannot be written
	 * @throws DfException
	 */
	@Deprecated
	public File exportQuery(final String webAppURL,
							final String repoName, 
							final Locale locale,
							final String dql,
							final String defObjectType,
							List<String> colNames) throws IOException, DfException {
		
        D2Query d2Query = new D2Query(m_session);
        d2Query.setMapping(m_mapping);
        
        // With no column list given, the columns come from the query's own DQL columns.
        if (colNames==null)
			colNames = d2Query.getDqlColNames();
		ID2Collection d2Col = d2Query.execute(dql, colNames, true);
		// The columns passed here must match the ones used to execute, since every row reads its
		// values by these names.
		return exportQuery(webAppURL, repoName, locale, d2Col, defObjectType, colNames);
		
	}
	
	/**
	 * Processes the query passed in argument and puts the result processedQueries into a new file, returned by the function.
	 * @param webAppURL URL of the application server.
	 * @param repoName String object for this method to know the current  repository name, and get a D2ClsBundle from it
	 * @param locale The user locale from which the query is launched.
	 * @param d2Col the collection to export
	 * @param defObjectType the object type of the exported objects
	 * @param colNames the columns to export
	 * @return a fresh File with the content of the query and a link to locate the object from the application
	 * @throws IOException if the file cannot be written
	 * @throws DfException
	 */
	public File exportQuery(final String webAppURL,
			final String repoName, 
			final Locale locale,
			final ID2Collection d2Col,
			final String defObjectType,
			final List<String> colNames) throws IOException, DfException {
		// No column widths, so every data column is auto-sized.
		return exportQuery(webAppURL, repoName, locale, d2Col, defObjectType, colNames,null);
	}

	/**
	 * exportQuery: This function takes a D2 collection, then produces an Excel file from this collection. It is possible
	 * to specify the width of each column.
	 * @param webAppURL URL of the application server.
	 * @param repoName String object for this method to know the current  repository name, and get a D2ClsBundle from it
	 * @param locale The user locale from which the query is launched.
	 * @param d2Col The IDFS collection object used to create the Excel file.
	 * @param defObjectType the object type of the exported objects
	 * @param colNames the columns to export
	 * @param colWidths defines the column width
	 * @return the file object containing the Excel sheet data
	 * @throws IOException if the file cannot be written
	 * @throws DfException
	 */
	public File exportQuery(final String webAppURL,
			final String repoName, 
			final Locale locale,
			final ID2Collection d2Col,
			final String defObjectType,
			final List<String> colNames,
			List<Integer> colWidths) throws IOException, DfException {
		// Defaults to the .xls format.
		return exportQuery(webAppURL, repoName, locale, d2Col, defObjectType, colNames, colWidths, "xls");
	}

	/**
	 * exportQuery: This function takes a D2 collection, then produces an Excel file from this collection. It is possible
	 * to specify the width of each column.
	 * @param webAppURL URL of the application server.
	 * @param repoName String object for this method to know the current  repository name, and get a D2ClsBundle from it
	 * @param locale The user locale from which the query is launched.
	 * @param d2Col The IDFS collection object used to create the Excel file.
	 * @param defObjectType the object type of the exported objects
	 * @param colNames the columns to export
	 * @param colWidths defines the column width
	 * @param exportType type of the file for exporting the Excel sheet data (XLS, XLSX)
	 * @return the file object containing the Excel sheet data
	 * @throws IOException if the file cannot be written
	 * @throws DfException
	 */
	public File exportQuery(final String webAppURL,
			final String repoName, 
			final Locale locale,
			final ID2Collection d2Col,
			final String defObjectType,
			final List<String> colNames,
			List<Integer> colWidths,
			String exportType) throws IOException, DfException {
		Sheet sheet;

		// The repository name is encoded once and reused in every row's link.
		String repoForUrl = URLEncoder.encode(repoName, "UTF-8");
		File result;
		Workbook wb;
		// Only "xlsx", in any case, gives an XSSF workbook; every other value gives the older HSSF
		// .xls format.
		if (exportType.equalsIgnoreCase("xlsx")) {
			result =  FileUtil.createTempFile("xlsx");
			wb = new XSSFWorkbook();
		} else {
			result =  FileUtil.createTempFile("xls");
			wb = new HSSFWorkbook();
		}
		sheet = wb.createSheet("Export-D2");
		

        CreationHelper createHelper = wb.getCreationHelper();
        
        // When links are written, this bundle supplies the keys "locateLinkHeader" and
        // "locateLinkText".
        MultiResourceBundle resBundle = MultiResourceBundle.getBundle("strings.ExcelExport", locale);
        IDfBundle attributeBundle = DfAttributeBundle.getBundle(m_session);
		
		// only sysobjects, documents and folders get a locate link
		boolean doHlink = DfDocbaseConstants.DM_SYSOBJECT.equals(defObjectType) || 
							  DfDocbaseConstants.DM_DOCUMENT.equals(defObjectType) || 
							  DfDocbaseConstants.DM_FOLDER.equals(defObjectType);
		String locateLinkText = null;

		CellStyle titleCellStyle = wb.createCellStyle();
		Font titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 10);
		titleFont.setBold(true);
		titleCellStyle.setFont(titleFont);
		titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		CellStyle dateCellStyle = wb.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("d MMM yyyy hh:mm:ss"));
        dateCellStyle.setAlignment(HorizontalAlignment.RIGHT);

        CellStyle hlinkCellStyle = null;
        Font hlinkFont = null;

		if (doHlink){
			hlinkCellStyle = wb.createCellStyle();
			hlinkFont = wb.createFont();
			hlinkFont.setUnderline(Font.U_SINGLE);
			hlinkFont.setColor(IndexedColors.BLUE.getIndex());
			hlinkCellStyle.setFont(hlinkFont);
		}
		
		Row row = sheet.createRow(0);
		
		String sObjectType = defObjectType;
		
	    for (int i = 0; i < colNames.size(); i++) {
			
			String colName = colNames.get(i);
			int pos = colName.indexOf('.');
			String strLabel;
			// When an object type is given, it decides the label even for dotted names. The dot
			// only matters when there is no type.
			if (pos==-1&&sObjectType==null) {
                // colName = object_name
				strLabel = attributeBundle.getLabel(DfDocbaseConstants.DM_SYSOBJECT, colName, null);
				if (strLabel==null)
					strLabel = this.getAttributeLabel(attributeBundle, colName, colName);
			} else if (sObjectType!=null) {
			    //dataIndex = attr.substr or #created
			    strLabel = getAttributeLabel(attributeBundle,colName, sObjectType);
			} else {
			   // colName = dm_sysobject.object_name
			    strLabel = attributeBundle.getLabel(colName, colName.substring(pos +1));
			}
	        Cell cell = row.createCell(i);
	        cell.setCellStyle(titleCellStyle);
	        ExcelHelper.setCellValue(cell, strLabel);
			
		}

		if (doHlink){
			// The locate-link column sits just after the data columns, at index colNames.size().
			// The sizing loop below covers only the data columns, so this one keeps its default
			// width.
			Cell cell = row.createCell(colNames.size());
	        cell.setCellStyle(titleCellStyle);
	        ExcelHelper.setCellValue(cell, resBundle.getString("locateLinkHeader"));
			
			// The same localized text serves as both the link label and the cell value on every
			// row.
			locateLinkText = resBundle.getString("locateLinkText");
		}

		// Freezes row 0, so the header labels stay visible while scrolling.
		sheet.createFreezePane(0, 1, 0, 1);
		
		// Data starts at row 1 because row 0 holds the headers; there is one sheet row per
		// collection entry.
		int rowNumber = 1;
		CellStyle scoreCellStyle = null;
		while (d2Col.next()) {
			
			row = sheet.createRow(rowNumber++);

			if (doHlink){

				Cell cell = row.createCell(colNames.size());
				
				Hyperlink hlink = createHelper.createHyperlink(HyperlinkType.URL);
				String objIdStr = URLEncoder.encode(d2Col.getLabel("r_object_id"), "UTF-8");
				// The link has the form <webAppURL>?docbase=<repo>&locateId=<id>, with both values
				// URL-encoded.
				hlink.setAddress(webAppURL+"?docbase="+repoForUrl+"&locateId="+objIdStr);
				hlink.setLabel(locateLinkText);
				cell.setHyperlink(hlink);
				ExcelHelper.setCellValue(cell, locateLinkText);
				cell.setCellStyle(hlinkCellStyle);
				
			}

	        for (int i = 0; i < colNames.size(); i++) {
				
				String colName = colNames.get(i);
		        Cell cell = row.createCell(i);

				Object value = d2Col.getValue(colName);
				String label = d2Col.getLabel(colName);
				
				// A missing value becomes an empty string cell, so the row keeps a cell in every
				// column.
				if (value == null) {
					ExcelHelper.setCellValue(cell, "");
				} else if (value instanceof Date) {
					Date newValue = (Date)value;
					ExcelHelper.setCellValue(cell, newValue);
	            	cell.setCellStyle(dateCellStyle);
				} else if (value instanceof IDfValue) {
					IDfValue newValue = (IDfValue)value;
					if ( newValue.getDataType() == IDfValue.DF_TIME ) {
						// A null DFC time gives an empty cell, but that cell still gets the date
						// style.
						if (newValue.asTime().isNullDate())
							ExcelHelper.setCellValue(cell, "");
						else
							ExcelHelper.setCellValue(cell, newValue.asTime().getDate());
		            	cell.setCellStyle(dateCellStyle);
					} else if (newValue.getDataType() == IDfValue.DF_DOUBLE) {
						
						// Double attributes prefer the label when it differs from the raw value,
						// so a mapped display value wins over the number. Otherwise the cell holds
						// a real number.
						if (label != null && !label.equalsIgnoreCase(value.toString()))
							ExcelHelper.setCellValue(cell, label);
						else{
							ExcelHelper.setCellValue(cell, newValue.asDouble());
						}
						CellStyle style = cell.getCellStyle();
						if (style==null){
							style = wb.createCellStyle();
							cell.setCellStyle(style);
						}
						
					} else if (newValue.getDataType() == IDfValue.DF_INTEGER) {
						// use the label when there is one that differs from the raw value
						if (label != null && !label.equalsIgnoreCase(value.toString()))
							ExcelHelper.setCellValue(cell, label);
						else
							ExcelHelper.setCellValue(cell, newValue.asInteger());
						
						CellStyle style = cell.getCellStyle();
						if (style==null){
							style = wb.createCellStyle();
							cell.setCellStyle(style);
						}
					} else {
						ExcelHelper.setCellValue(cell, label);
						CellStyle style = cell.getCellStyle();
						if (style==null){
							style = wb.createCellStyle();
							cell.setCellStyle(style);
						}
						style.setWrapText(true);
					}
				} else if (colName.equals("score")) {
	            	if (scoreCellStyle == null) {
	            		scoreCellStyle = wb.createCellStyle();
						// All score cells share one style holding the percentage format.
						scoreCellStyle.setDataFormat(wb.createDataFormat().getFormat("0%"));
	            	}
	            	cell.setCellStyle(scoreCellStyle);
					ExcelHelper.setCellValue(cell, Double.parseDouble(label));
				} else {
					ExcelHelper.setCellValue(cell, label);
					
					CellStyle style = cell.getCellStyle();
					if (style==null){
						style = wb.createCellStyle();
						cell.setCellStyle(style);
					}
					style.setWrapText(true);
				}
			}
		}
		
		//automatically resize column width according to their contents
		//The autoSizeColumn method may not produce acceptable results with languages other than English, particularly those that use double byte character sets.
		for (int i = 0; i < colNames.size(); i++) {
			if (colWidths != null && i < colWidths.size()) {
				int colWidth = colWidths.get(i);
				// Caller widths are scaled by 40 into 1/256-character units, so a width of 100
				// gives 4000 units, about 15.6 characters. A result of zero or less, or of 65280
				// or more (from a width of 1632 up), falls back to auto-sizing.
				int columnWidth = 40*colWidth;
				if (columnWidth>0 && columnWidth < EXCEL_COLUMN_WIDTH_MAX)
					sheet.setColumnWidth(i, columnWidth);
				else
					sheet.autoSizeColumn(i);
			} else {
				sheet.autoSizeColumn(i);
			}
		}

		//Write the workbook to the temporary file
		FileOutputStream out = null;
		// The stream is closed in finally, so the temporary file is released even if writing
		// fails.
		try {
			out = new FileOutputStream(result);
			wb.write(out);
		} finally {
			if (out != null)
				out.close();
		}
		
		return result;
		
	}
	
	private String getAttributeLabel(IDfBundle attributeBundle,String colName,String objectType) throws DfException {
		
		String label = null;
		// Columns starting with "#" are keyed by the text after the last '.', or by the whole name
		// when there is no dot. For example, "#created" is looked up as "<type>.#created", with
		// "#created" as the default.
		if (colName.startsWith("#")){
			//#created
			label = colName.substring(colName.lastIndexOf('.')+1);
			label = attributeBundle.getLabel(objectType+"."+label,label);
		} else 
		
		if ( attributeBundle!=null && objectType!=null) {
			    int pos = colName.indexOf('.');
			    if (pos==-1){
					// colName = r_object_id
					label = attributeBundle.getLabel(objectType,colName,null);
					if (label==null)
						label = attributeBundle.getLabel("",colName,colName);
				} else {
		            // colName = dm_sysobject.r_object_id
		            label = attributeBundle.getLabel(colName, colName.substring(pos +1));
				}
		} else {
			label=colName;
		}
		return label;
		
	}
    
    /**
     * readExcelFile: tries to read the Excel file in.
     * @param excelFile file to parse
     * @return a string array with the values in it.
     * @throws IOException if something goes wrong
     */
	public static String[][] readExcelFile(File excelFile) throws IOException {
		
		String result[][] = null;
		
		FileInputStream fin = new FileInputStream(excelFile);
		InputStream din = null;
		try {
			POIFSFileSystem poifs = new POIFSFileSystem(fin);
			// Reads the "Workbook" stream of the POIFS container, which is where BIFF8 .xls files keep
			// their sheets.
			din = poifs.createDocumentInputStream("Workbook");
			HSSFRequest req = new HSSFRequest();
			ExcelHSSFListener excelListener = new ExcelHSSFListener();

			// Every record of the workbook stream goes to the listener, which builds the returned
			// values.
			req.addListenerForAllRecords(excelListener);
			HSSFEventFactory factory = new HSSFEventFactory();
			factory.processEvents(req, din);
			
			result = excelListener.getValues();
		} finally {
			if (din != null)
				din.close();
			fin.close();
		}

		return result;
	}
    
	/**
     * readXlsxExcelFile: tries to read the Excel file in.
     * @param xlsxExcelFile file to parse
     * @return a string array with the values in it.
     * @throws IOException if something goes wrong
	 * @throws OpenXML4JException
	 * @throws SAXException
	 * @throws ParserConfigurationException
     */
	public static String[][] readXlsxExcelFile(File xlsxExcelFile) throws IOException, OpenXML4JException, SAXException, ParserConfigurationException {
		
		String result[][] = null;
		
		OPCPackage pkg = OPCPackage.open(xlsxExcelFile);
		InputStream sheetStream = null;
		try {
			XSSFReader r = new XSSFReader( pkg );
			// The shared strings table holds each distinct string of the workbook once. It is what the
			// result is built from below.
			SharedStringsTable sst = (SharedStringsTable) r.getSharedStringsTable();
			
			XMLReader parser = fetchSheetParser(sst);

			// To look up the Sheet Name / Sheet Order / rID,
			//  you need to process the core Workbook stream.
			// Normally it's of the form rId# or rSheet#
			sheetStream = r.getSheet("rId2");
			InputSource sheetSource = new InputSource(sheetStream);
			parser.parse(sheetSource);
			
			// Get the values
			List<CTRst> cTRstList =  sst.getSharedStringItems().stream().map(item -> ((XSSFRichTextString) item).getCTRst()).collect(java.util.stream.Collectors.toList());
			result = new String[cTRstList.size()][];
			Iterator<CTRst> it = cTRstList.iterator();
			result = new String[cTRstList.size()][];
			int index = 0;
			// Each entry of the shared strings table becomes a row with one element, in table order.
			// Numbers and other non-string cells are not part of the result.
			while (it.hasNext()) {
				CTRst cTRst = it.next();
				String val[] = {cTRst.getT()};
				result[index++] = val;
			}
		} finally {
			if (sheetStream != null)
				sheetStream.close();
			pkg.revert();
		}
		return result;
	}
	
	private static XMLReader fetchSheetParser(SharedStringsTable sst) throws SAXException, ParserConfigurationException {
		XMLReader parser = SAXHelper.newXMLReader();
		// The handler keeps a reference to the shared strings table passed in.
		ContentHandler handler = new DefaultHandler() {
			private SharedStringsTable sharedStrings = sst;
		};
		parser.setContentHandler(handler);
		return parser;
	}

}
