package com.emc.d2.api.utils;

import com.documentum.com.DfClientX;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPermit;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.aspect.IDfAspects;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.common.IDfTime;
import com.documentum.operations.IDfFormatRecognizer;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.List;
import java.util.Locale;

/**
 * DFC utility class
 * 
 */
public class DfcUtils
{
	/** The RDBMS_ORACLE. */
	public static final String RDBMS_ORACLE = "Oracle";

	/** The RDBMS_SQL_SERVER. */
	public static final String RDBMS_SQL_SERVER = "SQL Server";

	/** The RDBMS_DB2. */
	public static final String RDBMS_DB2 = "DB2";

	/**
	 * A size of batches to execute query by objects
	 */
	public static final int OBJECT_ID_LIST_BATCH_SIZE = 256;

	/**
	 * Utility class. No new instances.
	 */
	private DfcUtils ()
	{
		// Utility class. No new instances.
	}

	/**
	 * The method deletes all documents linked to the folder and its sub-folders and then the empty folders themselves.
	 * 
	 * @param folder
	 * @param delete
	 *            if true the folder itself is removed as well, otherwise only its empty sub-folders
	 * @throws DfException
	 */
	public static void deleteFolder (IDfFolder folder, boolean delete) throws DfException
	{
		// The folder's first path is used both for the log line and for the delete query.
		String folderPath = folder.getFolderPath (0);
		DfLogger.debug (DfcUtils.class, "{0} repository folder {1}...", new String[] { (delete ? "Deleting" : "Purging"), folderPath }, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Documents are deleted before folders, so that the folders they were linked to become
		// empty and can be removed in the next step.
		final String query = "delete dm_document(all) objects where folder(" + StringUtils.quote (folderPath) + ", descend)"; //$NON-NLS-1$ //$NON-NLS-2$

		QueryUtils.execQuery (query, folder.getSession ());

		// Only folders with nothing linked to them are removed, so folders that still hold
		// non-document objects survive this call.
		deleteEmptyFolders (folder, delete);
	}

	/**
	 * @param rootFolder
	 * @throws DfException
	 */
	public static int deleteEmptyFolders (final IDfFolder rootFolder, final boolean includingRootFolder) throws DfException
	{
		// A null folder deletes nothing and reports 0.
		if (rootFolder == null)
			return 0;

		return deleteEmptyFolders (rootFolder.getFolderPath (0), includingRootFolder, rootFolder.getSession ());
	}

	/**
	 * @param rootFolderPath
	 * @param includingRootFolder
	 * @param printFolderPaths
	 * @throws DfException
	 */
	public static int deleteEmptyFolders (final String rootFolderPath, final boolean includingRootFolder, final boolean printFolderPaths, final IDfSession session) throws DfException
	{
		// The pattern needs a slash after the root, so "/Cab/Docs" becomes "/Cab/Docs/%" and
		// matches only descendants. With includingRootFolder true, the root itself is matched
		// by an exact comparison.
		String pathCondition = "any r_folder_path like " + StringUtils.quote (rootFolderPath + "/%") //$NON-NLS-1$ //$NON-NLS-2$
				+ (includingRootFolder ? " or any r_folder_path = " + StringUtils.quote (rootFolderPath) : ""); //$NON-NLS-1$ //$NON-NLS-2$

		final String selectQuery = "select distinct r_object_id, r_folder_path from dm_folder f where (" + pathCondition + ")"//$NON-NLS-1$//$NON-NLS-2$
				+ " and not exists (select * from dm_sysobject(all) o where any o.i_folder_id = f.r_object_id)"; //$NON-NLS-1$

		final String deleteQuery = "delete dm_folder f objects where (" + pathCondition + ")"//$NON-NLS-1$//$NON-NLS-2$
				+ " and not exists (select * from dm_sysobject(all) o where any o.i_folder_id = f.r_object_id)"; //$NON-NLS-1$

		int totalDeleted = 0, count;

		// Deleting a leaf folder can leave its parent empty, so the delete is repeated until a
		// pass removes nothing. A tree three levels deep needs at least three passes.
		do
		{
			// The select only feeds the debug log, and it runs again before every pass so each
			// pass's candidates are listed.
			if (printFolderPaths)
			{
				IDfTypedObject[] folderInfo = QueryUtils.getAllQueryResults (selectQuery, session);
				for (IDfTypedObject folder : folderInfo)
					DfLogger.debug (DfcUtils.class, "Deleting empty folder: " + folder.getString ("r_object_id") + "\t" + folder.getRepeatingString ("r_folder_path", 0), null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// The delete reports its affected count in the first result column. 0 is assumed when
			// there is no row.
			count = QueryUtils.getQueryResultAsInteger (deleteQuery, 0, session);
			totalDeleted += count;
		} while (count > 0);

		return totalDeleted;
	}

	/**
	 * @param rootFolderPath
	 * @param includingRootFolder
	 * @throws DfException
	 */
	public static int deleteEmptyFolders (final String rootFolderPath, final boolean includingRootFolder, final IDfSession session) throws DfException
	{
		return deleteEmptyFolders (rootFolderPath, includingRootFolder, false, session);
	}

	/**
	 * Deletes the specified unlocked objects using the r_object_id list between the indexes from and to.
	 * 
	 * @param objectType
	 * @param objectIdList
	 * @param from
	 * @param to
	 * @param session
	 * @return number of deleted objects
	 * @throws DfException
	 */
	protected static int delete (final String objectType, final List<String> objectIdList, final int from, final int to, final IDfSession session) throws DfException
	{
		// A start past the list or an inverted range builds no query and returns 0.
		if ((from >= objectIdList.size ()) || (to < from))
			return 0;

		StringBuilder sb = new StringBuilder ();
		sb.append ("delete "); //$NON-NLS-1$
		sb.append (objectType);
		// Only unlocked objects (r_lock_owner is blank) are deleted, so the returned count can be
		// lower than the number of IDs given.
		sb.append ("(all) objects where r_lock_owner = ' ' and r_object_id in ("); //$NON-NLS-1$

		// The end index is inclusive and is clamped to the list, so a "to" past the end is
		// tolerated.
		for (int i = from; (i <= to) && (i < objectIdList.size ()); i++)
		{
			if (i > from)
				sb.append (", "); //$NON-NLS-1$
			sb.append (StringUtils.quote (objectIdList.get (i)));
		}
		sb.append (")"); //$NON-NLS-1$

		return QueryUtils.getQueryResultAsInteger (sb.toString (), 0, session);
	}

	/**
	 * Deletes the specified objects, using the r_object_id list.
	 * 
	 * @param objectType
	 * @param objectIdList
	 * @param session
	 * @return number of deleted objects
	 * @throws DfException
	 */
	public static int delete (final String objectType, final List<String> objectIdList, final IDfSession session) throws DfException
	{
		// Prepare split in the batches by limit
		int count = 0;

		// Splits the list into inclusive ranges of 256 IDs. For 600 IDs the ranges are 0-255,
		// 256-511 and 512-599. An empty list runs no query and returns 0.
		for (int from = 0; from < objectIdList.size (); from += OBJECT_ID_LIST_BATCH_SIZE)
		{
			int to = from + OBJECT_ID_LIST_BATCH_SIZE - 1;
			if (to >= objectIdList.size ())
				to = objectIdList.size () - 1;

			count += delete (objectType, objectIdList, from, to, session);
		}

		return count;
	}

	/**
	 * Delete all objects whith discovered ids list.
	 * 
	 * @param 		objectIds		List of ids objects to delete
	 * @param 		batchSize 		Size of the delete batches
	 * @param 		session			Context session
	 * 
	 * @throws DfException
	 */	
	public static void delete (String [] objectIds, int batchSize, IDfSession session) throws DfException
	{	
		// A batch size of zero or less sends all IDs in one query. With an empty array the size
		// becomes 0, but the loop does not run, so there is no endless loop.
		int sizeOfBatch = batchSize ;
		if (sizeOfBatch <= 0)
			sizeOfBatch = objectIds.length;

		for(int i = 0 ; i < objectIds.length ; i += sizeOfBatch)
		{
			// The upper bound k is exclusive here, unlike the inclusive "to" of the list-based
			// methods.
			int k = i + sizeOfBatch;
			if(k > objectIds.length)
				k = objectIds.length;

			StringBuilder sb = new StringBuilder();
			// Unlike the list-based delete, there is no lock filter here and no count is returned.
			sb.append("delete dm_sysobject(all) objects where r_object_id in ("); //$NON-NLS-1$


			for(int j = i ; j < k ; j++)
			{
				if (j > i)
					sb.append(", "); //$NON-NLS-1$
				sb.append(StringUtils.quote (objectIds[j]));
			}

			sb.append(")"); //$NON-NLS-1$

			QueryUtils.execQuery(sb.toString(), session);
		}
	}
	
	/**
	 * Updates the specified unlocked objects, using the r_object_id list between the indexes from and to.
	 * 
	 * @param objectType
	 * @param applyAttributeChanges
	 * @param objectIdList
	 * @param from
	 * @param to
	 * @param session
	 * @return number of updated objects
	 * @throws DfException
	 */
	protected static int update (final String objectType, final String applyAttributeChanges, final List<String> objectIdList, final int from, final int to, final IDfSession session) throws DfException
	{
		if ((from >= objectIdList.size ()) || (to < from))
			return 0;

		StringBuilder sb = new StringBuilder ();
		sb.append ("update "); //$NON-NLS-1$
		sb.append (objectType);
		sb.append ("(all) objects "); //$NON-NLS-1$
		// The change clause is inserted verbatim between "objects" and "where", for example "set
		// title = 'x'".
		sb.append (applyAttributeChanges);
		sb.append (" where r_lock_owner = ' ' and r_object_id in ("); //$NON-NLS-1$

		for (int i = from; (i <= to) && (i < objectIdList.size ()); i++)
		{
			if (i > from)
				sb.append (", "); //$NON-NLS-1$
			sb.append (StringUtils.quote (objectIdList.get (i)));
		}
		sb.append (")"); //$NON-NLS-1$

		return QueryUtils.getQueryResultAsInteger (sb.toString (), 0, session);
	}

	/**
	 * Update the specified objects, using the r_object_id list.
	 * 
	 * @param objectType
	 * @param objectIdList
	 * @param session
	 * @return number of updated objects
	 * @throws DfException
	 */
	public static int update (final String objectType, final String applyAttributeChanges, final List<String> objectIdList, final IDfSession session) throws DfException
	{
		// Prepare split in the batches by limit
		int count = 0;

		for (int from = 0; from < objectIdList.size (); from += OBJECT_ID_LIST_BATCH_SIZE)
		{
			int to = from + OBJECT_ID_LIST_BATCH_SIZE - 1;
			if (to >= objectIdList.size ())
				to = objectIdList.size () - 1;

			count += update (objectType, applyAttributeChanges, objectIdList, from, to, session);
		}

		return count;
	}

	/**
	 * Update (apply changes to) the specified objects, using the r_object_id list.
	 * 
	 * @param objectType
	 * @param allVersions
	 * @param objectIdList
	 * @param isExclusionList
	 * @param dqlFilter
	 * @param dqlUpdateClause
	 * @param session
	 * @return number of updated objects
	 * @throws DfException
	 */
	protected static int update (final String objectType, final boolean allVersions, final List<String> objectIdList, final boolean isExclusionList, final int from, final int to, final String dqlFilter, final String dqlUpdateClause,
			final IDfSession session) throws DfException
	{
		// The range check applies only when an ID list is given. A null or empty list means no ID
		// restriction, so every unlocked object matching the filter is updated.
		if ((objectIdList != null) && (!objectIdList.isEmpty ()) && ((from >= objectIdList.size ()) || (to < from)))
			return 0;

		StringBuilder sb = new StringBuilder ();
		sb.append ("update "); //$NON-NLS-1$
		sb.append (objectType);
		// Without allVersions, only the type name is queried, with no "(all)" suffix.
		if (allVersions)
			sb.append ("(all)"); //$NON-NLS-1$
		sb.append (" objects "); //$NON-NLS-1$
		sb.append (dqlUpdateClause);
		sb.append (" where r_lock_owner = ' '"); //$NON-NLS-1$

		if ((dqlFilter != null) && (dqlFilter.length () > 0))
		{
			sb.append (" and ("); //$NON-NLS-1$
			sb.append (dqlFilter);
			sb.append (")"); //$NON-NLS-1$
		}

		// The object IDs is optional!
		if ((objectIdList != null) && (!objectIdList.isEmpty ()))
		{
			sb.append (" and r_object_id "); //$NON-NLS-1$
			// With isExclusionList the IDs in the range are skipped instead of being targeted.
			if (isExclusionList)
				sb.append ("not "); //$NON-NLS-1$
			sb.append ("in ("); //$NON-NLS-1$

			for (int i = from; (i <= to) && (i < objectIdList.size ()); i++)
			{
				if (i > from)
					sb.append (", "); //$NON-NLS-1$
				sb.append (StringUtils.quote (objectIdList.get (i)));
			}
			sb.append (")"); //$NON-NLS-1$
		}

		return QueryUtils.getQueryResultAsInteger (sb.toString (), 0, session);
	}

	/**
	 * Update (apply changes to) the specified objects, using the r_object_id list.
	 * 
	 * @param objectType
	 * @param allVersions
	 * @param objectIdList
	 * @param dqlFilter
	 * @param dqlUpdateClause
	 * @param session
	 * @return number of updated objects
	 * @throws DfException
	 */
	public static int update (final String objectType, final boolean allVersions, final List<String> objectIdList, final String dqlFilter, final String dqlUpdateClause, final IDfSession session) throws DfException
	{
		// Prepare split in the batches by limit
		int count = 0;

		// A null or empty list returns 0 without querying, unlike updateOtherObjects, which then
		// updates everything matching.
		if ((objectIdList != null) && (!objectIdList.isEmpty ()))
		{
			for (int from = 0; from < objectIdList.size (); from += OBJECT_ID_LIST_BATCH_SIZE)
			{
				int to = from + OBJECT_ID_LIST_BATCH_SIZE - 1;
				if (to >= objectIdList.size ())
					to = objectIdList.size () - 1;

				count += update (objectType, allVersions, objectIdList, false, from, to, dqlFilter, dqlUpdateClause, session);
			}
		}

		return count;
	}

	/**
	 * Update (apply changes to) the specified objects that are not in the exclusion list.
	 * 
	 * @param objectType
	 * @param allVersions
	 * @param excludedObjectIdList
	 * @param dqlFilter
	 * @param dqlUpdateClause
	 * @param session
	 * @return number of updated objects
	 * @throws DfException
	 */
	public static int updateOtherObjects (final String objectType, boolean allVersions, final List<String> excludedObjectIdList, final String dqlFilter, final String dqlUpdateClause, final IDfSession session) throws DfException
	{
		// The exclusion list is sent in one query, not in batches. A "to" equal to the size is
		// clamped by the loop bound. A null list excludes nothing.
		if (excludedObjectIdList == null)
			return update (objectType, allVersions, null, true, 0, 0, dqlFilter, dqlUpdateClause, session);
		else
			return update (objectType, allVersions, excludedObjectIdList, true, 0, excludedObjectIdList.size (), dqlFilter, dqlUpdateClause, session);
	}

	/**
	 * Makes sure that the specified folder path exists in the repository. The path can include the folder types ({type}pathElement).
	 * 
	 * @param path
	 * @param session
	 * @return
	 */
	public static String ensureFolderPathExists (String path, IDfSession session) throws DfException
	{
		// Null is returned when the path is empty, when its last element is empty, or when the
		// parent cannot be resolved.
		if ((path == null) || (path.length () <= 0))
			return null;

		// The lookup uses the path with its {type} markers removed, because stored folder paths do
		// not contain them.
		String rawFolderPath = PathUtils.removeFolderTypeIndicatorsFromPath (path);

		String query = "select r_object_id from dm_folder where any r_folder_path = " + StringUtils.quote (rawFolderPath); //$NON-NLS-1$

		String folderId = QueryUtils.execQuery (query, session);
		if ((folderId != null) && (folderId.length () > 0))
			return folderId;

		String newFolderName = PathUtils.getLastPathElement (path);
		if ((newFolderName == null) || (newFolderName.length () <= 0))
			return null;

		String parentFolderPath = PathUtils.getParentPath (path, false);
		// Recursion creates missing ancestors first, from the top down, so the parent exists
		// before this folder is linked.
		String parentFolderId = ensureFolderPathExists (parentFolderPath, session);
		if (parentFolderId == null)
			return null;

		String newFolderObjectType = "dm_folder"; //$NON-NLS-1$
		// "{my_type}Sub" creates a folder of type my_type named "Sub". If there is a '{' with no
		// '}', the default type and the whole name are kept.
		if (newFolderName.charAt (0) == '{')
		{
			int p = newFolderName.indexOf ('}');
			if (p > 0)
			{
				newFolderObjectType = newFolderName.substring (1, p).trim ();
				newFolderName = newFolderName.substring (p + 1).trim ();
			}
		}

		IDfFolder newFolder = (IDfFolder) session.newObject (newFolderObjectType);
		newFolder.setObjectName (newFolderName);
		newFolder.link (parentFolderId);
		newFolder.save ();

		DfLogger.debug (DfcUtils.class, "Created new {0} {1} (ID={2})", new String[] { newFolder.getTypeName (), newFolder.getFolderPath (0), newFolder.getObjectId ().getId () }, null); //$NON-NLS-1$

		return newFolder.getObjectId ().getId ();
	}

	/**
	 * Returns the Documentum content format suggested for the file name, or null if it cannot be determined.
	 * 
	 * @param session
	 * @param filename
	 * @return
	 */
	public static String getDocumentumContentFormat (IDfSession session, String filename)
	{
		try
		{
			// Any DfException from format recognition yields null instead of propagating.
			DfClientX clientX = new DfClientX ();
			IDfFormatRecognizer formatRecognizer = clientX.getFormatRecognizer (session, filename, null);
			return formatRecognizer.getDefaultSuggestedFileFormat ();
		} catch (DfException dfe)
		{
			DfLogger.debug (DfcUtils.class, "Unable to determine the content format using the Documentum DFC Format Recognizer", null, dfe); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Converts the specified permit value to its code / integer value
	 * 
	 * @param permit
	 * @return
	 */
	public static int getPermitCode (String permit)
	{
		// A null or empty permit throws rather than returning a code.
		if (StringUtils.isNullOrEmpty (permit))
			throw new IllegalArgumentException ("Permit value is null / blank."); //$NON-NLS-1$

		DfClientX clientX = new DfClientX ();
		IDfPermit dfPermit = clientX.getPermit ();
		dfPermit.setPermitValue (permit);

		return dfPermit.getPermitValueInt ();
	}

	/**
	 * Log in the user using the login ticket from the admin session
	 * 
	 * @param adminSession
	 * @param user
	 * @param domain
	 * @param locale
	 * @return
	 * @throws DfException
	 */
	public static IDfSession getUserSession (IDfSession adminSession, String user, String domain, Locale locale, String timeZoneId, boolean flushSessionCacheAndRetry) throws DfException
	{
		String docbase = adminSession.getDocbaseName ();

		try
		{
			/*
			 * Find the user's login name
			 */
			String userLoginName = adminSession.getUser (user).getUserLoginName ();

			/*
			 * Use a login ticket to impersonate the user instead of the user's password.
			 */
			String loginTicket = DfSessionUtil.getLoginTicketForUser (adminSession, userLoginName);
			DfLogger.debug (DfcUtils.class, "Login ticket obtained for docbase {0}, user {1}", new String[] { docbase, user }, null); //$NON-NLS-1$

			/*
			 * Create DfLoginInfo object for setIdentity
			 */
			IDfLoginInfo loginInfo = new DfLoginInfo ();
			loginInfo.setUser (userLoginName);
			// The domain is set only when it is non-empty.
			if ((domain != null) && (domain.length () > 0))
				loginInfo.setDomain (domain);
			// The login ticket stands in as the password, so the user's real password is never
			// needed.
			loginInfo.setPassword (loginTicket);

			/*
			 * Get a reference to session manager
			 */
			IDfSessionManager userSessionManager = adminSession.getClient ().newSessionManager ();
			// A new session manager is created for each call. The caller releases the session
			// through releaseSession.
			userSessionManager.setIdentity (docbase, loginInfo);

			/*
			 * Get the user session
			 */
			IDfSession userSession = userSessionManager.getSession (docbase);

			/*
			 * Set locale and time zone
			 */
			try
			{
				if (locale != null)
					DfSessionUtil.setLocale (userSession, locale);

				// Locale and time zone are applied only when supplied. A null locale or empty zone
				// leaves the session defaults.
				if (!StringUtils.isNullOrEmpty (timeZoneId))
					DfSessionUtil.setTimeZoneId (userSession, timeZoneId);
			} catch (DfException e)
			{
				// The session is released before the retry or the error, so it is not left open.
				userSessionManager.release (userSession);
				throw e;
			}

			/*
			 * Done
			 */
			DfLogger.info (DfcUtils.class, "User session obtained for docbase {0}, user {1}", new String[] { docbase, user }, null); //$NON-NLS-1$
			return userSession;
		} catch (DfException e)
		{
			/*
			 * Retry once with a flushed session cache
			 */
			if (flushSessionCacheAndRetry)
			{
				DfLogger.warn (DfcUtils.class,
						"Failed to obtain user session for docbase {0}, user {1}: {2}. This can happen if the Java Method Server is not restarted after a docbase restart - flushing the session cache and retrying...", new String[] { docbase, user, e.getMessage () }, null); //$NON-NLS-1$
				adminSession.flushCache (true);

				return getUserSession (adminSession, user, domain, locale, timeZoneId, false);
			}
			throw new DfException ("Failed to obtain user session for docbase " + docbase + ", user " + user + ": " + e.getMessage (), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Releases the supplied session to its session manager
	 * 
	 * @param session
	 * @throws DfException
	 */
	public static void releaseSession (IDfSession session) throws DfException
	{
		// A null session is ignored.
		if (session != null)
		{
			IDfSessionManager userSessionManager = session.getSessionManager ();
			userSessionManager.release (session);
		}
	}

	/**
	 * Run a Documentum Java or Internal method on the server
	 * 
	 * @param methodName
	 * @param methodArgs
	 * @param session
	 * @throws DfException
	 */
	public static void runServerMethod (String methodName, String methodArgs, IDfSession session) throws DfException
	{
		final String query = "execute do_method with method = " + StringUtils.quote (methodName) + ", arguments = " + StringUtils.quote (methodArgs); //$NON-NLS-1$ //$NON-NLS-2$

		// Any non-empty error_message from the method is turned into a DfException carrying the
		// method name.
		IDfTypedObject result = QueryUtils.getSingleQueryResult (query, session, true);
		String errorMessage = result.getString ("error_message"); //$NON-NLS-1$
		if ((errorMessage != null) && (errorMessage.length () > 0))
			throw new DfException (methodName + " returned an error: " + errorMessage); //$NON-NLS-1$
	}

	/**
	 * Checks to see if the session is running as superuser
	 * 
	 * @param session
	 * @return
	 * @throws DfException
	 */
	public static boolean isRunningAsSuperuser (IDfSession session) throws DfException
	{
		// In DQL, "user" is the session's own user name, so this counts 1 only when that user's
		// privilege value is 16 or more.
		String query = "select count(*) from dm_user where user_name = user and user_privileges >= 16"; //$NON-NLS-1$
		return QueryUtils.getQueryResultAsInteger (query, 0, session) > 0;
	}

	/**
	 * Checks to see if the supplied string is a valid object ID
	 * 
	 * @param specifier
	 * @param session
	 * @return
	 */
	public static boolean isValidObjectId (String specifier, IDfSession session)
	{
		// The check requires exactly 16 lowercase hex digits. Uppercase letters are rejected
		// before any server call.
		if ((specifier == null) || (specifier.length () != 16))
			return false;

		for (int i = 0; i < 16; i++)
		{
			char c = specifier.charAt (i);
			if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'f')))
				return false;
		}

		try
		{
			// The fetch confirms the object exists and can be read by this session. Any
			// DfException means "not valid".
			session.getObject (new DfId (specifier));
		} catch (DfException dfe)
		{
			DfLogger.debug (DfcUtils.class, "Invalid object ID: {0}", new String[] { specifier }, dfe); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Relock the supplied objects.
	 * 
	 * @param lockedObjectIds
	 * @param batchSize
	 * @param session
	 * @throws DfException
	 */
	public static void relock (String[] lockedObjectIds, int batchSize, IDfSession session) throws DfException
	{
		int sizeOfBatch = batchSize;
		// A batch size of zero or less sends all IDs in one statement. An empty array runs
		// nothing.
		if (sizeOfBatch <= 0)
			sizeOfBatch = lockedObjectIds.length;

		for (int i = 0; i < lockedObjectIds.length; i += sizeOfBatch)
		{
			int k = i + sizeOfBatch;
			if (k > lockedObjectIds.length)
				k = lockedObjectIds.length;

			StringBuilder sb = new StringBuilder ();
			// Restores lock owner, lock date and lock machine from a_special_app,
			// a_last_review_date and log_entry. It then blanks those source columns and bumps
			// i_vstamp so cached copies count as changed.
			sb.append ("update dm_sysobject_s set r_lock_owner = a_special_app, a_special_app = ' ', r_lock_date = a_last_review_date, r_lock_machine = log_entry, log_entry = ' ', i_vstamp = i_vstamp + 1 where r_object_id in ("); //$NON-NLS-1$

			for (int j = i; j < k; j++)
			{
				if (j > i)
					sb.append (", "); //$NON-NLS-1$
				sb.append (StringUtils.quote (lockedObjectIds[j]));
			}
			sb.append (")"); //$NON-NLS-1$

			String result = QueryUtils.execSQLQuery (sb.toString (), session);
			// The SQL call must return "T". Any other result, including null, aborts the remaining
			// batches with an exception.
			if ((result == null) || (!"T".equals (result))) //$NON-NLS-1$
				throw new DfException ("Failed to unlock objects via SQL query: " + sb.toString ()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns <code>true</code> if the supplied date is <em>due</em> - i.e. if the current date on the server is on or after the supplied date.
	 * 
	 * @param date
	 * @return
	 */
	public static boolean dateIsDue (IDfTime date, IDfSession session) throws DfException
	{
		// Null or null-date values are never due.
		if ((date == null) || (date.isNullDate ()))
			return false;

		// Only the date part is compared, against the server's "today", so any time on today's
		// date counts as due.
		String dateString = date.asString ("mm/dd/yyyy"); //$NON-NLS-1$
		String query = "select 1 from dm_docbase_config where date(today) >= date('" + dateString + "', 'mm/dd/yyyy')"; //$NON-NLS-1$ //$NON-NLS-2$
		// No matching row gives the default 0, which means not due.
		int result = QueryUtils.getQueryResultAsInteger (query, 0, session);

		return (result == 1);
	}

	/**
	 * Returns <code>true</code> if the supplied date and time is <em>due</em> - i.e. if the current date and time on the server is on or after the supplied date and time.
	 * 
	 * @param dateTime
	 * @return
	 */
	public static boolean dateTimeIsDue (IDfTime dateTime, IDfSession session) throws DfException
	{
		if ((dateTime == null) || (dateTime.isNullDate ()))
			return false;

		String dateTimeString = dateTime.asString ("mm/dd/yyyy hh:mi:ss"); //$NON-NLS-1$
		// Seconds precision is used. Equal to the server's "now" counts as due.
		String query = "select 1 from dm_docbase_config where date(now) >= date('" + dateTimeString + "', 'mm/dd/yyyy hh:mi:ss')"; //$NON-NLS-1$ //$NON-NLS-2$
		int result = QueryUtils.getQueryResultAsInteger (query, 0, session);

		return (result == 1);
	}

	/**
	 * Returns the username of the installation owner
	 * 
	 * @param dfSession
	 * @return
	 */
	public static String getDocumentumInstallationOwner (IDfSession dfSession) throws DfException
	{
		IDfTypedObject serverConfig = dfSession.getServerConfig ();
		String installOwnerOsName = serverConfig.getString ("r_install_owner"); //$NON-NLS-1$
		String installOwnerOsDomain = serverConfig.getString ("r_install_domain"); //$NON-NLS-1$

		// The install owner's OS name and domain come from the server config and are mapped to the
		// repository user name.
		IDfUser installOwner = dfSession.getUserByOSName (installOwnerOsName, installOwnerOsDomain);

		return installOwner.getUserName ();
	}

	/**
	 * Returns <code>true</code> if the docbase is currently running on the specified rdbms system
	 * 
	 * @param dfSession
	 * @param rdbmsName
	 * @return
	 */
	public static boolean isRunningOnRdbms (IDfSession dfSession, String rdbmsName) throws DfException
	{
		String dql = "SELECT r_dbms_name from dm_docbase_config"; //$NON-NLS-1$
		String currentRdbmsName = QueryUtils.execQuery (dql, dfSession);

		// The comparison is exact and case-sensitive against the r_dbms_name value, so pass one of
		// the RDBMS_ constants.
		return (currentRdbmsName.equals (rdbmsName));
	}

	/**
	 * Returns <code>true</code> if the docbase is currently running on a DB2 server
	 * 
	 * @param dfSession
	 * @return
	 */
	public static boolean isRdbmsDb2 (IDfSession dfSession) throws DfException
	{
		return isRunningOnRdbms (dfSession, RDBMS_DB2);
	}

	/**
	 * Closes the supplied collection, logging a warning if closing fails
	 * 
	 * @param collection
	 */
	public static void safeCloseCollection (IDfCollection collection)
	{
		try
		{
			// Close failures are only logged, so this can be called from finally blocks without
			// masking an earlier exception.
			if (collection != null)
				collection.close ();
		} catch (DfException e)
		{
			DfLogger.warn (DfcUtils.class, "Unable to close query collection", null, e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns <code>true</code> if the supplied object has the named aspect attached
	 * 
	 * @param sysObject
	 * @param aspectName
	 * @return
	 */
	public static boolean hasAspect (IDfSysObject sysObject, String aspectName) throws DfException
	{
		// The object must also implement IDfAspects, otherwise the cast throws ClassCastException.
		IDfList idfList = ((IDfAspects) sysObject).getAspects ();

		if (idfList != null && idfList.getCount () > 0)
		{
			for (int i = 0; i < idfList.getCount (); i++)
			{
				try
				{
					// Aspect names must match exactly. An empty or null aspect list gives false.
					if (idfList.get (i).equals (aspectName))
						return true;
				} catch (DfException e)
				{
					throw e;
				}
			}
		}

		return false;
	}
}
