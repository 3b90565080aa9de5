/*
 * The constructor opens a PDF document on a new temporary file, each log method appends its text
 * as one paragraph in the font of its kind, and close finishes the file. The file is registered
 * with D2FileCleaningTracker as soon as it is created, so it is deleted when the JVM exits.
 * getFile gives the path at any time, but the content is only complete after close.
 */
package com.emc.common.dctm.logs;

import com.emc.common.dctm.contents.D2FileCleaningTracker;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A PDF report written to a temporary file: titles, subtitles, and error, warning and plain
 * messages, one paragraph each. The file is complete once close() is called.
 */
public class PdfReport {
    private static final Font TITLE_FONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14);
    private static final Font SUBTITLE_FONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
    private static final Font ERROR_FONT = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, Color.RED);
    private static final Font WARNING_FONT = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, new Color(0xE0, 0x80, 0x00));
    private static final Font MESSAGE_FONT = FontFactory.getFont(FontFactory.HELVETICA, 10);

    private final File m_file;
    private final Document m_document = new Document();
    /**
     * Stays true until a paragraph is added; close reads it to add a blank paragraph.
     */
    private boolean m_empty = true;

    public PdfReport() throws IOException {
        m_file = File.createTempFile("report", ".pdf");
        D2FileCleaningTracker.add(m_file);
        try {
            // The writer must be bound to the document before open. Its DocumentException is
            // rethrown wrapped in an IOException.
            PdfWriter.getInstance(m_document, new FileOutputStream(m_file));
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        m_document.open();
    }

    public void logTitle(String title) {
        add(title, TITLE_FONT);
    }

    public void logSubTitle(String subTitle) {
        add(subTitle, SUBTITLE_FONT);
    }

    public void logError(String message) {
        add(message, ERROR_FONT);
    }

    public void logWarning(String message) {
        add(message, WARNING_FONT);
    }

    public void logMessage(String message) {
        add(message, MESSAGE_FONT);
    }

    private void add(String text, Font font) {
        try {
            // A null text becomes an empty paragraph, and a DocumentException is rethrown
            // unchecked as ExceptionConverter.
            m_document.add(new Paragraph(text == null ? "" : text, font));
            m_empty = false;
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    public void close() {
        // A second close does nothing, because the document is no longer open.
        if (m_document.isOpen()) {
            // a PDF needs at least one page
            if (m_empty) add(" ", MESSAGE_FONT);
            m_document.close();
        }
    }

    public File getFile() {
        return m_file;
    }
}
