/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.DfTypedObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.impl.dql.DqlResult;
import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.List;

/** The rows of a DQL result (a snapshot). "_names" lists the column names. */
public class DfCollection extends DfTypedObject implements IDfCollection {
    private final DqlResult result;
    private int row = -1;
    private boolean closed;

    public DfCollection(Session session, DqlResult result) {
        super(session);
        this.result = result;
        this.openAttrs = false;
        // the columns are known before the first row, as callers read them on empty results
        for (int i = 0; i < result.columns.size(); i++)
            addAttr(column(i), null);
    }

    public boolean next() throws DfException {
        if (closed) throw DfException.of("DM_API_E_COLLECTION_CLOSED", "The collection is closed.");
        if (row + 1 >= result.rows.size()) return false;
        row++;
        fill(this);
        return true;
    }

    private void fill(DfTypedObject target) {
        List<List<Object>> r = result.rows.get(row);
        for (int i = 0; i < result.columns.size(); i++)
            target.addAttr(column(i), r.get(i));
    }

    private IDfAttr column(int i) { return new DfAttr(result.columns.get(i), result.dataTypes.get(i), result.repeating.get(i), 0); }

    public void close() { closed = true; }

    public IDfTypedObject getTypedObject() throws DfException {
        DfTypedObject t = new DfTypedObject(session);
        if (row >= 0) fill(t);
        return t;
    }

    protected IDfAttr attrOf(String name) throws DfException {
        if ("_names".equalsIgnoreCase(name)) return new DfAttr("_names", IDfValue.DF_STRING, true, 0);
        return super.attrOf(name);
    }

    protected List<Object> list(String name) throws DfException {
        if ("_names".equalsIgnoreCase(name)) return new ArrayList<Object>(result.columns);
        return super.list(name);
    }

    public boolean hasAttr(String name) throws DfException { return "_names".equalsIgnoreCase(name) || super.hasAttr(name); }
}
