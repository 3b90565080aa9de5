/*
 * Builds a VML drawing of a workflow process. The start and end nodes are ovals, each activity is
 * a rounded square coloured by its state, and the links between them are lines. Layout data such
 * as node points, link indices and current activities comes from the VGProcess superclass, and
 * addLine turns a segment from that layout into a VmlLine. getVML gathers every element in one
 * list, shifts them all so the drawing begins near the origin, and joins their string forms.
 */
package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.workflow.editor.DfUIData;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.d2.api.workflows.vml.VmlElement;
import com.emc.d2.api.workflows.vml.VmlLine;
import com.emc.d2.api.workflows.vml.VmlOval;
import com.emc.d2.api.workflows.vml.VmlRoundRect;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class VMLProcess extends VGProcess<VmlElement> {
  private final static Logger LOG = C6Logger.getAPILogger(VMLProcess.class.getName());
  
  /**
   * Side length in pixels of each activity square and the diameter of the start and end ovals,
   * passed to the superclass constructor as the task width.
   */
  private final static int VML_TASK_WIDTH = 60;
  
  /**
   * toolTips maps an activity name, which is the identifier of its UI data, to hover text; it may
   * be null, which getVML treats as no tooltips.
   */
  public VMLProcess(IDfProcess process, IDfWorkitem workitem, Map<String, String> toolTips) throws DfException {
    super(process, workitem, VML_TASK_WIDTH);
    m_toolTips = toolTips;
  }

  @Override
  protected VmlElement addLine(Line2D line2D, boolean isArrow, Color color) {
    // Only the two endpoints are copied; the arrow flag and colour are set separately because the
    // VmlLine constructor takes just points.
    VmlLine vmlLine = new VmlLine(line2D.getP1(), line2D.getP2());
    vmlLine.setArrow(isArrow);
    vmlLine.setColor(color);
    return vmlLine;
  }
  
  public String getVML() throws DfException {
    StringBuffer result = new StringBuffer(2048);
    List<VmlElement> vmlElements = new ArrayList<VmlElement>();

    //Start activity
    VmlOval start = new VmlOval(m_startActivity.point, m_taskWidth);
    start.setText("Initiate");
    start.setGradientColor(C2_LIGHT_GRAY);
    start.setFillColor(C2_GRAY);
    start.setShadow(true);
    vmlElements.add(start);
    
    //Activities
    Iterator iterator = m_activitiesUI.values().iterator();
    while (iterator.hasNext()){
      DfUIData activityUI = (DfUIData)iterator.next();
      // Activity points are centres, so the square's corner is the centre minus half the width;
      // for example, with a half width of 30, a point at (200,100) gives a 60-wide square cornered
      // at (170,70).
      Rectangle position = new Rectangle(activityUI.point.x - m_taskHalfWidth, activityUI.point.y - m_taskHalfWidth, m_taskWidth, m_taskWidth); 
      VmlRoundRect roundRect = new VmlRoundRect(position);
      roundRect.setText(activityUI.identifier);
      
      //Tooltip
      if (m_toolTips != null && m_toolTips.containsKey(activityUI.identifier)){
        roundRect.setToolTip(m_toolTips.get(activityUI.identifier));
      }
      
      //Workitem task
      if (m_workitem != null && m_workitem.getActivity().getObjectName().equals(activityUI.identifier)){
        roundRect.setGradientColor(C2_LIGHT_ORANGE);
        roundRect.setFillColor(C2_ORANGE);
        
      //Current tasks
      }else if (m_currentActivities.contains(activityUI.identifier)){
        roundRect.setGradientColor(C2_LIGHT_YELLOW);
        roundRect.setFillColor(C2_YELLOW);
      
      //Other tasks
      }else {
        // Finds the activity's index in the process's r_act_name attribute and loads its
        // definition object, so each plain activity costs one repository fetch.
        int posAct = m_process.findString("r_act_name", activityUI.identifier);
        IDfId activityId = m_process.getActivityDefId(posAct);
        IDfActivity activity = (IDfActivity)m_process.getSession().getObject(activityId);
        // Exec type 0 is drawn blue as manual; any other value is drawn gray as automatic.
        if (activity.getExecType() == 0){//Manual tasks
          roundRect.setGradientColor(C2_LIGHT_BLUE);
          roundRect.setFillColor(C2_BLUE);
        }else {//Automatic tasks
          roundRect.setGradientColor(C2_LIGHT_GRAY);
          roundRect.setFillColor(C2_GRAY);
        }
      }
      roundRect.setShadow(true);
      vmlElements.add(roundRect);
    }
    
    //End activity
     VmlOval end = new VmlOval(m_endActivity.point, m_taskWidth);
     end.setText("End");
     end.setGradientColor(C2_LIGHT_GRAY);
     end.setFillColor(C2_GRAY);
     end.setShadow(true);
     vmlElements.add(end);
    
    //Links
    vmlElements.addAll(getAllLinesStart(m_startActivity, m_startLinks, m_activitiesUI));
    vmlElements.addAll(getAllLines(m_links, m_activitiesUI));
    
    //End links
    if (m_endLink.points != null) {//Broken line
      vmlElements.addAll(getBlockLine(m_endLink, Color.BLACK));
    }else {
      //Activity of type 2 is linked to the end
      int pos = m_process.findInt("r_act_type", 2);
      String lastActivityName = m_process.getActivityName(pos);
      DfUIData lastActivity = m_activitiesUI.get(lastActivityName);
      // The end link's srcIdx and destIdx are passed on to getLine together with both node
      // centres.
      Line2D line2D = getLine(lastActivity.point, m_endActivity.point, m_endLink.srcIdx, m_endLink.destIdx);
      VmlLine vmlLine = new VmlLine(line2D.getP1(), line2D.getP2());
      vmlLine.setArrow(true);
      vmlElements.add(vmlLine);
    }
    
    // Runs only after every element, links included, has been added, so the whole drawing shifts
    // together.
    translation(vmlElements);
    // Each element contributes its toString output, in insertion order.
    for (int i = 0; i < vmlElements.size(); i++) {
      result.append(vmlElements.get(i));
     }
     return result.toString();
  }

  //Move VML in 0,0
  private void translation(List<VmlElement> vmlElements) {
    // Starting at the largest double makes the first coordinate seen the minimum; with an empty
    // list nothing is moved.
    double translationX = Double.MAX_VALUE;
    double translationY = Double.MAX_VALUE;
    
    //Search minimum offsets
    for (int i = 0; i < vmlElements.size(); i++) {
      VmlElement vmlElement = vmlElements.get(i);
      // Lines use the smaller coordinate of their two endpoints, and ovals and rectangles use the
      // minimum corner of their position.
      if (vmlElement instanceof VmlLine) {
        VmlLine  vmlLine = (VmlLine)vmlElement;
        double minX = Math.min(vmlLine.getStartPoint().getX(), vmlLine.getEndPoint().getX());
        translationX = Math.min(minX, translationX);
        double minY = Math.min(vmlLine.getStartPoint().getY(), vmlLine.getEndPoint().getY());
        translationY = Math.min(minY, translationY);
      }else if (vmlElement instanceof VmlOval) {
        VmlOval vmlOval = (VmlOval)vmlElement;
        translationX = Math.min(vmlOval.getPosition().getMinX(),translationX);
        translationY = Math.min(vmlOval.getPosition().getMinY(), translationY);
      }else if (vmlElement instanceof VmlRoundRect) {
        VmlRoundRect vmlRoundRect = (VmlRoundRect)vmlElement;
        translationX = Math.min(vmlRoundRect.getPosition().getMinX(),translationX);
        translationY = Math.min(vmlRoundRect.getPosition().getMinY(), translationY);
      }
    }
    //Translation in 0,0 + small offset
    translationX -= 10;
    translationY -= 20;
    for (int i = 0; i < vmlElements.size(); i++) {
      VmlElement vmlElement = vmlElements.get(i);
      if (vmlElement instanceof VmlLine) {
        VmlLine  vmlLine = (VmlLine)vmlElement;
        vmlLine.moveX(-translationX);
        vmlLine.moveY(-translationY);
      }else if (vmlElement instanceof VmlOval) {
        VmlOval vmlOval = (VmlOval)vmlElement;
        vmlOval.moveX(-translationX);
        vmlOval.moveY(-translationY);
      }else if (vmlElement instanceof VmlRoundRect) {
        VmlRoundRect vmlRoundRect = (VmlRoundRect)vmlElement;
        vmlRoundRect.moveX(-translationX);
        vmlRoundRect.moveY(-translationY);
      }
    }
  }
}
