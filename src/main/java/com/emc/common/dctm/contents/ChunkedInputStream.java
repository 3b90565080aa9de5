package com.emc.common.dctm.contents;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream for unchunking data that is encoded chunked
 */
public class ChunkedInputStream extends InputStream
{
	
	/**
	 * Base stream
	 */
	private InputStream m_underlyingStream;
	
	/**
	 * Number of bytes left in the current chunk
	 */
	private int m_chunkLenLeft;
	
	/**
	 * For converting string (chunk size) to int we will use this radix
	 */
	private final int m_radix;
	
	/**
	 * Size of the buffer which will be used for reading chunk header
	 */
	private static final int BUFFER_SIZE = 32768;
	
	/**
	 * Buffer for reading head of chunked stream
	 */
	private byte[] m_buff; 
	
	/**
	 * Constructor of the class
	 * @param in stream containing chunked data
	 * @param radix radix that will be used for parsing chunk sizes
	 * @throws IOException Is thrown when external usage of the underlying stream throws exception
	 */ 
	public ChunkedInputStream(InputStream in, int radix) throws IOException
	{
		this.m_underlyingStream = in;
		this.m_radix = radix;
		this.m_buff = new byte[BUFFER_SIZE];
		this.m_chunkLenLeft = 0;
		
		// The first chunk header is parsed here, so a stream that does not start with a valid size
		// line fails at construction.
		processChunkHeader();
	}

	@Override
	public int read() throws IOException
	{
		if(m_chunkLenLeft > 0)
		{
			return readFromChunk();
		}
		else
		{
			// -1 marks the end of the stream, set once the zero-size last chunk has been read;
			// every later read returns it.
			if(m_chunkLenLeft == -1)
			{
				return m_chunkLenLeft;
			}
			else
			{
				// The current chunk is used up: skip its trailing CRLF, then parse the next size
				// line before reading.
				processChunkFooter();
				processChunkHeader();
				
				if(m_chunkLenLeft == -1)
				{
					return m_chunkLenLeft;
				}
				else
				{
					return readFromChunk();
				}
			}
		}
	}
	
	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException
	{		
		if(m_chunkLenLeft == -1)
		{
			return m_chunkLenLeft;
		}
		else
		{
			int byteCount = -1;
			// Never reads past the current chunk, so one call returns at most m_chunkLenLeft
			// bytes, even if more were asked for.
			if(m_chunkLenLeft >= length)
			{
				byteCount = m_underlyingStream.read(bytes, offset, length);
				if(byteCount > -1)
				{
					m_chunkLenLeft -= byteCount;
				}
			}
			else
			{
				byteCount = m_underlyingStream.read(bytes, offset, m_chunkLenLeft);
				if(byteCount > -1)
				{
					m_chunkLenLeft -= byteCount;
				}				
			}
			
			// Advancing as soon as the chunk is used up means the next call either starts on fresh
			// data or sees -1.
			if(m_chunkLenLeft == 0)
			{
				processChunkFooter();
				processChunkHeader();
			}
			
			return byteCount;
		}
	}

	@Override
	public void close() throws IOException
	{
		m_underlyingStream.close();
	}
	
	/**
	 * Reads next chunk header and parses next chunk size from it
	 * @throws IOException Is thrown when external usage of the underlying stream throws exception
	 */ 
	private void processChunkHeader() throws IOException
	{
		String str = readLine();
		str = str.trim();
		
		// The size line is parsed in the constructor's radix, e.g. "1f" with radix 16 gives 31. An
		// empty or non-numeric line throws NumberFormatException.
		m_chunkLenLeft = Integer.parseInt(str, m_radix);
		
		// A zero-size chunk ends the stream. Its trailing CRLF is consumed before switching to the
		// -1 end state.
		if(m_chunkLenLeft == 0)
		{
			// read footer
			processChunkFooter();
			// end of stream
			m_chunkLenLeft = -1;
		}
	}
	
	/**
	 * Reads chunk footer, this is 2 characters that stand after the end of chunk
	 * @throws IOException Is thrown when external usage of the underlying stream throws exception
	 */ 
	private void processChunkFooter() throws IOException
	{
		// according to the spec there should be \r\n standing after the end of chunk
		// so we just read futher the stream
		// Not checking of what we have read, because it should be \r\n and in case of
		// invalid data we'll get chunk size parsing exception anyway
		m_underlyingStream.read();
		m_underlyingStream.read();
	}
	
	/**
	 * Reads next byte from current chunk
	 * @return read byte
	 * @throws IOException
	 */
	private int readFromChunk() throws IOException
	{
		// Only read() calls this, and only while m_chunkLenLeft > 0. A count that reaches 0 is
		// dealt with on the next read().
		--m_chunkLenLeft;
		return m_underlyingStream.read();
	}
	
	/**
	 * Reads chunk header, any characters until reaching \r\n
	 * @return line read
	 * @throws IOException Is thrown when external usage of the underlying stream throws exception
	 */ 
	private String readLine() throws IOException
	{
		int symb = 0;
		
		// The line must fit in m_buff (32768 bytes). Running out of space or hitting end of stream
		// first both end in EOFException.
		for(int i = 0; symb != -1 && i < m_buff.length; ++i)
		{
			symb = m_underlyingStream.read();
			m_buff[i] = (byte)symb;
			
			if(i > 0 && m_buff[i - 1] == 0x0D && m_buff[i] == 0x0A)
			{
				// found chunk header (chunk size),and return it without '\r\n'
				// -1 will skip \r
				return new String(m_buff, 0, i - 1);
			}    
		}
		
		throw new EOFException("Unexpected end of stream");
	}

}
