/*
 * Stores a taxonomy as a repository object that holds the taxonomy's name and XML content, and
 * exports that XML in three formats. The XML comes from the shared cache manager's XML cache and
 * is wrapped in a D2TaxonomyXmlParser, which supplies the level definitions and the list of
 * slash-separated value paths. The CSV and Excel exports both write a header of level names
 * followed by one row per path, while the XML export saves the document unchanged. Each export
 * writes a new temporary file, logs its path and timing at debug level, and hands the file to the
 * caller.
 */
package com.emc.d2.api.config.taxonomy;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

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
import org.xml.sax.SAXException;

public class D2TaxonomyArchive extends DfSysObject implements
		ID2TaxonomyArchive {

	private static final Logger LOG = C6Logger.getAPILogger(D2TaxonomyArchive.class.getName());

	public static ID2TaxonomyArchive getInstanceByTaxonomyName(
			final IDfSession session, final String taxonomyName)
			throws DfException, C6ObjectNotFoundByNameException {
		// The name is passed through escapeQuote before being placed inside the quoted DQL
		// literal, so a quote in the name cannot end the literal early.
		return (ID2TaxonomyArchive) session.getObjectByQualification("d2_taxonomy_archive where d2_taxonomy_name = '"
				+ StringUtil.escapeQuote(taxonomyName) + "'");
	}

	public static ID2TaxonomyArchive newObject(final IDfSession session)
			throws DfException {
		// Creates a new d2_taxonomy_archive object in the session; it is not saved here, so the
		// caller must set its fields and save it.
		return (ID2TaxonomyArchive) session.newObject("d2_taxonomy_archive");
	}

	@Override
	public String getTaxonomyName() throws DfException {
		return getString("d2_taxonomy_name");
	}

	@Override
	public void setTaxonomyName(final String taxonomyName) throws DfException {
		setString("d2_taxonomy_name", taxonomyName);
	}

	@Override
	public XmlDocument getXmlDocument() throws DfException, IOException,
			SAXException {
		// The document is served from the shared XML cache for this object rather than parsed
		// again on each call, so both exports share the same cached content.
		return D2CommonBofServicesUtil.getD2CacheManager().getXmlCache()
				.getXmlDocument(this);
	}

	@Override
	public D2TaxonomyXmlParser getXmlParser() throws DfException, IOException,
			SAXException {
		// Each call builds a new parser over the cached document's root node.
		return new D2TaxonomyXmlParser(getXmlDocument().getRootXmlNode());
	}

	public File exportXml() throws Exception {
		StopWatch sw = new StopWatch(true);

		File result = FileUtil.createTempFile("xml");
		getXmlDocument().save(result);

		LOG.debug("exportXml {} - {}", result, sw);

		return result;
	}

	/**
	 * Writes the header and each path as separator-joined lines ending in CRLF, and pads short
	 * paths so every line has levelCount fields. Example with separator ';' and 3 levels: the path
	 * "A/B" gives "A;B", and one extra separator makes it "A;B;".
	 */
	public File exportCsv(final char separator) throws Exception {
		StopWatch sw = new StopWatch(true);

		D2TaxonomyXmlParser xmlParser = getXmlParser();
		StringBuffer csvContent = new StringBuffer();
		List<XmlNode> levelsNodes = xmlParser.getLevelsNodes();
		int levelCount = levelsNodes.size();
		for (int i = 0; i < levelCount; i++) {
			XmlNode node = levelsNodes.get(i);
			String levelName = node.getStringAttribute("name", "");
			csvContent.append(levelName);
			if (i < levelCount - 1)
				csvContent.append(separator);
		}
		csvContent.append("\r\n");
		List<String> pathList = xmlParser.getAllPaths();
		int pathCount = pathList.size();
		for (int i = 0; i < pathCount; i++) {
			String path = pathList.get(i);
			List dicoValuesList = StringUtil.split(path, '/');
			int dicoValuesCount = dicoValuesList.size();
			for (int j = 0; j < dicoValuesCount; j++) {
				csvContent.append((String) dicoValuesList.get(j));
				if (j < dicoValuesCount - 1)
					csvContent.append(separator);
			}
			// When a path has more values than there are levels, this count is negative, the loop
			// does not run, and the line keeps its longer length.
			int extraCount = levelCount - dicoValuesCount;
			for (int j = 0; j < extraCount; j++) {
				csvContent.append(separator);
			}
			csvContent.append("\r\n");
		}

		File result = FileUtil.createCSVFile(csvContent);

		LOG.debug("exportCsv {} - {}", result, sw);

		return result;
	}

	/**
	 * Builds an HSSF workbook, which is the binary .xls format, hence the "xls" temp file
	 * extension below. Row 0 holds the level names in a bold, light-orange title style, and each
	 * following row holds one path's values, one per cell.
	 */
	public File exportExcel() throws Exception {
		StopWatch sw = new StopWatch(true);

		D2TaxonomyXmlParser xmlParser = getXmlParser();
		Workbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(DfUtilEx.getExcelSheetName(getObjectName()));
		CellStyle titleCellStyle = workbook.createCellStyle();
		Font titleFont = workbook.createFont();
		titleFont.setFontHeightInPoints((short) 10);
		titleFont.setBold(true);
		titleCellStyle.setFont(titleFont);
		titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE
				.getIndex());
		titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		Row row = sheet.createRow(0);
		List<XmlNode> levelsNodes = xmlParser.getLevelsNodes();
		for (int i = 0; i < levelsNodes.size(); i++) {
			XmlNode node = levelsNodes.get(i);
			String levelName = node.getStringAttribute("name", "");
			Cell cell = row.createCell(i);
			cell.setCellStyle(titleCellStyle);
			ExcelHelper.setCellValue(cell, levelName);
			sheet.autoSizeColumn(i);
		}
		// Freezes the pane below row 0, so the header stays visible while the value rows scroll.
		sheet.createFreezePane(0, 1, 0, 1);
		// Data starts at row 1 because row 0 is the header.
		int rowNumber = 1;
		List<String> pathList = xmlParser.getAllPaths();
		for (String path : pathList) {
			row = sheet.createRow(rowNumber++);
			int colNumber = 0;
			List<String> dicoValuesList = StringUtil.split(path, '/');
			for (String dicoValue : dicoValuesList) {
				Cell cell = row.createCell(colNumber++);
				ExcelHelper.setCellValue(cell, dicoValue);
			}
		}
		// Columns are sized again after the data is written so the widths fit the values; only the
		// first getLevelsCount columns are resized.
		for (int i = 0; i < xmlParser.getLevelsCount(); i++) {
			sheet.autoSizeColumn(i);
		}

		File result = FileUtil.createTempFile("xls");
		OutputStream out = null;
		// The finally block closes the stream even when workbook.write throws.
		try {
			out = new BufferedOutputStream(new FileOutputStream(result));
			workbook.write(out);
		} finally {
			if (out != null)
				out.close();
		}

		LOG.debug("exportExcel {} - {}", result, sw);

		return result;
	}

}
