/*
 * Places a VML circle from a centre and a diameter, with an optional fill colour and a 45-degree
 * gradient to a second colour, and appends the base class's shadow and text. The circle is stored
 * as its bounding rectangle, which moveX and moveY translate in place.
 */
package com.emc.d2.api.workflows.vml;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

public final class VmlOval extends VmlElement {
	
	private Rectangle m_position;
	private Color m_gradientColor;
	
	/**
	 * Turns the centre into a top-left corner: diameter 21 gives ray 10 by integer division, so
	 * centre (100,50) becomes Rectangle(90,40,21,21) and an odd diameter puts the true centre half
	 * a pixel right and down.
	 */
	public VmlOval(Point center, int diameter) {
		int ray = diameter/2;
		m_position = new Rectangle(center.x-ray, center.y-ray, diameter, diameter);
	}
	
	public Rectangle getPosition() {
		return m_position;
	}
	
	public void setGradientColor(Color gradientColor) {
		m_gradientColor = gradientColor;
	}
	
	/**
	 * The translation is cast to int before use, so a move of 0.9 is lost entirely.
	 */
	public void moveX(double translationX) {
		m_position.translate((int) translationX, 0);
	}
	
	public void moveY(double translationY) {
		m_position.translate(0, (int) translationY);
	}
	
	/**
	 * The gradient fill child comes before the base shadow and textbox children; it uses fillcolor
	 * and color2 as the two colours of the gradient.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("<v:oval o:insetmode=\"auto\" style=\"position:absolute;");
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
		result.append(">");
		if (m_gradientColor != null) {
			result.append("<v:fill type=\"gradient\" color2=\"");
			result.append(getHtmlColor(m_gradientColor));
			result.append("\" angle=\"45\"/>");
		}
		result.append(super.toString());
		result.append("</v:oval>");
		return result.toString();
	}
}
