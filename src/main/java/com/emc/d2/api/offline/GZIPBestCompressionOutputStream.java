/*
 * Gzip stream that lets callers change the inherited deflater's compression level, which applies
 * to data written after the call.
 */
package com.emc.d2.api.offline;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPBestCompressionOutputStream extends GZIPOutputStream
{
    public GZIPBestCompressionOutputStream(OutputStream out) throws IOException
    {
           super(out);
    }

    public void setLevel(int level)
    {
           def.setLevel(level);
    }
}
