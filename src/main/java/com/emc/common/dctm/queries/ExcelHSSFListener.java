/*
 * Receives the records of a workbook stream one at a time and keeps text for the cells of the
 * first worksheet in a sorted row-to-column map. getValues turns that map into a ragged array. The
 * shared string table record is kept so that label cells can look up their text by index. A string
 * formula result comes in a following StringRecord, so the formula cell is remembered until that
 * record arrives.
 */
package com.emc.common.dctm.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Collects the cell values of the first sheet of a workbook read with the HSSF event API, as text.
 * Rows are indexed from the first row of the sheet; missing cells give "".
 */
public class ExcelHSSFListener implements HSSFListener {
    /**
     * LabelSSTRecord cells resolve their index in this table.
     */
    private SSTRecord m_sst;
    /**
     * Counts worksheet BOF records. Cells are kept only while the count is 1, so later sheets add
     * nothing.
     */
    private int m_sheetCount = 0;
    /**
     * The formula cell waiting for its string result, or null when none is pending.
     */
    private CellValueRecordInterface m_pendingFormula;
    /**
     * Rows and columns are sorted maps so that lastKey gives the largest index directly.
     */
    private final TreeMap<Integer, TreeMap<Integer, String>> m_cells = new TreeMap<>();

    @Override
    public void processRecord(Record record) {
        if (record instanceof BOFRecord) {
            if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKSHEET) m_sheetCount++;
        } else if (record instanceof SSTRecord) {
            m_sst = (SSTRecord) record;
        } else if (m_sheetCount == 1 && record instanceof CellValueRecordInterface) {
            CellValueRecordInterface cell = (CellValueRecordInterface) record;
            // value stays null for records not handled here, such as error or blank cells, and
            // then nothing is stored, so those cells later read as "". Numbers, including numeric
            // formula results, go through NumberToTextConverter.
            String value = null;
            if (record instanceof LabelSSTRecord) value = m_sst.getString(((LabelSSTRecord) record).getSSTIndex()).getString();
            else if (record instanceof LabelRecord) value = ((LabelRecord) record).getValue();
            else if (record instanceof NumberRecord) value = NumberToTextConverter.toText(((NumberRecord) record).getValue());
            else if (record instanceof FormulaRecord && ((FormulaRecord) record).hasCachedResultString()) m_pendingFormula = cell;
            else if (record instanceof FormulaRecord && ((FormulaRecord) record).getCachedResultType() == CellType.BOOLEAN.getCode()) value = String.valueOf(((FormulaRecord) record).getCachedBooleanValue());
            else if (record instanceof FormulaRecord) value = NumberToTextConverter.toText(((FormulaRecord) record).getValue());
            else if (record instanceof BoolErrRecord && ((BoolErrRecord) record).isBoolean()) value = String.valueOf(((BoolErrRecord) record).getBooleanValue());
            if (value != null) m_cells.computeIfAbsent(cell.getRow(), k -> new TreeMap<>()).put((int) cell.getColumn(), value);
        } else if (record instanceof StringRecord && m_pendingFormula != null) {
            // The pending cell's row and column place the string. Clearing it afterwards means a
            // later StringRecord is not stored for it again.
            m_cells.computeIfAbsent(m_pendingFormula.getRow(), k -> new TreeMap<>()).put((int) m_pendingFormula.getColumn(), ((StringRecord) record).getString());
            m_pendingFormula = null;
        }
    }

    public String[][] getValues() {
        // The row count is the highest row index plus one. Rows with no stored cell become empty
        // arrays.
        int rows = m_cells.isEmpty() ? 0 : m_cells.lastKey() + 1;
        List<String[]> result = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            TreeMap<Integer, String> row = m_cells.get(i);
            // Each row is as long as its own last stored column plus one, so row lengths differ,
            // and gaps give "". Example: cells at (0,0) and (0,2) give row 0 as [v, "", w].
            int columns = row == null ? 0 : row.lastKey() + 1;
            String[] values = new String[columns];
            for (int j = 0; j < columns; j++) {
                String value = row.get(j);
                values[j] = value == null ? "" : value;
            }
            result.add(values);
        }
        return result.toArray(new String[0][]);
    }
}
