/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

public interface IDfQueryDefinition {
    void addSelectedSource(String source);
    void setMaxResultCount(int max);
}
