/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfValue;
import com.documentum.operations.IDfOperation;
import com.documentum.operations.contentpackage.IDfDataValue;
import java.util.List;

/** Base of the operations: session and errors. */
abstract class Operation implements IDfOperation {
    protected IDfSession session;
    private final IDfList errors = new DfList();

    public IDfSession getSession() { return session; }
    public void setSession(IDfSession session) { this.session = session; }
    public IDfList getErrors() { return errors; }

    void use(IDfSession s) { if (session == null) session = s; }

    void error(DfException e) { errors.append(new OperationError(e)); }

    /** A node of an operation: execute() runs each. */
    interface Step { void run() throws DfException; }

    /** Runs the steps, keeping the error of each that fails; true when none failed. */
    boolean run(List<? extends Step> steps) {
        boolean ok = true;
        for (Step step : steps) {
            try {
                step.run();
            } catch (DfException e) {
                error(e);
                ok = false;
            }
        }
        return ok;
    }

    /** Sets an attribute from a Java value, an IDfValue, an IDfDataValue or an IDfList of them (all values). */
    static void setAttr(IDfTypedObject o, String name, Object v) throws DfException {
        if (v instanceof IDfList || o.isAttrRepeating(name)) {
            o.removeAll(name);
            if (v instanceof IDfList) {
                IDfList l = (IDfList) v;
                for (int i = 0; i < l.getCount(); i++)
                    o.appendValue(name, value(l.get(i)));
            } else {
                o.appendValue(name, value(v));
            }
        } else {
            o.setValue(name, value(v));
        }
    }

    static IDfValue value(Object v) {
        if (v instanceof IDfValue) return (IDfValue) v;
        return new DfValue(v instanceof IDfDataValue ? ((IDfDataValue) v).getValue() : v);
    }
}
