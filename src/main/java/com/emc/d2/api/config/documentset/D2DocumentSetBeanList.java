/*
 * Keeps the beans of one tree level ordered by an integer key, plus a list of beans displaced by a
 * clash of keys, and offers lookups over that level or the whole subtree beneath it. Every read
 * walks the keyed beans first and the displaced ones after, and size counts both. Lookups by name
 * take the first match in that order, and search also recurses into each bean's children.
 */
package com.emc.d2.api.config.documentset;

import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public class D2DocumentSetBeanList implements Iterable<D2DocumentSetBean> {
    private static final Logger LOG = C6Logger.getAPILogger(D2DocumentSetBeanList.class.getName());

    private final Map<Integer, D2DocumentSetBean> m_beanMap = new TreeMap<Integer, D2DocumentSetBean>();
    private final List<D2DocumentSetBean> m_errorList = new ArrayList<D2DocumentSetBean>();

    public void add(final D2DocumentSetBean bean) {
	// The key is the last key plus one, or 1 when empty. With keys 5 and 9 stored, this puts the
	// bean at 10, so no stored bean is replaced.
	final int pos = m_beanMap.isEmpty() ? 1
		: ((TreeMap<Integer, D2DocumentSetBean>) m_beanMap).lastKey().intValue() + 1;
	m_beanMap.put(new Integer(pos), bean);
    }

    public void add(final int pos, final D2DocumentSetBean bean) {
	D2DocumentSetBean beanDup = null;
	// put returns the bean that held pos; it is kept in m_errorList so it still shows after all
	// keyed beans. With A at 2 and B added at 2, B takes key 2 and A moves to the error list.
	if ((beanDup = m_beanMap.put(new Integer(pos), bean)) != null) {
	    LOG.warn(
		    "both {} '{}' and '{}' have the same {} or {} attribute value. Fix this inconsistency manually. For now, instead of being hidden from UI, we add it to the last position",
		    ID2DocumentSet.D2_DOCUMENTSET, beanDup.getName(), bean.getName(),
		    ID2DocumentSet.PARENT_ORDER_NO, ID2DocumentSet.ORDER_NO);
	    m_errorList.add(beanDup);
	}
    }

    public void remove(final D2DocumentSetBean bean) {
	// Only keyed beans are scanned, and only the first whose toString text matches is removed; a
	// bean in the error list stays.
	final Iterator iterator = m_beanMap.entrySet().iterator();
	while (iterator.hasNext()) {
	    final Map.Entry e = (Map.Entry) iterator.next();
	    final D2DocumentSetBean b = (D2DocumentSetBean) e.getValue();
	    if (b.toString().equals(bean.toString())) {
		iterator.remove();
		break;
	    }
	}
    }

    /**
     * Works on a copy so numbering the error beans never changes m_beanMap. With keys 2 and 7 and two
     * error beans, those get 8 and 9.
     */
    private Iterator<Map.Entry<Integer, D2DocumentSetBean>> getIterator() {
	final TreeMap<Integer, D2DocumentSetBean> fullMap = new TreeMap<Integer, D2DocumentSetBean>(m_beanMap);
	if (m_errorList.size() > 0) {
	    int nextPos;
	    if (fullMap.size() > 0) {
		nextPos = fullMap.lastKey();
	    } else {
		// With no keyed beans nextPos starts at 0, so the error beans get keys 1, 2 and so on.
		nextPos = fullMap.size();
	    }
	    for (final D2DocumentSetBean beanDup : m_errorList) {
		fullMap.put(new Integer(++nextPos), beanDup);
	    }
	}

	return fullMap.entrySet().iterator();
    }

    public D2DocumentSetBean get(final String name) {
	D2DocumentSetBean result = null;

	final Iterator<Map.Entry<Integer, D2DocumentSetBean>> iterator = getIterator();
	while (iterator.hasNext()) {
	    final Map.Entry<Integer, D2DocumentSetBean> e = iterator.next();
	    final D2DocumentSetBean bean = e.getValue();

	    if (bean.getName().equals(name)) {
		result = bean;
		break;
	    }
	}

	return result;
    }

    /**
     * Walks one level per name: for A+sep+B it finds A here, then B among A's children. True only
     * if every name is found; a path that splits into no names yields false.
     */
    public boolean hasPath(final String path) {
	boolean result = false;

	D2DocumentSetBeanList root = this;
	final List<String> list = StringUtil.split(path, ID2DocumentSet.SEPARATOR_PATH);
	for (final String name : list) {
	    final D2DocumentSetBean b = root.get(name);
	    if (b == null) {
		result = false;
		break;
	    }

	    result = true;
	    root = b.getChildren();
	}

	return result;
    }

    public Iterator<D2DocumentSetBean> iterator() {
	final List<D2DocumentSetBean> fullList = new ArrayList<D2DocumentSetBean>(m_beanMap.values());
	fullList.addAll(m_errorList);
	return fullList.iterator();
    }

    public int size() {
	return m_beanMap.size() + m_errorList.size();
    }

    /**
     * Joins the names of this level only, in key order with error beans last, using '/' rather
     * than the path separator.
     */
    public String getPathName() {
	final StringBuffer result = new StringBuffer();

	final Iterator<Map.Entry<Integer, D2DocumentSetBean>> iterator = getIterator();
	while (iterator.hasNext()) {
	    final Map.Entry<Integer, D2DocumentSetBean> e = iterator.next();
	    final D2DocumentSetBean bean = e.getValue();

	    if (result.length() != 0) {
		result.append('/');
	    }
	    result.append(bean.getName());
	}

	return result.toString();
    }

    /**
     * Shows only the keyed map; error beans are left out.
     */
    public String toString() {
	return m_beanMap.toString();
    }

    public D2DocumentSetBean search(final String name) {
	return search(this, name);
    }

    /**
     * Depth-first, pre-order: each bean is checked, then its whole subtree, before the next
     * sibling, so a match deep under an earlier bean beats a direct match at a later key.
     */
    private D2DocumentSetBean search(final D2DocumentSetBeanList beanList, final String name) {
	D2DocumentSetBean result = null;

	final Iterator<Map.Entry<Integer, D2DocumentSetBean>> iterator = beanList.getIterator();
	while (iterator.hasNext()) {
	    final Map.Entry<Integer, D2DocumentSetBean> e = iterator.next();
	    final D2DocumentSetBean bean = e.getValue();

	    if (bean.getName().equals(name)) {
		result = bean;
		break;
	    }

	    result = search(bean.getChildren(), name);
	    if (result != null) {
		break;
	    }
	}

	return result;
    }
}
