/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** Builds a query from a type, result attributes, conditions, locations and order. */
public interface IDfQueryBuilder extends IDfQueryDefinition {
    void setObjectType(String objectType);
    String getObjectType();
    void addResultAttribute(String attrName);
    void addOrderByAttribute(String attrName, boolean ascending);
    void addLocationScope(String source, String folderPath, boolean descend) throws DfSearchException;
    IDfExpressionSet getRootExpressionSet();
    void setIncludeAllVersions(boolean include);
    void setIncludeHiddenObjects(boolean include);
    void setMaxResultPerSource(int max);
    void setDateFormat(String dateFormat);
    void setDatabaseSearchRequested(boolean requested);
    void addFacetDefinition(DfFacetDefinition definition);
}
