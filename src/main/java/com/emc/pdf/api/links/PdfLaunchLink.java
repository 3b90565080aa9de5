package com.emc.pdf.api.links;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfBoolean;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A link that launches an application or opens a file (Launch action).
 */
public class PdfLaunchLink extends PdfLink
{
	private final String m_operation;
	private final String m_application;
	private final String m_parameters;
	private final boolean m_isNewWindow;
	private final String m_defaultDirectory;

	/**
	 * @param operation "open" or "print", or null
	 * @param application the application or file to launch
	 * @param parameters the parameters given to the application, or null
	 * @param isNewWindow open the document in a new window
	 * @param defaultDirectory the directory to start in, or null
	 */
	public PdfLaunchLink(String operation, String application, String parameters, boolean isNewWindow, String defaultDirectory)
	{
		m_operation = operation;
		m_application = application;
		m_parameters = parameters;
		m_isNewWindow = isNewWindow;
		m_defaultDirectory = defaultDirectory;
	}

	public String getApplication()
	{
		return m_application;
	}

	@Override
	PdfAction getAction(PdfWriter writer)
	{
		PdfAction result = new PdfAction(m_application, m_parameters, m_operation, m_defaultDirectory);
		if (m_isNewWindow)
			result.put(PdfName.NEWWINDOW, PdfBoolean.PDFTRUE);
		return result;
	}
}
