/*
 * Turns a same-document link into a GoTo action, aimed either at a named destination or at a page
 * with a destination parsed from zone-view text. getAction uses the named form when a name is set;
 * otherwise getDestination reads a view keyword and up to four numbers, and picks the
 * PdfDestination constructor by how many numbers there are.
 */
package com.emc.pdf.api.links;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A link to a place of the same document (GoTo action): a named destination, or a page with a
 * zone view such as "Fit", "FitH 700" or "XYZ 0 792 0" (the PDF destination name and its numbers).
 */
public class PdfLocalLink extends PdfLink
{
	/**
	 * Parallel arrays: the name at index i selects the type at index i, so both must keep the same
	 * order and length.
	 */
	private static final String[] VIEW_NAMES = { "XYZ", "Fit", "FitH", "FitV", "FitR", "FitB", "FitBH", "FitBV" };
	private static final int[] VIEW_TYPES = { PdfDestination.XYZ, PdfDestination.FIT, PdfDestination.FITH, PdfDestination.FITV,
		PdfDestination.FITR, PdfDestination.FITB, PdfDestination.FITBH, PdfDestination.FITBV };

	private final String m_namedDestination;
	private final int m_destinationPage;
	private final String m_zoneView;

	public PdfLocalLink(String namedDestination)
	{
		m_namedDestination = namedDestination;
		m_destinationPage = 0;
		m_zoneView = null;
	}

	public PdfLocalLink(int destinationPage, String zoneView)
	{
		m_namedDestination = null;
		m_destinationPage = destinationPage;
		m_zoneView = zoneView;
	}

	@Override
	PdfAction getAction(PdfWriter writer)
	{
		if (m_namedDestination != null)
			return PdfAction.gotoLocalPage(m_namedDestination, false);
		return PdfAction.gotoLocalPage(m_destinationPage, getDestination(), writer);
	}

	private PdfDestination getDestination()
	{
		// Splits on commas or whitespace after trimming, so " FitH, 700" gives FitH and 700; no
		// zone view gives no parts, and an unknown keyword leaves FIT.
		String[] parts = m_zoneView == null ? new String[0] : m_zoneView.trim().split("[,\\s]+");
		int type = PdfDestination.FIT;
		for (int i = 0; parts.length != 0 && i < VIEW_NAMES.length; i++)
		{
			if (VIEW_NAMES[i].equalsIgnoreCase(parts[0]))
				type = VIEW_TYPES[i];
		}
		float[] values = new float[4];
		for (int i = 1; i < parts.length && i <= 4; i++)
			values[i - 1] = Float.parseFloat(parts[i]);
		// The count of numbers picks the constructor: "Fit" has 0, "FitH 700" has 1, "XYZ 0 792 0"
		// has 3, and two numbers pass 0 as the third.
		switch (Math.max(parts.length - 1, 0))
		{
		case 0:
			return new PdfDestination(type);
		case 1:
			return new PdfDestination(type, values[0]);
		case 2:
		case 3:
			return new PdfDestination(type, values[0], values[1], values[2]);
		default:
			return new PdfDestination(type, values[0], values[1], values[2], values[3]);
		}
	}
}
