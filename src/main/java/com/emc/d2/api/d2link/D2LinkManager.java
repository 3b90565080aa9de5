/*
 * Manages link records of type d2_link that connect a source document version to a destination,
 * and stamps them as clickable links onto a copy of the source's PDF rendition. A link set is
 * chosen in one of two ways. With no context id, it is queried from the repository for each call.
 * With a context id, it is read from a map that the constructor preloads from the resolver. The
 * static helpers keep each link's src_doc_version and link_status in step with checkin, version
 * relabelling and cancelled checkout. DQL is built by string concatenation, with text values
 * passed through escapeQuotes.
 */
package com.emc.d2.api.d2link;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.bundles.DfAttributeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.d2link.resolvers.D2LinkResolvers;
import com.emc.d2.api.d2link.resolvers.ID2linkResolvers;
import com.emc.d2.api.exceptions.D2MissingRenditionException;
import com.emc.pdf.api.links.PdfLink;
import com.emc.pdf.api.links.PdfLinkList;
import com.emc.pdf.api.utils.PdfUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class D2LinkManager
{
	/**
	 * Repository session used for every query, object fetch and save made by the instance methods.
	 */
	private final IDfSession m_session;
	/**
	 * Link ids grouped under keys of the form chronicleId + "_" + version label. It stays null
	 * unless a constructor found a non-null context id, and it is read only when m_contextId is
	 * non-null, so the null case is never dereferenced.
	 */
	private Map<String, List<IDfId>> m_link 			= null;
	/**
	 * A null id selects the query path, which uses non-contextual links only. A non-null id
	 * selects the preloaded m_link map.
	 */
	private IDfId m_contextId 							= DfId.DF_NULLID;
	private ID2linkResolvers m_linkResolvers			= null;
	/**
	 * Suffix added to bundle keys in getXmlDetailsContent. It is "" by default, or "_" plus the
	 * caller's label, so "review" gives keys like "d2_link_valid_review".
	 */
	private String m_contextLabel       			    = "";

	/**
	 * 
	 * @param p_session
	 * @throws DfException
	 */
	public D2LinkManager(IDfSession p_session) throws DfException
	{
		this.m_session = p_session;
		// A resolver built with a null id leaves m_contextId null, so this instance always queries
		// links and never fills m_link.
		this.m_linkResolvers = new D2LinkResolvers(p_session, DfId.DF_NULLID);
		m_contextId	= DfId.DF_NULLID;
	}
	
	/**
	 * 
	 * @param p_session
	 * @param p_d2LinkResolvers
	 * @throws DfException
	 */
	public D2LinkManager(IDfSession p_session, ID2linkResolvers p_d2LinkResolvers ) throws DfException
	{
		this.m_session = p_session;
		this.m_linkResolvers = p_d2LinkResolvers;
		// The context comes from the resolver and not from the caller, so the manager and the
		// resolver always agree on it.
		m_contextId	 = m_linkResolvers.getContextId();
		if (!m_contextId.isNull())
		{
			// Preloads every link of the context once, so the rendition methods can look links up
			// by key with no query.
			m_link = m_linkResolvers.getAllLinkIdGroupBySrcDocId();
		}
	}
	
	/**
	 * 
	 * @param p_session
	 * @param p_d2LinkResolvers
	 * @param psContextLabel
	 * @throws DfException
	 */
	public D2LinkManager(IDfSession p_session, ID2linkResolvers p_d2LinkResolvers , String psContextLabel) throws DfException
	{
		this.m_session = p_session;
		this.m_linkResolvers = p_d2LinkResolvers;
		m_contextId = m_linkResolvers.getContextId();
		// A null or empty label leaves m_contextLabel as "", so bundle keys carry no suffix.
		if (psContextLabel != null && psContextLabel.length() != 0) 
		{
			m_contextLabel = "_" + psContextLabel;
		}
		if (!m_contextId.isNull())
		{
			// Same preload as in the two-argument constructor. It must run after m_contextId is
			// set from the resolver.
			m_link = m_linkResolvers.getAllLinkIdGroupBySrcDocId();
		}
	}
	
	/**
	 * 
	 * @param p_srcDocChronId
	 * @param p_srcDocVs
	 * @param p_dest_doc_chron_id
	 * @param p_dest_doc_version
	 * @param p_contextId
	 * @param p_srcpage
	 * @param p_dest_page
	 * @param p_destzoomview
	 * @param p_action
	 * @param p_src_llx
	 * @param p_src_lly
	 * @param p_src_urx
	 * @param p_src_ury
	 * @param p_highlight
	 * @param p_bordercolor
	 * @param p_borderwidth
	 * @param p_borderstyle
	 * @param p_quadpoints
	 * @param p_destFileSystem
	 * @return
	 * @throws DfException
	 */
	public ID2Link addLink(IDfId p_srcDocChronId,
			String p_srcDocVs, 
			IDfId p_dest_doc_chron_id,
			String p_dest_doc_version,
			IDfId p_contextId,
			int p_srcpage,
			String p_dest_page,
			String p_destzoomview,
			String p_action,
			float p_src_llx,
			float p_src_lly,
			float p_src_urx,
			float p_src_ury,
			String p_highlight,
			String p_bordercolor,
			int p_borderwidth, 
			String p_borderstyle,
			String p_quadpoints, 
			String p_destFileSystem) throws DfException {
		 
		// Qualification for a link with the same source, destination, pages, action and zoom view.
		// Coordinates and styling are not part of it. The page number is quoted like the other
		// values.
		StringBuilder sb = new StringBuilder();
		sb.append("d2_link");
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append(" ='");
		sb.append(p_srcDocChronId);
		sb.append("' and ");
		sb.append("src_doc_version");
		sb.append(" ='");
		sb.append(escapeQuotes(p_srcDocVs));
		sb.append("' and ");
		sb.append("dest_doc_chron_id");
		sb.append(" ='");
		sb.append(p_dest_doc_chron_id);
		sb.append("' and ");
		sb.append("dest_doc_version");
		sb.append(" ='");
		sb.append(escapeQuotes(p_dest_doc_version));
		sb.append("' and ");
		sb.append("src_page");
		sb.append(" ='");		
		sb.append(p_srcpage);
		sb.append("' and ");
		sb.append("dest_page");
		sb.append(" ='");
		sb.append(escapeQuotes(p_dest_page));
		sb.append("' and ");
		sb.append("action_type");
		sb.append(" ='");
		sb.append(escapeQuotes(p_action));
		sb.append("' and ");
		sb.append("dest_zone_view");
		sb.append(" ='");
		sb.append(escapeQuotes(p_destzoomview));
		sb.append("'");
		
		// getObjectByQualification returns null when nothing matches, which is how the code
		// detects a new link.
		ID2Link l_d2link = (ID2Link) m_session.getObjectByQualification(sb.toString());
		if(l_d2link == null)
		{
			l_d2link = D2Link.newObject(m_session, p_srcDocChronId, p_dest_doc_chron_id, 
					p_srcDocVs, p_dest_doc_version, 
					p_dest_page, p_srcpage, 
					p_destzoomview, p_src_llx,
					p_src_lly, p_src_urx,
					p_src_ury, p_action,
					p_highlight, p_bordercolor,
					p_borderwidth, p_borderstyle,
					p_quadpoints);
		}
		else
		{
			// A match whose rectangle differs gets a new link object rather than being edited, so
			// the older record stays in the repository unchanged.
			if (l_d2link.getSrcLlx() != p_src_llx
			|| l_d2link.getSrcLly() != p_src_lly
			|| l_d2link.getSrcLlx() != p_src_llx
			|| l_d2link.getSrcUrx() != p_src_urx
			|| l_d2link.getSrcUry() != p_src_ury) 
			{
				l_d2link = D2Link.newObject(m_session, p_srcDocChronId, p_dest_doc_chron_id, 
						p_srcDocVs, p_dest_doc_version, 
						p_dest_page, p_srcpage, 
						p_destzoomview, p_src_llx,
						p_src_lly, p_src_urx,
						p_src_ury, p_action,
						p_highlight, p_bordercolor,
						p_borderwidth, p_borderstyle,
						p_quadpoints);
			}
		}
		// p_destFileSystem must not be null: an empty string skips the attribute, but null would
		// fail on length().
		if (p_destFileSystem.length() != 0) 
		{
			l_d2link.setString("dest_file_system", p_destFileSystem);
		}
		// Reused and new links are both marked as on-PDF links, and both receive the context id
		// when one is given, before the single save.
		l_d2link.setInt("link_type", ID2Link.D2_LINK_TYPE_ONPDF);
		if (p_contextId != null)
			l_d2link.setId("context_id", p_contextId);
		l_d2link.save();
		
		return l_d2link;
	}

	/**
	 * Check if a d2 object has at least 1 contextual link with a given context Id
	 * 
	 * @param p_SysObject  source d2 object
	 * @return
	 * 			true if has contextual link otherwise false
	 */
	public boolean hasContextualLink(IDfSysObject p_SysObject)  throws DfException {
		
		// Counts links of this chronicle at or below the object's implicit version label, as a
		// string comparison, that are on-PDF links and not deleted.
		StringBuilder sb = new StringBuilder();
		sb.append("d2_link");
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append("='");
		sb.append(p_SysObject.getChronicleId());
		sb.append("' and ");
		sb.append("src_doc_version");
		sb.append("<='");
		sb.append(escapeQuotes(p_SysObject.getVersionLabels().getImplicitVersionLabel()));
		sb.append("' and ");
		sb.append("link_type");
		sb.append("=");
		sb.append(ID2Link.D2_LINK_TYPE_ONPDF);
		sb.append(" and ");
		sb.append("link_status");
		sb.append("<>");
		sb.append(ID2Link.D2_LINK_STATUS_DELETED);
		sb.append(" and ");
		sb.append("context_id");
		// The IN list accepts links stored with the literal id shown here or with this manager's
		// own context id.
		sb.append(" in ('");
		sb.append("0000000000000000");
		sb.append("','");
		sb.append(m_contextId);
		sb.append("')");	
		
		// getIdByQualification yields a null id when no row matches, so the result is true only if
		// at least one link exists.
		IDfId linkId = m_session.getIdByQualification(sb.toString());
		return !linkId.isNull();
	}
	
	/**
	 * 
	 * @param p_session
	 * @param p_sysobject
	 * @param psPreviousVersion
	 * @throws DfException
	 */
	public static void copyLinkToNewVersion(IDfSession p_session, IDfSysObject p_sysobject, String psPreviousVersion) throws DfException 
	{
		
		// Selects every link of the chronicle regardless of version; the status check in the loop
		// decides which are changed.
		StringBuffer sb = new StringBuffer(128);
		sb.append("select ");
		sb.append(DfDocbaseConstants.R_OBJECT_ID);
		sb.append(" from ");
		sb.append("d2_link");
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append(" ='");
		sb.append(p_sysobject.getChronicleId());
		sb.append("'");
		
		IDfQuery l_query = new DfQuery();
		IDfCollection l_col = null;
		// Version label 0 of the checked-in object becomes the links' new source version.
		String newVersion =  p_sysobject.getVersionLabel(0);
		try
		{
			l_query.setDQL(sb.toString());
			l_col = l_query.execute(p_session, IDfQuery.DF_READ_QUERY);
			while(l_col.next())
			{
				IDfPersistentObjectEx l_link = (IDfPersistentObjectEx) p_session.getObject(l_col.getId(DfDocbaseConstants.R_OBJECT_ID));
				// Only links in NEW status are moved; links that are already CURRENT or DELETED
				// keep their version label.
				if (l_link.getInt("link_status") == ID2Link.D2_LINK_STATUS_NEW) 
				{
					// Changing the version and setting CURRENT in one save means each NEW link is
					// promoted exactly once; a second call finds no NEW links.
					l_link.setString("src_doc_version", newVersion);
					l_link.setInt("link_status", ID2Link.D2_LINK_STATUS_CURRENT);
					l_link.save();
				}					
			}
		}
		finally
		{
			if (l_col != null)
				l_col.close();
		}
	}
	
	/**
	 * 
	 * @param p_session
	 * @param p_sysobject
	 * @param psPreviousVersion
	 * @throws DfException
	 */
	public static void updateSrcVersionLabel(IDfSession p_session, IDfSysObject p_sysobject, String psPreviousVersion) throws DfException 
	{
		
		// A single DQL update moves every link of the chronicle from the previous label to the
		// object's label 0. For example, links at "1.0" become "1.1" if label 0 is now "1.1".
		StringBuffer sb = new StringBuffer(128);
		sb.append("update ");
		sb.append("d2_link");
		sb.append(" objects set ");
		sb.append("src_doc_version");
		sb.append("='");
		sb.append(escapeQuotes(p_sysobject.getVersionLabel(0)));
		sb.append("'");
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append(" ='");
		sb.append(p_sysobject.getChronicleId());
		sb.append("' and ");
		sb.append("src_doc_version");
		sb.append("='");
		sb.append(escapeQuotes(psPreviousVersion));
		sb.append("'");
		
		IDfQuery l_query = new DfQuery();
		IDfCollection l_col = null;
		try
		{
			l_query.setDQL(sb.toString());
			// The update runs server-side; the returned collection only needs closing, which the
			// finally block does even when execution fails.
			l_col = l_query.execute(p_session, IDfQuery.DF_EXEC_QUERY);
		}
		finally
		{
			if (l_col != null)
				l_col.close();
		}
	}
	
	/**
	 * Delete link for objects which are not checkin yet
	 * 
	 * @param p_session
	 * @param p_sysobject
	 * @throws DfException
	 */
	public static void deleteNewLinkOnCancelCheckout(IDfSession p_session, IDfSysObject p_sysobject) throws DfException 
	{
		// Removes only NEW links on the object's label 0, the ones created during a checkout that
		// is now abandoned. CURRENT links on that label survive.
		StringBuffer sb = new StringBuffer(128);
		sb.append("delete ");
		sb.append("d2_link");
		sb.append(" objects where ");
		sb.append("src_doc_version");
		sb.append("='");
		sb.append(escapeQuotes(p_sysobject.getVersionLabel(0)));
		sb.append("' and ");
		sb.append("src_doc_chron_id");
		sb.append(" ='");
		sb.append(p_sysobject.getChronicleId());
		sb.append("' and ");
		sb.append("link_status");
		sb.append("= ");
		sb.append(ID2Link.D2_LINK_STATUS_NEW);
		
		IDfQuery l_query = new DfQuery();
		IDfCollection l_col = null;
		try
		{
			l_query.setDQL(sb.toString());
			l_col = l_query.execute(p_session, IDfQuery.DF_EXEC_QUERY);
		}
		finally
		{
			if (l_col != null)
				l_col.close();
		}
	}
	
	/**
	 * 
	 * @param p_srcDocId
	 * @param p_srcDocVs
	 * @param p_listLink
	 * @throws DfException
	 */
	public void setLinkDeleted(IDfId p_srcDocId, String p_srcDocVs, String p_listLink) throws DfException 
	{

		// Soft delete: matching links get the DELETED status instead of being destroyed, so
		// queries that filter on link_status stop returning them.
		StringBuffer sb = new StringBuffer(128);
		sb.append("update ");
		sb.append("d2_link");
		sb.append(" objects set ");
		sb.append("link_status");
		sb.append("=");
		sb.append(ID2Link.D2_LINK_STATUS_DELETED);
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append("='");
		sb.append(p_srcDocId);
		sb.append("' and ");
		sb.append("src_doc_version");
		sb.append("='");
		sb.append(escapeQuotes(p_srcDocVs));
		sb.append("'");
		// p_listLink names the links to keep. When it is null or holds only empty entries, no
		// exclusion is added and every link of this source version is marked deleted.
		String quotedIds = toQuotedIdList(p_listLink);
		if (quotedIds.length() != 0)
		{
			sb.append(" and r_object_id not in(");
			sb.append(quotedIds);
			sb.append(")");
		}

		IDfQuery query = new DfQuery();

		query.setDQL(sb.toString());
		IDfCollection col = query.execute(m_session, IDfQuery.DF_EXEC_QUERY);
		col.close();
	}
	

	/**
	 * 
	 * @param p_srcDocChronicleId
	 * @param p_srcDocVersion
	 * @return
	 * @throws DfException
	 */
	private List<IDfId> getAllNotContextualLinkId(IDfId p_srcDocChronicleId, String p_srcDocVersion) throws DfException {
		
		// Returns ids in query order; an empty list means the source has no applicable links.
		List<IDfId> result = new ArrayList<IDfId>();
		
		StringBuffer sb = new StringBuffer(128);
		
		sb.append("select ");
		sb.append(DfDocbaseConstants.R_OBJECT_ID);
		sb.append(" from ");
		sb.append("d2_link");
		sb.append(" where ");
		sb.append("src_doc_chron_id");
		sb.append("='");
		sb.append(p_srcDocChronicleId);
		sb.append("'");
		sb.append(" and ");
		sb.append("src_doc_version");
		sb.append("<='");
		sb.append(escapeQuotes(p_srcDocVersion));
		sb.append("'");
		// A non-contextual link has context_id equal to the id literal below or holding an empty
		// string; NULLSTRING matches the latter.
		sb.append(" and (");
		sb.append("context_id");
		sb.append("='");
		sb.append("0000000000000000");
		sb.append("'");
		sb.append(" or ");
		sb.append("context_id");
		sb.append(" is NULLSTRING) and ");	
		// Status must be below the DELETED constant, so any status greater than or equal to it is
		// left out.
		sb.append("link_status");
		sb.append("<");
		sb.append(ID2Link.D2_LINK_STATUS_DELETED);
		sb.append(" and ");
		sb.append("link_type");
		sb.append("=");
		sb.append(ID2Link.D2_LINK_TYPE_ONPDF);
		
		IDfQuery l_query = new DfQuery();
		IDfCollection l_col = null;
		try
		{
			l_query.setDQL(sb.toString());
			l_col = l_query.execute(m_session, IDfQuery.DF_READ_QUERY);
			while(l_col.next())
			{
				result.add(l_col.getId(DfDocbaseConstants.R_OBJECT_ID));
			}
		}
		finally
		{
			if (l_col != null)
				l_col.close();
		}
		
		return result;
	}
	
	/**
	 * @deprecated
	 * @param pdfReader
	 * @return
	 * @throws DfException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentException
	 */
	@Deprecated
	public PdfReader getRenditionWithLinkForView(IDfSysObject p_sysObject, PdfReader pdfReader) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException 
	{
		// A null file means no links were found, so the caller gets back its own reader unchanged.
		// Otherwise it gets a reader over the new temporary PDF.
		final File pdfFile = getRenditionWithLinkForViewEx(p_sysObject, pdfReader);
		return pdfFile == null ? pdfReader : PdfUtil.getPdfReader(pdfFile.toString());
	}

	/**
	 * @deprecated
	 * @param pdfFileInputStream
	 * @return
	 * @throws DfException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentException
	 */
	@Deprecated
	public InputStream getRenditionWithLinkForView(InputStream pdfFileInputStream, IDfSysObject p_sysObject) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException 
	{
		// The stream is read fully into memory first, because it can be consumed only once. The
		// same bytes feed the PdfReader and also serve as the result when no links apply.
		final byte[] pdfBytes = IOUtils.toByteArray(pdfFileInputStream);
		final File pdfFile = getRenditionWithLinkForViewEx(p_sysObject, new PdfReader(pdfBytes));
		return pdfFile == null ? new ByteArrayInputStream(pdfBytes) : new BufferedInputStream(new FileInputStream(pdfFile));
	}

	/**
	 * @deprecated
	 * @param p_sysObject
	 * @return
	 */
	@Deprecated
	public File getRenditionWithLinkForView(File pdfFile, IDfSysObject p_sysObject) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException
	{
		return getRenditionWithLinkForViewEx(p_sysObject, pdfFile);
	}

	/**
	 * 
	 * @param p_sysObject
	 * @return
	 */
	public File getRenditionWithLinkForView(IDfSysObject p_sysObject, File pdfFile) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException
	{
		return getRenditionWithLinkForViewEx(p_sysObject, pdfFile);
	}
	
	/**
	 * 
	 * @param p_sysobject
	 * @param p_data Object file or PdfReader
	 * @return
	 * @throws DfException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentException
	 */
	private File getRenditionWithLinkForViewEx(IDfSysObject p_sysobject, Object p_data) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException 
	{
		File result = null;
		List<IDfId> ldestdoc = null;
		
		if (m_contextId.isNull()) 
    	{
    		// Without a context, links are queried live for the object's label 0.
    		ldestdoc = getAllNotContextualLinkId(p_sysobject.getChronicleId(), p_sysobject.getVersionLabel(0));
    	}
    	else
    	{
    		// With a context, the key must match the format used when m_link was built; a missing
    		// key yields null and falls through to return null.
    		ldestdoc = m_link.get(p_sysobject.getChronicleId() + "_" + p_sysobject.getVersionLabel(0));
    	}
		if (  ldestdoc != null 
	     &&  ldestdoc.size() != 0)
		{
			// When the caller passes no PDF, the stored pdf rendition is fetched. The method
			// throws if the object has none, and it checks this only when links exist.
			if (p_data == null)
			{
				if (!DfObjectUtil.hasContent(p_sysobject, "pdf")) 
				{
					throw new D2MissingRenditionException(m_session, "pdf");
				}
				p_data = new File(D2ContentManager.getFileEx(p_sysobject, null, "pdf", 0, false));		
			}
			// Validity values are keyed by the link object id string, for the source's implicit
			// version label.
			Map<String, String> mlinkvalidity = m_linkResolvers.getLinkValidityForSrcDoc(p_sysobject.getChronicleId(), p_sysobject.getVersionLabels().getImplicitVersionLabel());
			PdfLinkList linkList = null;
			// p_data is either a File or a PdfReader; the link list reads existing pages from the
			// same source it will later write through.
			if (p_data instanceof File)
			{
				File pdfFile = (File)p_data;
				linkList = new PdfLinkList(pdfFile);
			}
			else if (p_data instanceof PdfReader)
			{
				PdfReader pdfReader = (PdfReader)p_data;
				linkList = new PdfLinkList();
				linkList.performPages(pdfReader);
			}
			
			for (int i = 0; i < ldestdoc.size(); i++) 
			{
				ID2Link d2link = (ID2Link) m_session.getObject(ldestdoc.get(i));
				// Links absent from the validity map get "" so that the resolver always receives a
				// non-null validity.
				String validity = null;
				if(mlinkvalidity.containsKey(d2link.getObjectId().toString()))
				{
					validity = mlinkvalidity.get(d2link.getObjectId().toString());
				}
				else
				{
					validity = "";
				}
				PdfLink pdfLink = m_linkResolvers.getPdfLink(d2link,validity);
				// A resolver may return null for a link it cannot render; such links are skipped
				// and the rest are still added.
				if (pdfLink != null && linkList != null)
				{
					linkList.add(pdfLink);
				}
			}
	
			// The output is always a new temporary file; the input PDF is never written to.
			result = FileUtil.createTempFile("pdf");
			if (p_data instanceof File)
			{
				File pdfFile = (File)p_data;
				linkList.apply(pdfFile, PdfUtil.getOutputStream(result));
			}
			else if (p_data instanceof PdfReader)
			{
				PdfReader pdfReader = (PdfReader)p_data;
				linkList.apply(pdfReader,PdfUtil.getOutputStream(result));
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param p_sysobject
	 * @return file the original sysobject if it not contain any link otherwise it will return a new file with link in pdf format 
	 * @throws DfException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentException
	 */
	public File getRenditionWithLinkForExport(IDfSysObject p_sysobject) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException
	{
		
		// Unlike the view variants, this never returns null: a file path comes back whether or not
		// links exist.
		File result = null;
		String sFile = null;
		List<IDfId> ldestdoc = null;
		if (m_contextId.isNull()) 
    	{
    		ldestdoc = getAllNotContextualLinkId(p_sysobject.getChronicleId(), p_sysobject.getVersionLabel(0));
    	}
    	else
    	{
    		ldestdoc = m_link.get(p_sysobject.getChronicleId() + "_" + p_sysobject.getVersionLabel(0));
    	}
		if (ldestdoc != null && ldestdoc.size() != 0) 
		{	
			// The rendition check happens only when links exist; the no-link branch fetches the
			// rendition directly.
			if (!DfObjectUtil.hasContent(p_sysobject, "pdf")) 
			{
				throw new D2MissingRenditionException(m_session, "pdf");
			}
			sFile = D2ContentManager.getFileEx(p_sysobject, null, "pdf", 0, false);
			// The rendition is fetched a second time for the link list, while sFile is kept for
			// the later apply call.
			PdfLinkList linkList = new PdfLinkList(D2ContentManager.getFileEx(p_sysobject, null, "pdf", 0, false));
			for (int i = 0; i < ldestdoc.size(); i++) 
			{
				ID2Link d2link = (ID2Link) m_session.getObject(ldestdoc.get(i));
				// Export passes an empty validity for every link instead of looking it up, unlike
				// the view path.
				String validity = ""; 
				PdfLink pdfLink = m_linkResolvers.getPdfLink(d2link,validity);
				if (pdfLink != null)
				{
					linkList.add(pdfLink);
				}
			}
			result = FileUtil.createTempFile("pdf");
			// Links are applied to the rendition at sFile and written into the new temporary file.
			linkList.apply(new File(sFile), PdfUtil.getOutputStream(result));
		}
		else 
		{
			sFile = D2ContentManager.getFileEx(p_sysobject, null, "pdf", 0, false);
			result = new File(sFile);
		}		
		return result ;
	}
	
	/**
	 * 
	 * @param p_sysobject
	 * 
	 * @return If the original sysobject does not contain any link it returns the input pdfReader otherwise it returns a new pdfReader with links
	 * @throws DfException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentException
	 */
	public PdfReader getRenditionWithLinkForExport(IDfSysObject p_sysobject, PdfReader pdfReader) throws DfException, MalformedURLException, FileNotFoundException, IOException, DocumentException
	{
		PdfReader result = null;
		List<IDfId> ldestdoc = null;
		if (m_contextId.isNull()) 
    	{
    		ldestdoc = getAllNotContextualLinkId(p_sysobject.getChronicleId(), p_sysobject.getVersionLabel(0));
    	}
    	else
    	{
    		ldestdoc = m_link.get(p_sysobject.getChronicleId() + "_" + p_sysobject.getVersionLabel(0));
    	}
		if (ldestdoc != null && ldestdoc.size() != 0) 
		{	
			// Existing links are read from the stored pdf rendition, but the output is built from
			// the reader passed in, so both are expected to be the same document.
			PdfLinkList linkList = new PdfLinkList(D2ContentManager.getFileEx(p_sysobject, null, "pdf", 0, false));
			for (int i = 0; i < ldestdoc.size(); i++) 
			{
				ID2Link d2link = (ID2Link) m_session.getObject(ldestdoc.get(i));
				String validity = ""; 
				PdfLink pdfLink = m_linkResolvers.getPdfLink(d2link,validity);
				if (pdfLink != null)
				{
					linkList.add(pdfLink);
				}
			}
			
			// The linked PDF is kept in memory and wrapped in a new reader; no temporary file is
			// made.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			linkList.apply(pdfReader, outputStream);
			result = PdfUtil.getPdfReader(outputStream);
		}
		else 
		{
			result = pdfReader;
		}		
		return result;	
	}
	
    /**
     * 
     * @param p_srcChronId
     * @param p_srcVersion
     * @throws DfException
     */
	public Map<String,String> getAllObjectName(IDfId p_srcChronId, String p_srcVersion) throws DfException
	{
		Map<String,String> result = new HashMap<String,String> ();
		
		StringBuffer sb = new StringBuffer(128);
		// Joins every version of each destination, because of (all), to the source's links at or
		// below p_srcVersion. DISTINCT drops duplicate chronicle and name pairs.
		sb.append("select distinct i_chronicle_id, object_name from dm_sysobject (all),d2_link where i_chronicle_id=");
		sb.append("dest_doc_chron_id");
		sb.append(" and ");
		sb.append("src_doc_chron_id");
		sb.append("='");
		sb.append(p_srcChronId);
		sb.append("' and ");
		sb.append("src_doc_version");
		sb.append("<='");
		sb.append(escapeQuotes(p_srcVersion));
		sb.append("'");
		
		IDfQuery l_query = new DfQuery();
		IDfCollection l_col = null;
		try
		{
			l_query.setDQL(sb.toString());
			l_col = l_query.execute(m_session, IDfQuery.DF_EXEC_QUERY);
			while(l_col.next())
			{
				// When versions of one destination carry different names, later rows overwrite
				// earlier ones, so the map keeps one name per chronicle id.
				result.put(l_col.getString(DfDocbaseConstants.I_CHRONICLE_ID),l_col.getString(DfDocbaseConstants.OBJECT_NAME));
			}
		}
		finally
		{
			if (l_col != null)
				l_col.close();
		}
		return result;
	}
	
	private static String escapeQuotes(String p_value)
	{
		// Doubles single quotes so a value can sit inside a DQL string literal: O'Neil becomes
		// O''Neil. A null input returns null, which StringBuilder appends as the text "null".
		return p_value == null ? null : p_value.replace("'", "''");
	}

	/**
	 * Normalises a comma-separated id list into quoted DQL literals. For example, "'a', b ,,'c'"
	 * trims each token, strips one pair of surrounding quotes, skips empty tokens and gives
	 * 'a','b','c'.
	 */
	private static String toQuotedIdList(String p_listLink)
	{
		StringBuilder sb = new StringBuilder();
		if (p_listLink == null)
		{
			return "";
		}
		for (String token : p_listLink.split(","))
		{
			String id = token.trim();
			// The length check stops a lone "'" from counting as both opening and closing quote.
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'"))
			{
				id = id.substring(1, id.length() - 1);
			}
			if (id.length() == 0)
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append('\'').append(escapeQuotes(id)).append('\'');
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param pathFileName
	 * @return
	 */
	public static IDfId getObjectId(String pathFileName)
	{
		// Takes the second-to-last path segment as the id: for "docs/X/report.pdf" it is "X". A
		// path with no "/" gives one segment, so index length - 2 is -1 and throws.
		String[] result = pathFileName.split("/");
		int length = result.length;
		IDfId destDocId = new DfId(result[length - 2]);
		// A segment that is not a valid object id gives the null id instead of an exception.
		if(!destDocId.isObjectId())
		{
			destDocId = DfId.DF_NULLID;
		}
		return destDocId;
	}
	
	/**
	 * 
	 * @param xmlContent
	 * @param p_sysObject
	 * @return
	 * @throws DfException
	 */
	public XmlNode getXmlDetailsContent(XmlNode xmlContent, IDfSysObject p_sysObject) throws DfException 
	{
		// Both maps are keyed for version label 0: validity by link object id, and names by
		// destination chronicle id.
		Map<String, String> mLink = m_linkResolvers.getLinkValidityForSrcDoc(p_sysObject.getChronicleId(), p_sysObject.getVersionLabel(0));
		Map<String, String> mObjectName = getAllObjectName(p_sysObject.getChronicleId(), p_sysObject.getVersionLabel(0));
	
		IDfBundle attributeBundle = DfAttributeBundle.getBundle(m_session);
		
		List<XmlNode> xmlChildList = xmlContent.getChildNodes();
		
		if (xmlChildList != null)
		{
			for(int i = 0; i < xmlChildList.size(); i++)
			{
				XmlNode rowNode = xmlChildList.get(i);
				
				String  linkId    = rowNode.getStringAttribute("objectId");
				String  validity = mLink.get(linkId);
				if (validity == null)
				{
					validity = "";
				}
				// Each row is expected to hold the definition at child 0 and the object-name node
				// at child 1, whose label starts as the destination chronicle id.
				XmlNode objectNameNode = rowNode.getChildNode(1);
				XmlNode definitionNode = rowNode.getChildNode(0);
				if(validity.equals("URL"))
				{	
					objectNameNode.setAttribute("label", "Web");
					rowNode.setAttribute("objectType", "d2_link_valid");
					rowNode.setAttribute("icon", "unknown d2_link_valid");
					// The bundle key includes m_contextLabel, and the plain type name is the
					// fallback text.
					definitionNode.setAttribute("label", attributeBundle.getLabel("d2_link_valid" + m_contextLabel, "d2_link_valid"));
				}
				else if(validity.equals("Launch"))
				{
					objectNameNode.setAttribute("label", "Launch");
					rowNode.setAttribute("objectType", "d2_link_valid");
					rowNode.setAttribute("icon", "unknown d2_link_valid");
					definitionNode.setAttribute("label", attributeBundle.getLabel("d2_link_valid" + m_contextLabel, "d2_link_valid"));
				}
				else
				{
					// For other links the validity string is used as the row's object type and
					// icon. An empty validity gives type "" and icon "unknown ".
					rowNode.setAttribute("objectType", validity);
					rowNode.setAttribute("icon", "unknown " + validity);
					
					String destChronId =  objectNameNode.getStringAttribute("label");
					definitionNode.setAttribute("label", attributeBundle.getLabel(validity + m_contextLabel, validity));
				
					if(mObjectName.containsKey(destChronId))
					{
						objectNameNode.setAttribute("label", mObjectName.get(destChronId));
					}
					else
					{
						// When no sysobject name exists for the destination, the label falls back
						// to the link's stored dest_file_system value.
						ID2Link d2link = (ID2Link) m_session.getObject(new DfId(linkId));
						objectNameNode.setAttribute("label", d2link.getString("dest_file_system"));
					}
				}
			}
		}
		
		// The input tree is changed in place and returned, not copied.
		return xmlContent;
	}
}
