/*
 * Maps a repository object of type d2_queryform_config onto the query form configuration
 * interface, reading and writing its single and repeating attributes through inherited calls such
 * as getString, setString and appendString. Several repeating attributes are kept as parallel
 * columns: locale with label, and type_name with attr_name, dictionary_name, alias_locale_name,
 * dql_qualification and the facet columns, so index i across them describes one entry. Lookups
 * scan these columns for a matching type and attribute pair and return the first hit. save
 * resolves the path attribute to a folder below the public searches root, creating missing
 * d2c_query_category folders, relinks the form there, then calls the inherited save.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.C6DqlManager;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.config.search.ID2cQueryCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Implementation of the D2 Configuration Query Form object type.
 */
public final class D2QueryFormConfig extends D2ModuleDocConfig implements ID2QueryFormConfig {

    /**
     * Shared API logger; here it only reports a path segment that could not be resolved by name
     * during save.
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2QueryFormConfig.class.getName());

    /**
     * Retrieve an D2QueryForm object type by name.
     *
     * @param session is the session for querying the docbase.
     * @param name is the value of the object_name attribute.
     * @return instance of <code>D2QueryForm</code> object type found.
     * @throws DfException if the Configuration Query Form object type could not be found by name.
     */
    public static ID2QueryFormConfig getInstanceByName(IDfSession session, String name) throws DfException {
        // The cast relies on the session building instances of this class for the
        // d2_queryform_config type; a lookup failure surfaces as DfException.
        return (ID2QueryFormConfig) DfSessionUtil.getObjectByName(session, "d2_queryform_config", name);
    }

    /**
     * Creates the object in the session and sets its object_name only; nothing is written to the
     * repository until the caller invokes save.
     */
    public static ID2QueryFormConfig newObject(IDfSession session, String name) throws DfException {
        ID2QueryFormConfig configQueryForm = (ID2QueryFormConfig) session.newObject("d2_queryform_config");
        ((IDfPersistentObject) configQueryForm).setString(DfDocbaseConstants.OBJECT_NAME, name);
        return configQueryForm;
    }

    public static List<String> getList(IDfSession dfSession, String sWriteOnly) throws DfException {

        // The third argument false is passed through unchanged. When no document set switch exists
        // for the type, an empty list is returned instead of null, so callers can iterate without
        // a null check.
        ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(dfSession, "d2_queryform_config", false);
        List<String> list;
        if (documentSetSwitch == null) {
            list = new ArrayList<String>();
        } else {
            // sWriteOnly is forwarded as is, and the two null arguments leave those filters unset
            // on the switch side.
            list = documentSetSwitch.findAllValidConfigNames(null, sWriteOnly, null, "d2_queryform_config");
        }
        return list;
    }

    @Override
    public String getPropertyPage() throws DfException {
        return getString("property_page");
    }

    @Override
    public void setPropertyPage(String attr) throws DfException {
        setString("property_page", attr);
    }

    @Override
    public String getDefaultValue() throws DfException {
        return getString("default_value");
    }

    @Override
    public void setDefaultValue(String attr) throws DfException {
        setString("default_value", attr);
    }

    @Override
    public String getDqlValue() throws DfException {
        return getString("dql_value");
    }

    @Override
    public void setDqlValue(String attr) throws DfException {
        setString("dql_value", attr);
    }

    @Override
    public boolean hasIgnoreEmptyAttributes() throws DfException {
        return getBoolean("ignore_empty_attr");
    }

    @Override
    public void setHasIgnoreEmptyAttributes(boolean attr) throws DfException {
        setBoolean("ignore_empty_attr", attr);
    }

    @Override
    public boolean hasMandatoryAttributesHidden() throws DfException {
        return getBoolean("add_mandatory_hidden");
    }

    @Override
    public void setHasMandatoryAttributesHidden(boolean attr) throws DfException {
        setBoolean("add_mandatory_hidden", attr);
    }

    @Override
    public boolean hasUserPreferences() throws DfException {
        return getBoolean("add_user_pref");
    }

    @Override
    public void setHasUserPreferences(boolean attr) throws DfException {
        setBoolean("add_user_pref", attr);
    }

    @Override
    public String getPath() throws DfException {
        return getString("path");
    }

    @Override
    public void setPath(String attr) throws DfException {
        setString("path", attr);
    }

    @Override
    public String getDescription() throws DfException {
        return getString("description");
    }

    @Override
    public void setDescription(String attr) throws DfException {
        setString("description", attr);
    }

    @Override
    public String getLabel(Locale locale) throws DfException {
        // Returns an empty string, never null, when the locale's language has no entry.
        String result = "";
        // locale and label are parallel repeating attributes keyed by language code only, so
        // Locale.FRANCE and Locale.CANADA_FRENCH both resolve to "fr" and share one label.
        int pos = findString("locale", locale.getLanguage());
        if (pos != -1) {
            result = getRepeatingString("label", pos);
        }
        return result;
    }

    @Override
    public void setLabel(Locale locale, String label) throws DfException {
        int pos = findString("locale", locale.getLanguage());
        // A new language is appended to both columns together so the two stay aligned at the same
        // index; an existing language only has its label replaced in place.
        if (pos == -1) {
            appendString("locale", locale.getLanguage());
            appendString("label", label);
        } else {
            setRepeatingString("label", pos, label);
        }
    }

    @Override
    public void setLabel(Map<String, String> label) throws DfException {
        // Both columns are cleared before rebuilding, so the map fully replaces the stored labels;
        // an empty map leaves no labels at all. The order follows the map's own iteration order.
        removeAll("locale");
        removeAll("label");
        for (Iterator<Map.Entry<String, String>> iterator = label.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            String loc = entry.getKey();
            String lab = entry.getValue();
            appendString("locale", loc);
            appendString("label", lab);
        }
    }

    @Override
    public void checkDQL() throws DfException {
        // Validates the stored DQL by running it as a read query and fetching one row; a syntax or
        // permission problem is reported as a DfException to the caller.
        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(getDqlValue());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            // Only one row is read, which is enough to make the server evaluate the query without
            // pulling the full result.
            col.next();
        } finally {
            // The collection is closed even when execute or next throws, so the server-side query
            // resource is released on failure too.
            if (col != null)
                col.close();
        }
    }

    /**
     * Saves the Query Form. When its path contains a folder path below the Public searches folder:
     * -the missing folders are created
     * -the Query Form is linked to the last folder of the path
     *
     * @throws DfException
     */
    @Override
    public void save() throws DfException {
        // Only a path holding at least one slash triggers folder resolution; a null or slash-free
        // path goes straight to the inherited save.
        if (getPath() != null && getPath().indexOf("/") != -1) {
            try {
                // This may create folders in the repository before the form itself is saved, so
                // they persist even if the later save fails.
                Map<String, IDfId> returnFolderId = checkFolderPathCreation(getSession(), getPath());
                // A "created" entry means at least one folder segment was new, which decides below
                // whether the category is initialised or read from.
                boolean isCreation = returnFolderId.containsKey("created");
                // With no "last" entry, for example a path made only of slashes, the null id sends
                // control to the root folder fallback.
                IDfId lastFolderId = returnFolderId.containsKey("last") ? returnFolderId.get("last") : DfId.DF_NULLID;
                ID2cQueryCategory queryCategory = null;

                if (!lastFolderId.isNull()) {
                    try {
                        // A C6ObjectNotFoundException while fetching the folder is swallowed, so
                        // queryCategory stays null and the form is still linked to lastFolderId.
                        IDfFolder folder = (IDfFolder) getSession().getObject(lastFolderId);
                        if (folder instanceof ID2cQueryCategory)
                            queryCategory = (ID2cQueryCategory) folder;
                    } catch (C6ObjectNotFoundException e) {
                        // The folder is not a query category: ignored
                    }
                } else {
                    // No folder found: fall back to the "Public searches" root folder
                    lastFolderId = D2QueryConfig.getRootFolderId(getSession(), null, "node_saved_public_searches");
                }

                // A newly created category gets the Query Form description as title
                if (queryCategory != null && isCreation) {
                    // Title, visibility and owner are set and saved before initACL is called on
                    // the newly created category.
                    queryCategory.setTitle(getDescription());
                    queryCategory.setPublic(true);
                    queryCategory.setOwnerName(getSession().getLoginUserName());
                    queryCategory.save();
                    queryCategory.initACL();
                }

                // An existing category gives its title as description
                if (queryCategory != null && !isCreation)
                    setDescription(((IDfSysObject) queryCategory).getTitle());

                // Before linking the old folders are removed
                if (!lastFolderId.isNull()) {
                    // Existing folder links are removed first so the form ends up linked to
                    // exactly one folder, the resolved lastFolderId.
                    int counter = getFolderIdCount();
                    if (counter != 0) {
                        DfObjectUtil.allUnlink(this);
                    }
                    // Linking happens before super.save so the new folder link is written in the
                    // same save as the other attribute changes.
                    link(lastFolderId.toString());
                }

            } catch (C6ObjectNotFoundByNameException e) {
                // A segment that cannot be found by name only logs a warning; the form is still
                // saved below, without relinking.
                LOG.warn(e.getLocalizedMessage());
            }
        }
        // Always reached, whether or not the path was resolved, so attribute changes are never
        // lost because of folder handling.
        super.save();
    }

    /**
     * Creates the missing folders of a path below the "Public searches" folder as d2c_query_category objects.
     *
     * @param session The IDfSession.
     * @param path The configuration path.
     * @return Map containing the last folder id under the key "last" and, if a folder has been created,
     *         the id of the last created folder under the key "created".
     * @throws DfException
     */
    public static Map<String, IDfId> checkFolderPathCreation(IDfSession session, String path) throws DfException {
        // The returned map holds at most two keys: "last" for the deepest folder reached and
        // "created" for the most recently created folder.
        Map<String, IDfId> result = new HashMap<String, IDfId>();

        String linkFolder = "/Resources/D2/Public searches";
        D2QueryConfig.getRootFolderId(session, null, "node_saved_public_searches");
        // The path is appended verbatim, so a path like "/Finance/Invoices" is checked as the root
        // path followed by "/Finance/Invoices"; a path without a leading slash would join without
        // a separator.
        linkFolder += path;

        IDfId parentFolderId = DfSessionUtil.getFolderIdByPath(session, linkFolder);
        // Only when the full path does not resolve are the segments walked one by one from the
        // root.
        if (parentFolderId.isNull()) {
            List<String> folders = StringUtil.split(path, '/');

            // parentId starts at the public searches root and advances one level per segment, so
            // each lookup and creation happens under the previous level.
            IDfId parentId = D2QueryConfig.getRootFolderId(session, null, "node_saved_public_searches");
            C6DqlManager dqlManager = (C6DqlManager) DqlManager.getInstance(C6DqlManager.class);

            // Index 0 is skipped and empty segments are skipped, so "/Finance//Invoices" walks
            // Finance then Invoices.
            for (int i = 1; i < folders.size(); i++) {
                String objectName = folders.get(i);
                if (objectName.length() == 0)
                    continue;
                // The qualification is built from the current parent id and the segment name, so a
                // name only matches a direct child of parentId.
                String qualification = dqlManager.getFolderByPath(parentId, objectName);

                IDfId folderId = session.getIdByQualification(qualification);

                // Example: with Finance present and Invoices absent, Finance is reused, then
                // Invoices is created under it and stored as both "created" and "last".
                if (folderId.isNull()) {
                    // Create here a d2c_query_category
                    ID2cQueryCategory category = (ID2cQueryCategory) session.newObject("d2c_query_category");
                    category.setObjectName(objectName);
                    category.setPublic(true);
                    category.setOwnerName(session.getLoginUserName());
                    // The link to the parent is set before the first save, so the new category is
                    // stored directly inside its parent folder.
                    category.link(parentId.toString());
                    category.save();
                    // initACL is called after the category has been saved.
                    category.initACL();
                    // The new category becomes the parent for the next segment, so several missing
                    // levels are created as a chain.
                    parentId = category.getObjectId();

                    result.put("created", category.getObjectId());
                } else {
                    parentId = folderId;
                }
                // Updated on every loop pass so "last" ends as the deepest segment, whether
                // created or existing.
                result.put("last", parentId);
            }
        } else {
            result.put("last", parentFolderId);
        }

        return result;
    }

    /*
    * Repository Attributes
    */

    @Override
    public List<String> getAttrNames(String objectType) throws DfException {
        // Returns every attr_name whose parallel type_name equals objectType, in stored order; an
        // unknown type gives an empty list.
        List<String> result = new ArrayList<String>();
        if (hasAttr("attr_name")) {
            int count = getValueCount("attr_name");
            for (int i = 0; i < count; i++) {
                String tmpObjectType = getRepeatingString("type_name", i);
                if (tmpObjectType.equals(objectType)) {
                    result.add(getRepeatingString("attr_name", i));
                }
            }
        }
        return result;
    }

    @Override
    public String getDictionaryName(String objectType, String attributeName) throws DfException {
        String result = null;

        // Returns the first dictionary_name whose type and attribute pair matches, or null when
        // there is no match or the type has no such attribute.
        if (hasAttr("dictionary_name")) {
            // The loop is bounded by the dictionary_name count, and type_name and attr_name are
            // read at the same index, which relies on the parallel columns having the same length.
            int count = getValueCount("dictionary_name");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingString("dictionary_name", i);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getAliasLocaleName(String objectType, String attributeName) throws DfException {
        // Same first-match scan as getDictionaryName, returning the alias_locale_name at the
        // matching index or null.
        String result = null;
        if (hasAttr("alias_locale_name")) {
            int count = getValueCount("alias_locale_name");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingString("alias_locale_name", i);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getDQLQualification(String objectType, String attributeName) throws DfException {

        // Same first-match scan, returning the dql_qualification at the matching index or null.
        String result = null;
        if (hasAttr("dql_qualification")) {
            int count = getValueCount("dql_qualification");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingString("dql_qualification", i);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public D2SearchTypeList getSearchTypes() throws DfException {
        // Builds one D2SearchType per attr_name value, combining all parallel columns at the same
        // index.
        D2SearchTypeList result = new D2SearchTypeList();

        if (hasAttr("type_name")) {
            // The facet columns are counted separately because they may hold fewer values than
            // attr_name.
            int count = getValueCount("attr_name");
            int countFacetFeature = getValueCount("facet_position");

            for (int i = 0; i < count; i++) {
                D2SearchType searchType = null;
                String typeName = getRepeatingString("type_name", i);
                String attrName = getRepeatingString("attr_name", i);
                String dicoName = getRepeatingString("dictionary_name", i);
                String aliasLocaleName = getRepeatingString("alias_locale_name", i);
                String dqlValue = getRepeatingString("dql_qualification", i);
                boolean isFacet = getRepeatingBoolean("is_facet", i);
                // Facet values may be missing for some entries
                boolean hasFacetFeature = (i<countFacetFeature);
                int facetPosition = hasFacetFeature ? getRepeatingInt("facet_position", i) : 0;
                int facetIndent = hasFacetFeature ? getRepeatingInt("facet_indent", i) : 0;
                String facetSort = hasFacetFeature ? getRepeatingString("facet_sort", i) : null;

                // A facet with no sort gets "Frequency", matching the default applied by
                // getFacetSort.
                if (isFacet && StringUtil.isNullOrEmpty(facetSort)) {
                    // Default sort for facets
                    facetSort = "Frequency";
                }


                // The source is chosen in order: dictionary first with mode 0, then DQL
                // qualification with mode 1, otherwise an empty source with mode -1.
                if (!StringUtil.isNullOrEmpty(dicoName)) {
                    if (!StringUtil.isNullOrEmpty(aliasLocaleName)) {
                        // With an alias, the source becomes dictionary and alias joined by a dot,
                        // for example "D" and "A" give "D.A".
                        searchType = new D2SearchType(typeName, attrName, dicoName + "." + aliasLocaleName, 0, isFacet, facetPosition, facetIndent, facetSort, false);
                    } else {
                        searchType = new D2SearchType(typeName, attrName, dicoName, 0, isFacet, facetPosition, facetIndent, facetSort, false);
                    }
                } else if (!StringUtil.isNullOrEmpty(dqlValue)) {
                    searchType = new D2SearchType(typeName, attrName, dqlValue, 1, isFacet, facetPosition, facetIndent, facetSort, false);
                } else
                    searchType = new D2SearchType(typeName, attrName, "", -1, isFacet, facetPosition, facetIndent, facetSort, false);

                result.add(searchType);
            }
        }
        return result;
    }

    /**
     * Clears all nine parallel search type columns together so they stay aligned; nothing happens
     * when the type has no type_name attribute.
     */
    public void resetSearchTypes() throws DfException {
        if (hasAttr("type_name")) {
            removeAll("type_name");
            removeAll("attr_name");
            removeAll("dictionary_name");
            removeAll("alias_locale_name");
            removeAll("dql_qualification");
            removeAll("is_facet");
            removeAll("facet_position");
            removeAll("facet_indent");
            removeAll("facet_sort");
        }
    }

    @Override
    public void setSearchTypes(D2SearchTypeList searchTypeList) throws DfException {

        // When the type has no type_name attribute the list is ignored without error.
        if (hasAttr("type_name")) {
            resetSearchTypes();

            // Each entry appends one value to every column, so index i in all nine columns
            // describes the same search type.
            for (int i = 0; i < searchTypeList.size(); i++) {
                D2SearchType searchType = searchTypeList.get(i);
                appendString("type_name", searchType.getTypeName());
                appendString("attr_name", searchType.getAttrName());
                appendString("dictionary_name", searchType.getDictionaryName());
                appendString("alias_locale_name", searchType.getAliasLocaleName());
                appendString("dql_qualification", searchType.getDqlQualification());
                appendBoolean("is_facet", searchType.isFacet());
                appendInt("facet_position", searchType.getFacetPosition());
                appendInt("facet_indent", searchType.getFacetIndent());
                appendString("facet_sort", searchType.getFacetSort());
            }
        }
    }

    @Override
    public boolean isFacet(final String objectType, final String attributeName) throws DfException {
        // Returns false when no entry matches the type and attribute pair.
        boolean result = false;
        if (hasAttr("is_facet")) {
            final int count = getValueCount("is_facet");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingBoolean("is_facet", i);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isDefaultFacet(final String objectType, final String attributeName) throws DfException {
        // Returns false for every type and attribute pair.
        return false;
    }

    @Override
    public int getFacetPosition(final String objectType, final String attributeName) throws DfException {
        // Returns 0 when no entry matches, the same value stored for facets without a position.
        int result = 0;
        if (hasAttr("facet_position")) {
            final int count = getValueCount("facet_position");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingInt("facet_position", i);
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public int getFacetIndent(final String objectType, final String attributeName) throws DfException {
        // Returns 0 when no entry matches.
        int result = 0;
        if (hasAttr("facet_indent")) {
            final int count = getValueCount("facet_indent");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i)
                                                                                       .equals(attributeName)))) {
                    result = getRepeatingInt("facet_indent", i);
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public String getFacetSort(final String objectType, final String attributeName) throws DfException {
        // Returns an empty string, not null, when no entry matches.
        String result = "";
        if (hasAttr("facet_sort")) {
            final int count = getValueCount("facet_sort");
            for (int i = 0; i < count; i++) {
                if ((getRepeatingString("type_name", i).equals(objectType) && (getRepeatingString("attr_name", i).equals(attributeName)))) {
                    result = getRepeatingString("facet_sort", i);
                    // The "Frequency" default applies only to entries flagged as facets; non-facet
                    // entries return their stored sort as is.
                    if (getRepeatingBoolean("is_facet", i) && StringUtil.isNullOrEmpty(result)) {
                        // Default sort for facets
                        result = "Frequency";
                    }
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public List<String> getFacets() throws DfException {
        final List<String> result = new ArrayList<String>();
        String structAttrName = "";
        String typeName = "";

        int facetCount = 0;
        // Facets ordered by position
        final TreeMap<Integer,Integer> positionToIndexMap = new TreeMap<Integer, Integer>();
        // The count of is_facet is read on each pass; non-facet entries are skipped, so only
        // flagged entries reach the map.
        for (int i = 0; i< getValueCount("is_facet");i++) {
            if (!getRepeatingBoolean("is_facet", i)) {
                continue;
            }
            int pos = getRepeatingInt("facet_position", i);
            positionToIndexMap.put(pos, i);
        }

        // Walking the map in key order yields attribute names in facet position order, for example
        // positions 3, 1, 2 give the entries at 1, 2, 3.
        for (final Map.Entry<Integer,Integer> posToIndex : positionToIndexMap.entrySet()) {
            final String attrName = getRepeatingString("attr_name", posToIndex.getValue());
            typeName = getRepeatingString("type_name", posToIndex.getValue());

            int indent = getRepeatingInt("facet_indent", posToIndex.getValue());

            // Only indent 0 entries are returned; indented facets are left out of this list.
            if (indent == 0) { // We skip facet at level different than 0
                result.add(attrName);
            }
        }

        return result;
    }

    /**
     * Replaces the whole repeating attribute: it is truncated to zero values first, and a null
     * list leaves it empty.
     */
    public void setRepeating(String sAttr, List<String> list) throws DfException {
        truncate(sAttr, 0);
        if (list == null)
            return;

        for (int i = 0; i < list.size(); i++) {
            appendString(sAttr, list.get(i));
        }
    }

    /*
    * Visible attributes
    */

    @Override
    public void setColNames(List<String> list) throws DfException {
        // The list is stored only when the type has a col_name attribute; otherwise the call has
        // no effect.
        if (hasAttr("col_name")) {
            setRepeating("col_name", list);
        }
    }

    @Override
    public List<String> getColNames() throws DfException {
        // Returns stored column names in order, or an empty list when the attribute is absent.
        List<String> result = new ArrayList<String>();
        if (hasAttr("col_name")) {
            int count = getValueCount("col_name");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("col_name", i));
            }
        }
        return result;
    }

    /*
    * Other
    */

    @Override
    public void setAllVersions(boolean yes) throws DfException {
        // Setters in this group write only when hasAttr is true, and matching getters return false
        // when it is not.
        if (hasAttr("all_versions")) {
            setBoolean("all_versions", yes);
        }
    }

    @Override
    public boolean isAllVersions() throws DfException {
        if (hasAttr("all_versions")) {
            return getBoolean("all_versions");
        } else {
            return false;
        }
    }

    @Override
    public void setCaseSensitive(boolean yes) throws DfException {
        if (hasAttr("case_sensitive")) {
            setBoolean("case_sensitive", yes);
        }
    }

    @Override
    public boolean isCaseSensitive() throws DfException {
        if (hasAttr("case_sensitive")) {
            return getBoolean("case_sensitive");
        } else {
            return false;
        }
    }

    /*
    * Conditions
    */

    @Override
    public void setSavedConditions(List<String> listAttr, List<String> listOperator, List<String> listLogical, List<String> listValue, List<String> listBracketOpen, List<String> listBracketClose) throws DfException {
        // Only the presence of operator is checked before writing all six columns. Each list
        // replaces its column, and a null list empties it, so callers should pass aligned lists of
        // equal length.
        if (hasAttr("operator")) {
            setRepeating("attr", listAttr);
            setRepeating("operator", listOperator);
            setRepeating("logical", listLogical);
            setRepeating("attr_value", listValue);
            setRepeating("bracket_open", listBracketOpen);
            setRepeating("bracket_close", listBracketClose);
        }
    }

    /* to store the repository folders selected */
    @Override
    public void setFolderPathList(List<String> listFolder) throws DfException {
        // Ignored when the type has no folder_path attribute.
        if (hasAttr("folder_path")) {
            setRepeating("folder_path", listFolder);
        }
    }

    @Override
    public List<String> getFolderPathList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("folder_path")) {
            int count = getValueCount("folder_path");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("folder_path", i));
            }
        }
        return result;
    }

    @Override
    public List<String> getSearchTypeNames() throws DfException {
        // Returns distinct type names in first-seen order, for example "a", "b", "a" gives "a",
        // "b".
        List<String> result = new ArrayList<String>();
        if (hasAttr("type_name")) {
            int count = getValueCount("type_name");
            for (int i = 0; i < count; i++) {
                String typeName = getRepeatingString("type_name", i);
                if (!result.contains(typeName)) {
                    result.add(typeName);
                }
            }
        }
        return result;
    }

    @Override
    public String getFullTextWords() throws DfException {
        // Returns null, not an empty string, when the type lacks the attribute.
        if (hasAttr("fulltext_words")) {
            return getString("fulltext_words");
        } else {
            return null;
        }
    }


    @Override
    public String getFullTextOperator() throws DfException {
        if (hasAttr("fulltext_operator")) {
            return getString("fulltext_operator");
        } else {
            return null;
        }
    }

    @Override
    public String getOrderBy() throws DfException {
        if (hasAttr("order_by")) {
            return getString("order_by");
        } else {
            return null;
        }
    }

    @Override
    public String getOrderByDirection() throws DfException {
        // Falls back to "Asc" when the value is null or empty, so callers always get a direction.
        String result = null;
        if (hasAttr("order_by")) {
            result = getString("order_by_direction");
        }
        if ("".equals(result) || result == null) {
            result = "Asc";
        }
        return result;
    }

    @Override
    public void setOrderBy(String sValue) throws DfException {
        // Null is turned into an empty string before writing.
        if (sValue == null || "".equals(sValue)) {
            sValue = "";
        }
        if (hasAttr("order_by")) {
            setString("order_by", sValue);
        }
    }

    @Override
    public void setOrderByDirection(String sValue) throws DfException {
        // Null or empty input is stored as "Asc", matching the getter's default.
        if (sValue == null || "".equals(sValue)) {
            sValue = "Asc";
        }
        if (hasAttr("order_by_direction")) {
            setString("order_by_direction", sValue);
        }
    }

    @Override
    public List<String> getConditionAttributeNameList() throws DfException {
        // Condition getters return their column in stored order, giving an empty list when the
        // attribute is absent.
        List<String> result = new ArrayList<String>();
        if (hasAttr("attr")) {
            int count = getValueCount("attr");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("attr", i));
            }
        }
        return result;
    }

    @Override
    public List<String> getConditionAttributeValueList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("attr_value")) {
            int count = getValueCount("attr_value");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("attr_value", i));
            }
        }
        return result;
    }

    @Override
    public List<String> getConditionCloseBracketList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("bracket_close")) {
            int count = getValueCount("bracket_close");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("bracket_close", i));
            }
        }
        return result;
    }

    @Override
    public List<String> getConditionOpenBracketList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("bracket_open")) {
            int count = getValueCount("bracket_open");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("bracket_open", i));
            }
        }
        return result;
    }

    @Override
    public List<String> getConditionLogicalList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("logical")) {
            int count = getValueCount("logical");
            for (int i = 0; i < count; i++) {
                // Logical operators are returned lower-cased, so a stored "AND" comes back as
                // "and".
                result.add(getRepeatingString("logical", i).toLowerCase());
            }
        }
        return result;
    }

    @Override
    public List<String> getConditionOperatorList() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("operator")) {
            int count = getValueCount("operator");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("operator", i));
            }
        }
        return result;
    }

    /*
     Folder descend flag
    */
    @Override
    public void setDescend(boolean yes) throws DfException {
        // Ignored when the type has no folder_descend attribute; isDescend then returns false.
        if (hasAttr("folder_descend")) {
            setBoolean("folder_descend", yes);
        }
    }

    @Override
    public boolean isDescend() throws DfException {
        if (hasAttr("folder_descend")) {
            return getBoolean("folder_descend");
        } else {
            return false;
        }
    }


    /*
       Full text
    */
    @Override
    public void setFullTextCondition(String sOperator, String sWords) throws DfException {
        // Both full-text values are written together, but only the presence of fulltext_operator
        // is checked.
        if (hasAttr("fulltext_operator")) {
            setString("fulltext_operator", sOperator);
            setString("fulltext_words", sWords);
        }
    }

    /*
    * xPlore flag
    */
    @Override
    public boolean isXploreType() throws DfException {
        // Returns false when the type has no is_xplore attribute, and setXploreType then does
        // nothing.
        if (hasAttr("is_xplore")) {
            return getBoolean("is_xplore");
        } else {
            return false;
        }
    }

    @Override
    public void setXploreType(boolean yes) throws DfException {
        if (hasAttr("is_xplore")) {
            setBoolean("is_xplore", yes);
        }
    }

}
