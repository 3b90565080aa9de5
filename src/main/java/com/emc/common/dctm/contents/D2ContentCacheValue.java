/*
 * Downloads an object's primary content once, at construction, into a temp file, and keeps that
 * file with the content id it came from. The id is held as a string so the value stays
 * serializable for the cache. clean deletes the file without throwing.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfObjectUtilCore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache value correspond to a tmp file on file system
 * 
 */
public class D2ContentCacheValue implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(D2ContentCacheValue.class.getName());

	private final File m_file;
	private final String m_strContentsId;

	public D2ContentCacheValue(final IDfSysObject sysObject) throws DfException, IOException {
		// File.createTempFile needs a prefix of at least three characters, so shorter names get
		// "temp" added. For example, "ab" becomes "abtemp".
		String prefix = DfObjectUtilCore.getCompatibleFilenameForWindows(sysObject, "");
		if (prefix.length() < 3) {
			prefix += "temp";
		}
		// The suffix is a dot plus the format's DOS extension, so the temp file keeps the
		// content's extension.
		File tmpFile = File.createTempFile(prefix, '.' + sysObject.getFormat().getDOSExtension());
		LOG.debug("Init file cache for {} {} with {}", sysObject.getTypeName(), sysObject.getObjectId(), tmpFile);
		// The stored file is the path getFile returns, not tmpFile directly.
		m_file = new File(sysObject.getFile(tmpFile.toString()));
		m_strContentsId = sysObject.getContentsId().toString();
	}

	/**
	 * @return contents Id associated
	 */
	public IDfId getContentsId() {
		// Builds a new DfId from the stored string on each call.
		return new DfId(m_strContentsId);
	}

	/**
	 * @return content file associated
	 */
	public File getFile() {
		return m_file;
	}

	public void clean() {
		FileUtils.deleteQuietly(m_file);
	}

}
