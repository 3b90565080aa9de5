package com.emc.d2.api.config;

import java.util.Comparator;

import org.w3c.dom.Node;

/**
 * Orders the attributes of an exported configuration node by name, so that an export does not
 * depend on the attribute order stored in the repository. Attributes are DOM nodes or their names.
 */
public final class D2ConfigAttributeComparator implements Comparator
{
	@Override
	public int compare(Object attribute1, Object attribute2)
	{
		return getName(attribute1).compareTo(getName(attribute2));
	}

	private static String getName(Object attribute)
	{
		return attribute instanceof Node ? ((Node) attribute).getNodeName() : String.valueOf(attribute);
	}
}
