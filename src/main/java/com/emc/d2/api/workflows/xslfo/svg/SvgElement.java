/*
 * SVG shapes for a PDF page are built on this base. It maps diagram coordinates to page
 * coordinates through one zoom factor and two shifts, prints numbers with two decimals, splits
 * text into short escaped lines and writes the shared style attribute. The zoom, shifts and stroke
 * width are static, so setXSLFOParameters on any instance changes the mapping for every element
 * and must be called before shapes are rendered. Subclasses write their own element, append
 * super.toString() for the style, then lay out m_pdfTextList line by line.
 */
package com.emc.d2.api.workflows.xslfo.svg;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;

public abstract class SvgElement {

	/**
	 * Maximum number of characters in one wrapped text line.
	 */
	protected static final int PDF_MAX_TEXT_LENGTH = 12;

	/**
	 * Static and shared by every element; see setXSLFOParameters.
	 */
	protected static double m_XSLFOzoomFactor = 1.0;
	protected static double m_XSLFOShitfX = 0.0;
	protected static double m_XSLFOShitfY = 0.0;

	protected static double m_strokeWidth = 0.6;
	protected Color m_strokeColor = Color.BLACK;
	protected Color m_fillColor = null;
	protected String m_text;
	protected ArrayList<String> m_pdfTextList = new ArrayList<String>();
	protected int m_PDFPosX;
	protected int m_PDFPosY;

	/**
	 * Truncates toward zero instead of rounding: 12.347 gives "12.34", -1.239 gives "-1.23" and
	 * 40.0 gives "40.00". new BigDecimal(double) keeps the exact binary value, so 0.29 (stored
	 * just below 0.29) gives "0.28".
	 */
	public String svgRoundToStr(double value) {
		BigDecimal roundValue = new BigDecimal(value);
		roundValue = roundValue.setScale(2, BigDecimal.ROUND_DOWN);
		return roundValue.toString();
	}

	public void setXSLFOParameters(double zoomFactor, double shiftX,
			double shiftY) {
		m_XSLFOzoomFactor = zoomFactor;
		m_XSLFOShitfX = shiftX;
		m_XSLFOShitfY = shiftY;
	}

	/**
	 * Scales, then subtracts the shift: with zoom 0.5 and shiftX 20, posX 100 maps to 30.
	 */
	public double getXSLFOPosX(double posX) {
		return (posX * m_XSLFOzoomFactor) - m_XSLFOShitfX;
	}

	public double getXSLFOPosY(double posY) {
		return (posY * m_XSLFOzoomFactor) - m_XSLFOShitfY;
	}

	public Color getFillColor() {
		return m_fillColor;
	}

	public void setFillColor(Color fillColor) {
		m_fillColor = fillColor;
	}

	// Break the text in multi line
	public void setText(String text) {
		// The list is cleared first, so each call replaces the previous lines. A remainder shorter
		// than 12 is taken whole. Otherwise the text breaks at the last space within the first 12
		// characters, or is cut hard at 12 with a "-" appended. "Approve purchase order" gives
		// "Approve", "purchase", "order"; "Internationalization" gives "Internationa-",
		// "lization". A null text throws NullPointerException, and m_text keeps the raw, unescaped
		// value.
		m_pdfTextList.clear();
		String tmpText = text;
		while (tmpText.length() > 0) {
			if (tmpText.length() < PDF_MAX_TEXT_LENGTH) {
				m_pdfTextList.add(escapeMarkup(tmpText.trim()));
				tmpText = "";
			} else {
				int posEspace = tmpText.substring(0, PDF_MAX_TEXT_LENGTH)
						.lastIndexOf(" ");
				if ((posEspace == -1) || (posEspace > PDF_MAX_TEXT_LENGTH)) {
					m_pdfTextList.add(escapeMarkup(tmpText.substring(0, PDF_MAX_TEXT_LENGTH).trim() + "-"));
					tmpText = tmpText.substring(PDF_MAX_TEXT_LENGTH).trim();
				} else {
					m_pdfTextList.add(escapeMarkup(tmpText.substring(0, posEspace).trim()));
					tmpText = tmpText.substring(posEspace).trim();
				}
			}
		}
		m_text = text;
	}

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

	/**
	 * Writes 'style="stroke:rgb(r,g,b);stroke-width:0.6;fill:rgb(r,g,b)" ' with a closing quote
	 * and a trailing space, so subclasses can append it straight after their other attributes;
	 * fill is left out when the fill colour is null.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer(512);
		result.append("style=\"stroke:rgb(" + m_strokeColor.getRed() + ","
				+ m_strokeColor.getGreen() + "," + m_strokeColor.getBlue()
				+ ")");
		result.append(";stroke-width:" + m_strokeWidth);
		if (m_fillColor != null) {
			result.append(";fill:rgb(" + m_fillColor.getRed() + ","
					+ m_fillColor.getGreen() + "," + m_fillColor.getBlue()
					+ ")");
		}
		result.append("\" ");
		return result.toString();
	}
}
