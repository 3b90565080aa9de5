package com.emc.common.java.cache;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * Parses the XML content of repository objects. The content bytes are cached by object id and
 * version stamp, and every call returns a document of its own, which the caller may change.
 */
public final class XmlCache {

    private final Ehcache m_cache;

    public XmlCache(final Ehcache cache) {
        m_cache = cache;
    }

    /**
     * The parsed primary content of the object, or null when it has no content.
     */
    public XmlDocument getXmlDocument(final IDfSysObject sysObject) throws DfException, IOException, SAXException {
        return getXmlDocument(sysObject, null);
    }

    /**
     * The parsed content of the object in the format (null for the primary content); the
     * contents id is the one of the object's primary content, as selected with it.
     */
    public XmlDocument getXmlDocument(final IDfSession session, final String objectId, final IDfId contentsId, final String format)
        throws DfException, IOException, SAXException {
        return getXmlDocument((IDfSysObject) session.getObject(new DfId(objectId)), format);
    }

    private XmlDocument getXmlDocument(final IDfSysObject sysObject, final String format) throws DfException, IOException, SAXException {
        final String key = sysObject.getObjectId().getId() + '/' + sysObject.getVStamp() + '/' + format;
        byte[] content = null;
        final Element element = m_cache.get(key);
        if (element != null) {
            content = (byte[]) element.getObjectValue();
        } else {
            if (sysObject.getContentSize() <= 0) {
                return null;
            }
            final File file = new File(format == null ? sysObject.getFile(null) : sysObject.getFileEx(null, format, 0, false));
            try {
                content = FileUtils.readFileToByteArray(file);
            } finally {
                FileUtils.deleteQuietly(file);
            }
            m_cache.put(new Element(key, content));
        }
        return XmlUtil.loadFromStream(new ByteArrayInputStream(content));
    }
}
