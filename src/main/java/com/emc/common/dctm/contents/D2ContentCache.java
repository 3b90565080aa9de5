/*
 * Returns a local file holding an object's primary content, reusing the file already fetched for
 * the same content id through the Ehcache region "dctmfile-cache". The cache is looked up once, in
 * the static initializer. When the lookup fails or the cache is not initialized, each call
 * downloads a new file and nothing is stored. Cached values are D2ContentCacheValue objects keyed
 * by the content id string.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.utils.D2CommonBofServicesUtil;

import java.io.File;
import java.io.IOException;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content cache handling : for better performance, the same contentId gets the same file
 * 
 */
public class D2ContentCache {

	private static final Logger LOG = LoggerFactory.getLogger(D2ContentCache.class.getName());

	private static final String DCTMFILE_CACHE = "dctmfile-cache";
	private static Ehcache s_cache;

	static {
		s_cache = initCache();
	}

	/**
	 * A DfException from the lookup is logged, and the field keeps whatever it held, possibly
	 * null.
	 */
	private static Ehcache initCache() {
		try {
			if (s_cache == null) {
				s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(DCTMFILE_CACHE);
			}
			isCacheEnabled();
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		return s_cache;
	}

	private static boolean isCacheEnabled() throws DfException {
		return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
	}

	public static File getFile(final IDfSysObject sysObject) throws DfException, IOException {
		File result = null;
		// Objects with a content size of zero or less get null.
		if (sysObject.getContentSize() > 0) {
			String key = sysObject.getContentsId().toString();
			Element element = isCacheEnabled() && s_cache.isKeyInCache(key) ? s_cache.get(key) : null;
			if (element != null) {
				D2ContentCacheValue value = (D2ContentCacheValue) element.getObjectValue();
				// When the stored id differs from the object's current one, the old temp file is
				// deleted and a new value below replaces the entry.
				if (value.getContentsId().equals(sysObject.getContentsId())) {
					File file = value.getFile();
					// A cached file that has since been deleted from disk leads to a new download
					// that replaces the entry.
					if (file.exists()) {
						LOG.debug("File found : {}", file);
						result = file;
					}
				} else {
					value.clean();
				}
			}
			if (result == null) {
				D2ContentCacheValue value = new D2ContentCacheValue(sysObject);
				if (isCacheEnabled()) {
					// Put replaces any earlier element under the same key.
					s_cache.put(new Element(key, value));
				}
				result = value.getFile();
			}
		}
		return result;
	}
}
