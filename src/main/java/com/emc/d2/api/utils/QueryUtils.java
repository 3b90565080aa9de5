/*
 * Static helpers that run DQL queries through a DFC session and turn the result collections into
 * strings, dates, maps, typed rows or fetched repository objects. Most methods build a DfQuery,
 * execute it, walk the IDfCollection and close it in a finally block, so the collection is
 * released even when a row fails validation. Several helpers read the first column through the
 * "_names" attribute rather than by a known column name, so callers may alias that column freely.
 * Higher-level lookups such as getObject, getObjectByPath and getUniqueObjectByQuery delegate down
 * to getObjectsByQuery, which fetches each returned ID with session.getObject.
 */
package com.emc.d2.api.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.IDfTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryUtils
{
	/**
	 * The constructor is private, so the class only serves its static methods and cannot be
	 * instantiated.
	 */
	private QueryUtils()
	{
		super();
	}

	/**
	 * Returns true when the object satisfies a DQL where-clause fragment; an empty condition or a
	 * null object also counts as satisfied, the latter with a warning.
	 */
	public static boolean checkObjectConditionExpression(IDfSysObject object, String condition, IDfSession session)
		throws DfException
	{
		if (StringUtils.isNullOrEmpty(condition))
			return true;
		if (object == null)
		{
			DfLogger.warn(QueryUtils.class, "No context object specified for precondition \"{0}\" (ignored).", new String[] { condition }, null);
			return true;
		}

		// The "(all)" modifier makes the type query look at every version, not only current ones,
		// so a non-current object's own ID still matches. The condition sits in its own
		// parentheses so that an OR inside it cannot widen the match beyond this object ID.
		String dql = "select r_object_id from " + object.getTypeName() + "(all) where r_object_id = '" + object.getObjectId().getId() + "' and (" + condition + ")";
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;
		try
		{
			coll = query.execute(session, IDfQuery.DF_QUERY);
			// Any returned row means the condition held; the row's content is not inspected.
			if (coll.next())
				return true;
			else
				return false;
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query returns no
	 * rows; any further rows and columns are ignored.
	 */
	public static String execQuery(String dql, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "execQuery: Running query: " + dql, null, null);
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;
		String result = null;

		try
		{
			coll = query.execute(session, IDfQuery.DF_QUERY);
			if (coll.next())
			{
				// Index 0 of "_names" is the first selected column's name, whatever alias the
				// query gave it.
				String resultColumn = coll.getRepeatingString("_names", 0);
				result = coll.getString(resultColumn);
			}

			DfLogger.debug(QueryUtils.class, "execQuery: Query: {0} returned: {1}", new String[] { dql, result }, null);
			return result;
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

    /**
     * Same first-row, first-column pattern as execQuery, but read as a time value; null is
     * returned for no rows, a null IDfTime or a time flagged as a null date.
     */
    public static Date execDateQuery(String dql, IDfSession session)
            throws DfException
    {
        DfLogger.debug(QueryUtils.class, "execQuery: Running query: " + dql, null, null);
        DfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection coll = null;
        Date result = null;

        try
        {
            coll = query.execute(session, IDfQuery.DF_QUERY);
            if (coll.next())
            {
                String resultColumn = coll.getRepeatingString("_names", 0);
                IDfTime dfcDate = coll.getTime(resultColumn);
                if (dfcDate != null && !dfcDate.isNullDate())
                    result = dfcDate.getDate();
            }

            DfLogger.debug(QueryUtils.class, "execQuery: Query: {0} returned: {1}", new String[] { dql, result == null ? "null" : result.toString() }, null);
            return result;
        }
        finally
        {
            if (coll != null)
                coll.close();
        }
    }

	/**
	 * Wraps a raw SQL statement in the exec_sql DQL call and returns its first column through
	 * execQuery, so only the first value of the first row comes back.
	 */
	public static String execSQLQuery(String sql, IDfSession session)
		throws DfException
	{
		String dql = "execute exec_sql with query = " + StringUtils.quote(sql);
		return execQuery(dql, session);
	}

	/**
	 * Collects every column's values across all rows, keyed by column name, with one array entry
	 * per row in row order unless distinct is set. With distinct, a value already seen in that
	 * column is skipped, so rows "a","b","a" give ["a","b"]. No rows gives an empty map.
	 */
	public static Map<String, String[]> getAllQueryResultColumnValues(String dql, boolean distinct, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getAllQueryResultColumnValues: Running query: {0}", new String[] { dql }, null);
		Map<String, String[]> results = new HashMap<String, String[]>();
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		DfQuery query = new DfQuery();
		IDfCollection coll = null;
		int cols = 0;
		int rows = 0;

		try
		{
			query.setDQL(dql);
			coll = query.execute(session, IDfQuery.DF_QUERY);
			while (coll.next())
			{
				rows++;
				// The column count is re-read on each row; after the loop it holds the last row's
				// count and stays 0 when no rows came back, which is what the closing log reports.
				cols = coll.getValueCount("_names");
				for (int i = 0; i < cols; ++i)
				{
					String resultColumn = coll.getRepeatingString("_names", i);
					if (!resultMap.containsKey(resultColumn))
						resultMap.put(resultColumn, new ArrayList<String>(20));
					String result = coll.getString(resultColumn);
					// Distinct checking is a linear contains on the list, so cost grows with the
					// square of the row count per column.
					if (!distinct || !(resultMap.get(resultColumn).contains(result)))
						resultMap.get(resultColumn).add(result);
				}

			}

			for (String key : resultMap.keySet())
				results.put(key, resultMap.get(key).toArray(new String[0]));

		}
		finally
		{
			if (coll != null)
				coll.close();
		}

		DfLogger.debug(QueryUtils.class, "getAllQueryResultsAsStrings: Query: {0} returned: {1}, {2}.", new String[] { dql, StringUtils.countToString(rows, "row"),
			StringUtils.countToString(cols, "column") }, null);
		return results;
	}
	
	/**
	 * Builds a map from one result column to another. Rows with a null or empty key are dropped.
	 * For a duplicate key the first stored value is kept unless it is null or empty, in which case
	 * a later row may replace it; e.g. rows (k,""),(k,"x"),(k,"y") leave k mapped to "x".
	 */
	public static Map<String, String> getQueryResultMap(String dql, String keyAttribute, String valueAttribute, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getQueryResultMap: Running query: {0}", new String[] { dql }, null);
		Map<String, String> results = new HashMap<String, String>();
		DfQuery query = new DfQuery();
		IDfCollection coll = null;

		try
		{
			query.setDQL(dql);
			coll = query.execute(session, IDfQuery.DF_QUERY);
			while (coll.next())
			{
				String key = coll.getString(keyAttribute);
				String value = coll.getString(valueAttribute);
				if (!StringUtils.isNullOrEmpty(key))
				{
					if (!results.containsKey(key) || StringUtils.isNullOrEmpty(results.get(key)))
						results.put(key, value);
				}
			}

		}
		finally
		{
			if (coll != null)
				coll.close();
		}

		DfLogger.debug(QueryUtils.class, "getQueryResultMap: Query: {0} returned {1}.", new String[] { dql, StringUtils.countToString(results.size(), "result") }, null);
		return results;
	}
	
	/**
	 * Returns every row as an IDfTypedObject in result order; no rows gives an empty array, never
	 * null.
	 */
	public static IDfTypedObject[] getAllQueryResults(String dql, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getAllQueryResults: Running query: {0}", new String[] { dql }, null);
		ArrayList<IDfTypedObject> results = new ArrayList<IDfTypedObject>(20);
		DfQuery query = new DfQuery();
		IDfCollection coll = null;

		try
		{
			query.setDQL(dql);
			coll = query.execute(session, IDfQuery.DF_QUERY);
			while (coll.next())
				results.add(coll.getTypedObject());
		}
		finally
		{
			if (coll != null)
				coll.close();
		}

		DfLogger.debug(QueryUtils.class, "getAllQueryResults: Query: {0} returned: {1}.", new String[] { dql, StringUtils.countToString(results.size(), "row") }, null);
		return results.toArray(new IDfTypedObject[0]);
	}

	/**
	 * Returns the first column of every row as strings in row order, so a multi-column query still
	 * yields one value per row.
	 */
	public static String[] getAllQueryResultsAsStrings(String dql, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getAllQueryResultsAsStrings: Running query: {0}", new String[] { dql }, null);
		ArrayList<String> results = new ArrayList<String>(20);
		DfQuery query = new DfQuery();
		IDfCollection coll = null;

		try
		{
			query.setDQL(dql);
			coll = query.execute(session, IDfQuery.DF_QUERY);
			while (coll.next())
			{
				String resultColumn = coll.getRepeatingString("_names", 0);
				String result = coll.getString(resultColumn);
				results.add(result);
			}
		}
		finally
		{
			if (coll != null)
				coll.close();
		}

		DfLogger.debug(QueryUtils.class, "getAllQueryResultsAsStrings: Query: {0} returned: {1}.", new String[] { dql, StringUtils.countToString(results.size(), "row") }, null);
		return results.toArray(new String[0]);
	}

	/**
	 * Treats the first column of each row as an object ID and fetches each object. The execute
	 * mode is 2 when useCachedQuery is true and 1 otherwise. An empty ID or an ID that fetches
	 * nothing aborts the whole call with a DfException naming the query, so no partial array is
	 * returned.
	 */
	public static IDfSysObject[] getConfigObjectsByQuery(String dql, IDfSession session, boolean useCachedQuery)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getConfigObjectsByQuery: Running query: " + dql, null, null);
		ArrayList<IDfSysObject> results = new ArrayList<IDfSysObject>();
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;

		try
		{
			coll = query.execute(session, useCachedQuery ? 2 : 1);
			while (coll.next())
			{
				String firstColumnName = coll.getRepeatingString("_names", 0);
				String objectId = coll.getString(firstColumnName);
				IDfSysObject object = null;
				if (StringUtils.isNullOrEmpty(objectId))
					throw new DfException("Invalid query: " + dql + ": query should return r_object_id values in the first column.");
				object = (IDfSysObject) session.getObject(new DfId(objectId));
				if (object == null)
					throw new DfException("Invalid query: " + dql + ": query returned an invalid r_object_id value in the first column: " + objectId);
				results.add(object);
			}

			DfLogger.debug(QueryUtils.class, "getConfigObjectsByQuery: Query returned " + StringUtils.countToString(results.size(), "configuration object") + ".", null, null);
			return results.toArray(new IDfSysObject[0]);
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

	/**
	 * Like getConfigObjectsByQuery but stops at the first row: returns that object, or null when
	 * there are no rows. Later rows are never read, so the query's order decides which object
	 * wins.
	 */
	public static IDfSysObject getFirstObjectByQuery(String dql, IDfSession session, boolean useCachedQuery)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getFirstObjectByQuery: Running query: " + dql, null, null);
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;

		try
		{
			coll = query.execute(session, useCachedQuery ? 2 : 1);

			if (coll.next())
			{
				String firstColumnName = coll.getRepeatingString("_names", 0);
				String objectId = coll.getString(firstColumnName);
				IDfSysObject object = null;

				if (StringUtils.isNullOrEmpty(objectId))
					throw new DfException("Invalid query: " + dql + ": query should return r_object_id values in the first column.");

				object = (IDfSysObject) session.getObject(new DfId(objectId));

				if (object == null)
					throw new DfException("Invalid query: " + dql + ": query returned an invalid r_object_id value in the first column: " + objectId);

				DfLogger.debug(QueryUtils.class, "Query found: {0} \"{1}\" (ID={2})", new String[] { object.getTypeName(), object.getObjectName(), object.getObjectId().getId() }, null);
				return object;
			}
			else
			{
				DfLogger.debug(QueryUtils.class, "No matching objects found.", null, null);
				return null;
			}
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

	/**
	 * Fetches each first-column ID as a folder with the default query mode; an empty ID or an ID
	 * that fetches nothing raises a DfException. The cast requires each fetched object to
	 * implement IDfFolder.
	 */
	public static IDfFolder[] getFoldersByQuery(String dql, IDfSession session)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getFoldersByQuery: Running query: " + dql, null, null);
		ArrayList<IDfFolder> results = new ArrayList<IDfFolder>();
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;

		try
		{
			coll = query.execute(session, IDfQuery.DF_QUERY);
			while (coll.next())
			{
				String firstColumnName = coll.getRepeatingString("_names", 0);
				String objectId = coll.getString(firstColumnName);
				IDfFolder folder = null;
				if (StringUtils.isNullOrEmpty(objectId))
					throw new DfException("Invalid query: " + dql + ": query should return r_object_id values in the first column.");
				folder = (IDfFolder) session.getObject(new DfId(objectId));
				if (folder == null)
					throw new DfException("Invalid query: " + dql + ": query returned an invalid r_object_id value in the first column: " + objectId + ": not a dm_folder object type.");
				results.add(folder);
			}

			DfLogger.debug(QueryUtils.class, "getFoldersByQuery: Query returned " + StringUtils.countToString(results.size(), "folder") + ".", null, null);
			return results.toArray(new IDfFolder[0]);
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

	/**
	 * Resolves a repository path to one object through getUniqueObjectByQuery, so a missing object
	 * gives null or an exception depending on mustExist, and more than one match always throws.
	 */
	public static IDfSysObject getObjectByPath(String path, String objectType, IDfSession session, boolean mustExist, boolean useCachedQuery)
		throws DfException
	{
		if (StringUtils.isNullOrEmpty(path))
			return null;

		if (PathUtils.getParentPath(path, false) == null)
		{
			// If the object is in the root directory, then it should be a cabinet, and it should be in the "/" directory.
			// Cabinets are the only objects that can appear in the "/" directory.

			String cabinetName = path.substring(1, path.length()); // Strip off the leading "/"
			// Only the dm_cabinet type is queried here; objectType is ignored for root-level
			// paths. For "/Templates" the name matched is "Templates".
			String query = "select r_object_id from dm_cabinet where object_name = " + StringUtils.quote(cabinetName);
			return QueryUtils.getUniqueObjectByQuery(query, session, mustExist, useCachedQuery);
		}
		else
		{
			// Normal path in the repository.
			String query = "select r_object_id from " + objectType + " where folder(" + StringUtils.quote(PathUtils.getParentPath(path, false)) + ") and " + "object_name = "
				+ StringUtils.quote(PathUtils.getLastPathElement(path));
			// For "/Templates/Sub/doc" the query looks for object_name 'doc' of objectType inside
			// folder '/Templates/Sub'; the DQL folder() predicate without descend matches direct
			// children only.
			return QueryUtils.getUniqueObjectByQuery(query, session, mustExist, useCachedQuery);
		}
	}

	/**
	 * General object lookup used by getUniqueObjectByQuery; the logic matches
	 * getConfigObjectsByQuery apart from the log text. The first column must hold object IDs, and
	 * an empty or unresolvable ID fails the whole call.
	 */
	public static IDfSysObject[] getObjectsByQuery(String dql, IDfSession session, boolean useCachedQuery)
		throws DfException
	{
		DfLogger.debug(QueryUtils.class, "getObjectsByQuery: Running query: " + dql, null, null);
		ArrayList<IDfSysObject> results = new ArrayList<IDfSysObject>();
		DfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection coll = null;

		try
		{
			coll = query.execute(session, useCachedQuery ? 2 : 1);
			while (coll.next())
			{
				String firstColumnName = coll.getRepeatingString("_names", 0);
				String objectId = coll.getString(firstColumnName);
				IDfSysObject object = null;

				if (StringUtils.isNullOrEmpty(objectId))
					throw new DfException("Invalid query: " + dql + ": query should return r_object_id values in the first column.");

				object = (IDfSysObject) session.getObject(new DfId(objectId));

				if (object == null)
					throw new DfException("Invalid query: " + dql + ": query returned an invalid r_object_id value in the first column: " + objectId);

				results.add(object);
			}

			DfLogger.debug(QueryUtils.class, "getObjectsByQuery: Query returned " + StringUtils.countToString(results.size(), "object") + ".", null, null);
			return results.toArray(new IDfSysObject[0]);
		}
		finally
		{
			if (coll != null)
				coll.close();
		}
	}

	/**
	 * Fetches the objects whose IDs sit in one column of earlier query rows. Null or empty input
	 * gives null, not an empty array. The column is checked on the first row only.
	 */
	public static IDfSysObject[] getObjectsFromQueryResults(IDfTypedObject[] queryResults, String column, IDfSession session)
		throws DfException
	{
		if (queryResults == null || queryResults.length == 0)
			return null;

		if (!(queryResults[0].hasAttr(column)))
			throw new IllegalArgumentException("Query results do not include column \"" + column + "\".");

		List<IDfSysObject> objects = new ArrayList<IDfSysObject>();
		for (IDfTypedObject queryResult : queryResults)
		{
			String objectId = queryResult.getString(column);
			// Null, empty and sixteen-zero ID strings are skipped without a warning; IDs that
			// fetch nothing are logged and skipped, so the result can be shorter than the input.
			if (!StringUtils.isNullOrEmpty(objectId) && !objectId.equals("0000000000000000"))
			{
				IDfSysObject object = (IDfSysObject) session.getObject(new DfId(objectId));
				if (object == null)
					DfLogger.warn(QueryUtils.class, "Invalid object ID in query results: {0} (ignored).", new String[] { objectId }, null);
				else
					objects.add(object);
			}
		}

		return objects.toArray(new IDfSysObject[0]);
	}

	/**
	 * Reads the first value through execQuery and parses it as a double before truncating toward
	 * zero, so "3.9" gives 3 and "-2.5" gives -2. Values past the int range saturate at
	 * Integer.MIN_VALUE or MAX_VALUE under Java's narrowing rules. No row, an empty value or
	 * unparseable text gives defaultValue.
	 */
	public static int getQueryResultAsInteger(String dql, int defaultValue, IDfSession session)
		throws DfException
	{
		String result = QueryUtils.execQuery(dql, session);
		if (!StringUtils.isNullOrEmpty(result))
		{
			try
			{
				double val = Double.parseDouble(result);
				return (int) val;
			}
			catch (NumberFormatException nfe)
			{
				DfLogger.warn(QueryUtils.class, "Invalid numeric value \"{0}\" returned by query: {1}", new String[] { result, dql }, null);
			}
		}

		return defaultValue;
	}
	
	/**
	 * Runs a read query and returns one attribute's repeating values joined with "###". Each row
	 * overwrites the previous one, so only the last row's values are returned, and null when there
	 * are no rows.
	 */
	public static String getQueryResultRepeatingAttributeColumn(String dqlQuery, IDfSession session, String queryAttribute) throws Exception {
		String results = null;
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		DfLogger.debug(QueryUtils.class, "getQueryResultRepeatingAtrributeColumn: Running query: " + dqlQuery, null, null);
		try {

			query.setDQL(dqlQuery);
			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				results = col.getAllRepeatingStrings(queryAttribute, "###");
			}

		} finally {
			if (col != null)
				col.close();
		}
		DfLogger.debug(QueryUtils.class, "query returned : "+ results , null,null);

		return results;
	}

	/**
	 * Requires at least one row and, unless returnFirstRowByDefault is set, exactly one; otherwise
	 * a DfException reports the row count.
	 */
	public static IDfTypedObject getSingleQueryResult(String dql, IDfSession session, boolean returnFirstRowByDefault)
		throws DfException
	{
		IDfTypedObject[] results = QueryUtils.getAllQueryResults(dql, session);
		if (results == null || results.length == 0)
			throw new DfException("Query did not return any values: " + dql);
		if (results.length > 1 && !returnFirstRowByDefault)
			throw new DfException("Query returned more than one result: " + dql + ": " + Integer.toString(results.length) + " rows returned.");
		return results[0];
	}

	/**
	 * Zero matches return null or throw depending on mustExist; two or more matches always throw,
	 * whatever mustExist is.
	 */
	public static IDfSysObject getUniqueObjectByQuery(String dql, IDfSession session, boolean mustExist, boolean useCachedQuery)
		throws DfException
	{
		IDfSysObject[] results = getObjectsByQuery(dql, session, useCachedQuery);
		if (results.length == 0)
		{
			if (mustExist)
				throw new DfException("Object not found: " + dql);
			else
				return null;
		}
		else if (results.length > 1)
			throw new DfException("Multiple objects found for query: " + dql + " - query returned " + Integer.toString(results.length) + " results.");
		else
			return results[0];
	}

	/**
	 * Same zero/one/many rules as getUniqueObjectByQuery, built on getConfigObjectsByQuery, with
	 * configuration-specific messages.
	 */
	public static IDfSysObject getUniqueConfigObjectByQuery(String dql, IDfSession session, boolean mustExist, boolean useCachedQuery)
		throws DfException
	{
		IDfSysObject[] results = getConfigObjectsByQuery(dql, session, useCachedQuery);
		if (results.length == 0)
		{
			if (mustExist)
				throw new DfException("Configuration object not found via query: " + dql);
			else
				return null;
		}
		else if (results.length > 1)
			throw new DfException("Multiple configuration objects found via query: " + dql + " - query returned " + Integer.toString(results.length) + " results.");
		else
			return results[0];
	}

	/**
	 * Dispatches on the specifier's form: text starting with "select " in any case is run as a
	 * query, text starting with '/' is a path, and anything else is taken as an object ID.
	 * objectType matters only for the path branch.
	 */
	public static IDfSysObject getObject(String objectSpecifier, String objectType, IDfSession session, boolean mustExist, boolean useCachedQuery)
		throws DfException
	{
		if (StringUtils.isNullOrEmpty(objectSpecifier))
			return null;

		if (objectSpecifier.toLowerCase().startsWith("select "))
		{
			// We're looking it up by query.
			return QueryUtils.getUniqueObjectByQuery(objectSpecifier, session, mustExist, useCachedQuery);
		}
		else if (objectSpecifier.charAt(0) == '/')
		{
			// We're looking it up by path.

			return QueryUtils.getObjectByPath(objectSpecifier, objectType, session, mustExist, useCachedQuery);
		}
		else
		{
			// Otherwise treat it as an object ID string.
			if (!DfcUtils.isValidObjectId(objectSpecifier, session))
			{
				// When the ID check fails, mustExist decides between throwing and returning null.
				if (mustExist)
					throw new DfException("Object specified by \"" + objectSpecifier + "\" does not exist.");
				else
					return null;
			}
			// The fetched object is cast to IDfSysObject.
			return (IDfSysObject) session.getObject(new DfId(objectSpecifier));
		}
	}

	/**
	 * Returns the distinct user names in the given list plus the members of any listed groups
	 * found through dm_group, optionally limited to accounts with user_state 0. An empty input
	 * gives null rather than an empty array.
	 */
	public static String[] getDistinctUsernamesWithGroupsExpanded(String usersAndGroups, boolean activeUserAccountsOnly, IDfSession session)
		throws DfException
	{
		if (StringUtils.isNullOrEmpty(usersAndGroups))
			return null;

		String quotedDistributionList = StringUtils.quoteList(usersAndGroups);
		// The parentheses keep the user_state filter applying to both the direct users and the group members.
		String query = "select distinct user_name from dm_user where (user_name in (" + quotedDistributionList + ") " + "or user_name in "
			+ "(select i_all_users_names from dm_group where group_name in (" + quotedDistributionList + ")))";
		// The state filter is appended after the closing parenthesis, so it applies to the whole
		// OR expression.
		if (activeUserAccountsOnly)
			query += " and user_state = 0";
		return QueryUtils.getAllQueryResultsAsStrings(query, session);
	}

}
