/*
 * Runs a DQL query asynchronously through the repository search service and tracks its progress in
 * a shared D2AsyncResult, which is registered in a caller-supplied map under a generated id. The
 * full constructor builds that result from the query configuration and puts it in the map. execute
 * then starts a pass-through search whose processor reports to an inner listener. That listener
 * records counts and status as rows arrive and honours a stop status set on the shared result. On
 * completion it opens a session from the stored ticket, maps extra columns onto the rows, notifies
 * the user, then releases the session and clears the ticket; a caller listener, when given, gets
 * each event after the inner handling.
 */
package com.emc.d2.api.queries;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.search.IDfQueryDefinition;
import com.documentum.fc.client.search.IDfQueryEvent;
import com.documentum.fc.client.search.IDfQueryListener;
import com.documentum.fc.client.search.IDfQueryManager;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.IDfSearchService;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.D2Query;
import com.emc.common.dctm.queries.ID2Collection;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.config.search.ID2QueryConfig;
import com.emc.d2.api.config.search.ID2cQueryCommon;
import com.emc.d2.api.config.search.ID2cQueryDql;
import com.emc.d2.api.config.search.ID2cQueryForm;
import com.emc.d2.api.events.D2NotificationEvents;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is used to handle asynchronous queries, it will call callbacks, modify the given D2AsyncResult map with the currently executed queries
 */
public class D2AsyncQuery extends D2Query {

    /**
     * Shared by static code and by the anonymous listener, which logs through the outer class.
     */
    public static final Logger LOG = C6Logger.getAPILogger(D2AsyncQuery.class.getName());
    public static final String SESSION_LOCALE = "session_locale";
    public static final String ASYNC_QUERY_MAP = "asyncquerymap";
    /**
     * Key passed to D2NotificationEvents for both the localized label and the message of the
     * completion notification.
     */
    public static final String ASYNC_QUERY_EVENT_COMPLETE = "async_query_event_complete";
    /**
     * Written into the queue item's item_type so the notification can be recognised as an async
     * query result.
     */
    public static final String ASYNC_QUERY_EVENT = "async_query_event";
    /**
     * Null when built with the session-only constructor, so every forward to it is guarded by a
     * null check.
     */
    private final IDfQueryListener m_queryListener;
    /**
     * State read and written by both execute and the inner listener without null checks, so both
     * need the full constructor; with the session-only constructor it stays null.
     */
    private final D2AsyncResult m_asyncResult;

    /**
     * Sets only the parent's session and leaves the async state and caller listener null.
     */
    public D2AsyncQuery(IDfSession session) {
        super(session);
        m_queryListener = null;
        m_asyncResult = null;
    }

    /**
     * d2cQuery and asyncQueryResultMap must be non-null. A null or empty name becomes
     * "node_async_search" before the result is built.
     */
    public D2AsyncQuery(IDfSession session, IDfQueryListener queryListener, ID2cQueryCommon d2cQuery, String name, String dql, Map asyncQueryResultMap) throws DfException {
        super(session);
        LOG.debug("Instanciating D2AsyncQuery with session : {}", session);
        if (name == null || name.length() == 0) {
            name = "node_async_search";
        }
        // The result's query parameter map is taken from d2cQuery and extended in place below, so
        // it must be mutable.
        m_asyncResult = new D2AsyncResult(buildId(session), name, session, d2cQuery.getColNames(), d2cQuery.getSearchedTypes(), d2cQuery.getDqlOrder(), dql, d2cQuery.getQueryParameters(), d2cQuery.getTypeName());
        // Form configurations add their config name. DQL configurations add their type name plus
        // the mandatory, public and permit settings as boxed values. Any other kind adds nothing.
        if (d2cQuery instanceof ID2cQueryForm) {
            m_asyncResult.getQueryParameters().put("config_name", ((ID2cQueryForm) d2cQuery).getConfigName());
        } else if (d2cQuery instanceof ID2cQueryDql) {
            m_asyncResult.getQueryParameters().put("d2c_query_dql", ((ID2cQueryDql) d2cQuery).getTypeName());
            m_asyncResult.getQueryParameters().put("add_mandatory", Boolean.valueOf(((ID2cQueryDql) d2cQuery).hasMandatoryAttributes()));
            m_asyncResult.getQueryParameters().put("is_public", Boolean.valueOf(((ID2cQueryDql) d2cQuery).isPublic()));
            m_asyncResult.getQueryParameters().put("permit", Integer.valueOf(((ID2cQueryDql) d2cQuery).getPermit()));
        }
        // The result is visible to other readers of the map as soon as the constructor returns,
        // before execute has started any search.
        asyncQueryResultMap.put(m_asyncResult.getId(), m_asyncResult);
        m_queryListener = queryListener;
    }

    /**
     * Builds the listener attached to the query processor. Each callback catches Exception itself,
     * so failures are recorded on the shared result instead of reaching the processor.
     */
    private IDfQueryListener buildInnerQueryListener() {
        return new IDfQueryListener() {
            @Override
            public void onQueryCompleted(IDfQueryProcessor processor) {
                // Status moves FETCHED, then COMPUTE, then DONE on success. A DfException while
                // mapping records the error and falls back to FETCHED, leaving the raw rows
                // usable. A notification failure ends in ERROR.
                try {
                    D2AsyncQuery.this.getAsyncResult().setResultsSet(processor.getResults());
                    D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_FETCHED);
                    D2AsyncQuery.LOG.debug("completed for {} with {} lines", D2AsyncQuery.this.getAsyncResult().getId(), Integer.toString(D2AsyncQuery.this.getAsyncResult().getResultCount()));
                    try {
                        D2AsyncQuery.LOG.debug("Computing async search results");
                        // createSessionFromTicket declares Exception, so a non-DfException failure
                        // here skips the inner catch and lands in the outer one, ending in ERROR.
                        D2AsyncQuery.createSessionFromTicket(D2AsyncQuery.this.getAsyncResult());

                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_COMPUTE);

                        D2AsyncQuery.this.getResultFromDocbase(D2AsyncQuery.this.getAsyncResult(), D2AsyncQuery.this.getAsyncResult().getSession());

                        D2AsyncQuery.LOG.debug("Computing async search results -- done");
                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_DONE);
                    } catch (DfException e) {
                        D2AsyncQuery.LOG.warn("Error while computing results", e);
                        D2AsyncQuery.this.getAsyncResult().setException(e);
                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_FETCHED);
                    } finally {
                        // Runs after either outcome of the mapping step, so the completion date
                        // and the caller's onQueryCompleted are set even when mapping failed.
                        D2AsyncQuery.this.getAsyncResult().setCompleteDate(new Date());
                        if (D2AsyncQuery.this.getQueryListener() != null) {
                            D2AsyncQuery.this.getQueryListener().onQueryCompleted(processor);
                        }
                    }
                    try {
                        D2AsyncQuery.LOG.debug("sending notification");
                        // Notifies the user of the ticket-based session. The label and message use
                        // the result's locale, and the message takes the query name and the result
                        // count, e.g. name "Invoices" with 42 rows.
                        IDfId stampId = DfUserUtil.sendNotification(D2AsyncQuery.this.getAsyncResult().getSession(), null, D2AsyncQuery.this.getAsyncResult().getSession().getUser(null).getUserName(),
                                D2NotificationEvents.getNotificationLabel(D2AsyncQuery.ASYNC_QUERY_EVENT_COMPLETE, LocaleUtil.getLocale(D2AsyncQuery.this.getAsyncResult().getLocale()), null),
                                D2NotificationEvents.getNotificationMessage(D2AsyncQuery.ASYNC_QUERY_EVENT_COMPLETE, LocaleUtil.getLocale(D2AsyncQuery.this.getAsyncResult().getLocale()), new String[]{D2AsyncQuery.this.getAsyncResult().getName(), Integer.toString(D2AsyncQuery.this.getAsyncResult().getResultCount())}),
                                5, false);
                        // A returned queue item is tagged with the query name and event type, then
                        // saved through the same session.
                        if ((stampId != null) && (!stampId.isNull())) {
                            IDfQueueItem queueItem = (IDfQueueItem) D2AsyncQuery.this.getAsyncResult().getSession().getObject(stampId);
                            queueItem.setString("item_name", D2AsyncQuery.this.getAsyncResult().getName());
                            queueItem.setString("item_type", D2AsyncQuery.ASYNC_QUERY_EVENT);
                            queueItem.save();
                            D2AsyncQuery.LOG.debug("queueItem saved");
                        }
                        D2AsyncQuery.LOG.debug("notification sent");
                    } catch (DfException e) {
                        D2AsyncQuery.LOG.warn("Error while sending notification", e);
                        // Rethrown so the outer catch also marks the result as ERROR.
                        throw e;
                    }
                } catch (Exception e) {
                    D2AsyncQuery.this.getAsyncResult().setException(e);
                    D2AsyncQuery.LOG.warn("Error while sending notification", e);
                    D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_ERROR);
                } finally {
                    // Clearing the ticket sits in the inner finally, so the ticket is dropped even
                    // when releasing the session throws.
                    try {
                        D2AsyncQuery.this.getAsyncResult().releaseSession();
                    } catch (Exception e) {
                        D2AsyncQuery.LOG.warn("Error while closing session", e);
                    } finally {
                        D2AsyncQuery.this.getAsyncResult().clearTicket();
                        D2AsyncQuery.this.getAsyncResult().releaseSession();
                    }
                }
            }

            @Override
            public void onResultChange(IDfQueryProcessor processor, int from, int to) {
                try {
                    D2AsyncQuery.this.getAsyncResult().setResultCount(to);
                    if (Status.STATUS_STOP.equals(D2AsyncQuery.this.getAsyncResult().getCurrentStatus())) {
                        processor.stop();
                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_STOPPED);
                    } else {
                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_FETCH);
                        // The toString here is the anonymous listener's own, not the outer
                        // query's.
                        D2AsyncQuery.LOG.debug("{} - result change for {}. results from {} to {}", new Object[]{toString(), D2AsyncQuery.this.getAsyncResult().getId(), Integer.toString(from), Integer.toString(to)});
                    }
                    if (D2AsyncQuery.this.getQueryListener() != null) {
                        D2AsyncQuery.this.getQueryListener().onResultChange(processor, from, to);
                    }
                } catch (Exception e) {
                    // Any failure ends the query: ERROR status, completion date, session released
                    // and ticket cleared, with no forward to the caller listener.
                    D2AsyncQuery.LOG.error("{}", e);
                    D2AsyncQuery.this.getAsyncResult().setException(e);
                    D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_ERROR);
                    D2AsyncQuery.this.getAsyncResult().setCompleteDate(new Date());
                    D2AsyncQuery.this.getAsyncResult().releaseSession();
                    D2AsyncQuery.this.getAsyncResult().clearTicket();
                }
            }

            @Override
            public void onStatusChange(IDfQueryProcessor processor, IDfQueryEvent event) {
                try {
                    D2AsyncQuery.LOG.debug("status change for {}", D2AsyncQuery.this.getAsyncResult().getId());
                    if (Status.STATUS_STOP.equals(D2AsyncQuery.this.getAsyncResult().getCurrentStatus())) {
                        processor.stop();
                        D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_STOPPED);
                    }
                    if (D2AsyncQuery.this.getQueryListener() != null) {
                        D2AsyncQuery.this.getQueryListener().onStatusChange(processor, event);
                    }
                } catch (Exception e) {
                    D2AsyncQuery.LOG.error("{}", e);
                    D2AsyncQuery.this.getAsyncResult().setException(e);
                    D2AsyncQuery.this.getAsyncResult().setCurrentStatus(Status.STATUS_ERROR);
                    D2AsyncQuery.this.getAsyncResult().setCompleteDate(new Date());
                    D2AsyncQuery.this.getAsyncResult().releaseSession();
                    D2AsyncQuery.this.getAsyncResult().clearTicket();
                }
            }
        };
    }

    /**
     * The id joins a prefix, the login user name and the current milliseconds with ¬, e.g.
     * "D2AsyncResult¬jdoe¬1700000000000". Two results for one user in the same millisecond get the
     * same id, so the later map put replaces the earlier entry.
     */
    private String buildId(IDfSession session) throws DfException {
        return "D2AsyncResult" + "¬" + session.getLoginUserName() + "¬" + System.currentTimeMillis();
    }

    /**
     * Runs the DQL and columns stored on the async result by the full constructor.
     */
    public ID2Collection execute(boolean addRepeatingSort) throws DfException {
        return execute(this.m_asyncResult.getDql(), this.m_asyncResult.getColNames(), addRepeatingSort);
    }

    @Override
    public ID2Collection execute(String dql, List<String> colNames) throws DfException {
        return execute(dql, colNames, false);
    }

    @Override
    public ID2Collection execute(String dql, List<String> colNames, boolean addRepeatingSort) throws DfException {
        if (LOG.isDebugEnabled()) {
            C6Logger.formatDebug(LOG, this, "Launching async search with session :" + m_session);
        }
        StopWatch stopWatch = new StopWatch(true);

        ID2cPreferences preferences = D2cPreferences.getInstance(m_session);

        if (colNames == null) {
            colNames = new ArrayList<String>();
        }
        // With thumbnail format F and size S this yields "dm_document.mfile_url('F',0,'S') as
        // mfile_url2". It is added only so getCustomDqls sees it, then removed again.
        String thumbAttrName = "dm_document.mfile_url('" + preferences.getThumbnailsFormat() + "',0,'" + preferences.getThumbnailsSize() + "') as " + "mfile_url2";
        colNames.add(thumbAttrName);

        String tmpDql = dql;
        // The repeating sort changes only the DQL sent to the search, not the DQL stored on the
        // result.
        if (addRepeatingSort) {
            tmpDql = getDqlWithRepeatingSort(tmpDql);
        }

        getAsyncResult().setCustomDqls(getCustomDqls(colNames));
        colNames.remove(thumbAttrName);

        // An empty name is replaced with the unsorted DQL text passed in.
        if ((getAsyncResult().getName() == null) || (getAsyncResult().getName().length() == 0)) {
            getAsyncResult().setName("DQL : " + dql);
        }
        IDfSessionManager manager = m_session.getSessionManager();
        IDfSearchService searchService = m_session.getClient().newSearchService(manager, m_session.getDocbaseName());
        IDfQueryManager queryManager = searchService.newQueryMgr();

        IDfQueryDefinition queryDef = queryManager.newPassThroughQuery(tmpDql);
        ID2QueryConfig queryConfig = D2QueryConfig.getInstance(m_session);
        // The cap is applied only when positive; zero or a negative value leaves the processor's
        // own limit.
        if (queryConfig.getReturnTopMax() > 0) {
            queryDef.setMaxResultCount(queryConfig.getReturnTopMax());
        }
        // Restricts the search to the current session's repository.
        queryDef.addSelectedSource(m_session.getDocbaseName());
        if (queryDef != null) {
            // The listener is attached before search() is called, so it receives events from the
            // start of the search.
            IDfQueryProcessor queryProcessor = searchService.newQueryProcessor(queryDef, true);
            queryProcessor.addListener(buildInnerQueryListener());
            queryProcessor.search();
        }
        LOG.debug("{}", stopWatch);
        return null;
    }

    /**
     * Does nothing when there are no rows. Column names come from the attributes of the first row,
     * so every row is assumed to share that shape. Row mapping needs a non-null session and at
     * least one custom DQL entry.
     */
    public void getResultFromDocbase(D2AsyncResult asyncResult, IDfSession session) throws DfException {
        LOG.debug("launching collection build with session : {}", getAsyncResult().getSession());
        if (asyncResult.getResultsSet().size() > 0) // if there is results
        {
            List<String> dqlColNames = new ArrayList();
            for (int i = 0, attrCount = asyncResult.getResultsSet().getResultAt(0).getAttrCount(); i < attrCount; i++) {
                String colName = asyncResult.getResultsSet().getResultAt(0).getAttr(i).getName();
                dqlColNames.add(colName);
            }

            if (asyncResult.getColNames() != null) {
                // attrs is what ArrayUtil.removeAll leaves of the configured column names against
                // the names the query returned.
                List attrs = ArrayUtil.removeAll(asyncResult.getColNames(), dqlColNames);
                // Walks backwards so removing an index does not shift entries not yet visited; any
                // name containing a dot, such as x.y, is dropped.
                for (int i = attrs.size() - 1; i >= 0; i--) {
                    String attrName = (String) attrs.get(i);
                    if (attrName.indexOf('.') != -1) {
                        attrs.remove(i);
                    }
                }
                if (attrs.size() != 0) {
                    // Replaces any dm_sysobject entry that getCustomDqls had already stored.
                    asyncResult.getCustomDqls().put(DfDocbaseConstants.DM_SYSOBJECT, attrs);
                }
            }

            if (session != null) {
                if (LOG.isDebugEnabled()) {
                    C6Logger.formatDebug(LOG, this, "Mapping special columns. Session connected " + session.isConnected());
                }
                if (asyncResult.getCustomDqls().size() != 0) {
                    for (int i = 0; i < asyncResult.getResultsSet().size(); i++) {
                        IDfResultEntry entry = asyncResult.getResultsSet().getResultAt(i);
                        // Rows lacking either the object type or the object id are left out of the
                        // grouping. Ids are collected per type name, creating each list on first
                        // use.
                        if (entry.hasAttr(DfDocbaseConstants.R_OBJECT_TYPE) && entry.hasAttr(DfDocbaseConstants.R_OBJECT_ID)) {
                            ((Map<String, List<IDfId>>) asyncResult.getTypes()).computeIfAbsent(entry.getString(DfDocbaseConstants.R_OBJECT_TYPE), k -> new ArrayList<IDfId>()).add(entry.getId(DfDocbaseConstants.R_OBJECT_ID));
                        }
                    }
                    mapSpecialColumns(asyncResult.getResultsSet(), asyncResult.getCustomDqls(), asyncResult.getTypes());
                }
            }
        }
    }

    /**
     * The stored ticket is used as the password for the stored user and domain. The new session
     * and its manager are both kept on the result, which later releases them through
     * releaseSession. TBOs are initialised before the session is used.
     */
    public static void createSessionFromTicket(D2AsyncResult pAsyncResult) throws Exception {
        IDfClient client = DfClient.getLocalClient();
        IDfSessionManager sessionManager = client.newSessionManager();
        IDfLoginInfo loginInfo = new DfLoginInfo();

        loginInfo.setUser(pAsyncResult.getUserName());
        loginInfo.setPassword(pAsyncResult.getTicket());
        loginInfo.setDomain(pAsyncResult.getDomain());
        sessionManager.setIdentity(pAsyncResult.getDocbase(), loginInfo);

        pAsyncResult.setSession(sessionManager.getSession(pAsyncResult.getDocbase()), sessionManager);
        D2Session.initTBO(pAsyncResult.getSession());
        LOG.debug("created Session from ticket : {}", pAsyncResult.getSession());
    }

    /**
     * Double values are narrowed to Float, so they keep only float precision. A null date becomes
     * null. A string that parses as an object id becomes a DfId; any other value stays a String.
     */
    protected Object getTypedMonoValue(IDfValue dfValue) {
        Object result;
        switch (dfValue.getDataType()) {
            case IDfValue.DF_BOOLEAN:
                result = new Boolean(dfValue.asBoolean());
                break;
            case IDfValue.DF_INTEGER:
                result = new Integer(dfValue.asInteger());
                break;
            case IDfValue.DF_ID:
                result = dfValue.asId();
                break;
            case IDfValue.DF_TIME:
                IDfTime time = dfValue.asTime();
                if (time.isNullDate()) {
                    result = null;
                } else {
                    result = time.getDate();
                }
                break;
            case IDfValue.DF_DOUBLE: // float value
                result = new Float(dfValue.asDouble());
                break;
            default:
                String value = dfValue.asString();
                if (DfUtil.isObjectId(value)) {
                    result = new DfId(value);
                } else {
                    result = value;
                }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the attribute has no values. Each index is converted
     * the same way as a single value: doubles become Float, null dates become null entries, and
     * id-shaped strings become DfId.
     */
    protected List getTypedRepeatValue(IDfAttr dfAttr, IDfResultEntry resultEntry) {
        List result = null;
        int dataType = dfAttr.getDataType();
        int count = resultEntry.getValueCount(dfAttr.getName());
        if (count > 0) {
            result = new ArrayList();
            for (int i = 0; i < count; i++) {
                switch (dataType) {
                    case IDfAttr.DM_BOOLEAN:
                        result.add(new Boolean(resultEntry.getRepeatingBoolean(dfAttr.getName(), i)));
                        break;
                    case IDfAttr.DM_INTEGER:
                        result.add(new Integer(resultEntry.getRepeatingInt(dfAttr.getName(), i)));
                        break;
                    case IDfAttr.DM_ID:
                        result.add(resultEntry.getRepeatingId(dfAttr.getName(), i));
                        break;
                    case IDfAttr.DM_TIME:
                        IDfTime time = resultEntry.getRepeatingTime(dfAttr.getName(), i);
                        if (time.isNullDate()) {
                            result.add(null);
                        } else {
                            result.add(time.getDate());
                        }
                        break;
                    case IDfAttr.DM_DOUBLE: // float value
                        result.add(new Float(resultEntry.getRepeatingDouble(dfAttr.getName(), i)));
                        break;
                    default:
                        String value = resultEntry.getRepeatingString(dfAttr.getName(), i);
                        if (DfUtil.isObjectId(value)) {
                            result.add(new DfId(value));
                        } else {
                            result.add(value);
                        }
                }
            }
        }
        return result;
    }

    /**
     * Null when the session-only constructor was used.
     */
    public IDfQueryListener getQueryListener() {
        return m_queryListener;
    }

    /**
     * Null when the session-only constructor was used.
     */
    public D2AsyncResult getAsyncResult() {
        return m_asyncResult;
    }
}
