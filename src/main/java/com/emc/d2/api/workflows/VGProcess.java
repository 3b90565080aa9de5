package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.workflow.editor.DfUIData;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.logs.C6Logger;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * @param <T> le type d'objet à ajouter dans la liste de retour
 */
public abstract class VGProcess<T> {

    /**
     * fichier de logs.
     */
    private static final Logger LOG = C6Logger.getAPILogger(VGProcess.class.getName());


    // PALETTE DE COULEUR

    /**
     * Pas de couleur
     */
    protected static final Color C2_LIGHT_GRAY = null;

    /**
     * Gris
     */
    protected static final Color C2_GRAY = new Color(230, 230, 230);

    /**
     * Pas de couleur
     */
    protected static final Color C2_LIGHT_BLUE = null;

    /**
     * Bleu
     */
    protected static final Color C2_BLUE = new Color(153, 185, 242);

    /**
     * Pas de couleur
     */
    protected static final Color C2_LIGHT_ORANGE = null;

    /**
     * Orange
     */
    protected static final Color C2_ORANGE = new Color(247, 153, 16);

    /**
     * Pas de couleur
     */
    protected static final Color C2_LIGHT_YELLOW = null;

    /**
     * Jaune
     */
    protected static final Color C2_YELLOW = new Color(255, 225, 0);

    /**
     * Vert
     */
    protected static final Color C2_GREEN = new Color(20, 180, 20);

    /**
     * Rouge
     */
    protected static final Color C2_RED = new Color(200, 20, 20);

    // Positions pour les liens entre tâches
    private static final int SIDE_LEFT = 1; // à gauche

    private static final int SIDE_TOP = 2; // en haut

    private static final int SIDE_RIGHT = 0; // à droite
    /**
     * bas
     */
    private static final int SIDE_BOTTOM = 3; // en bas

    private static final int CENTER = 4;

    /**
     * demi-largeur d'une tâche sur le schéma
     */
    protected static int s_TaskHalfWidth;

    /**
     * largeur d'une tâche sur le schéma
     */
    protected static int s_TaskWidth;

    /**
     * demi-largeur d'une tâche pour ce schéma
     */
    protected final int m_taskHalfWidth;

    /**
     * largeur d'une tâche pour ce schéma
     */
    protected final int m_taskWidth;


    /**
     * process
     */
    protected IDfProcess m_process;

    /**
     * work item
     */
    protected IDfWorkitem m_workitem;

    /**
     * workflow current activities names
     */
    protected Set<String> m_currentActivities = new HashSet<String>();

    protected Map<String, String> m_toolTips;

    protected DfUIData m_startActivity;

    protected Hashtable<String, DfUIData> m_startLinks;        // Cle = destActName, val = DfUIData

    protected Hashtable<String, DfUIData> m_activitiesUI;    // Exemple : cle = Activity Name, val = {identifier = Activity Name, type = Activity Type}

    protected Hashtable<String, DfUIData> m_links;        // Cle = linkName, val = DfUIData

    protected DfUIData m_endActivity;            // null si non lu

    protected DfUIData m_endLink;            // Pareil

    /**
     * contructeur principal
     *
     * @param process  process
     * @param workitem workitem
     * @param TaskWidth largeur d'une tâche
     * @throws DfException e
     */
    public VGProcess(final IDfProcess process, final IDfWorkitem workitem, final int TaskWidth) throws DfException {
        this.m_process = process;
        this.m_workitem = workitem;
        s_TaskWidth = TaskWidth;
        s_TaskHalfWidth = s_TaskWidth / 2;
        this.m_taskHalfWidth = TaskWidth / 2;
        this.m_taskWidth = TaskWidth;

        if (null != this.m_workitem) {
            final IDfId workflowId = this.m_workitem.getWorkflowId();
            // instance of workflow
            final IDfWorkflow workflow = (IDfWorkflow) this.m_workitem.getSession().getObject(workflowId);

            for (int i = 0; i < workflow.getActivityCount(); i++) {
                final int state = workflow.getActState(i);
                // 1 = active, 0 = dormant
                if ((state == 1)
                        || (state == 0)) {
                    this.m_currentActivities.add(workflow.getActName(i));
                }
            } // END for
        } // END if (null != this.m_workitem)

        final String fileName = D2ContentManager.getFile(this.m_process, null);
        java.io.ObjectInputStream objectInputStream = null;
        try {
            FileInputStream inputStream = null;
            try {
                inputStream = new java.io.FileInputStream(fileName);
                objectInputStream = new java.io.ObjectInputStream(inputStream);
            } catch (IOException ioe) {
                LOG.error("Exception occured while creating Object inputStream : {} - {}", fileName, ioe.getMessage());
                if (null != inputStream) {
                    inputStream.close();
                }
            }
            if (null != objectInputStream) {
                this.m_startActivity = (DfUIData) objectInputStream.readObject();
                this.m_startLinks = (Hashtable<String, DfUIData>) objectInputStream.readObject();
                this.m_activitiesUI = (Hashtable<String, DfUIData>) objectInputStream.readObject();
                this.m_links = (Hashtable<String, DfUIData>) objectInputStream.readObject();
                objectInputStream.readObject(); // objet non utilisé

                try {
                    this.m_endActivity = (DfUIData) objectInputStream.readObject();
                } catch (IOException e) {
                    LOG.error("WorkflowTemplateMgrImpl.loadUIData : exception in reading end act ui", e);
                    this.m_endActivity = null;
                }
                if (null != this.m_endActivity) {
                    try {
                        this.m_endLink = (DfUIData) objectInputStream.readObject();
                    } catch (IOException e) {
                        LOG.error("WorkflowTemplateMgrImpl.loadUIData - exception read end link data", e);
                        this.m_endLink = null;
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("WorkflowTemplateMgrImpl.loadUIData {}", e);
        } finally {
            try {
                if (null != objectInputStream) {
                    objectInputStream.close();
                }
            } catch (Exception e1) {
                LOG.error("WorkflowTemplateMgrImpl.loadUIData - exception in closing {}", e1);
            }
        }
    }

    /**
     * This constructor manages the case when toolTips is filled
     * @param process
     * @param workitem
     * @param toolTips
     * @throws DfException
     */
    public VGProcess(final IDfProcess process, final IDfWorkitem workitem, final Map<String, String> toolTips) throws DfException {
        this(process, workitem, 55);
        this.m_toolTips = toolTips;
    }



    protected abstract T addLine(Line2D line2D, boolean isArrow, Color col);

    /**
     *
     * @param points
     * @return
     */
    private int getStartPos(final Point[] points) {
        int result = 0;
        final Point searchPoint = points[points.length - 1];
        // search in points for the last point, or an approximate point
        for (int i = points.length - 2; i > 0; i--) {
            final Point currentPoint = points[i];

            if ((currentPoint.x == searchPoint.x) && (currentPoint.y == searchPoint.y)) {
                result = i + 1;
                break; // EXIT for
            } else if (
                    ((searchPoint.x >= (currentPoint.x - 1)) && (searchPoint.x <= (currentPoint.x + 1)))
                            && ((searchPoint.y >= (currentPoint.y - 1)) && (searchPoint.y <= (currentPoint.y + 1)))) {

                LOG.debug ("approximate point : {}", currentPoint);
                result = i + 1;
                break; // EXIT for
            }
        }
        return result;
    }

    /**
     * Récupère un lien bloquant entre deux taches sur le schèma.
     *
     * @param data
     * @return
     */
    protected List<T> getBlockLine(final DfUIData data, final Color color) {
        final List<T> result = new ArrayList<T>();

        final Point[] points = data.points;
        LOG.debug("block line");
        LOG.debug("srcIdx={}, destIdx={}", data.srcIdx, data.destIdx);
        for (int i = 0; i < points.length; i++) {
            final Point pt = points[i];
            LOG.debug("{}", pt);
        } // END for (int i = 0; i < points.length; i++)
        final int startPos = getStartPos(points);
        Point startPt = points[startPos];


        for (int i = startPos + 1; i < points.length; i++) {
            final boolean isArrow = (i == (points.length - 1)); // last point
            final Line2D.Double line2d = new Line2D.Double(startPt, points[i]);
            result.add(addLine(line2d, isArrow, color));
            startPt = new Point(points[i]);
        }
        return result;
    }

    /**
     * Récupère les liens entre les taches
     *
     * @param hashUILinks
     * @param hashUIActivities
     * @throws DfException
     */
    protected List<T> getAllLines(final Hashtable<String, DfUIData> hashUILinks,
                                                final Hashtable<String, DfUIData> hashUIActivities) throws DfException {
        final List<T> result = new ArrayList<T>();
        for (final String uiLinkKey : hashUILinks.keySet()) {
            // Un Lien (transition) entre deux taches
            final DfUIData uiLink = hashUILinks.get(uiLinkKey);
            final int posLink = this.m_process.findString("r_link_name", uiLink.identifier);
            // Cette fonction renvoie le nom de l'activité source du lien suivant son identifiant.
            final String srcActivityName = this.m_process.getLinkSrcActivity(posLink);
            // Cette fonction renvoie le nom de l'activité cible du lien suivant son identifiant.
            final String destActivityName = this.m_process.getLinkDestActivity(posLink);
            // Cette fonction renvoie le nom du port cible de l'activité destination du lien suivant son identifiant.
            final String destPortName = this.m_process.getLinkDestPort(posLink);

            // get the activity
            final int posAct = this.m_process.findString("r_act_name", destActivityName);
            final IDfId activityId = this.m_process.getActivityDefId(posAct);
            final IDfActivity activity = (IDfActivity) this.m_process.getSession().getObject(activityId);
            final int posPortName = activity.findString("r_port_name", destPortName);
            // REVERT or NORMAL
            final String portType = activity.getPortType(posPortName);

            // Red Line for REVERT
            final Color color = portType.equals("REVERT") ? Color.RED : Color.BLACK;

            LOG.debug("--------------------------------------------------------------");
            LOG.debug("srcActivityName={}, destActivityName={}", srcActivityName, destActivityName);
            LOG.debug("linkStyle={}", uiLink.linkStyle);
            // find the line
            if (null != uiLink.points) { // blocking
                result.addAll(getBlockLine(uiLink, color));
            } else {
                // line will be calculated
                final DfUIData srcActivity = hashUIActivities.get(srcActivityName);
                final DfUIData destActivity = hashUIActivities.get(destActivityName);

                final Line2D line2D = getLine(srcActivity.point, destActivity.point, uiLink.srcIdx, uiLink.destIdx);
                result.add(addLine(line2D, true, color));
            }
        } // END for

        return result;
    }

    /**
     * start must be first element
     *
     * @param startActivity
     * @param startLinks
     * @param hashActivities
     */
    protected List<T> getAllLinesStart(final DfUIData startActivity, final Hashtable<String, DfUIData> startLinks,
                                                     final Hashtable<String, DfUIData> hashActivities) {
        final List<T> result = new ArrayList<T>();
        // Récupère les liens entre la tache start et les autres taches
        for (final String destActivityName : startLinks.keySet()) {
            try {
                final DfUIData link = startLinks.get(destActivityName);
                if (null != link.points) { // blocking
                    result.addAll(getBlockLine(link, Color.BLACK));
                } else {
                    final DfUIData destActivity = hashActivities.get(destActivityName);
                    final Line2D line2D = getLine(startActivity.point, destActivity.point, link.srcIdx, link.destIdx);
                    result.add(addLine(line2D, true, Color.BLACK));
                }
            } catch (Exception e) {
                LOG.error("{}", e);
            }
        }
        return result;
    }

    /**
     * Get the intersection point between a line and an activity (one of his side)
     *
     * @param point
     * @param line
     * @return the point in the intersection
     */
    protected Point getPoint(final Point point, final Line2D line) {
        Point result = point;
        // Position à droite de la tache
        final Line2D lineRight = new Line2D.Float(point.x + m_taskHalfWidth, point.y - m_taskHalfWidth,
                point.x + m_taskHalfWidth, point.y + m_taskHalfWidth);
        if (line.intersectsLine(lineRight)) {
            result = getPoint(point, SIDE_RIGHT);
        } else {
            // Position à gauche de la tache
            final Line2D lineLeft = new Line2D.Float(point.x - m_taskHalfWidth, point.y - m_taskHalfWidth,
                    point.x - m_taskHalfWidth, point.y + m_taskHalfWidth);
            if (line.intersectsLine(lineLeft)) {
                result = getPoint(point, SIDE_LEFT);
            } else {
                // Position en haut de la tache
                final Line2D lineTop = new Line2D.Float(point.x - m_taskHalfWidth, point.y - m_taskHalfWidth,
                        point.x + m_taskHalfWidth, point.y - m_taskHalfWidth);
                if (line.intersectsLine(lineTop)) {
                    result = getPoint(point, SIDE_TOP);
                } else {
                    // Position en bas de la tache
                    final Line2D lineBottom = new Line2D.Float(point.x - m_taskHalfWidth, point.y + m_taskHalfWidth,
                            point.x + m_taskHalfWidth, point.y + m_taskHalfWidth);
                    if (line.intersectsLine(lineBottom)) {
                        result = getPoint(point, SIDE_BOTTOM);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the point according to the position
     *
     * @param point
     * @param position
     * @return the point
     */
    protected Point getPoint(final Point point, final int position) {
        final Point result = new Point();
        int x = point.x;
        int y = point.y;
        switch (position) {
            case SIDE_RIGHT: {
                x += m_taskHalfWidth;
            }
            break;
            case SIDE_LEFT: {
                x -= m_taskHalfWidth;
            }
            break;
            case SIDE_TOP: {
                y -= m_taskHalfWidth;
            }

            break;
            case SIDE_BOTTOM: {
                y += m_taskHalfWidth;
            }
            break;
            default: {
            }
            break;

        }
        result.setLocation(x, y);
        return result;
    }

    /**
     * get the line between existing activites
     *
     * @param startPoint
     * @param endPoint
     * @param startType
     * @param endType
     * @return the line2D
     */
    protected Line2D getLine(final Point startPoint, final Point endPoint, final int startType, final int endType) {
        Point newStartPoint = null;
        if (startType == CENTER) {
            newStartPoint = startPoint;
        } else {
            newStartPoint = getPoint(startPoint, startType);
        }
        Point newEndPoint = null;
        if (endType == CENTER) {
            newEndPoint = endPoint;
        } else {
            newEndPoint = getPoint(endPoint, endType);
        }

        Line2D result = new Line2D.Float(newStartPoint,
                newEndPoint);
        if (startType == CENTER) {
            newStartPoint = getPoint(startPoint, result);
            result = new Line2D.Float(newStartPoint,
                    newEndPoint);
        }
        if (endType == CENTER) {
            newEndPoint = getPoint(endPoint, result);
            result = new Line2D.Float(newStartPoint,
                    newEndPoint);
        }
        return result;
    }

    /**
     * get the intersection point if exists between two lines
     *
     * @param l1
     * @param l2
     * @param intersection
     * @return true if there is an intersection, false otherwise
     */
    public static boolean getLineLineIntersection(final Line2D.Double l1, final Line2D.Double l2, final Point2D.Double intersection) {
        // Check if lines intersect
        if (!l1.intersectsLine(l2)) {
            return false;
        }
        // There is an intersection, find it
        final double x1 = l1.getX1();
        final double y1 = l1.getY1();
        final double x2 = l1.getX2();
        final double y2 = l1.getY2();
        final double x3 = l2.getX1();
        final double y3 = l2.getY1();
        final double x4 = l2.getX2();
        final double y4 = l2.getY2();

        final double m1 = det(x1, y1, x2, y2);
        final double m2 = det(x3, y3, x4, y4);
        final double m3 = det(x1 - x2, y1 - y2, x3 - x4, y3 - y4);

        intersection.x = det(m1, x1 - x2, m2, x3 - x4) / m3;
        intersection.y = det(m1, y1 - y2, m2, y3 - y4) / m3;
        return true;
    }

    /**
     * 2x2 determinant
     *
     * @param a
     * @param b
     * @param c
     * @param d
     * @return
     */
    protected static double det(final double a, final double b, final double c, final double d) {
        return (a * d) - (b * c);
    }

}
