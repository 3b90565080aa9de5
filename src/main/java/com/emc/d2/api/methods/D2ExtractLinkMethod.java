/*
 * Updates d2_link objects from the links in the "pdf" content (with -use_pdf_format) or else the
 * "pdflink" content of the document given by -id. Each URL link is matched to a d2_link, either by
 * the object id after the ';' of a "d2link:" URL or by its old_ref. Links still at status 0 get
 * their position and style on the page and move to status 1; the others get only their source
 * document refreshed. Afterwards the "pdflink" rendition is removed if it was used, the document
 * is saved with saveLock, and any d2_link of this document version still at status 0 is deleted.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ColorUtil;
import com.emc.d2.api.d2link.ID2Link;
import com.emc.pdf.api.config.beans.PdfStructure;
import com.emc.pdf.api.links.PdfLaunchLink;
import com.emc.pdf.api.links.PdfLink;
import com.emc.pdf.api.links.PdfLinkList;
import com.emc.pdf.api.links.PdfLocalLink;
import com.emc.pdf.api.links.PdfRemoteLink;
import com.emc.pdf.api.links.PdfUrlLink;
import com.emc.pdf.api.utils.PdfUtil;
import com.lowagie.text.pdf.PdfReader;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Extract PDF links to d2 link objects 
 */

public final class D2ExtractLinkMethod implements ID2Method {

    private static final Logger LOG = C6Logger.getAPILogger(D2ExtractLinkMethod.class.getName());

    
    /**
     * use standard pdf format or pdflinks format
     * if you have defined in your pdf a core barcode, the first page 
     * of core will be used as first page of source document. 
     * The page numbers of links will be calculated in this case.
     */
    public static String USE_PDF_FORMAT = "-use_pdf_format";

    /**
     * context_id
     */
    public static String ARG_CONTEXT_ID = "-context_id";
    
   /**
    * Execute D2ExtractLinkMethod.
    *
    */

    @Override
    public D2methodBean execute(IDfSession poSession, IDfSysObject poJob,  Locale poLocale, ArgumentParser poArguments) throws Exception {
        IDfId oDoc_Id = poArguments.getIdArgument("-id");
        IDfSysObject oDoc = (IDfSysObject) poSession.getObject(oDoc_Id);
        // Without -context_id the null id is used, and that value is written to each positioned
        // link.
        IDfId psContextId = poArguments.getIdArgument(ARG_CONTEXT_ID, DfId.DF_NULLID);
        LOG.info("Using context_id : {}", psContextId.toString());
        LOG.info("Create D2LinkResolver.");
        boolean bUsePdfFormat = poArguments.getBooleanArgument(USE_PDF_FORMAT,false);
        
        // This empty list is replaced in both branches; only its size and items are read later.
        PdfLinkList oLinkList = new PdfLinkList();
        PdfReader oReader = null;
        if (bUsePdfFormat) {
        	String sFile = D2ContentManager.getFileEx(oDoc, null, "pdf", 0, false);
        	oLinkList = new PdfLinkList(sFile);
        	oReader = PdfUtil.getPdfReader(sFile);
        	LOG.info("Use standard pdf Format.");
        }
        else {
            String sFile = D2ContentManager.getFileEx(oDoc, null, "pdflink", 0, false);
            oLinkList = new PdfLinkList(sFile);
            oReader = PdfUtil.getPdfReader(sFile);
        	LOG.info("Use link pdf Format.");
        }
        PdfStructure oPdfAnalyser = new PdfStructure(oReader);
        // Link pages are made relative to the start of the "core" part. If core starts on page 3,
        // iStartPage becomes 2, so a link on page 5 is saved as src_page 3. A start page of 0
        // leaves the offset at 0, so pages are kept as they are.
        int iStartPage = oPdfAnalyser.getStartPage("core");
        if (iStartPage != 0 ) iStartPage--;
        LOG.trace("Core Start Page :{}",Integer.toString(iStartPage));
        for (int iLink=0;iLink<oLinkList.size();iLink++) {
            ID2Link oD2Link = null;
            PdfLink oPdfLink = oLinkList.get(iLink);
            if (oPdfLink instanceof PdfUrlLink) {
                PdfUrlLink oPdfUrlLink = (PdfUrlLink) oPdfLink;
                String sUrl = oPdfUrlLink.getURL();
                if (sUrl.startsWith("d2link:")) {
                    // Everything after the first ';' is the d2_link id, so "d2link:x;0900abc"
                    // yields "0900abc". Without a ';', indexOf gives -1 and the whole URL is used.
                    int iPos = sUrl.indexOf(";");
                    IDfId oD2Link_Id = new DfId(sUrl.substring(iPos + 1,sUrl.length()));
                    try {
                        // A failed fetch leaves oD2Link null, so the link falls into the ignored
                        // branch instead of stopping the method.
                        oD2Link = (ID2Link) poSession.getObject(oD2Link_Id);
                    }
                    catch (DfException oE) {
                        // ignore cause
                    	oD2Link = null;
                    }
                }
                else
                {
                    // Quotes in the URL are doubled so that it stays inside the DQL string
                    // literal.
                    oD2Link = (ID2Link) poSession.getObjectByQualification("d2_link where old_ref='" + sUrl.replace("'", "''") + "'");
                }
                // Status 0 marks a link not yet placed in the PDF. Setting it to 1 here keeps it
                // out of the delete at the end of the method.
                if (oD2Link != null && oD2Link.getInt("link_status")==0) {
                    LOG.info("Update position information of d2link ID : {}",oD2Link.getObjectId());
                    oD2Link.setId("src_doc_chron_id", oDoc.getChronicleId());
                    oD2Link.setString("src_doc_version", oDoc.getVersionLabels().getImplicitVersionLabel());
                    oD2Link.setId("context_id", psContextId);
                    // The page is stored relative to the core start computed above.
                    oD2Link.setInt("src_page", oPdfUrlLink.getPage()-iStartPage);
                    oD2Link.setSrcLlx(oPdfUrlLink.getPositionLeft());
                    oD2Link.setSrcLly(oPdfUrlLink.getPositionBottom());
                    oD2Link.setSrcUrx(oPdfUrlLink.getPositionRight());
                    oD2Link.setSrcUry(oPdfUrlLink.getPositionTop());
                    oD2Link.setString("high_light", oPdfUrlLink.getHighLight());
                    oD2Link.setString("border_color", ColorUtil.colorToHtml(oPdfUrlLink.getBorderColor()));
                    oD2Link.setInt("border_width", oPdfUrlLink.getBorderWidth());
                    oD2Link.setString("border_style", oPdfUrlLink.getBorderStyle());
                    oD2Link.setString("quad_points", oPdfUrlLink.getQuadPositionsAsString());
                    // Every link positioned here is typed as 2 with a "GotoR" action, whatever its
                    // URL was.
                    oD2Link.setInt("link_type", 2);
                    oD2Link.setString("action_type", "GotoR");
                    oD2Link.setInt("link_status", 1);
                    oD2Link.save();
                }
                else if (oD2Link != null) {
                    LOG.info("Update source information of d2link ID : {}",oD2Link.getObjectId());
                    oD2Link.setId("src_doc_chron_id", oDoc.getChronicleId());
                    oD2Link.setString("src_doc_version", oDoc.getVersionLabels().getImplicitVersionLabel());
                    oD2Link.save();
                }
                else {
                    LOG.trace("Ignore Url link");
                }
            }
            else if (oPdfLink instanceof PdfRemoteLink) {
                // remote links are left untouched
            }
            else if (oPdfLink instanceof PdfLocalLink) {
                LOG.trace("Ignore local link");
            }
            else if (oPdfLink instanceof PdfLaunchLink) {
                LOG.trace("Ignore launch link");
            }
        }
        // The "pdflink" rendition is dropped once its links have been read; with the standard pdf
        // format the content stays.
        if (!bUsePdfFormat) {
        	oDoc.removeRendition("pdflink");
        }
        // saveLock stores the removed rendition while the document stays locked.
        oDoc.saveLock();
        
        // The DQL matches d2_link objects of this chronicle id and implicit version that are still
        // at status 0. These are the links that no URL in the PDF matched in the loop above.
        StringBuilder sbDql = new StringBuilder("delete d2_link objects where ");
        sbDql.append("src_doc_chron_id").append("='").append(oDoc.getChronicleId()).append("' and ");
        sbDql.append("src_doc_version").append("='").append(oDoc.getVersionLabels().getImplicitVersionLabel()).append("' and ");
        sbDql.append("link_status").append("=").append(0).append("");
        
        IDfQuery oQuery = new DfQuery();
        IDfCollection oCollection = null;
        try {
            oQuery.setDQL(sbDql.toString());
            oCollection = oQuery.execute(poSession, IDfQuery.DF_EXEC_QUERY);
            // The delete runs through a collection that is advanced once; it is closed in the
            // finally block even if the query fails.
            oCollection.next();
        }
        finally {
            if (oCollection != null) oCollection.close();
        }
        return null;
    }

}
