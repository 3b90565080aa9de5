package com.emc.pdf.api.links;

import com.emc.pdf.api.utils.PdfUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The link annotations of a PDF: read from a file or a reader, added to, and written back with
 * apply, which replaces the link annotations of the PDF by the links of the list.
 */
public class PdfLinkList
{
	private final List<PdfLink> m_links = new ArrayList<PdfLink>();

	public PdfLinkList()
	{
	}

	/**
	 * Reads the links of the PDF file.
	 */
	public PdfLinkList(String fileName) throws IOException
	{
		PdfReader reader = PdfUtil.getPdfReader(fileName);
		try
		{
			performPages(reader);
		}
		finally
		{
			reader.close();
		}
	}

	public PdfLinkList(File file) throws IOException
	{
		this(file.getPath());
	}

	/**
	 * Adds the links of every page of the PDF (URL, remote, launch and local links; other
	 * actions are left out).
	 */
	public void performPages(PdfReader reader)
	{
		Map<Integer, Integer> pageNumbers = new HashMap<Integer, Integer>();
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			pageNumbers.put(reader.getPageOrigRef(page).getNumber(), page);

		for (int page = 1; page <= reader.getNumberOfPages(); page++)
		{
			PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
			for (int i = 0; annotations != null && i < annotations.size(); i++)
			{
				PdfDictionary annotation = annotations.getAsDict(i);
				if (isLink(annotation))
				{
					PdfLink link = readLink(annotation, pageNumbers);
					if (link != null)
					{
						link.readAnnotation(annotation, page);
						m_links.add(link);
					}
				}
			}
		}
	}

	private static boolean isLink(PdfDictionary annotation)
	{
		return annotation != null && PdfName.LINK.equals(annotation.getAsName(PdfName.SUBTYPE));
	}

	private static PdfLink readLink(PdfDictionary annotation, Map<Integer, Integer> pageNumbers)
	{
		PdfDictionary action = annotation.getAsDict(PdfName.A);
		if (action == null)
		{
			PdfObject dest = PdfReader.getPdfObject(annotation.get(PdfName.DEST));
			return dest == null ? null : readLocalLink(dest, pageNumbers);
		}
		PdfName type = action.getAsName(PdfName.S);
		if (PdfName.URI.equals(type))
			return new PdfUrlLink(text(action.get(PdfName.URI)));
		if (PdfName.GOTO.equals(type))
			return readLocalLink(PdfReader.getPdfObject(action.get(PdfName.D)), pageNumbers);
		if (PdfName.GOTOR.equals(type))
		{
			PdfObject dest = PdfReader.getPdfObject(action.get(PdfName.D));
			int destPage = 1;
			if (dest instanceof PdfArray && ((PdfArray) dest).getAsNumber(0) != null)
				destPage = ((PdfArray) dest).getAsNumber(0).intValue() + 1;
			return new PdfRemoteLink(fileName(action.get(PdfName.F)), destPage);
		}
		if (PdfName.LAUNCH.equals(type))
		{
			PdfDictionary win = action.getAsDict(PdfName.WIN);
			if (win != null)
				return new PdfLaunchLink(text(win.get(PdfName.O)), fileName(win.get(PdfName.F)), text(win.get(PdfName.P)), false, text(win.get(PdfName.D)));
			return new PdfLaunchLink(null, fileName(action.get(PdfName.F)), null, false, null);
		}
		return null;
	}

	private static PdfLink readLocalLink(PdfObject dest, Map<Integer, Integer> pageNumbers)
	{
		if (!(dest instanceof PdfArray))
			return dest == null ? null : new PdfLocalLink(text(dest));
		PdfArray array = (PdfArray) dest;
		PdfObject pageObject = array.getPdfObject(0);
		int page = 1;
		if (pageObject instanceof PdfIndirectReference && pageNumbers.containsKey(((PdfIndirectReference) pageObject).getNumber()))
			page = pageNumbers.get(((PdfIndirectReference) pageObject).getNumber());
		else if (pageObject instanceof PdfNumber)
			page = ((PdfNumber) pageObject).intValue() + 1;
		StringBuilder zoneView = new StringBuilder();
		for (int i = 1; i < array.size(); i++)
		{
			if (i != 1)
				zoneView.append(' ');
			PdfObject part = array.getDirectObject(i);
			zoneView.append(part instanceof PdfName ? PdfLink.name((PdfName) part) : part instanceof PdfNumber ? Float.toString(((PdfNumber) part).floatValue()) : "0");
		}
		return new PdfLocalLink(page, zoneView.toString());
	}

	/**
	 * A file specification: a string, or a dictionary with F or UF.
	 */
	private static String fileName(PdfObject object)
	{
		object = PdfReader.getPdfObject(object);
		if (object instanceof PdfDictionary)
		{
			PdfDictionary spec = (PdfDictionary) object;
			return text(spec.get(spec.contains(PdfName.UF) ? PdfName.UF : PdfName.F));
		}
		return text(object);
	}

	private static String text(PdfObject object)
	{
		object = PdfReader.getPdfObject(object);
		if (object instanceof PdfString)
			return ((PdfString) object).toUnicodeString();
		if (object instanceof PdfName)
			return PdfLink.name((PdfName) object);
		return object == null ? null : object.toString();
	}

	public void add(PdfLink link)
	{
		m_links.add(link);
	}

	public PdfLink get(int index)
	{
		return m_links.get(index);
	}

	public int size()
	{
		return m_links.size();
	}

	/**
	 * Writes the PDF file to outputStream with the links of this list in place of its own link
	 * annotations, and closes outputStream.
	 */
	public void apply(File pdfFile, OutputStream outputStream) throws IOException, DocumentException
	{
		PdfReader reader = null;
		try
		{
			reader = PdfUtil.getPdfReader(pdfFile.getPath());
			apply(reader, outputStream);
		}
		finally
		{
			if (reader != null)
				reader.close();
			else
				outputStream.close();
		}
	}

	/**
	 * Writes the PDF of reader to outputStream with the links of this list in place of its own
	 * link annotations, and closes outputStream. Links on pages the PDF does not have are left out.
	 */
	public void apply(PdfReader reader, OutputStream outputStream) throws IOException, DocumentException
	{
		try
		{
			int pageCount = reader.getNumberOfPages();
			for (int page = 1; page <= pageCount; page++)
			{
				PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
				for (int i = annotations == null ? -1 : annotations.size() - 1; i >= 0; i--)
				{
					PdfDictionary annotation = annotations.getAsDict(i);
					if (isLink(annotation))
						annotations.remove(i);
				}
			}
			PdfStamper stamper = new PdfStamper(reader, outputStream);
			for (PdfLink link : m_links)
			{
				if (link.getPage() >= 1 && link.getPage() <= pageCount)
					stamper.addAnnotation(link.toAnnotation(stamper.getWriter()), link.getPage());
			}
			stamper.close();
		}
		finally
		{
			outputStream.close();
		}
	}
}
