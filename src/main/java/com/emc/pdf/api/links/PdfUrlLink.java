/*
 * Holds a URL, empty until set, that getAction wraps in a URI action; unlike the other link types
 * shown, setURL can change it later.
 */
package com.emc.pdf.api.links;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A link that opens a URL (URI action).
 */
public class PdfUrlLink extends PdfLink
{
	private String m_url = "";

	public PdfUrlLink()
	{
	}

	public PdfUrlLink(String url)
	{
		m_url = url;
	}

	public String getURL()
	{
		return m_url;
	}

	public void setURL(String url)
	{
		m_url = url;
	}

	@Override
	PdfAction getAction(PdfWriter writer)
	{
		return new PdfAction(m_url);
	}
}
