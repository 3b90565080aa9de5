/*
 * Tests on-PDF links end to end against a fresh test repository. Links stored between document
 * chronicles are drawn as annotations into a PDF rendition, and their validity changes as targets
 * are versioned or destroyed. A server method turns link annotations in a rendition back into
 * stored link rows, and a link list writes local-destination annotations into a PDF. All tests
 * share one static session prepared once. The helpers build the PDFs, documents and links and read
 * annotations back keyed by their URL.
 */
package com.emc.d2.api.d2link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.d2link.resolvers.D2LinkResolvers;
import com.emc.d2.api.methods.D2Method;
import com.emc.pdf.api.links.PdfLinkList;
import com.emc.pdf.api.links.PdfLocalLink;
import com.emc.pdf.api.links.PdfUrlLink;
import com.lowagie.text.Anchor;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class D2LinkJobsTest {
    /**
     * Shared by every test and helper, and set once before any test runs.
     */
    private static IDfSession session;

    @BeforeAll
    static void setUp() throws Exception {
        session = TestRepository.newRepository();
        D2Session.initTBO(session);
        // The extraction test starts its method from a command line that logs in as this admin
        // user with the password set here.
        TestRepository.dql(session, "update dm_user objects set user_password = 'pw' where user_name = 'dmadmin'");
        // A second user with its own login, needed to show that a checkout held by one user blocks
        // another.
        TestRepository.dql(session, "create dm_user object set user_name = 'u2', set user_login_name = 'u2', set user_password = 'pw'");
    }

    /** A one-page PDF, with a link to each given URL. */
    static File pdf(String... urls) throws Exception {
        File file = Files.createTempFile("links", ".pdf").toFile();
        Document document = new Document();
        // The writer is attached before the document is opened, so everything added afterwards
        // goes into the file; with no URLs the result is one page with no annotations.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("page 1"));
        for (String url : urls) {
            Anchor anchor = new Anchor("link " + url);
            anchor.setReference(url);
            document.add(anchor);
        }
        // Closing finishes the PDF, so the file can be read as a rendition only after this call.
        document.close();
        return file;
    }

    static IDfSysObject doc(String name, File rendition, String format) throws Exception {
        IDfSysObject doc = (IDfSysObject) session.newObject("dm_document");
        doc.setObjectName(name);
        doc.setContentType("crtext");
        // The primary content is a temporary text file holding the document's name.
        doc.setFile(Files.writeString(Files.createTempFile(name, ".txt"), name).toString());
        doc.link("/Temp");
        doc.save();
        // A null rendition leaves the document with only its text content, as for the link targets
        // that are never drawn on.
        if (rendition != null) doc.addRendition(rendition.getPath(), format);
        return doc;
    }

    static ID2Link link(D2LinkManager m, IDfSysObject a, IDfId dest, String version) throws Exception {
        // Links version 1.0 of the source chronicle to the target at the given version; the later
        // checks rely on the fixed box, whose upper-right x is 100, and on the blue colour code.
        return m.addLink(a.getChronicleId(), "1.0", dest, version, null, 1, "2", "Fit", "GotoR", 10, 10, 100, 30, "I", "#0000ff", 1, "S", "", "");
    }

    static Map<String, PdfUrlLink> annotations(File file) throws Exception {
        PdfLinkList list = new PdfLinkList(file);
        Map<String, PdfUrlLink> result = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            // Every annotation is expected to be a URL link; any other kind would fail this cast.
            PdfUrlLink link = (PdfUrlLink) list.get(i);
            assertEquals(1, link.getPage());
            // Keyed by URL, which for drawn links is "d2link:;" followed by the link's object id,
            // so each link can be looked up by id.
            result.put(link.getURL(), link);
        }
        return result;
    }

    @Test
    void linksInPdfRenditions() throws Exception {
        // Only A has a PDF rendition, and it starts with no annotations; B and C are plain
        // targets.
        IDfSysObject a = doc("A", pdf(), "pdf");
        IDfSysObject b = doc("B", null, null);
        IDfSysObject c = doc("C", null, null);
        D2LinkResolvers resolvers = new D2LinkResolvers(session, null);
        D2LinkManager m = new D2LinkManager(session, resolvers);
        ID2Link l = link(m, a, b.getChronicleId(), "1.0");
        assertEquals(ID2Link.D2_LINK_TYPE_ONPDF, l.getInt("link_type"));
        assertEquals(100, l.getSrcUrx(), 0.01);
        // The validity map is keyed by the link's object id as a string.
        assertEquals("d2_link_valid", resolvers.getLinkValidityForSrcDoc(a.getChronicleId(), "1.0").get(l.getObjectId().getId()));
        // This link targets page 2 of a one-page rendition; the view below holds only three
        // annotations, and this link is not among them.
        assertEquals(b.getObjectId(), m.addLink(a.getChronicleId(), "1.0", b.getChronicleId(), "1.0", b.getObjectId(), 2, "1", "Fit", "GotoR",
            1, 1, 5, 5, "I", "#0000ff", 1, "S", "", "").getId("context_id"));

        // Version 3.0 of B does not exist, so this link points at a missing version.
        ID2Link missing = link(m, a, b.getChronicleId(), "3.0");
        ID2Link dead = link(m, a, c.getChronicleId(), "1.0");
        // Destroying C after the link is made leaves a link whose target is gone.
        c.destroy();
        Map<String, PdfUrlLink> view = annotations(m.getRenditionWithLinkForView(a, (File) null));
        assertEquals(3, view.size());
        // Colours traced: the valid link keeps its own "#0000ff", the missing version is drawn
        // yellow and the destroyed target red.
        assertEquals(new Color(0, 0, 255), view.get("d2link:;" + l.getObjectId()).getBorderColor());
        assertEquals(Color.YELLOW, view.get("d2link:;" + missing.getObjectId()).getBorderColor());
        assertEquals(Color.RED, view.get("d2link:;" + dead.getObjectId()).getBorderColor());
        // The export rendering draws the dead link in blue rather than the red used for viewing.
        assertEquals(Color.BLUE, annotations(m.getRenditionWithLinkForExport(a)).get("d2link:;" + dead.getObjectId()).getBorderColor());
        // A manager built without passing resolvers still draws all three links.
        assertEquals(3, annotations(new D2LinkManager(session).getRenditionWithLinkForView(a, (File) null)).size());

        b.checkout();
        // Checking in as 1.1 and CURRENT leaves the link to 1.0 pointing at an older version.
        b.checkin(false, "1.1,CURRENT");
        assertEquals("d2_link_not_latest_version", resolvers.getLinkValidityForSrcDoc(a.getChronicleId(), "1.0").get(l.getObjectId().getId()));

        assertTrue(D2LinkCheckout.checkoutByUser(session, a.getObjectId(), "pc1"));
        // A second checkout by the same user on the same machine name still succeeds.
        assertTrue(D2LinkCheckout.checkoutByUser(session, a.getObjectId(), "pc1"));
        IDfSession u2 = TestRepository.login(session.getDocbaseName(), "u2", "pw");
        assertFalse(D2LinkCheckout.checkoutByUser(u2, a.getObjectId(), "pc2"));
        // Only one checkout row exists, despite three calls.
        assertEquals("1", TestRepository.dql(session, "select count(*) from d2_link_checkout where document_id = '" + a.getObjectId() + "'"));
    }

    static ID2Link newLink(IDfSysObject a, String oldRef) throws Exception {
        // A bare link row with status NEW: it has no type, page or box until the extraction method
        // fills them in from an annotation.
        ID2Link link = D2Link.newObject(session);
        link.setId("src_doc_chron_id", a.getChronicleId());
        link.setString("src_doc_version", "1.0");
        link.setString("old_ref", oldRef);
        link.setInt("link_status", ID2Link.D2_LINK_STATUS_NEW);
        link.save();
        return link;
    }

    @Test
    void extractLinksMethod() throws Throwable {
        IDfSysObject a = doc("A2", null, null);
        ID2Link l1 = newLink(a, null);
        ID2Link l2 = newLink(a, "http://x");
        ID2Link l3 = newLink(a, null);
        // Three annotations: one naming l1's id, a plain URL equal to l2's old_ref, and one naming
        // an id with no link row; l3 gets no annotation.
        a.addRendition(pdf("d2link:;" + l1.getObjectId(), "http://x", "d2link:;0900000000009999").getPath(), "pdflink");
        D2Method.main(new String[] { "-class_name", "com.emc.d2.api.methods.D2ExtractLinkMethod", "-docbase_name", session.getDocbaseName(),
            "-user_name", "dmadmin", "-password", "pw", "-id", a.getObjectId().getId() });
        for (ID2Link l : new ID2Link[] { l1, l2 }) {
            l.fetch(null);
            // l1 is matched by its id and l2 by its old_ref; both become current and take their
            // page and box from the annotation.
            assertEquals(ID2Link.D2_LINK_STATUS_CURRENT, l.getInt("link_status"));
            assertEquals(ID2Link.D2_LINK_TYPE_ONPDF, l.getInt("link_type"));
            assertEquals(1, l.getInt("src_page"));
            assertEquals("1.0", l.getString("src_doc_version"));
            assertTrue(l.getSrcUrx() > l.getSrcLlx() && l.getSrcUry() > l.getSrcLly());
        }
        // The NEW link with no annotation is deleted.
        assertEquals("0", TestRepository.dql(session, "select count(*) from d2_link where r_object_id = '" + l3.getObjectId() + "'"));
        a.fetch(null);
        // The pdflink rendition is removed once its links are read.
        assertEquals("0", TestRepository.dql(session, "select count(*) from dmr_content where any parent_id = '" + a.getObjectId() + "' and full_format = 'pdflink'"));
    }

    @Test
    void applyLocalLinkAndMissingFile() throws Exception {
        PdfLinkList list = new PdfLinkList();
        // A local link to page 1 with no destination set.
        list.add(new PdfLocalLink(1, null));
        File out = Files.createTempFile("local", ".pdf").toFile();
        list.apply(pdf(), new FileOutputStream(out));
        PdfReader reader = new PdfReader(out.getPath());
        // Reads the first annotation's action destination array; its second entry is the FIT name,
        // so a null destination yields a fit-page view.
        assertEquals(PdfName.FIT, reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsDict(PdfName.A).getAsArray(PdfName.D).getAsName(1));

        boolean[] closed = { false };
        // A stream that records whether it was closed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream() { @Override public void close() { closed[0] = true; } };
        assertThrows(IOException.class, () -> list.apply(new File(out.getPath() + ".missing"), stream));
        // The stream is closed even though apply fails on a missing source file.
        assertTrue(closed[0]);
    }
}
