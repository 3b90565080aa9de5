package com.emc.pdf.api.links;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

/**
 * A link annotation of a PDF page: where it sits (page and rectangle) and how it looks. The
 * subclasses tell where it goes.
 *
 * Border styles and highlight modes are the PDF letters: style S (solid), D (dashed), B (beveled),
 * I (inset), U (underline); highlight N (none), I (invert), O (outline), P (push). Quad positions
 * are the numbers of the QuadPoints array, separated by commas.
 */
public abstract class PdfLink
{
	private int m_page = 1;
	private Rectangle m_position = new Rectangle(0, 0, 0, 0);
	private Color m_borderColor;
	private int m_borderWidth;
	private String m_borderStyle = "S";
	private String m_highLight = "I";
	private float[] m_quadPositions;

	/**
	 * The action of the link, for an annotation written by writer.
	 */
	abstract PdfAction getAction(PdfWriter writer);

	/** @return the page (1 for the first) */
	public int getPage()
	{
		return m_page;
	}

	public void setPage(int page)
	{
		m_page = page;
	}

	/**
	 * @param position the rectangle of the link, its corners in any order
	 */
	public void setPosition(Rectangle position)
	{
		m_position = new Rectangle(position);
		m_position.normalize();
	}

	public float getPositionLeft()
	{
		return m_position.getLeft();
	}

	public float getPositionBottom()
	{
		return m_position.getBottom();
	}

	public float getPositionRight()
	{
		return m_position.getRight();
	}

	public float getPositionTop()
	{
		return m_position.getTop();
	}

	public Color getBorderColor()
	{
		return m_borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		m_borderColor = borderColor;
	}

	public int getBorderWidth()
	{
		return m_borderWidth;
	}

	public void setBorderWidth(int borderWidth)
	{
		m_borderWidth = borderWidth;
	}

	public String getBorderStyle()
	{
		return m_borderStyle;
	}

	public void setBorderStyle(String borderStyle)
	{
		m_borderStyle = borderStyle;
	}

	public String getHighLight()
	{
		return m_highLight;
	}

	public void setHighLight(String highLight)
	{
		m_highLight = highLight;
	}

	/**
	 * @param quadPositions numbers separated by commas or spaces, e.g. "10,20,110,20,10,5,110,5"
	 */
	public void setQuadPositions(String quadPositions)
	{
		String[] parts = quadPositions.trim().split("[,\\s]+");
		m_quadPositions = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			m_quadPositions[i] = Float.parseFloat(parts[i]);
	}

	/**
	 * @return the quad positions separated by commas, "" when there are none
	 */
	public String getQuadPositionsAsString()
	{
		StringBuilder result = new StringBuilder();
		if (m_quadPositions != null)
		{
			for (int i = 0; i < m_quadPositions.length; i++)
			{
				if (i != 0)
					result.append(',');
				result.append(m_quadPositions[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Builds the annotation written on the page.
	 */
	PdfAnnotation toAnnotation(PdfWriter writer)
	{
		PdfAnnotation result = new PdfAnnotation(writer, getPositionLeft(), getPositionBottom(), getPositionRight(), getPositionTop(), getAction(writer));
		result.setBorderStyle(new PdfBorderDictionary(m_borderWidth, getBorderStyleValue()));
		if (m_borderColor != null)
			result.setColor(m_borderColor);
		if (m_highLight != null && m_highLight.length() != 0)
			result.setHighlighting(new PdfName(m_highLight));
		if (m_quadPositions != null)
			result.put(PdfName.QUADPOINTS, new PdfArray(m_quadPositions));
		return result;
	}

	private int getBorderStyleValue()
	{
		String style = m_borderStyle == null ? "" : m_borderStyle;
		if (style.startsWith("D"))
			return PdfBorderDictionary.STYLE_DASHED;
		if (style.startsWith("B"))
			return PdfBorderDictionary.STYLE_BEVELED;
		if (style.startsWith("I"))
			return PdfBorderDictionary.STYLE_INSET;
		if (style.startsWith("U"))
			return PdfBorderDictionary.STYLE_UNDERLINE;
		return PdfBorderDictionary.STYLE_SOLID;
	}

	/**
	 * Reads the position and look of a link annotation found on page.
	 */
	void readAnnotation(PdfDictionary annotation, int page)
	{
		m_page = page;
		PdfArray rect = annotation.getAsArray(PdfName.RECT);
		if (rect != null && rect.size() == 4)
			setPosition(new Rectangle(number(rect, 0), number(rect, 1), number(rect, 2), number(rect, 3)));
		PdfArray color = annotation.getAsArray(PdfName.C);
		if (color != null && color.size() == 3)
			m_borderColor = new Color(colorPart(color, 0), colorPart(color, 1), colorPart(color, 2));
		PdfDictionary border = annotation.getAsDict(PdfName.BS);
		PdfArray borderArray = annotation.getAsArray(PdfName.BORDER);
		if (border != null)
		{
			PdfNumber width = border.getAsNumber(PdfName.W);
			m_borderWidth = width == null ? 1 : width.intValue();
			PdfName style = border.getAsName(PdfName.S);
			if (style != null)
				m_borderStyle = name(style);
		}
		else if (borderArray != null && borderArray.size() >= 3)
			m_borderWidth = (int) number(borderArray, 2);
		else
			m_borderWidth = 1;
		PdfName highLight = annotation.getAsName(PdfName.H);
		if (highLight != null)
			m_highLight = name(highLight);
		PdfArray quadPoints = annotation.getAsArray(PdfName.QUADPOINTS);
		if (quadPoints != null)
		{
			m_quadPositions = new float[quadPoints.size()];
			for (int i = 0; i < m_quadPositions.length; i++)
				m_quadPositions[i] = number(quadPoints, i);
		}
	}

	private static float colorPart(PdfArray array, int index)
	{
		return Math.min(1f, Math.max(0f, number(array, index)));
	}

	/**
	 * The text of a PDF name, without its slash.
	 */
	static String name(PdfName name)
	{
		return PdfName.decodeName(name.toString());
	}

	static float number(PdfArray array, int index)
	{
		PdfNumber number = array.getAsNumber(index);
		return number == null ? 0 : number.floatValue();
	}
}
