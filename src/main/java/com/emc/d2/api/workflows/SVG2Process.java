/*
 * Renders a workflow process definition as an SVG string, using the layout that VGProcess
 * computes. getSVG collects into the svgElements field the lines for the start links, the inner
 * links and the end link, then a start oval, one rounded box per activity coloured by its state,
 * and an end oval. It then finds the bounding box of those shapes, pads it, shifts each oval, box
 * and line so the box starts at the origin, and writes the elements in that order inside one svg
 * group. The width and height fields are set only by getSVG.
 */
package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.workflow.editor.DfUIData;
import com.emc.d2.api.workflows.svg.SvgElement;
import com.emc.d2.api.workflows.svg.SvgLine;
import com.emc.d2.api.workflows.svg.SvgOval;
import com.emc.d2.api.workflows.svg.SvgRoundRect;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * process graphics but in SVG
 */
public class SVG2Process extends VGProcess<SvgElement> {



    /**
     * shapes and lines to draw
     */
    private final List<SvgElement> svgElements = new ArrayList<SvgElement>();

    /**
     * Task box width handed to the base class as its task width.
     */
    private static final int SVG_TASK_WIDTH = 65;
    /**
     * Canvas size written into the svg element; both stay 0 until getSVG has computed the padded
     * bounding box.
     */
    private int width;
    private int height;
    /**
     * Margin added on every side of the bounding box before shapes are moved.
     */
    private final int offset = 5;

    /**
     * Creates the SVG view of the process
     * @param proc
     * @param workitem
     * @param toolTips
     * @throws com.documentum.fc.common.DfException
     */
    public SVG2Process(IDfProcess proc, IDfWorkitem workitem,
                       Map<String, String> toolTips) throws DfException {

        super(proc, workitem, SVG_TASK_WIDTH);


        // Tooltips are looked up by activity identifier in getSVG; a null map means no box gets a
        // tooltip.
        this.m_toolTips = toolTips;


    }
    
    /**
     * Base-class hook that turns a computed segment into an SvgLine carrying the requested arrow
     * flag and colour.
     */
    @Override
    protected SvgElement addLine(Line2D line, boolean arrow, Color lnColor)
    {
        SvgLine svgline = new SvgLine(line.getP1(), line.getP2());
        svgline.setArrow(arrow);
        svgline.setStrokeColor(lnColor);
        return svgline;
    }

    /**
     * returns the SVG representation of process
     * @return
     */
    public String getSVG() throws DfException {

        StringBuffer buff = new StringBuffer(2048);

        svgElements.addAll(getAllLinesStart(this.m_startActivity, this.m_startLinks, this.m_activitiesUI));
        svgElements.addAll(getAllLines(this.m_links, this.m_activitiesUI));
        // When the end link has no stored points, a single straight arrow is drawn instead,
        // starting at the first activity whose r_act_type is 2 and ending at the end activity,
        // using the link's source and destination indexes.
        if (this.m_endLink.points != null) {

            svgElements.addAll(getBlockLine(this.m_endLink, Color.BLACK));
        } else {

            int pos = this.m_process.findInt("r_act_type", 2);
            String activityname = this.m_process.getActivityName(pos);
            DfUIData sourceactivity = this.m_activitiesUI.get(activityname);

            Line2D line = this.getLine(sourceactivity.point,
                                       m_endActivity.point, m_endLink.srcIdx, m_endLink.destIdx);

            SvgLine svgline = new SvgLine(line.getP1(), line.getP2());

            svgline.setArrow(true);
            svgElements.add(svgline);

        }



        SvgOval sovalstart = new SvgOval(this.m_startActivity.point, this.m_taskWidth);
        sovalstart.setText("Initiate");
        sovalstart.setFillColor(C2_GREEN);
        sovalstart.setTextColor(Color.WHITE);

        this.svgElements.add(sovalstart);

        // Box colour is picked in priority order: the given workitem's own activity, then any
        // current activity, then by the activity definition's exec type (0 or anything else),
        // which needs a repository fetch per box.
        for (DfUIData nextactivity : this.m_activitiesUI.values()) {

            // The box is a square of side m_taskWidth whose top-left corner is the activity point
            // moved back by m_taskHalfWidth on both axes.
            Rectangle frm = new Rectangle(nextactivity.point.x - this.m_taskHalfWidth,
                                          nextactivity.point.y - this.m_taskHalfWidth,
                                          this.m_taskWidth,
                                          this.m_taskWidth);

            SvgRoundRect sorect = new SvgRoundRect(frm);
            sorect.setText(nextactivity.identifier);

            if (this.m_toolTips != null && this.m_toolTips.containsKey(nextactivity.identifier)) {

                sorect.setTooltip(this.m_toolTips.get(nextactivity.identifier));
            }
            // The null check comes first because a view built without a workitem would otherwise
            // fail on getActivity.
            if (m_workitem != null && this.m_workitem.getActivity().getObjectName().equals(nextactivity.identifier)) {

                sorect.setFillColor(C2_ORANGE);
            } else if (this.m_currentActivities.contains(nextactivity.identifier)) {

                sorect.setFillColor(C2_YELLOW);
            } else {

                int pos = this.m_process.findString("r_act_name", nextactivity.identifier);
                IDfId activityid = this.m_process.getActivityDefId(pos);

                IDfActivity activity = (IDfActivity) this.m_process.getSession().getObject(activityid);
                if (activity.getExecType() == 0) {

                    sorect.setFillColor(C2_BLUE);
                } else {

                    sorect.setFillColor(C2_GRAY);
                }
            }
            this.svgElements.add(sorect);
        }

        SvgOval sovalend = new SvgOval(this.m_endActivity.point, this.m_taskWidth);
        sovalend.setText("End");
        sovalend.setFillColor(C2_RED);
        sovalend.setTextColor(Color.WHITE);

        this.svgElements.add(sovalend);

        /*now check borders*/
        int left = Integer.MAX_VALUE;
        // Start with opposite extremes so the first measured shape replaces all four; the start
        // and end ovals are always in the list, so the values never stay at MIN or MAX.
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (SvgElement element : this.svgElements) {

            boolean found = false;
            int sleft = 0;
            int sright = 0;
            int stop = 0;
            int sbottom = 0;

            // Oval positions are treated as centre plus radius: x=100 with width 30 spans 70 to
            // 130. Boxes span from their corner by width and height, and lines by the minimum and
            // maximum of their two endpoints. Any other element type is not measured.
            if (element instanceof SvgOval) {

                found = true;

                int radiusX = (int) ((SvgOval) element).getPosition().getWidth();
                int radiusY = (int) ((SvgOval) element).getPosition().getHeight();

                sleft = ((SvgOval) element).getPosition().x - radiusX;
                stop = ((SvgOval) element).getPosition().y - radiusY;

                sright = sleft + (radiusX * 2);
                sbottom = stop + (radiusY * 2);

            } else if (element instanceof SvgRoundRect) {

                found = true;

                int eleW = (int) ((SvgRoundRect) element).getPosition().getWidth();
                int eleH = (int) ((SvgRoundRect) element).getPosition().getHeight();

                sleft = ((SvgRoundRect) element).getPosition().x;
                stop = ((SvgRoundRect) element).getPosition().y;

                sright = sleft + eleW;
                sbottom = stop + eleH;

            } else if (element instanceof SvgLine) {

                found = true;
                sleft = (int) (((SvgLine) element).getStartPoint().getX() < ((SvgLine) element)
                        .getEndPoint().getX() ? ((SvgLine) element).getStartPoint().getX()
                               : ((SvgLine) element).getEndPoint().getX());
                sright = (int) (((SvgLine) element).getStartPoint().getX() > ((SvgLine) element)
                        .getEndPoint().getX() ? ((SvgLine) element).getStartPoint().getX()
                               : ((SvgLine) element).getEndPoint().getX());
                stop = (int) (((SvgLine) element).getStartPoint().getY() < ((SvgLine) element)
                        .getEndPoint().getY() ? ((SvgLine) element).getStartPoint().getY()
                               : ((SvgLine) element).getEndPoint().getY());
                sbottom = (int) (((SvgLine) element).getStartPoint().getY() > ((SvgLine) element)
                        .getEndPoint().getY() ? ((SvgLine) element).getStartPoint().getY()
                               : ((SvgLine) element).getEndPoint().getY());
            }
            if (found) {

                left = sleft < left ? sleft : left;
                top = stop < top ? stop : top;
                right = sright > right ? sright : right;
                bottom = sbottom > bottom ? sbottom : bottom;
            }
        }
        /*subtract and modify shape positions*/
        left -=offset;
        top -=offset;
        right += offset;
        bottom += offset;

        // After the padding, shapes spanning x 10..300 and y 20..200 give left=5, top=15,
        // right=305, bottom=205, so width is 300 and height is 190.
        this.setWidth(right - left);
        this.setHeight(bottom - top);


        // Subtract left and top from each oval's and box's position rectangle and from each line's
        // two endpoints, so the leftmost shape sits at x=offset, e.g. x=10 becomes 5.
        for (SvgElement element : this.svgElements) {

            Rectangle pos = null;
            if (element instanceof SvgOval) {

                pos = ((SvgOval) element).getPosition();
                pos.setLocation(pos.x - left, pos.y - top);
            } else if (element instanceof SvgRoundRect) {


                pos = ((SvgRoundRect) element).getPosition();
                pos.setLocation(pos.x - left, pos.y - top);
            } else if (element instanceof SvgLine) {

                Point2D point = ((SvgLine) element).getStartPoint();
                point.setLocation(point.getX() - left, point.getY() - top);

                point = ((SvgLine) element).getEndPoint();
                point.setLocation(point.getX() - left, point.getY() - top);
            }
        }
        buff.append(String.format("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='%s' height='%s'> <title></title> <desc></desc>", this.width, this.height));
        buff.append("<g>");

        // Elements are written in list order, and SVG paints later elements on top, so the ovals
        // and boxes cover the ends of the lines drawn before them.
        for (int k = 0; k < this.svgElements.size(); k++) {

            buff.append(this.svgElements.get(k).generateSVG());
        }

        buff.append("</g>");
        buff.append("</svg>");
        return buff.toString();
    }

    /**
     * Holds 0 until getSVG has run.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Holds 0 until getSVG has run.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
