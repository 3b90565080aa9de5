/*
 * Encodes the bytes written to it as chunked data on the wrapped stream, with each chunk size
 * written as text in the given radix. Bytes collect in one array laid out as header, then
 * m_bufferSize payload bytes, then "\r\n". A full array is written as it stands; a partial one is
 * written from a shifted offset behind a shorter size header. finish sends any partial chunk, then
 * a zero-size chunk, and sets m_pos to -1, after which write and flush throw.
 */
package com.emc.common.dctm.contents;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends OutputStream
{
	
	private OutputStream m_stream;
	
	private byte[] m_buffer;
	
	/**
	 * Count of payload bytes held; -1 once finish has run.
	 */
	private int m_pos;
	
	private final int m_radix;
	
	private final int m_bufferSize;
	
	/**
	 * Header plus payload plus footer, e.g. 6 + 32120 + 2 = 32128 for radix 16 and the default
	 * size.
	 */
	private final int m_fullBufferSize;
	
	private static final int BUFFER_SIZE = 32120;


	private final byte[] m_standardChunkHeader; 
	
	public ChunkedOutputStream(OutputStream stream, int radix)
	{
		this(stream, radix, BUFFER_SIZE);
	}

	public ChunkedOutputStream(OutputStream stream, int radix, int bufferSize)
	{
		m_stream = stream;
		m_radix = radix;
		m_bufferSize = bufferSize;
		// With radix 16 and the default size this is "7d78\r\n", six bytes.
		m_standardChunkHeader = (Integer.toString(m_bufferSize , m_radix) + HEADER_END).getBytes();
		m_fullBufferSize = m_bufferSize + m_standardChunkHeader.length + FOOTER_BUFFER.length;
		m_buffer = new byte[m_fullBufferSize];
		
		//filling up the buffer with the header and the footer
		
		m_pos = 0;
		initBuffer();
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException
	{
		if(m_pos < 0)
		{
			throw new IOException();
		}
		
		// The payload region starts right after the standard header bytes.
		m_buffer[m_standardChunkHeader.length + m_pos++] = (byte) b;

		if(m_pos == m_bufferSize)
		{
			internalFlush(true);
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if(m_pos < 0)
		{
			throw new IOException();
		}
		int left = m_bufferSize - m_pos; 
		if (left >= len)
		{
			System.arraycopy(b, off, m_buffer, m_pos + m_standardChunkHeader.length, len);
			m_pos += len;
			len = 0;
		}
		else
		{
			System.arraycopy(b, off, m_buffer, m_pos + m_standardChunkHeader.length, left);
			m_pos += left;
			len -= left;
		}
		
		if(m_pos == m_bufferSize)
		{
			internalFlush(false);
		}
		
		if(len > 0)
		{
			// Copies the rest, starting past the bytes already taken; internalFlush has reset
			// m_pos to 0, so these bytes begin a new chunk.
			write(b, off + left, len);
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException
	{
		if(m_pos < 0)
		{
			throw new IOException();
		}
		
		internalFlush(false);
		
		m_stream.flush();

		// A partial flush may have overwritten header digits and placed a footer inside the
		// payload region, so the template is copied back in.
		initBuffer();
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		if(m_pos > -1)
		{
			finish();
		}
		m_stream.close();
	}
	
	public void finish() throws IOException
	{
		// Sends the pending partial chunk first; the next call, with m_pos at 0, emits the
		// terminating "0\r\n\r\n".
		if(m_pos > 0)
        {
            internalFlush(false);
        }
		internalFlush(true);
		m_stream.flush();
		m_pos = -1;
	}	
	
	public long getContentLength()
	{
		throw new UnsupportedOperationException("ChunkedOutputStream does not support getContentLength()");
	}	
	
	private void internalFlush(boolean needWriteEmptyChunk) throws IOException
	{
	    int offset = 0;
	    int length = m_fullBufferSize;
	
	    // An empty buffer is sent only when the terminating empty chunk is asked for.
	    if(m_pos == 0 && !needWriteEmptyChunk)
        {
            return;
        }
	    
	    if(m_pos != m_bufferSize)
        {
	        // For a partial chunk the shorter size is written just before the header's "\r\n", so
	        // the write can start mid-header; e.g. m_pos 10 in radix 16 gives "a", offset 6-2-1 =
	        // 3, and length 1+2+10+2 = 15 bytes.
	        byte[] customHeader = Integer.toString(m_pos, m_radix).getBytes();
	        //preparing chunk header and putting it into the stream 
	        offset = m_standardChunkHeader.length - HEADER_END_BUFFER.length - customHeader.length;

	        System.arraycopy(customHeader, 0, m_buffer, offset, customHeader.length);

	        //preparing the end of the chunk and putting it into the stream
	        System.arraycopy(FOOTER_BUFFER, 0, m_buffer, m_standardChunkHeader.length + m_pos, FOOTER_BUFFER.length);

	        length = customHeader.length + FOOTER_BUFFER.length + m_pos + FOOTER_BUFFER.length;
        }

	    m_stream.write(m_buffer, offset, length);
		
		m_pos = 0;				
	}	
		
	private void initBuffer()
	{
		System.arraycopy(m_standardChunkHeader, 0, m_buffer, 0, m_standardChunkHeader.length);
		//end of the chunk
		System.arraycopy(FOOTER_BUFFER, 0, m_buffer, m_buffer.length - FOOTER_BUFFER.length, FOOTER_BUFFER.length);
	}	
	
	
	private final static byte[] FOOTER_BUFFER = "\r\n".getBytes();
	
	private final static String HEADER_END = "\r\n";	
	private final static byte[] HEADER_END_BUFFER = HEADER_END.getBytes();
}
