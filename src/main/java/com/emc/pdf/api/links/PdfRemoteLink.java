/*
 * Holds a target file and page, both fixed at construction, and turns them into a GoToR action
 * through PdfAction's file-and-page constructor when the link is written.
 */
package com.emc.pdf.api.links;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A link to a page of another PDF file (GoToR action).
 */
public class PdfRemoteLink extends PdfLink
{
	private final String m_destinationFile;
	private final int m_destinationPage;

	public PdfRemoteLink(String destinationFile, int destinationPage)
	{
		m_destinationFile = destinationFile;
		m_destinationPage = destinationPage;
	}

	public String getDestinationFile()
	{
		return m_destinationFile;
	}

	@Override
	PdfAction getAction(PdfWriter writer)
	{
		return new PdfAction(m_destinationFile, m_destinationPage);
	}
}
