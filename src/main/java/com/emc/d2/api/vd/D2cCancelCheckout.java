/*
 * Keeps a virtual document's component list in d2c_cancelcheckout records so that the list can be
 * rebuilt later. update saves one record per component, with its chronicle id, its position and
 * any version label bound in the containment. restore cancels any checkout and clears
 * immutability, removes every part whose order_no is not 0, re-appends the recorded children in
 * order, then re-applies the checkout and immutability it found. destroy deletes the records, and
 * save files a new record and applies the default ACL.
 */
package com.emc.d2.api.vd;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.HashMap;
import java.util.Map;

public final class D2cCancelCheckout extends D2SysObject implements ID2cCancelCheckout {
    /**
     * The document that every query and part operation works on; the record rows are also created
     * in its session.
     */
    protected IDfSysObject m_sysObject;

    public D2cCancelCheckout(IDfSysObject sysObject) {
        m_sysObject = sysObject;
    }

    private IDfSession getObjSession() {
        return m_sysObject.getSession();
    }

    @Override
    public void update(IDfSession querySession) throws DfException {
        IDfId parentId = m_sysObject.getObjectId();
        // Position written to ORDER_NO; the first saved record gets 0 and each later one the next
        // integer.
        int pos = 0;
        IDfQuery query = new DfQuery();
        IDfQuery queryVersionLabel = new DfQuery();
        IDfCollection col = null;
        IDfCollection colVersionLabel = null;
        try {
            StringBuffer dql = new StringBuffer();
            // Containment rows of this parent in order_no order, read to find the version label
            // bound to each child.
            dql.append("select component_id,version_label from dmr_containment where parent_id='");
            dql.append(parentId);
            dql.append("' order by order_no asc");

            queryVersionLabel.setDQL(dql.toString());
            colVersionLabel = queryVersionLabel.execute(querySession, IDfQuery.DF_EXECREAD_QUERY);

            // current versions of the components of the document
            dql = new StringBuffer();
            // Chronicle ids of the CURRENT versions of the objects reached from the document,
            // which become the CHILD_ID values.
            dql.append("select i_chronicle_id as child_id from dm_sysobject(all) in document id('");
            dql.append(parentId);
            dql.append("') with any r_version_label = 'CURRENT'");

            query.setDQL(dql.toString());
            col = query.execute(querySession, IDfQuery.DF_EXECREAD_QUERY);

            // The first row is read and dropped, so records start from the second row of this
            // result.
            col.next();

            while (col.next()) {
                // Persist the IDs in the d2c_cancelcheckout object
                IDfId childId = col.getId("child_id");
                // The record is created in the document's own session, not in querySession, which
                // is used only for the two reads.
                IDfPersistentObject cancelCheckout = getObjSession().newObject(
                        D2C_CANCELCHECKOUT);
                cancelCheckout.setId(PARENT_ID, parentId);
                cancelCheckout.setId(CHILD_ID, childId);
                cancelCheckout.setInt(ORDER_NO, pos++);

                // The containment cursor is never rewound, so each search resumes after the row
                // last matched, and a child whose row was already passed gets no label.
                while (colVersionLabel.next()){
                    IDfId componentId = colVersionLabel.getId("component_id");
                    if (componentId != null && 
                       componentId.equals(childId)) {
                        String sVersionLabel = colVersionLabel.getString("version_label"); 
                        // An empty label leaves VERSION_LABEL unset, which makes restore fall back
                        // to the current version.
                        if (sVersionLabel != null && sVersionLabel.length() > 0)
                            cancelCheckout.setString(VERSION_LABEL, sVersionLabel);
                        break;
                    }
                }
                cancelCheckout.save();
            }
        } finally {
            if (col != null)
                col.close();
            if (colVersionLabel != null)
                colVersionLabel.close();
        }
    }

    @Override
    public void restore() throws DfException {
        // Cancel checkout if needed
        boolean isCheckedOut = m_sysObject.isCheckedOut();
        if (isCheckedOut) {
            m_sysObject.cancelCheckout();
        }

        // remove immutable flag if any
        boolean isImmutable = m_sysObject.isImmutable();
        // The immutable flag is cleared here and set again at the end, after the parts have been
        // changed.
        if (isImmutable) {
            m_sysObject.setBoolean(DfDocbaseConstants.R_IMMUTABLE_FLAG, false);
        }
        // Saving only when an attribute changed avoids a save when the document was neither
        // checked out nor immutable.
        boolean isDirty = m_sysObject.isDirty();
        if (isDirty) {
            m_sysObject.save();
        }

        // remove all children that aren't the original (order 0)
        removeAllChildren();

        // Records are read in ORDER_NO order so the children are appended in the order update
        // saved them.
        StringBuffer dql = new StringBuffer();
        dql.append("select ");
        dql.append(CHILD_ID);
        dql.append(',');
        dql.append(VERSION_LABEL);
        dql.append(" from ");
        dql.append(D2C_CANCELCHECKOUT);
        dql.append(" where ");
        dql.append(PARENT_ID);
        dql.append(" = '");
        dql.append(m_sysObject.getObjectId());
        dql.append("' order by ");
        dql.append(ORDER_NO);
        dql.append(" asc");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getObjSession(), IDfQuery.DF_EXECREAD_QUERY);

            while (col.next()) {
                IDfId childId = col.getId(CHILD_ID);
                String sVersionLabel = col.getString(VERSION_LABEL);
                IDfId id = null;

                if (sVersionLabel != null && sVersionLabel.length() > 0) {
                    // The (all) qualifier searches every version of the chronicle, and escapeQuote
                    // keeps a quote in the label from breaking the qualification.
                    id = getObjSession().getIdByQualification(
                            "dm_sysobject (all) where i_chronicle_id = '"
                                    + childId + "' and any "
                                    + DfDocbaseConstants.R_VERSION_LABEL + "='"
                                    + StringUtil.escapeQuote(sVersionLabel)
                                    + "'");
                    // if the version has been deleted, fall back to the current version
                    if (id == null || id.isNull()) {
                        // Clearing the label sends the row through the current-version lookup
                        // below and makes appendpart use the two-argument form.
                        sVersionLabel = "";
                    }
                }
                if (sVersionLabel == null || sVersionLabel.length() == 0) {
                    // Without (all) the qualification matches only the current version of the
                    // chronicle.
                    id = getObjSession().getIdByQualification(
                            "dm_sysobject where i_chronicle_id = '" + childId
                                    + "'");
                }
                // A child for which no object is found is skipped, so the rebuilt list can be
                // shorter than the recorded one.
                if (id != null && !id.isNull()) {
                    if (sVersionLabel != null && sVersionLabel.length() > 0) {
                        // With a label, the label is passed as the third appendpart argument;
                        // otherwise only the parent and child ids are passed.
                        getObjSession().apiGet(
                                "appendpart",
                                DfUtilEx.buildArgs(m_sysObject.getObjectId(),
                                        childId, sVersionLabel));
                    } else {
                        getObjSession().apiGet(
                                "appendpart",
                                DfUtilEx.buildArgs(m_sysObject.getObjectId(),
                                        childId));
                    }
                }
            }
        } finally {
            if (col != null)
                col.close();
        }

        // Saves the appended parts before the optional checkout and the re-fetch.
        getObjSession().apiExec("save", m_sysObject.getObjectId().toString());

        // Checkout if needed
        if (isCheckedOut) {
            m_sysObject.checkout();
        }

        // Refresh the object
        m_sysObject.fetch(null);

        // if the original document object was immutable then set to immutable again
        // using updateOracle, after the appendpart calls
        if (isImmutable) {
            Map attributes = new HashMap();
            // The flag is written as the integer 1 through updateOracle because the object was
            // fetched after the save above.
            attributes.put(DfDocbaseConstants.R_IMMUTABLE_FLAG, new Integer(1));
            DfObjectUtil.updateOracle(m_sysObject, attributes);
        }
    }

    /**
     * Removes each containment whose order_no is not 0; with positions 0, 1 and 2, only the part
     * at 0 stays.
     */
    private void removeAllChildren() throws DfException {
        StringBuffer dql = new StringBuffer(128);
        dql.append("select ");
        dql.append(DfDocbaseConstants.R_OBJECT_ID);
        dql.append(" from dmr_containment");
        dql.append(" where ");
        dql.append(PARENT_ID);
        dql.append(" = '");
        dql.append(m_sysObject.getObjectId());
        dql.append("' and ");
        dql.append(ORDER_NO);
        dql.append(" <> 0");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getObjSession(), IDfQuery.DF_EXECREAD_QUERY);
            while (col.next()) {
                // Each removepart gets the document id and the containment's r_object_id.
                getObjSession().apiExec(
                        "removepart",
                        DfUtilEx.buildArgs(m_sysObject.getObjectId(),
                                col.getString(DfDocbaseConstants.R_OBJECT_ID)));
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        // save so that the removal is done before appendpart
        getObjSession().apiExec("save", m_sysObject.getObjectId().toString());
    }

    @Override
    public void destroy() throws DfException {
        // Deletes every record of this parent in one DQL statement, whatever its ORDER_NO.
        StringBuffer dql = new StringBuffer();
        dql.append("delete ");
        dql.append(D2C_CANCELCHECKOUT);
        dql.append(" objects where ");
        dql.append(PARENT_ID);
        dql.append(" = '");
        dql.append(m_sysObject.getObjectId());
        dql.append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getObjSession(), IDfQuery.DF_EXECREAD_QUERY);
            // exec the delete query
            col.next();
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    @Override
    public void save() throws DfException {
        // The record is linked before the first save, and the default ACL is applied only after
        // super.save has stored the object.
        linkIfNew(D2C_CANCELCHECKOUT);
        super.save();
        D2Config.setDefaultACL(this);
    }
}
