/*
 * Generates PDF renditions for the components of the assembly or virtual document named by "-id".
 * execute loads the object and builds a descendant query: an "in assembly" query when the object
 * was assembled from another, otherwise an "in document" query over CURRENT versions when it is a
 * virtual document. Each returned object that has content gets a rendition through
 * D2PdfRenderConfig.createRendition, unless it already has a pdf rendition and forcing is off. A
 * plain document leaves the query empty, so nothing is rendered; the method always returns null.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.pdfrender.D2PdfRenderConfig;

import java.util.Locale;

public final class D2CreateRenditionMethod implements ID2Method {
	
	/**
	 * Name of the boolean argument (default false); when true, renditions are regenerated even
	 * where a pdf rendition already exists.
	 */
	public static String FORCE_RENDITION =  "-force_rendition";
	
	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		IDfId objectId = argumentParser.getIdArgument("-id");
		boolean forceRendition = argumentParser.getBooleanArgument(FORCE_RENDITION, false);
		
		IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);
		
		StringBuffer dql = new StringBuffer();
		// The assembly check comes first, so an object that is both assembled and virtual is
		// walked as an assembly.
		if (!sysObject.getAssembledFromId().isNull()) {
			dql.append("select r_object_id from dm_sysobject(all) in assembly id('");
			dql.append(objectId);
			dql.append("') descend");
		} else if (sysObject.isVirtualDocument()) {
			dql.append("select r_object_id from dm_sysobject(all) in document id('");
			dql.append(objectId);
			dql.append("') descend with any r_version_label = 'CURRENT'");
		}
		
		// An empty buffer means neither branch matched, so no query runs.
		if (dql.length() != 0) {
	        IDfQuery query = new DfQuery();
	        IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
				while (col.next()) {
					IDfId childId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
					IDfSysObject childObject = (IDfSysObject) session.getObject(childId);
					// Objects with a null contents id are skipped, since there is no content to
					// render.
					if (!childObject.getContentsId().isNull()) {
						if (forceRendition || !DfObjectUtil.hasRendition(childObject, "pdf")) {
							D2PdfRenderConfig.createRendition(childObject);
						}
					}
				}
			} finally {
		        // Closed in finally so the collection is released even when a rendition call
		        // throws.
		        if (col != null) {
		        	col.close();
		        }
			}
		}
		
		return null;
	}
}
