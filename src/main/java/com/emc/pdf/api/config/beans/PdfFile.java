package com.emc.pdf.api.config.beans;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A PDF opened for reading, with its bookmarks (outlines). Page numbers start at 1; 0 means
 * not found.
 */
public class PdfFile
{
	private final PdfReader m_reader;
	private final List<Map<String, Object>> m_bookmarks;

	/**
	 * @param fileName the PDF file
	 * @param partialRead read the file's objects only when they are used
	 * @param readBookmarks read the bookmarks; without them no bookmark is found
	 */
	public PdfFile(String fileName, boolean partialRead, boolean readBookmarks) throws IOException
	{
		this(partialRead ? new PdfReader(new RandomAccessFileOrArray(fileName, false, true), null) : new PdfReader(fileName), readBookmarks);
	}

	public PdfFile(PdfReader reader)
	{
		this(reader, true);
	}

	@SuppressWarnings("unchecked")
	private PdfFile(PdfReader reader, boolean readBookmarks)
	{
		m_reader = reader;
		List<Map<String, Object>> bookmarks = readBookmarks ? SimpleBookmark.getBookmark(reader) : null;
		m_bookmarks = bookmarks == null ? Collections.<Map<String, Object>>emptyList() : bookmarks;
	}

	/**
	 * @param path bookmark titles from the top level down, separated by "/", e.g. "Part 1/Scope/"
	 * @return the page of the bookmark at that path
	 */
	@SuppressWarnings("unchecked")
	public int getPageNumberForBooKMarkPath(String path)
	{
		List<Map<String, Object>> level = m_bookmarks;
		Map<String, Object> found = null;
		for (String title : path.split("/"))
		{
			if (title.length() == 0)
				continue;
			found = null;
			for (int i = 0; level != null && found == null && i < level.size(); i++)
			{
				if (title.equals(level.get(i).get("Title")))
					found = level.get(i);
			}
			if (found == null)
				return 0;
			level = (List<Map<String, Object>>) found.get("Kids");
		}
		return getPage(found);
	}

	/**
	 * @return the page of the first bookmark, depth first, with this title
	 */
	public int getPageNumberForFirstBookmarkName(String name)
	{
		return getPage(find(m_bookmarks, name));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> find(List<Map<String, Object>> bookmarks, String name)
	{
		for (int i = 0; bookmarks != null && i < bookmarks.size(); i++)
		{
			Map<String, Object> bookmark = bookmarks.get(i);
			if (name.equals(bookmark.get("Title")))
				return bookmark;
			Map<String, Object> result = find((List<Map<String, Object>>) bookmark.get("Kids"), name);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * The page of a bookmark that goes to a page of this file ("Page" is "3 XYZ 0 792 0").
	 */
	private static int getPage(Map<String, Object> bookmark)
	{
		Object page = bookmark == null ? null : bookmark.get("Page");
		if (page == null)
			return 0;
		String number = page.toString().trim().split("\\s+")[0];
		try
		{
			return Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void close()
	{
		m_reader.close();
	}
}
