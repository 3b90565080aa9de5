package com.emc.d2.api.d2link;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.pdf.api.config.beans.PdfFile;
import com.emc.pdf.api.links.PdfLaunchLink;
import com.emc.pdf.api.links.PdfLink;
import com.emc.pdf.api.links.PdfRemoteLink;
import com.emc.pdf.api.links.PdfUrlLink;
import com.emc.pdf.api.utils.PdfUtil;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * <H1>D2Link API</H1>
 * Represents a D2 link for PDF.
 */
public class D2Link extends D2SysObject implements ID2Link
{

	/**
	 * Creates a new ID2Link object.
	 * @param session the session object
	 * @return an ID2Link object
	 * @throws DfException
	 */
	public static ID2Link newObject( IDfSession session ) throws DfException
	{
		// Only creates the object; nothing is set or saved, so the caller fills in attributes and
		// calls save().
		return (ID2Link) session.newObject( "d2_link" );
	}
	/**
	 * is the url a D2Link
	 * @param pdfLink the pdf link object
	 * @return true or false
	 */
	public static boolean isD2Link( PdfLink pdfLink )
	{
		// Link types other than URL, remote and launch keep the empty destination, so they are
		// never reported as D2 links.
		boolean result = false;
		String destination = "";
		if ( pdfLink instanceof PdfUrlLink )
		{
			final PdfUrlLink pdfUrlLink = (PdfUrlLink) pdfLink;
			destination = pdfUrlLink.getURL();
		}
		else if ( (Object) pdfLink instanceof PdfRemoteLink )
		{
			final PdfRemoteLink pdfRemoteLink = (PdfRemoteLink) (Object) pdfLink;
			destination = pdfRemoteLink.getDestinationFile();
		}
		else if ( pdfLink instanceof PdfLaunchLink )
		{
			final PdfLaunchLink pdfLaunchLink = (PdfLaunchLink) pdfLink;
			destination = pdfLaunchLink.getApplication();
		}
		// The marker may appear anywhere in the destination, not only at the start.
		if ( destination.indexOf( "d2link:" ) != -1 )
		{
			result = true;
		}
		return result;
	}
	/**
	 * Gets the ID2Link object referenced by a pdf link<br>
	 * @param session the session object
	 * @param pdfLink the pdf link object
	 * @return the D2Link object, or null if not found
	 * @throws DfException
	 */
	public static ID2Link getObject( IDfSession session, PdfLink pdfLink ) throws DfException
	{
		ID2Link result = null;
		String linkId = "";
		String destination = "";
		if ( pdfLink instanceof PdfUrlLink )
		{
			final PdfUrlLink pdfUrlLink = (PdfUrlLink) pdfLink;
			destination = pdfUrlLink.getURL();
		}
		else if ( (Object) pdfLink instanceof PdfRemoteLink )
		{
			final PdfRemoteLink pdfRemoteLink = (PdfRemoteLink) (Object) pdfLink;
			destination = pdfRemoteLink.getDestinationFile();
		}
		else if ( pdfLink instanceof PdfLaunchLink )
		{
			final PdfLaunchLink pdfLaunchLink = (PdfLaunchLink) pdfLink;
			destination = pdfLaunchLink.getApplication();
		}
		// Without the marker this returns the same all-zero literal tested below, so the two
		// literals must stay identical.
		linkId = getD2LinkId( destination );
		try
		{
			if ( !linkId.equals( "0000000000000000" ) )
			{
				// A marker was found: the text after it is used directly as the object id.
				result = (ID2Link) session.getObject( new DfId( linkId ) );
			}
			else
			{
				// No marker: the whole destination is matched against old_ref, with single quotes
				// doubled to stay inside the DQL literal.
				result = (ID2Link) session
						.getObjectByQualification( "d2_link where old_ref = '" + destination.replace( "'", "''" ) + "'" );
			}
		}
		catch ( final Exception e )
		{
			// Link not found
		}
		// Null both when no object matches and when any lookup or cast throws, because the catch
		// above swallows every exception.
		return result;
	}
	/**
	 * Gets the D2Link Id from url
	 * @param destination the destination
	 * @return D2link Id
	 */
	private static String getD2LinkId( String destination )
	{
		String result = "0000000000000000";
		if ( destination.indexOf( "d2link:" ) != -1 )
		{
			// For "d2link:;0900000180001234" the marker is at 0 and begin is 7, the ';'. The
			// substring from 8 is the id. This is the form getD2LinkUrl writes.
			final int begin = ( destination.indexOf( "d2link:;" ) != -1 ? destination.indexOf( "d2link:;" ) : destination.indexOf( "d2link:" ) - 1 ) + "d2link:".length();
			result = destination.substring( begin + 1, destination.length() );
		}
		return result;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDfSysObject getDestObject() throws DfException
	{
		IDfSysObject result = null;
		// "(all)" searches non-current versions too, and "any" matches one value of the repeating
		// version label, so a link pinned to an older version still resolves.
		result = (IDfSysObject) this.getSession().getObjectByQualification(
																			"dm_sysobject (all) where i_chronicle_id ='"
																					+ this.getString( "dest_doc_chron_id" ).replace( "'", "''" )
																					+ "' and any r_version_label='"
																					+ this.getString( "dest_doc_version" ).replace( "'", "''" )
																					+ "'" );
		return result;
	}
	/**
	 * Creates a new ID2Link object.
	 * @param session the session object
	 * @param srcDocChronId source document chronical id
	 * @param destDocChronId destination document chronical id
	 * @param srcDocVersion source document version
	 * @param destDocVersion destination document version
	 * @param destNumPage destination page numeber
	 * @param srcNumPage source page number
	 * @param destZoneView destination zone view
	 * @param llx the llx coordinate
	 * @param lly the lly coordinate
	 * @param urx the urx coordinate
	 * @param ury the ury coordinate
	 * @param actionType action type
	 * @param highLight the highLight type
	 * @param bordercolor the border color
	 * @param lineThickness the line thickness
	 * @param borderStyle the border style
	 * @param quadPoints the quadPoints string
	 * @return ID2Link the new object
	 * @throws DfException
	 */
	public static ID2Link newObject( IDfSession session, IDfId srcDocChronId, IDfId destDocChronId,
			String srcDocVersion, String destDocVersion, String destNumPage, int srcNumPage, String destZoneView,
			float llx, float lly, float urx, float ury, String actionType, String highLight, String bordercolor,
			int lineThickness, String borderStyle, String quadPoints ) throws DfException
	{
		final ID2Link result = (ID2Link) session.newObject( "d2_link" );
		result.setString( "action_type", actionType );
		result.setId( "dest_doc_chron_id", destDocChronId );
		result.setString( "dest_doc_version", destDocVersion );
		result.setString( "src_doc_version", srcDocVersion );
		result.setId( "src_doc_chron_id", srcDocChronId );
		result.setString( "dest_page", destNumPage );
		result.setInt( "src_page", srcNumPage );
		result.setString( "dest_zone_view", destZoneView );
		result.setSrcLlx( llx );
		result.setSrcLly( lly );
		result.setSrcUrx( urx );
		result.setSrcUry( ury );
		result.setString( "border_color", bordercolor );
		result.setString( "high_light", highLight );
		result.setInt( "border_width", lineThickness );
		result.setString( "border_style", borderStyle );
		result.setQuadPoints( quadPoints );
		return result;
	}
	/**
	 * Creates a new ID2Link object.
	 * @param session the session object
	 * @param srcDocChronId source document chronical Id
	 * @param destDocChronId destination document chronical Id
	 * @param srcDocVersion source document version
	 * @param destDocVersion destination document version
	 * @param destPage destination page
	 * @param bookMark the book mark
	 * @param linkType the link type
	 * @return the new object
	 */
	public static ID2Link newLink( IDfSession session, IDfId srcDocChronId, IDfId destDocChronId, String srcDocVersion,
			String destDocVersion, String destPage, String bookMark, int linkType ) throws DfException
	{
		final ID2Link result = (ID2Link) session.newObject( "d2_link" );
		result.setId( "dest_doc_chron_id", destDocChronId );
		result.setId( "src_doc_chron_id", srcDocChronId );
		result.setString( "src_doc_version", srcDocVersion );
		result.setString( "dest_doc_version", destDocVersion );
		result.setString( "dest_page", destPage );
		// New links always start with status 0.
		result.setInt( "link_status", D2_LINK_STATUS_NEW );
		result.setInt( "link_type", linkType );
		// When the bookmark is null or empty, dest_bookmark keeps its type default, and
		// updateDestPageFromBookMarkEx then leaves dest_page as is.
		if ( !StringUtil.isNullOrEmpty( bookMark ) )
		{
			result.setString( "dest_bookmark", bookMark );
		}
		return result;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getD2LinkUrl() throws DfException
	{
		// The inverse of getD2LinkId: the id follows "d2link:;" directly.
		return "d2link:;" + this.getObjectId();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSrcLlx( float llx ) throws DfException
	{
		// Stored as a double. The getters round back to one decimal place.
		this.setDouble( "src_llx", llx );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSrcLly( float lly ) throws DfException
	{
		this.setDouble( "src_lly", lly );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSrcUrx( float urx ) throws DfException
	{
		this.setDouble( "src_urx", urx );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSrcUry( float ury ) throws DfException
	{
		this.setDouble( "src_ury", ury );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getSrcLlx() throws DfException
	{
		double value = this.getDouble( "src_llx" );
		// Rounds to one decimal: 12.34 becomes 123.4, then 123.9, cast to 123, then 12.3. 12.35
		// gives 12.4. The int cast truncates toward zero, so -1.26 gives -12.6 + 0.5 = -12.1, then
		// -12, then -1.2.
		value = value * 10;
		value = (int) ( value + 0.5 );
		value = value / 10;
		return (float) value;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getSrcLly() throws DfException
	{
		double value = this.getDouble( "src_lly" );
		value = value * 10;
		value = (int) ( value + 0.5 );
		value = value / 10;
		return (float) value;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getSrcUrx() throws DfException
	{
		double value = this.getDouble( "src_urx" );
		value = value * 10;
		value = (int) ( value + 0.5 );
		value = value / 10;
		return (float) value;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getSrcUry() throws DfException
	{
		double value = this.getDouble( "src_ury" );
		value = value * 10;
		value = (int) ( value + 0.5 );
		value = value / 10;
		return (float) value;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setQuadPoints( String quadPoints ) throws DfException
	{
		if ( quadPoints.length() < 2000 )
		{
			this.setString( "quad_points", quadPoints );
		}
		else
		{
			// Values of 2000 characters or more are not stored.
			this.setString( "quad_points", null );
		}

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDestPage() throws DfException
	{
		return this.getString( "dest_page" );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateDestPageFromBookMark() throws DfException, FileNotFoundException, IOException
	{
		// A null data argument makes the helper load the destination document's own PDF rendition.
		updateDestPageFromBookMarkEx( (File) null );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int updateDestPageFromBookMark(File tmpFile) throws DfException, FileNotFoundException, IOException
	{
		return updateDestPageFromBookMarkEx( tmpFile );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int updateDestPageFromBookMark( ByteArrayOutputStream outputStream ) throws DfException, IOException
	{
		// Parses the in-memory PDF, so no file is read from disk.
		final PdfReader pdfReader = PdfUtil.getPdfReader( outputStream );
		return updateDestPageFromBookMarkEx( pdfReader );
	}
	/**
	 * Updates the destination page attribute with the page number from the 
	 * bookmark name
	 * @param data the data
	 * @throws DfException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private int updateDestPageFromBookMarkEx( Object data ) throws DfException, FileNotFoundException, IOException
	{
		// Parsed before the bookmark check, so dest_page must hold an integer string even when no
		// bookmark is set.
		int iPage = Integer.parseInt( this.getString( "dest_page" ) );
		if ( this.getString( "dest_bookmark" ).length() != 0 )
		{
			// With no source supplied, the destination object's "pdf" content is fetched. When it
			// has none, 0 is returned and nothing is saved.
			if ( data == null )
			{
				final IDfSysObject sysObject = this.getDestObject();
				if ( DfObjectUtil.hasContent( sysObject, "pdf" ) )
				{
					data = new File( D2ContentManager.getFileEx( sysObject, null, "pdf", 0, false ) );
				}
				if ( data == null )
				{
					return 0;
				}
			}
			PdfFile pdfFile;
			if ( data instanceof File )
			{
				pdfFile = new PdfFile( (( File ) data).toString(), false, true);
			}
			else if (data instanceof PdfReader )
			{
				pdfFile = new PdfFile( (PdfReader) data );
			}
			else
			{
				// Any other data type is ignored and 0 is returned.
				return 0;
			}
			final String bookMark = this.getString( "dest_bookmark" );
			// A trailing "/" means a bookmark path. Otherwise the first bookmark with this name is
			// used.
			try
			{
				if ( bookMark.endsWith( "/" ) )
				{
					// With BookMarkPath
					iPage = pdfFile.getPageNumberForBooKMarkPath( bookMark );
				}
				else
				{
					// With BookMarkName
					iPage = pdfFile.getPageNumberForFirstBookmarkName( bookMark );
				}
			}
			finally
			{
				pdfFile.close();
			}
			// A lookup result of 0 leaves dest_page unchanged, but 0 is still returned. Otherwise
			// the link is saved immediately.
			if ( iPage != 0 )
			{
				this.setString( "dest_page", Integer.toString( iPage ) );
				this.save();
			}
		}
		return iPage;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComputeDestPage() throws DfException
	{
		// Converts dest_page to a zero-based index: "5" gives "4". A non-numeric value throws
		// NumberFormatException.
		int result = Integer.parseInt( this.getString( "dest_page" ) );
		result--;
		return Integer.toString( result );
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDfSysObject getSrcObject() throws DfException
	{
		IDfSysObject result = null;
		result = (IDfSysObject) this.getSession().getObjectByQualification(
																			"dm_sysobject (all) where i_chronicle_id = '"
																					+ this.getString( "src_doc_chron_id" ).replace( "'", "''" )
																					+ "' and any r_version_label = '"
																					+ this.getString( "src_doc_version" ).replace( "'", "''" )
																					+ "'" );
		// No object carries the stored version label. Without "(all)" the query below only sees
		// the current version.
		if ( result == null )
		{
			// Fall back to the current version of the source document
			result = (IDfSysObject) this.getSession().getObjectByQualification(
																				"dm_sysobject  where i_chronicle_id = '"
																						+ this.getString( "src_doc_chron_id" ).replace( "'", "''" )
																						+ "'" );
		}
		return result;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save() throws DfException
	{
		// The default ACL is applied only after the root save.
		linkIfNew( "d2_link" );
		// call save for the root object
		super.save();
		// Set default ACL
		D2Config.setDefaultACL( this );
	}
}
