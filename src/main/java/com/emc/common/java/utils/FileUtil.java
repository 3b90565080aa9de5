package com.emc.common.java.utils;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Temporary file helpers. Temporary files go to java.io.tmpdir.
 */
public final class FileUtil {

    private static final String PREFIX = "d2_";

    private FileUtil() {
    }

    public static File getTempPath() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * A new empty file in the temporary folder with the extension, given with or without its dot
     * ("pdf" or ".pdf"). An empty extension gives a file without one.
     */
    public static File createTempFile(final String extension) throws IOException {
        return createTempFile(extension, getTempPath());
    }

    public static File createTempFile(final String extension, final File directory) throws IOException {
        FileUtils.forceMkdir(directory);
        return File.createTempFile(PREFIX, toSuffix(extension), directory);
    }

    /**
     * Same as File.createTempFile(prefix, suffix) in the temporary folder.
     */
    public static File createTempFile(final String prefix, final String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, getTempPath());
    }

    /**
     * A new empty file in the directory for the content of the object, named after its id and
     * with the DOS extension of its format, readable and writable by the owner only.
     */
    public static File createProtectedTempFile(final IDfSysObject sysObject, final File directory) throws IOException, DfException {
        String extension = "";
        if (sysObject.getFormat() != null) {
            extension = sysObject.getFormat().getDOSExtension();
        }
        FileUtils.forceMkdir(directory);
        final File result = File.createTempFile(sysObject.getObjectId().getId() + "_", toSuffix(extension), directory);
        result.setReadable(false, false);
        result.setWritable(false, false);
        result.setReadable(true, true);
        result.setWritable(true, true);
        return result;
    }

    /**
     * Writes the text to a new temporary .csv file in UTF-8 with a byte order mark, which
     * spreadsheet programs use to detect the encoding.
     */
    public static File createCSVFile(final StringBuffer content) throws IOException {
        final File result = createTempFile("csv");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(result), StandardCharsets.UTF_8)) {
            writer.write('\ufeff');
            writer.write(content.toString());
        }
        return result;
    }

    /**
     * A reader for a CSV file: UTF-8, UTF-16 or UTF-32 when the file starts with a byte order
     * mark (which is skipped), UTF-8 otherwise.
     */
    public static Reader getReaderForCSV(final File file) throws IOException {
        final BOMInputStream in = BOMInputStream.builder().setInputStream(new FileInputStream(file))
            .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE,
                ByteOrderMark.UTF_32BE)
            .get();
        final String charset = in.getBOMCharsetName();
        return new InputStreamReader(in, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
    }

    /**
     * Deletes the file or folder; null and failures are ignored.
     */
    public static boolean deleteQuietly(final File file) {
        return FileUtils.deleteQuietly(file);
    }

    private static String toSuffix(final String extension) {
        if (extension == null || extension.length() == 0) {
            return "";
        }
        return extension.startsWith(".") ? extension : "." + extension;
    }
}
