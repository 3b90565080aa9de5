/*
 * Runs a search through the DFC search service against the session's own repository and turns the
 * results into a D2Collection. Callers first set the object type or types, then call setColNames,
 * which adds the result attributes and reads those types. After other options are set, they call
 * execute. execute runs a blocking search and copies each result into a new entry keyed by
 * r_object_id. It adds matching terms and aliases for dotted column names, and optionally adds
 * thumbnail URLs fetched by a batched DQL query. Facets and any failure message are kept on the
 * instance and read back after execute.
 */
package com.emc.common.dctm.queries;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.impl.typeddata.Attribute;
import com.documentum.fc.client.search.DfSearchException;
import com.documentum.fc.client.search.IDfExpressionSet;
import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfQueryBuilder;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.documentum.fc.client.search.IDfQueryStatus;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.IDfResultsSet;
import com.documentum.fc.client.search.IDfSearchService;
import com.documentum.fc.client.search.IDfSimpleAttrExpression;
import com.documentum.fc.client.search.impl.config.SearchConfigFactory;
import com.documentum.fc.client.search.impl.result.DfResultEntry;
import com.documentum.fc.client.search.impl.result.DfResultsSet;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.facets.search.D2FacetDefinition;
import com.emc.d2.api.facets.search.D2FacetUtils;
import com.emc.d2.api.facets.search.facet.ID2Facet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;

public class D2QueryBuilder extends D2Query
{
  protected static final Logger LOG = C6Logger.getAPILogger(D2QueryBuilder.class.getName());

  /**
   * Created in the constructor from the local client, bound to the session manager and the
   * repository name; execute asks it for the query processor.
   */
  private final IDfSearchService m_searchService;

  /**
   * The single builder every setter writes into; execute hands it to the query processor, so
   * everything must be set before execute.
   */
  private final IDfQueryBuilder m_queryBuilder;

  /**
   * Filled only by execute and only when a facet definition was added; it is appended to, never
   * cleared, so each further execute call adds more facets.
   */
  private final List<ID2Facet> m_facets = new ArrayList<ID2Facet>();

  private boolean m_containsFacets = false;

  /**
   * Column names as given, either plain, "type.attr" or wrapped as "fn(attr)"; execute loops over
   * them, so setColNames has to run before execute.
   */
  private List<String> m_colNames;

  /**
   * With more than one entry, execute restricts the search with an OR over r_object_type, and
   * setColNames may add result attributes for each type.
   */
  private List<String> m_objectTypes = new ArrayList<String>();


  private boolean m_addThumbnails = false;

  private String m_thumbnailsFormat = null;

  private String m_thumbnailsSize = null;

  /**
   * Besides the builder flag, this makes the thumbnail DQL select from dm_sysobject(all).
   */
  private boolean m_isAllVersionsIncluded = false;


  /**
   * Null when the lookup fails; repeating attributes then go through the one-argument
   * addResultAttribute, and execute may map the special columns.
   */
  private static final Method dfcMethodAddResultAttr = getDfcMethodAddAttribute();

  /**
   * Held in upper case so that sanitizeMatchingTerms can compare it with upper-cased matching
   * terms.
   */
  private List<String> fullTextKeyTerms = new ArrayList<String>();
  private boolean m_isDictionaryKeyNotHighlight = false;
  /**
   * Set by execute when the search status is FAILED; it stays null otherwise.
   */
  private String error_msg_xplore = null;

  /**
   * Passed unchanged to blockingSearch.
   */
  private long timeOut = 0;

  public D2QueryBuilder(IDfSession session) throws DfException
  {
    super(session);
    IDfClient client = DfClient.getLocalClient();
    m_searchService = client.newSearchService(getSession().getSessionManager(), getSource());
    m_queryBuilder = m_searchService.newQueryMgr().newQueryBuilder();

    // The search covers only the session's repository, with current versions and no hidden objects
    // until setIncludeAllVersions changes it.
    m_queryBuilder.addSelectedSource(getSession().getDocbaseName());
    m_queryBuilder.setIncludeAllVersions(false);
    m_queryBuilder.setIncludeHiddenObjects(false);
    error_msg_xplore = null;
  }

  /**
   * Returns the reflected method, or null after logging a warning; callers check for null before
   * using it.
   */
  private static Method getDfcMethodAddAttribute()
  {
    Method m = null;
    try
    {
      // Looked up by reflection: the DFC in use may not provide addResultAttribute(String, boolean, int)
      m = IDfQueryBuilder.class.getMethod("addResultAttribute", new Class[] { String.class, boolean.class, int.class });
    }
    catch (Exception ex)
    {
      LOG.warn("Method fetch failed in getDfcMethodAddAttribute() ");
    }

    return m;
  }

  /**
   * Adds a repeating attribute by reflection on the entry's runtime class, using
   * addRepeatingAttributeValue when present and otherwise addRepeatingAttribute with the values
   * turned into strings. Any failure is logged and not rethrown, so the entry simply lacks the
   * attribute.
   */
  public static void addAttributeRepeatingValue(IDfResultEntry resultEntry, String attrName, List repeatingList)
  {
    int attrType = IDfAttr.DM_STRING;

    // The data type comes from the first element only; an empty list or non-IDfValue elements
    // leave DM_STRING.
    if ((repeatingList != null) && (repeatingList.size() > 0) && (repeatingList.get(0) instanceof IDfValue))
    {
      attrType = ((IDfValue) repeatingList.get(0)).getDataType();
    }

    try
    {
      Class[] paramTypes = { String.class, int.class, List.class };

      Method method = null;
      try
      {
        // getMethod finds only public methods, so a non-public method takes the
        // NoSuchMethodException branch.
        method = resultEntry.getClass().getMethod("addRepeatingAttributeValue", paramTypes);
        Object[] parameters = { attrName, new Integer(attrType), repeatingList };
        method.invoke(resultEntry, parameters);
      }
      catch (NoSuchMethodException e)
      {
        // fall back to addRepeatingAttribute(), which expects the values as strings
        method = resultEntry.getClass().getMethod("addRepeatingAttribute", paramTypes);

        List repeatingStringList = new ArrayList();
        for (int i = 0; i < repeatingList.size(); i++)
        {
          repeatingStringList.add(repeatingList.get(i).toString());
        }
        Object[] parameters = { attrName, new Integer(attrType), repeatingStringList };
        method.invoke(resultEntry, parameters);
      }
    }
    catch (Exception e)
    {
      LOG.error("{}", e);
    }
  }

  public IDfExpressionSet getRootExpressionSet()
  {
    return m_queryBuilder.getRootExpressionSet();
  }

  /**
   * Replaces the type list with this single type, so multi-type filtering is turned off.
   */
  public void setObjectType(final String objectType) throws DfException
  {
    m_queryBuilder.setObjectType(objectType);
    m_objectTypes = new ArrayList<String>();
    m_objectTypes.add(objectType);
  }

  /**
   * A one-element list sets the builder type and is appended to m_objectTypes; a longer list
   * leaves the builder type untouched and appends what DfTypeUtil.getListSubType returns for each
   * name. The list is never cleared here, so repeated calls grow it.
   */
  public void setObjectTypes(final List<String> objectTypes) throws DfException
  {
    if (objectTypes.size() == 1)
    {
      m_queryBuilder.setObjectType(objectTypes.get(0));
      m_objectTypes.addAll(objectTypes);
    }
    else
    {
      for (String objectType : objectTypes)
      {
        m_objectTypes.addAll(DfTypeUtil.getListSubType(m_session, objectType));
      }
    }
  }

  /**
   * The same value caps results per source and overall; with a single source the two limits match.
   */
  public void setMaxResultCount(final int max) throws DfException
  {
    if (m_queryBuilder != null)
    {
      m_queryBuilder.setMaxResultPerSource(max);
      m_queryBuilder.setMaxResultCount(max);
    }
  }

  public void addLocationScope(final String folderPath, final boolean isDescend) throws DfSearchException, DfException
  {
    m_queryBuilder.addLocationScope(getSource(), folderPath, isDescend);
  }

  public String getSource() throws DfException
  {
    return getSession().getDocbaseName();
  }

  public void setThumbailsInformation(boolean enableThumbnails, String thumbnailsFormat, String thumbnailsSize)
  {
    m_addThumbnails = enableThumbnails;
    m_thumbnailsFormat = thumbnailsFormat;
    m_thumbnailsSize = thumbnailsSize;
  }

  /**
   * Reads m_objectTypes or the builder's object type, so the type must already be set. With more
   * than one type and XQuery search enabled, attributes are looked up in each type; otherwise only
   * the builder type is used. A DfException is logged and the column names stay stored.
   */
  public void setColNames(final List<String> colNames)
  {
    m_colNames = colNames;
    LOG.debug("Setting column names :" + colNames);
    try
    {
      if (m_objectTypes.size() > 1 && SearchConfigFactory.getConfig().isXQuerySearchEnabled())
      {
        LOG.debug("xplore search with xquery enabled.");
        for (final String typeName : m_objectTypes)
        {
          IDfType type = getSession().getType(typeName);
          addResultAttributes(colNames, type);
        }
      }
      else
      {
        IDfType type = getSession().getType(m_queryBuilder.getObjectType());
        addResultAttributes(colNames, type);
      }
    }
    catch (final DfException e1)
    {
      LOG.warn(e1.toString());
    }
  }

  /**
   * Failures are logged only, so the column is then left out of the results.
   */
  private void addAttributeUsingNewApi(Method m, String attr, int dataType)
  {
    try
    {
      m.invoke(m_queryBuilder, new Object[] { attr, true, dataType });
    }
    catch (Exception ex)
    {
      LOG.warn("Method invocation failed");
    }
  }

  /**
   * Strips a wrapper and a type prefix before looking up the attribute, then puts the wrapper
   * back. For example, "upper(doc.title)" gives prefix "upper(", suffix ")" and attrName "title",
   * and "upper(title)" is added. Names the type does not define are skipped.
   */
  private void addResultAttributes(List<String> colNames, IDfType type)
  {
    for (String colName : colNames)
    {
      String prefix = "";
      String suffix = "";
      String attrName = "";
      // Only the first '(' and the first ')' are used; a name with just one of them keeps any
      // dots.
      if (colName.indexOf('(') != -1 && colName.indexOf(')') != -1)
      {
        prefix = colName.substring(0, colName.indexOf('(') + 1);
        suffix = colName.substring(colName.indexOf(')'), colName.length());
        colName = colName.substring(colName.indexOf('(') + 1, colName.indexOf(')'));
      }

      int pos = colName.indexOf('.');
      attrName = (pos == -1) ? colName : colName.substring(pos + 1);
      try
      {
        int indexAttr = type.findTypeAttrIndex(attrName);
        if (indexAttr >= 0)
        {
          IDfAttr attrFetched = type.getTypeAttr(indexAttr);
          int dataType = attrFetched.getDataType();
          String attributePrefixed = prefix + attrName + suffix;

          // Repeating attributes use the reflected three-argument method when it exists; all
          // others use the one-argument form.
          if (attrFetched.isRepeating() && (dfcMethodAddResultAttr != null))
          {
            addAttributeUsingNewApi(dfcMethodAddResultAttr, attributePrefixed, dataType);
          }
          else
          {
            m_queryBuilder.addResultAttribute(attributePrefixed);
          }
        }
      }
      catch (DfException e)
      {
        LOG.warn("attribute not set:" + e.toString());
      }
    }
  }

  public void setQueryBuilderDateFormat(final String dateFormat)
  {
    m_queryBuilder.setDateFormat(dateFormat);
  }

  public void setIncludeAllVersions(final boolean includeAllVersion)
  {
    m_isAllVersionsIncluded = includeAllVersion;
    m_queryBuilder.setIncludeAllVersions(includeAllVersion);
    // r_version_label is added on every call, whatever the flag's value.
    m_queryBuilder.addResultAttribute(DfDocbaseConstants.R_VERSION_LABEL);
  }

  public void setIncludeSummary()
  {
    m_queryBuilder.addResultAttribute("summary");
  }

  public void addFacetDefinition(D2FacetDefinition d2FacetDefinition)
  {
    m_queryBuilder.addFacetDefinition(d2FacetDefinition.getDfFacetDefinition());
    m_containsFacets = true;
  }

  public void addOrderByAttribute(String attributeOrder, boolean isAscendingOrder)
  {
    m_queryBuilder.addOrderByAttribute(attributeOrder, isAscendingOrder);
  }

  /**
   * Returns D2Collection.EMPTY if interrupted; otherwise it returns a collection built from copied
   * entries, even when the search status is FAILED.
   */
  public ID2Collection execute() throws DfException
  {
    ID2Collection result = D2Collection.EMPTY;
    IDfModifiableResultsSet resultsSet = new DfResultsSet();
    try
    {

      // Each call adds another OR set of exact-match r_object_type conditions to the root
      // expression set.
      if (m_objectTypes.size() > 1)
      {
        // restrict the search to the listed object types
        IDfExpressionSet expressionSet = m_queryBuilder.getRootExpressionSet().addExpressionSet(IDfExpressionSet.OR);

        for (final String objectType : m_objectTypes)
        {
          IDfSimpleAttrExpression attrExpression = expressionSet.addSimpleAttrExpression(DfDocbaseConstants.R_OBJECT_TYPE,
              IDfValue.DF_STRING, 1, true, false, objectType);
          attrExpression.setExactMatchEnabled(true);
        }
      }
      // Custom DQLs come from the parent class for the column names; the builder's own type is
      // removed so that only the other types are mapped.
      final Map<String, List<String>> customDqls = getCustomDqls(m_colNames);
      customDqls.remove(m_queryBuilder.getObjectType());

      // Maps each result object type to the ids found for it; mapSpecialColumns uses it.
      final Map<String, List<IDfId>> types = new HashMap<String, List<IDfId>>();
      final IDfQueryProcessor processor = m_searchService.newQueryProcessor(m_queryBuilder, true);
      // QueryProcessor Blocking Search
      StopWatch stopWatch = new StopWatch(true);
      // Blocks for up to timeOut before results and status are read.
      processor.blockingSearch(timeOut);

      // get the results after initiating the search
      final IDfResultsSet tempResultsSet = processor.getResults();
      // query status
      final IDfQueryStatus queryStatus = processor.getQueryStatus();
      LOG.debug("Query History: {}, Query Status: {}", queryStatus.getHistory(), queryStatus.getStatus());

      LOG.debug("Time taken by xplore " + stopWatch);

      System.out.println("Time taken by xplore- " + stopWatch);

      // For a FAILED status, the message gets the first "Cause=" line of the status text that
      // contains '['. Results are still processed afterwards.
      if (queryStatus.getStatus() == IDfQueryStatus.FAILED)
      {
        final Scanner scanner = new Scanner(queryStatus.toString());
        StringBuilder msg = new StringBuilder("The search has failed.\n");
        while (scanner.hasNextLine())
        {
          String nextLine = scanner.nextLine();
          if (nextLine.startsWith("Cause=") && nextLine.contains("["))
          {
            msg.append(nextLine);
            break;
          }
        }
        // With no matching Cause line the message is "The search has failed.\n</br>Please contact
        // your administrator."
        if (!msg.toString().contains("["))
        {
          msg.append("</br>Please contact your administrator.");
        }
        setErrorMsgXplore(msg.toString());
        LOG.error("The search failed with queryStatus : . \n" + queryStatus.toString());
      }

      // Restarted so that the next log line times only the copying loop.
      stopWatch = new StopWatch(true);
      while(tempResultsSet.next())
      {
        final DfResultEntry tmpResultEntry = (DfResultEntry) tempResultsSet.getResult();
        String keyValue = null;
        if (tmpResultEntry.hasAttr("r_object_id"))
        {
          keyValue = tmpResultEntry.getString("r_object_id");
        }
        // Entries are keyed by r_object_id so addThumbnailsURLToResultsSet can find them with
        // getResultByKey; an entry without r_object_id gets a null key.
        final DfResultEntry resultEntry = new DfResultEntry(keyValue);
        // Single values are copied by index; repeating ones are gathered into a list and added
        // through addAttributeRepeatingValue.
        for (int i = 0; i < tmpResultEntry.getAttrCount(); i++)
        {
          IDfAttr attr = tmpResultEntry.getAttr(i);
          String attrName = attr.getName();
          if (attr.isRepeating())
          {
            List<IDfValue> repeatingList = new ArrayList<IDfValue>();
            for (int r = 0; r < tmpResultEntry.getValueCount(attrName); r++)
            {
              repeatingList.add(tmpResultEntry.getRepeatingValue(attrName, r));
            }
            addAttributeRepeatingValue(resultEntry, attrName, repeatingList);
          }
          else
          {
            resultEntry.addAttribute(attr, tmpResultEntry.getValueAt(i));
          }
        }
        // Entries without r_object_type are left out of the per-type id map.
        if (tmpResultEntry.hasAttr("r_object_type"))
        {
          String objectType = tmpResultEntry.getString("r_object_type");
          final List<IDfId> ids;
          if (types.containsKey(objectType))
          {
            ids = types.get(objectType);
          }
          else
          {
            ids = new ArrayList<IDfId>();
          }
          ids.add(tmpResultEntry.getId("r_object_id"));

          types.put(objectType, ids);
        }

        List<String> matchingTerms = new ArrayList<String>();
        IDfEnumeration terms = tmpResultEntry.getMatchingTerms();
        while(terms.hasMoreElements())
        {
          String term = (String) terms.nextElement();
          matchingTerms.add(term);
        }

        // A copy, so dictionary terms can be removed while the original list is walked.
        ArrayList<String> matchingTermsWithoutDictKeys = new ArrayList<String>(matchingTerms);

        if(m_isDictionaryKeyNotHighlight)
        {
          sanitizeMatchingTerms(matchingTerms, matchingTermsWithoutDictKeys);
        }

        // An entry with no remaining terms gets neither matching terms nor the matchingTerms
        // attribute.
        if(!matchingTermsWithoutDictKeys.isEmpty())
        {
          resultEntry.setMatchingTerms(matchingTermsWithoutDictKeys);
          // matching terms joined into a single string with the '\u00AC' separator
          final String strMatchingTerms = ArrayUtil.join(matchingTermsWithoutDictKeys, "\u00AC");
          resultEntry.addAttribute("matchingTerms", IDfAttr.DM_STRING, strMatchingTerms);
        }

        // Copies each dotted column under its full name. For example, "doc.title" copies the
        // entry's "title" value to a new "doc.title" attribute; entries without "title" are
        // skipped.
        for (String newColName : m_colNames)
        {
          int pos = newColName.indexOf('.');
          if (pos != -1)
          {
            String oldColName = newColName.substring(pos + 1);
            if (resultEntry.hasAttr(oldColName))
            {
              if (resultEntry.isAttrRepeating(oldColName))
              {
                List<IDfValue> repeatingList = new ArrayList<IDfValue>();
                for (int r = 0; r < resultEntry.getValueCount(oldColName); r++)
                {
                  repeatingList.add(resultEntry.getRepeatingValue(oldColName, r));
                }
                addAttributeRepeatingValue(resultEntry, newColName, repeatingList);
              }
              else
              {
                IDfValue value = resultEntry.getValue(oldColName);
                resultEntry.addAttribute(new Attribute(newColName, false, value.getDataType()), value);
              }
            }
          }
        }
        resultsSet.add(resultEntry);
      }

      LOG.debug("Time taken to process tempResultsSet " + stopWatch);

      // Rewinds the cursor after the add loop so getListIds, called from addThumbnailsURL, walks
      // every entry from the first.
      resultsSet.reset();

      if (m_addThumbnails)
      {
        addThumbnailsURL(resultsSet);
      }

      // Special columns are mapped only if custom DQLs remain and XQuery search is off or the
      // reflected method is missing.
      final boolean isMapSpecialColumns = !SearchConfigFactory.getConfig().isXQuerySearchEnabled() || dfcMethodAddResultAttr == null;
      if (customDqls.size() != 0 && isMapSpecialColumns)
      {
        mapSpecialColumns(resultsSet, customDqls, types);
      }
      result = new D2Collection(getSession(), resultsSet, getMapping(), getDateFormat(), getRepeatingSeparator());
      // Facets are read from the same processor once the results are wrapped.
      if (m_containsFacets)
      {
        try
        {
          m_facets.addAll(D2FacetUtils.getID2Facets(processor));
        }
        catch (NoClassDefFoundError e)
        {
          LOG.error("Facets functionality not available in this DFC version.", e);
        }
      }
    }
    catch (final InterruptedException e)
    {
      LOG.warn("InterruptedException");
      // Restores the interrupt flag; result is still EMPTY at this point.
      Thread.currentThread().interrupt();
    }

    return result;
  }

  /**
   * Strips one leading and one trailing quote, upper-cases the term and removes it from the copy
   * when it is a registered key term. For example, "'Foo'" becomes "FOO", which matches
   * setFullTextKeyTerms("foo"). remove drops only the first equal element.
   */
  private void sanitizeMatchingTerms(final List<String> matchingTerms, final ArrayList<String> matchingTermsWithoutDictKeys)
  {
    List<String> dictMatchingKeyTerms = getFullTextKeyTerms();

    for(String term : matchingTerms)
    {
      String temp = term;
      if(temp.startsWith("'"))
      {
        temp = temp.substring(1);
      }
      if(temp.endsWith("'"))
      {
        temp = temp.substring(0, temp.length()-1);
      }

      temp = temp.toUpperCase();

      if(dictMatchingKeyTerms.contains(temp))
      {
        LOG.debug("Removing term from highlight: {}", temp);
        matchingTermsWithoutDictKeys.remove(term);
      }

    }
  }

  /**
   * Requests thumbnails for at most 400 ids per DQL query. For example, 950 results are queried as
   * ids 0–399, 400–799 and 800–949. The sublist bounds assume one id per entry in the results set.
   */
  private void addThumbnailsURL(IDfResultsSet resultsSet) throws DfException
  {
    List<IDfId> ids = getListIds(resultsSet);

    final int MAX = 400;
    if (resultsSet.size() <= MAX)
    {
      addThumbnailsURLToResultsSet(resultsSet, ids);
    }
    else
    {
      // query the thumbnails URLs by batches of MAX ids
      for (int startPos = 0; startPos < resultsSet.size(); startPos += MAX)
      {
        int endPos = Math.min(startPos + MAX, resultsSet.size());
        List<IDfId> tmpIds = ids.subList(startPos, endPos);
        addThumbnailsURLToResultsSet(resultsSet, tmpIds);
      }
    }
  }

  /**
   * Walks forward from the current cursor and leaves it at the end, so the caller must reset the
   * set first.
   */
  private List<IDfId> getListIds(IDfResultsSet resultsSet)
  {
    List<IDfId> result = new ArrayList<IDfId>();

    while(resultsSet.next())
    {
      DfResultEntry resultEntry = (DfResultEntry) resultsSet.getResult();
      result.add(resultEntry.getId(DfDocbaseConstants.R_OBJECT_ID));
    }

    return result;
  }

  private static String escapeDqlLiteral(String value)
  {
    // doubles single quotes so the value stays inside its DQL string literal
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Selects mfile_url with the thumbnail format and size for the given ids and stores each value
   * as mfile_url2 on the entry found by its id key.
   */
  private void addThumbnailsURLToResultsSet(IDfResultsSet resultsSet, List<IDfId> ids) throws DfException
  {
    if (ids.size() != 0)
    {
      final StringBuffer dql = new StringBuffer(128);
      dql.append("select r_object_id, mfile_url('");
      dql.append(escapeDqlLiteral(m_thumbnailsFormat));
      dql.append("',0,'");
      dql.append(escapeDqlLiteral(m_thumbnailsSize));
      dql.append("') as mfile_url2 from dm_sysobject");
      // Keeps the lookup in step with searches that include all versions, whose ids may be
      // non-current versions.
      if (m_isAllVersionsIncluded)
      {
        dql.append("(all)");
      }

      dql.append(" where r_object_id in (");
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
      dql.append(")");

      IDfQuery query = new DfQuery();
      IDfCollection col = null;

      try
      {
        query.setDQL(dql.toString());
        col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
        while (col.next())
        {
          IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
          IDfValue thumbnailURLObject = col.getValue("mfile_url2");

          // Looks the entry up by the same r_object_id string used as the key in execute.
          DfResultEntry resultEntry = (DfResultEntry) resultsSet.getResultByKey(objectId.toString());
          resultEntry.addAttribute(new Attribute("mfile_url2", false, thumbnailURLObject.getDataType()),
              thumbnailURLObject);
        }
      }
      finally
      {
        if (col != null)
        {
          // Closed in finally, so the collection is released even when a row fails.
          col.close();
        }
      }
    }
  }


  public List<ID2Facet> getFacets()
  {
    // The live list, which later execute calls add to.
    return m_facets;
  }

  /**
   * Builds "prefix r_object_id IN (...)" over ids[offset, offset+length), starting a new UNION
   * branch every 100 ids. For example, 250 ids from offset 0 give IN lists of 100, 100 and 50.
   * Returns null when the inputs are out of range or the range is empty. The buffer size is only a
   * capacity estimate.
   */
  public static String buildQueryForObjectIdSet(final ArrayList<String> ids, final int offset, final int length, final String queryPrefix)
  {
    // check the inputs
    if (ids.size() < offset || offset < 0 || length < 0)
    {
      return null;
    }

    final StringBuffer sbuf = new StringBuffer(64 + (length * 19));
    sbuf.append(queryPrefix);
    sbuf.append(" r_object_id IN (");

    // splits the query in several subqueries using union every 100 ids
    final int upperBound = offset + length;
    int index = 0;
    final ListIterator iter = ids.listIterator(offset);
    while (iter.hasNext() && iter.nextIndex() < upperBound)
    {
      if (index > 0 && (index % 100) == 0)
      {
        // Drops the trailing comma before closing this branch.
        sbuf.setLength(sbuf.length() - 1);
        sbuf.append(") UNION " + queryPrefix + " r_object_id IN (");
      }
      final String objectId = (String) iter.next();
      sbuf.append('\'').append(objectId).append("',");
      index++;
    }
    if (index == 0)
    {
      return null;
    }
    sbuf.setLength(sbuf.length() - 1);
    sbuf.append(')');

    return sbuf.toString();
  }

  /**
   * For the given attr name, search the object types and return true if the attribute is repeating
   * False otherwise (either single-valued, in all types, or not found)
   */
  public boolean isAttrRepeating(final String attrName) throws DfException
  {
    boolean result = false;
    // With several types, the first type in list order that defines the attribute decides the
    // result.
    if (m_objectTypes.size() > 1)
    {
      for (final String typeName : m_objectTypes)
      {
        final IDfType type = getSession().getType(typeName);
        if (type.findTypeAttrIndex(attrName) != -1)
        {
          return type.isTypeAttrRepeating(attrName);
        }
      }
    }
    else
    {
      final IDfType type = getSession().getType(m_queryBuilder.getObjectType());
      if (type.findTypeAttrIndex(attrName) != -1)
      {
        return type.isTypeAttrRepeating(attrName);
      }
    }

    return result;
  }

  public void setDatabaseSearchRequested(final boolean databaseSearchRequested)
  {
    m_queryBuilder.setDatabaseSearchRequested(databaseSearchRequested);
  }

  public List<String> getFullTextKeyTerms()
  {
    return fullTextKeyTerms;
  }

  /**
   * Null is ignored; values are stored upper-cased, and duplicates are kept.
   */
  public void setFullTextKeyTerms(String fullTextTerm)
  {
    if(fullTextTerm != null)
    {
      fullTextKeyTerms.add(fullTextTerm.toUpperCase());
    }
  }

  public void setIsDictionaryKeyNotHighlight(boolean isDictionaryKeyNotHighlight)
  {
    this.m_isDictionaryKeyNotHighlight = isDictionaryKeyNotHighlight;
  }

  public String getErrorMsgXplore()
  {
    return error_msg_xplore;
  }

  public void setErrorMsgXplore(final String error_msg_xplore)
  {
    this.error_msg_xplore = error_msg_xplore;
  }
  
  public void setTimeOut(long timeOut)
  { this.timeOut = timeOut; }


}
