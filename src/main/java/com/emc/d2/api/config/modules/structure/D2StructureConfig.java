package com.emc.d2.api.config.modules.structure;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * <p/>
 * The D2StructureConfig module manages D2 import.
 */
public class D2StructureConfig extends D2ModuleConfig implements
        ID2StructureConfig {
    /**
     * A logger for warning and errors.
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2StructureConfig.class.getName());

    /**
     * Outcome of an import: the root folder plus a map of the files handled. The map holds only
     * created items for Create, and every item for Edit or Import. The map is returned as held,
     * not copied.
     */
    public static class ImportResults {
        // sysobject of created or existing root folder
        IDfSysObject rootFolder = null;
        // Create : folders or documents imported
        // Edit or Import : all folders or documents
        Map<String, String> files;

        public ImportResults(IDfSysObject rootFolder, Map<String, String> files) {
            this.rootFolder = rootFolder;
            this.files = files;
        }

        /**
         * @return rootFolder
         */
        public IDfSysObject getRootFolder() {
            return rootFolder;
        }

        /**
         * @return files
         */
        public Map<String, String> getFiles() {
            return files;
        }
    }

    /**
     * Retrieve a D2StructureConfig object by its name.
     *
     * @param session    the session on the docbase.
     * @param objectName the name of the object.
     * @return the object, null if the object is not found or the name of the
     * object is null or empty.
     * @throws DfException if one error occurs (other that the object is not
     *                     found) during the retrieving operation.
     */
    static public ID2StructureConfig getInstanceByName(IDfSession session, String objectName) throws DfException {

        // The cast assumes the lookup returns an object of the d2_structure_config type. Null is
        // returned when nothing matches.
        return (ID2StructureConfig) DfSessionUtil.getObjectByName(session,
                D2_STRUCTURE_CONFIG, objectName);
    }

    /**
     * Create a new object in the repository
     *
     * @param session
     * @param objectName
     * @return the created object.
     * @throws DfException
     */
    static public ID2StructureConfig newObject(IDfSession session,
                                               String objectName) throws DfException {
        ID2StructureConfig config = (ID2StructureConfig) D2ModuleConfig.newObject(session,
                D2_STRUCTURE_CONFIG, objectName);
        return config;
    }

    /**
     * Get a valid config name for the given object
     *
     * @param sysObject the given object.
     * @return return the config name or null.
     * @throws DfException
     */
    static public String findValidConfigName(IDfSysObject sysObject)
            throws DfException {
        return findValidConfigName(sysObject, D2_STRUCTURE_CONFIG);
    }

    /**
     * @param sysObject given IDfSysObject.
     * @return return a config config for the given IDfSysObject.
     * @throws DfException
     */
    static public ID2StructureConfig findValidConfig(IDfSysObject sysObject)
            throws DfException {
        // Null when no config name resolves for the object. No lookup is made in that case.
        ID2StructureConfig result = null;
        String configName = findValidConfigName(sysObject);
        if (configName != null) {
            result = D2StructureConfig.getInstanceByName(sysObject
                    .getSession(), configName);
        }
        return result;
    }

    /**
     * Returns the folder ACL config to use when creating folders. Returns
     * d2_acl_public if nothing in config.
     *
     * @param aclName
     * @return
     */
    public static String getAclConfigOrDefault(String aclName) {
        // Null and empty both fall back to "d2_acl_public". Any other value is returned unchanged.
        if (aclName == null || aclName.length() == 0) {
            aclName = "d2_acl_public";
        }
        return aclName;
    }

    /**
     * Returns the folder type to use when creating folders. Returns dm_folder
     * if nothing in config.
     *
     * @param folderType
     * @return
     */
    public static String getFolderTypeOrDefault(String folderType) {
        // Null and empty both fall back to dm_folder. Any other value is returned unchanged.
        if (folderType == null || folderType.length() == 0) {
            folderType = DfDocbaseConstants.DM_FOLDER;
        }
        return folderType;
    }


    /**
     * Returns an unique folder name at root of user cabinet.
     *
     * @param adminSession full privilege session for commit operations
     * @param sFolderName  folder name expected.
     * @return
     * @throws DfException exception raised is something wrong happen client side,
     *                     no exception raised if folder already exist on the docbase.
     */
    public static String getUniqueRootFolderNameInUserCabinet(IDfSession adminSession, String sFolderName) throws DfException {
        // No destination root is given, so only the user default folder path is probed for
        // clashes.
        return getUniqueRootFolderName(adminSession, sFolderName, null, true);
    }

    /**
     * Returns an unique folder name at root folder expected.
     *
     * @param session     privilege session for commit operations.
     * @param sFolderName folder name expected.
     * @param sFolderRoot root folder expected.
     * @return
     * @throws DfException exception raised is something wrong happen client side,
     *                     no exception raised if folder already exist on the docbase.
     */
    public static String getUniqueRootFolderNameIntoLocation(IDfSession session, String sFolderName, String sFolderRoot) throws DfException {
        // Only the given root is probed. The user default folder is not checked.
        return getUniqueRootFolderName(session, sFolderName, sFolderRoot, false);
    }

    /**
     * Returns an unique folder name for all paths
     *
     * @param adminSession full privilege session for commit operations
     * @param sFolderName  folder name expected.
     * @param folderPaths  list of paths which this name must be unique
     * @return
     * @throws DfException exception raised is something wrong happen client side,
     *                     no exception raised if folder already exist on the docbase.
     */
    public static String getUniqueRootFolderNameForAllPaths(IDfSession adminSession, String sFolderName, List<String> folderPaths) throws DfException {
        // Collects the names of folders directly under every given path, then suffixes the name
        // until it clashes with none of them. An empty path list returns sFolderName unchanged.
        Set alreadyUsedFolderNames = new HashSet();
        for (int i = 0; i < folderPaths.size(); i++) {
            String sFolderRoot = folderPaths.get(i);
            // Collapses repeated slashes before the lookup, for example "/a//b" becomes "/a/b".
            sFolderRoot = sFolderRoot.replaceAll("//+", "/");
            IDfFolder folder = adminSession.getFolderByPath(sFolderRoot);
            // Paths that do not resolve to a folder are skipped and add no names.
            if (folder != null) {
                StringBuffer dql = new StringBuffer(128);
                dql.append("select object_name from ");
                dql.append(DfDocbaseConstants.DM_FOLDER);
                dql.append(" where any i_folder_id in ('");
                dql.append(folder.getObjectId());
                dql.append("')");
                IDfQuery query = new DfQuery();
                IDfCollection col = null;
                try {
                    query.setDQL(dql.toString());
                    col = query.execute(adminSession, IDfQuery.DF_READ_QUERY);
                    while (col.next()) alreadyUsedFolderNames.add(col.getString(DfDocbaseConstants.OBJECT_NAME));
                } finally {
                    // The collection is closed even when the query or iteration throws.
                    if (col != null) col.close();
                }
            }
        }
        // Suffixes are tried in order " (1)", " (2)" and so on. If "Report" and "Report (1)" are
        // taken, the result is "Report (2)". Matching is exact and case-sensitive.
        String sPrefix = "";
        int iPrefix = 1;
        while (alreadyUsedFolderNames.contains(sFolderName + sPrefix)) sPrefix = " (" + (iPrefix++) + ")";
        return sFolderName + sPrefix;
    }

    /**
     * Returns an unique folder name at root of user cabinet.
     *
     * @param session            admin session on docbase.
     * @param sFolderName        folder name expected
     * @param sFolderRoot        folder root
     * @param checkUserCabinet   expected, true/false
     * @return
     * @throws DfException exception raised is something wrong happen client side,
     *                     no exception raised if folder already exist on the docbase.
     */
    private static String getUniqueRootFolderName(IDfSession session, String sFolderName, String sFolderRoot, boolean checkUserCabinet) throws DfException {
        // Each loop pass makes one or two path lookups. The first suffix free in both places wins.
        String sPrefix = "";
        int iPrefix = 1;
        String adminFolder, distFolder;
        // determine path to admin default Folder
        adminFolder = checkUserCabinet ? session.getUser(null).getDefaultFolder() + "/" + sFolderName : null;
        // determine path to destination Folder
        distFolder = (sFolderRoot == null) ? null : sFolderRoot + "/" + sFolderName;
        // check folder name in admin default Folder
        boolean isUnique = false, isUniqueIntoAdmin = true, isUniqueIntoDest = true;
        while (!isUnique) {
            // A null destination path counts as unique, so only the other location decides.
            isUniqueIntoDest = (distFolder == null) ? true : (session.getFolderByPath(distFolder + sPrefix) == null);
            isUniqueIntoAdmin = (adminFolder == null) ? true : (session.getFolderByPath(adminFolder + sPrefix) == null);
            isUnique = isUniqueIntoAdmin & isUniqueIntoDest;
            if (isUnique) break;
            else sPrefix = " (" + (iPrefix++) + ")";
        }
        // For example, if "<root>/Import" exists but "<root>/Import (1)" does not, the result is
        // "Import (1)".
        return sFolderName + sPrefix;
    }

    /**
     * Copy all attributes from sourceObject to targetObject.
     *
     * @param session
     * @param sourceObject
     * @param targetObject
     */
    public static void transferAllAttributes(IDfSession session,
                                             IDfSysObject sourceObject, IDfSysObject targetObject)
            throws DfException {
        // Copies every source attribute that the target also has, subject to four filters. The
        // target must be writable or the attribute must be flagged ignore_immutable. The source
        // length must be at least the target length. The name must not be a system or security
        // one. A null date is never copied.
        int count = sourceObject.getAttrCount();
        for (int i = 0; i < count; ++i) {
            IDfAttr srcAttr = sourceObject.getAttr(i);
            String attrName = srcAttr.getName();
            // check if attribute does exist in target object.
            int srcMaxSize = srcAttr.getLength();
            if (targetObject.hasAttr(attrName)) {
                // Take into account immutability constraint.
                if (targetObject.isImmutable()) {
                    // On an immutable target, only attributes whose type description sets
                    // ignore_immutable are copied. The rest are skipped.
                    IDfTypedObject attrDesc = session.getTypeDescription(
                            targetObject.getTypeName(), attrName, null, null);
                    if (!attrDesc.getBoolean("ignore_immutable"))
                        continue;
                }
                int attrIndex = targetObject.findAttrIndex(attrName);
                IDfAttr tarAttr = targetObject.getAttr(attrIndex);
                // if Source max size < target max size, skip this property
                int tarMaxSize = tarAttr.getLength();
                // The copy happens only when the source length is greater than or equal to the
                // target length. Otherwise the attribute is left as is.
                if (srcMaxSize >= tarMaxSize) {
                    // check if the attribute is not a readonly property.
                    if (!attrName.startsWith("r_")
                            && !attrName.startsWith("i_")
                            && !attrName.equals("owner_name")
                            && !attrName.equals("owner_permit")
                            && !attrName.equals("group_name")
                            && !attrName.equals("group_permit")
                            && !attrName.equals("world_permit")
                            && !attrName.equals("acl_domain")
                            && !attrName.equals("acl_name")) {

                        if (sourceObject.isAttrRepeating(attrName)) {
                            int valueCount = sourceObject.getValueCount(attrName);
                            if (targetObject.isAttrRepeating(attrName)) {
                                targetObject.removeAll(attrName);
                                for (int v = 0; v < valueCount; ++v) {
                                    IDfValue value = sourceObject
                                            .getRepeatingValue(attrName, v);
                                    targetObject.appendValue(attrName, value);
                                }
                            } else {
                                // Repeating source into a single valued
                                // target: copy all values into a single
                                // non repeating one concatenated by a char.
                                List<IDfValue> tmpValues = new ArrayList<IDfValue>();
                                for (int v = 0; v < valueCount; ++v) {
                                    IDfValue value = sourceObject
                                            .getRepeatingValue(attrName, v);
                                    tmpValues.add(value);
                                }
                                targetObject.setValue(attrName,
                                        new DfValue(ArrayUtil.join(tmpValues,
                                                "\u00ac")));
                            }
                        } else { // Single value case.
                            IDfValue value = sourceObject.getValue(attrName);
                            // null dates are not copied
                            boolean isNullDate = (value.getDataType() == IDfValue.DF_TIME)
                                    && value.asTime().isNullDate();

                            // A null date is not copied, so the target keeps its current value.
                            if (!isNullDate) {
                                // A single value written to a repeating target replaces the whole
                                // list with that one value.
                                if (targetObject.isAttrRepeating(attrName)) {
                                    targetObject.removeAll(attrName);
                                    targetObject.appendValue(attrName, value);
                                } else {
                                    targetObject.setValue(attrName, value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <br>
     * display the result of importation.
     *
     * @param pdfReport     the pdfReport.
     * @param pdfReportList the pdfReportList.
     */
    public static void reportLogEvents(PdfReport pdfReport, List pdfReportList) {
        // Two passes. The first counts the "error" and "warning" entries and writes the totals.
        // The second writes each message. Every element must be a String[].
        int countError = 0;
        int countWarning = 0;
        Iterator itReport = pdfReportList.iterator();
        while (itReport.hasNext()) {
            String arrayMsg[] = (String[]) itReport.next();
            // Empty arrays are ignored for counting.
            if (arrayMsg.length < 1) continue;
            if (arrayMsg[0].equals("error")) countError++;
            else if (arrayMsg[0].equals("warning")) countWarning++;
        }
        if (countError > 0)
            pdfReport.logError("Found " + countError + " Error(s)!");
        if (countWarning > 0)
            pdfReport.logWarning("Found " + countWarning + " Warning(s)!");
        if (countError > 0 || countWarning > 0) {
            pdfReport.logMessage("***************************************************");
        }
        itReport = pdfReportList.iterator();
        while (itReport.hasNext()) {
            String arrayMsg[] = (String[]) itReport.next();
            // Entries without a message text are skipped. Any tag other than "error" or "warning"
            // is logged as a plain message.
            if (arrayMsg.length < 2) continue;
            if (arrayMsg[0].equals("error")) {
                pdfReport.logError(arrayMsg[1]);
            } else if (arrayMsg[0].equals("warning")) {
                pdfReport.logWarning(arrayMsg[1]);
            } else {
                pdfReport.logMessage(arrayMsg[1]);
            }

        }
        if (!pdfReportList.isEmpty())
            pdfReport.logMessage("***************************************************");
        // The report is closed here, so callers must not write to it afterwards.
        pdfReport.close();
    }

    /**
     * Copy all attributes from sourceObject to targetObject.
     *
     * @param session
     * @param sourceObject
     * @param targetObject
     * @param isImport
     * @throws DfException
     */
    public static void transferAllAttributes(IDfSession session, IDfSysObject sourceObject, IDfSysObject targetObject, boolean isImport) throws DfException {
        // Same rules as the three-argument overload. The difference is that when isImport is true
        // only r_ and i_ attributes are excluded, so owner, group, world permit and ACL attributes
        // are copied as well.
        int count = sourceObject.getAttrCount();
        for (int i = 0; i < count; ++i) {
            IDfAttr srcAttr = sourceObject.getAttr(i);
            String attrName = srcAttr.getName();
            // check if attribute does exist in target object.
            int srcMaxSize = srcAttr.getLength();
            if (targetObject.hasAttr(attrName)) {
                // Take into account immutability constraint.
                if (targetObject.isImmutable()) {
                    IDfTypedObject attrDesc = session.getTypeDescription(targetObject.getTypeName(), attrName, null, null);
                    if (!attrDesc.getBoolean("ignore_immutable")) continue;
                }
                int attrIndex = targetObject.findAttrIndex(attrName);
                IDfAttr tarAttr = targetObject.getAttr(attrIndex);
                if (srcMaxSize >= tarAttr.getLength()) {
                    // check if the attribute is not a readonly property.
                    if (isImport) {
                        if (!attrName.startsWith("r_") && !attrName.startsWith("i_")) {
                            if (sourceObject.isAttrRepeating(attrName)) {
                                int valueCount = sourceObject.getValueCount(attrName);
                                if (targetObject.isAttrRepeating(attrName)) {
                                    targetObject.removeAll(attrName);
                                    for (int v = 0; v < valueCount; ++v) {
                                        IDfValue value = sourceObject.getRepeatingValue(attrName, v);
                                        targetObject.appendValue(attrName, value);
                                    }
                                } else {
                                    List<IDfValue> tmpValues = new ArrayList<IDfValue>();
                                    for (int v = 0; v < valueCount; ++v) {
                                        IDfValue value = sourceObject.getRepeatingValue(attrName, v);
                                        tmpValues.add(value);
                                    }
                                    targetObject.setValue(attrName, new DfValue(ArrayUtil.join(tmpValues, "\u00ac")));
                                }
                            } else { // Single value case.
                                IDfValue value = sourceObject.getValue(attrName);
                                boolean isNullDate = (value.getDataType() == IDfValue.DF_TIME) && value.asTime().isNullDate();
                                if (!isNullDate) {
                                    if (targetObject.isAttrRepeating(attrName)) {
                                        targetObject.removeAll(attrName);
                                        targetObject.appendValue(attrName, value);
                                    } else {
                                        targetObject.setValue(attrName, value);
                                    }
                                }
                            }
                        }
                    } else {
                        if (!attrName.startsWith("r_") && !attrName.startsWith("i_") && !attrName.equals("owner_name") && !attrName.equals("owner_permit") && !attrName.equals("group_name") && !attrName.equals("group_permit") && !attrName.equals("world_permit") && !attrName.equals("acl_domain") && !attrName.equals("acl_name")) {
                            if (sourceObject.isAttrRepeating(attrName)) {
                                int valueCount = sourceObject.getValueCount(attrName);
                                if (targetObject.isAttrRepeating(attrName)) {
                                    targetObject.removeAll(attrName);
                                    for (int v = 0; v < valueCount; ++v) {
                                        IDfValue value = sourceObject.getRepeatingValue(attrName, v);
                                        targetObject.appendValue(attrName, value);
                                    }
                                } else {
                                    List<IDfValue> tmpValues = new ArrayList<IDfValue>();
                                    for (int v = 0; v < valueCount; ++v) {
                                        IDfValue value = sourceObject.getRepeatingValue(attrName, v);
                                        tmpValues.add(value);
                                    }
                                    targetObject.setValue(attrName, new DfValue(ArrayUtil.join(tmpValues, "\u00ac")));
                                }
                            } else { // Single value case.
                                IDfValue value = sourceObject.getValue(attrName);
                                boolean isNullDate = (value.getDataType() == IDfValue.DF_TIME) && value.asTime().isNullDate();
                                if (!isNullDate) {
                                    if (targetObject.isAttrRepeating(attrName)) {
                                        targetObject.removeAll(attrName);
                                        targetObject.appendValue(attrName, value);
                                    } else {
                                        targetObject.setValue(attrName, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getImportAclConfig() throws DfException {
        return getString(ID2StructureConfig.IN_ACL_CONFIG);
    }

    @Override
    public String getImportFolderType() throws DfException {
        return getString(ID2StructureConfig.IN_FOLDER_TYPE);
    }

    @Override
    public String getImportLinkConfig() throws DfException {
        return getString(ID2StructureConfig.IN_LINK_CONFIG);
    }

    @Override
    public String getImportRootType() throws DfException {
        return getString(ID2StructureConfig.IN_ROOT_TYPE);
    }

    @Override
    public String getImportCreateConfig() throws DfException {
        return getString(ID2StructureConfig.IN_CREATE_CONFIG);
    }

    @Override
    public void setImportAclConfig(String aclName) throws DfException {
        setString(ID2StructureConfig.IN_ACL_CONFIG, aclName);
    }

    @Override
    public void setImportFolderType(String folderType) throws DfException {
        setString(ID2StructureConfig.IN_FOLDER_TYPE, folderType);
    }

    @Override
    public void setImportLinkConfig(String linkName) throws DfException {
        setString(ID2StructureConfig.IN_LINK_CONFIG, linkName);
    }

    @Override
    public void setImportRootType(String rootType) throws DfException {
        setString(ID2StructureConfig.IN_ROOT_TYPE, rootType);
    }

    @Override
    public void setImportCreateConfig(String createConfig) throws DfException {
        setString(ID2StructureConfig.IN_CREATE_CONFIG, createConfig);
    }

    @Override
    public boolean hasConvertAutoVD() throws DfException {
        return getBoolean(ID2StructureConfig.CONVERT_AUTO_VD);
    }

    @Override
    public void setConvertAutoVD(boolean convert) throws DfException {
        setBoolean(ID2StructureConfig.CONVERT_AUTO_VD, convert);
    }

    @Override
    public String getLabelValue(String labelLocale) throws DfException {
        String result = null;
        // Linear scan with an exact match. The first matching locale wins. A null or absent locale
        // yields null.
        int iCount = getValueCount(ID2StructureConfig.LABEL_LOCALE);
        for (int i = 0; i < iCount; i++) {
            String locale = getRepeatingString(ID2StructureConfig.LABEL_LOCALE, i);
            if (locale.equals(labelLocale)) {
                result = getRepeatingString(ID2StructureConfig.LABEL_VALUE, i);
                break;
            }
        }
        return result;
    }


    @Override
    public void setLabels(List<String> labelLocales, List<String> labelValues) throws DfException {
        // labelValues must be at least as long as labelLocales. Entries are paired by index.
        // Values already stored at positions past labelLocales.size() are not touched.
        for (int i = 0; i < labelLocales.size(); i++) {
            setRepeatingString(ID2StructureConfig.LABEL_LOCALE, i, labelLocales.get(i));
            setRepeatingString(ID2StructureConfig.LABEL_VALUE, i, labelValues.get(i));
        }
    }

    @Override
    public void save() throws DfException {
        // linkIfNew runs before the base save and is given the structure config type name.
        linkIfNew(ID2StructureConfig.D2_STRUCTURE_CONFIG);
        super.save();
    }

}
