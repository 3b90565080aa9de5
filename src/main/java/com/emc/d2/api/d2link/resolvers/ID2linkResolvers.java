/*
 * Contract for resolving stored D2 links: building PDF annotations from link records, grading
 * every link of a source document version, and the repository lookups behind that grading.
 * getContextId reports the assembly context that, in D2LinkResolvers, chooses between plain and
 * assembly-limited grading.
 */
package com.emc.d2.api.d2link.resolvers;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.d2link.ID2Link;
import com.emc.pdf.api.links.PdfLink;

import java.util.List;
import java.util.Map;

public interface ID2linkResolvers {

    public PdfLink getPdfLink(ID2Link d2Link, String linkValidityStatus) throws DfException;

    /**
     * Returns link id → validity status for links of the source chronicle whose version is at or
     * below srcDocVs.
     */
    public Map<String /*linkId*/, String /*validity*/> getLinkValidityForSrcDoc(IDfId srcDocId, String srcDocVs) throws DfException;

    public IDfId getContextId();

    /**
     * Keys join the source chronicle id and version with "_".
     */
    public Map<String /*SrcDocId_SrcDocVersion*/, List<IDfId> /*r_object_id*/> getAllLinkIdGroupBySrcDocId() throws DfException;

    public Map<IDfId /*ChronId*/, Map<String, Object>> getAllLatestDestDocumentForSrcDocId(IDfId srcDocId, String srcDocVs) throws DfException;

    public String getStrDocDestIdFromLink(IDfId srcDocId, String srcDocVs) throws DfException;

    public Map<String, String> computeValidityOfLink(IDfId srcDocId, String srcDocVs) throws DfException;

    public Map<String, String> computeValidityOfLinkInAssembly(IDfId srcDocId, String srcDocVs) throws DfException;

    public Map<IDfId /*ChronId*/, String /*r_version_label*/> getAllDestDocumentForSrcDocIdInAssembly(IDfId srcDocId, String srcDocVs) throws DfException;

    public String getStrListAssemblyId() throws DfException;

    public Map<IDfId /*chronoId*/, IDfId/*DocId*/> getAllLatestDocumentInAssembly() throws DfException;

    public List<IDfId> getAllDocIdInAssembly(IDfId srcDocId, String srcDocVs) throws DfException;

    public Map<IDfId /*ChronId*/, String /*r_version_label*/> getAllDestDocumentForSrcDoc(IDfId srcDocId, String srcDocVs) throws DfException;
}
