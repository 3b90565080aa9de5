/*
 * Turns stored D2 link records into PDF link annotations and grades each link of a source document
 * against the repository, using DQL queries run on the session given at construction. The context
 * id picks the mode. With a null context, links are checked against current destination versions.
 * With a set context, destination versions are limited to components of that assembly, and the
 * extra "d2_link_not_in_application" grade can appear. Helper queries build per-chronicle maps of
 * destination versions and labels, which the validity methods then look up for each link row.
 */
package com.emc.d2.api.d2link.resolvers;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ColorUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.d2link.ID2Link;
import com.emc.pdf.api.links.PdfLaunchLink;
import com.emc.pdf.api.links.PdfLink;
import com.emc.pdf.api.links.PdfLocalLink;
import com.emc.pdf.api.links.PdfUrlLink;
import com.lowagie.text.Rectangle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Resolver bound to one session and one assembly context for its whole life; both fields are
 * assigned only in the constructor.
 */
public class D2LinkResolvers implements ID2linkResolvers {

    private static final Logger LOG = C6Logger.getAPILogger(D2LinkResolvers.class.getName());

    /**
     * Session that every DQL query and qualification lookup runs against.
     */
    protected IDfSession m_session;

    /**
     * Assembly (book) id used in the book_id and context_id filters, or DF_NULLID when no context
     * was given; it is never null after construction.
     */
    protected IDfId m_contextId; 

    public D2LinkResolvers(IDfSession session, IDfId contextId) {
        m_session = session;
        // Null, a null id and an empty id string all collapse to DF_NULLID, so later code only
        // needs isNull() to tell whether a context was set.
        if (contextId == null || contextId.isNull() || (contextId.getId()).length() <= 0) {
            m_contextId = DfId.DF_NULLID;
        } else {
            m_contextId = contextId;
        }
    }

    /**
     * Builds a PDF link from the record's action_type: "URL" and "GotoR" give a URL link,
     * "GotoNamed" and "Goto" give a local link, "Launch" gives a launch link, and any other type
     * returns null. Every branch copies page, position, border, highlight and style, and sets quad
     * points only when the stored string is non-empty. The validity status changes the border only
     * in the "GotoR" branch.
     */
    @Override
    public PdfLink getPdfLink(ID2Link d2link, String validity) throws DfException {
        PdfUrlLink urlLink = null;
        PdfLocalLink localLink = null;
        PdfLaunchLink launchLink = null;

        // A null status becomes empty so the equals checks below never see null and fall through
        // to the stored border.
        if (validity == null) validity = "";

        String actionType = d2link.getString("action_type");
        // The rectangle takes the stored corners in the order urx, ury, llx, lly.
        Rectangle position = new Rectangle(d2link.getSrcUrx(), d2link.getSrcUry(), d2link.getSrcLlx(), d2link.getSrcLly());

        if (actionType.equals("URL")) {
            urlLink = new PdfUrlLink();
            urlLink.setURL(d2link.getString("dest_page"));
            urlLink.setPage(d2link.getInt("src_page"));
            urlLink.setPosition(position);
            urlLink.setBorderColor(ColorUtil.htmlToColor(d2link.getString("border_color")));
            urlLink.setBorderWidth(d2link.getInt("border_width"));
            urlLink.setHighLight(d2link.getString("high_light"));
            urlLink.setBorderStyle(d2link.getString("border_style"));
            if (d2link.getString("quad_points").length() != 0) {
                urlLink.setQuadPositions(d2link.getString("quad_points"));
            }
            return urlLink;
        }

        if (actionType.equals("GotoR")) {
            //   d2 internal link
            urlLink = new PdfUrlLink("d2link:;" + d2link.getObjectId());
            // The status overrides the stored border: an invalid version gets yellow and a dead
            // link red, both 2 wide. Any other status, such as "d2_link_valid" or "", keeps the
            // stored colour and width.
            if (validity.equals("d2_link_invalid_version")) {
                //yellow border color
                urlLink.setBorderColor(Color.YELLOW);
                urlLink.setBorderWidth(2);
            } else if (validity.equals("d2_link_dead")) {
                urlLink.setBorderColor(Color.RED);
                urlLink.setBorderWidth(2);
            } else {
                urlLink.setBorderColor(ColorUtil.htmlToColor(d2link.getString("border_color")));
                urlLink.setBorderWidth(d2link.getInt("border_width"));
            }
            urlLink.setPosition(position);
            urlLink.setPage(d2link.getInt("src_page"));
            urlLink.setHighLight(d2link.getString("high_light"));
            urlLink.setBorderStyle(d2link.getString("border_style"));
            if (d2link.getString("quad_points").length() != 0) {
                urlLink.setQuadPositions(d2link.getString("quad_points"));
            }
            return urlLink;
        }

        if (actionType.equals("GotoNamed")) {
            // Named destinations pass dest_page through unchanged as the destination name.
            localLink = new PdfLocalLink(d2link.getString("dest_page"));
            localLink.setPage(d2link.getInt("src_page"));
            localLink.setPosition(position);
            localLink.setBorderColor(ColorUtil.htmlToColor(d2link.getString("border_color")));
            localLink.setBorderWidth(d2link.getInt("border_width"));
            localLink.setHighLight(d2link.getString("high_light"));
            localLink.setBorderStyle(d2link.getString("border_style"));
            if (d2link.getString("quad_points").length() != 0) {
                localLink.setQuadPositions(d2link.getString("quad_points"));
            }
            return localLink;
        }

        if (actionType.equals("Goto")) {
            // dest_page must hold a decimal page number here; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            localLink = new PdfLocalLink(Integer.parseInt(d2link.getString("dest_page")), d2link.getString("dest_zone_view"));

            localLink.setPage(d2link.getInt("src_page"));
            localLink.setPosition(position);
            localLink.setBorderColor(ColorUtil.htmlToColor(d2link.getString("border_color")));
            localLink.setBorderWidth(d2link.getInt("border_width"));
            localLink.setHighLight(d2link.getString("high_light"));
            localLink.setBorderStyle(d2link.getString("border_style"));
            if (d2link.getString("quad_points").length() != 0) {
                localLink.setQuadPositions(d2link.getString("quad_points"));
            }
            return localLink;
        }

        if (actionType.equals("Launch")) {

            String parameters = null;
            String operation = null;
            // The whole dest_page is kept as the application path and is also split on '&'.
            // Example: "viewer.exe&/p" gives operation "viewer.exe" and parameters "/p". With no
            // '&' the parameters stay null, and with two or more '&' they are also left null.
            String pathApplication = d2link.getString("dest_page");
            String strDestComplement[] = d2link.getString("dest_page").split("&");
            if (strDestComplement.length >= 1) {
                operation = strDestComplement[0];
            }
            if (strDestComplement.length == 2) {
                parameters = strDestComplement[1];
            }

            launchLink = new PdfLaunchLink(operation, pathApplication, parameters, false, null);
            launchLink.setBorderColor(ColorUtil.htmlToColor(d2link.getString("border_color")));
            launchLink.setBorderWidth(d2link.getInt("border_width"));
            launchLink.setPosition(position);
            launchLink.setPage(d2link.getInt("src_page"));
            launchLink.setHighLight(d2link.getString("high_light"));
            launchLink.setBorderStyle(d2link.getString("border_style"));
            if (d2link.getString("quad_points").length() != 0) {
                launchLink.setQuadPositions(d2link.getString("quad_points"));
            }

            return launchLink;

        }

        // Reached for any action_type not matched above, so callers must handle a null link.
        return null;
    }

    /**
     * Times the grading and logs the stopwatch at debug level; whether a context id was set
     * decides which grading method runs.
     */
    @Override
    public Map<String /*linkId*/, String /*validity*/> getLinkValidityForSrcDoc(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<String, String> result = new HashMap<String, String>();

        StopWatch stopWatch = new StopWatch(true);
        if (m_contextId.isNull()) {
            result = computeValidityOfLink(srcDocId, srcDocVs);
        } else {
            result = computeValidityOfLinkInAssembly(srcDocId, srcDocVs);
        }

        LOG.debug("************* {} *************", stopWatch);

        return result;
    }

    /**
     * Grades each link of the source chronicle whose src_doc_version is at or below srcDocVs
     * (string comparison) and that carries the fixed context id. Deleted links get
     * "d2_link_deleted", and URL and Launch links get their action type. A link with no current
     * destination version is "d2_link_dead", and one whose version appears among the current
     * labels is "d2_link_valid". Otherwise an all-versions lookup chooses between
     * "d2_link_invalid_version" and "d2_link_not_latest_version".
     */
    @Override
    public Map<String, String> computeValidityOfLink(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<IDfId /*ChronId*/, Map<String, Object>> mLatestDestDoc = this.getAllLatestDestDocumentForSrcDocId(srcDocId, srcDocVs);

        Map<String /*LinkId*/, String /*validity*/> result = new HashMap<String, String>();

        StringBuilder dql = new StringBuilder().append("select r_object_id,dest_doc_chron_id,dest_doc_version,action_type,link_status").append(" from ").append("d2_link").append(" where src_doc_chron_id " + "='").append(srcDocId)
          .append("' and ").append("src_doc_version").append(" <='").append(escapeDqlLiteral(srcDocVs)).append("' and context_id='").append("0000000000000000").append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                IDfId destDocChronId = col.getId("dest_doc_chron_id");
                String destDocVersion = col.getString("dest_doc_version");
                String linkId = col.getString(DfDocbaseConstants.R_OBJECT_ID);
                String actionType = col.getString("action_type");
                int linkStatus = col.getInt("link_status");
                // Deletion is checked before the action type, so a deleted URL link reports
                // "d2_link_deleted" rather than "URL".
                if (linkStatus == ID2Link.D2_LINK_STATUS_DELETED) {
                    result.put(linkId, "d2_link_deleted");
                } else if (actionType.equals("URL") || actionType.equals("Launch")) {
                    result.put(linkId, actionType);
                } else {
                    Map<String, Object> detailDoc = mLatestDestDoc.get(destDocChronId);
                    List<String> versionLabel = null;
                    IDfId currentId = null;
                    if (detailDoc != null) {
                        currentId = (IDfId) detailDoc.get(DfDocbaseConstants.R_OBJECT_ID);
                        versionLabel = StringUtil.split((String) detailDoc.get(DfDocbaseConstants.R_VERSION_LABEL), ",");
                    }
                    if (detailDoc == null) {//dead_link, no document found
                        result.put(linkId, "d2_link_dead");
                    } else {
                        // Example: current labels "1.2,CURRENT" and a link to "1.2" give
                        // "d2_link_valid"; a link to "1.0" falls through to the all-versions
                        // lookup.
                        if (currentId != null && versionLabel.contains(destDocVersion)) {
                            result.put(linkId, "d2_link_valid");
                        } else {
                            // "(all)" searches every version of the chronicle, so this finds
                            // whether the linked label still exists on some non-current version.
                            IDfId destdoc = m_session.getIdByQualification("dm_sysobject (all)" + " where " + DfDocbaseConstants.I_CHRONICLE_ID + "='" + destDocChronId + "' and any " + DfDocbaseConstants.R_VERSION_LABEL
                              + " " + "='" + escapeDqlLiteral(destDocVersion) + "'");
                            // No version carries the linked label any more, although the chronicle
                            // still has a current version.
                            if (destdoc.isNull()) {
                                result.put(linkId, "d2_link_invalid_version");
                            } else if (!destdoc.isNull() && currentId != null && !versionLabel.contains(destDocVersion)) {
                                result.put(linkId, "d2_link_not_latest_version");
                            } else {
                                result.put(linkId, "d2_link_dead");
                            }
                        }
                    }
                }
            }
        } finally {

            if (col != null)
                col.close();
        }

        return result;
    }

    /**
     * Assembly variant that grades links recorded under either the fixed context id or this
     * resolver's context. It first loads two maps: labels of destination versions that are
     * assembly components, and labels of every version of each destination chronicle. A linked
     * version that exists only outside the assembly becomes "d2_link_not_in_application", and one
     * found among the assembly labels is valid.
     */
    @Override
    public Map<String, String> computeValidityOfLinkInAssembly(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<IDfId /*ChronId*/, String> mLatestDestDoc = this.getAllDestDocumentForSrcDocIdInAssembly(srcDocId, srcDocVs);
        Map<IDfId /*ChronId*/, String> mAllDestDoc = this.getAllDestDocumentForSrcDoc(srcDocId, srcDocVs);

        Map<String /*LinkId*/, String /*validity*/> result = new HashMap<String, String>();

        String dql = "select r_object_id,dest_doc_chron_id,dest_doc_version,action_type,link_status" + " from d2_link where src_doc_chron_id " + "='" + srcDocId + "' and src_doc_version <='" + escapeDqlLiteral(srcDocVs) + "' and context_id in (" + "'" + "0000000000000000"
          + "','" + m_contextId + "')";

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                IDfId destDocChronId = col.getId("dest_doc_chron_id");
                String destDocVersion = col.getString("dest_doc_version");
                String linkId = col.getString(DfDocbaseConstants.R_OBJECT_ID);
                String actionType = col.getString("action_type");
                int linkStatus = col.getInt("link_status");

                // Labels across all versions of the destination chronicle, or null when the
                // chronicle has no version; this separates a missing document from one that only
                // lies outside the assembly.
                List<String> versionLabelDestDoc = null;
                if (mAllDestDoc.containsKey(destDocChronId)) {
                    versionLabelDestDoc = StringUtil.split(mAllDestDoc.get(destDocChronId), ",");
                }
                if (linkStatus == ID2Link.D2_LINK_STATUS_DELETED) {
                    result.put(linkId, "d2_link_deleted");
                } else if (actionType.equals("URL") || actionType.equals("Launch")) {
                    result.put(linkId, actionType);
                } else {
                    // Labels of the chronicle's versions that are components of the assembly; null
                    // when none of its versions belongs to the assembly.
                    List<String> versionLabel = null;
                    if (mLatestDestDoc.containsKey(destDocChronId)) {
                        versionLabel = StringUtil.split(mLatestDestDoc.get(destDocChronId), ",");
                    }
                    // The order matters. With neither map holding the chronicle, the link is dead.
                    // If only the all-versions labels hold the chronicle and they contain the
                    // linked version, that version exists outside the assembly. Only after these
                    // checks is a match in the assembly labels counted as valid.
                    if (versionLabel == null && versionLabelDestDoc == null) {//dead_link, no document found
                        result.put(linkId, "d2_link_dead");
                    } else if (versionLabel == null && versionLabelDestDoc != null && versionLabelDestDoc.contains(destDocVersion)) {
                        result.put(linkId, "d2_link_not_in_application");
                    } else if (versionLabel != null && versionLabel.contains(destDocVersion)) {
                        result.put(linkId, "d2_link_valid");
                    } else {
                        // Looks for an assembly component of the chronicle with a label that sorts
                        // after the linked version in DQL string comparison. Example: a link to
                        // "1.0" and a component labelled "1.1" gives "d2_link_not_latest_version".
                        IDfId destdoc = m_session.getIdByQualification("dm_sysobject (all)" + " where " + DfDocbaseConstants.I_CHRONICLE_ID + "='" + destDocChronId + "' and any " + DfDocbaseConstants.R_VERSION_LABEL + " >'"
                          + escapeDqlLiteral(destDocVersion) + "' and r_object_id in " + "(select component_id from dm_assembly where book_id in (" + getStrListAssemblyId() + "))");
                        if (!destdoc.isNull()) {
                            result.put(linkId, "d2_link_not_latest_version");
                        } else if (versionLabel != null && versionLabelDestDoc != null && versionLabelDestDoc.contains(destDocVersion)) {
                            result.put(linkId, "d2_link_invalid_version");
                        } else {
                            result.put(linkId, "d2_link_dead");
                        }
                    }
                }
            }
        } finally {
            if (col != null)
                col.close();
        }

        return result;
    }

    /**
     * Returns the distinct destination chronicle ids of links from exactly srcDocVs, each quoted
     * and comma-joined (for example 'id1','id2') for use in a DQL IN list. Returns "" when there
     * are no links. Unlike the other lookups, the version is matched with = rather than <=.
     */
    @Override
    public String getStrDocDestIdFromLink(IDfId srcDocId, String srcDocVs) throws DfException {

        StringBuffer result = new StringBuffer(1024);
        StringBuffer dql = new StringBuffer(128);

        dql.append("select distinct dest_doc_chron_id from d2_link where ").append("src_doc_chron_id").append(" = '").append(srcDocId);
        dql.append("' and ").append("src_doc_version").append("='").append(escapeDqlLiteral(srcDocVs)).append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                // A comma goes before every id except the first, so the list has no leading or
                // trailing separator.
                if (result.length() != 0) {
                    result.append(',');
                }
                result.append('\'');
                result.append(col.getId("dest_doc_chron_id"));
                result.append('\'');
            }
        } finally {
            if (col != null)
                col.close();
        }
        return result.toString();
    }

    /**
     * Maps each destination chronicle of the source's links (versions up to srcDocVs) to the
     * current version's r_object_id and its r_version_label values joined with commas. Without
     * "(all)", DQL returns only current versions, so a chronicle missing from this map is graded
     * dead by computeValidityOfLink.
     */
    @Override
    public Map<IDfId /*ChronId*/, Map<String, Object>> getAllLatestDestDocumentForSrcDocId(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<IDfId /*ChronId*/, Map<String, Object>> mDocSequence = new HashMap<IDfId, Map<String, Object>>();
        StringBuffer dql = new StringBuffer(256);
        dql.setLength(0);
        dql.append("select r_object_id,i_chronicle_id,r_version_label from dm_sysobject where i_chronicle_id in (");
        dql.append("select distinct dest_doc_chron_id from d2_link where ").append("src_doc_chron_id").append(" = '").append(srcDocId);
        dql.append("' and ").append("src_doc_version").append("<='").append(escapeDqlLiteral(srcDocVs)).append("'");
        dql.append(")");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                Map<String, Object> detailObject = new HashMap<String, Object>();
                detailObject.put(DfDocbaseConstants.R_OBJECT_ID, col.getId(DfDocbaseConstants.R_OBJECT_ID));
                detailObject.put(DfDocbaseConstants.R_VERSION_LABEL, col.getAllRepeatingStrings(DfDocbaseConstants.R_VERSION_LABEL, ","));
                // If two rows share a chronicle id, the one read last replaces the earlier entry.
                mDocSequence.put(col.getId(DfDocbaseConstants.I_CHRONICLE_ID), detailObject);
            }
        } finally {
            if (col != null)
                col.close();
        }

        return mDocSequence;
    }

    /**
     * Maps each destination chronicle to the labels of those of its versions that are assembly
     * components, searching all versions with "(all)". Rows are ordered by chronicle id so each
     * chronicle's rows arrive together. Labels accumulate until the chronicle changes, are stored
     * then, and are stored once more after the loop.
     */
    @Override
    public Map<IDfId /*ChronId*/, String /*r_version_label*/> getAllDestDocumentForSrcDocIdInAssembly(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<IDfId /*ChronId*/, String /*r_version_label*/> mDocSequence = new HashMap<IDfId, String>();
        StringBuffer dql = new StringBuffer(256);
        dql.setLength(0);
        dql.append("select r_object_id,i_chronicle_id,r_version_label from dm_sysobject (all) where i_chronicle_id in (");
        dql.append("select distinct dest_doc_chron_id from d2_link where ").append("src_doc_chron_id").append("= '").append(srcDocId);
        dql.append("' and ").append("src_doc_version").append("<='").append(escapeDqlLiteral(srcDocVs)).append("'");
        dql.append(") and r_object_id in (select component_id from dm_assembly where book_id " + "in (").append(getStrListAssemblyId()).append(")) order by i_chronicle_id");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            String versionLabel = "";
            IDfId chronIdold = DfId.DF_NULLID;

            while (col.next()) {
                IDfId chronId = col.getId(DfDocbaseConstants.I_CHRONICLE_ID);
                if (!chronIdold.isNull() && !chronId.equals(chronIdold)) {
                    mDocSequence.put(chronIdold, versionLabel);
                    versionLabel = "";
                }
                // Each row appends a comma and that version's labels. Example: one chronicle's
                // rows "1.0" and "1.1,CURRENT" build ",1.0,1.1,CURRENT".
                versionLabel = versionLabel + "," + col.getAllRepeatingStrings(DfDocbaseConstants.R_VERSION_LABEL, ",");
                chronIdold = chronId;

            }
            // Stores the last chronicle read, which the in-loop store never reaches.
            mDocSequence.put(chronIdold, versionLabel);
        } finally {
            if (col != null)
                col.close();
        }

        return mDocSequence;
    }

    /**
     * Same grouping as getAllDestDocumentForSrcDocIdInAssembly but without the assembly filter, so
     * the labels cover every version of each destination chronicle.
     * computeValidityOfLinkInAssembly uses it to see whether a linked version exists at all.
     */
    @Override
    public Map<IDfId /*ChronId*/, String /*r_version_label*/> getAllDestDocumentForSrcDoc(IDfId srcDocId, String srcDocVs) throws DfException {

        Map<IDfId /*ChronId*/, String /*r_version_label*/> mDocSequence = new HashMap<IDfId, String>();
        StringBuffer dql = new StringBuffer(256);
        dql.setLength(0);
        dql.append("select r_object_id,i_chronicle_id,r_version_label from dm_sysobject (all) where i_chronicle_id in (");
        dql.append("select distinct dest_doc_chron_id from d2_link where ").append("src_doc_chron_id").append("= '").append(srcDocId);
        dql.append("' and ").append("src_doc_version").append("<='").append(escapeDqlLiteral(srcDocVs)).append("'");
        dql.append(") order by i_chronicle_id");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            String versionLabel = "";
            IDfId chronIdold = DfId.DF_NULLID;

            while (col.next()) {
                IDfId chronId = col.getId(DfDocbaseConstants.I_CHRONICLE_ID);
                if (!chronIdold.isNull() && !chronId.equals(chronIdold)) {
                    mDocSequence.put(chronIdold, versionLabel);
                    versionLabel = "";
                }
                versionLabel = versionLabel + "," + col.getAllRepeatingStrings(DfDocbaseConstants.R_VERSION_LABEL, ",");
                chronIdold = chronId;

            }
            mDocSequence.put(chronIdold, versionLabel);
        } finally {
            if (col != null)
                col.close();
        }

        return mDocSequence;
    }

    /**
     * Groups link ids by source chronicle and version, keyed "chronId_version". It covers on-PDF
     * links of every component of this assembly, recorded under this context or the fixed one.
     */
    @Override
    public Map<String /*SrcDocId_SrcDocVersion*/, List<IDfId> /*r_object_id*/> getAllLinkIdGroupBySrcDocId() throws DfException {
        Map<String /*SrcDocId_SrcDocVersion*/, List<IDfId> /*r_object_id*/> result = new HashMap<String, List<IDfId>>();

        StringBuffer dql = new StringBuffer(128);
        dql.append("select src_doc_chron_id,src_doc_version,r_object_id from d2_link where context_id in ('").append(m_contextId).append("','").append("0000000000000000");
        dql.append("') and src_doc_chron_id in (select component_chron_id from dm_assembly where book_id='").append(m_contextId).append("')");

        // The ordering is required: the loop below starts a new group only when the source pair
        // changes. Unsorted rows would split one pair into several runs, and each later run would
        // overwrite the earlier list.
        dql.append(" and ").append("link_type").append("=").append(ID2Link.D2_LINK_TYPE_ONPDF).append(" order by src_doc_chron_id,src_doc_version;");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            String srcDocId = null;
            String srcDocIdTmp = null;
            String srcDocVersionTmp = null;
            String srcDocVersion = null;
            boolean ok = true;
            boolean boucle = false;
            // An empty result leaves boucle false, so the loop never runs and an empty map is
            // returned.
            if (col.next()) {
                srcDocId = col.getString("src_doc_chron_id");
                srcDocVersion = col.getString("src_doc_version");
                boucle = true;
            }
            // Each outer pass collects one run of rows. The inner loop adds the current row,
            // advances, and stops on a new source pair (held in the Tmp variables) or at the end.
            // Example: rows (A,1.0,L1), (A,1.0,L2), (B,1.0,L3) give "A_1.0"→[L1,L2] and
            // "B_1.0"→[L3].
            while (boucle) {
                List<IDfId> mDestDoc = new ArrayList<IDfId>();
                ok = true;
                while (ok) {
                    mDestDoc.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
                    if (col.next()) {
                        srcDocIdTmp = col.getString("src_doc_chron_id");
                        srcDocVersionTmp = col.getString("src_doc_version");
                        if (srcDocIdTmp.equals(srcDocId) && srcDocVersionTmp.equals(srcDocVersion)) {
                            ok = true;
                        } else {
                            ok = false;
                        }
                    } else {
                        ok = false;
                        boucle = false;//Fin boucle.
                    }
                }
                result.put(srcDocId + "_" + srcDocVersion, mDestDoc);
                // The next run's first row is already current in the collection, so the next outer
                // pass adds it before calling next().
                srcDocId = srcDocIdTmp;
                srcDocVersion = srcDocVersionTmp;
            }
        } finally {
            if (col != null)
                col.close();
        }
        return result;
    }

    @Override
    public IDfId getContextId() {
        return m_contextId;
    }

    /**
     * Returns the distinct chronicle ids of the components of the assembly book named by the
     * context id; the query filters on the context id only.
     */
    @Override
    public List<IDfId> getAllDocIdInAssembly(IDfId srcDocId, String srcDocVs) throws DfException {
        List<IDfId> lChronDocId = new ArrayList<IDfId>();
        StringBuffer dql = new StringBuffer(128);
        dql.setLength(0);
        dql.append("select distinct component_chron_id from dm_assembly where book_id ='");
        dql.append(this.m_contextId).append("' group by component_chron_id");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                lChronDocId.add(col.getId(DfDocbaseConstants.COMPONENT_CHRON_ID));
            }
        } finally {

            if (col != null)
                col.close();
        }
        return lChronDocId;
    }

    /**
     * Maps each assembly component chronicle that is also some link's destination to the highest
     * component_id recorded for it, taken by DQL max() over the join of dm_assembly and d2_link.
     */
    @Override
    public Map<IDfId /*chronoId*/, IDfId/*DocId*/> getAllLatestDocumentInAssembly() throws DfException {

        Map<IDfId /*chronoId*/, IDfId/*DocId*/> mDocSequence = new HashMap<IDfId, IDfId>();

        String strListId = getStrListAssemblyId();
        StringBuffer dql = new StringBuffer(128);
        dql.setLength(0);
        dql.append("select max(component_id),component_chron_id from dm_assembly,d2_link where book_id in (");
        dql.append(strListId).append(") and component_chron_id=").append("dest_doc_chron_id").append(" group by component_chron_id");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                // The maximum is read back using the aggregate expression itself as the column
                // name.
                mDocSequence.put(col.getId(DfDocbaseConstants.COMPONENT_CHRON_ID), col.getId("max(dm_assembly.component_id)"));
            }
        } finally {
            if (col != null)
                col.close();
        }

        return mDocSequence;
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' DQL literal; for example it's
     * becomes it''s. Null is returned as null.
     */
    private static String escapeDqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Wraps the context id in single quotes, giving the one-item list used inside the "book_id in
     * (...)" clauses.
     */
    @Override
    public String getStrListAssemblyId() throws DfException {
        return '\'' + m_contextId.toString() + '\'';
    }

}
