package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.workflow.editor.DfUIData;
import com.emc.d2.api.workflows.xslfo.svg.SvgElement;
import com.emc.d2.api.workflows.xslfo.svg.SvgLine;
import com.emc.d2.api.workflows.xslfo.svg.SvgOval;
import com.emc.d2.api.workflows.xslfo.svg.SvgRoundRect;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Calcul du conteneur SVG du dessin du workflow.
 */
public class SVGProcess extends VGProcess<SvgElement> {

    private static final int PDF_TASK_WIDTH = 55;

    private static final double PDF_MAX_WIDTH = 740.0;
    private static final double PDF_MAX_HEIGHT = 420.0;

    private static final double PDF_MIN_X = 5.0;
    private static final double PDF_MIN_Y = 25.0;

    private static final double PDF_MAX_X = 730.0;
    private static final double PDF_MAX_Y = 410.0;
    private static final double PDF_USABLE_WIDTH = PDF_MAX_X - PDF_MIN_X;
    private static final double PDF_USABLE_HEIGHT = PDF_MAX_Y - PDF_MIN_Y;


    private double m_maxX = Double.MIN_VALUE;
    private double m_minX = Double.MAX_VALUE;
    private double m_maxY = Double.MIN_VALUE;
    private double m_minY = Double.MAX_VALUE;

    /**
     * Liste contenant tous les éléments SVG du schéma du workflow.
     */
    private final List<SvgElement> m_svgElements = new ArrayList<SvgElement>();


    /**
     * Constructeur : récupère les informations nécessaires pour faire le dessin du SVG.
     *
     * @param process
     * @param workitem
     * @throws DfException
     */
    public SVGProcess(IDfProcess process, IDfWorkitem workitem) throws DfException {
        super(process, workitem, PDF_TASK_WIDTH);
    }



    /**
     * Ajout d'une flèche.
     */
    @Override
    protected SvgElement addLine(final Line2D line2D, final boolean isArrow, final Color col) {
        final SvgLine line = new SvgLine(line2D.getP1(), line2D.getP2());
        line.setArrow(isArrow);
        line.setColor(col);

        return line;
    }

    /**
     * Trie le plus petit et le plus grand en X et en Y.
     *
     * @param p
     */
    private void updateMax(final Point p) {
        if (p.x < this.m_minX) {
            this.m_minX = p.x;
        }
        if (p.x > this.m_maxX) {
            this.m_maxX = p.x;
        }

        if (p.y < this.m_minY) {
            this.m_minY = p.y;
        }
        if (p.y > this.m_maxY) {
            this.m_maxY = p.y;
        }
    }

    /**
     * Ajout de la légende.
     *
     * @return
     */
    private String getLegend(final String workflowTemplateName) {
        final StringBuffer result = new StringBuffer(2048);

        final String rgbBlue = new String("rgb(" + VGProcess.C2_BLUE.getRed() + "," + VGProcess.C2_BLUE.getGreen() + "," + VGProcess.C2_BLUE.getBlue() + ")");
        final String rgbGray = new String("rgb(" + VGProcess.C2_GRAY.getRed() + "," + VGProcess.C2_GRAY.getGreen() + "," + VGProcess.C2_GRAY.getBlue() + ")");

        final String stroke = new String("stroke:rgb(0,0,0);stroke-width:0.3;");

        result.append("<text style=\"font-size:8pt;text-decoration:underline;font-weight:bold;\" x=\"1\" y=\"8\">Legende :</text>");

        // Tache manuelle = BLEU
        result.append("<rect width=\"10\" height=\"5\" style=\"" + stroke + "fill:");
        result.append(rgbBlue).append("\" y=\"13\" x=\"1\" />");
        result.append("<text style=\"font-size:8pt;\" x=\"15\" y=\"18\">Tache manuelle</text>");

        // Tache automatique = GRIS
        result.append("<rect width=\"10\" height=\"5\" style=\"" + stroke + "fill:");
        result.append(rgbGray).append("\" y=\"21\" x=\"1\" />");
        result.append("<text style=\"font-size:8pt;\" x=\"15\" y=\"26\">Tache automatique</text>");

        result.append("<text style=\"font-size:10pt;text-decoration:underline;\" x=\"270\" y=\"8\">Modele de workflow: ");
        result.append(workflowTemplateName).append("</text>");

        return result.toString();
    }

    /**
     * Routine générant le code XHTML du conteneur SVG des dessin du schéma du workflow.
     *
     * @param workflowTemplateName
     * @return
     */
    public String getSVG(final String workflowTemplateName) throws DfException {
        final StringBuffer result = new StringBuffer(2048);
        // Crée les lignes entre la tache start et les autres taches
        this.m_svgElements.addAll(getAllLinesStart(this.m_startActivity, this.m_startLinks, this.m_activitiesUI));

        // Crée les lignes entre les taches
        this.m_svgElements.addAll(getAllLines(this.m_links, this.m_activitiesUI));

        // Récupère la ligne entre la dernière tache et la tache end s'il y a contrôle bloquant
        if (null != this.m_endLink.points) {
            this.m_svgElements.addAll(getBlockLine(this.m_endLink, Color.BLACK));
        } else {
            // trouve la fin
            final int pos = this.m_process.findInt("r_act_type", 2);
            // récupère la tache de fin
            final String lastActivityName = this.m_process.getActivityName(pos);
            final DfUIData lastActivity = this.m_activitiesUI.get(lastActivityName);
            final Line2D line2D = getLine(lastActivity.point, this.m_endActivity.point, this.m_endLink.srcIdx, this.m_endLink.destIdx);
            final SvgLine svgLine = new SvgLine(line2D.getP1(), line2D.getP2());
            svgLine.setArrow(true);
            this.m_svgElements.add(svgLine);
        }

        final SvgOval start = new SvgOval(this.m_startActivity.point, m_taskWidth);
        start.setText("Initiate");
        start.setFillColor(VGProcess.C2_GRAY);
        this.m_svgElements.add(start);
        updateMax(this.m_startActivity.point);


        // Ajout des taches UI au schéma
        for (final DfUIData activityUI : this.m_activitiesUI.values()) {
            // Instancie un rectangle arrondi plutôt que des cercles
            final Rectangle position = new Rectangle(activityUI.point.x, activityUI.point.y, m_taskWidth, m_taskWidth);
            final SvgRoundRect roundRect = new SvgRoundRect(position);
            roundRect.setText(activityUI.identifier);


            // Recherche le point le plus à gauche et le plus haut pour
            // repositionnement du dessin par rapport à un point minimum = 0
            updateMax(activityUI.point);

            if ((null != this.m_workitem)
                    && (this.m_workitem.getActivity().getObjectName() .equals (activityUI.identifier))) {
                roundRect.setFillColor(VGProcess.C2_ORANGE);
            } else if (this.m_currentActivities.contains(activityUI.identifier)) {
                roundRect.setFillColor(VGProcess.C2_YELLOW);
            } else {
                final int posAct = this.m_process.findString("r_act_name", activityUI.identifier);
                final IDfId activityId = this.m_process.getActivityDefId(posAct);
                final IDfActivity activity = (IDfActivity) this.m_process.getSession().getObject(activityId);

                // 0 = tache manuelle
                if (0 == activity.getExecType()) {
                    roundRect.setFillColor(VGProcess.C2_BLUE);
                } else {
                    roundRect.setFillColor(VGProcess.C2_GRAY);
                }
            }

            this.m_svgElements.add(roundRect);
        } // END for (final DfUIData activityUI : this.m_activitiesUI.values())

        final SvgOval end = new SvgOval(this.m_endActivity.point, m_taskWidth);
        end.setText("End");
        end.setFillColor(VGProcess.C2_GRAY);
        this.m_svgElements.add(end);
        updateMax(this.m_endActivity.point);


        // Calcul des coefficients pour remplir la page
        final double zoomFactorX = 670 / (this.m_maxX - this.m_minX);
        final double zoomFactorY = 330 / (this.m_maxY - this.m_minY);



        final double zoomFactor = Math.min(zoomFactorX, zoomFactorY);
        final double decalageX = m_minX*zoomFactor - PDF_MIN_X;
        final double decalageY = m_minY*zoomFactor - PDF_MIN_Y;

        result.append("<g>");
        result.append(this.getLegend(workflowTemplateName));
        // Si le premier élément existe :
        if (null != this.m_svgElements.get(0)) {
            this.m_svgElements.get(0).setXSLFOParameters(zoomFactor, decalageX, decalageY);
        }

        for (int i = 0; i < this.m_svgElements.size(); i++) {
            result.append(this.m_svgElements.get(i));
        }

        result.append("</g>");

        return result.toString();
    }

}
