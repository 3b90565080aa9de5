/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** Conditions joined by AND (0) or OR (1). */
public interface IDfExpressionSet {
    int AND = 0, OR = 1;
    IDfExpressionSet addExpressionSet(int logicalOperator);
    /** operator: 1 equal, 2 not equal (dataType: IDfValue constants). */
    IDfSimpleAttrExpression addSimpleAttrExpression(String attrName, int dataType, int operator, boolean caseSensitive,
        boolean repeated, String value);
    /** A full-text condition: the content holds all the words of the text. */
    void addFullTextExpression(String text);
}
