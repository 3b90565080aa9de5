/*
 * Draws a rounded rectangle as SVG for a PDF page, with its wrapped text lines inside. Only the
 * corner goes through the shared zoom and shift; width, height and the corner radius are written
 * unscaled.
 */
package com.emc.d2.api.workflows.xslfo.svg;

import java.awt.Rectangle;

public final class SvgRoundRect extends SvgElement {

	private static final int ROUND_X = 10;
	
	
	/**
	 * Held by reference, so later changes the caller makes to the Rectangle show up in the output.
	 */
	private Rectangle m_position;

	public SvgRoundRect(Rectangle position) {
		m_position = position;
	}

	public Rectangle getPosition() {
		return m_position;
	}

	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("<rect ");
		result.append("x=\""+svgRoundToStr(getXSLFOPosX(m_position.getX()))+"\" ");
		result.append("y=\""+svgRoundToStr(getXSLFOPosY(m_position.getY()))+"\" ");
		result.append("width=\""+svgRoundToStr(m_position.getWidth())+"\" ");
		result.append("height=\""+svgRoundToStr(m_position.getHeight())+"\" ");
		result.append("rx=\""+ROUND_X+"\" ");
		result.append(super.toString());
		result.append(" />");
		// Write the text
		for(int i=0; i < m_pdfTextList.size(); i++){
			result.append("<text ");
			result.append("x=\""+svgRoundToStr(getXSLFOPosX(m_position.getX()) + 6)+"\" ");
			result.append("y=\""+svgRoundToStr(getXSLFOPosY(m_position.getY())+20+(i*10))+"\" ");
			result.append("style=\"font-size:8;\">"+m_pdfTextList.get(i)+"</text>");
		}
		return result.toString();
	}
}
