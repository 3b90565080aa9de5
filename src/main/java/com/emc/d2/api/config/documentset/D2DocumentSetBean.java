/*
 * Holds one document set as a node of an in-memory tree: its name, its parents by name with their
 * order numbers, its filters (application names, type names, predicate, group names, client
 * interface) and its ordered children. The tree loader fills each bean from a query row, points it
 * at the shared top-level list and files it under each parent. getPaths then climbs by name
 * through that list, and getType classifies the bean from its filters.
 */
package com.emc.d2.api.config.documentset;

import java.util.ArrayList;
import java.util.List;

public class D2DocumentSetBean {
    /**
     * Top-level list shared by the whole tree; getPaths searches it to turn parent names into
     * beans, so it must be set before paths are asked for.
     */
    private D2DocumentSetBeanList m_rootSetBeanList;
    private List<String> m_parentNames;
    /**
     * Order numbers kept as strings, index-aligned with m_parentNames; the loader uses the i-th
     * entry as this bean's key under the i-th parent.
     */
    private List<String> m_parentOrderNo;
    private int m_orderNo;
    private final String m_documentSetName;
    private List<String> m_applicationNames;
    private List<String> m_typeNames;
    private String m_predicate;
    private List<String> m_groupNames;
    private INTERFACE m_interface;

    public enum TYPE {
	EMPTY("empty"), DQL("dql"), GROUP("group"), INTERFACE("interface"), BOTH("both");

	private String m_type;

	private TYPE(String type) {
	    m_type = type;
	}

	public String toString() {
	    return m_type;
	}
    };

    public enum INTERFACE {
	ALL(""), X3("X3"), ID2("iD2"), D2_CLIENT("D2-Client");

	private String m_interface;

	private INTERFACE(String interfaceName) {
	    m_interface = interfaceName;
	}

	/**
	 * Matches the stored display string first, then falls back to the constant name: "iD2" gives
	 * ID2, "" gives ALL, "D2_CLIENT" gives D2_CLIENT through valueOf, which throws
	 * IllegalArgumentException for any other text.
	 */
	public static INTERFACE getByName(String name) {
	    INTERFACE[] interfaces = INTERFACE.values();
	    for (INTERFACE i : interfaces) {
		if (i.m_interface.equals(name)) {
		    return i;
		}
	    }

	    return INTERFACE.valueOf(name);
	}

	public String toString() {
	    return m_interface;
	}
    };

    /**
     * Children keyed by order number; a bean with several parents is the same instance in each
     * parent's list.
     */
    private final D2DocumentSetBeanList m_children = new D2DocumentSetBeanList();
    private int m_checkedCount;
    private boolean isLocked = false;

    public D2DocumentSetBean(final String documentSetName) {
	m_documentSetName = documentSetName;
    }

    public String getName() {
	return m_documentSetName;
    }

    public void setOrderNo(final int orderNo) {
	m_orderNo = orderNo;
    }

    public int getOrderNo() {
	return m_orderNo;
    }

    public void setRootList(final D2DocumentSetBeanList rootSetBeanList) {
	m_rootSetBeanList = rootSetBeanList;
    }

    public void setParents(final List<String> parentNames, final List<String> parentOrderNo) {
	m_parentNames = parentNames;
	m_parentOrderNo = parentOrderNo;
    }

    public List<String> getParentNames() {
	return m_parentNames;
    }

    public boolean hasParents() {
	return m_parentNames != null && m_parentNames.size() != 0;
    }

    public List<String> getPaths() {
	return getPaths(this);
    }

    /**
     * A root yields just its name; otherwise each path of each parent gets the separator and this
     * name appended. With parent A (a root) and parent B under root R, bean C yields A+sep+C and
     * R+sep+B+sep+C, one entry per route.
     */
    private List<String> getPaths(final D2DocumentSetBean documentSetBean) {
	final List<String> result = new ArrayList<String>();

	final List<String> parentNames = documentSetBean.getParentNames();
	if (parentNames.size() == 0) {
	    result.add(documentSetBean.getName());
	} else {
	    for (final String parentName : parentNames) {
		// The search runs depth-first from the top, so the first bean found with that name is
		// used.
		final D2DocumentSetBean parent = m_rootSetBeanList.search(parentName);
		final List<String> parentPaths = parent.getPaths();
		for (final String parentPath : parentPaths) {
		    final String path = parentPath + ID2DocumentSet.SEPARATOR_PATH + documentSetBean.getName();
		    result.add(path);
		}
	    }
	}

	return result;
    }

    public boolean isRoot() {
	return (m_parentNames == null || m_parentNames.size() == 0);
    }

    public List<String> getApplicationNames() {
	return m_applicationNames;
    }

    public void setApplicationNames(final List<String> applicationNames) {
	m_applicationNames = applicationNames;
    }

    public List<String> getTypeNames() {
	return m_typeNames;
    }

    public void setTypeNames(final List<String> typeNames) {
	m_typeNames = typeNames;
    }

    public String getPredicate() {
	return m_predicate;
    }

    public void setPredicate(final String predicate) {
	m_predicate = predicate;
    }

    public List<String> getGroupNames() {
	return m_groupNames;
    }

    public void setGroupNames(final List<String> groupNames) {
	m_groupNames = groupNames;
    }

    public String getUserAgent() {
	return m_interface.toString();
    }

    public void setUserAgent(final String userAgent) {
	m_interface = INTERFACE.getByName(userAgent);
    }

    public TYPE getType() {
	final boolean isDql = (m_typeNames.size() != 0 || m_predicate.length() != 0);
	final boolean isGroup = (m_groupNames.size() != 0);
	final boolean isInterface = !m_interface.equals(INTERFACE.ALL);

	TYPE result;
	// Priority: no filter gives EMPTY, type or predicate plus groups gives BOTH, then DQL, then
	// GROUP, and INTERFACE only when the interface is the sole filter. Groups plus interface X3
	// with no type or predicate gives GROUP.
	if (!isDql && !isGroup && !isInterface) {
	    result = TYPE.EMPTY;
	} else if (isDql && isGroup) {
	    result = TYPE.BOTH;
	} else if (isDql) {
	    result = TYPE.DQL;
	} else if (isGroup) {
	    result = TYPE.GROUP;
	} else {
	    result = TYPE.INTERFACE;
	}

	return result;
    }

    public boolean hasChildren() {
	return (m_children.size() != 0) ? true : false;
    }

    /**
     * A second bean at the same pos displaces the earlier one into the list's error entries
     * instead of dropping it.
     */
    public void addChild(final int pos, final D2DocumentSetBean bean) {
	m_children.add(pos, bean);
    }

    public D2DocumentSetBeanList getChildren() {
	return m_children;
    }

    public void incrementChecked() {
	m_checkedCount++;
    }

    public int getCheckedCount() {
	return m_checkedCount;
    }

    public void setLocked(boolean lock) {
	isLocked = lock;
    }

    public boolean isLocked() {
	return isLocked;
    }

    /**
     * D2DocumentSetBeanList.remove matches beans by this text, so every field rendered here
     * narrows which beans count as equal there.
     */
    public String toString() {
	final StringBuffer result = new StringBuffer();

	result.append(m_documentSetName);
	if (m_applicationNames != null && m_applicationNames.size() != 0) {
	    result.append(", applicationNames=");
	    result.append(m_applicationNames);
	}

	if (m_typeNames != null && m_typeNames.size() != 0) {
	    result.append(", typeNames=");
	    result.append(m_typeNames);
	}

	if (m_predicate != null && m_predicate.length() != 0) {
	    result.append(", predicate=");
	    result.append(m_predicate);
	}

	if (m_groupNames != null && m_groupNames.size() != 0) {
	    result.append(", groupNames=");
	    result.append(m_groupNames);
	}

	if (m_interface != null) {
	    result.append(", userAgent=");
	    result.append(m_interface);
	}

	if (m_children != null && m_children.size() != 0) {
	    result.append(", children");
	    result.append(m_children);
	}

	return result.toString();
    }
}
