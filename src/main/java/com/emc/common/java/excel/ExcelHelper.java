/*
 * Writes values into POI spreadsheet cells. Only the String overload changes its input: it
 * prepends an apostrophe when the text starts with =, @, - or +, and the other overloads pass the
 * value straight to the cell.
 */
package com.emc.common.java.excel;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * uses the poi framework
 */
public class ExcelHelper {

    public static void setCellValue(Cell cell, String value) {
        String symbol;
        // A null value throws NullPointerException here. An empty string leaves symbol empty, so
        // it is written unchanged.
        if (value.length() > 1) {
            symbol = value.substring(0, 1);
        } else {
            symbol = value;
        }

        if (symbol.equals("=") || // NOSONAR symbol can never be null
                symbol.equals("@") ||
                symbol.equals("-") ||
                symbol.equals("+")) {
            // For example, "-5" has symbol "-" and is stored as "'-5".
            cell.setCellValue("'" + value);
        } else {
            cell.setCellValue(value);
        }
    }

    public static void setCellValue(Cell cell, boolean value) {
        cell.setCellValue(value);
    }

    public static void setCellValue(Cell cell, Calendar value) {
        cell.setCellValue(value);
    }

    public static void setCellValue(Cell cell, Date value) {
        cell.setCellValue(value);
    }

    public static void setCellValue(Cell cell, double value) {
        cell.setCellValue(value);
    }

    public static void setCellValue(Cell cell, RichTextString value) {
        cell.setCellValue(value);
    }

}
