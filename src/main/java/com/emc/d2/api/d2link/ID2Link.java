package com.emc.d2.api.d2link;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Persistent object of repository type D2_LINK. The ATTR_ constants are its attribute names, so
 * they must match the type definition. Link type and link status values both run from 0 to 2, so
 * an int from one set cannot be told apart from the other; for example, 1 is both
 * D2_LINK_TYPE_TOPDF and D2_LINK_STATUS_CURRENT.
 */
public interface ID2Link extends IDfPersistentObjectEx
{
	/** The d2_link type. */
	public static final String D2_LINK = "d2_link";

	/** The protocol part of the d2 link URL ("d2link:"). */
	public static final String D2_LINK_PROTOCOL = "d2link:";
	/** D2 Link attribute ("src_doc_chron_id"). */
	public static final String ATTR_SRC_DOC_CHRON_ID = "src_doc_chron_id";
	/** D2 Link attribute ("src_doc_version"). */
	public static final String ATTR_SRC_DOC_VERSION = "src_doc_version";
	/** D2 Link attribute ("src_page"). */
	public static final String ATTR_SRC_PAGE = "src_page";
	/** D2 Link attribute ("dest_doc_chron_id"). */
	public static final String ATTR_DEST_DOC_CHRON_ID = "dest_doc_chron_id";
	/** D2 Link attribute ("dest_doc_version"). */
	public static final String ATTR_DEST_DOC_VERSION = "dest_doc_version";
	/** D2 Link attribute ("dest_zone_view"). */
	public static final String ATTR_DEST_ZONE_VIEW = "dest_zone_view";
	/** D2 Link attribute ("dest_page"). */
	public static final String ATTR_DEST_PAGE = "dest_page";
	/** D2 Link attribute ("src_llx"). */
	public static final String ATTR_SRC_LLX = "src_llx";
	/** D2 Link attribute ("src_lly"). */
	public static final String ATTR_SRC_LLY = "src_lly";
	/** D2 Link attribute ("src_urx"). */
	public static final String ATTR_SRC_URX = "src_urx";
	/** D2 Link attribute ("src_ury"). */
	public static final String ATTR_SRC_URY = "src_ury";
	/** D2 Link attribute ("action_type"). */
	public static final String ATTR_ACTION_TYPE = "action_type";
	/** D2 Link attribute ("validity"). */
	public static final String ATTR_VALIDITY = "validity";

	/** The D2 Link valid validity. */
	public static final String D2_LINK_VALID = "d2_link_valid";
	/** The D2 Link invalid version validity. */
	public static final String D2_LINK_INVALID_VERSION = "d2_link_invalid_version";
	/** The Dead Link validity. */
	public static final String D2_LINK_DEAD = "d2_link_dead";
	/** The Deleted Link validity. */
	public static final String D2_LINK_DELETED = "d2_link_deleted";
	/** The Not in application Link validity. */
	public static final String D2_LINK_NOT_IN_APPLICATION = "d2_link_not_in_application";

	/** The document format of external pdf link. */
	public static final String PDFLINK_FORMAT = "pdflink";

	/** The URL type. */
	public static final String ACTION_TYPE_URL = "URL";
	/** The GotoR type. */
	public static final String ACTION_TYPE_GOTOR = "GotoR";
	/** The Goto type. */
	public static final String ACTION_TYPE_GOTO = "Goto";
	/** The GotoNamed type. */
	public static final String ACTION_TYPE_GOTO_DESTNAMED = "GotoNamed";
	/** The Launch type. */
	public static final String ACTION_TYPE_LAUNCH = "Launch";

	/** D2 Link attribute ("border_color"). */
	public static final String ATTR_BORDERCOLOR = "border_color";
	/** D2 Link attribute ("border_width"). */
	public static final String ATTR_BORDERWIDTH = "border_width";
	/** D2 Link attribute ("border_style"). */
	public static final String ATTR_BORDERSTYLE = "border_style";
	/** D2 Link attribute ("high_light"). */
	public static final String ATTR_HIGHLIGHT = "high_light";
	/** D2 Link attribute ("quad_points"). */
	public static final String ATTR_QUADPOINTS = "quad_points";
	/** D2 Link attribute ("dest_file_system"). */
	public static final String ATTR_DEST_FILE_SYSTEM = "dest_file_system";

	/** D2 Link attribute ("link_type"). */
	public static final String ATTR_LINK_TYPE = "link_type";
	/** D2 Link attribute ("link_status"). */
	public static final String ATTR_LINK_STATUS = "link_status";
	/** D2 Link attribute ("dest_bookmark"). */
	public static final String ATTR_DEST_BOOKMARK = "dest_bookmark";
	/** D2 Link attribute ("old_ref"). */
	public static final String ATTR_OLD_REF = "old_ref";
	/** D2 Link attribute ("context_id"). */
	public static final String ATTR_CONTEXT_ID = "context_id";

	/** The D2 Link is not latest version. */
	public static final String D2_LINK_NOT_LATEST_VERSION = "d2_link_not_latest_version";

	/** Represents a d2 link to an office document */
	public static final int D2_LINK_TYPE_TOOFFICE = 0;
	/** Represents a d2 link to a PDF */
	public static final int D2_LINK_TYPE_TOPDF = 1;
	/** Represents a d2 link on a PDF. */
	public static final int D2_LINK_TYPE_ONPDF = 2;
	/** Represents a new d2 link in D2 */
	public static final int D2_LINK_STATUS_NEW = 0;
	/** Represents a current d2 link in D2 */
	public static final int D2_LINK_STATUS_CURRENT = 1;
	/** Represents a deleted d2 link in D2 */
	public static final int D2_LINK_STATUS_DELETED = 2;


	/**
	 * Same value as ATTR_CONTEXT_ID but a separate constant, so changing one does not change the
	 * other.
	 */
	public static final String ARG_D2LINK_CONTEXT_ID = "context_id";

	/**
	 * Redeclared from the parent interface with DfException in the throws clause; every
	 * implementation must provide it.
	 */
	@Override
	public void save() throws DfException;

	@Override
	public void setString(final String name, final String val) throws DfException;

	@Override
	public void setInt(final String name, final int val) throws DfException;

	@Override
	public void destroy() throws DfException;

	/** update/insert src_llx value with float value. */
	public void setSrcLlx(final float value) throws DfException;

	/** update/insert src_lly value with float value. */
	public void setSrcLly(final float value) throws DfException;

	/** update/insert src_urx value with float value. */
	public void setSrcUrx(final float value) throws DfException;

	/** update/insert src_ury value with float value. */
	public void setSrcUry(final float value) throws DfException;

	/** Returns src_llx value as a float value. */
	public float getSrcLlx() throws DfException;

	/** Returns src_lly value as a float value. */
	public float getSrcLly() throws DfException;

	/** Returns src_urx value as a float value. */
	public float getSrcUrx() throws DfException;

	/** Returns src_ury value as a float value. */
	public float getSrcUry() throws DfException;

	/** Returns a d2Link url */
	public String getD2LinkUrl() throws DfException;

	/**
	 * Takes the quad_points value as a single String, unlike the float setters for the source
	 * rectangle.
	 */
	public void setQuadPoints(String quadPoints) throws DfException;

	/**
	 * Returns the current destination sysobject.
	 */
	public IDfSysObject getDestObject() throws DfException;

	/**
	 * Returns the destination page as a String, not an int.
	 */
	public String getDestPage() throws DfException;

	/**
	 * This overload returns nothing, while the File and stream overloads return an int.
	 */
	public void updateDestPageFromBookMark() throws DfException, FileNotFoundException, IOException;

	/**
	 * Declares FileNotFoundException in addition to IOException, which the stream overload does
	 * not.
	 */
	public int updateDestPageFromBookMark(final File fileToCheck) throws DfException, FileNotFoundException, IOException;

	/**
	 * The parameter is the Apache Commons IO ByteArrayOutputStream, so a
	 * java.io.ByteArrayOutputStream does not match this overload.
	 */
	@Deprecated
	public int updateDestPageFromBookMark(final ByteArrayOutputStream outStream) throws DfException, IOException;

	/**
	 * Returns the computed destination page of the destination object of a d2link.
	 */
	public String getComputeDestPage() throws DfException;

	/**
	 * Returns the current source sysobject.
	 */
	public IDfSysObject getSrcObject() throws DfException;
}
