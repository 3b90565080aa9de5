/*
 * Wraps a repository object of type d2_dictionary_archive. It reads and writes the dictionary name
 * attribute and gets the dictionary's XML content through the D2 XML cache. It can export that
 * content as a temporary XML, Excel (.xls) or CSV file. The Excel and CSV exports share one
 * layout: a header row with two blank cells and then one column per locale and per alias, followed
 * by one row per value node holding an enabled flag (1 or 0), the name, the locale cells and the
 * alias cells. Both exports build a single parser through getXmlParser and reuse it for every row.
 */
package com.emc.d2.api.config.dictionary;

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

public class D2DictionaryArchive extends DfSysObject implements ID2DictionaryArchive {
    /**
     * Each export logs its result file and its stopwatch here at debug level.
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2DictionaryArchive.class.getName());

    /**
     * The dictionary name is passed through StringUtil.escapeQuote before it is embedded between
     * single quotes in the DQL qualification. The result is cast to ID2DictionaryArchive.
     */
    public static ID2DictionaryArchive getInstanceByDictionaryName(IDfSession session, String dictionaryName) throws DfException, C6ObjectNotFoundByNameException {
        return (ID2DictionaryArchive) session.getObjectByQualification("d2_dictionary_archive where d2_dictionary_name = '" + StringUtil.escapeQuote(dictionaryName) + "'");
    }

    /**
     * The cast succeeds only if the repository type d2_dictionary_archive is mapped to an
     * implementation of ID2DictionaryArchive; otherwise it throws ClassCastException.
     */
    public static ID2DictionaryArchive newObject(IDfSession session) throws DfException {
        return (ID2DictionaryArchive) session.newObject("d2_dictionary_archive");
    }

    @Override
    public String getDictionaryName() throws DfException {
        return getString("d2_dictionary_name");
    }

    /**
     * Despite the double n in its name, this writes the same d2_dictionary_name attribute that
     * getDictionaryName reads.
     */
    @Override
    public void setDictionnaryName(String dictionaryName) throws DfException {
        setString("d2_dictionary_name", dictionaryName);
    }

    /**
     * The document comes from the D2 cache manager's XML cache, which is given this object, rather
     * than from a direct content read.
     */
    @Override
    public XmlDocument getXmlDocument() throws DfException, IOException, SAXException {
        return D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
    }

    /**
     * Each call builds a new parser over the cached document's root node.
     */
    @Override
    public D2DictionaryXmlParser getXmlParser() throws DfException, IOException, SAXException {
        return new D2DictionaryXmlParser(getXmlDocument().getRootXmlNode());
    }

    /**
     * Saves the XML document to a new temporary file with the xml extension. The file is returned
     * and is not deleted here.
     */
    public File exportXml() throws Exception {
        StopWatch stopWatch = new StopWatch(true);

        File result = FileUtil.createTempFile("xml");

        getXmlDocument().save(result);

        LOG.debug("exportXml {} - {}", result, stopWatch);

        return result;
    }

    public File exportExcel() throws Exception {
        StopWatch stopWatch = new StopWatch(true);

        D2DictionaryXmlParser xmlParser = getXmlParser();

        // HSSFWorkbook writes the binary .xls format, which matches the xls temporary file created
        // below.
        Workbook workbook = new HSSFWorkbook();

        // Create a new sheet
        Sheet sheet = workbook.createSheet(DfUtilEx.getExcelSheetName(getObjectName()));

        // Make headers style
        CellStyle titleCellStyle = workbook.createCellStyle();
        // The header style is a bold 10-point font on a solid light orange fill, and it is applied
        // to every header cell.
        Font titleFont = workbook.createFont();
        titleFont.setFontHeightInPoints((short) 10);
        titleFont.setBold(true);
        titleCellStyle.setFont(titleFont);
        titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
        titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Create headers
        Row row = sheet.createRow(0);
        // Columns 0 and 1 hold the enabled flag and the name, so their header cells are left
        // blank.
        Cell cell = row.createCell(0);
        cell.setCellStyle(titleCellStyle);
        ExcelHelper.setCellValue(cell, "");
        cell = row.createCell(1);
        cell.setCellStyle(titleCellStyle);
        ExcelHelper.setCellValue(cell, "");
        // Locale headers start at column 2. For example, locales en and fr land in columns 2 and
        // 3.
        for (int i = 0; i < xmlParser.getLocalesCount(); i++) {
            XmlNode node = xmlParser.getLocalesNodes().get(i);
            String localeName = node.getStringAttribute("name");

            cell = row.createCell(i + 2);
            cell.setCellStyle(titleCellStyle);
            ExcelHelper.setCellValue(cell, localeName);
        }
        for (int i = 0; i < xmlParser.getAliasCount(); i++) {
            XmlNode node = xmlParser.getAliasNodes().get(i);
            String aliasName = node.getStringAttribute("name");

            // Alias headers follow the locales. With two locales, aliases a and b land in columns
            // 4 and 5.
            cell = row.createCell(i + xmlParser.getLocalesCount() + 2);
            cell.setCellStyle(titleCellStyle);
            ExcelHelper.setCellValue(cell, aliasName);
        }

        // Freezes only header row 0 so it stays visible while scrolling; no columns are frozen.
        sheet.createFreezePane(0, 1, 0, 1);

        int rowNumber = 1;

        for (XmlNode node : xmlParser.getValuesNodes()) {
            row = sheet.createRow(rowNumber++);
            boolean isEnabled = true;

            // This overwrites the initial true, so a value node without is_enabled is exported as
            // disabled.
            isEnabled = node.getBooleanAttribute("is_enabled", false);

            cell = row.createCell(0);
            // The flag is written as the number 1.0 or 0.0, not as text.
            ExcelHelper.setCellValue(cell, isEnabled ? 1.0D : 0.0D);

            String name = node.getStringAttribute("object_name", "");

            // object_name is preferred, and name is used when object_name is missing or empty.
            if (name.equals("")) {
                name = node.getStringAttribute("name", "");
            }

            cell = row.createCell(1);
            ExcelHelper.setCellValue(cell, name);

            // Locale cells are placed by their position among this node's own locale children, not
            // matched by name to the header. The columns line up only when each value lists its
            // locales in header order.
            List<XmlNode> localesNodes = xmlParser.getNodesByType(node, "locale");

            for (int i = 0; i < localesNodes.size(); i++) {
                XmlNode localeNode = localesNodes.get(i);
                String localeName = localeNode.getStringAttribute("name");
                String locale;

                // In DQL mode the text comes from the parser's shared labels map under the key
                // "label_" plus the locale name, for example "label_fr". Every row therefore gets
                // the same label for a given locale.
                if (xmlParser.isDql()) {
                    locale = xmlParser.getLabels().get("label_" + localeName);
                } else {
                    locale = localeNode.getStringAttribute("value", "");
                }

                cell = row.createCell(i + 2);
                ExcelHelper.setCellValue(cell, locale);
            }

            List<XmlNode> aliasNodes = xmlParser.getNodesByType(node, "alias");

            for (int i = 0; i < aliasNodes.size(); i++) {
                XmlNode localeNode = aliasNodes.get(i);
                String aliasName = localeNode.getStringAttribute("name");
                String alias;

                // In DQL mode the alias cell shows the alias name itself instead of its value
                // attribute.
                if (xmlParser.isDql()) {
                    alias = aliasName;
                } else {
                    alias = localeNode.getStringAttribute("value", "");
                }

                // Alias cells use the same offset as the alias headers: the locale count plus two.
                cell = row.createCell(i + xmlParser.getLocalesCount() + 2);
                ExcelHelper.setCellValue(cell, alias);
            }

        }

        // Sizes every used column. For example, 2 locales and 3 aliases give 2 + 2 + 3 = 7
        // columns.
        for (int i = 0; i < (2 + xmlParser.getLocalesCount() + xmlParser.getAliasCount()); i++) {
            sheet.autoSizeColumn(i);
        }

        File result = FileUtil.createTempFile("xls");

        // The finally block closes the stream even if the write fails, and closing the buffered
        // stream flushes it to the file.
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(result));
            workbook.write(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        LOG.debug("exportExcel {} - {}", result, stopWatch);

        return result;
    }

    public File exportCsv(char separator) throws Exception {
        StopWatch stopWatch = new StopWatch(true);

        D2DictionaryXmlParser xmlParser = getXmlParser();

        // The whole CSV is built in memory before any file is created.
        StringBuffer csvContent = new StringBuffer();

        // The two leading separators stand for the blank flag and name header cells. Every field
        // is followed by a separator, so each line ends with one. For example, with ';' and
        // locales en and fr the header reads ";;en;fr;".
        csvContent.append(separator);
        csvContent.append(separator);
        for (int i = 0; i < xmlParser.getLocalesCount(); i++) {
            XmlNode node = xmlParser.getLocalesNodes().get(i);
            String localeName = node.getStringAttribute("name");
            csvContent.append(StringUtil.toCsvField(localeName, separator));
            csvContent.append(separator);
        }

        for (int i = 0; i < xmlParser.getAliasCount(); i++) {
            XmlNode node = xmlParser.getAliasNodes().get(i);
            String aliasName = node.getStringAttribute("name");
            csvContent.append(StringUtil.toCsvField(aliasName, separator));
            csvContent.append(separator);
        }

        // Lines end with CRLF, and that includes the last data line.
        csvContent.append("\r\n");

        for (XmlNode node : xmlParser.getValuesNodes()) {
            boolean isEnabled = true;

            isEnabled = node.getBooleanAttribute("is_enabled", false);

            // The flag is appended as the integer 1 or 0, with the same is_enabled default of
            // false as in the Excel export.
            csvContent.append(isEnabled ? 1 : 0);
            csvContent.append(separator);

            String name = node.getStringAttribute("object_name", "");

            if (name.equals("")) {
                name = node.getStringAttribute("name", "");
            }

            // Every text field goes through StringUtil.toCsvField together with the separator
            // before it is appended.
            csvContent.append(StringUtil.toCsvField(name, separator)).append(separator);

            // Locale fields follow the positional order of this node's locale children, with the
            // same alignment rule as the Excel export.
            List<XmlNode> localesNodes = xmlParser.getNodesByType(node, "locale");

            for (int i = 0; i < localesNodes.size(); i++) {
                XmlNode localeNode = localesNodes.get(i);
                String localeName = localeNode.getStringAttribute("name");
                String locale;

                if (xmlParser.isDql()) {
                    // Uses the same DQL label lookup as the Excel export, so every row repeats the
                    // shared label.
                    locale = xmlParser.getLabels().get("label_" + localeName);
                } else {
                    locale = localeNode.getStringAttribute("value", "");
                }
                csvContent.append(StringUtil.toCsvField(locale, separator));
                csvContent.append(separator);
            }

            List<XmlNode> aliasNodes = xmlParser.getNodesByType(node, "alias");

            for (int i = 0; i < aliasNodes.size(); i++) {
                XmlNode localeNode = aliasNodes.get(i);
                String aliasName = localeNode.getStringAttribute("name");
                String alias;

                if (xmlParser.isDql()) {
                    alias = aliasName;
                } else {
                    alias = localeNode.getStringAttribute("value", "");
                }
                csvContent.append(StringUtil.toCsvField(alias, separator)).append(separator);
            }
            csvContent.append("\r\n");
        }

        // The buffered content is passed to FileUtil.createCSVFile, and the file it returns is
        // logged and returned to the caller.
        File result = FileUtil.createCSVFile(csvContent);

        LOG.debug("exportCsv {} - {}", result, stopWatch);

        return result;
    }
}
