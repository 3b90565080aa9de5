/*
 * Draws a straight VML line between two points, with an optional arrow head at the end point and a
 * stroke colour that defaults to black. moveX and moveY shift both end points in place. toString
 * writes a complete element on its own and does not append the base class's shadow or text output.
 */
package com.emc.d2.api.workflows.vml;

import java.awt.Color;
import java.awt.geom.Point2D;

public final class VmlLine extends VmlElement {
	
	/**
	 * The start and end points are the objects handed to the constructor, not copies, so moveX and
	 * moveY change points the caller also holds.
	 */
	private Point2D m_start;
	private Point2D m_end;
	private boolean m_isArrow;
	private Color m_color = Color.BLACK;
	
	public VmlLine(Point2D start, Point2D end) {
		m_start = start;
		m_end = end;
	}

	public Point2D getStartPoint() {
		return m_start;
	}

	public Point2D getEndPoint() {
		return m_end;
	}

	public void moveX(double translationX) {
		m_start.setLocation(m_start.getX()+translationX, m_start.getY());
		m_end.setLocation(m_end.getX()+translationX, m_end.getY());
	}

	public void moveY(double translationY) {
		m_start.setLocation(m_start.getX(), m_start.getY()+translationY);
		m_end.setLocation(m_end.getX(), m_end.getY()+translationY);
	}

	public boolean isArrow() {
		return m_isArrow;
	}

	public void setArrow(boolean isArrow) {
		m_isArrow = isArrow;
	}

	public Color getColor() {
		return m_color;
	}

	public void setColor(Color color) {
		this.m_color = color;
	}

	/**
	 * Coordinates are cast to int, so 12.9 is written as 12px; a null colour leaves out
	 * strokecolor, and the arrow option adds a stroke child whose endarrow sits at the "to" point.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("<v:line");
		result.append(" style=\"position:absolute;\"");
		result.append(" from=\"");
		result.append((int) m_start.getX());
		result.append("px,");
		result.append((int) m_start.getY());
		result.append("px\"");
		result.append(" to=\"");
		result.append((int) m_end.getX());
		result.append("px,");
		result.append((int) m_end.getY());
		result.append("px\"");
		if (m_color != null) {
			result.append(" strokecolor=\"");
			result.append(getHtmlColor(m_color));
			result.append("\"");
		}
		result.append(">");
		if (m_isArrow) {
			result.append("<v:stroke on=\"true\" endarrow=\"classic\"/>");
		}
		result.append("</v:line>");
		return result.toString();
	}
}
