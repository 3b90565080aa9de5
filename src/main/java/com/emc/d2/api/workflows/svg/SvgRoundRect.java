/*
 * Renders an activity as an SVG rectangle with corners rounded by 10 units, carrying the inherited
 * style and tooltip, and then places its label inside the same rectangle.
 */
package com.emc.d2.api.workflows.svg;

import java.awt.Rectangle;

public final class SvgRoundRect extends SvgElement {

  /**
   * Only rx is written, so SVG applies the same radius vertically.
   */
  private static final int ROUND_X = 10;
  private Rectangle position;
  
  public SvgRoundRect(Rectangle position) {
    this.position = position;
  }
  
  public Rectangle getPosition() {
    return position;
  }

  //Draw rectangle with round corner
  @Override
  public String generateSVG(){
     StringBuffer result = new StringBuffer(512);
       
     result.append("<rect ");
     result.append("x='").append(svgRoundToStr(position.x)).append("' ");
     result.append("y='").append(svgRoundToStr(position.y)).append("' ");
     result.append("width='").append(svgRoundToStr(position.width)).append("' ");
     result.append("height='").append(svgRoundToStr(position.height)).append("' ");
     result.append("rx='").append(ROUND_X).append("' ");
     
     result.append(super.generateSVG());
     result.append(">");
     result.append(super.addTooltip());
   
     result.append("</rect>");
     // Centres the label on the rectangle with one word per text line; for (170,70,60,60) and
     // "Review doc" the words sit at x 200 and y 94 and 106.
     result.append(super.addText(position.x, position.y, position.width, position.height));
     
     return result.toString();
   }
}
