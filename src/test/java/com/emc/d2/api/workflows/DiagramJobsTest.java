/*
 * Builds a three-activity process with a serialized editor diagram as its content, runs it up to
 * its second activity, and checks the SVG that SVG2Process and SVGProcess render from it. The
 * helpers activity and ui are small builders that process combines: it creates activity objects
 * and lists them and their links on the dm_process. It then writes the diagram objects into a
 * temporary file that becomes the process content. The test takes the current workitem through
 * workitem and passes it to SVG2Process with a name-to-address map. It then checks single
 * rectangles that rect picks out of the output.
 */
package com.emc.d2.api.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.workflow.editor.DfUIData;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Workflow diagrams for clients: SVG2Process and SVGProcess. */
public class DiagramJobsTest {

    /**
     * Creates and saves a dm_activity whose ports are given as TYPE:name strings; each port also
     * gets one package entry, so the five repeating port and package attributes keep the same
     * length and index.
     */
    static IDfPersistentObject activity(IDfSession s, String name, int exec, int performerType, String performer, String... ports) throws DfException {
        IDfPersistentObject a = s.newObject("dm_activity");
        a.setString("object_name", name);
        a.setInt("exec_type", exec);
        a.setInt("performer_type", performerType);
        if (performer != null) a.appendString("performer_name", performer);
        for (String p : ports) {
            // The part after the first colon is the port name and the part before it is the type,
            // so OUTPUT:Reject gives name Reject and type OUTPUT; a spec without a colon makes
            // substring(0, -1) throw.
            a.appendString("r_port_name", p.substring(p.indexOf(':') + 1));
            a.appendString("r_port_type", p.substring(0, p.indexOf(':')));
            a.appendString("r_package_name", "pkg");
            a.appendString("r_package_type", "dm_document");
            a.appendString("r_package_label", "CURRENT");
        }
        a.save();
        return a;
    }

    /**
     * Builds one diagram entry; a negative x leaves point null, as the start-link and link entries
     * use it, and passing no bend points leaves points null rather than an empty array.
     */
    static DfUIData ui(String identifier, int x, int y, int srcIdx, int destIdx, Point... points) {
        DfUIData d = new DfUIData();
        d.identifier = identifier;
        d.point = x < 0 ? null : new Point(x, y);
        d.srcIdx = srcIdx;
        d.destIdx = destIdx;
        d.points = points.length == 0 ? null : points;
        return d;
    }

    /**
     * Start (manual) → "External review" (manual, performer) → Publish (automatic, end activity); a reject link from
     * "External review" into Start's REVERT port. The content holds the diagram as the editor stores it.
     */
    public static IDfProcess process(IDfSession s, String name, int performerType, String performer) throws Exception {
        // Port names here must match the source and destination ports of the links below; Start's
        // REVERT port Back is where the reject link l3 lands.
        IDfPersistentObject[] acts = { activity(s, "Start", 0, 0, null, "INPUT:In", "REVERT:Back", "OUTPUT:Out"),
            activity(s, "External review", 0, performerType, performer, "INPUT:In", "OUTPUT:Out", "OUTPUT:Reject"),
            activity(s, "Publish", 1, 0, null, "INPUT:In", "OUTPUT:Out") };
        IDfProcess p = (IDfProcess) s.newObject("dm_process");
        p.setObjectName(name);
        // Runs parallel to acts, so Start gets 1, External review 0 and Publish 2.
        int[] types = { 1, 0, 2 };
        for (int i = 0; i < acts.length; i++) {
            p.appendString("r_act_name", acts[i].getString("object_name"));
            p.appendId("r_act_def_id", acts[i].getObjectId());
            p.appendInt("r_act_type", types[i]);
        }
        String[][] links = { { "l1", "Start", "Out", "External review", "In" }, { "l2", "External review", "Out", "Publish", "In" },
            { "l3", "External review", "Reject", "Start", "Back" } };
        for (String[] l : links) {
            p.appendString("r_link_name", l[0]);
            p.appendString("r_link_src_act", l[1]);
            p.appendString("r_link_src_port", l[2]);
            p.appendString("r_link_dest_act", l[3]);
            p.appendString("r_link_dest_port", l[4]);
        }
        // The three tables are keyed by activity or link name, matching the r_act_name and
        // r_link_name values set above.
        Hashtable<String, DfUIData> startLinks = new Hashtable<>(), activities = new Hashtable<>(), uiLinks = new Hashtable<>();
        startLinks.put("Start", ui("start", -1, 0, 0, 1));
        activities.put("Start", ui("Start", 150, 100, 0, 0));
        activities.put("External review", ui("External review", 300, 100, 0, 0));
        activities.put("Publish", ui("Publish", 450, 100, 0, 0));
        uiLinks.put("l1", ui("l1", -1, 0, 0, 1));
        uiLinks.put("l2", ui("l2", -1, 0, 0, 1));
        // The reject link carries srcIdx and destIdx 3 and four bend points that go from x 300
        // down to y 180, across to x 150 and back up, so it passes below the row of activities at
        // y 100.
        uiLinks.put("l3", ui("l3", -1, 0, 3, 3, new Point(300, 132), new Point(300, 180), new Point(150, 180), new Point(150, 132)));
        File f = File.createTempFile("process", ".bin");
        // Seven objects are written in a fixed order: Initiate, start links, activities, links, an
        // empty table, End and the end link; the stream is positional, so reordering them changes
        // what each part is read as.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(ui("Initiate", 20, 100, 0, 0));
            out.writeObject(startLinks);
            out.writeObject(activities);
            out.writeObject(uiLinks);
            out.writeObject(new Hashtable<String, DfUIData>());
            out.writeObject(ui("End", 600, 200, 0, 0));
            out.writeObject(ui("end", -1, 0, 0, 1));
        }
        // The diagram file is attached as content before save, so it is stored with the process
        // object.
        p.setContentType("unknown");
        p.setFile(f.getPath());
        p.save();
        return p;
    }

    /** The open workitem of the activity in the workflow. */
    public static IDfWorkitem workitem(IDfSession s, IDfWorkflow wf, String activity) throws DfException {
        // Keeps only workitems with a runtime state below 2 whose activity definition has the
        // given object name, so once Start completes the External review lookup finds the next
        // task.
        return (IDfWorkitem) s.getObjectByQualification("dmi_workitem where r_runtime_state < 2 and r_workflow_id = '" + wf.getObjectId()
            + "' and r_act_def_id in (select r_object_id from dm_activity where object_name = '" + activity + "')");
    }

    static String rect(String svg, String activity) {
        // The tempered group cannot cross a </rect>, so a match is one rect element plus the text
        // right after it, whose content starts with the first word of the name; External review
        // matches on External.
        Matcher m = Pattern.compile("<rect [^>]*>(?:(?!</rect>).)*</rect><text[^>]*>" + activity.split(" ")[0] + "<").matcher(svg);
        assertTrue(m.find(), svg);
        return m.group();
    }

    @Test
    void svgDiagramsColourActivitiesAndLinks() throws Exception {
        IDfSession s = TestRepository.newRepository();
        D2Session.initTBO(s);
        IDfProcess p = process(s, "ExtProc", 0, TestRepository.OWNER);
        // The workflow is built from the process and executed; completing Start then leaves
        // External review as the workitem passed to SVG2Process.
        IDfWorkflow wf = (IDfWorkflow) s.getObject(s.newWorkflowBuilder(p.getObjectId()).initWorkflow());
        wf.execute();
        workitem(s, wf, "Start").complete();
        IDfWorkitem wi = workitem(s, wf, "External review");

        String svg = new SVG2Process(p, wi, Map.of("External review", "x@partner.test")).getSVG();
        assertTrue(svg.startsWith("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='"), svg);
        // The current activity's rectangle carries its own fill and a title holding the address
        // mapped to its name.
        String review = rect(svg, "External review");
        assertTrue(review.contains("fill:rgb(247,153,16)") && review.contains("<title>x@partner.test</title>"), review);
        assertTrue(rect(svg, "Publish").contains("fill:rgb(255,225,0)"), svg);
        assertTrue(rect(svg, "Start").contains("fill:rgb(153,185,242)"), svg);
        assertTrue(svg.contains("stroke:rgb(255,0,0)"), svg);
        assertTrue(svg.contains("fill:rgb(20,180,20)") && svg.contains("fill:rgb(200,20,20)"), svg);
        // Initiate (radius 32) at 20,100 is the top left corner; the End oval at y 200 is the bottom (232)
        assertTrue(svg.contains("<ellipse cx='37.00' cy='37.00' rx='32.00' ry='32.00'"), svg);
        Matcher size = Pattern.compile("width='(\\d+)' height='(\\d+)'").matcher(svg);
        assertTrue(size.find());
        // Top is 100 - 32 = 68 and bottom is 232, so the expected height is 232 - 68 + 10 = 174.
        assertEquals(232 - 68 + 10, Integer.parseInt(size.group(2)));

        // With no workitem and no address map, External review falls back to Start's fill, Publish
        // gets a grey fill and no title appears.
        String plain = new SVG2Process(p, null, null).getSVG();
        assertTrue(rect(plain, "External review").contains("fill:rgb(153,185,242)"), plain);
        assertTrue(rect(plain, "Publish").contains("fill:rgb(230,230,230)"), plain);
        assertTrue(!plain.contains("<title>x@"), plain);

        // SVGProcess returns a bare <g> group holding a legend of activity kinds and the process
        // name passed to getSVG.
        String fo = new SVGProcess(p, null).getSVG("ExtProc");
        assertTrue(fo.startsWith("<g>") && fo.endsWith("</g>"), fo);
        assertTrue(fo.contains("fill:rgb(153,185,242)\" y=\"13\" x=\"1\" /><text style=\"font-size:8pt;\" x=\"15\" y=\"18\">Tache manuelle</text>"), fo);
        assertTrue(fo.contains("Tache automatique") && fo.contains("Modele de workflow: ExtProc</text>"), fo);

        // a diagram built before one of another width (55 against 65) keeps its own width
        SVG2Process early = new SVG2Process(p, null, null);
        new SVGProcess(p, null);
        assertEquals(plain, early.getSVG());
    }
}
