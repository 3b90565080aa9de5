/*
 * Renders one link as an SVG line that carries the style and tooltip inherited from SvgElement.
 * When the arrow flag is set, an open arrowhead follows at the end point. The arrowhead is a
 * three-point polyline whose two wings are computed from the line's direction, so it points the
 * way the line runs from start to end.
 */
package com.emc.d2.api.workflows.svg;

import java.awt.Color;
import java.awt.geom.Point2D;

public final class SvgLine extends SvgElement {

  private boolean isArrow;
  private Point2D startPoint;
  private Point2D endPoint;  

  public SvgLine(Point2D start, Point2D end) {
    startPoint = start;
    endPoint = end;
    // Gives lines a black fill, which the inherited style string writes out as a fill value.
    fillColor = Color.BLACK;
  }
  
  public boolean isArrow() {
    return isArrow;
  }

  public void setArrow(boolean isArrow) {
    this.isArrow = isArrow;
  }
  
  public Point2D getStartPoint() {
    return startPoint;
  }

  public Point2D getEndPoint() {
    return endPoint;
  }

  private double calcAngle(Point2D point1, Point2D point2) {
    return Math.atan2(point2.getY() - point1.getY(), point2.getX() - point1.getX());

  }
  
  //Draw lines
  @Override
  public String generateSVG(){
    StringBuffer result = new StringBuffer(512);
    
    result.append("<line ");
    // Coordinates are truncated, not rounded, to two decimals, so 12.349 becomes 12.34 and 92
    // becomes 92.00.
    result.append("x1='").append(svgRoundToStr(startPoint.getX())).append("' ");
    result.append("y1='").append(svgRoundToStr(startPoint.getY())).append("' ");
    result.append("x2='").append(svgRoundToStr(endPoint.getX())).append("' ");
    result.append("y2='").append(svgRoundToStr(endPoint.getY())).append("' ");
    
    result.append(super.generateSVG());
    result.append(">");
    result.append(super.addTooltip());
    result.append("</line>");
    
    //Arrow lines
    if (isArrow){
      // The wings lie 10 units back from the end at plus and minus 135 degrees from the line
      // direction, and the int casts truncate; a line heading right (angle 0) and ending at
      // (100,100) gets wings at (92,107) and (92,92).
      double lineAngle= calcAngle(startPoint, endPoint);
      double arrowAngle = 3 * Math.PI / 4;
      float arrowLength = 10;
      int x1 = (int)(endPoint.getX() + Math.cos(lineAngle + arrowAngle) * arrowLength);
      int y1 = (int)(endPoint.getY() + Math.sin(lineAngle + arrowAngle) * arrowLength);
      int x2 = (int)(endPoint.getX() + Math.cos(lineAngle - arrowAngle) * arrowLength);
      int y2 = (int)(endPoint.getY() + Math.sin(lineAngle - arrowAngle) * arrowLength);

      //Draw arrows 
      result.append(String.format("<polyline points='%s,%s %s,%s %s,%s' ", 
              svgRoundToStr(x1), svgRoundToStr(y1), 
              svgRoundToStr(endPoint.getX()), svgRoundToStr(endPoint.getY()), 
              svgRoundToStr(x2), svgRoundToStr(y2)));
      // The arrowhead has no fill, so only its two strokes show, in the line's stroke colour and
      // width.
      result.append(String.format("style='fill:none;stroke:rgb(%s,%s,%s);stroke-width:%s", strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), strokeWidth));
      result.append("' />");
    }
    return result.toString();
  }
}
