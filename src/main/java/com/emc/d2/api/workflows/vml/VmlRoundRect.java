/*
 * Draws a VML rounded rectangle at a given rectangle, with optional fill, 45-degree gradient and
 * tooltip, and appends the base class's shadow and text. When a tooltip is set, the element also
 * gets mouse handlers that call page script functions. moveX and moveY translate the rectangle in
 * place.
 */
package com.emc.d2.api.workflows.vml;

import com.emc.common.java.utils.StringUtil;

import java.awt.Color;
import java.awt.Rectangle;

public final class VmlRoundRect extends VmlElement {

	/**
	 * Final fixes only the reference: the Rectangle is the caller's own object, moveX and moveY
	 * change it, and getPosition hands it out for further changes.
	 */
	private final Rectangle m_position;
	private Color m_gradientColor;
	
	public VmlRoundRect(Rectangle position) {
		m_position = position;
	}
	
	public void setGradientColor(Color gradientColor) {
		m_gradientColor = gradientColor;
	}
	
	public Rectangle getPosition() {
		return m_position;
	}
	
	/**
	 * The translation is truncated to int, so fractional moves are dropped, e.g. 2.7 moves by 2.
	 */
	public void moveX(double translationX) {
		m_position.translate((int) translationX, 0);
	}
	
	public void moveY(double translationY) {
		m_position.translate(0, (int) translationY);
	}

	/**
	 * Position and size are cast to int, so Rectangle(10,20,120,40) gives
	 * left:10px;top:20px;width:120px;height:40px; fillcolor is written only when a fill is set.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("<v:roundrect o:insetmode=\"auto\" style=\"position:absolute;");
		result.append("left:");
		result.append((int) m_position.getX());
		result.append("px;");
		result.append("top:");
		result.append((int) m_position.getY());
		result.append("px;");
		result.append("width:");
		result.append((int) m_position.getWidth());
		result.append("px;");
		result.append("height:");
		result.append((int) m_position.getHeight());
		result.append("px;");
		result.append("\"");
		if (m_fillColor != null) {
			result.append(" fillcolor=\"");
			result.append(getHtmlColor(m_fillColor));
			result.append("\"");
		}
		// Double quotes become &#34; so the tooltip cannot close its attribute. The mouse handlers
		// are written only when a tooltip is set.
		if (m_toolTip != null) {
			result.append(" tooltip=\"");
			result.append(StringUtil.replaceAll(m_toolTip, "\"", "&#34;"));
			result.append("\" onmouseover=\"showToolTip(this)\" onmousemove=\"moveToolTip()\" onmouseout=\"hideToolTip()\"");
		}
		// The corner ratio is the last attribute and also closes the start tag, so the fill and
		// base children must be appended after it.
		result.append(" arcsize=\"10%\">");
		if (m_gradientColor != null) {
			result.append("<v:fill type=\"gradient\" color2=\"");
			result.append(getHtmlColor(m_gradientColor));
			result.append("\" angle=\"45\"/>");
		}
		result.append(super.toString());
		result.append("</v:roundrect>");
		return result.toString();
	}
}
