package com.emc.pdf.api.config.beans;

import com.lowagie.text.pdf.PdfReader;

/**
 * The parts of a PDF, marked by top or lower level bookmarks named after them (e.g. "core").
 */
public class PdfStructure
{
	private final PdfFile m_pdfFile;

	public PdfStructure(PdfReader reader)
	{
		m_pdfFile = new PdfFile(reader);
	}

	/**
	 * @return the first page of the part, 0 when the PDF has no bookmark with that name
	 */
	public int getStartPage(String partName)
	{
		return m_pdfFile.getPageNumberForFirstBookmarkName(partName);
	}
}
