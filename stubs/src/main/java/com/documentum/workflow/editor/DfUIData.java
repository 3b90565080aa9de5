/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.workflow.editor;

import java.awt.Point;
import java.io.Serializable;

/** One element of a process diagram (activity or link), stored serialized in the process content. */
public class DfUIData implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Activity name or link name. */
    public String identifier;
    /** Position of an activity. */
    public Point point;
    /** Fixed bend points of a link, null when the line is computed. */
    public Point[] points;
    /** Side of the source and destination activity a computed link leaves and enters. */
    public int srcIdx;
    public int destIdx;
    public int linkStyle;
}
