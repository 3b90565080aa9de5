/*
 * Stores a named list of values as a repository object of type d2_dictionary, with optional
 * per-value locale labels and aliases. Each value is its own d2_dictionary_value object tied to
 * the dictionary by its dictionary_name attribute. The locale and alias names sit in repeating
 * attributes on the dictionary, and their positions match the positions of locale_value and
 * alias_value on each value. Values are loaded lazily into a name-keyed cache, which save() writes
 * back before it aligns ACLs, rebuilds an optional SQL view and refreshes the dictionary cache. A
 * dictionary can instead be DQL-driven: its columns then come from a query result, and lookups run
 * that query.
 */
package com.emc.d2.api.config.dictionary;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.queries.DfQueryToExcel;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.ExtendedCheckErrorHandler;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.config.register.D2RegisterConfig;
import com.emc.d2.api.config.register.ID2RegisterConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2CanNotCreateViewException;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.queries.D2DqlManager;
import com.opencsv.CSVReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.ListUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Keeps two pieces of per-instance state: a lazily filled cache of value objects and an audit
 * flag. Methods that read m_dictionaryValues directly expect an earlier readAllValues call, either
 * made by the caller or made inside the method.
 */
public final class D2Dictionary extends D2SysObject implements ID2Dictionary
{
   private static final Logger LOG = C6Logger.getAPILogger(D2Dictionary.class.getName());
   
   /**
    * Index into the splitElement list of getDictionaryValue. Index 0 is not read, index 1 holds
    * the dictionary name and index 2 holds the alias or locale name.
    */
   public static final int POS_DICTIONARY_NAME = 1;
   public static final int POS_ALIAS_LOCALE_NAME = 2;

   /**
    * Holds the lower-case ISO language codes returned by Locale.getISOLanguages. isLocale checks
    * key names against this set to tell locale columns from alias columns.
    */
   private static Set<String> s_setLocales;

   /**
    * Filled once, when the class loads, and never changed afterwards, so lookups need no
    * synchronisation.
    */
   static
   {
      s_setLocales = new HashSet<String>();
      final String[] asIsoLanguages = Locale.getISOLanguages();
      for (int i = 0; i < asIsoLanguages.length; i++)
      {
         s_setLocales.add(asIsoLanguages[i]);
      }
   }

   /**
    * Checks for a dictionary by name only; it does not load the object or run a migration.
    */
   public static boolean exist(IDfSession session, String objectName) throws DfException
   {
      return DfSessionUtil.objectExistByName(session, "d2_dictionary", objectName);
   }

   /**
    * Loads by name and then runs migrate(), so a dictionary still at OLD_VERSION is converted and
    * saved the first time it is loaded this way. A dictionary at any other version is returned
    * unchanged.
    */
   public static ID2Dictionary getInstanceByName(IDfSession session, String objectName) throws DfException
   {
      final ID2Dictionary result = (ID2Dictionary) DfSessionUtil.getObjectByName(session, "d2_dictionary",
            objectName);
      result.migrate();
      return result;
   }

   /**
    * Creates an unsaved object already set to NEW_VERSION, so migrate() leaves it alone. The name
    * is not checked for uniqueness here; save() does that and throws if the name is already taken.
    */
   public static ID2Dictionary newObject(IDfSession session, String objectName) throws DfException
   {
      final ID2Dictionary result = (ID2Dictionary) session.newObject("d2_dictionary");
      ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
      ((IDfPersistentObject) result).setInt("version", NEW_VERSION);
      return result;
   }

   /**
    * Value cache keyed by each value's object_name. It stays null until readAllValues runs; the
    * LinkedHashMap keeps the order of the loading query. Unsaved values created by newValue are
    * added here too, so save() can persist them.
    */
   private Map<String, ID2DictionaryValue> m_dictionaryValues;

   /**
    * When true, newValue and removeValue write audit trail entries. The import paths switch it
    * off, or set it to !overwrite, so bulk changes are not audited value by value.
    */
   private boolean m_audit = true;

   /**
    * Loads the cache once. Later calls do nothing even if values changed in the repository
    * meanwhile; only reset() empties the map, and even then it stays non-null.
    */
   protected void readAllValues() throws DfException
   {
      if (m_dictionaryValues == null)
      {
         m_dictionaryValues = new LinkedHashMap<String, ID2DictionaryValue>();
         final IDfCollection col = getCollectionValues();
         try
         {
            while (col.next())
            {
               final IDfId dictValueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
               final String dictValueName = col.getString(DfDocbaseConstants.OBJECT_NAME);

               // Each value is fetched by id with this dictionary as its parent. If two rows share
               // an object_name, the later row replaces the earlier one in the map.
               final ID2DictionaryValue dictValue = D2DictionaryValue.getInstanceById(this, dictValueId);
               m_dictionaryValues.put(dictValueName, dictValue);
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }
   }

   public int getVersion() throws DfException
   {
      return getInt("version");
   }

   public void setVersion(int version) throws DfException
   {
      setInt("version", version);
   }

   /**
    * Converts an old-format dictionary, whose values are reached through relation objects, to the
    * new format in which each value stores the dictionary's name.
    */
   @Override
   public void migrate() throws DfException
   {
      if (getVersion() == OLD_VERSION)
      {
         LOG.info("Migrate dictionary {}",getObjectName());
         final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
         // The old-values query returns, for each value, its r_object_id plus the relation_id of
         // the relation linking it to this dictionary.
         final String dql = dqlManager.getDictionaryOldAllValues(getObjectId());
         final IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
               final IDfId dictValueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
               final ID2DictionaryValue dictValue = D2DictionaryValue.getInstanceById(this, dictValueId);
               
               ((IDfPersistentObject) dictValue).setString("dictionary_name", getObjectName());
               ((IDfPersistentObject) dictValue).save();

               final IDfId relationId = col.getId("relation_id");
               final IDfRelation relation = (IDfRelation) getSession().getObject(relationId);
               relation.destroy();
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
         // The version is raised only after every row has been processed. The following save()
         // goes through the full save path below, including ACL alignment, view creation and the
         // cache refresh.
         setVersion(NEW_VERSION);
         save();
      }
   }
   
   @Override
   public void save() throws DfException
   {
      final IDfSession session = getSession();
      // Name uniqueness is checked only for objects not yet stored. The name is read before
      // revert(), because revert() also reverts the cached values and this object's own pending
      // changes.
      if (isNew() && DfSessionUtil.objectExistByName(session, "d2_dictionary", getObjectName()))
      {
         final String tempObjectName = getObjectName();
         revert();
         throw new C6ObjectNotUniqueException(session, "d2_dictionary", tempObjectName);
      }

      // Dirty values are saved before the dictionary itself, so the view rebuilt after
      // super.save() reads committed value rows.
      if (m_dictionaryValues != null)
      {
         final Iterator iterator = m_dictionaryValues.values().iterator();
         while (iterator.hasNext())
         {
            final IDfPersistentObject dictValue = (IDfPersistentObject) iterator.next();
            if (dictValue.isDirty())
            {
               dictValue.save();
            }
         }
      }

      if (getCreateViewOption())
      {
         checkStringForCreateView(getObjectName());
         checkStringForCreateView(getAllRepeatingStrings("alias_name", "\u00ac"));
      }

      linkIfNew("d2_dictionary");
      
      final String securityGroup = getSecurityGroup();
      // A dictionary without an ACL is given the public ACL before the group-based ACL update
      // runs.
      if (this.getACLName().isEmpty())
      {
         D2Config.setPublicACL(this);
      }
      // previousSecurityGroup is null unless setSecurityGroup was called. Example: group "G" with
      // no earlier call gives "G".equalsIgnoreCase(null) = false, so updateACL runs; calling
      // setSecurityGroup("g") when the old value was "G" skips it.
      if (securityGroup == null || !securityGroup.equalsIgnoreCase(previousSecurityGroup))
      {
         updateACL(session, securityGroup);
      }
      // Runs after the dictionary's ACL is settled, so values copy the final ACL name and domain.
      updateACLForDictionaryValues(session);
      
      super.save();

      // The view is rebuilt after super.save(), so it reflects the saved locale, alias and order
      // settings.
      createView();

      // The cache refresh is skipped while an import is in progress and for an empty name, which
      // has no cache entry.
      if (getObjectName() != null && getObjectName().length() != 0 && !D2Config.isImportInProgress(getSession()))
      {
         D2DictionaryCache.refreshCache(getSession(), getObjectName());
      }
   }
   
   /**
    * Gives each cached value the dictionary's ACL name and domain, comparing names
    * case-insensitively. Superusers and owners of a value change it directly. Other users go
    * through an admin session, opened at most once per call and released in finally. The local
    * copy is then re-fetched so it no longer holds the old ACL. Values that were never loaded into
    * the cache are not touched.
    */
   private void updateACLForDictionaryValues(IDfSession session) throws DfException
   {
      if (m_dictionaryValues == null)
         return;
      IDfSession adminSession = null;
      final String dictionaryAclName = this.getACLName();
      final String dictionaryAclDomain = this.getACLDomain();
      final String currentUser = session.getLoginUserName();
      final boolean isSuperUser = session.getUser(null).isSuperUser();
      
      try
      {
         final Iterator<ID2DictionaryValue> iterator = m_dictionaryValues.values().iterator();
         while (iterator.hasNext())
         {
            IDfSysObject dictValue = (IDfSysObject) iterator.next();
            final String ownerName = dictValue.getOwnerName();
            final boolean isOwner = currentUser.equals(ownerName);
            if (!dictValue.getACLName().equalsIgnoreCase(dictionaryAclName))
            {
               if (!isSuperUser && !isOwner)
               {
                  if(adminSession == null)
                     adminSession = D2Session.getAdminSession(session, false);
                  IDfSysObject adminDictionaryValue = (IDfSysObject) adminSession.getObject(dictValue.getObjectId());
                  adminDictionaryValue.setACLDomain(dictionaryAclDomain);
                  adminDictionaryValue.setACLName(dictionaryAclName);
                  adminDictionaryValue.saveLock();
                  // The admin session saved its own copy of the value, so fetching here replaces
                  // this stale copy before any later save() of it.
                  dictValue.fetch(null);
                  continue;
               }
               dictValue.setACLDomain(dictionaryAclDomain);
               dictValue.setACLName(dictionaryAclName);
               dictValue.saveLock();
            }
         }
      }
      catch (DfException e)
      {
         // The error is logged here and rethrown, so save() stops before super.save().
         LOG.error("Error updating ACL of dictionary values", e);
         throw e;
      }
      finally
      {
         if (adminSession != null)
         {
            final IDfSessionManager adminSessionManager = adminSession.getSessionManager();
            adminSessionManager.release(adminSession);
         }
      }
   }

   /**
    * Rejects names containing a single or double quote. A null name passes.
    */
   public void checkStringForCreateView(String name) throws DfException
   {
      if (name != null && (name.indexOf('\'') != -1 || name.indexOf("\"") != -1))
      {
         final Map<String, String> attributes = new HashMap<String, String>();
         attributes.put(DfDocbaseConstants.OBJECT_NAME, getObjectName());
         throw new D2CanNotCreateViewException(getSession(), attributes);
      }
   }

   /**
    * Builds and registers a database view, named by getViewName, with one row per value: name,
    * is_enabled, order_no in manual order, then one column per locale and one per alias. The view
    * is recreated only when it is missing or its columns changed. When the view option is off, the
    * view and its register config are dropped instead.
    */
   public void createView() throws DfException
   {
      if (getObjectName().length() == 0)
      {
         return;
      }

      if (getCreateViewOption())
      {
         final int iCountLocale = getLocaleCount();
         final int iCountAlias = getAliasCount();
         int countTotal = 0;
         // Expected column names of the view, compared with the existing view's columns in
         // updateColumnsName.
         List<String> columnsName = new ArrayList<String>();
         columnsName.add("name");
         columnsName.add("is_enabled");
         if (isManualOrder())
         {
            columnsName.add("order_no");
         }
         IDfSession adminSession = null;
         final StringBuilder strDql = new StringBuilder();
         try
         {
            adminSession = D2Session.getAdminSession(getSession(), false);
            // For DB2 the whole ordered select is wrapped in an outer select, which is closed
            // after the ORDER BY at the end.
            if (adminSession.getDBMSName().equalsIgnoreCase("DB2"))
            {
               strDql.append("select * from (");
            }
            strDql.append("select distinct ");
            // SQL Server rejects ORDER BY inside a view unless the select has TOP, hence TOP (100)
            // PERCENT.
            if (getSession().getDBMSName().equalsIgnoreCase("SQLServer"))
            {
               strDql.append(" TOP (100) PERCENT ");
            }
            if (this.isManualOrder())
            {
               strDql.append("dv.order_no as order_no,");
            }
            strDql.append("s.object_name as name, dv.is_enabled as is_enabled");
            // Each locale and each alias gets its own pair of repeating-table aliases, dvrN and
            // drN, numbered by countTotal. Example: locales [en, fr] and alias [code] give
            // dvr0/dr0 for en, dvr1/dr1 for fr and dvr2/dr2 for code.
            for (int i = 0; i < iCountLocale; i++)
            {
               strDql.append(", dvr");
               strDql.append(countTotal);
               strDql.append(".locale_value as ");
               String localeName = getNormaliseColumnsString(getLocaleName(i));
               strDql.append(localeName);
               columnsName.add(localeName);
               countTotal++;
            }
            for (int i = 0; i < iCountAlias; i++)
            {
               strDql.append(", dvr");
               strDql.append(countTotal);
               strDql.append(".alias_value as ");
               String aliasName = getNormaliseColumnsString(getAliasName(i));
               strDql.append(aliasName);
               columnsName.add(aliasName);
               countTotal++;
            }
            strDql.append(" from d2_dictionary_value_s dv, d2_dictionary_s d, dm_sysobject_s s, dm_sysobject_s ds");
            for (int i = 0; i < countTotal; i++)
            {
               strDql.append(", d2_dictionary_value_r dvr");
               strDql.append(i);               
               strDql.append(", d2_dictionary_r dr");
               strDql.append(i);               
            }       
            strDql.append(" where d.r_object_id = ds.r_object_id ");
            strDql.append(" and ds.object_name = '");
            strDql.append(StringUtil.escapeQuote(getObjectName()));
            strDql.append("'");
            strDql.append(" and dv.r_object_id = s.r_object_id ");
            strDql.append(" and dv.dictionary_name = '");
            strDql.append(StringUtil.escapeQuote(getObjectName()));
            strDql.append("'");
            // Joining dvrN.i_position to drN.i_position pairs the value's label at a position with
            // the dictionary's locale or alias name at the same position. The value and dictionary
            // object ids keep each pair inside this dictionary.
            for (int i = 0; i < countTotal; i++)
            {
               strDql.append(" and dvr");
               strDql.append(i);               
               strDql.append(".i_position = dr");
               strDql.append(i);               
               strDql.append(".i_position");
               strDql.append(" and dvr");
               strDql.append(i);               
               strDql.append(".r_object_id = dv.r_object_id");
               strDql.append(" and dr");
               strDql.append(i);               
               strDql.append(".r_object_id = d.r_object_id");
            }
            // The first iCountLocale pairs filter on locale_name and the rest on alias_name. In
            // the example above, index 2 uses getAliasName(2 - 2), which is "code".
            for (int i = 0; i < countTotal; i++)
            {
               strDql.append(" and dr");
               strDql.append(i);               
               if (i < iCountLocale)
               {
                  strDql.append(".locale_name = '");
                  strDql.append(StringUtil.escapeQuote(getLocaleName(i)));               
                  strDql.append("'");
               }
               else
               {
                  strDql.append(".alias_name = '");
                  strDql.append(StringUtil.escapeQuote(getAliasName(i-iCountLocale)));               
                  strDql.append("'");
               }
            }
            if (this.isManualOrder())
            {
               strDql.append(" order by dv.order_no");
            }
            else
            {
               strDql.append(" order by name");
            }
            if (adminSession.getDBMSName().equalsIgnoreCase("DB2"))
            {
               strDql.append(")");
            }

            // The admin session takes on the repository owner's identity through a login ticket,
            // so the view is created and registered under the owner. updateColumnsName reads the
            // view through the dm_dbo prefix.
            final String docbaseOwner = getSession().getDocbaseOwnerName();
            final IDfLoginInfo loginCaller = new DfLoginInfo();
            loginCaller.setUser(docbaseOwner);
            loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(adminSession, docbaseOwner));
            loginCaller.setDomain(adminSession.getLoginInfo().getDomain());
            adminSession.assume(loginCaller);
            
            final String sViewName = getViewName();
            // Looks for an existing registration by view name, ignoring case.
            IDfPersistentObject registeredTable = adminSession
                  .getObjectByQualification("dm_registered where UPPER(object_name) = '" + sViewName.toUpperCase() + "'");
            boolean bUpdateColsName = true;
            if (registeredTable != null)
            {
               // An existing view is checked for column changes; it is dropped and rebuilt only
               // when the column list differs. Its register config is kept in that case.
               bUpdateColsName = updateColumnsName(columnsName);
            }
            if (registeredTable != null && bUpdateColsName)
            {
               dropView(adminSession, sViewName, false);
               registeredTable = null;
            }
            
            if (registeredTable == null)
            {
               final String sql = "create view " + sViewName + " as " + strDql.toString();
               LOG.debug("Create View SQL : {}", sql);
               adminSession.apiExec("execsql", sql);

               // Oracle needs an explicit commit after the execsql statement.
               if (adminSession.getDBMSName().equalsIgnoreCase("oracle"))
               {
                  adminSession.apiExec("execsql", "commit");
               }

               // The registration declares only the name column; the two updates then set the
               // world permit values on the dm_registered entry.
               final String sRegisterTable = "register table " + sViewName + " (name char(255))";
               final String sUpdateWorldPermit = "update dm_registered object set world_table_permit = 15 where table_name = '"
                     + sViewName + "'";
               final String sUpdateWorldTablePermit = "update dm_registered object set world_permit = 7 where table_name = '"
                     + sViewName + "'";
               execDql(adminSession, sRegisterTable);
               execDql(adminSession, sUpdateWorldPermit);
               execDql(adminSession, sUpdateWorldTablePermit);
            }
         }
         finally
         {
            if (adminSession != null)
            {
               adminSession.getSessionManager().release(adminSession);
            }
         }
      }
      else
      {
         // Turning the option off removes the view and also destroys the register config named
         // after it.
         dropView(true);
      }
   }

   /**
    * Does nothing when no dm_registered entry matches the view name. Otherwise it unregisters the
    * table before dropping the view, and a missing register config is ignored.
    */
   private void dropView(IDfSession adminSession, String viewName, boolean destroyRegisterConfig) throws DfException
   {
      IDfPersistentObject registeredTable = adminSession.getObjectByQualification("dm_registered where UPPER(object_name) = '"
            + viewName.toUpperCase() + "'");
      if (registeredTable != null)
      {
         if (destroyRegisterConfig)
         {
            try
            {
               final ID2RegisterConfig registerConfig = D2RegisterConfig.getInstanceByName(adminSession, viewName);
               if (registerConfig != null)
               {
                  registerConfig.destroy();
               }
            } catch (C6ObjectNotFoundByNameException e)
            {
               // nothing
            }
         }
         String dqlUnRegisterTable = "unregister " + viewName;
         String sqlDropTable = "drop view " + viewName;
         execDql(adminSession, dqlUnRegisterTable);
         adminSession.apiExec("execsql", sqlDropTable);
         if (adminSession.getDBMSName().equalsIgnoreCase("oracle"))
         {
            adminSession.apiExec("execsql", "commit");
         }
      }
   }
   
   /**
    * The view name is the object name run through the same normalisation as column names.
    */
   public String getViewName() throws DfException
   {
      return getNormaliseColumnsString(getObjectName());
   }
   /**
    * Lower-cases the name, turns spaces and hyphens into underscores, strips a set of punctuation,
    * then deletes every character outside a-z, 0-9 and hyphen. Example: after toNormalize,
    * "Product Type-A" becomes "product_type_a", and the last pattern removes the underscores as
    * well, giving "producttypea".
    */
   public String getNormaliseColumnsString(String name)
   {
      String result = StringUtil.toNormalize(name).replace(' ', '_').replace('-', '_').toLowerCase();
      result = result.replaceAll("[\\(\\)\\[\\]\\'\\&\\*\\{\\}\\|\\:\t\\\"\\#]", "");
      result = result.replaceAll("[^a-z0-9-]", "");
      return result;
   }
   
   /**
    * Opens an admin session acting as the repository owner, like createView does, drops the view,
    * and releases the session in finally.
    */
   private void dropView(boolean bDestroyRegisterConfig) throws DfException
   {
      IDfSession adminSession = null;
      try
      {
         adminSession = D2Session.getAdminSession(getSession(), false);
         final String docbaseOwner = getSession().getDocbaseOwnerName();
         final IDfLoginInfo loginCaller = new DfLoginInfo();
         loginCaller.setUser(docbaseOwner);
         loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(adminSession, docbaseOwner));
         loginCaller.setDomain(adminSession.getLoginInfo().getDomain());
         adminSession.assume(loginCaller);
         dropView(adminSession, getViewName(), bDestroyRegisterConfig);
      }
      finally
      {
         if (adminSession != null)
         {
            adminSession.getSessionManager().release(adminSession);
         }
      }
   }

   /**
    * Reads the current view's column names with a query that returns no rows (where 0=1). It
    * returns true when the list differs from cols in content or in order, as compared by
    * ListUtils.isEqualList, which tells the caller the view must be rebuilt.
    */
   private boolean updateColumnsName(List cols) throws DfException
   {
      boolean result = true;
      final IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         List<String> oldColsName = new ArrayList<String>();
         final String Dql = "select * from dm_dbo." + getViewName() + " where 0=1";
         query.setDQL(Dql);
         col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

         int count = col.getAttrCount();
         for (int i = 0; i < count ; i++)
         {
            IDfAttr attr = col.getAttr(i);
            String attrName = attr.getName();
            oldColsName.add(attrName);
         }
         result = ListUtils.isEqualList(cols, oldColsName);
      }
      finally
      {
         if (col != null)
         {
            col.close();
         }
      }
      return !result;
   }

   /**
    * Runs a statement in exec mode and steps to the first result row before closing the
    * collection.
    */
   public void execDql(IDfSession session, String dql) throws DfException
   {
      final IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql);
         col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
         col.next();
      }
      finally
      {
         if (col != null)
         {
            col.close();
         }
      }
   }

   /**
    * Reverts cached values first, then the dictionary. The values stay in the cache map.
    */
   @Override
   public void revert() throws DfException
   {
      if (m_dictionaryValues != null)
      {
         final Iterator iterator = m_dictionaryValues.values().iterator();
         while (iterator.hasNext())
         {
            final IDfPersistentObject dictValue = (IDfPersistentObject) iterator.next();
            dictValue.revert();
         }
      }
      super.revert();
   }

   /**
    * Refuses to delete the dictionary while create configs, extended create configs or taxonomies
    * reference it by name. After those checks it destroys all values, orphan relations, the cache
    * entry and the view with its register config, and only then the object itself.
    */
   @Override
   public void destroy() throws DfException
   {
      // On controle si il n'y a aucune config creer a partir de ce dictionnaire
      List<String> result = D2CreateConfig.getCreateConfigDependencies(getSession(),
            "dictionary_name", getObjectName());
      if (result.size() != 0)
      {
         throw new D2DependenciesException(getSession(), getObjectName(), result, "d2_create_config");
      }

      result = D2ExtendedCreateConfig.getCreateConfigDependencies(getSession(), "dictionary_name",
            getObjectName());
      if (result.size() != 0)
      {
         throw new D2DependenciesException(getSession(), getObjectName(), result, "d2_extended_create_config");
      }

      // On controle si le dictionnaire est pas utilisé dans une taxonomie
      final List<String> listTaxonomiesNames = getTaxonomiesNames();
      if (listTaxonomiesNames.size() != 0)
      {
         throw new D2DependenciesException(getSession(), getObjectName(), listTaxonomiesNames, "d2_taxonomy");
      }


      reset();
      DfObjectUtil.destroyOrphanRelations(this);
      D2DictionaryCache.deleteCache(getSession(), getObjectName());
      dropView(true);
      super.destroy();
   }

   @Override
   public String getObjectName() throws DfException
   {
      return getString(DfDocbaseConstants.OBJECT_NAME);
   }

   @Override
   public void setObjectName(String objectName) throws DfException
   {
      setString(DfDocbaseConstants.OBJECT_NAME, objectName);
   }

   @Override
   public String getTitle() throws DfException
   {
      return getString(DfDocbaseConstants.TITLE);
   }

   @Override
   public void setTitle(String title) throws DfException
   {
      setString(DfDocbaseConstants.TITLE, title);
   }

   @Override
   public boolean isAudit()
   {
      return m_audit;
   }

   @Override
   public void setAudit(boolean isAudit)
   {
      m_audit = isAudit;
   }

   /**
    * Reads the manual_order flag, which controls whether values carry an order_no and whether
    * views and exports sort by it.
    */
   public boolean isManualOrder() throws DfException
   {
      return getBoolean("manual_order");
   }

   @Override
   public void setManualOrder(boolean isManualOrder) throws DfException
   {
      // Acts only when the flag changes. Turning manual order off sets every value's order_no to 0
      // in memory. Those values are written by the next save(), which saves dirty cached values.
      if (isManualOrder != isManualOrder())
      {
         setBoolean("manual_order", isManualOrder);
         if (!isManualOrder)
         {
            readAllValues();
            Iterator iterator = m_dictionaryValues.values().iterator();
            while (iterator.hasNext())
            {
               final ID2DictionaryValue dictValue = (ID2DictionaryValue) iterator.next();
               dictValue.setOrderNo(0);
            }
         }
      }
   }

   /**
    * Lower-cases the key before checking it against ISO language codes. Example: "EN" matches
    * because "en" is in the set; "a1" does not, so it is treated as an alias.
    */
   public static boolean isLocale(String localeName)
   {
      return s_setLocales.contains(localeName.toLowerCase());
   }

   /**
    * Maps a key name to the prefix used to build attribute names such as locale_name or
    * alias_value. Null or "" gives "value", "fr" gives "locale", and "code" gives "alias".
    */
   public static String getKeyType(String keyName)
   {
      String result;
      if (keyName == null || keyName.length() == 0)
      {
         result = "value";
      }
      else
      {
         result = isLocale(keyName) ? "locale" : "alias";
      }
      return result;
   }

   @Override
   public int getLocaleCount() throws DfException
   {
      return getValueCount("locale_name");
   }

   @Override
   public String getLocaleName(int pos) throws DfException
   {
      return getRepeatingString("locale_name", pos);
   }

   public String getSecurityGroup() throws DfException
   {
      return getString("security_group");
   }
   
   public String getSearchGroup() throws DfException
   {
      return getString("search_group");
   }
   
   /**
    * Security group as it was before the latest setSecurityGroup call. save() compares against it
    * to decide whether updateACL must run.
    */
   private String previousSecurityGroup = null;
   
   public void setSecurityGroup(String securityGroup) throws DfException
   {
      previousSecurityGroup = this.getSecurityGroup();
      setString("security_group", securityGroup);
   }
   
   public void setSearchGroup(String searchGroup) throws DfException
   {
      setString("search_group", searchGroup);
   }

   public int findLocale(String localeName) throws DfException
   {
      return findString("locale_name", localeName);
   }

   @Override
   public int getAliasCount() throws DfException
   {
      return getValueCount("alias_name");
   }

   @Override
   public String getAliasName(int pos) throws DfException
   {
      return getRepeatingString("alias_name", pos);
   }

   @Override
   public int findAlias(String aliasName) throws DfException
   {
      return findString("alias_name", aliasName);
   }

   /**
    * Destroys every value, loading the cache first if needed, and leaves an empty but non-null
    * cache.
    */
   public void reset() throws DfException
   {
      readAllValues();
      final Iterator iterator = m_dictionaryValues.values().iterator();
      while (iterator.hasNext())
      {
         final IDfPersistentObject dictValue = (IDfPersistentObject) iterator.next();
         dictValue.destroy();
      }
      m_dictionaryValues.clear();
   }

   /**
    * Destroys every value. A value whose destroy throws D2DependenciesException is kept, disabled
    * and left in the cache. iterator.remove drops destroyed values without breaking the iteration.
    */
   public void disableOrDestroy() throws DfException
   {
      readAllValues();
      final Iterator iterator = m_dictionaryValues.values().iterator();
      while (iterator.hasNext())
      {
         final IDfPersistentObject dictValue = (IDfPersistentObject) iterator.next();
         try
         {
            dictValue.destroy();
            iterator.remove();
         }
         catch (D2DependenciesException de)
         {
            ((ID2DictionaryValue) dictValue).setEnabled(false);
         }

      }
   }

   /**
    * Throws C6ObjectNotFoundByNameException if the value is not in the cache. If the current
    * user's permit on the value is below delete, permit 7 is granted to the login user and saved
    * first, so the destroy can go through.
    */
   public void removeValue(String valueName) throws DfException
   {
      final ID2DictionaryValue dictValue = getValueByName(valueName);
      if (((IDfSysObject) dictValue).getPermit() < IDfACL.DF_PERMIT_DELETE)
      {
         ((IDfSysObject) dictValue).grant(getSession().getLoginUserName(), 7, null);
         ((IDfSysObject) dictValue).saveLock();
      }
      ((IDfPersistentObject) dictValue).destroy();
      m_dictionaryValues.remove(valueName);

      if (isAudit())
      {
         DfAuditTrailEx.create(this, "d2_dictionary_remove_value", valueName, null, null, null, null, null);
      }
   }

   public void removeLocale(String localeName) throws DfException
   {
      removeByType("locale", localeName);
   }

   public void removeAlias(String aliasName) throws DfException
   {
      removeByType("alias", aliasName);
   }

   /**
    * Supprime la valeur, l'alias ou la locale d'un dictionaire
    * 
    * @param keyType
    * @param keyName
    * @throws DfException
    */
   public void removeByType(String keyType, String keyName) throws DfException
   {
      if (keyType.equals("value"))
      {
         removeValue(keyName);
      }
      else
      {
         final String attrName = keyType + "_name";
         final String attrNameValue = keyType + "_value";
         final int posValue = findString(attrName, keyName);
         if (posValue != -1)
         {
            remove(attrName, posValue);
            readAllValues();
            final Iterator iterator = m_dictionaryValues.values().iterator();
            while (iterator.hasNext())
            {
               final IDfPersistentObject dictValue = (IDfPersistentObject) iterator.next();
               dictValue.remove(attrNameValue, posValue);
            }
         }
      }
   }

   /**
    * Runs the new-format query listing this dictionary's values. The caller must close the
    * returned collection.
    */
   public IDfCollection getCollectionValues() throws DfException
   {
      final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      final String dql = dqlManager.getDictionaryNewAllValues(getObjectName());
      final IDfQuery query = new DfQuery();
      query.setDQL(dql);
      return query.execute(getSession(), IDfQuery.DF_READ_QUERY);
   }


   /**
    * For a DQL dictionary this runs the stored DQL as written, with no dollar replacement.
    * Otherwise it runs the extended query, whose rows carry the locale_value and alias_value
    * repeating attributes read by the export and getValues paths. The caller closes the
    * collection.
    */
   public IDfCollection getCollectionValuesEx() throws DfException
   {
      final String dql;
      if (isDql())
      {
         dql = getDql();
      }
      else
      {
         final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
         dql = dqlManager.getDictionaryNewAllValuesEx(getObjectName());
      }
      final IDfQuery query = new DfQuery();
      query.setDQL(dql);
      return query.execute(getSession(), IDfQuery.DF_READ_QUERY);
   }

   /**
    * Uses the cache when it is loaded and holds the name. Otherwise it loads that single value by
    * name without filling the cache.
    */
   @Override
   public ID2DictionaryValue getQuickValueByName(String valueName) throws DfException
   {
      ID2DictionaryValue result = null;
      if (m_dictionaryValues != null && m_dictionaryValues.containsKey(valueName))
      {
         result = m_dictionaryValues.get(valueName);
      }
      else
      {
         result = D2DictionaryValue.getInstanceByName(this, valueName);
      }
      return result;
   }

   /**
    * Looks only in the cache, loading it first if needed, so values added in the repository after
    * the load are not found.
    */
   @Override
   public ID2DictionaryValue getValueByName(String valueName) throws DfException
   {
      if (m_dictionaryValues == null)
      {
         readAllValues();
      }

      if (m_dictionaryValues.containsKey(valueName))
      {
         return m_dictionaryValues.get(valueName);
      }
      
      throw new C6ObjectNotFoundByNameException(getSession(), "d2_dictionary_value", getObjectName() + '.' + valueName);
   }

   /**
    * With create=true, newValue returns the existing value if there is one, so this never creates
    * duplicates for a cached name.
    */
   public ID2DictionaryValue getValueByName(String valueName, boolean create) throws DfException
   {
      final ID2DictionaryValue result;
      if (create)
      {
         result = newValue(valueName);
      }
      else
      {
         result = getValueByName(valueName);
      }
      return result;
   }

   /**
    * @return le nombre d'entrées
    */
   public int getValueCount() throws DfException
   {
      int result = 0;
      if (m_dictionaryValues == null)
      {
         final StringBuffer dql = new StringBuffer(128);
         dql.append("select count(r_object_id) as num_value from d2_dictionary_value where dictionary_name = '");
         dql.append(StringUtil.escapeQuote(getObjectName()));
         dql.append('\'');

         final IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            col.next();
            result = col.getInt("num_value");
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }
      else
      {
         result = m_dictionaryValues.size();
      }
      return result;
   }

   /**
    * Cree un nouvel objet en fonction de son nom. Si l'objet existe deja il est retourne. Si
    * l'objet n'existe pas alors un nouvel objet est cree puis retourne.
    * 
    * @param valueName
    * @return l'objet d'entree
    * @throws DfException
    */
   public ID2DictionaryValue newValue(String valueName) throws DfException
   {
      if ((valueName != null) && (valueName.length() != 0))
      {
         ID2DictionaryValue result;
         try
         {
            result = getValueByName(valueName);
         }
         catch (C6ObjectNotFoundByNameException e)
         {
            result = D2DictionaryValue.newObject(this, valueName);
            m_dictionaryValues.put(valueName, result);

            if (isAudit())
            {
               DfAuditTrailEx.create(this, "d2_dictionary_add_value", valueName, null, null, null, null, null);
            }
         }
         return result;
      }
      else
      {
         throw new IllegalArgumentException("Key is empty.");
      }
   }

   /**
    * Returns value name to label pairs, with enabled state, for the given key. For DQL
    * dictionaries the stored query supplies the labels. For stored dictionaries the label is the
    * value's locale or alias entry at the key's position, falling back to the value name when that
    * entry is missing or empty.
    */
   @Override
   public D2DictionaryInfoMap getValues(String keyName, Object attributes) throws DfException
   {
      final D2DictionaryInfoMap result = new D2DictionaryInfoMap(isManualOrder());

      if (isDql())
      {
         final IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            // A locale key such as "fr" is read from the query column "label_fr"; alias keys are
            // used as column names unchanged.
            if (keyName != null && isLocale(keyName))
            {
               keyName = "label_" + keyName;
            }
            // Without caller attributes, every $value or $repeating reference in the DQL is given
            // an empty value so the replaced query can still run.
            if (attributes == null)
            {
               final Map<String, Object> attributesMap = new HashMap<String, Object>();
               final String tmpDql = getDql();
               DfUtilEx.addEmptyValueForDollarValueAndDollarRepeatingValue(tmpDql, attributesMap);
               attributes = attributesMap;
            }
            final String dql = D2DollarReplace.getStringForDql(getDql(), attributes);

            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
               // Rows from a query with no is_enabled column count as enabled.
               final boolean isEnabled = col.hasAttr("is_enabled") 
                     ? col.getBoolean("is_enabled") : true;
               final String valueName = col.getString("name");
               String label = null;
               if (keyName != null)
               {
                  if (col.hasAttr(keyName))
                  {
                     label = col.getString(keyName);
                  }
                  else if (keyName.indexOf("$value(") != -1)
                  {
                     label = DfUtilEx.replaceDollarValue(keyName, col, true);
                  }
               }
               if (label == null || label.length() == 0)
               {
                  label = valueName;
               }

               if (valueName != null && label != null)
               {
                  result.put(isEnabled, valueName, label);
               }
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }
      else
      {
         final String keyType = getKeyType(keyName);
         final String attrName = keyType.equals("value") ? null : keyType + "_name";
         final int posValue = (attrName != null) ? findString(attrName, keyName) : -1;
         // A null or empty key, or a locale or alias name that is not defined, gives labels equal
         // to value names using the basic value collection.
         final boolean isValue = keyType.equals("value") || (posValue == -1);

         final IDfCollection col = isValue ? getCollectionValues() : getCollectionValuesEx();
         try
         {

            while (col.next())
            {

               final boolean isEnabled = col.getBoolean("is_enabled");
               final String valueName = col.getString(DfDocbaseConstants.OBJECT_NAME);
               String label;
               if (isValue)
               {
                  label = valueName;
               }
               else
               {
                  // Example: alias_name [code, short] and key "short" give posValue 1. A value
                  // whose alias_value has only one entry fails the 1 < 1 check, so its label falls
                  // back to its name.
                  label = (posValue < col.getValueCount(keyType + "_value")) ? col.getRepeatingString(keyType + "_value", posValue)
                        : null;
                  if (label == null || label.length() == 0)
                  {
                     label = valueName;
                  }
               }

               if (valueName != null && label != null)
               {
                  result.put(isEnabled, valueName, label);
               }
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }

      return result;
   }

   /**
    * Resolves labels the same way as the stored-value branch of getValues, but leaves out disabled
    * values. The result is an unordered HashMap from value name to label.
    */
   public Map getMapValues(String keyName) throws DfException
   {
      final Map result = new HashMap();

      final String keyType = getKeyType(keyName);
      final String attrName = keyType.equals("value") ? null : keyType + "_name";
      final int posValue = (attrName != null) ? findString(attrName, keyName) : -1;
      final boolean isValue = keyType.equals("value") || (posValue == -1);

      final IDfCollection col = isValue ? getCollectionValues() : getCollectionValuesEx();
      try
      {
         while (col.next())
         {

            if (!col.getBoolean("is_enabled"))
            {
               continue;
            }

            final String valueName = col.getString(DfDocbaseConstants.OBJECT_NAME);
            String label;
            if (isValue)
            {
               label = valueName;
            }
            else
            {
               label = (posValue < col.getValueCount(keyType + "_value")) ? col.getRepeatingString(keyType + "_value", posValue)
                     : null;
               if (label == null || label.length() == 0)
               {
                  label = valueName;
               }
            }

            result.put(valueName, label);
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
    * Lists the names of taxonomies that use this dictionary; destroy() refuses to run while this
    * list is non-empty.
    */
   public List<String> getTaxonomiesNames() throws DfException
   {
      final List<String> result = new ArrayList<String>();
      final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      final String dql = dqlManager.getDictionaryTaxonomiesNames(getObjectName());
      final IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql);
         col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
         while (col.next())
         {
            final String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
            result.add(objectName);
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

   @Override
   public XmlNode getXmlExport() throws DfException
   {
      final XmlNode result = new XmlNodeImpl("d2_dictionary");
      result.setAttribute(DfDocbaseConstants.OBJECT_NAME, getObjectName());
      result.setAttribute(DfDocbaseConstants.TITLE, getTitle());
      result.setAttribute("lock_config", isLocked());
      List<String> parentsConfig = getParentsConfig();
      String strParentsConfig = ArrayUtil.join(parentsConfig, "\u00ac");
      result.setAttribute("parents_config", strParentsConfig);      
      List<String> applicationList = getApplicationNames();
      String applications = ArrayUtil.join(applicationList, "\u00ac");
      result.setAttribute("application_names", applications);
      
      result.setAttribute("security_group", getSecurityGroup());
      result.setAttribute("search_group", getSearchGroup());
      result.setAttribute("version", getVersion());
      result.setAttribute("is_versioned", isVersioned());
      result.setAttribute("manual_order", isManualOrder());
      result.setAttribute("create_view_option", getCreateViewOption());
      result.setAttribute("is_dql", isDql());
      result.setAttribute("is_dql_cache", isDqlCache());
      result.setAttribute("dql", getDql());

      final Map labelValues = getLabelValues();
      Iterator iterator = labelValues.entrySet().iterator();
      while (iterator.hasNext())
      {
         final Map.Entry e = (Map.Entry) iterator.next();
         String locale = (String) e.getKey();
         final String value = (String) e.getValue();
         result.setAttribute("label_" + locale, value);
      }

      if (!isDql())
      {
         final IDfCollection col = getCollectionValuesEx();
         try
         {

            while (col.next())
            {
                XmlNode xmlDictValue = result.appendChildNode("d2_dictionary_value");
                xmlDictValue.setAttribute(DfDocbaseConstants.OBJECT_NAME, col.getString("object_name"));
                xmlDictValue.setAttribute("is_enabled", col.getBoolean("is_enabled"));
                xmlDictValue.setAttribute("order_no", col.getInt("order_no"));

                // The alias and locale counts come from the dictionary, not the row, so every
                // value exports the same set of names in the dictionary's position order.
                int aliasCount = getAliasCount();
                for (int i = 0; i < aliasCount; i++)
                {
                	XmlNode xmlAlias = xmlDictValue.appendChildNode("alias");
	                xmlAlias.setAttribute("name", getAliasName(i));
	                xmlAlias.setAttribute("value",  (i < col.getValueCount("alias_value")) 
	                      ? col.getRepeatingString("alias_value", i) : "") ;
                }
                int localeCount = getLocaleCount();
                for (int i = 0; i < localeCount; i++)
                {
                	XmlNode xmlLocale = xmlDictValue.appendChildNode("locale");
	                xmlLocale.setAttribute("name", getLocaleName(i));
	                xmlLocale.setAttribute("value", (i < col.getValueCount("locale_value")) 
	                      ? col.getRepeatingString("locale_value", i) : "");
                }                
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }
      return result;
   }

   /**
    * Replaces this dictionary's settings and values from an exported d2_dictionary node, with
    * auditing off. A DQL dictionary destroys its stored values and takes the new DQL. A stored
    * dictionary first destroys its existing values, disabling those still referenced, and then
    * re-adds values from the child nodes. The dictionary object itself is not saved here.
    */
   public void importXml(XmlNode xmlImport) throws DfException
   {
      setAudit(false);
      final StringBuffer errorBuffer = new StringBuffer();
      setObjectName(xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME));
      setSearchGroup(xmlImport.getStringAttribute("search_group"));
      setTitle(xmlImport.getStringAttribute(DfDocbaseConstants.TITLE));
      setLocked(xmlImport.getBooleanAttribute("lock_config", false));
      
      String strParentsConfig = xmlImport.getStringAttribute("parents_config");
      if (StringUtil.isNullOrEmpty(strParentsConfig))
      {
         strParentsConfig = null;
      }
      List<String> parentsConfig = StringUtil.split(strParentsConfig, "\u00ac");
      setParentsConfig(parentsConfig);      
      
      String applications = xmlImport.getStringAttribute("application_names");
      List<String> applicationList = StringUtil.split(applications, "\u00ac");
      setApplicationNames(applicationList);

      setSecurityGroup(xmlImport.getStringAttribute("security_group"));
      setVersioned(xmlImport.getBooleanAttribute("is_versioned", false));
      // is_dql is set before the branch and before setDql, because setDql reads its columns only
      // when isDql() is true.
      setIsDql(xmlImport.getBooleanAttribute("is_dql", false));

      if (isDql())
      {
         reset();
         setIsDqlCache(xmlImport.getBooleanAttribute("is_dql_cache", false));
         final String qualification = xmlImport.getStringAttribute("dql");
         // A failing DQL is recorded in errorBuffer instead of stopping the import. The error is
         // thrown at the end, after every other setting has been applied.
         try
         {
            setDql(qualification);
         }
         catch (DfException e)
         {
            errorBuffer.append("\n");
            errorBuffer.append("Error importing D2 DQL dictionary ");
            errorBuffer.append(getObjectName());
            errorBuffer.append(" : ");
            errorBuffer.append(qualification);
            errorBuffer.append(" (");
            errorBuffer.append(e.getLocalizedMessage().replaceAll("\n", ""));
            errorBuffer.append(").");
         }
      }
      else
      {
         disableOrDestroy();
      }
      setManualOrder(xmlImport.getBooleanAttribute("manual_order", false));
      setCreateViewOption(xmlImport.getBooleanAttribute("create_view_option", false));

      // Title labels are read only for the locales listed in the repository config's dd_locales. A
      // locale with no label_<locale> attribute is stored with whatever getStringAttribute returns
      // for it.
      final IDfTypedObject docbaseConfig = getSession().getDocbaseConfig();
      final int iCount = docbaseConfig.getValueCount("dd_locales");
      final List aLocale = new ArrayList();
      final List aLabels = new ArrayList();
      for (int i = 0; i < iCount; i++)
      {
         String locale = docbaseConfig.getRepeatingString("dd_locales", i);
         aLocale.add(locale);
         aLabels.add(xmlImport.getStringAttribute("label_" + locale));
      }
      setLabelValues(aLocale, aLabels);

      // A version attribute that is not a number is ignored, and the current version is kept.
      final String strVersion = xmlImport.getStringAttribute("version");
      try
      {
         if (strVersion != null && strVersion.length() != 0)
         {
            final int version = Integer.parseInt(strVersion);
            setVersion(version);
         }
      }
      catch (NumberFormatException e)
      {
         // nothing
      }

      if (!isDql())
      {
         final int count = xmlImport.getChildNodeCount();
         for (int i = 0; i < count; i++)
         {
            final XmlNode xmlChild = xmlImport.getChildNode(i);

            // Values kept by disableOrDestroy because of dependencies are found again here, so
            // their enabled state is taken from the XML. The default when is_enabled is absent is
            // false.
            final ID2DictionaryValue dictValue = getValueByName(xmlChild
                  .getStringAttribute(DfDocbaseConstants.OBJECT_NAME), true);
            dictValue.setEnabled(xmlChild.getBooleanAttribute("is_enabled", false));
            
            int orderNo = 0;
            String strOrderNo = xmlChild.getStringAttribute("order_no");
            if (strOrderNo != null && strOrderNo.length() != 0)
            {
               // A non-numeric order_no throws NumberFormatException, which is not caught here.
               orderNo = Integer.parseInt(strOrderNo);
            }
            dictValue.setOrderNo(orderNo);
            
            int nbAliasLocales = xmlChild.getChildNodeCount();
            for (int j = 0; j < nbAliasLocales; j++)
            {
            	XmlNode xmlAliasLocales = xmlChild.getChildNode(j);
               // The child element name ("alias" or "locale") is passed as the key type, together
               // with the name and value attributes.
               dictValue.setValueByType(xmlAliasLocales.getName(), xmlAliasLocales.getStringAttribute("name"),
            		   xmlAliasLocales.getStringAttribute("value"));
            }

            if (((IDfPersistentObject) dictValue).isDirty())
            {
               ((IDfPersistentObject) dictValue).save();
            }
         }
      }

      if (errorBuffer.length() != 0)
      {
         final Map attributes = new HashMap();
         attributes.put("error", errorBuffer.toString());
         throw new D2ImportXmlException(getSession(), attributes);
      }
   }

   /**
    * Same flow as importXml, but for the configuration export layout. Scalar settings come from
    * getFirstValueForXmlImport, title labels from two parallel nodes named label_locale and
    * label_value, and values from the d2_dictionary node under content.
    */
   public void importXmlConfig(XmlNode xmlImport) throws DfException
   {
      setAudit(false);

      final StringBuffer errorBuffer = new StringBuffer();
      setObjectName(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME));
      setSearchGroup(xmlImport.getFirstValueForXmlImport("search_group"));
      setTitle(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.TITLE));
      setLocked(xmlImport.getFirstValueForXmlImportBoolean("lock_config", false));
      
      String strParentsConfig = xmlImport.getFirstValueForXmlImport("parents_config");
      if (StringUtil.isNullOrEmpty(strParentsConfig))
      {
         strParentsConfig = null;
      }
      List<String> parentsConfig = StringUtil.split(strParentsConfig, "\u00ac");
      setParentsConfig(parentsConfig);
      
      String applications = xmlImport.getFirstValueForXmlImport("application_names");
      List<String> applicationList = StringUtil.split(applications, "\u00ac");
      setApplicationNames(applicationList);      
      setSecurityGroup(xmlImport.getFirstValueForXmlImport("security_group"));
      setVersioned(xmlImport.getFirstValueForXmlImportBoolean("is_versioned", false));
      setIsDql(xmlImport.getFirstValueForXmlImportBoolean("is_dql", false));      
      if (this.isDql())
      {
         reset();
         setIsDqlCache(xmlImport.getFirstValueForXmlImportBoolean("is_dql_cache", false));
         final String qualification = xmlImport.getFirstValueForXmlImport("dql");
         try
         {
            setDql(qualification);
         }
         catch (DfException e)
         {
            errorBuffer.append("\n");
            errorBuffer.append("Error importing D2 DQL dictionary ");
            errorBuffer.append(getObjectName());
            errorBuffer.append(" : ");
            errorBuffer.append(qualification);
            errorBuffer.append(" (");
            errorBuffer.append(e.getLocalizedMessage().replaceAll("\n", ""));
            errorBuffer.append(").");
         }
      }
      else
      {
         disableOrDestroy();
      }
      setManualOrder(xmlImport.getFirstValueForXmlImportBoolean("manual_order", false));
      setCreateViewOption(xmlImport.getFirstValueForXmlImportBoolean("create_view_option", false));
      final XmlNode locales = xmlImport.getFirstXmlNodeByAttribute("name","label_locale");
      final XmlNode values = xmlImport.getFirstXmlNodeByAttribute("name","label_value");
      final List<String> aLocale = new LinkedList<String>();
      final List<String> aLabels = new LinkedList<String>();
      // Locales and labels are paired by index. When label_value has fewer children than
      // label_locale, the extra locales get a null label.
      for (int i=0; i< locales.getChildNodeCount(); i++)
      {
         String locale = locales.getChildNode(i).getStringAttribute("value");
         String value = ( i < values.getChildNodeCount() ) ? values.getChildNode(i).getStringAttribute("value") : null;
         aLocale.add(locale);
         aLabels.add(value);
      }
      setLabelValues(aLocale,aLabels);

      final String strVersion = xmlImport.getFirstValueForXmlImport("version");
      try
      {
         if (strVersion != null && strVersion.length() != 0)
         {
            final int version = Integer.parseInt(strVersion);
            setVersion(version);
         }
      }
      catch (NumberFormatException e)
      {
         // nothing
      }
      
      if (!this.isDql())
      {
         final XmlNode dictionaryNode = xmlImport.getFirstXmlNode("content").getFirstXmlNode("d2_dictionary");
         final int count = dictionaryNode.getChildNodeCount();
         for (int i = 0; i < count; i++)
         {
            final XmlNode xmlChild = dictionaryNode.getChildNode(i);
            final ID2DictionaryValue dictValue = getValueByName(xmlChild
                  .getStringAttribute(DfDocbaseConstants.OBJECT_NAME), true);
            dictValue.setEnabled(xmlChild.getBooleanAttribute("is_enabled", false));
            
            int orderNo = 0;
            String strOrderNo = xmlChild.getStringAttribute("order_no");
            if (strOrderNo != null && strOrderNo.length() != 0)
            {
               orderNo = Integer.parseInt(strOrderNo);
            }
            dictValue.setOrderNo(orderNo);
            
            int nbAliasLocales = xmlChild.getChildNodeCount();
            for (int j = 0; j < nbAliasLocales; j++)
            {
               XmlNode xmlAliasLocales = xmlChild.getChildNode(j);
               dictValue.setValueByType(xmlAliasLocales.getName(), xmlAliasLocales.getStringAttribute("name"),
                     xmlAliasLocales.getStringAttribute("value"));
            }
            if (((IDfPersistentObject) dictValue).isDirty())
            {
               ((IDfPersistentObject) dictValue).save();
            }
         }
      }
      
      if (errorBuffer.length() != 0)
      {
         final Map attributes = new HashMap();
         attributes.put("error", errorBuffer.toString());
         throw new D2ImportXmlException(getSession(), attributes);
      }
   }

   /**
    * Writes the XML from getXmlExport to a new temp file; the caller owns the returned file.
    */
   public File exportXml() throws DfException, IOException
   {
      final StopWatch stopWatch = new StopWatch(true);
      final File result = FileUtil.createTempFile("xml");
      final XmlDocument xmlExport = new XmlDocumentImpl();
      xmlExport.setRootXmlNode(getXmlExport());
      xmlExport.save(result);

      LOG.debug("exportXml {} - {}", result, stopWatch);

      return result;
   }

   /**
    * Writes one sheet, named from the dictionary name. Row 0 holds two unlabeled header cells, for
    * enabled state and name, then locale names and then alias names. Each following row holds 1.0
    * or 0.0 for enabled, the value name, and its labels. With locales [en, fr], alias index 0
    * lands in column 0 + 2 + 2 = 4.
    */
   public File exportExcel() throws DfException, IOException
   {
      final StopWatch stopWatch = new StopWatch(true);

      final Workbook workbook = new HSSFWorkbook();
      final Sheet sheet = workbook.createSheet(DfUtilEx.getExcelSheetName(getObjectName()));

      final CellStyle titleCellStyle = workbook.createCellStyle();
      final Font titleFont = workbook.createFont();
      titleFont.setFontHeightInPoints((short) 10);
      titleFont.setBold(true);
      titleCellStyle.setFont(titleFont);
      titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
      titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

      Row row = sheet.createRow(0);
      Cell cell = row.createCell(0);
      cell.setCellStyle(titleCellStyle);
      ExcelHelper.setCellValue(cell, ""); // enable state

      cell = row.createCell(1);
      cell.setCellStyle(titleCellStyle);
      ExcelHelper.setCellValue(cell, ""); // name

      for (int i = 0; i < getLocaleCount(); i++)
      {
         String localeName = getLocaleName(i);
         cell = row.createCell(i + 2);
         cell.setCellStyle(titleCellStyle);
         ExcelHelper.setCellValue(cell, localeName);
      }

      for (int i = 0; i < getAliasCount(); i++)
      {
         String aliasName = getAliasName(i);
         cell = row.createCell(i + getLocaleCount() + 2);
         cell.setCellStyle(titleCellStyle);
         ExcelHelper.setCellValue(cell, aliasName);
      }

      // Freezes the header row so it stays visible while scrolling.
      sheet.createFreezePane(0, 1, 0, 1);

      int rowNumber = 1;

      final IDfCollection col = getCollectionValuesEx();
      try
      {
         while (col.next())
         {
            row = sheet.createRow(rowNumber++);

            boolean isEnabled = true;
            if (col.hasAttr("is_enabled"))
            {
               isEnabled = col.getBoolean("is_enabled");
            }
            cell = row.createCell(0);
            ExcelHelper.setCellValue(cell, isEnabled ? 1.0 : 0.0);
            
            // Stored-value rows carry object_name, while a DQL dictionary's rows carry name; a row
            // with neither gets an empty name.
            String name = "";
            if (col.hasAttr(DfDocbaseConstants.OBJECT_NAME))
            {
               name = col.getString(DfDocbaseConstants.OBJECT_NAME);
            }
            else if (col.hasAttr("name"))
            {
               name = col.getString("name");
            }
            
            cell = row.createCell(1);
            ExcelHelper.setCellValue(cell, name);

            for (int i = 0; i < getLocaleCount(); i++)
            {
               String locale;
               // DQL rows expose locale labels as label_<locale> columns and aliases as columns
               // named after the alias. Stored rows use positions in locale_value and alias_value.
               if (isDql())
               {
                  locale = col.getString("label_" + getLocaleName(i));
               }
               else
               {
                  locale = (i < col.getValueCount("locale_value")) ? col
                        .getRepeatingString("locale_value", i) : "";
               }
               cell = row.createCell(i + 2);
               ExcelHelper.setCellValue(cell, locale);
            }

            for (int i = 0; i < getAliasCount(); i++)
            {
               String alias;
               if (isDql())
               {
                  alias = col.getString(getAliasName(i));
               }
               else
               {
                  alias = (i < col.getValueCount("alias_value")) ? col
                        .getRepeatingString("alias_value", i) : "";
               }
               cell = row.createCell(i + getLocaleCount() + 2);
               ExcelHelper.setCellValue(cell, alias);
            }
         }

         // Columns are auto-sized only after all rows are written, so the widths fit the data.
         for (int i = 0; i < 2 + getLocaleCount() + getAliasCount(); i++)
         {
            sheet.autoSizeColumn(i);
         }
      }
      finally
      {
         if (col != null)
         {
            col.close();
         }
      }

      final File result = FileUtil.createTempFile("xls");

      OutputStream out = null;
      try
      {
         out = new BufferedOutputStream(new FileOutputStream(result));
         workbook.write(out);
      }
      finally
      {
         if (out != null)
         {
            out.close();
         }
      }

      LOG.debug("exportExcel {} - {}", result, stopWatch);

      return result;
   }

   /**
    * Writes the same layout as exportExcel, with every field followed by the separator and lines
    * ending in CRLF. With separator ';', locale en and alias code, the header is ";;en;code;" and
    * a row is "1;red;Rouge;R;". The line ending is appended after the trailing separator.
    */
   public File exportCsv(char separator) throws DfException, IOException
   {
      final StopWatch stopWatch = new StopWatch(true);

      final StringBuffer csvContent = new StringBuffer();
      csvContent.append(separator); // enable state
      csvContent.append(separator); // name
      final int localeCount = getLocaleCount();
      for (int i = 0; i < localeCount; i++)
      {
         csvContent.append(StringUtil.toCsvField(getLocaleName(i), separator));
         csvContent.append(separator);
      }
      final int aliasCount = getAliasCount();
      for (int i = 0; i < aliasCount; i++)
      {
         csvContent.append(StringUtil.toCsvField(getAliasName(i), separator));
         csvContent.append(separator);
      }
      csvContent.append("\r\n");

      final IDfCollection col = getCollectionValuesEx();
      try
      {
         while (col.next())
         {
            boolean isEnabled = true;
            if (col.hasAttr("is_enabled"))
            {
               isEnabled = col.getBoolean("is_enabled");
            }
            csvContent.append(isEnabled ? 1 : 0);
            csvContent.append(separator);
            
            String name = "";
            if (col.hasAttr(DfDocbaseConstants.OBJECT_NAME))
            {
               name = col.getString(DfDocbaseConstants.OBJECT_NAME);
            }
            else if (col.hasAttr("name"))
            {
               name = col.getString("name");
            }
            
            csvContent.append(StringUtil.toCsvField(name, separator));
            
            csvContent.append(separator);

            for (int i = 0; i < localeCount; i++)
            {
               String locale;
               if (isDql())
               {
                  locale = col.getString("label_" + getLocaleName(i));
               }
               else
               {
                  locale = (i < col.getValueCount("locale_value")) ? col
                        .getRepeatingString("locale_value", i) : "";
               }
               csvContent.append(StringUtil.toCsvField(locale, separator));
               csvContent.append(separator);
            }
            for (int i = 0; i < aliasCount; i++)
            {
               String alias;
               if (isDql())
               {
                  alias = col.getString(getAliasName(i));
               }
               else
               {
                  alias = (i < col.getValueCount("alias_value")) ? col
                        .getRepeatingString("alias_value", i) : "";
               }
               csvContent.append(StringUtil.toCsvField(alias, separator));
               csvContent.append(separator);
            }
            csvContent.append("\r\n");
         }
      }
      finally
      {
         if (col != null)
         {
            col.close();
         }
      }

      final File result = FileUtil.createCSVFile(csvContent);
      
      LOG.debug("exportCsv {} - {}", result, stopWatch);

      return result;
   }

   /**
    * CSV import expects the exported layout: enabled state in the first column, and headers taken
    * from the first row.
    */
   @Override
   public void importCsv(File csvFile, char separatorChar, boolean overwrite) throws DfException, IOException,
         SAXException, ParserConfigurationException
   {
      importFileEx(csvFile, separatorChar, overwrite, null, true, false, "csv");
   }

   @Override
   public void importExcel(File excelFile, boolean overwrite) throws DfException, IOException, SAXException,
         ParserConfigurationException
   {
      importFileEx(excelFile, ' ', overwrite, null, true, false, "xls");
   }
   
   /**
    * Passes an empty import type, so importFileEx picks the format from the file name alone.
    */
   public void importFile(File importFile, char separatorChar, boolean overwrite, boolean validateDTD) throws DfException, IOException, SAXException,
   ParserConfigurationException
   {
      importFile(importFile, separatorChar, overwrite, null, true, validateDTD);
   }
   
   @Override
   public void importXml(File importFile, boolean validateDTD, boolean overwrite) throws DfException, IOException, SAXException,
   ParserConfigurationException
   {
      importFileEx(importFile, ' ', overwrite, null, true, validateDTD, "xml");
   }

   /**
    * Importe les donnees depuis un fichier
    * 
    * @param importFile
    * @param overwrite
    * @param headers
    *           (ex: {null, "en", "de", "a1", "a2"})
    * @param firstColumnIsEnabled
    *           : premiere colonne contient la valeur is_enabled
    * @throws DfException
    * @throws IOException
    * @throws SAXException 
    * @throws ParserConfigurationException 
    */
   public void importFile(File importFile, char separatorChar, boolean overwrite, String[] headers, boolean firstColumnIsEnabled, boolean validateDTD) throws DfException,
         IOException, SAXException, ParserConfigurationException
   {
      importFileEx(importFile,  separatorChar, overwrite, headers, firstColumnIsEnabled, validateDTD,"");
   }
   
   /**
    * Chooses the import path by the given type, or otherwise by the file name ending. Auditing is
    * on only when not overwriting. XML goes to importXmlData as data only. Excel and CSV are read
    * into a row array and passed to importData, together with a snapshot of the existing value
    * names when overwriting.
    */
   protected void importFileEx(File importFile, char separatorChar, boolean overwrite, String[] headers, boolean firstColumnIsEnabled, boolean validateDTD, String importType) throws DfException,
   IOException, SAXException, ParserConfigurationException
   {
      setAudit(!overwrite);
      if (importType.equals("xml") || importFile.toString().toLowerCase().endsWith("xml"))
      {
         final XmlDocument xmlDocument = XmlUtil.loadFromFile(importFile);
         importXmlData(xmlDocument.getRootXmlNode(), validateDTD, overwrite, true);
      }
      else
      {
         readAllValues();
         Set oldValues = null;
         if (overwrite)
         {
            // The snapshot is a copy, so importData can remove names from it while the cache stays
            // unchanged; the names left at the end are the values missing from the file.
            oldValues = new HashSet(m_dictionaryValues.keySet());
         }

         final String[][] newValues;
         if (importType.equals("xls") || importFile.toString().toLowerCase().endsWith("xls"))
         {
            
           newValues = DfQueryToExcel.readExcelFile(importFile);
         }
         else
         {
            final Reader reader = FileUtil.getReaderForCSV(importFile);
            try
            {
               final CSVReader csvParser = new CSVReader(reader,separatorChar);
               final List<String[]> listVals = csvParser.readAll();
               newValues = new String[listVals.size()][];
               listVals.toArray(newValues);
            }
            finally
            {
               // The reader is closed once reading ends, whether or not it succeeded.
               reader.close();
            }
         }
         
         importData(overwrite, headers, firstColumnIsEnabled, oldValues, newValues);
      }
   }
   
   /**
    * Imports an XML d2_dictionary node, optionally validated against the DTD stored in the
    * repository first. A missing DTD skips validation; an invalid document throws SAXException
    * before anything changes. importDataOnly limits the import to values, or to the DQL for a DQL
    * dictionary. The import ends with save().
    */
   public void importXmlData(XmlNode xmlImport, boolean checkDTD, boolean overwrite, boolean importDataOnly) throws DfException,
   IOException, SAXException, ParserConfigurationException
   {
      boolean importOk = true;
      
      /* check dtd */
      if (checkDTD)
      {
         try
         {
            ExtendedCheckErrorHandler checkHandler = validate(new XmlDocumentImpl(xmlImport));
            importOk = checkHandler.isValid();
            LOG.debug("DTD Validation : " + importOk);
            if (!importOk)
            {
               LOG.error("DTD Validation failed", checkHandler.getException());
               throw new SAXException("DTD Validation failed: " + checkHandler.getException().getMessage(), checkHandler.getException());
            }
            if (checkHandler.getWarning()!=null)
            {
               LOG.warn("Warning errors while parsing", checkHandler.getWarning());
            }
         }
         catch (FileNotFoundException nfe)
         {
            LOG.warn("DTD Validation skipped, no dtd file in docbase");
            importOk = true;
         }                     
      }

      if (importOk)
      {
         if (!importDataOnly)
         {
            setTitle(xmlImport.getStringAttribute(DfDocbaseConstants.TITLE));
            setSearchGroup(xmlImport.getStringAttribute("search_group"));
            setSecurityGroup(xmlImport.getStringAttribute("security_group"));
            setManualOrder(xmlImport.getBooleanAttribute("manual_order", false));
            setVersioned(xmlImport.getBooleanAttribute("is_versioned", false));
         }
         if (isDql())
         {
            if (!importDataOnly){
               setIsDqlCache(xmlImport.getBooleanAttribute("is_dql_cache", false));
            }
            setDql(xmlImport.getStringAttribute("dql"));
         }
         else
         {
            /* loading existing values */
            readAllValues();
            
            // Locales and aliases that do not appear as alias or locale children of the node
            // returned by getFirstXmlNode("d2_dictionary_value") are removed, together with their
            // positions on every value.
            if (overwrite)
            {
               // exclude locales and aliases not present into import
               // clone array of existing locales (before import)
               List<String> listExistingLocale = new ArrayList<String>();
               for (int i=0; i<getLocaleCount(); i++)
               {
                  listExistingLocale.add(getLocaleName(i));
               }

               // clone array of existing alias (before import)
               List<String> listExistingAlias = new ArrayList<String>();
               for (int i=0; i<getAliasCount(); i++)
               {
                  listExistingAlias.add(getAliasName(i));
               }
               
               // compare to find locale/alias not present into import for
               // removing
               final XmlNode tmpParentNode = xmlImport.getFirstXmlNode("d2_dictionary_value");
               if (tmpParentNode !=null)
               {
                  for (int i=0; i< tmpParentNode.getChildNodeCount(); i++)
                  {
                     final XmlNode tmpChildNode = tmpParentNode.getChildNode(i);
                     final String tmpName = tmpChildNode.getStringAttribute("name");
                     if ("alias".equals(tmpChildNode.getName()))
                     {
                        listExistingAlias.remove(tmpName);
                     }
                     else if ("locale".equals(tmpChildNode.getName()))
                     {
                        listExistingLocale.remove(tmpName);
                     }
   
                  }
               }

               // remove unused locales/alias
               for (int i=0; i<listExistingLocale.size(); i++)
               {
                  removeByType("locale", listExistingLocale.get(i).toString());
               }
               for (int i=0; i<listExistingAlias.size(); i++)
               {
                  removeByType("alias", listExistingAlias.get(i).toString());
               }
                                                      
            }

            // Starts as every cached value name. Names handled in the loop below are taken out, so
            // what remains at the end is the values to remove when overwriting.
            List<String> remainingKeys = new ArrayList<String>();
            for (Iterator<String> it = m_dictionaryValues.keySet().iterator(); it.hasNext();)
            {
               remainingKeys.add(it.next());
            }
            
            /* importing values */
            for (int indexKey=0; indexKey < xmlImport.getChildNodeCount(); indexKey++)
            {
               final XmlNode tmpParentNode = xmlImport.getChildNode(indexKey);
               final String currentKey = tmpParentNode.getStringAttribute("object_name");
               // Existing values are updated only when overwriting; values not yet in the
               // dictionary are created and filled in either case.
               if (m_dictionaryValues.containsKey(currentKey))
               {
                  if (overwrite)
                  {
                     final ID2DictionaryValue dictValue = getValueByName(currentKey,false);
                     setValuesFromXmlNode(tmpParentNode, dictValue);
                     remainingKeys.remove(currentKey);
                  }
               }
               else
               {
                  final ID2DictionaryValue dictValue = getValueByName(currentKey,true);
                  setValuesFromXmlNode(tmpParentNode, dictValue);
                  remainingKeys.remove(currentKey);
               }
            }
            
            // suppression des valeurs ne faisant pas parties de l'importation
            if (overwrite && remainingKeys.size() > 0)
            {
               // Each leftover value is removed; one that throws D2DependenciesException is
               // disabled and kept instead.
               for (Iterator iterator = remainingKeys.iterator(); iterator.hasNext();)
               {
                  final String valueName = (String) iterator.next();
                  try
                  {
                     removeValue(valueName);
                  }
                  catch (D2DependenciesException e)
                  {
                     final ID2DictionaryValue dictValue = getValueByName(valueName);
                     dictValue.setEnabled(false);
                  }
               }
            }            
         }

         save();
      }
   }
   
   /**
    * valorisation des differentes valeurs depuis la source XML
    * @param tmpParentNode
    * @param dictValue
    * @throws DfException
    */
   private void setValuesFromXmlNode(XmlNode tmpParentNode, ID2DictionaryValue dictValue) throws DfException
   {
      dictValue.setEnabled(tmpParentNode.getBooleanAttribute("is_enabled", true));
      
      // locales and alias values
      for (int indexValue=0; indexValue < tmpParentNode.getChildNodeCount(); indexValue++)
      {
         final XmlNode tmpChildNode = tmpParentNode.getChildNode(indexValue);
         if ("alias".equals(tmpChildNode.getName()))
         {
            dictValue.setAliasValue(tmpChildNode.getStringAttribute("name"),
                  tmpChildNode.getStringAttribute("value"));
         }
         else if ("locale".equals(tmpChildNode.getName()))
         {
            dictValue.setLocaleValue(tmpChildNode.getStringAttribute("name"),
                  tmpChildNode.getStringAttribute("value"));
         }
      }

      // manual order
      if (this.isManualOrder())
      {
         dictValue.setOrderNo(Integer.parseInt(tmpParentNode.getStringAttribute("order_no")));
      }
      
      ((IDfPersistentObject)dictValue).save();
   }

   /**
    * Importe les données depuis un tableau
    * 
    * @param overwrite
    *           overwrite les valeurs
    * @param headers
    *           headers
    * @param firstColumnIsEnabled
    *           first column is_enabled
    * @param oldValues
    *           anciens dictionnaires
    * @param newValues
    *           nouveaux dictionnaires
    * @throws DfException
    */
   private void importData(boolean overwrite, String[] headers, boolean firstColumnIsEnabled, Set oldValues, String[][] newValues)
         throws DfException
   {
      final int colCount = newValues[0].length;
      final int rowCount = newValues.length;

      if (overwrite)
      {
         final Set<String> aliasLocales = new HashSet<String>();
         for (int i = 0; i < getAliasCount(); i++)
         {
            aliasLocales.add(getAliasName(i));
         }
         for (int i = 0; i < getLocaleCount(); i++)
         {
            aliasLocales.add(getLocaleName(i));
         }

         // Header column 0 is skipped; the exported name column header is "", so empty headers are
         // skipped as well.
         for (int c = 1; c < colCount; c++)
         {
            final String head;
            if (headers == null)
            {
               head = newValues[0][c];
            }
            else
            {
               head = headers[c];
            }

            if (head != null && head.length() != 0)
            {
               aliasLocales.remove(head);
            }
         }

         for (Iterator iterator = aliasLocales.iterator(); iterator.hasNext();)
         {
            final String keyName = (String) iterator.next();
            removeByType(getKeyType(keyName), keyName);
         }
      }

      // Example with header ";;fr;code" and row "1;red;Rouge;R": the value is enabled because the
      // first cell equals "1", colStart becomes 1, the name is "red", then fr receives "Rouge" and
      // code receives "R".
      for (int r = 1; r < rowCount; r++)
      {
         int colStart = 0;
         final boolean isEnabled = firstColumnIsEnabled ? newValues[r][colStart].equals("1") : true;
         // Le compteur tient compte de la la premier colonne is_enabled
         if (firstColumnIsEnabled)
         {
            colStart++;
         }

         final String valueName = newValues[r][colStart];
         if (valueName == null || valueName.length() == 0)
         {
            continue;
         }

         if (overwrite && oldValues != null && oldValues.contains(valueName))
         {
            oldValues.remove(valueName);
         }

         final ID2DictionaryValue dictValue = getValueByName(valueName, true);
         dictValue.setEnabled(isEnabled);

         if (this.isManualOrder())
         {
            // In manual order the row index sets the order, so the first data row gets 0.
            dictValue.setOrderNo(r-1);
         }

         for (int c = colStart + 1; c < colCount; c++)
         {
            final String head;
            if (headers == null)
            {
               head = newValues[0][c];
            }
            else
            {
               head = headers[c];
            }

            if (head != null && head.length() != 0)
            {
               final String cellValue = newValues[r][c];
               dictValue.setLabelValue(head, cellValue);
            }
         }

         if (((IDfPersistentObject) dictValue).isDirty())
         {
            ((IDfPersistentObject) dictValue).save();
         }
      }

      // oldValues now holds only the names that no row mentioned.
      if (overwrite)
      {
         if (oldValues != null)
         {
            for (Iterator iterator = oldValues.iterator(); iterator.hasNext();)
            {
               final String valueName = (String) iterator.next();
               try
               {
                  removeValue(valueName);
               }
               catch (D2DependenciesException e)
               {
                  final ID2DictionaryValue dictValue = getValueByName(valueName);
                  dictValue.setEnabled(false);
               }
            }
         }
      }

      save();
   }

   /**
    * Importe les éléments depuis un ResourceBundle dans une colonne (aliasName)
    * 
    * @param bundle
    * @param aliasName
    *           (ex: null, "fr", "en", ...)
    * @throws DfException
    */
   public void importBundle(ResourceBundle bundle, String aliasName) throws DfException
   {
      Enumeration keys = bundle.getKeys();
      while (keys.hasMoreElements())
      {
         final String valueName = (String) keys.nextElement();

         // Si le nom est vide on passe a la valeur suivante
         if (valueName == null || valueName.length() == 0)
         {
            continue;
         }

         final ID2DictionaryValue dictValue = getValueByName(valueName, true);
         dictValue.setEnabled(true);
         dictValue.setLabelValue(aliasName, bundle.getString(valueName));

         if (((IDfPersistentObject) dictValue).isDirty())
         {
            ((IDfPersistentObject) dictValue).save();
         }
      }

      save();
   }

   /**
    * Importe les éléments depuis des Properties dans une colonne (aliasName)
    * 
    * @param properties
    * @param aliasName
    *           (ex: null, "fr", "en", ...)
    * @throws DfException
    */
   public void importProperties(Properties properties, String aliasName) throws DfException
   {
      Enumeration keys = properties.keys();
      while (keys.hasMoreElements())
      {
         final String valueName = (String) keys.nextElement();

         // Si le nom est vide on passe a la valeur suivante
         if (valueName == null || valueName.length() == 0)
         {
            continue;
         }

         final ID2DictionaryValue dictValue = getValueByName(valueName, true);
         dictValue.setEnabled(true);
         dictValue.setLabelValue(aliasName, properties.getProperty(valueName));

         if (((IDfPersistentObject) dictValue).isDirty())
         {
            ((IDfPersistentObject) dictValue).save();
         }
      }

      save();
   }

   public void renameTo(String newObjectName) throws DfException
   {
   }

   /**
    * Compares label_locale entries with locale.getLanguage(), case-sensitively. The loop does not
    * stop at a match, so the last matching position wins. Returns null when nothing matches or the
    * type has no label_locale attribute.
    */
   @Override
   public String getLabelValue(final Locale locale) throws DfException
   {
      String result = null;
      if (hasAttr("label_locale"))
      {
         final int iCount = getValueCount("label_locale");
         for (int i = 0; i < iCount; i++)
         {
            if (getRepeatingString("label_locale", i).equals(locale.getLanguage()))
            {
               result = getRepeatingString("label_value", i);
            }
         }
      }
      return result;
   }

   /**
    * The case-insensitive TreeMap sorts locales and folds entries that differ only in case, with
    * the later position winning.
    */
   public Map getLabelValues() throws DfException
   {
      final Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      if (hasAttr("label_locale"))
      {
         final int iCount = getValueCount("label_locale");
         for (int i = 0; i < iCount; i++)
         {
            result.put(getRepeatingString("label_locale", i), getRepeatingString(
                  "label_value", i));
         }
      }
      return result;
   }
   
   /**
    * Does nothing when the object's type has no lock_config attribute; isLocked then reports
    * false.
    */
   public void setLocked(boolean locked) throws DfException
   {
	   if (hasAttr("lock_config"))
	   {
		   setBoolean("lock_config", locked);
	   }
   }

   public boolean isLocked() throws DfException
   {
	   return (hasAttr("lock_config"))?getBoolean("lock_config"):false;
   }
   
   public List<String> getParentsConfig() throws DfException
   {
      List<String> result = new ArrayList<String>();
      if (hasAttr("parents_config"))
      {
         int count = getValueCount("parents_config");
         for (int i = 0; i < count; i++)
         {
            result.add(getRepeatingString("parents_config", i));
         }
      }
      return result;
   }
   
   /**
    * Existing entries are cleared only when the attribute exists; the new names are then written
    * by index from 0.
    */
   public void setParentsConfig(List<String> parents) throws DfException
   {
      if (hasAttr("parents_config"))
      {
         removeAll("parents_config");
      }
      for (int i = 0; i < parents.size(); i++)
      {
         setRepeatingString("parents_config", i, parents.get(i));
      }
   }
   
   /**
    * Returns the last parents_config entry. It returns "" when there are no parents or when the
    * type has no lock_config attribute.
    */
   public String getParentConfig() throws DfException
   {
      String result = "";
      if (hasAttr("lock_config"))
      {
         int count = getValueCount("parents_config");
         if (count > 0)
         {
            result = getRepeatingString("parents_config", count - 1);
         }
      }
      return result;
   }
   
   /**
    * Appends at the current count, so the new parent becomes the one getParentConfig returns.
    */
   public void addParent(String parentName) throws DfException
   {
      if (hasAttr("parents_config"))
      {
         setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
      }
   }
   
   /**
    * Replaces all locale and label pairs, in order, when the type has label_locale. values must
    * have at least as many entries as locales, or get(i) throws.
    */
   public void setLabelValues(List locales, List values) throws DfException
   {
      if (hasAttr("label_locale"))
      {
         removeAll("label_value");
         removeAll("label_locale");
         for (int i = 0; i < locales.size(); i++)
         {
            appendString("label_locale", (String) locales.get(i));
            appendString("label_value", (String) values.get(i));
         }
      }
   }

   /**
    * Recupere la valeur par type : alias ou locale recherché a partir d'une valeur du dictionnaire
    * 
    * @param session -
    *           La session utilisé.
    * @param splitElement -
    *           L'attribut splitElement
    * @param value -
    *           La valeur de l'element du dictionnaire dont on recherche son alias.
    * @return L'element trouvé.
    * @throws DfException
    */
   @Deprecated
   public static String getDictionaryValue(IDfSession session, List splitElement, String value) throws DfException
   {
      return getDictionaryValue(session, splitElement, value, null);
   }

   /**
    * Builds the list form that the lookup reads by position; index 0 is not read and is left as an
    * empty string.
    */
   public static String getDictionaryValue(IDfSession session, String dictionaryName, String dictionaryKey, String value,
         Object attributes) throws DfException
   {
      List args = new ArrayList();
      args.add("");
      args.add(dictionaryName);
      args.add(dictionaryKey);
      return D2Dictionary.getDictionaryValue(session, args, value, attributes);
   }

   /**
    * Recupere la valeur par type : alias ou locale recherché a partir d'une valeur du dictionnaire
    * 
    * @param session
    *           - La session utilisé.
    * @param splitElement
    *           - L'attribut splitElement
    * @param value
    *           - La valeur de l'element du dictionnaire dont on recherche son alias.
    * @param attributes
    *           - Tableau de valeur
    * @return L'element trouvé.
    * @throws DfException
    */
   public static String getDictionaryValue(IDfSession session, List splitElement, String value, Object attributes) throws DfException
   {
      String result = null;
      if (value != null && value.length() != 0 && splitElement.size() > 1)
      {
         final String dictionaryName = (String) splitElement.get(D2Dictionary.POS_DICTIONARY_NAME);
         String aliasLocale = (splitElement.size() > D2Dictionary.POS_ALIAS_LOCALE_NAME) ? (String) splitElement
               .get(D2Dictionary.POS_ALIAS_LOCALE_NAME) : null;
         if (aliasLocale != null)
         {
            try
            {
               final ID2Dictionary dictionary = getInstanceByName(session, dictionaryName);

               if (dictionary.isDql())
               {
                  final IDfQuery query = new DfQuery();
                  IDfCollection col = null;
                  try
                  {
                     // As in getValues, a locale key reads the label_<locale> column of the query.
                     if (aliasLocale != null && isLocale(aliasLocale))
                     {
                        aliasLocale = "label_" + aliasLocale;
                     }

                     final String dql = D2DollarReplace.getStringForDql(dictionary.getDql(), attributes);

                     query.setDQL(dql);
                     col = query.execute(session, IDfQuery.DF_READ_QUERY);
                     
                     while (col.next())
                     {
                        final String valueName = col.getString("name");
                        String label = null;
                        if (aliasLocale != null)
                        {
                           if (col.hasAttr(aliasLocale))
                           {
                              label = col.getString(aliasLocale);
                           }
                           else if (aliasLocale.indexOf("$value(") != -1)
                           {
                              label = DfUtilEx.replaceDollarValue(aliasLocale, col, true);
                           }
                        }

                        // Scans rows until the name equals value; a label is kept only for that
                        // matching row.
                        if (value.equals(valueName))
                        {
                           if (label == null || label.length() == 0)
                           {
                              label = valueName;
                           }

                           result = label;
                           break;
                        }
                     }
                  }
                  finally
                  {
                     if (col != null)
                     {
                        col.close();
                     }
                  }
               }
               else
               {
                  // For stored dictionaries the key type is worked out from the key name, and
                  // getValueByType reads the label of that type.
                  final String keyType = getKeyType(aliasLocale);
                  try
                  {
                     final ID2DictionaryValue dictValue = dictionary.getQuickValueByName(value);
                     result = dictValue.getValueByType(keyType, aliasLocale);
                  }
                  catch (C6ObjectNotFoundByNameException e)
                  {
                     // nothing
                  }
               }
            }
            catch (C6ObjectNotFoundByNameException e)
            {
               // nothing
            }
         }
      }
      if (result == null)
      {
         result = value;
      }
      return result;
   }
   
 
   public final List<String> getApplicationNames() throws DfException
   {
      List<String> result = new ArrayList<String>();
      if (hasAttr("application_names"))
      {
         int count = getValueCount("application_names");
         for (int i = 0; i < count; i++)
         {
            result.add(getRepeatingString("application_names", i));
         }
      }
      return result;
   }
   
   /**
    * Does nothing when the type has no application_names attribute; otherwise it replaces every
    * entry in list order.
    */
   public final void setApplicationNames(List<String> applicationNames) throws DfException
   {
      if (hasAttr("application_names"))
      {
         removeAll("application_names");
         for (int i = 0; i < applicationNames.size(); i++)
         {
            appendString("application_names", applicationNames.get(i));
         }
      }
   }

   /**
    * Wraps each application name in an XmlOption under an application_names node.
    */
   public final XmlNode getXmlApplicationNames() throws DfException
   {
      final XmlNode xmlApplication = new XmlNodeImpl("application_names");

      final List applis = getApplicationNames();
      for (int i = 0; i < applis.size(); i++)
      {
         final XmlOption xmlOption = new XmlOption((String) applis.get(i));
         xmlApplication.appendXmlNode(xmlOption);
      }
      return xmlApplication;
   }

   /**
    * Reports false when the type has no is_dql attribute, which makes every such dictionary a
    * stored-value one.
    */
   @Override
   public boolean isDql() throws DfException
   {
      return hasAttr("is_dql") ? getBoolean("is_dql") : false;
   }
   
   public void setIsDql(boolean isDql) throws DfException
   {
      setBoolean("is_dql", isDql);
   }

   @Override
   public boolean isDqlCache() throws DfException
   {
      return getBoolean("is_dql_cache");
   }

   public void setIsDqlCache(boolean isDqlCache) throws DfException
   {
      setBoolean("is_dql_cache", isDqlCache);
   }

   /**
    * Returns "" when the type has no dql attribute; setDql compares against this to detect a
    * change.
    */
   @Override
   public String getDql() throws DfException
   {
      return hasAttr("dql") ? getString("dql") : "";
   }

   /**
    * Picks a test value for a $value or $repeating reference in a DQL. It finds the first type
    * that declares an attribute of that name and returns a value suited to its data type: "true"
    * for booleans and "0" for integers. A repeating attribute gets a list starting with "", plus
    * that typed entry. Other types, and names declared by no type, keep the initial "0".
    */
   private Object getDqlValue(String attrName) throws DfException
   {
      Object result = "0";

      final StringBuffer dql = new StringBuffer(128);
      dql.append("select name from dm_type where any attr_name = '");
      dql.append(StringUtil.escapeQuote(attrName));
      dql.append('\'');

      final IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql.toString());
         col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
         if (col.next())
         {
            final String typeName = col.getString("name");

            final IDfType type = getSession().getType(typeName);
            if (type.isTypeAttrRepeating(attrName))
            {
               final int dataType = type.getTypeAttrDataType(attrName);
               // The list flag is true for string and ID attributes, and false for the other data
               // types.
               result = new DqlRepeatingValuesList(dataType == IDfType.DF_STRING || dataType == IDfType.DF_ID);
               ((DqlRepeatingValuesList) result).add("");
               switch (type.getTypeAttrDataType(attrName))
               {
                  case IDfType.DF_BOOLEAN:
                     ((DqlRepeatingValuesList) result).add(Boolean.TRUE.toString());
                     break;
                  case IDfType.DF_INTEGER:
                     ((DqlRepeatingValuesList) result).add("0");
                     break;
               }
            }
            else
            {
               switch (type.getTypeAttrDataType(attrName))
               {
                  case IDfType.DF_BOOLEAN:
                     result = Boolean.TRUE.toString();
                     break;
                  case IDfType.DF_INTEGER:
                     result = "0";
                     break;
               }
            }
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
    * Stores the DQL, and when it changed and the dictionary is DQL-driven, rebuilds the locale and
    * alias names from the query's result columns. Callers set is_dql first, as the import methods
    * do. The dql attribute and the cleared names are already set if the query fails.
    */
   public void setDql(String dql) throws DfException
   {
      final boolean update = !getDql().equals(dql);
      setString("dql", dql);

      if (update && isDql())
      {
         final IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            removeAll("locale_name");
            removeAll("alias_name");    

            final Map attributes = new HashMap();
            // $value(filter) is replaced with "1 = 0" so the query returns no rows; only its
            // column list is needed.
            attributes.put("filter", "1 = 0");
            String tmpDql = DfUtilEx.replaceDollarValue(dql, attributes, false);
            final List dollarValues = DfUtilEx.getDollarValueAttributes(tmpDql);
            dollarValues.addAll(DfUtilEx.getDollarRepeatingValueAttributes(tmpDql));
            // Every remaining dollar reference is filled from getDqlValue, so the query can parse
            // and run with no caller input.
            for (int i = 0; i < dollarValues.size(); i++)
            {
               final String attrName = (String) dollarValues.get(i);
               final Object attrValue = getDqlValue(attrName);
               if (attrValue != null)
               {
                  attributes.put(attrName, attrValue);
               }
            }
            
            tmpDql = D2DollarReplace.getStringForDql(tmpDql, attributes);
            
            query.setDQL(tmpDql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

            final int count = col.getAttrCount();
            for (int i = 0; i < count; i++)
            {
               final IDfAttr attr = col.getAttr(i);
               final String attrName = attr.getName();
               if (!attrName.equals("name") && !attrName.equals("is_enabled"))
               {
                  // Columns other than name and is_enabled are sorted into two lists. Example:
                  // "select name, label_en, code" gives locale_name [en] and alias_name [code]. A
                  // column such as label_xyz, whose suffix is not an ISO code, becomes an alias
                  // named label_xyz.
                  if (attrName.startsWith("label_") && isLocale(attrName.substring("label_".length())))
                  {
                     appendString("locale_name", attrName.substring("label_".length()));
                  }
                  else
                  {
                     appendString("alias_name", attrName);
                  }
               }
            }
         }
         finally
         {
            if (col != null)
            {
               col.close();
            }
         }
      }
   }
   
   public boolean isVersioned() throws DfException
   {
      return hasAttr("is_versioned") ? getBoolean("is_versioned") : false;
   }
   
   public void setVersioned(boolean isVersioned) throws DfException
   {
      setBoolean("is_versioned", isVersioned);
   }
   
   /**
    * Loads d2_dictionary.dtd from the dictionary folder in the repository and checks the document
    * against it. It throws FileNotFoundException when the DTD is missing, which importXmlData
    * catches to skip validation. The returned handler carries the validity, error and warning.
    */
   public ExtendedCheckErrorHandler validate(XmlDocument xmlDocument) throws DfException, IOException, SAXException, ParserConfigurationException, FileNotFoundException
   {
      final IDfSysObject fileObjectDTD = (IDfSysObject) getSession().getObjectByQualification("dm_document where "
            + "(folder('" + StringUtil.escapeQuote("/System/D2/Dictionary") + "')) and "
            + "object_name = '" + "d2_dictionary" + ".dtd'");
      if (fileObjectDTD == null)
      {
         throw new FileNotFoundException ("DTD file not found");
      }
      final File dtdFile = new File(fileObjectDTD.getFile(null));
      ExtendedCheckErrorHandler checkHandler =  new ExtendedCheckErrorHandler();
      XmlUtil.check(xmlDocument, "d2_dictionary", dtdFile,checkHandler);
      return checkHandler;
   }
   
   /**
    * When true, save() checks names for quotes and createView builds the view; when false,
    * createView drops it.
    */
   public boolean getCreateViewOption() throws DfException
   {
      return getBoolean("create_view_option");
   }

   public void setCreateViewOption(boolean createview) throws DfException
   {
      setBoolean("create_view_option", createview);
   }
}
