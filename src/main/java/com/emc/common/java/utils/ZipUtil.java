package com.emc.common.java.utils;

import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.xml.sax.SAXException;

/**
 * Reads configuration zip files, whose entry names use '\' as separator.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * A stream over the entries of the zip file; the caller closes it.
     */
    public static ZipArchiveInputStream getInputStream(final File zipFile) throws IOException {
        return new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(zipFile)), "UTF-8", true, true);
    }

    /**
     * The entry name with '/' turned into '\': "a/b.xml" gives "a\b.xml".
     */
    public static String getNormalizedEntryName(final String entryName) {
        return entryName == null ? null : entryName.replace('/', '\\');
    }

    /**
     * Parses the current entry of the stream as XML. The stream stays open for the next entries.
     */
    public static XmlDocument getXmlDocument(final ArchiveInputStream<?> zip) throws IOException, SAXException {
        return XmlUtil.loadFromStream(CloseShieldInputStream.wrap(zip));
    }

    /**
     * Extracts the entry with that name (compared after normalization, ignoring case) to a new
     * temporary file with the entry's extension. Null when the zip holds no such entry.
     */
    public static File getContent(final File zipFile, final String entryName) throws IOException {
        final String wanted = getNormalizedEntryName(entryName);
        try (ZipArchiveInputStream zip = getInputStream(zipFile)) {
            for (ZipArchiveEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final String name = getNormalizedEntryName(entry.getName());
                if (!entry.isDirectory() && name.equalsIgnoreCase(wanted)) {
                    final File result = FileUtil.createTempFile(FilenameUtils.getExtension(name));
                    FileUtils.copyToFile(zip, result);
                    return result;
                }
            }
        }
        return null;
    }
}
