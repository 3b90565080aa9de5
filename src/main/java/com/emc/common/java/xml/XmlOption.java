package com.emc.common.java.xml;

/**
 * An "option" element with a value attribute: &lt;option value="x"/&gt;.
 */
public class XmlOption extends XmlNodeImpl {

    public XmlOption(final String value) {
        super("option");
        setAttribute("value", value);
    }
}
