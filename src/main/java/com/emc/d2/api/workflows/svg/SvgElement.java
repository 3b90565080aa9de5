package com.emc.d2.api.workflows.svg;

import java.awt.Color;
import java.math.BigDecimal;

/**
 * Base for SVG shapes: holds stroke, fill, text and tooltip settings and renders the shared style,
 * tooltip and label.
 */
public abstract class SvgElement {

  /**
   * Static, so one width is shared by every element.
   */
  protected static double strokeWidth = 1;
  protected int FONT_SIZE = 12;
  protected  Color strokeColor = Color.BLACK;
  protected Color fillColor = null;  
  protected String text;
  protected Color textColor = Color.BLACK;
  protected String tooltip;
  
  /**
   * Truncates toward zero at two decimals: 12.349 gives "12.34", -3.456 gives "-3.45", and 5 gives
   * "5.00".
   */
  public String svgRoundToStr(double value){
    BigDecimal roundValue = new BigDecimal(value);
    roundValue = roundValue.setScale(2, BigDecimal.ROUND_DOWN);
    return roundValue.toString();
  }

  //Style tag for svg element
  public String generateSVG()
  {
    // Returns only the style attribute for a subclass tag. Without a fill color no fill is
    // written, and the SVG default fill applies.
    StringBuffer result = new StringBuffer(512);

    result.append(String.format("style='stroke:rgb(%s,%s,%s)", strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue()));
    result.append(";stroke-width:").append(strokeWidth);
    if (fillColor != null) {
      result.append(String.format(";fill:rgb(%s,%s,%s)", fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue()));
    }
    result.append("'");

    return result.toString();
  }

  //Tooltip for svg element
  public String addTooltip() {
    // Returns an empty string when there is no tooltip, so callers can append it unconditionally.
    if (tooltip != null && tooltip.length() > 0) {
      StringBuffer sb = new StringBuffer(tooltip.length() + 16);
      sb.append("<title>").append(escapeXml(tooltip)).append("</title>");
      return sb.toString();
    } else {
      return "";
    }
  }
  
  /**
   * Generate SVG for tasks text (multiline)
   * @param x: X position of the task's left side
   * @param y: Y position of the task's top side
   * @param width: Size width of task
   * @param height: Size height of task
   * @return SVG tags for a big text on multiline
   */
  public String addText(int x, int y, int width, int height ) {
    if (text != null && text.length() > 0){
      StringBuffer result = new StringBuffer(512);
      
      y += FONT_SIZE / 2;

      // Each space-separated word gets its own line, and consecutive spaces give empty lines. For
      // height 60, two lines and font 12, the first baseline is y+24 and the second y+36.
      String[] lines = text.split(" ");

      x += width / 2;
      y += (int)(height / 2 - (lines.length / 2.0f) * FONT_SIZE);
      for (String line : lines) {
        result.append(String.format("<text font-family='Arial' font-size='%s' text-anchor='middle' fill='#%02x%02x%02x' x='%s' y='%s' >%s</text>", 
                FONT_SIZE, textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 
                x, y, escapeXml(line)));
        y += FONT_SIZE;
      }
      return result.toString(); 
    }else {
      return "";
    }  
  }

  //Escape XML special characters in text content
  private static String escapeXml(String value) {
    // The & must be replaced first, or the & in entities made by later replacements would be
    // escaped again.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;").replace("\"", "&quot;");
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color color) {
    fillColor = color;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  public Color getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(Color strokeColor) {
    this.strokeColor = strokeColor;
  }

  public String getText() {
    return text;
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }
}
