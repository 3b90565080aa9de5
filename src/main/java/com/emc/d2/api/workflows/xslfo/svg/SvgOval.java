/*
 * Draws a circle as an SVG ellipse for a PDF page and writes its wrapped text lines near the
 * centre. Only the centre goes through the shared zoom and shift; the radii are written unscaled.
 */
package com.emc.d2.api.workflows.xslfo.svg;

import java.awt.Point;
import java.awt.Rectangle;

public final class SvgOval extends SvgElement {
	protected static int XSLFO_OVAL_SHITF = 6;
	
	private Rectangle m_position;
	
	public SvgOval(Point center, int diameter) {
		// x/y hold the ellipse center, width/height its radii
		int ray = diameter/2;
		// The centre is the given point moved by the radius plus 6 on each axis: point (100,50)
		// with diameter 30 gives centre (121,71) and radii 15.
		m_position = new Rectangle(center.x+ray+XSLFO_OVAL_SHITF, center.y+ray+XSLFO_OVAL_SHITF, ray, ray);
	}
	
	public Rectangle getPosition() {
		return m_position;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("<ellipse ");
		result.append("cx=\""+svgRoundToStr(getXSLFOPosX(m_position.getX()))+"\" ");
		result.append("cy=\""+svgRoundToStr(getXSLFOPosY(m_position.getY()))+"\" ");
		result.append("rx=\""+svgRoundToStr(m_position.getWidth())+"\" ");
		result.append("ry=\""+svgRoundToStr(m_position.getHeight())+"\" ");
		result.append(super.toString());
		result.append(" />");
		// Write the text
		for(int i=0; i < m_pdfTextList.size(); i++){
			result.append("<text ");
			result.append("x=\""+svgRoundToStr(getXSLFOPosX(m_position.getX())-15)+"\" ");
			result.append("y=\""+svgRoundToStr(getXSLFOPosY(m_position.getY())+3+(i*10))+"\" ");
			result.append("style=\"font-size:8;\">"+m_pdfTextList.get(i)+"</text>");
		}
		return result.toString();
	}
}
