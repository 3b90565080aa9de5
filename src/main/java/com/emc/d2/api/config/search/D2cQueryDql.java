package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlParser;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.IntegerUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2cQueryAlreadyExistException;
import com.emc.d2.api.exceptions.D2cQueryNoChangeDisplayModePermitException;
import com.emc.d2.api.exceptions.D2cQueryNoWritePermitException;
import com.emc.d2.api.preferences.DqlOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class D2cQueryDql extends DfSysObject implements ID2cQueryDql {


    private static final Logger LOG = C6Logger.getAPILogger(D2cQueryDql.class.getName());


    /**
     * Return an instance of the object of type d2c_query_dql with the given name.
     */
    public static ID2cQueryDql getInstanceByName(IDfSession session, String objectName) throws DfException, C6ObjectNotFoundByNameException {
        return (ID2cQueryDql) DfSessionUtil.getObjectByName(session, "d2c_query_dql", objectName);
    }


    @Override
    public Map getQueryParameters() throws DfException {
        Map result = new HashMap();
        String sName = getObjectName();
        // The per-user "lastSearch" (any case) is reported with an empty name, the inverse of the
        // default applied when saving.
        if (sName.equalsIgnoreCase("lastSearch")) {
            sName = "";
        }
        result.put(DfDocbaseConstants.OBJECT_NAME, sName);
        result.put("dql", getDql());
        return result;
    }


    /**
     * call newObject() and create a new object of type d2c_query_dql
     */
    public static ID2cQueryDql newObject(IDfSession session, String objectName) throws DfException {
        // New queries start at migrate_version 2 and are owned by the login user, the same setup
        // saveD2QuerySearch uses.
        ID2cQueryDql result = (ID2cQueryDql) session.newObject("d2c_query_dql");
        result.setObjectName(objectName);
        ((IDfSysObject) result).setInt("migrate_version", 2);
        ((IDfSysObject) result).setOwnerName(session.getLoginUserName());
        return result;
    }


    @Override
    public String getObjectName() throws DfException {
        return getString(DfDocbaseConstants.OBJECT_NAME);
    }


    @Override
    public void setObjectName(String objectName) throws DfException {
        setString(DfDocbaseConstants.OBJECT_NAME, objectName);
    }


    @Override
    public String getDql() throws DfException {
        return getDql(false);
    }


    @Override
    public String getDql(boolean unmodified) throws DfException {
        String sDql = getString("dql");
        if (unmodified) {
            return sDql;
        }

        String sSelect = "select ";
        // A DQL like "select object_name from dm_document" with add_mandatory set becomes "select
        // i_contents_id,r_object_id,...,r_frozen_flag,object_name from dm_document". The match on
        // "select " is case-sensitive, and any "*" in the text (including count(*)) leaves the
        // query as stored.
        if ((sDql != null) && (sDql.length() != 0) && (sDql.indexOf("*") == -1) && hasMandatoryAttributes() && (sDql.indexOf(sSelect) != -1)) {
            // On ajoute la liste des attributs obligatoires en début de requête, juste après le "select "
            int posSelect = sDql.indexOf(sSelect);
            StringBuffer dql = new StringBuffer(128);
            dql.append(sDql.substring(0, posSelect + sSelect.length()));
            dql.append("i_contents_id,r_object_id,r_object_type,a_content_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_immutable_flag,r_frozen_flag");
            dql.append(",");
            dql.append(sDql.substring(posSelect + sSelect.length()));
            sDql = dql.toString();
        }
        // On remplace le paramètre mandatory_attributes présent dans la requête par la liste des attributs obligatoires
        if (sDql.indexOf("$value(mandatory_attributes)") != -1) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("mandatory_attributes", "i_contents_id,r_object_id,r_object_type,a_content_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_immutable_flag,r_frozen_flag");
            sDql = D2DollarReplace.getStringForDql(sDql, map);
        }

        return sDql;
    }


    @Override
    public void setDql(String dql) throws DfException {
        setString("dql", dql);
    }


    @Override
    public boolean hasMandatoryAttributes() throws DfException {
        return getBoolean("add_mandatory");
    }


    @Override
    public void setHasMandatoryAttributes(boolean hasMandatoryAttributes) throws DfException {
        setBoolean("add_mandatory", hasMandatoryAttributes);
    }


    @Override
    public boolean isPublic() throws DfException {
        return getBoolean("is_public");
    }


    @Override
    public void save() throws DfException {
        super.save();

        // Pour une recherche publique, les droits sont appliqués avec une session administrateur
        if (isPublic()) {
            IDfSession adminSession = null;
            try {
                IDfSessionManager userSessionManager = getSessionManager();
                // Commits the user's pending transaction so the first save is committed before the
                // object is handed to the admin session manager.
                if (userSessionManager.isTransactionActive()) {
                    userSessionManager.commitTransaction();
                }
                adminSession = D2Session.getAdminSession(getSession(), false);
                setSessionManager(adminSession.getSessionManager());

                // on enlève les restrictions supplémentaires éventuelles et on remet les bonnes
                int accessorCount = getAccessorCount();
                // Revokes from the last index down, because each revoke shortens the accessor list
                // and would shift the entries still to be visited.
                for (int i = accessorCount - 1; i >= 0; i--) {
                    revoke(getAccessorName(i), null);
                }
                // The ACL is rebuilt from scratch: owner and admingroup get delete, world gets
                // read, and the configured public security groups get delete.
                grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);
                grant("dm_world", IDfACL.DF_PERMIT_READ, null);
                grant("admingroup", IDfACL.DF_PERMIT_DELETE, null);

                ID2QueryConfig queryConfig = D2QueryConfig.getInstance(getSession());
                for (int i = 0; i < queryConfig.getPublicSecurityGroupCount(); i++) {
                    String groupName = queryConfig.getPublicSecurityGroupName(i);
                    // Skips groups missing from the repository and admingroup, which was already
                    // granted above.
                    if ((getSession().getGroup(groupName) != null) && !groupName.equalsIgnoreCase("admingroup")) {
                        grant(groupName, IDfACL.DF_PERMIT_DELETE, null);
                    }
                }
                // Second save, under the admin session manager, persists the rebuilt ACL. The user
                // manager is then restored and the object refetched so later calls see the stored
                // state.
                super.save();
                setSessionManager(userSessionManager);
                fetch(null);
            } finally {
                // The admin session is released even when granting or saving fails. The user
                // session manager is not restored on that path.
                if (adminSession != null) {
                    IDfSessionManager adminSessionManager = adminSession.getSessionManager();
                    if (adminSessionManager != null) {
                        adminSessionManager.release(adminSession);
                    }
                }
            }
        } else if (!isPublic() && (getPermitEx("dm_world") >= IDfACL.DF_PERMIT_READ)) {
            grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
            super.save();
        }
    }


    @Override
    public void saveLock() throws DfException {
        super.saveLock();
        // Same public/private rule as save(), but only the dm_world entry is adjusted. Other
        // accessors are left as they are.
        if (isPublic() && (getPermitEx("dm_world") < IDfACL.DF_PERMIT_READ)) {
            grant("dm_world", IDfACL.DF_PERMIT_READ, null);
            super.saveLock();
        } else if (!isPublic() && (getPermitEx("dm_world") >= IDfACL.DF_PERMIT_READ)) {
            grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
            super.saveLock();
        }
    }


    @Override
    public void check() throws DfException {
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(getDql());
            // Runs the expanded DQL and reads one row only, so any syntax or permission error is
            // raised here without fetching the whole result.
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            col.next();
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }


    @Override
    public void setIsPublic(boolean flag) throws DfException {
        setBoolean("is_public", flag);
    }


    /**
     * Enregistre une requête sauvée.
     * 
     * Si une requête portant le même nom, ayant le même mode d'accessibilité (publique ou privée) et appartenant au même utilisateur
     * existe :
     * - si elle doit être écrasée, on la réutilise, ou on la détruit pour en créer une nouvelle si le mode d'affichage change
     * - si elle ne doit pas être écrasée, on renvoie une exception
     */
    public static IDfId saveD2QuerySearch(IDfSession session, String sName, IDfId folderId, String sDQL, boolean isOverwrite, boolean isPublic, boolean isWizard, boolean hasMandatoryAttributes)
            throws DfException {
        IDfId result = null;
        ID2cQueryDql query;

        // Récupère le query condition si existe avec le nom passé.
        if ((sName == null) || (sName.length() == 0)) {
            sName = "lastSearch";
        }

        StringBuffer qualification = new StringBuffer(128);
        qualification.append("d2c_query");
        qualification.append(" where object_name = '");
        qualification.append(StringUtil.escapeQuote(sName));
        qualification.append("'");
        // "lastSearch" is looked up by owner only, whatever its public flag. Other names are
        // looked up within the same public/private scope.
        if (sName.equals("lastSearch")) {
            // "lastSearch" de l'utilisateur courant
            qualification.append(" and owner_name = USER");
        } else {
            if (isPublic) {
                // S'il y a plusieurs requêtes publiques portant le même nom, on prend la dernière
                qualification.append(" and is_public = true");
            } else {
                // S'il y a plusieurs requêtes privées portant le même nom, on prend la dernière de l'utilisateur
                qualification.append(" and is_public = false and owner_name = USER");
            }
        }
        // Newest object first, so when several match, the most recently created one is reused.
        qualification.append(" order by r_object_id desc");
        IDfSysObject sysObject = (IDfSysObject) session.getObjectByQualification(qualification.toString());

        if (sysObject != null) {
            // Write permission is required before anything is reused or destroyed.
            if (sysObject.getPermit() < IDfACL.DF_PERMIT_WRITE) {
                throw new D2cQueryNoWritePermitException(session);
            }
            String typeName = sysObject.getTypeName();
            if (sName.equals("lastSearch")) {
                if (typeName.equals("d2c_query_dql") || typeName.equals("d2c_query_dql_wizard")) {
                    query = (ID2cQueryDql) sysObject;
                } else {
                    // An object of another type carrying the "lastSearch" name is replaced. If it
                    // is already gone, that is only logged.
                    try {
                        sysObject.destroy();
                    } catch (DfIdNotFoundException e) {
                        LOG.warn(e.getMessage());
                    }
                    query = (ID2cQueryDql) session.newObject("d2c_query_dql");
                    ((IDfSysObject) query).setInt("migrate_version", 2);
                    ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
                }
            } else {
                if (!isOverwrite) {
                    throw new D2cQueryAlreadyExistException(session);
                } else if ((typeName.equals("d2c_query_dql") && isWizard) || (typeName.equals("d2c_query_dql_wizard") && !isWizard) || !(sysObject instanceof ID2cQueryDql)) {
                    if (sysObject.getPermit() < IDfACL.DF_PERMIT_DELETE) {
                        throw new D2cQueryNoChangeDisplayModePermitException(session);
                    }
                    sysObject.destroy();
                    if (isWizard) {
                        query = (ID2cQueryDql) session.newObject("d2c_query_dql_wizard");
                    } else {
                        query = (ID2cQueryDql) session.newObject("d2c_query_dql");
                    }
                    ((IDfSysObject) query).setInt("migrate_version", 2);
                    ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
                } else {
                    query = (ID2cQueryDql) sysObject;
                }
            }
        } else {
            if (isWizard) {
                query = (ID2cQueryDql) session.newObject("d2c_query_dql_wizard");
            } else {
                query = (ID2cQueryDql) session.newObject("d2c_query_dql");
            }
            ((IDfSysObject) query).setInt("migrate_version", 2);
            ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
        }

        // Nothing is saved and null is returned when the DQL is unchanged. getDql() returns the
        // expanded form, with the mandatory attributes added when add_mandatory is set.
        if (sName.equals("lastSearch") && query.getDql().equals(sDQL)) {
            // "lastSearch" is not updated when its DQL has not changed
            return result;
        }

        query.setObjectName(sName);
        query.setDql(sDQL);
        DqlParser dqlParser = new DqlParser(sDQL);
        // Only the first ORDER BY item is kept. setOrderBy splits "name desc" into the column and
        // the direction.
        if (dqlParser.getOrderBy().size() > 0) {
            query.setOrderBy(dqlParser.getOrderBy().get(0));
        }

        // On détermine si la requête est ou pas publique
        if (sName.equalsIgnoreCase("lastSearch")) {
            query.setIsPublic(false);
        } else {
            query.setIsPublic(isPublic);
        }

        // On détermine si on ajoute ou pas les attributs mandatory dans la requête
        query.setHasMandatoryAttributes(hasMandatoryAttributes);

        // La requête "lastSearch" est liée au dossier de l'utilisateur dans le cabinet "Resources", les autres au dossier
        // récupéré
        if ((query.getObjectName()).equals("lastSearch")) {
            DfObjectUtil.linkToResourcesFolder((IDfSysObject) query, session.getUser(null).getUserName(), true);
        } else {
            // Si l'identifiant de dossier correspond à un cas spécial, on le remplace par celui de la racine dédiée aux
            // recherches sauvées
            if ((folderId != null) && folderId.toString().equals("node_saved_public_searches")) {
                folderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_public_searches");
            }
            if ((folderId != null) && folderId.toString().equals("node_saved_searches")) {
                folderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_searches");
            }
            if ((folderId != null) && !folderId.isNull()) {
                boolean isLinkable = true;
                // A real object id that is already among i_folder_id is left alone. A non-id spec,
                // such as a path, is always linked.
                if (folderId.isObjectId()) {
                    isLinkable = (((IDfSysObject) query).findId("i_folder_id", folderId) == -1);
                }

                // On lie la requête sauvée au dossier choisi si ce n'est pas déjà le cas
                if (isLinkable) {
                    // On délie d'abord la requête de ses dossiers actuels
                    for (int i = query.getFolderIdCount() - 1; i >= 0; i--) {
                        query.unlink(query.getFolderId(i).toString());
                    }

                    query.link(folderId.toString());
                }
            }
        }

        // On efface les noms de colonnes personnalisés
        query.resetCustomColNames();

        // On sauve
        query.save();
        result = query.getObjectId();

        return result;
    }
    
    /**
     * Enregistre une requête sauvée temporaire, de nom "tempSearch" par défaut.
     * 
     */
    public static IDfId saveTempD2QuerySearch(IDfSession session, String sName, IDfId folderId, String sDQL, boolean isOverwrite, boolean isPublic, boolean isWizard, boolean hasMandatoryAttributes)
            throws DfException {
        IDfId result = null;
        ID2cQueryDql query;

        // Récupère le query condition si existe avec le nom passé.
        if ((sName == null) || (sName.length() == 0)) {
            sName = "tempSearch";
        }

        StringBuffer qualification = new StringBuffer(128);
        qualification.append("d2c_query");
        qualification.append(" where object_name = '");
        qualification.append(StringUtil.escapeQuote(sName));
        qualification.append("'");
        if (sName.equals("tempSearch")) {
            // "tempSearch" de l'utilisateur courant
            qualification.append(" and owner_name = USER");
        } else {
            if (isPublic) {
                // S'il y a plusieurs requêtes publiques portant le même nom, on prend la dernière
                qualification.append(" and is_public = true");
            } else {
                // S'il y a plusieurs requêtes privées portant le même nom, on prend la dernière de l'utilisateur
                qualification.append(" and is_public = false and owner_name = USER");
            }
        }
        qualification.append(" order by r_object_id desc");
        IDfSysObject sysObject = (IDfSysObject) session.getObjectByQualification(qualification.toString());

        if (sysObject != null) {
            if (sysObject.getPermit() < IDfACL.DF_PERMIT_WRITE) {
                throw new D2cQueryNoWritePermitException(session);
            }
            String typeName = sysObject.getTypeName();
            if (sName.equals("tempSearch")) {
                if (typeName.equals("d2c_query_dql") || typeName.equals("d2c_query_dql_wizard")) {
                    query = (ID2cQueryDql) sysObject;
                } else {
                    try {
                        sysObject.destroy();
                    } catch (DfIdNotFoundException e) {
                        LOG.warn(e.getMessage());
                    }
                    query = (ID2cQueryDql) session.newObject("d2c_query_dql");
                    ((IDfSysObject) query).setInt("migrate_version", 2);
                    ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
                }
            } else {
                if (!isOverwrite) {
                    throw new D2cQueryAlreadyExistException(session);
                } else if ((typeName.equals("d2c_query_dql") && isWizard) || (typeName.equals("d2c_query_dql_wizard") && !isWizard) || !(sysObject instanceof ID2cQueryDql)) {
                    if (sysObject.getPermit() < IDfACL.DF_PERMIT_DELETE) {
                        throw new D2cQueryNoChangeDisplayModePermitException(session);
                    }
                    sysObject.destroy();
                    if (isWizard) {
                        query = (ID2cQueryDql) session.newObject("d2c_query_dql_wizard");
                    } else {
                        query = (ID2cQueryDql) session.newObject("d2c_query_dql");
                    }
                    ((IDfSysObject) query).setInt("migrate_version", 2);
                    ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
                } else {
                    query = (ID2cQueryDql) sysObject;
                }
            }
        } else {
            if (isWizard) {
                query = (ID2cQueryDql) session.newObject("d2c_query_dql_wizard");
            } else {
                query = (ID2cQueryDql) session.newObject("d2c_query_dql");
            }
            ((IDfSysObject) query).setInt("migrate_version", 2);
            ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
        }

        // An unchanged "tempSearch" is not saved again, and null is returned.
        if (sName.equals("tempSearch") && query.getDql().equals(sDQL)) {
            // "tempSearch" is not updated when its DQL has not changed
            return result;
        }

        query.setObjectName(sName);
        query.setDql(sDQL);
        DqlParser dqlParser = new DqlParser(sDQL);
        if (dqlParser.getOrderBy().size() > 0) {
            query.setOrderBy(dqlParser.getOrderBy().get(0));
        }

        // On détermine si la requête est ou pas publique
        if (sName.equalsIgnoreCase("tempSearch")) {
            query.setIsPublic(false);
        } else {
            query.setIsPublic(isPublic);
        }

        // On détermine si on ajoute ou pas les attributs mandatory dans la requête
        query.setHasMandatoryAttributes(hasMandatoryAttributes);

        // La requête "tempSearch" est liée au dossier de l'utilisateur dans le cabinet "Resources", les autres au dossier
        // récupéré
        if ((query.getObjectName()).equals("tempSearch")) {
            DfObjectUtil.linkToResourcesFolder((IDfSysObject) query, session.getUser(null).getUserName(), true);
        } else {
            // Si l'identifiant de dossier correspond à un cas spécial, on le remplace par celui de la racine dédiée aux
            // recherches sauvées
            if ((folderId != null) && folderId.toString().equals("node_saved_public_searches")) {
                folderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_public_searches");
            }
            if ((folderId != null) && folderId.toString().equals("node_saved_searches")) {
                folderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_searches");
            }
            if ((folderId != null) && !folderId.isNull()) {
                boolean isLinkable = true;
                if (folderId.isObjectId()) {
                    isLinkable = (((IDfSysObject) query).findId("i_folder_id", folderId) == -1);
                }

                // On lie la requête sauvée au dossier choisi si ce n'est pas déjà le cas
                if (isLinkable) {
                    // On délie d'abord la requête de ses dossiers actuels
                    for (int i = query.getFolderIdCount() - 1; i >= 0; i--) {
                        query.unlink(query.getFolderId(i).toString());
                    }

                    query.link(folderId.toString());
                }
            }
        }

        // On efface les noms de colonnes personnalisés
        query.resetCustomColNames();

        // On sauve
        query.save();
        result = query.getObjectId();

        return result;
    }


    @Override
    public List<String> getColNames() throws DfException {
        List<String> result = new ArrayList<String>();
        boolean customColNames = false;
        // Custom names take over only if at least one entry is non-blank. Blank entries are then
        // returned as well.
        for (int i = 0; i < getValueCount("col_name"); i++) {
            if (!StringUtil.isNullOrEmpty(getRepeatingString("col_name", i).trim())) {
                customColNames = true;
                break;
            }
        }
        // Colonnes que l'on veut afficher différentes de celles de la requête
        if (customColNames) {
            for (int i = 0; i < getValueCount("col_name"); i++) {
                result.add(getRepeatingString("col_name", i));
            }
        }
        // On se contente de prendre celles de la requête sur la table
        else {
            DqlParser dqlParser = new DqlParser(getDql());
            result = dqlParser.getFormattedAttributes();
            // A "*" column is replaced in place by every attribute of the first FROM type. For
            // "select a,*,b from t", t's attributes are inserted between a and b.
            int pos = result.indexOf("*");
            if (pos != -1) {
                result.remove(pos);
                List typeNames = getSearchedTypes();
                String typeName = null;
                if ((typeNames != null) && (typeNames.size() > 0)) {
                    typeName = (String) typeNames.get(0);
                }
                IDfType type = getSession().getType(typeName);
                if (type != null) {
                    int attrCount = type.getAttrCount();
                    for (int i = 0; i < attrCount; i++) {
                        String colName = type.getTypeAttr(i).getName();
                        result.add(pos + i, colName);
                    }
                }
            }
        }

        // The mandatory attributes are hidden only when all of them are present. A partial set is
        // returned untouched.
        if (hasMandatoryAttributes()) {
            if (result.containsAll(LIST_MANDATORY_ATTRIBUTES)) {
                result.removeAll(LIST_MANDATORY_ATTRIBUTES);
            }
        }

        return result;
    }


    @Override
    public void setCustomColNames(List<String> colnames) throws DfException {
        // Réinitialise les colonnes
        removeAll("col_name");
        // Entries are written from index 0 after clearing, so the stored list matches colnames
        // exactly.
        for (int i = 0; i < colnames.size(); i++) {
            setRepeatingString("col_name", i, colnames.get(i));
        }
    }


    @Override
    public void resetCustomColNames() throws DfException {
        removeAll("col_name");
    }


    @Deprecated
    public String getSearchedType() throws DfException {
        // on crée une instance de la classe DqlParser
        DqlParser dqlParser = new DqlParser(getDql());

        // Only the first FROM type is returned.
        return dqlParser.getFrom().get(0);
    }


    @Override
    public List getSearchedTypes() throws DfException {
        // on crée une instance de la classe DqlParser
        DqlParser dqlParser = new DqlParser(getDql());

        return dqlParser.getFrom();
    }


    @Override
    public DqlOrder getDqlOrder() throws DfException {
        List<String> colNames = getColNames();
        // colPos is -1 when the sort column is not among the displayed columns.
        int colPos = colNames.indexOf(getOrderBy());
        return new DqlOrder( getOrderBy(), getOrderByDirection(), colPos);
    }


    @Override
    public String getOrderBy() throws DfException {
        String result = getString("order_by");

        // An empty order_by falls back to the first column. A numeric one is a 1-based column
        // position, so "2" with columns [a,b,c] gives "b".
        if ((result.length() == 0) && (getColNames().size() > 0)) {
            result = getColNames().get(0);
        }
        else if (IntegerUtil.isInteger(result)) {
            result = getColNames().get(Integer.parseInt(result) - 1);
        }
        return result;
    }


    @Override
    public void setOrderBy(String orderBy) throws DfException {
        // on passe les espaces éventuels
        if (orderBy != null) {
            orderBy = orderBy.trim();
        }
        // si la longueur est nulle, on réinitialise l'orderby
        if ((orderBy == null) || (orderBy.length() == 0)) {
            orderBy = "";
        }

        // on teste s'il existe un espace dans le champ (si ce n'est pas le cas, l'identifiant de la
        // colonne est correctement défini)
        int posSpace = orderBy.indexOf((char) 32);
        if (posSpace != -1) {
            // on met à jour le type de sens du tri
            String direction = orderBy.substring(posSpace + 1);
            setOrderByDirection(direction);
            // on réécrit la chaîne de caractère de cette propriété en ôtant la partie "..asc|desc"
            orderBy = orderBy.substring(0, posSpace);
        }

        setString("order_by", orderBy);
    }


    @Override
    public String getOrderByDirection() throws DfException {
        String result = getString("order_by_direction");

        // No stored direction reads as "Asc", matching the default applied in setOrderByDirection.
        if (result.length() == 0) {
            result = "Asc";
        }
        return result;
    }


    @Override
    public void setOrderByDirection(String direction) throws DfException {
        // La direction par défaut, celle prise si aucune n'est définie, est dans le sens du tri Asc
        if ((direction == null) || (direction.length() == 0)) {
            direction = "Asc";
        }

        setString("order_by_direction", direction);
    }


    @Override
    public boolean isLastSearch() throws DfException {
        // Case-insensitive, unlike the exact "lastSearch" match used when saving.
        return (getObjectName()).equalsIgnoreCase("lastSearch");
    }


    @Override
    public void link(String folderSpec) throws DfException {
        // Récupère l'identifiant du dossier racine si ce dossier est référencé directement
        folderSpec = D2QueryConfig.getRootFolderId(getSession(), this, folderSpec).toString();

        // Vérifie s'il est déjà lié et si ce n'est pas le cas, on le lie
        if (!DfUtil.isObjectId(folderSpec) || (findString("i_folder_id", folderSpec) < 0)) {
            super.link(folderSpec);
        }
    }


    @Override
    public XmlNode getXmlExport() throws DfException {
        return D2cQuery.getD2cQueryXmlExport(this);
    }


    @Override
    public void importXml(XmlNode xmlImport) throws DfException {
        D2cQuery.importD2cQueryXml(this, xmlImport);
    }


    /**
     * Deliberately a no-op. The name is left unchanged.
     */
    public void renameTo(String newObjectName) throws DfException {
        // on ne peut pas renommer ce type d'objet
    }


    @Override
    public List<String> getParentsConfig() throws DfException {
        return null;
    }


    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        D2cQuery.importD2cQueryXmlFromXmlConfig(this, xmlImport);
    }


    /**
     * Retourne la dernière requête sauvée de type d2c_query_dql portant le nom donné et appartenant à l'utilisateur courant.
     * 
     * @param session
     *            IDfSession
     * @param objectName
     *            String
     * @return ID2cQueryDql
     * @throws DfException
     */
    public static ID2cQueryDql getInstanceByNameAndUser(IDfSession session, String objectName) throws DfException {
        StringBuffer qualification = new StringBuffer();
        qualification.append("d2c_query_dql");
        qualification.append(" where object_name = '");
        // Not restricted by public flag. Returns the newest match for the current user, or null
        // when none matches.
        qualification.append(objectName == null ? null : StringUtil.escapeQuote(objectName));
        qualification.append("' and owner_name = USER order by r_object_id desc");

        ID2cQueryDql result = (ID2cQueryDql) session.getObjectByQualification(qualification.toString());

        return result;
    }


}
