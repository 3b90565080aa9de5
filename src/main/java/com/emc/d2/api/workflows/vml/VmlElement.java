/*
 * VML shape markup is assembled from this appearance state: fill colour, text, shadow flag and
 * tooltip. Subclasses that call super.toString(), the oval and the rounded rectangle, write their
 * own start tag and attributes, append the shadow and textbox children produced here, then close
 * the tag. The static getHtmlColor is what subclasses use to turn colours into attribute values.
 */
package com.emc.d2.api.workflows.vml;

import java.awt.Color;

public abstract class VmlElement {
	
	protected Color m_fillColor;
	protected String m_text;
	protected boolean m_isShadow;
	/**
	 * No getter; VmlRoundRect reads it directly when it writes its tooltip attribute.
	 */
	protected String m_toolTip;
	
	
	public Color getFillColor() {
		return m_fillColor;
	}

	
	public void setFillColor(Color fillColor) {
		m_fillColor = fillColor;
	}

	
	public String getText() {
		return m_text;
	}

	
	public void setText(String text) {
		m_text = text;
	}

	
	public boolean isShadow() {
		return m_isShadow;
	}

	
	public void setShadow(boolean isShadow) {
		m_isShadow = isShadow;
	}

	
	public void setToolTip(String toolTip) {
		this.m_toolTip = toolTip;
	}
	
	/**
	 * Each channel becomes hex and is left-padded to two digits, so Color(255, 8, 0) gives "ff",
	 * "08", "00", that is "#ff0800"; alpha is dropped, and a null colour throws
	 * NullPointerException, which is why callers test for null first.
	 */
	public static String getHtmlColor(Color color) {
		StringBuffer result = new StringBuffer();
		result.append('#');
		String red = Integer.toHexString(color.getRed());
		if (red.length() == 1) {
			result.append('0');
		}
		result.append(red);
		String green = Integer.toHexString(color.getGreen());
		if (green.length() == 1) {
			result.append('0');
		}
		result.append(green);
		String blue = Integer.toHexString(color.getBlue());
		if (blue.length() == 1) {
			result.append('0');
		}
		result.append(blue);
		return result.toString();
	}
	
	/**
	 * Returns only inner child elements, and an empty string when there is no shadow and the text
	 * is null or empty; the text is escaped so it cannot end the textbox element early.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		if (m_isShadow) {
			result.append("<v:shadow on=\"true\"/>");
		}
		if (m_text != null && m_text.length() != 0) {
			result.append("<v:textbox style=\"text-align:center\">");
			result.append(escapeMarkup(m_text));
			result.append("</v:textbox>");
		}
		return result.toString();
	}
	
	/**
	 * Replaces the five markup characters with entities, so "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;"; the extra 16 of capacity leaves room for a few expansions.
	 */
	private static String escapeMarkup(String text) {
		StringBuffer escaped = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
