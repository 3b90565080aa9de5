/*
 * Draws a line between two diagram points as SVG for a PDF page, optionally with a small triangle
 * near its middle. toString first recomputes the page end points from the stored points plus fixed
 * offsets, using the shared zoom and shift. It then writes a line element with the base style. For
 * arrows it also writes a polygon moved to getCenter's point and rotated by calcAngle, so the
 * triangle's tip faces from start to end.
 */
package com.emc.d2.api.workflows.xslfo.svg;

import java.awt.Color;
import java.awt.geom.Point2D;

public final class SvgLine extends SvgElement {
	/**
	 * Added to both end points before zooming, so they are scaled too; they are static and not
	 * final, so changing them moves every line.
	 */
	protected static double XSLFO_LINE_SHITF_X = 31.0;
	protected static double XSLFO_LINE_SHITF_Y = 32.0;

	private boolean m_isArrow;
	private Point2D m_start;
	private Point2D m_PDFstart;
	private Point2D m_end;
	private Point2D m_PDFend;

	public SvgLine(Point2D start, Point2D end) {
		m_start = start;
		m_end = end;
		// A black fill makes the base style write fill:rgb(0,0,0); the visible line colour is the
		// stroke colour set by setColor.
		m_fillColor = Color.BLACK;
	}

	public boolean isArrow() {
		return m_isArrow;
	}

	public void setArrow(boolean isArrow) {
		m_isArrow = isArrow;
	}

	/**
	 * With zoom 1 and no shift, start (100,50) maps to (131,82). Because toString calls this each
	 * time, the output follows the current static parameters and the current points, while
	 * getStartPoint and getEndPoint still return the diagram points.
	 */
	public void calculatePDFPosition() {
		m_PDFstart = new Point2D.Double(getXSLFOPosX(m_start.getX()
				+ XSLFO_LINE_SHITF_X), getXSLFOPosY(m_start.getY()
				+ XSLFO_LINE_SHITF_Y));
		m_PDFend = new Point2D.Double(getXSLFOPosX(m_end.getX()
				+ XSLFO_LINE_SHITF_X), getXSLFOPosY(m_end.getY()
				+ XSLFO_LINE_SHITF_Y));
	}

	public Point2D getStartPoint() {
		return m_start;
	}

	public Point2D getEndPoint() {
		return m_end;
	}

	public Color getColor() {
		return m_strokeColor;
	}

	public void setColor(Color color) {
		this.m_strokeColor = color;
	}

	/**
	 * x and y are sorted separately, which keeps the bounding-box centre. A sloped line
	 * (0,0)-(10,10) gives (5,5), and a vertical line gives its midpoint. A horizontal line
	 * (0,20)-(100,20) gives (60,20), 60% of the way from its left end.
	 */
	private Point2D getCenter(double x1, double y1, double x2, double y2) {
		if (x1 > x2) {
			double x3 = x1;
			x1 = x2;
			x2 = x3;
		}

		if (y1 > y2) {
			double y3 = y1;
			y1 = y2;
			y2 = y3;
		}

		double halfx = Math.abs(x2 - x1) / 2;
		double halfy = Math.abs(y2 - y1) / 2;
		if (halfx == 0) {
			return new Point2D.Double(x1, y1 + halfy);
		} else if (halfy == 0) {
			return new Point2D.Double(x1 + 1.2 * halfx, y1);
		} else {
			double coefDir = ((y2 - y1) / (x2 - x1));
			double absOr = y1 - x1 * (coefDir);
			return new Point2D.Double(halfx+x1, (coefDir * (halfx+x1)) + absOr);
		}
	}

	/**
	 * Degrees in SVG's downward y axis, from start toward end in the range -180 to 180: (0,0) to
	 * (0,10) gives 90.
	 */
	private double calcAngle(Point2D point1, Point2D point2) {
		return Math.toDegrees(Math.atan2(point2.getY() - point1.getY(),
				point2.getX() - point1.getX()));
	}

	@Override
	public String toString() {
		// Calculate the position in the pdf
		calculatePDFPosition();

		StringBuffer result = new StringBuffer(512);
		result.append("<line ");
		result.append("x1=\"" + svgRoundToStr(m_PDFstart.getX()) + "\" ");
		result.append("y1=\"" + svgRoundToStr(m_PDFstart.getY()) + "\" ");
		result.append("x2=\"" + svgRoundToStr(m_PDFend.getX()) + "\" ");
		result.append("y2=\"" + svgRoundToStr(m_PDFend.getY()) + "\" ");
		result.append(super.toString());
		result.append(" />");

		// The centre is computed from page coordinates, so the horizontal 1.2 factor applies in
		// page units.
		Point2D center = getCenter(m_PDFstart.getX(), m_PDFstart.getY(),
				m_PDFend.getX(), m_PDFend.getY());
		if (m_isArrow) {
			// Draw the triangle at the middle of the line, rotated along it
			result.append("<polygon points=\"-3,-3, -3,2 ,3,0\" ");
			result.append("style=\"fill:rgb(" + m_strokeColor.getRed() + ","
					+ m_strokeColor.getGreen() + "," + m_strokeColor.getBlue()
					+ ");stroke-width=1\" ");
			result.append("transform=\"translate("
					+ svgRoundToStr(center.getX()) + " "
					+ svgRoundToStr(center.getY()) + ") ");
			result.append("rotate(" + svgRoundToStr(calcAngle(m_PDFstart, m_PDFend)) + ")");
			result.append("\" />");

		}
		return result.toString();
	}
}
