/*
 * Holds a snapshot of one repository's D2 options, copied from an ID2Options at construction so it
 * can be cached, and uses those values to serve callers. The attribute list display mode decides
 * how attribute and type names are turned into user-facing labels. The stored group names drive
 * membership checks and group lookups. The forbidden-copy list selects document sets that flag
 * objects which must not be copied. The static and instance ACL methods look up a named ACL and,
 * when it is missing or a rebuild is forced, create it through an admin session that is released
 * in a finally block.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.bundles.DfAttributeBundle;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.config.search.ID2QueryConfig;
import com.emc.d2.api.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public class D2OptionsHelper
{
    private static final Logger LOG = C6Logger.getAPILogger(D2OptionsHelper.class.getName());
    private IDfType m_type;
    private List<String> m_parentsConfig;
    private int m_attributeListDisplayMode;
    private String m_configSecurityGroupName;
    private String m_clientSecurityGroupName;
    private String m_nodeAdminSecurityGroupName;
    private String m_nodeUserSecurityGroupName;
    private String m_nodeGroupSecurityGroupName;
    private String m_groupUserParentNode;
    private boolean m_isDisplayingAllGroups;
    private List<String> m_forbiddenCopyList;
    private int m_forbiddenCopyCategoryCount;
    private List<String> m_clientURLS;
    private List<String> m_webServerURLS;
    private List<String> m_allowedActionsInURL;
    private boolean m_isCompareEnabled;
    private boolean m_isDfcValidator;
    private boolean m_isMoveAllVersions;
    private boolean m_isLocked;
    private String m_logoutRedirectURL;
    private boolean m_isAllowApplicationSelection;
    private int m_matrixEvaluationMode;
    private String m_defaultApplicationName;

    /**
     * Each value is read from source once, so later changes to source are not seen; the list
     * fields hold the references source returns, and no copies are made here.
     */
    public D2OptionsHelper(ID2Options source) throws DfException
    {
        m_type = source.getType();
        m_parentsConfig = source.getParentsConfig();
        m_attributeListDisplayMode = source.getAttributeListDisplayMode();
        m_configSecurityGroupName = source.getConfigSecurityGroupName();
        m_clientSecurityGroupName = source.getClientSecurityGroupName();
        m_nodeAdminSecurityGroupName = source.getNodeAdminSecurityGroupName();
        m_nodeUserSecurityGroupName = source.getNodeUserSecurityGroupName();
        m_nodeGroupSecurityGroupName = source.getNodeGroupSecurityGroupName();
        m_groupUserParentNode = source.getGroupUserParentNode();
        m_isDisplayingAllGroups = source.isDisplayingAllGroups();
        m_forbiddenCopyCategoryCount = source.getForbiddenCopyCategoryCount();
        m_forbiddenCopyList = source.getForbiddenCopyList();
        m_clientURLS = source.getClientURLS();
        m_webServerURLS = source.getWebServerURLS();
        m_allowedActionsInURL = source.getAllowedActionsInURL();
        m_isCompareEnabled = source.isCompareEnabled();
        m_isDfcValidator = source.isDfcValidator();
        m_isMoveAllVersions = source.isMoveAllVersions();
        m_isLocked = source.isLocked();
        m_logoutRedirectURL = source.getLogoutRedirectURL();
        m_isAllowApplicationSelection = source.isAllowApplicationSelection();
        m_matrixEvaluationMode = source.getMatrixEvaluationMode();
        m_defaultApplicationName = source.getDefaultApplicationName();
    }

    public IDfType getType()
    {
        return m_type;
    }

    public List<String> getParentsConfig()
    {
        return m_parentsConfig;
    }

    public int getAttributeListDisplayMode()
    {
        return m_attributeListDisplayMode;
    }

    public String getConfigSecurityGroupName()
    {
        return m_configSecurityGroupName;
    }

    public String getClientSecurityGroupName()
    {
        return m_clientSecurityGroupName;
    }

    public String getNodeAdminSecurityGroupName()
    {
        return m_nodeAdminSecurityGroupName;
    }

    public String getNodeUserSecurityGroupName()
    {
        return m_nodeUserSecurityGroupName;
    }

    public String getNodeGroupSecurityGroupName()
    {
        return m_nodeGroupSecurityGroupName;
    }

    public String getGroupUserParentNode()
    {
        return m_groupUserParentNode;
    }

    public boolean isDisplayingAllGroups()
    {
        return m_isDisplayingAllGroups;
    }

    public List<String> getForbiddenCopyList()
    {
        return m_forbiddenCopyList;
    }

    public int getForbiddenCopyCategoryCount()
    {
        return m_forbiddenCopyCategoryCount;
    }

    public List<String> getClientURLS()
    {
        return m_clientURLS;
    }

    public List<String> getWebServerURLS()
    {
        return m_webServerURLS;
    }

    public List<String> getAllowedActionsInURL()
    {
        return m_allowedActionsInURL;
    }

    public boolean isCompareEnabled()
    {
        return m_isCompareEnabled;
    }

    public boolean isDfcValidator()
    {
        return m_isDfcValidator;
    }

    public boolean isMoveAllVersions()
    {
        return m_isMoveAllVersions;
    }

    public boolean isLocked()
    {
        return m_isLocked;
    }

    public String getLogoutRedirectURL()
    {
        return m_logoutRedirectURL;
    }

    /**
     * Returns the attribute's display text according to the display mode, using the repository's
     * attribute label bundle for the session.
     */
    public String getAttributeNameFormatted(IDfSession session, String typeName, String attrName) throws DfException
    {
        StringBuffer result = new StringBuffer();
        IDfBundle attributeBundle = DfAttributeBundle.getBundle(session);
        String attrFullName;

        // For dm_sysobject the bare attribute name is used; for any other type the name is
        // qualified, for example typeName "my_doc" and attrName "title" give "my_doc.title".
        if (!typeName.equals(DfDocbaseConstants.DM_SYSOBJECT))
        {
            StringBuffer tmpAttrName = new StringBuffer(128);
            tmpAttrName.append(typeName);
            tmpAttrName.append('.');
            tmpAttrName.append(attrName);
            attrFullName = tmpAttrName.toString();
        }
        else
        {
            attrFullName = attrName;
        }

        // Dctm supports normal and complexe attributes
        // Try our best to extract a name from it
        // Use parents for complex attributes
        int pos = attrName.indexOf('.');
        String dctmLabel;
        // A name without a dot is looked up by type and attribute, with attrName as the third
        // argument. A dotted name such as "a.b" is looked up with the qualified name and the text
        // after the first dot, here "b".
        if (pos == -1)
            dctmLabel = attributeBundle.getLabel(typeName, attrName, attrName);
        else
            dctmLabel = attributeBundle.getLabel(attrFullName, attrName.substring(pos + 1));

        // LABEL and ATTRIBUTE modes both yield the label alone. ATTRIBUTE_LABEL with attrName
        // "title" and label "Title" gives "title (Title)", and LABEL_ATTRIBUTE gives "Title
        // (title)". When label and name are equal, no parentheses are added. Any other mode value
        // returns an empty string.
        switch (getAttributeListDisplayMode())
        {
        case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_LABEL: // label only
            result.append(dctmLabel);
            break;
        case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE: // NLS_ONLY
            result.append(dctmLabel);
            break;
        case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE_LABEL: // CODE_FIRST_THEN_NLS
            // Append Attribute name at first position
            result.setLength(0);
            result.append(attrName);
            if (!attrName.equals(dctmLabel))
            {
                result.append(" (");
                result.append(dctmLabel);
                result.append(')');
            }
            break;
        case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_LABEL_ATTRIBUTE: // NLS_FIRST_THEN_CODE
            // Append label at first position
            result.setLength(0);
            result.append(dctmLabel);
            if (!attrName.equals(dctmLabel))
            {
                result.append(" (");
                result.append(attrName);
                result.append(')');
            }
            break;
        default:
            break;
        }

        return (result.toString());
    }

    // Returns true if user is in configuration security group
    public boolean isInConfigSecurityGroup(IDfSession session) throws DfException
    {
        // The configured name is passed on unchecked; the membership test itself is left to
        // DfUserUtil.
        String securityGroupName = getConfigSecurityGroupName();
        return DfUserUtil.isUserInGroup(session, securityGroupName);
    }

    public IDfGroup getConfigSecurityGroup(IDfSession session) throws DfException
    {
        String groupName = getConfigSecurityGroupName();
        return session.getGroup(groupName);
    }

    // Returns true if user is in client security group
    // or if security group is not defined for client group
    public boolean isInClientSecurityGroup(IDfSession session) throws DfException
    {
        String securityGroupName = getClientSecurityGroupName();
        // A null or empty client group name counts as membership, so every user passes when no
        // client group is configured.
        return ((securityGroupName == null) || (securityGroupName.isEmpty())) ? true : DfUserUtil.isUserInGroup(session, securityGroupName);
    }

    public IDfGroup getClientSecurityGroup(IDfSession session) throws DfException
    {
        String groupName = getClientSecurityGroupName();
        return session.getGroup(groupName);
    }

    public IDfGroup getNodeAdminSecurityGroup(IDfSession session) throws DfException
    {
        String groupName = getNodeAdminSecurityGroupName();
        return session.getGroup(groupName);
    }

    /**
     * A null group name returns null without querying the repository; the node group getter below
     * follows the same rule.
     */
    public IDfGroup getNodeUserSecurityGroup(IDfSession session) throws DfException
    {
        String groupName = getNodeUserSecurityGroupName();
        if (groupName != null)
            return session.getGroup(groupName);
        return null;
    }

    public IDfGroup getNodeGroupSecurityGroup(IDfSession session) throws DfException
    {
        String groupName = getNodeGroupSecurityGroupName();
        if (groupName != null)
            return session.getGroup(groupName);
        return null;
    }

    // Returns true if user is in node admin security group
    public boolean isInNodeAdminSecurityGroup(IDfSession session) throws DfException
    {
        // Unlike the client check, there is no shortcut for a missing name; the name goes to
        // DfUserUtil as configured, as it does in the two checks below.
        String securityGroupName = getNodeAdminSecurityGroupName();
        return DfUserUtil.isUserInGroup(session, securityGroupName);
    }

    // Returns true if user is in node user security group
    public boolean isInNodeUserSecurityGroup(IDfSession session) throws DfException
    {
        String securityGroupName = getNodeUserSecurityGroupName();
        return DfUserUtil.isUserInGroup(session, securityGroupName);
    }

    // Returns true if user is in node group security group
    public boolean isInNodeGroupSecurityGroup(IDfSession session) throws DfException
    {
        String securityGroupName = getNodeGroupSecurityGroupName();
        return DfUserUtil.isUserInGroup(session, securityGroupName);
    }

    /**
     * For each object, check if copy is allowed or forbidden
     * Returns list of id objects with exceptions
     */
    public List<IDfId> canCopy(IDfSession session, List<IDfId> listIds) throws DfException
    {
        // Ids are added once per matching document set, so an id flagged by two sets appears twice
        // in the result.
        List<IDfId> result = new ArrayList<IDfId>();

        // current appliaction name
        String applicationName = D2fsThreadLocal.getApplicationName();

        // The count and the list are separate options; the count must not exceed the list size, or
        // get(j) throws IndexOutOfBoundsException, which the DfException handler below does not
        // catch.
        int count = getForbiddenCopyCategoryCount();
        for (int j = 0; j < count; j++)
        {
            String documentSetName = getForbiddenCopyList().get(j);
            try
            {
                boolean testDocSet = true;

                // check application
                ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(session, documentSetName);
                // With an application name set on the current thread, a document set is applied
                // only if it lists that application; with a null or empty name, every set in the
                // list is applied.
                if (!StringUtils.isNullOrEmpty(applicationName))
                {
                    // Get the application attache to the doc list
                    List<String> apps = documentSet.getApplicationNames();
                    if (!apps.contains(applicationName))
                        testDocSet = false;
                }

                if (testDocSet)
                {
                    // Check with doc list
                    for (int i = 0; i < listIds.size(); i++)
                    {
                        IDfId objectId = listIds.get(i);
                        // Each object is loaded again for every set that applies, so the cost
                        // grows with sets times ids.
                        IDfPersistentObject object = session.getObject(objectId);

                        // if valid for doc list object cannot be copied
                        if (documentSet.isValidForObject(object, null))
                            result.add(objectId);
                    }
                }
            }
            catch (DfException e)
            {
                // A DfException from one document set is logged and the loop moves on to the next
                // set. Ids already added by earlier sets stay in the result.
                LOG.error("{}",e);
            }
        }

        return result;
    }

    public boolean isAllowApplicationSelection()
    {
        return m_isAllowApplicationSelection;
    }

    public int getMatrixEvaluationMode()
    {
        return m_matrixEvaluationMode;
    }

    public String getDefaultApplicationName()
    {
        return m_defaultApplicationName;
    }

    /**
     * Set the public search folder acl on the object
     * @param sysObject
     * @throws DfException
     */
    public static void setPublicSearchACL(IDfSysObject sysObject) throws DfException
    {
        // The ACL is resolved through the object's own session and assigned to the object; saving
        // the object is left to the caller.
        IDfSession session = sysObject.getSession();
        IDfACL acl = getPublicSearchFolderACL(session);
        sysObject.setACL(acl);
    }

    /**
     * Set the owner acl for a private or public query
     * @param sysObject
     * @param isPrivate
     * @throws DfException
     */
    public static void setOwnerACL(IDfSysObject sysObject, boolean isPrivate) throws DfException
    {
        IDfSession session = sysObject.getSession();
        IDfACL acl = getOwnerACL(session, isPrivate);
        sysObject.setACL(acl);
    }

    /**
     * Get an ACL for the owner to be able to save queries
     * Try to fetch an existing ACL from the repository.
     * If not present, it is created.
     * @param session
     * @param isPrivate if private acl, else public
     * @throws DfException
     */
    public static IDfACL getOwnerACL(IDfSession session, boolean isPrivate) throws DfException
    {
        // The ACL name depends on isPrivate: "d2_acl_owner_private" or "d2_acl_owner_public". Only
        // the not-found exception leads to creation; other DfExceptions propagate.
        IDfACL acl = null;
        try
        {
            if (isPrivate == true)
                acl = DfSessionUtil.getACL(session, "d2_acl_owner_private");
            else
                acl = DfSessionUtil.getACL(session, "d2_acl_owner_public");
        }
        catch (C6ObjectNotFoundByNameException e)
        {
            acl = createOwnerACL(session, isPrivate);
        }

        return acl;
    }

    public static IDfACL getPublicSearchFolderACL(IDfSession session) throws DfException
    {
        IDfACL acl = null;
        try
        {
            // Looked up by its fixed name; when it is not found, it is built and saved once, and
            // later calls find it.
            acl = DfSessionUtil.getACL(session, "d2_acl_public_search_folder");
        }
        catch (C6ObjectNotFoundByNameException e)
        {
            acl = createPublicSearchFolderACL(session);
        }

        return acl;
    }

    private static IDfACL createPublicSearchFolderACL(IDfSession session) throws DfException
    {
        IDfACL acl = null;
        // The ACL is created and saved through an admin session rather than the caller's session;
        // the finally block hands that session back to its manager even when a step fails.
        IDfSession adminSession = D2Session.getAdminSession(session, false);

        try
        {
            String docbaseOwner = session.getDocbaseOwnerName();
            acl = (IDfACL) adminSession.newObject("dm_acl");

            acl.setObjectName("d2_acl_public_search_folder");
            acl.setDescription("D2 Public Search Folder ACL");
            // dm_world gets write access; dm_owner and admingroup get delete access.
            acl.grant("dm_world", IDfACL.DF_PERMIT_WRITE, null);
            // Allows owner to destroy object
            acl.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);

            // grant admingroup and all public groups
            acl.grant("admingroup", IDfACL.DF_PERMIT_DELETE, null);
            // The public group names come from the query configuration read through the caller's
            // session.
            ID2QueryConfig queryConfig = D2QueryConfig.getInstance(session);
            for (int i = 0; i < queryConfig.getPublicSecurityGroupCount(); i++)
            {
                String groupName = queryConfig.getPublicSecurityGroupName(i);
                // A group is granted only if its name is non-empty, is not admingroup, which was
                // already granted above, and exists as seen by the admin session.
                if ((groupName.length() != 0) && (!groupName.equals("admingroup")) && (adminSession.getGroup(groupName) != null))
                {
                    acl.grant(groupName, IDfACL.DF_PERMIT_DELETE, null);
                }
            }

            acl.save();
        }
        finally
        {
            IDfSessionManager adminSessionManager = adminSession.getSessionManager();
            // Release happens only when the admin session has a session manager; otherwise the
            // session is left as it is.
            if (adminSessionManager != null)
            {
                adminSessionManager.release(adminSession);
            }
        }

        return acl;
    }

    /**
     * Create owner ACL for private or public querys
     * @param session
     * @param isPrivate
     * @return
     * @throws DfException
     */
    private static IDfACL createOwnerACL(IDfSession session, boolean isPrivate) throws DfException
    {
        IDfACL acl = null;
        IDfSession adminSession = D2Session.getAdminSession(session, false);

        try
        {
            String docbaseOwner = session.getDocbaseOwnerName();
            acl = (IDfACL) adminSession.newObject("dm_acl");

            if (isPrivate)
            {
                acl.setObjectName("d2_acl_owner_private");
                acl.setDescription("D2 ACL owner private");
            }
            else
            {
                acl.setObjectName("d2_acl_owner_public");
                acl.setDescription("D2 ACL owner public");
            }
            // The ACL is placed in the docbase owner's domain, read through the caller's session.
            acl.setDomain(docbaseOwner);

            // By default, private querys are only accessible by owner
            // public querys are accessible my everyone by default
            if (isPrivate)
                acl.grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
            else
                acl.grant("dm_world", IDfACL.DF_PERMIT_RELATE, null);

            // Allows owner to destroy object
            acl.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
            // Allow installer to destroy object
            String adminName = DfSessionUtil.getInstallOwnerName(session);
            // Both dm_owner and the install owner get delete access plus the CHANGE_PERMIT
            // extended permission, so they can manage the query and its permissions whether the
            // query is private or public.
            acl.grant(adminName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
            acl.save();
        }
        finally
        {
            IDfSessionManager adminSessionManager = adminSession.getSessionManager();
            if (adminSessionManager != null)
            {
                adminSessionManager.release(adminSession);
            }
        }

        return acl;
    }

    public IDfACL getConfigSecurityACL(IDfSession session, boolean force) throws DfException
    {
        IDfACL result;

        try
        {
            // Without force, an existing "d2_acl_config" is returned unchanged; with force, it is
            // rebuilt in place. If it is missing, a new one is created in both cases.
            result = DfSessionUtil.getACL(session, "d2_acl_config");
            if (force)
                result = createConfigSecurityACL(session, result);
        }
        catch (C6ObjectNotFoundByNameException e)
        {
            result = createConfigSecurityACL(session, null);
        }

        return result;
    }

    private IDfACL createConfigSecurityACL(IDfSession session, IDfACL oldAcl) throws DfException
    {
        IDfACL result = null;
        IDfSession adminSession = D2Session.getAdminSession(session, false);

        try
        {
            if (oldAcl == null)
            {
                result = (IDfACL) adminSession.newObject("dm_acl");
            }
            else
            {
                result = oldAcl;
                // An existing ACL is moved to the admin session's manager so the admin session can
                // change and save it.
                result.setSessionManager(adminSession.getSessionManager());
                // Revoke all accessors
                for (int i = result.getAccessorCount() - 1; i >= 0; i--)
                {
                    result.revoke(result.getAccessorName(i), null);
                }
            }

            result.setObjectName("d2_acl_config");
            result.setDescription("D2 ACL config");
            // The ACL is placed in the dm_dbo domain, and dm_world gets relate access.
            result.setDomain("dm_dbo");
            result.grant("dm_world", IDfACL.DF_PERMIT_RELATE, null);
            // Allows owner to destroy object
            result.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");

            // Allow installer to destroy object
            String adminName = DfSessionUtil.getInstallOwnerName(session);
            result.grant(adminName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");

            // Allow configuration security group
            String securityGroupName = getConfigSecurityGroupName();
            // The config group name must be non-null here, or length() throws
            // NullPointerException. An empty name, or a group that does not exist for the caller's
            // session, is skipped without a grant.
            if (securityGroupName.length() != 0)
            {
                if (session.getGroup(securityGroupName) != null)
                    result.grant(securityGroupName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
            }

            // Allow node admnistrator security group to manage ACLs
            String nodeAdminSecurityGroupName = getNodeAdminSecurityGroupName();
            // The node admin group follows the same rules: it must be non-null, and it is skipped
            // when empty or missing.
            if (nodeAdminSecurityGroupName.length() != 0)
            {
                if (session.getGroup(nodeAdminSecurityGroupName) != null)
                    result.grant(nodeAdminSecurityGroupName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
            }

            // Saving happens before the finally block releases the admin session, so a save
            // failure still releases it and then propagates.
            result.save();
        }
        finally
        {
            IDfSessionManager adminSessionManager = adminSession.getSessionManager();
            if (adminSessionManager != null)
            {
                adminSessionManager.release(adminSession);
            }

        }
        return result;
    }

    /**
     * Returns a case-insensitive sorted map from each type's display text to its type name, built
     * in the display mode from the type label bundle.
     */
    public Map<String, String> getTypeLabels(IDfSession session, List<String> typeNames) throws DfException
    {
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> labelToUpdateMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        IDfBundle typeBundle = DfTypeBundle.getBundle(session);

        // Detect duplicate labels if needed
        // Populate temp map with label to be updated
        if (getAttributeListDisplayMode() == ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_LABEL)
        {
            for (int i = 0; i < typeNames.size(); i++)
            {
                String typeName = typeNames.get(i);
                String dctmLabel = typeBundle.getLabel(typeName, typeName);

                // Check for duplicate value
                if (result.containsKey(dctmLabel) == true && labelToUpdateMap.containsKey(dctmLabel) == false)
                    labelToUpdateMap.put(dctmLabel, null);
                result.put(dctmLabel, null);
            }
            // result served only as a set of labels seen so far; clearing it leaves room for the
            // final label-to-type entries.
            result.clear();
        }

        for (int i = 0; i < typeNames.size(); i++)
        {
            String typeName = typeNames.get(i);
            StringBuffer label = new StringBuffer();

            // Display the formatted type name if needed
            String dctmLabel = typeBundle.getLabel(typeName, typeName);
            switch (getAttributeListDisplayMode())
            {
            case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_LABEL: // label, with type name in parentheses when the label
                // is shared by several types
                label.append(dctmLabel);
                // Marked labels get the type name added, so the example becomes "Document (a_doc)"
                // and "Document (b_doc)", two distinct keys.
                if (labelToUpdateMap.containsKey(dctmLabel) == true)
                {
                    label.append(" (");
                    label.append(typeName);
                    label.append(')');
                }
                break;
            case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE: // type name only
                label.append(typeName);
                break;
            case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE_LABEL: // CODE_FIRST_THEN_NLS
                // Append type name at first position
                label.append(typeName);
                if (!typeName.equals(dctmLabel))
                {
                    label.append(" (");
                    label.append(dctmLabel);
                    label.append(')');
                }
                break;
            case ID2Options.ATTRIBUTE_LIST_DISPLAY_MODE_LABEL_ATTRIBUTE: // NLS_FIRST_THEN_CODE
                // Append label at first position
                label.append(dctmLabel);
                // As in the attribute formatting above, parentheses are added only when label and
                // type name differ, for example "Document (my_doc)".
                if (!typeName.equals(dctmLabel))
                {
                    label.append(" (");
                    label.append(typeName);
                    label.append(')');
                }
                break;
            // Any other mode leaves the text empty, so every type is put under the key "" and only
            // the last type in typeNames remains.
            default:
                break;
            }
            // A key equal to an earlier one, ignoring case, replaces that entry's type name.
            result.put(label.toString(), typeName);
        }
        return result;
    }

}
