/*
 * Keeps a distribution tracker as a repository sysobject whose XML content lists recipients, tied
 * by dm_relation rows to one distributed document (D2_DIST_TRACKER_DOCUMENT) and to each recipient
 * user or group (D2_DIST_TRACKER_USER). Static finders locate a tracker from the document's
 * chronicle id and a config name, filtered on the document relation's description, which holds a
 * tracker status. The XML is cached in m_xmlContent, loaded lazily through the XML cache, edited
 * by setXmlRecipients and initRecipientsRelation, and written back as content by save, which then
 * drops the cache. Per-recipient progress is kept in each user relation's description, while
 * lockForUpdate and unLockFromUpdate switch only the tracker's own status.
 */
package com.emc.d2.api.distributions;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.config.modules.distribution.D2DistributionConfig;
import com.emc.d2.api.config.modules.distribution.ID2DistributionConfig;
import com.emc.d2.api.workflows.D2cWorkflowTracker;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.slf4j.Logger;

/**
 * D2cDistributionTracker maintains distribution tracker object
 */
public final class D2cDistributionTracker extends DfSysObject implements ID2cDistributionTracker
{
    /** LOG */
    private static final Logger LOG = C6Logger.getAPILogger(D2cWorkflowTracker.class.getName());
    /** Cached XML content of the tracker */
    private XmlNode m_xmlContent;

    /**
     * Creates new object
     *
     * @param session
     *            session
     * @param objectName
     *            objectName
     * @param sysObject
     *            sysObject
     * @return ID2cDistributionTracker
     * @throws DfException
     */
    public static ID2cDistributionTracker newObject(IDfSession session, String objectName,
            IDfSysObject sysObject) throws DfException
    {
        ID2cDistributionTracker tracker;
        // The new object is cast to the tracker interface, so the session must map the
        // d2c_distribution_tracker type to this class.
        tracker = (ID2cDistributionTracker) session
                .newObject("d2c_distribution_tracker");

        tracker.setObjectName(objectName);
        // A new object has no content, so this builds the empty distribution/recipients skeleton
        // in the cache; save later writes it out as the tracker's content.
        tracker.initXmlContent();
        tracker.grant("dm_world", IDfACL.DF_PERMIT_WRITE, null);

        // Files the tracker under the resources folder of the session's current user.
        DfObjectUtil.linkToResourcesFolder(tracker, session.getUser(null).getUserName(), false);

        // The document is linked by chronicle id with child label "all", which getDocument
        // resolves to the CURRENT version until fixDocumentVersion pins a label. The description
        // "10" matches the status set just below, and it is what getObject and
        // getObjectInPreparation filter on.
        tracker.addChildRelative("D2_DIST_TRACKER_DOCUMENT",
                sysObject.getChronicleId(), "all", false,
                "10");
        // Initialize in preparation status
        tracker.setStatus("10");
        // Goes through this class's save, so the XML skeleton is written as content before the
        // object is persisted.
        tracker.save();

        return tracker;
    }

    /**
     * Get tracker instance form distributed document , for specific config
     *
     * @param sysObject
     *            sysObject
     * @param configName
     *            configName
     * @return ID2cDistributionTracker
     * @throws DfException
     */
    public static ID2cDistributionTracker getObject(IDfSysObject sysObject, String configName)
            throws DfException
    {
        ID2cDistributionTracker tracker;
        // Matches a document relation whose description is "10" or "11", so it finds the tracker
        // in either state that getObjectInPreparation and getObjectInProgress look for separately.
        // The config name is quote-escaped before it goes into the qualification.
        // getObjectByQualification yields a single object, so if several trackers match, only one
        // is returned, and null comes back when none match.
        tracker = (ID2cDistributionTracker) sysObject.getSession().getObjectByQualification(
                new StringBuilder().append("d2c_distribution_tracker")
                        .append(" where config_name='").append(StringUtil.escapeQuote(configName)).append("'")
                        .append(" and r_object_id in(select parent_id from ")
                        .append("dm_relation where relation_name='")
                        .append("D2_DIST_TRACKER_DOCUMENT")
                        .append("' and child_id='").append(sysObject.getChronicleId())
                        .append("' and description in ('")
                        .append("10")
                        .append("','")
                        .append("11")
                        .append("'))").toString());
        return tracker;
    }

    /**
     * Get tracker instance form distributed document , for specific config An tracker status is
     * “in preparation”
     *
     * @param sysObject
     *            sysObject
     * @param configName
     *            configName
     * @return ID2cDistributionTracker
     * @throws DfException
     */
    public static ID2cDistributionTracker getObjectInPreparation(IDfSysObject sysObject,
            String configName) throws DfException
    {
        ID2cDistributionTracker tracker;
        // Same query as getObject, narrowed to a document relation description of "10" only.
        tracker = (ID2cDistributionTracker) sysObject.getSession().getObjectByQualification(
                new StringBuilder().append("d2c_distribution_tracker")
                        .append(" where config_name='").append(StringUtil.escapeQuote(configName)).append("'")
                        .append(" and r_object_id in(select parent_id from ")
                        .append("dm_relation where relation_name='")
                        .append("D2_DIST_TRACKER_DOCUMENT")
                        .append("' and child_id='").append(sysObject.getChronicleId())
                        .append("' and description in ('")
                        .append("10").append("'))")
                        .toString());
        return tracker;
    }

    /**
     * Get tracker instance form distributed document <br>
     * An tracker status is “in progress”
     *
     * @param sysObject
     *            sysObject
     * @param configName
     *            configName
     * @return ID2cDistributionTracker
     * @throws DfException
     */
    public static ID2cDistributionTracker getObjectInProgress(IDfSysObject sysObject,
            String configName) throws DfException
    {
        ID2cDistributionTracker tracker;
        // Also requires the relation's child_label to equal the document's first version label. A
        // relation still labelled "all" does not match, so this only finds trackers pinned by
        // fixDocumentVersion; for example, a document whose label 0 is "1.2" needs child_label
        // '1.2'.
        tracker = (ID2cDistributionTracker) sysObject.getSession().getObjectByQualification(
                new StringBuilder().append("d2c_distribution_tracker")
                        .append(" where config_name='").append(StringUtil.escapeQuote(configName)).append("'")
                        .append(" and r_object_id in(select parent_id from ")
                        .append("dm_relation where relation_name='")
                        .append("D2_DIST_TRACKER_DOCUMENT")
                        .append("' and child_id='").append(sysObject.getChronicleId())
                        .append("' and child_label='").append(sysObject.getVersionLabel(0))
                        .append("' and description in ('")
                        .append("11").append("'))")
                        .toString());
        return tracker;
    }

    /**
     * Initialize xmlContent
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public void initXmlContent() throws DfException
    {
        // Loads only when nothing is cached. Stored content is read through getXmlContent; an
        // object without content gets a fresh <distribution><recipients/></distribution> tree.
        if (m_xmlContent == null)
        {
            if (this.getContentSize() > 0)
            {
                getXmlContent();
            }
            else
            {
                m_xmlContent = new XmlNodeImpl("distribution");
                m_xmlContent.appendXmlNode(new XmlNodeImpl("recipients"));
            }
        }
    }

    /* The fetch needs to reset m_xmlContent to null */
    @Override
    public boolean fetch(String objectId) throws DfException
    {
        // Drops the cached XML so content belonging to the previously fetched state is never
        // reused for the newly fetched object.
        m_xmlContent = null;
        return super.fetch(objectId);
    }

    /**
     * Init Recipients Xml For the Tracker
     *
     * @throws DfException
     *             DfException
     */
    public void initXmlRecipients() throws DfException
    {
        // Uses the same lazy initialization as initXmlContent: it keeps any cached tree, reads
        // stored content, or builds the empty skeleton.
        if (m_xmlContent == null)
        {
            if (this.getContentSize() > 0)
            {
                getXmlContent();
            }
            else
            {
                m_xmlContent = new XmlNodeImpl("distribution");
                m_xmlContent.appendXmlNode(new XmlNodeImpl("recipients"));
            }
        }
    }

    /**
     * get the xml of a tracker
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public XmlNode getXmlContent() throws DfException
    {
        // This returns null when the cache yields no document. An error is logged and rethrown.
        if (m_xmlContent == null)
        {
            try
            {
                // The document comes from the D2 cache manager's XML cache, keyed by this object;
                // the cache is kept only when a document is returned.
                XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache()
                        .getXmlDocument(this);
                if (xmlDocument != null)
                {
                    m_xmlContent = xmlDocument.getRootXmlNode();
                }
            }
            catch (Exception e)
            {
                LOG.error("{}", e);
                // DfExceptions pass through unchanged, and any other exception is wrapped with its
                // cause, so callers only ever handle DfException.
                if (e instanceof DfException)
                {
                    throw (DfException) e;
                }
                DfException dfException = new DfException(e.getMessage());
                dfException.initCause(e);
                throw dfException;
            }
        }
        return m_xmlContent;
    }

    /**
     * Set Recipients xml
     *
     * @param lRecipients
     *            List<String>
     * @throws DfException
     *             DfException
     */
    @Override
    public void setXmlRecipients(List lRecipients) throws DfException
    {
        if (m_xmlContent == null)
            getXmlContent();
        // A tree without a recipients node gets one appended, so the reconciliation below always
        // has a parent node to work on.
        XmlNode xmlRecipients = m_xmlContent.getFirstXmlNode("recipients");
        if (xmlRecipients == null)
        {
            xmlRecipients = new XmlNodeImpl("recipients");
            m_xmlContent.appendXmlNode(xmlRecipients);
        }

        // Reconciles only when both the XML and the new list are non-empty; an empty list leaves
        // existing nodes in place. The caller's list is mutated. Example: with nodes alice(user)
        // and bob(user) and the list [bob, carol], alice's relation is deleted and her node
        // marked, bob is kept and removed from the list, and carol is appended below.
        if (xmlRecipients.getChildNodeCount() != 0 && lRecipients.size() != 0)
        {
            for (int i = 0; i < xmlRecipients.getChildNodeCount(); i++)
            {
                XmlNode nodeRecipient = xmlRecipients.getChildNode(i);

                String userName = nodeRecipient.getAttribute("name").toString();
                // A node without a type was never resolved by initRecipientsRelation, so it is
                // marked for removal. If its name is still in the list, it is re-added below as a
                // fresh node.
                if (!nodeRecipient.hasAttribute("type"))
                {
                    nodeRecipient.setAttribute("delete", "true");
                }
                else if (lRecipients.contains(userName) && nodeRecipient.hasAttribute("type")
                        && !nodeRecipient.getAttribute("type").equals("userfromgroup"))
                {
                    // Recipient will stay, so remove it from the list of recipients to add

                    lRecipients.remove(userName);
                }
                else if (!nodeRecipient.getAttribute("type").equals(
                        "userfromgroup"))
                {
                    // deleting recipient relation !
                    deleteRecipientRelation(nodeRecipient);
                }
            }
        }
        // removing marked nodes
        while (xmlRecipients.getFirstXmlNodeByAttribute("delete", "true") != null)
        {
            XmlNode deletedNode = xmlRecipients.getFirstXmlNodeByAttribute("delete", "true");
            xmlRecipients.removeXmlNode(deletedNode);
        }
        // Adding Recipient if not found
        for (int i = 0; i < lRecipients.size(); i++)
        {
            String recipient = (String) lRecipients.get(i);
            XmlNode xmlRecipient = xmlRecipients.getFirstXmlNodeByAttribute("name", recipient);
            if (xmlRecipient == null)
            {
                xmlRecipient = xmlRecipients.appendChildNode("recipient");
                xmlRecipient.setAttribute("name", recipient);
            }
        }
    }

    /**
     * Return List of recipients as defined in tracker xml. Recipients coming from a group and
     * recipients that do not exist are not pulled to the list
     *
     * @return List<String>
     * @throws DfException
     *             DfException
     */

    @Override
    public List<String> getRecipientsList() throws DfException
    {
        List<String> result = new ArrayList<String>();
        if (m_xmlContent == null)
            getXmlContent();
        XmlNode xmlRecipients = m_xmlContent.getFirstXmlNode("recipients");
        if (xmlRecipients != null)
        {
            for (int i = 0; i < xmlRecipients.getChildNodeCount(); i++)
            {
                XmlNode nodeRecipient = xmlRecipients.getChildNode(i);
                String userName = nodeRecipient.getAttribute("name").toString();

                // Keeps only nodes typed "user" or "group". Untyped, NotExist and group-member
                // nodes are excluded, so a group appears by its name and not by its members, and
                // the order follows the XML.
                if (nodeRecipient.hasAttribute("type")
                        && !nodeRecipient.getAttribute("type").toString()
                                .equals("userfromgroup")
                        && !nodeRecipient.getAttribute("type").toString().equals("NotExist"))

                    result.add(userName);
            }
        }

        return result;
    }

    /**
     * Return List of recipients not distributed yet
     *
     * @return List<String>
     * @throws DfException
     *             DfException
     */
    @Override
    public List<String> getNewRecipientsList() throws DfException
    {
        List<String> result = new ArrayList<String>();
        StringBuffer dql = new StringBuffer(128);
        // Joins the user relations to dm_user and excludes descriptions 1, 2 and 3, so a relation
        // created with "0" is returned. Only relations whose child is a dm_user object can match.
        // This set of descriptions is exactly the one getAllConfigNameForUser includes.
        dql.append("select user_name from dm_user u,dm_relation r where relation_name ='");
        dql.append("D2_DIST_TRACKER_USER");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("' and r.description not in ('");
        dql.append("2");
        dql.append("','");
        dql.append("1");
        dql.append("','");
        dql.append("3");
        dql.append("') and r.child_id=u.r_object_id");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                String userName = col.getString("user_name");
                result.add(userName);
            }
        }
        finally
        {
            // The collection is closed even when the query or iteration throws.
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }

    /**
     * Get relation of a user
     *
     * @param recipientNode
     *            recipientNode
     * @return IDfRelation
     * @throws DfException
     *             DfException
     */
    public IDfRelation getRecipientRelation(XmlNode recipientNode) throws DfException
    {
        IDfSession session = getSession();
        String sUserId = null;
        // A stored relationId is tried first. If fetching it fails, the attribute is removed from
        // the node and the method recurses, which now falls back to userId or a lookup by name.
        // The recursion stops because the attribute is gone, and the removal persists at the next
        // XML save.
        if (recipientNode.hasAttribute("relationId"))
        {
            IDfRelation relation = null;
            try
            {
                relation = (IDfRelation) session
                        .getObject(new DfId(recipientNode.getAttribute("relationId").toString()));
            }
            catch (Exception e)
            {
                recipientNode.removeAttribute("relationId");
                return getRecipientRelation(recipientNode);
            }
            return relation;
        }
        else if (recipientNode.hasAttribute("userId"))
            sUserId = recipientNode.getAttribute("userId").toString();
        else
        {
            recipientNode.getAttribute("name").toString();
            // Without a userId, the user's id is resolved from the node's name using a
            // quote-escaped qualification.
            IDfId userId = session.getIdByQualification(
                    "dm_user where user_name='"
                            + StringUtil.escapeQuote(recipientNode.getAttribute("name").toString())
                            + "'");
            sUserId = userId.toString();
        }
        // The fallback matches on parent and child only, returning the single relation found
        // between this tracker and that user or group.
        StringBuffer qualification = new StringBuffer(128);
        qualification.append("dm_relation");
        qualification.append(" where parent_id='");
        qualification.append(this.getObjectId());
        qualification.append("' and child_id='");
        qualification.append(sUserId);
        qualification.append("'");
        return (IDfRelation) session.getObjectByQualification(qualification.toString());
    }

    /**
     * get relation associated to the recipient
     *
     *
     * @return IDfRelation
     * @throws DfException
     *             DfException
     */
    @Override
    public IDfRelation getRecipientRelation() throws DfException
    {
        IDfSession session = getSession();
        IDfUser connectedUser = session.getUser(null);
        if (m_xmlContent == null)
            getXmlContent();
        XmlNode xmlRecipients = m_xmlContent.getFirstXmlNode("recipients");
        // Finds the first recipient node named after the session's user; null is returned when
        // that user is not listed by name.
        XmlNode recipientNode = xmlRecipients.getFirstXmlNodeByAttribute("name",
                connectedUser.getUserName());
        if (recipientNode == null)
        {
            return null;
        }
        return getRecipientRelation(recipientNode);
    }

    /**
     * Deleting relation of the tracker
     *
     * @param recipientNode
     *            XmlNode
     * @throws DfException
     *             DfException
     */
    public void deleteRecipientRelation(XmlNode recipientNode) throws DfException
    {
        String recipientType = recipientNode.getAttribute("type").toString();
        // For direct users and group members, the relation is destroyed and the node marked only
        // when its description is "1", "0" or "4". With any other description, the relation and
        // the node stay, so setXmlRecipients keeps them. A node of any other type, such as
        // NotExist, reaches neither branch.
        if (recipientType.equals("user")
                || recipientType.equals("userfromgroup"))
        {
            IDfRelation relation = getRecipientRelation(recipientNode);

            if ((relation != null)
                    && (relation.getDescription().equals("1")
                            || relation.getDescription().equals("0") || relation.getDescription()
                            .equals("4")))
            {
                relation.destroy();
                recipientNode.setAttribute("delete", "true");
            }
        }
        else if (recipientType.equals("group"))
        {
            // For a group, the group relation is looked up first. Then every descendant node whose
            // group attribute equals this group's name, meaning the member nodes added by
            // initRecipientsRelation, is deleted recursively before the group relation itself is
            // destroyed.
            IDfRelation relationgroup = getRecipientRelation(recipientNode);
            if (m_xmlContent == null)
                getXmlContent();

            XmlNode xmlRecipients = m_xmlContent.getFirstXmlNode("recipients");
            List childNodes = xmlRecipients.getAllXmlNodesByAttributeDescent("group", recipientNode
                    .getAttribute("name").toString());
            for (int i = 0; i < childNodes.size(); i++)
            {
                XmlNode childNode = (XmlNode) childNodes.get(i);
                deleteRecipientRelation(childNode);
            }

            if (relationgroup != null)
            {
                relationgroup.destroy();
                recipientNode.setAttribute("delete", "true");
            }
        }

        // super.save persists the object without writing or clearing the cached XML, so the delete
        // marks stay in memory for setXmlRecipients to remove. Recursive calls save once each.
        super.save();

    }

    /**
     * Init distribution tracker recipients relation Create relation for each elements in xml that
     * does not have relation linked
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public void initRecipientsRelation() throws DfException
    {
        if (m_xmlContent == null)
        {
            getXmlContent();
        }
        XmlNode xmlRecipients = m_xmlContent.getFirstXmlNode("recipients");
        // The count is taken before the loop, so member nodes appended for a group are not visited
        // again in this pass.
        int size = xmlRecipients.getChildNodeCount();

        IDfSession session = getSession();
        for (int i = 0; i < size; i++)
        {
            XmlNode xmlRecipient = xmlRecipients.getChildNode(i);

            // Only recipients missing a relation or a type, or not existing yet, are processed
            if (!xmlRecipient.hasAttribute("relationId") || !xmlRecipient.hasAttribute("type")
                    || (xmlRecipient.hasAttribute("type")
                            && xmlRecipient.getAttribute("type").toString().equals("NotExist")))
            {
                String userName = xmlRecipient.getAttribute("name").toString();
                // The name is looked up as a dm_user; a group also answers this lookup and is told
                // apart by isGroup.
                IDfUser dfUser = (IDfUser) session.getObjectByQualification(
                        "dm_user" + " where user_name='"
                                + StringUtil.escapeQuote(userName) + "'");
                if (dfUser == null)
                {
                    // An unknown name is marked NotExist, and because the condition above includes
                    // NotExist, it is retried on every later call.
                    xmlRecipient.setAttribute("type", "NotExist");
                }
                else
                {
                    if (dfUser.isGroup())
                    {
                        IDfGroup group = (IDfGroup) session.getObjectByQualification(
                                "dm_group" + " where group_name='"
                                        + StringUtil.escapeQuote(userName) + "'");
                        // The group relation gets an empty description, while user relations start
                        // at "0".
                        IDfRelation relation = addChildRelative(
                                "D2_DIST_TRACKER_USER",
                                group.getObjectId(), null, false, "");
                        xmlRecipient.setAttribute("userId", group.getObjectId());
                        xmlRecipient.setAttribute("type", "group");
                        xmlRecipient.setAttribute("relationId", relation.getObjectId());
                        // setting Users from Group as a
                        // recipients
                        for (int k = 0; k < group.getAllUsersNamesCount(); k++)
                        {
                            String usergroupName = group.getAllUsersNames(k);

                            // A member already listed by name keeps its existing node, so a user
                            // named directly is not also added as a group member.
                            if (xmlRecipients.getFirstXmlNodeByAttribute("name", usergroupName) == null)
                            {
                                IDfId userId = session.getIdByQualification("dm_user where user_name='"
                                        + StringUtil.escapeQuote(usergroupName) + "'");
                                // For creating relation
                                if ((userId != null) && !userId.isNull())
                                {
                                    XmlNode xmlUserfromgroup = new XmlNodeImpl("recipient");
                                    xmlUserfromgroup.setAttribute("name", usergroupName);
                                    xmlUserfromgroup.setAttribute("userId", userId);
                                    xmlUserfromgroup.setAttribute("type",
                                            "userfromgroup");
                                    xmlUserfromgroup.setAttribute("group", group.getGroupName());
                                    // Create relation between
                                    // tracker
                                    // and user for status
                                    // management
                                    relation = addChildRelative(
                                            "D2_DIST_TRACKER_USER", userId,
                                            null, false,
                                            "0");
                                    xmlUserfromgroup.setAttribute("relationId",
                                            relation.getObjectId());
                                    xmlRecipients.appendXmlNode(xmlUserfromgroup);

                                }
                            }
                        }
                        // end of setting Users from Group as
                        // a recipients
                    }
                    else
                    {
                        // create a relation
                        IDfRelation relation = addChildRelative(
                                "D2_DIST_TRACKER_USER",
                                dfUser.getObjectId(), null, false, "0");
                        xmlRecipient.setAttribute("relationId", relation.getObjectId());
                        xmlRecipient.setAttribute("userId", dfUser.getObjectId());
                        xmlRecipient.setAttribute("type", "user");
                    }
                }
            }
        }
        // Goes through this class's save, which writes the updated XML as content and then clears
        // the cache.
        save();
    }

    /**
     * Set the Xml root node to the tracker in DB and in content
     *
     * @param xmlRoot
     *            XmlNode
     * @throws DfException
     *             DfException
     */
    public void setXmlContent(XmlNode xmlRoot) throws DfException
    {
        // Serializes the tree as content of type "xml". The content is set on the object here, but
        // it is only persisted when the object is saved.
        m_xmlContent = xmlRoot;
        XmlDocument xmlDocument = new XmlDocumentImpl();
        xmlDocument.setRootXmlNode(xmlRoot);

        super.setContentType("xml");
        this.setContent(xmlDocument.getOutputStream(true));
    }

    /**
     * Saving distribution tracker, writing the cached XML content first
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public void save() throws DfException
    {
        // The cached tree is written to content before persisting and dropped afterwards, so the
        // next read goes through getXmlContent again.
        if (m_xmlContent != null)
            setXmlContent(m_xmlContent);

        boolean isTransaction = false;
        super.save();
        m_xmlContent = null;
    }

    /**
     * user state management
     *
     * @param status
     *            status
     * @throws DfException
     *             DfException
     */
    @Override
    public void changeUserRelationState(String status) throws DfException
    {
        // Updates the relation between this tracker and the session's user. If no such relation
        // exists, nothing changes.
        IDfSession session = getSession();
        StringBuffer dql = new StringBuffer(128);
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_USER");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("' and child_id='");
        dql.append(session.getUser(null).getObjectId());
        dql.append("'");
        IDfPersistentObject persistentObject = session.getObjectByQualification(dql.toString());
        if (persistentObject != null)
        {
            IDfRelation relation = (IDfRelation) persistentObject;
            relation.setDescription(status);
            relation.save();
        }
    }

    /**
     * user state management
     *
     * @param status
     *            status
     * @throws DfException
     *             DfException
     */
    @Override
    public void changeUserRelationState(String status,String userName) throws DfException
    {
        IDfSession session = getSession();
        // The user name is resolved to an id, and an unknown name is ignored without error.
        IDfId userId = session.getIdByQualification("dm_user where user_name='"
                          + StringUtil.escapeQuote(userName) + "'");
        if ((userId != null) && !userId.isNull())
        {
            changeUserRelationState(status, userId);
        }
    }
    
    /**
     * user state management
     *
     * @param status
     *            status
     * @throws DfException
     *             DfException
     */
    @Override
    public void changeUserRelationState(String status, IDfId userId)
            throws DfException
    {
        IDfSession session = getSession();

        // Sets the description on the relation whose child is the given id. If no relation
        // matches, nothing is written.
        StringBuffer dql = new StringBuffer(128);
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_USER");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("' and child_id='");
        dql.append(userId);
        dql.append("'");

        IDfPersistentObject persistentObject = session.getObjectByQualification(dql.toString());
        if (persistentObject != null)
        {
            IDfRelation relation = (IDfRelation) persistentObject;
            relation.setDescription(status);
            relation.save();
        }
    }

    /**
     * Fix the tracker to working with a specific version
     *
     * @param documentId
     *            : documentId
     * @param sVersion
     *            : sVersion
     * @throws DfException
     *             DfException
     */
    @Override
    public void fixDocumentVersion(IDfId documentId, String sVersion) throws DfException
    {
        IDfSession session = getSession();
        StringBuffer dql = new StringBuffer(128);
        // The document relation was created with the chronicle id, so documentId must be a
        // chronicle id for this to match; the sysObject overload passes one.
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_DOCUMENT");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("' and child_id='");
        dql.append(documentId);
        dql.append("'");
        IDfPersistentObject persistentObject = session.getObjectByQualification(dql.toString());
        if (persistentObject != null)
        {
            IDfRelation relation = (IDfRelation) persistentObject;
            // Pinning a label, for example "1.0", makes getDocument return that version and lets
            // getObjectInProgress match it.
            relation.setChildLabel(sVersion);
            relation.save();
        }
    }

    /**
     * Fix the tracker to working with the version of the given document
     *
     * @param sysObject
     *            sysObject
     * @throws DfException
     *             DfException
     */
    @Override
    public void fixDocumentVersion(IDfSysObject sysObject) throws DfException
    {
        // Pins the tracker to the document's first version label.
        fixDocumentVersion(sysObject.getChronicleId(), sysObject.getVersionLabel(0));
    }

    /**
     * send email to the user given in argument of the method
     *
     * @param userName
     *            userName
     * @throws DfException
     *             DfException
     * @throws MessagingException
     *             MessagingException
     */
    @Override
    public void sendMail(String userName) throws DfException, MessagingException
    {
        // Sending is delegated to the distribution configuration named by this tracker's
        // config_name.
        ID2DistributionConfig distConfig = this.getDistributionConfig();
        distConfig.sendMail(this, userName);
    }

    /**
     * Retrieving configuration from config name
     *
     * @return ID2DistributionConfig
     * @throws DfException
     *             DfException
     */
    @Override
    public ID2DistributionConfig getDistributionConfig() throws DfException
    {
        IDfSession session = getSession();
        String sDistributionConfig = this.getString("config_name");
        // The configuration is resolved by name in the tracker's session.
        return D2DistributionConfig.getInstanceByName(session, sDistributionConfig);
    }

    /**
     * Retrieving document from tracker
     *
     * @return IDfSysObject
     * @throws DfException
     *             DfException
     */
    @Override
    public IDfSysObject getDocument() throws DfException
    {
        IDfSession session = getSession();
        StringBuffer dql = new StringBuffer(128);
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_DOCUMENT");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("'");

        // A document relation is expected to exist for every tracker, because getChildLabel is
        // called on the result without a null check.
        IDfRelation dmRelation = (IDfRelation) session.getObjectByQualification(dql.toString());
        String childLabel = dmRelation.getChildLabel();
        // "all" means the tracker follows the document, so the CURRENT label is used; any other
        // label is a version pinned by fixDocumentVersion.
        if (childLabel.equals("all"))
            childLabel = "CURRENT";

        StringBuffer dql2 = new StringBuffer(128);
        dql2.append("dm_sysobject");
        // The (all) clause searches every version of the chronicle, not just the current one, so a
        // document pinned at "1.0" is returned even after "1.1" exists.
        dql2.append(" (all) where i_chronicle_id ='");
        dql2.append(dmRelation.getChildId());
        dql2.append("' and  any r_version_label='");
        dql2.append(childLabel);
        dql2.append("'");

        IDfSysObject sysObject = (IDfSysObject) session.getObjectByQualification(
                dql2.toString());
        return sysObject;
    }

    /**
     * Change status Of the tracker
     *
     * @param status
     *            status
     * @throws DfException
     *             DfException
     */
    @Override
    public void changeTrackerStatus(String status) throws DfException
    {
        // Set Status on relation
        IDfSession session = getSession();
        // The status is written to the document relation first, because the static finders filter
        // on its description; the tracker's own status is set afterwards.
        StringBuffer dql = new StringBuffer(128);
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_DOCUMENT");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("'");

        IDfPersistentObject persistentObject = session.getObjectByQualification(dql.toString());

        if (persistentObject != null)
        {
            IDfRelation relation = (IDfRelation) persistentObject;
            relation.setDescription(status);
            relation.save();
        }

        // Set Status on tracker

        this.setStatus(status);
        // super.save does not write the cached XML, so unsaved recipient edits are not persisted
        // by a status change.
        super.save();

    }

    /**
     * get the config names of the distribution trackers the connected user is related to
     *
     * @param session
     *            session
     * @return List
     * @throws DfException
     *             DfException
     */
    public static List<String> getAllConfigNameForUser(IDfSession session) throws DfException
    {
        ArrayList<String> result = new ArrayList<String>();
        StringBuffer dql = new StringBuffer(128);
        dql.append("select distinct ");
        dql.append("config_name");
        dql.append(" from ");
        dql.append("d2c_distribution_tracker");
        // DQL's USER keyword stands for the session's user name, so only trackers where the
        // current user has a relation described as 1, 2 or 3 are counted.
        dql.append(" di, dm_user u, dm_relation r where di.r_object_id=r.parent_id and")
                .append(" r.relation_name='");
        dql.append("D2_DIST_TRACKER_USER");
        dql.append("' and u.r_object_id=r.child_id and u.user_name=USER")
                .append(" and r.description in ('");
        dql.append("3" + "','");
        dql.append("2" + "', '");
        dql.append("1" + "')");
        // distinct and order by 1 give each config name once, sorted.
        dql.append(" order by 1");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try
        {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                String sConfigName = col.getString("config_name");
                result.add(sConfigName);
            }
        }
        finally
        {
            if (col != null)
            {
                col.close();
            }
        }
        return result;
    }

    /**
     * Ask if the tracker status is in update
     *
     * @return boolean
     * @throws DfException
     *             DfException
     */
    @Override
    public boolean isInUpdate() throws DfException
    {
        // "13" is the status lockForUpdate sets.
        return this.getStatus().equals("13");
    }

    /**
     * Unlock an In_Update tracker. changing tracker status to the relation status.
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public void unLockFromUpdate() throws DfException
    {
        IDfSession session = this.getSession();
        StringBuffer dql = new StringBuffer(128);
        dql.append("dm_relation where relation_name ='");
        dql.append("D2_DIST_TRACKER_DOCUMENT");
        dql.append("' and parent_id='");
        dql.append(this.getObjectId());
        dql.append("'");
        IDfPersistentObject persistentObject = session.getObjectByQualification(dql.toString());
        // lockForUpdate does not touch the document relation, so its description still holds the
        // previous status and is copied back here. Without a document relation, the status becomes
        // an empty string.
        String status = "";
        if (persistentObject != null)
        {
            IDfRelation relation = (IDfRelation) persistentObject;
            // get relation status ...
            status = relation.getDescription();
        }

        this.setStatus(status);
        super.save();
    }

    /**
     * Lock a tracker for update
     *
     * @throws DfException
     *             DfException
     */
    @Override
    public void lockForUpdate() throws DfException
    {
        // lock the tracker
        this.setStatus("13");
        // Only the tracker's status changes; the relation description is left as it was, so the
        // static finders still find this tracker while it is locked.
        super.save();
    }
}
