/*
 * Holds the state of one asynchronous query run: its id and name, the query definition (DQL text,
 * columns, object types, ordering, parameters, search type), its progress (Status, result count,
 * creation and completion dates, any exception) and its results set. The constructor reads the
 * caller's identity from a live session: a login ticket, user, domain, repository name and locale.
 * A working session is attached later with setSession and given back with releaseSession. Apart
 * from releaseSession, each method only reads or replaces one field.
 */
package com.emc.d2.api.queries;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfResultsSet;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.queries.ID2Collection;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.preferences.DqlOrder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D2AsyncResult {

    public static final String TAG = "D2AsyncResult";
    public static final String STATUS = "status";
    public static final String CREATION_DATE = "creation_date";
    public static final String RESULT_COUNT = "result_count";
    public static final String COMPLETE_DATE = "complete_date";

    private String m_id;
    private String m_name;
    private Date m_creationDate;
    private Date m_completeDate;
    private Status m_currentStatus;
    private int m_resultCount;
    /**
     * Stored as the modifiable subtype; setResultsSet casts whatever results set it is given to
     * this type.
     */
    private IDfModifiableResultsSet m_resultsSet;
    private String m_dql;

    private List<String> m_colNames;
    private List m_objectTypes;
    private DqlOrder m_dqlOrder;
    private Map<String, List<String>> m_customDqls;

    private Map m_types;
    private ID2Collection m_d2Collection;
    private Map m_queryParameters;

    /**
     * The only identity field that is not final, so clearTicket can null it after construction;
     * getTicket then returns null while user, domain, repository and locale keep their values.
     */
    private String m_ticket;
    private final String m_userName;
    private final String m_domain;
    private final String m_docbase;
    private final String m_locale;

    /**
     * Null from construction until setSession attaches a session and its manager; releaseSession
     * sets both back to null.
     */
    private IDfSession m_session;
    private IDfSessionManager m_sessionManager;
    private Exception m_exception;
    private String m_searchType;

    public D2AsyncResult(String id, String name, IDfSession session, List colnames, List objectTypes, DqlOrder dqlOrder,
            String dql, Map queryParameters, String searchType)
            throws DfException {

        m_id = id;
        m_name = name;
        // Set to the time the object is built; setCreationDate can overwrite it.
        m_creationDate = new Date();
        // Requests a global, multi-use login ticket for the session's own user, with the largest
        // int as its timeout argument; if this or any later session call throws DfException, no
        // object is built.
        m_ticket = session.getLoginTicketEx(null, "global", Integer.MAX_VALUE, false, null);
        m_userName = session.getLoginInfo().getUser();
        m_domain = session.getLoginInfo().getDomain();
        // Kept as the Locale's string form, for example en_US, rather than as a Locale object.
        m_locale = DfSessionUtil.getLocale(session).toString();
        m_docbase = session.getDocbaseName();
        m_colNames = colnames;
        m_objectTypes = objectTypes;
        m_dqlOrder = dqlOrder;
        m_dql = dql;
        m_queryParameters = queryParameters;
        m_searchType = searchType;

        // Every new result starts at STATUS_INIT with a count of zero; the completion date,
        // results set, exception, custom DQLs and collection stay null until their setters are
        // called.
        m_currentStatus = Status.STATUS_INIT;
        m_resultCount = 0;

        // Starts as an empty map, so getTypes returns a non-null map unless setTypes is given
        // null.
        m_types = new HashMap<String, String>();

        // The constructor's session is not kept; only the identity read from it is stored, and a
        // session to run on must be attached through setSession.
        m_session = null;
        m_sessionManager = null;
    }

    public String getId() {

        return m_id;
    }

    public void setId(String id) {

        this.m_id = id;
    }

    public int getResultCount() {

        return m_resultCount;
    }

    public void setResultCount(int resultCount) {

        this.m_resultCount = resultCount;
    }

    public Map<String, List<String>> getCustomDqls() {

        return m_customDqls;
    }

    public void setCustomDqls(Map<String, List<String>> customDqls) {

        this.m_customDqls = customDqls;
    }

    public Map getTypes() {

        return m_types;
    }

    public void setTypes(Map types) {

        this.m_types = types;
    }

    public Status getCurrentStatus() {

        return m_currentStatus;
    }

    public void setCurrentStatus(Status currentStatus) {

        this.m_currentStatus = currentStatus;
    }

    public String getTicket() {

        return m_ticket;
    }

    public void clearTicket() {

        this.m_ticket = null;
    }

    public String getDocbase() {

        return m_docbase;
    }

    public String getLocale() {

        return m_locale;
    }

    public String getUserName() {

        return m_userName;
    }

    public String getDomain() {

        return m_domain;
    }

    public Date getCreationDate() {

        return m_creationDate;
    }

    public void setCreationDate(Date creationDate) {

        this.m_creationDate = creationDate;
    }

    public Date getCompleteDate() {

        return m_completeDate;
    }

    public void setCompleteDate(Date completeDate) {

        this.m_completeDate = completeDate;
    }

    public String getName() {

        return m_name;
    }

    public void setName(String name) {

        this.m_name = name;
    }

    public IDfSession getSession() {

        return m_session;
    }

    public IDfSessionManager getSessionManager() {

        return m_sessionManager;
    }

    /**
     * Session and manager are stored together so releaseSession can hand the session back to this
     * manager; nothing checks that they belong together.
     */
    public void setSession(IDfSession session, IDfSessionManager sessionManager) {

        this.m_session = session;
        this.m_sessionManager = sessionManager;
    }

    public void releaseSession() {

        // Releases only when there is a manager that still holds an identity for this repository
        // and a connected session; otherwise the release call is skipped.
        if ((m_sessionManager != null) && (m_sessionManager.hasIdentity(m_docbase)) && (m_session != null) && m_session.isConnected())
            m_sessionManager.release(m_session);
        // Cleared in every case, so a second call finds both null and does nothing, and getSession
        // returns null afterwards.
        m_sessionManager = null;
        m_session = null;
    }

    public Exception getException() {

        return m_exception;
    }

    public void setException(Exception exception) {

        m_exception = exception;
    }

    public String getDql() {

        return m_dql;
    }

    public void setDql(String dql) {

        m_dql = dql;
    }

    public List<String> getColNames() {

        return m_colNames;
    }

    public void setColnames(List<String> colnames) {

        m_colNames = colnames;
    }

    public List getObjectTypes() {

        return m_objectTypes;
    }

    public void setObjectType(List objectTypes) {

        m_objectTypes = objectTypes;
    }

    public DqlOrder getDqlOrder() {

        return m_dqlOrder;
    }

    public void setDqlOrder(DqlOrder dqlOrder) {

        m_dqlOrder = dqlOrder;
    }

    public ID2Collection getD2Collection() {

        return m_d2Collection;
    }

    public void setD2Collection(ID2Collection d2Collection) {

        m_d2Collection = d2Collection;
    }

    public IDfModifiableResultsSet getResultsSet() {

        return m_resultsSet;
    }

    public void setResultsSet(IDfResultsSet resultsSet) {

        // The argument must implement IDfModifiableResultsSet; any other IDfResultsSet makes the
        // cast throw ClassCastException, while null is stored as null.
        m_resultsSet = (IDfModifiableResultsSet) resultsSet;
    }

    public Map getQueryParameters() {
        return m_queryParameters;
    }

    public void setQueryParameters(Map queryParameters) {
        m_queryParameters = queryParameters;
    }

    public String getSearchType() {
        return m_searchType;
    }

    public void setSearchType(String m_searchType) {
        this.m_searchType = m_searchType;
    }
}
