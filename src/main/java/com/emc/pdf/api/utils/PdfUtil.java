package com.emc.pdf.api.utils;

import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedOutputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PdfUtil
{
	private PdfUtil()
	{
	}

	/**
	 * A buffered stream writing the file; the caller (or the writing method) closes it.
	 */
	public static OutputStream getOutputStream(File file) throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	public static PdfReader getPdfReader(String fileName) throws IOException
	{
		return new PdfReader(fileName);
	}

	/**
	 * Reads the PDF written to outputStream.
	 */
	public static PdfReader getPdfReader(ByteArrayOutputStream outputStream) throws IOException
	{
		return new PdfReader(outputStream.toByteArray());
	}
}
