/*
 * Renders a round node as an SVG ellipse with the inherited style and tooltip, then lays its label
 * over the node's bounding square.
 */
package com.emc.d2.api.workflows.svg;

import java.awt.Point;
import java.awt.Rectangle;

public final class SvgOval extends SvgElement {

  private Rectangle position;
  private int ray;
 
  public SvgOval(Point center, int diameter) {
    // position holds the centre in x and y and the radius in width and height; a diameter of 60 at
    // (100,50) gives (100,50,30,30), and an odd diameter loses its half unit.
    ray = diameter / 2 ;
    position = new Rectangle(center.x, center.y, ray, ray);
  }
  
  public Rectangle getPosition() {
    return position;
  }
  
  //Draw oval
  @Override
 public String generateSVG(){
    StringBuffer result = new StringBuffer(512);
    
    result.append("<ellipse ");
    result.append("cx='").append(svgRoundToStr(position.x)).append("' ");
    result.append("cy='").append(svgRoundToStr(position.y)).append("' ");
    result.append("rx='").append(svgRoundToStr(position.width)).append("' ");
    result.append("ry='").append(svgRoundToStr(position.height)).append("' ");
    
    result.append(super.generateSVG());
    result.append(">");
    result.append(super.addTooltip());
    
    result.append("</ellipse>");
    
    // The text box is rebuilt from the centre, so the example above lays its text in the square at
    // (70,20), 60 by 60.
    result.append(super.addText(position.x - ray, position.y - ray, position.width * 2, position.height * 2));
    return result.toString();
  }
}
