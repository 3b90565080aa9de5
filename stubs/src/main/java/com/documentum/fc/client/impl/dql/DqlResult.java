/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.dql;

import java.util.List;

/** A snapshot of a DQL result: row -> column -> values (one value for a single attribute). */
public final class DqlResult {
    public final List<String> columns;
    public final List<Integer> dataTypes;
    public final List<Boolean> repeating;
    public final List<List<List<Object>>> rows;

    public DqlResult(List<String> columns, List<Integer> dataTypes, List<Boolean> repeating, List<List<List<Object>>> rows) {
        this.columns = columns;
        this.dataTypes = dataTypes;
        this.repeating = repeating;
        this.rows = rows;
    }
}
