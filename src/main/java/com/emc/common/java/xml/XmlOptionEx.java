package com.emc.common.java.xml;

/**
 * An "option" element with value, label and selected attributes, and optionally the position of
 * the value among the selected ones and a deprecated mark.
 */
public class XmlOptionEx extends XmlOption {

    public XmlOptionEx(final String value, final String label, final boolean selected) {
        super(value);
        setAttribute("label", label);
        setAttribute("selected", selected);
    }

    public void setPosition(final int position) {
        setAttribute("position", position);
    }

    public void setDeprecated() {
        setAttribute("deprecated", true);
    }
}
