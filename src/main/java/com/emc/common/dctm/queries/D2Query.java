/*
 * Runs a DQL SELECT through a DFC session and turns the rows into a D2Collection, optionally
 * adding an i_position sort when repeating attributes are selected. The execute methods call
 * getResultsSet, which first runs the main query in getValuesFromDocbase. That step builds one
 * result entry per row, keyed by r_object_id or by row ordinal, and records the object ids seen
 * for each r_object_type. Requested columns the main query did not return are grouped by type;
 * mapSpecialColumns resolves these groups against the seen types and their supertypes, then runs
 * follow-up queries in blocks of up to 400 ids that add the extra attributes onto matching
 * entries. The column names of the last main query and an optional id filter live in fields shared
 * across calls, so setFilterIds must be called before execute to take effect.
 */
package com.emc.common.dctm.queries;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.impl.typeddata.Attribute;
import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfResultsSet;
import com.documentum.fc.client.search.impl.result.DfResultEntry;
import com.documentum.fc.client.search.impl.result.DfResultsSet;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.exceptions.D2GeneralQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Class D2Query. Executes a DQL query and maps the result to a D2 collection.
 */
public class D2Query extends D2AbstractQuery
{
    private static final Logger LOG = C6Logger.getAPILogger(D2Query.class.getName());
    /**
     * Names of the columns returned by the most recent main query. Each getValuesFromDocbase call
     * clears and refills it, so getDqlColNames reflects only the last execute.
     */
    protected List<String> m_dqlColNames = new ArrayList<>();
    /**
     * Object ids that a row key must match for the row to be kept; a null or empty list accepts
     * every row. setFilterIds replaces this reference as given.
     */
    protected List<String> filterIds = new ArrayList<>();

    public D2Query(IDfSession session)
    {
        super(session);
    }

    /**
     * Same as the three-argument form, with no i_position sort added.
     */
    public ID2Collection execute(String dql, List<String> colNames) throws DfException
    {
        return execute(dql, colNames, false);
    }

    /**
     * Times the run, optionally rewrites the DQL, builds the result set and wraps it with the
     * mapping, date format and repeating separator held by the base class. Any failure, including
     * errors and runtime exceptions, is logged and replaced by a D2GeneralQueryException built
     * only from the session, so callers get no underlying cause.
     */
    public ID2Collection execute(String dql, List<String> colNames, boolean addRepeatingSort) throws DfException
    {
        StopWatch stopWatch = new StopWatch(true);

        LOG.debug("dql : {}", dql);
        if (addRepeatingSort)
        {
            dql = getDqlWithRepeatingSort(dql);
        }

        try {
            IDfResultsSet resultsSet = getResultsSet(dql, colNames);

            ID2Collection result = new D2Collection(getSession(), resultsSet, m_mapping, m_dateFormat, m_repeatingSeparator);

            LOG.debug("execute time : {}", stopWatch);
            return result;
        } catch (Throwable e)
        {
            LOG.error(e.getMessage() + " (Error string not propagated with exception - security)");
            throw new D2GeneralQueryException(getSession());
        }
    }

    /**
     * Returns the DQL with 'i_position desc' added to its order by when any selected attribute is
     * repeating on any type in the FROM clause, so repeating values come back in position order.
     * Union queries and assembly or virtual document queries are returned as given. The union
     * check only looks for ' union ' with spaces on both sides in the lowercased text.
     */
    protected String getDqlWithRepeatingSort(String dql) throws DfException
    {
        String result = dql;

        // a union query is returned unchanged
        if (dql.toLowerCase().indexOf(" union ") != -1)
        {
            return result;
        }

        DqlParser dqlParser = new DqlParser(dql);

        // check if assembly or virtual document
        if (dqlParser.isAssemblyOrVD())
        {
            return result;
        }

        // check if repeating object in the dql selection statement
        boolean hasRepeating = false;

        List<String> types = dqlParser.getFrom();
        List<String> attributes = dqlParser.getAttributes();
        for (String typeName : types)
        {
            // Types the session cannot resolve are skipped, and the search stops at the first
            // repeating attribute found.
            IDfType type = getSession().getType(typeName);
            if (type != null)
            {
                for (String attrName : attributes)
                {
                    if (DfTypeUtil.isTypeAttrRepeating(type, attrName))
                    {
                        hasRepeating = true;
                        break;
                    }
                }
            }
            if (hasRepeating)
            {
                break;
            }
        }

        // if repeating part:
        if (hasRepeating)
        {
            // then check that i_position is present in the order by
            boolean hasIposition = false;

            List<String> orderByElements = dqlParser.getOrderBy();
            for (String orderByEl : orderByElements)
            {
                // Any existing order term starting with i_position, such as 'i_position asc',
                // counts as present, so the caller's own direction is kept.
                if (orderByEl.startsWith("i_position"))
                {
                    hasIposition = true;
                }
            }

            // if not present then add
            if (!hasIposition)
            {
                dqlParser.addOrderBy("i_position desc");
            }

            // The DQL is rebuilt from the parser only in the repeating case; otherwise the
            // original string is returned untouched.
            result = dqlParser.getDql();

            LOG.debug("add repeating sort : {}", result);
        }

        return result;
    }

    /**
     * Column names of the last main query run by this instance; empty until execute has run.
     */
    public List<String> getDqlColNames()
    {
        return m_dqlColNames;
    }

    /**
     * Runs the main query, then fills in the columns that must come from follow-up queries, but
     * only when there are any. getValuesFromDocbase fills the types map and may add a group to
     * customDqls, and mapSpecialColumns reads both, so the two calls must stay in this order.
     */
    protected IDfModifiableResultsSet getResultsSet(String dql, List<String> colNames) throws DfException
    {
        // Dotted requested columns are grouped by the text before the first dot, e.g.
        // 'dm_document.title' goes under 'dm_document'.
        Map<String, List<String>> customDqls = getCustomDqls(colNames);
        Map<String, List<IDfId>> types = new HashMap<>();

        IDfModifiableResultsSet result = getValuesFromDocbase(dql, colNames, customDqls, types);

        if (customDqls.size() != 0)
        {
            mapSpecialColumns(result, customDqls, types);
        }

        return result;
    }

    /**
     * Executes the main query and builds one DfResultEntry per row. It also adds to customDqls any
     * requested bare column the query did not return, and records in types the ids seen for each
     * r_object_type. A null or non-SELECT DQL yields an empty set with a warning rather than an
     * exception. The collection is closed in the finally block even when execution or reading
     * fails.
     */
    protected IDfModifiableResultsSet getValuesFromDocbase(String dql, List<String> colNames,
                                                           Map<String, List<String>> customDqls,
                                                           Map<String, List<IDfId>> types) throws DfException
    {
        String keyValue;
        IDfModifiableResultsSet result = new DfResultsSet();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        if (dql == null || !dql.trim().toLowerCase().startsWith("select"))
        {
            LOG.warn("DQL used is not a SELECT statement.");
            return result;
        }

        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_QUERY);

            // Refilled on every call so that it always matches the current query's columns.
            m_dqlColNames.clear();
            for (int i = 0; i < col.getAttrCount(); i++)
            {
                String colName = col.getAttr(i).getName();
                m_dqlColNames.add(colName);
            }

            if (colNames != null)
            {
                // Works on a copy so the caller's list is not changed; whatever remains after
                // removing the returned columns is what the query lacks.
                List<String> attrs = new ArrayList<>(colNames);
                attrs.removeAll(m_dqlColNames);

                // score and summary are already returned as r_full_score and r_full_summary
                if (m_dqlColNames.contains("r_full_score"))
                {
                    attrs.remove("score");
                }
                if (m_dqlColNames.contains("r_full_summary"))
                {
                    attrs.remove("summary");
                }

                Iterator<String> iterator = attrs.iterator();
                while (iterator.hasNext())
                {
                    String attrName = iterator.next();
                    // Dotted names were already grouped by getCustomDqls, so only bare names stay
                    // here.
                    if (attrName.indexOf('.') != -1)
                    {
                        iterator.remove();
                    }
                }
                if (attrs.size() != 0)
                {
                    // Bare missing columns are fetched later by a follow-up query against
                    // dm_sysobject for the same ids.
                    customDqls.put("dm_sysobject", attrs);
                }
            }

            // Ids per type are only needed when a follow-up query will run.
            boolean hasCustomDqls = (customDqls.size() != 0);
            int count = 0;
            while (col.next())
            {
                // The counter is incremented before filtering, so a row without r_object_id is
                // keyed by its 1-based position in the full result. For example, the third row
                // gets '3' even if earlier rows were filtered out.
                count++;
                if (col.hasAttr("r_object_id"))
                {
                    keyValue = col.getString("r_object_id");
                }
                else
                {
                    keyValue = Integer.toString(count);
                }

                // Only populate object if found in filterIds (when a filter is set)
                if (!canPopulateObject(keyValue)) continue;

                // Rows without r_object_type are not recorded in types, so they cannot receive
                // follow-up attributes.
                if (hasCustomDqls && col.hasAttr("r_object_type"))
                {
                    String objectType = col.getString("r_object_type");

                    List<IDfId> ids;
                    if (types.containsKey(objectType))
                    {
                        ids = types.get(objectType);
                    }
                    else
                    {
                        ids = new ArrayList<>();
                    }

                    if (col.hasAttr("r_object_id"))
                    {
                        // Without r_object_id the type is still recorded, possibly with an empty
                        // id list.
                        ids.add(col.getId("r_object_id"));
                    }

                    types.put(objectType, ids);
                }

                // The key ties this entry to follow-up query rows, which match on the text of
                // r_object_id.
                DfResultEntry resultEntry = new DfResultEntry(keyValue);
                for (int i = 0; i < col.getAttrCount(); i++)
                {
                    IDfAttr attr = col.getAttr(i);
                    String attrName = attr.getName();
                    // Repeating values are read in index order into one list; single values are
                    // added with the column's own attribute description.
                    if (attr.isRepeating())
                    {
                        List<IDfValue> repeatingList = new ArrayList<>();
                        for (int r = 0; r < col.getValueCount(attrName); r++)
                        {
                            repeatingList.add(col.getRepeatingValue(attrName, r));
                        }
                        D2QueryBuilder.addAttributeRepeatingValue(resultEntry, attrName, repeatingList);
                    }
                    else
                    {
                        resultEntry.addAttribute(attr, col.getValueAt(i));
                    }
                }

                result.add(resultEntry);
            }
        } finally
        {
            if (col != null)
            {
                col.close();
            }
        }

        return result;
    }

    /**
     * Decides, for each custom column group, which object ids its follow-up query should cover,
     * and then runs those queries. A group whose type was not seen directly is merged into an
     * existing group of a seen subtype. If no seen type descends from it, the group is dropped.
     * Otherwise it is kept and later given the ids of every seen subtype.
     */
    protected void mapSpecialColumns(IDfModifiableResultsSet result, Map<String, List<String>> customDqls,
                                     Map<String, List<IDfId>> types) throws DfException
    {
        // check for parallel attributes
        StopWatch stopWatch = new StopWatch(true);

        // Must run first, because it may add new groups keyed by seen type names, which the loops
        // below then treat as direct matches.
        checkParallelAttributes(customDqls, types);

        LOG.debug("checkParallelAttributes : {}", stopWatch);

        Iterator<Map.Entry<String, List<String>>> customDqlsIterator = customDqls.entrySet().iterator();
        while (customDqlsIterator.hasNext())
        {
            Map.Entry<String, List<String>> e = customDqlsIterator.next();
            String key = e.getKey();
            List<String> attrs = e.getValue();

            String dqlObjectType = key;
            // Parallel groups carry a '#' before the type name, which is stripped so the name can
            // be compared with the keys of types.
            if (dqlObjectType.startsWith("#"))
            {
                dqlObjectType = dqlObjectType.substring(1);
            }
            if (!types.containsKey(dqlObjectType))
            {
                boolean isContains = false;
                boolean isMerge = false;
                Iterator typesIterator = types.keySet().iterator();
                while (typesIterator.hasNext())
                {
                    String typeObjectType = (String)typesIterator.next();

                    // check if supertype - merge if available
                    List<String> superTypes = DfTypeUtil.getListSuperType(getSession(), typeObjectType);
                    // A seen subtype already has its own group, so the supertype's columns are
                    // fetched together with it.
                    if (superTypes.contains(dqlObjectType))
                    {
                        // merge
                        if (customDqls.containsKey(typeObjectType))
                        {
                            List<String> newAttrs = customDqls.get(typeObjectType);
                            newAttrs.addAll(attrs);
                            // uniqueResults drops repeated column names but does not keep their
                            // order.
                            newAttrs = uniqueResults(newAttrs);
                            customDqls.put(typeObjectType, newAttrs);
                            isMerge = true;
                        }
                        isContains = true;
                    }
                }
                if (isMerge || !isContains)
                {
                    // set to null so this entry is skipped below
                    customDqls.put(key, null);
                }
            }
            else
            {
                Iterator typesIterator = types.keySet().iterator();
                while (typesIterator.hasNext())
                {
                    String typeObjectType = (String)typesIterator.next();

                    if (!typeObjectType.equals(dqlObjectType))
                    {
                        // check if supertype
                        List<String> superTypes = DfTypeUtil.getListSuperType(getSession(), typeObjectType);
                        if (superTypes.contains(dqlObjectType))
                        {
                            List<IDfId> ids = types.get(dqlObjectType);
                            List list = types.get(typeObjectType);
                        }
                    }
                }
            }
        }

        // Second pass: every group not set to null gets its ids and its follow-up query.
        customDqlsIterator = customDqls.entrySet().iterator();
        while (customDqlsIterator.hasNext())
        {
            Map.Entry e = customDqlsIterator.next();
            String key = (String)e.getKey();
            List attrs = (List)e.getValue();
            if (attrs != null)
            {
                String dqlObjectType = key;
                if (dqlObjectType.startsWith("#"))
                {
                    dqlObjectType = dqlObjectType.substring(1);
                }
                List<IDfId> ids = types.get(dqlObjectType);
                // When no rows of this exact type were seen, ids are gathered from every seen type
                // that lists it as a supertype. For example, a 'dm_sysobject' group with only
                // dm_document rows seen takes the dm_document ids.
                if (ids == null)
                {
                    Iterator typesIterator = types.entrySet().iterator();
                    while (typesIterator.hasNext())
                    {
                        Map.Entry typeEntry = (Map.Entry)typesIterator.next();
                        String typeObjectType = (String)typeEntry.getKey();

                        List<String> superTypes = DfTypeUtil.getListSuperType(getSession(), typeObjectType);
                        if (superTypes.contains(dqlObjectType))
                        {
                            if (ids == null)
                            {
                                ids = (List<IDfId>)typeEntry.getValue();
                            }
                            else
                            {
                                ids.addAll((Collection<IDfId>)typeEntry.getValue());
                            }
                        }
                    }
                }
                // An id can appear once per matching subtype list, so repeats are removed before
                // the IN clause is built.
                ids = uniqueResults(ids);
                updateCustomAttributes(result, dqlObjectType, attrs, ids);
            }
        }
    }

    /**
     * Returns the distinct elements of input by passing them through a HashSet, so the original
     * order is not kept; input must not be null.
     */
    public <E> List<E> uniqueResults(List<E> input)
    {
        Set<E> uniqueSet = new HashSet<>(input);

        List<E> result = new ArrayList<>();
        Iterator<E> ittr = uniqueSet.iterator();
        while (ittr.hasNext())
        {
            result.add(ittr.next());
        }

        return result;
    }

    /**
     * Groups each dotted column under the text before its first dot. Bare names are ignored, and a
     * null list gives an empty map. Example: ['dm_document.title', '#dm_document.keys.vals.k1',
     * 'owner'] gives 'dm_document' → ['dm_document.title'] and '#dm_document' →
     * ['#dm_document.keys.vals.k1'].
     */
    protected Map<String, List<String>> getCustomDqls(List<String> colNames)
    {
        Map<String, List<String>> result = new HashMap<>();

        if (colNames != null)
        {
            for (String colName : colNames)
            {
                int pos = colName.indexOf('.');
                if (pos != -1)
                {
                    String objectType = colName.substring(0, pos);
                    List<String> attrs;
                    if (result.containsKey(objectType))
                    {
                        attrs = result.get(objectType);
                    }
                    else
                    {
                        attrs = new ArrayList<>();
                    }
                    attrs.add(colName);
                    result.put(objectType, attrs);
                }
            }
        }

        return result;
    }

    /**
     * For each seen result type, collects every custom column requested under a different type
     * whose attributes the seen type also defines. Those columns go into a group keyed by the seen
     * type's name, so they are also fetched for that type's ids. New groups are then merged into
     * customDqls, with their columns first. Example: a 'dm_document' group asking for
     * 'dm_document.title', with rows of type 'my_doc' that defines title, adds 'my_doc' →
     * ['dm_document.title'].
     */
    protected void checkParallelAttributes(Map customDqls, Map types) throws DfException
    {
        Map result = new HashMap();

        // for each type check the custom attributes
        Iterator typesIterator = types.keySet().iterator();
        while (typesIterator.hasNext())
        {
            String typeName = (String)typesIterator.next();
            Iterator customDqlsIterator = customDqls.entrySet().iterator();
            while (customDqlsIterator.hasNext())
            {
                Map.Entry e = (Map.Entry)customDqlsIterator.next();
                String key = (String)e.getKey();
                List attrs = (List)e.getValue();

                String dqlObjectType = key;
                if (dqlObjectType.startsWith("#"))
                {
                    dqlObjectType = dqlObjectType.substring(1);
                }
                if (!dqlObjectType.equals(typeName))
                {
                    IDfType type = getSession().getType(typeName);
                    for (int i = 0; i < attrs.size(); i++)
                    {
                        String attr = (String)attrs.get(i);
                        // Parallel columns of the form '#type.keyAttr.valueAttr.key' qualify only
                        // when the seen type defines both attributes taken from elements 1 and 2
                        // of the split.
                        if (attr.startsWith("#"))
                        {
                            List<String> splitAttr = StringUtil.split(attr, '.');
                            String attrName1 = splitAttr.get(1);
                            String attrName2 = splitAttr.get(2);
                            if (type.findTypeAttrIndex(attrName1) != -1 && type.findTypeAttrIndex(attrName2) != -1)
                            {
                                String tmpKey = "#" + type.getName();
                                List tmpAttrs;
                                if (result.containsKey(tmpKey))
                                {
                                    tmpAttrs = (List)result.get(tmpKey);
                                }
                                else
                                {
                                    tmpAttrs = new ArrayList();
                                }
                                String tmpAttrName = tmpKey + '.' + attrName1 + '.' + attrName2;
                                // Skips a column already in the group, whether it is stored under
                                // the seen type's own name or as given.
                                if (tmpAttrs.indexOf(tmpAttrName) == -1 && tmpAttrs.indexOf(attr) == -1)
                                {
                                    tmpAttrs.add(attr);
                                    result.put(tmpKey, tmpAttrs);
                                }
                            }
                        }
                        else
                        {
                            // Only the text after the last dot names the attribute looked up on
                            // the seen type.
                            String attrName = attr.substring(attr.lastIndexOf('.') + 1);
                            if (type.findTypeAttrIndex(attrName) != -1)
                            {
                                List tmpAttrs;
                                if (result.containsKey(type.getName()))
                                {
                                    tmpAttrs = (List)result.get(type.getName());
                                }
                                else
                                {
                                    tmpAttrs = new ArrayList();
                                }
                                String tmpAttrName = type.getName() + '.' + attrName;
                                if (tmpAttrs.indexOf(tmpAttrName) == -1 && tmpAttrs.indexOf(attr) == -1)
                                {
                                    tmpAttrs.add(attr);
                                    result.put(type.getName(), tmpAttrs);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Merge step: when a seen type already has a group, the new columns are placed before its
        // existing ones; otherwise the new group is added as it is.
        Iterator iterator = result.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry e = (Map.Entry)iterator.next();
            String typeName = (String)e.getKey();
            if (customDqls.containsKey(typeName))
            {
                List attrList1 = (List)customDqls.get(typeName);
                List attrList2 = (List)e.getValue();
                attrList2.addAll(attrList1);
                customDqls.put(typeName, attrList2);
            }
            else
            {
                customDqls.put(typeName, e.getValue());
            }
        }
    }

    /**
     * Splits the id list into blocks of at most 400, so each follow-up query's IN clause stays
     * bounded. Example: 950 ids run three queries, over ids 0–399, 400–799 and 800–949.
     */
    protected void updateCustomAttributes(IDfModifiableResultsSet result, String objectType,
                                          List<String> attrs, List ids) throws DfException
    {
        int MAX = 400;

        if (ids.size() <= MAX)
        {
            updateBlockCustomAttributes(result, objectType, attrs, ids);
        }
        else
        {
            int startPos = 0;
            while (startPos < ids.size())
            {
                int endPos = Math.min(startPos + MAX, ids.size());
                List tmpIds = ids.subList(startPos, endPos);
                updateBlockCustomAttributes(result, objectType, attrs, tmpIds);
                startPos += MAX;
            }
        }
    }

    /**
     * Builds and runs one follow-up query for a block of ids and adds each requested column to the
     * entries whose keys match. For plain columns it selects the attribute named after the first
     * dot; for parallel columns it selects the key and value attributes, each only once. Errors
     * while running or reading the query are logged, not thrown, leaving the entries with only
     * what the main query gave.
     */
    protected void updateBlockCustomAttributes(IDfModifiableResultsSet result, String objectType,
                                               List<String> attrs, List ids)
            throws DfException
    {
        StopWatch stopWatch = new StopWatch(true);

        Set<String> listAttr = new HashSet<>();
        boolean hasRepeating = false;

        IDfType type = getSession().getType(objectType);

        StringBuffer dql = new StringBuffer(128);
        dql.append("select r_object_id");

        for (String colName : attrs)
        {
            if (colName.startsWith("#"))
            {
                // 1st attrName1: attribute holding the keys
                // 2nd attrName2: parallel repeating attribute holding the values
                // 3rd : key to look up
                List<String> list = split(colName);
                String attrName1 = list.get(0);
                String attrName2 = list.get(1);

                // attr_name
                if (!listAttr.contains(attrName1))
                {
                    listAttr.add(attrName1);
                    dql.append(',');
                    dql.append(attrName1);
                }
                // attr_value
                if (!listAttr.contains(attrName2))
                {
                    listAttr.add(attrName2);
                    dql.append(',');
                    dql.append(attrName2);
                }
                hasRepeating = true;
            }
            else
            {
                // A bare name has no dot, so indexOf gives -1 and the whole name is kept;
                // 'dm_document.title' gives 'title'.
                int pos = colName.indexOf('.');
                String attrName = colName.substring(pos + 1);
                if (!listAttr.contains(attrName))
                {
                    listAttr.add(attrName);
                    dql.append(',');
                    dql.append(attrName);
                    // Once one repeating attribute is found, the remaining checks are skipped; the
                    // flag adds the i_position sort below.
                    if (!hasRepeating)
                    {
                        if (DfTypeUtil.isTypeAttrRepeating(type, attrName))
                        {
                            hasRepeating = true;
                        }
                    }
                }
            }
        }

        dql.append(" from ");
        dql.append(objectType);
        // Sysobject subtypes are queried with '(all)' so that non-current versions can also match
        // an id.
        if (DfTypeUtil.getListSuperType(getSession(), objectType).contains("dm_sysobject"))
        {
            dql.append("(all)");
        }
        dql.append(" where r_object_id in (");
        // Ids are quoted and separated by commas, e.g. where r_object_id in ('id1','id2').
        for (int i = 0; i < ids.size(); i++)
        {
            if (i != 0)
            {
                dql.append(',');
            }
            dql.append('\'');
            dql.append(ids.get(i));
            dql.append('\'');
        }
        // Ordering by r_object_id keeps the rows of one object together, and i_position desc
        // orders them by position when a repeating attribute is selected.
        dql.append(") order by r_object_id");
        if (hasRepeating)
        {
            dql.append(", i_position desc");
        }

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        LOG.debug("updateBlockCustomAttributes dql : {}", dql);
        StringBuffer finalQuery = new StringBuffer(128);
        // remove the score column from the select list
        if (dql.toString().contains("score"))
        {
            LOG.debug("<------Contains score->");
            // Cuts the first 'score' out of the select list. If the next comma lies past ' from ',
            // score is the last column, so the text from the preceding comma through the end of
            // 'score' (5 characters) is dropped: 'select r_object_id,score from t where
            // r_object_id in ('a','b')' loses ',score'. Otherwise 'score' and its trailing comma
            // are dropped, so 'select r_object_id,score,title from t' becomes 'select
            // r_object_id,title from t'.
            int fromIndex = dql.indexOf(" from ");
            int scoreIndex = dql.indexOf("score");
            int commaIndex = dql.indexOf(",", scoreIndex);
            if (commaIndex > fromIndex)
            {
                LOG.debug("comma is after from clause");
                commaIndex = dql.lastIndexOf(",", scoreIndex);
                finalQuery.append(dql.substring(0, commaIndex));
                finalQuery.append(dql.substring(scoreIndex + 5, dql.length()));
            }
            else
            {
                finalQuery.append(dql.substring(0, scoreIndex));
                finalQuery.append(dql.substring(commaIndex + 1, dql.length()));
            }
            LOG.debug("updateBlockCustomAttributes final dql : {}", finalQuery.toString());
        }
        else
        {
            finalQuery = dql;
        }

        try {
            query.setDQL(finalQuery.toString());
            // The follow-up runs in read-query mode, unlike the main query, which uses DF_QUERY.
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

            while (col.next())
            {
                IDfId objectId = col.getId("r_object_id");
                for (String colName : attrs)
                {
                    Object value = null;
                    if (colName.startsWith("#"))
                    {
                        List<String> list = split(colName);
                        String attrName1 = list.get(0);
                        String attrName2 = list.get(1);
                        String key = list.get(2);
                        // The key's position in the key attribute picks the value at the same
                        // index of the parallel attribute. Example: keys ['a','b','c'], values
                        // ['1','2'] and key 'c' give position 2, which is past the two values, so
                        // nothing is added.
                        int posValue = col.findValue(attrName1, new DfValue(key));
                        if (posValue != -1 && posValue < col.getValueCount(attrName2))
                        {
                            value = col.getRepeatingValue(attrName2, posValue);
                        }
                    }
                    else
                    {
                        int pos = colName.indexOf('.');
                        String attrName = colName.substring(pos + 1);

                        // handle D2 mfile_url special case
                        if (attrName.equals("'mfile_url'") || attrName.startsWith("mfile_url('"))
                        {
                            // Values for these column forms are read from a row column named
                            // mfile_url2.
                            attrName = "mfile_url2";
                        }
                        // Repeating attributes come back as a List and single ones as an IDfValue.
                        // A column absent from the row leaves value null, and nothing is added.
                        if (DfTypeUtil.isAttrRepeating(col, attrName))
                        {
                            List<IDfValue> list = new ArrayList<>();
                            for (int i = 0; i < col.getValueCount(attrName); i++)
                            {
                                list.add(col.getRepeatingValue(attrName, i));
                            }
                            value = list;
                        }
                        else if (col.hasAttr(attrName))
                        {
                            value = col.getValue(attrName);
                        }
                    }

                    if (value != null)
                    {
                        // Every entry is scanned for a matching key, so each follow-up row costs
                        // one pass over the whole result set.
                        for (int i = 0; i < result.size(); i++)
                        {
                            DfResultEntry resultEntry = (DfResultEntry)result.getResultAt(i);
                            if (resultEntry.getKey().equals(objectId.toString()))
                            {
                                // handle the case of D2 mfile_url special attribute
                                if (colName.startsWith("dm_document.mfile_url('"))
                                {
                                    // The attribute stored on the entry is named by the full
                                    // requested column, such as 'dm_document.title', except for
                                    // this mfile_url form, which is stored as mfile_url2.
                                    colName = "mfile_url2";
                                }
                                if (value instanceof List)
                                {
                                    List<IDfValue> valueList = (List<IDfValue>)value;
                                    D2QueryBuilder.addAttributeRepeatingValue(resultEntry, colName, valueList);
                                }
                                else
                                {
                                    IDfValue dfValue = (IDfValue)value;
                                    // Single values get a new non-repeating attribute whose data
                                    // type is taken from the value.
                                    resultEntry.addAttribute(new Attribute(colName, false, dfValue.getDataType()),
                                            dfValue);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            LOG.info("exception in updateBlockCustomAttributes method. ");
            LOG.error("{}", e);
        } finally
        {
            if (col != null)
            {
                col.close();
            }
        }

        LOG.debug("updateBlockCustomAttributes : {}", stopWatch);
    }

    /**
     * Returns the three parts after the first dot of '#type.keyAttr.valueAttr.key'; e.g.
     * '#dm_document.keys.vals.author' gives ['keys','vals','author']. The name must contain at
     * least three dots, and the last part keeps any further dots.
     */
    protected List<String> split(String colName)
    {
        List<String> result = new ArrayList<>();

        int pos1 = colName.indexOf('.');
        int pos2 = colName.indexOf('.', pos1 + 1);
        int pos3 = colName.indexOf('.', pos2 + 1);

        String tmpValue = colName.substring(pos1 + 1, pos2);
        result.add(tmpValue);
        tmpValue = colName.substring(pos2 + 1, pos3);
        result.add(tmpValue);
        tmpValue = colName.substring(pos3 + 1);
        result.add(tmpValue);

        return result;
    }

    /**
     * Applies to the next execute; a null or empty list turns filtering off.
     */
    public void setFilterIds(List<String> filterIds)
    {
        this.filterIds = filterIds;
    }

    /**
     * True when no filter is set or the id is in the filter; matching is exact on the row key
     * text.
     */
    private boolean canPopulateObject(String id)
    {
        if (filterIds != null && filterIds.size() > 0)
        {
            if (filterIds.contains(id))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }
}
