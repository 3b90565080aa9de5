/*
 * Stores and applies a creation matrix: a repository object of type d2_extended_create_config
 * whose parallel repeating header attributes name dictionaries and target attributes, and whose
 * rows are separate d2_create_value_config objects tied to it through D2_CREATE relations.
 * Instance methods edit the header, labels and mode flags, load rows through getValues, and add,
 * match or remove rows. getXmlExport, importXml and importXmlConfig carry the whole matrix to and
 * from XML, reusing existing rows found by their joined dictionary values and destroying the rest.
 * Static lookups pick the configurations valid for a mode and a folder path, and list the
 * configurations that depend on a named object. importNewDocument creates a document inside a
 * transaction, from either the row matched by dictionary parameters or raw import properties, then
 * sets attributes, content, validation, naming, lifecycle, uniqueness and audit in that order.
 */
package com.emc.d2.api.config.modules.extendedcreate;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfValidator;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfPolicyEx;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.create.D2CreateValueConfig;
import com.emc.d2.api.config.create.D2CreateValueConfigComparator;
import com.emc.d2.api.config.create.ID2CreateValueConfig;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.queries.D2DqlManager;
import com.emc.d2.api.recentlyused.D2CreateConfigValidate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Instances are repository objects obtained through getInstanceByName or newObject. The two
 * instance fields are held only in memory and are never written to the repository.
 */
public class D2ExtendedCreateConfig extends D2ModuleConfig implements ID2ExtendedCreateConfig
{
   private static final Logger LOG         = C6Logger.getAPILogger(D2ExtendedCreateConfig.class.getName());

   /**
    * Cache for all D2 Create value configurations.
    */
   private Set<ID2CreateValueConfig> m_cacheValues;

   /**
    * Reference id of this configuration.
    */
   private String                    m_id;

   /**
    * Initialize Extended Creation Configuration by his name.
    * 
    * @param session
    * @param objectName
    *           Extended Creation Configuration name
    * @return ID2ExtendedCreateConfig
    * @throws DfException
    */
   public static ID2ExtendedCreateConfig getInstanceByName(final IDfSession session, final String objectName)
      throws DfException, C6ObjectNotFoundByNameException
   {
      // Looks the object up by name under the type d2_extended_create_config; the cast assumes the
      // returned object implements the interface.
      return (ID2ExtendedCreateConfig) DfSessionUtil.getObjectByName(session, "d2_extended_create_config", objectName);
   }

   /**
    * Create new Extended Creation Configuration.
    * 
    * @param session
    * @param objectName
    * @return ID2ExtendedCreateConfig
    * @throws DfException
    */
   public static ID2ExtendedCreateConfig newObject(final IDfSession session, final String objectName) throws DfException
   {
      // The object exists only in the session at this point. Nothing is stored until save() runs,
      // and save() also checks that the name is not taken.
      ID2ExtendedCreateConfig result = (ID2ExtendedCreateConfig) session.newObject("d2_extended_create_config");
      ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);

      return result;
   }

   /**
    * Check that a new Extended Creation Configuration name is unique before saving it in docbase.
    * 
    * @see com.emc.d2.api.config.modules.D2ModuleConfig#save()
    */
   @Override
   public void save() throws DfException
   {
      // The name check applies only to objects never saved, so renaming an existing config and
      // saving it does not pass through this test. Example: newObject with a name already in the
      // repository throws C6ObjectNotUniqueException here, before anything is written.
      if (isNew() && DfSessionUtil.objectExistByName(getSession(), "d2_extended_create_config", getObjectName()))
      {
         throw new C6ObjectNotUniqueException(getSession(), "d2_extended_create_config", getObjectName());
      }

      // Runs after the uniqueness check and before super.save(), so a rejected name reaches
      // neither call.
      linkIfNew("d2_extended_create_config");
      super.save();
   }

   /**
    * Get the label value for a specific locale.
    */
   @Override
   public String getLabelValue(final Locale locale) throws DfException
   {
      String result = null;

      // label_locale and label_value are parallel repeating attributes read by the same index. The
      // loop keeps scanning after a match, so when a language appears twice the later value wins.
      // Only the language part of the locale is compared, exactly and case-sensitively, so fr_CA
      // matches an entry "fr". The result is null when the type has no label_locale or no entry
      // matches.
      if (hasAttr("label_locale"))
      {
         int iCount = getValueCount("label_locale");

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
    * Return a map sorted by language of label(s) read from this object.
    */
   @Override
   public Map<String, String> getLabelValues() throws DfException
   {
      // Keys are ordered and compared ignoring case, so entries "FR" and "fr" collapse into one
      // key, and the value at the higher index wins.
      Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

      if (hasAttr("label_locale"))
      {
         int iCount = getValueCount("label_locale");
         for (int i = 0; i < iCount; i++)
         {
            result.put(getRepeatingString("label_locale", i), getRepeatingString("label_value", i));
         }
      }
      return result;
   }

   /**
    * Set the label value for a list of locale.
    * 
    * @param locales
    *           list of locale name (3 char like: en, eng, fr, fre, de, deu, ...).
    * @param values
    *           list of corresponding labelValue for every locale.
    */
   @Override
   public void setLabelValues(final List locales, final List values) throws DfException
   {
      // The call does nothing when the type lacks label_locale. Otherwise old labels are cleared
      // first, so the lists replace the labels rather than merge with them. Precondition: values
      // holds at least as many entries as locales, since index i is read from both lists.
      if (hasAttr("label_locale"))
      {
         // reset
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
    * Kept only in memory. getAllValuesFromServer fills it with the object's id, and nothing in
    * this class writes it to the repository.
    */
   @Override
   public void setObjectRefId(final String objectId) throws DfException
   {
      m_id = objectId;
   }

   @Override
   public String getObjectRefId() throws DfException
   {
      return m_id;
   }

   /**
    * Clears the header columns, destroys every row returned by the create-values query for this
    * object, runs the orphan relation cleanup, then drops the cache. Because the cache is cleared
    * last, a later addValues reloads rows from the repository instead of reusing entries for
    * destroyed rows.
    */
   @Override
   public void reset() throws DfException
   {
      // delete existing stuff such create config value
      removeAll("dictionary_name");
      removeAll("attr_name");

      // delete create value config
      D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      String dql = dqlManager.getCreateAllValues(this.getObjectId());

      IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql);
         // Each row is fetched by id and destroyed while the collection is still open. The finally
         // block closes the collection even when a destroy throws.
         col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
         while (col.next())
         {
            IDfId rowId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
            IDfPersistentObject row = getSession().getObject(rowId);
            row.destroy();
         }
      }
      finally
      {
         if (col != null)
         {
            col.close();
         }
      }

      DfObjectUtil.destroyOrphanRelations(this);

      m_cacheValues = null;
   }

   @Override
   public void resetCache()
   {
      // Only drops the in-memory row cache. The next addValues reloads it through getValues;
      // stored rows are untouched.
      m_cacheValues = null;
   }

   /**
    * @see com.emc.d2.api.config.modules.extendedcreate.ID2ExtendedCreateConfig#reset()
    */
   @Override
   public void destroy() throws DfException
   {
      // reset() runs first, so the row objects and their relations are removed before the matrix
      // object itself is destroyed.
      reset();
      super.destroy();
   }

   @Override
   public void resetDictionary() throws DfException
   {
      // Clears the headers only when the type defines both attributes. Row objects stay in place,
      // which both imports rely on to match and reuse existing rows.
      if (hasAttr("dictionary_name") && hasAttr("attr_name"))
      {
         removeAll("attr_name");
         removeAll("dictionary_name");
      }
   }

   @Override
   public void addDictionary(final String dictionaryName, final String attrName) throws DfException
   {
      // check dictionaryName exists
      if (!D2Dictionary.exist(getSession(), dictionaryName))
      {
         throw new C6ObjectNotFoundByNameException(getSession(), "d2_dictionary", dictionaryName);
      }

      appendString("dictionary_name", dictionaryName);
      appendString("attr_name", attrName);
   }

   @Override
   public int getDictionaryCount() throws DfException
   {
      // The column count is the number of dictionary_name values; attr_name has the same count as
      // long as values are added only through addDictionary.
      return getValueCount("dictionary_name");
   }

   @Override
   public String getDictionaryName(final int pos) throws DfException
   {
      return getRepeatingString("dictionary_name", pos);
   }

   @Override
   public String getAttrName(final int pos) throws DfException
   {
      return getRepeatingString("attr_name", pos);
   }

   @Override
   public void addValues(final String typeName, final String o2Config, final String propertyConfig,
      final String startVersion, final String attrInheritance, final String lifecycle, final String defaultValue,
      final String workflow, final boolean blockInheritanceModification, final List<String> dictionaryValues,
      final String objectId)
      throws DfException
   {
      // A blank name, or one the session cannot resolve to a type, is rejected with
      // IllegalArgumentException before any row is touched. Both imports turn that exception into
      // a D2ImportXmlException carrying its message.
      if (typeName == null || typeName.length() == 0 || (getSession().getType(typeName)) == null)
      {
         throw new IllegalArgumentException("Wrong object type selected : " + typeName);
      }

      if (propertyConfig != null && propertyConfig.length() != 0)
      {
         // The returned object is discarded. The call only looks the property configuration up by
         // name before any row is written.
         D2PropertyConfig.getInstanceByName(getSession(), propertyConfig);
      }

      // prepare D2CreateValueConfig
      ID2CreateValueConfig newValueConfig = new D2CreateValueConfig();
      // This in-memory copy serves only the duplicate test and the cache. The stored row is built
      // separately by saveObject from the same arguments.
      newValueConfig.init(typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue,
         workflow, blockInheritanceModification, dictionaryValues);

      // The cache is loaded on first use. During one import, each row added here joins the set, so
      // later rows are tested against earlier ones too.
      if (m_cacheValues == null)
      {
         m_cacheValues = getValues();
      }

      // objectId must not be null, since the method reference evaluates it at once. A row whose id
      // matches a cached row is an update and skips the duplicate test. "newRecord" never equals a
      // stored object id, so new rows are always tested. Equality in the set comes from
      // D2CreateValueConfigComparator.
      boolean idExists = m_cacheValues.stream().map(ID2CreateValueConfig::getObjectRefId).anyMatch(objectId::equals);

      if (!idExists)
      {
         if (m_cacheValues.contains(newValueConfig))
         {
            throw new DfException("Repeated entry : " + newValueConfig);
         }
      }

      // The entry is added before the row is saved. If saveObject or save throws, the cache keeps
      // the entry until reset or resetCache clears it.
      m_cacheValues.add(newValueConfig);

      // create D2CreateValueConfig
      ID2CreateValueConfig row = null;

      // saveObject receives objectId, which is either the id of an existing row or "newRecord";
      // the returned row is then saved.
      row = D2CreateValueConfig.saveObject(getSession(), typeName, o2Config, propertyConfig, startVersion,
         attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification, dictionaryValues, objectId);
      row.save();

      // Only a new row gets a D2_CREATE relation from this matrix, named with the matrix name and
      // dated now. A row updated through its id keeps the relation it already has. The comparison
      // ignores case.
      if (objectId.equalsIgnoreCase("newRecord"))
      {
         IDfRelation relation = addChildRelative("D2_CREATE", row.getObjectId(), null, false, getObjectName());
         relation.setEffectiveDate(new DfTime());
         relation.save();
      }

   }

   @Override
   public Set<ID2CreateValueConfig> getValues() throws DfException
   {
      // Reads every row fresh from the repository on each call and ignores the cache. The TreeSet
      // orders rows with D2CreateValueConfigComparator and drops any row that comparator deems
      // equal to one already added.
      Set<ID2CreateValueConfig> result = new TreeSet<ID2CreateValueConfig>(new D2CreateValueConfigComparator());

      D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      String dql = dqlManager.getCreateAllValues(this.getObjectId());

      IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql);
         // A read query: rows are only fetched here, each by id, so all of their attributes can be
         // read.
         col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
         while (col.next())
         {
            IDfId valueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
            IDfPersistentObject value = getSession().getObject(valueId);

            int count = value.getValueCount("dictionary_value");
            List<String> listValues = new ArrayList<String>(count);
            for (int i = 0; i < count; i++)
            {
               listValues.add(value.getRepeatingString("dictionary_value", i));
            }

            String typeName = value.getString("type_name");

            String o2Config = null;

            // Attributes guarded by hasAttr default to null for strings and false for the block
            // flag when the row's type does not define them.
            if (value.hasAttr("o2_config"))
            {
               o2Config = value.getString("o2_config");
            }
            String propertyConfig = value.getString("property_config");

            String startVersion = value.getString("start_version");
            String attrInheritance = value.getString("attr_inheritance");

            String lifecycle = value.getString("lifecycle");
            String defaultValue = value.hasAttr("default_value") ? value.getString("default_value") : null;
            String workflow = value.hasAttr("workflow") ? value.getString("workflow") : null;
            boolean blockInheritanceModification = value.hasAttr("block_inheritance_mod")
               ? value.getBoolean("block_inheritance_mod")
               : false;

            ID2CreateValueConfig valueConfig = new D2CreateValueConfig();
            valueConfig.init(typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue,
               workflow, blockInheritanceModification, listValues);
            // The repository id is kept on the copy. addValues compares it with the id it is given
            // to tell an update from a new row.
            valueConfig.setObjectRefId(valueId.getId());
            result.add(valueConfig);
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
   public Map getValuesAsTree() throws DfException
   {
      // Builds nested maps from each row's dictionary values: a row [A, B, C] becomes
      // {A={B={C=null}}}. The first row with a given first value is copied in directly. A later
      // row with the same first value is handed, with the whole result, to
      // D2CreateConfig.mergeTree. Each row needs at least one dictionary value, since index 0 is
      // read.
      Map result = new HashMap();
      Set<ID2CreateValueConfig> values = getValues();

      Iterator<ID2CreateValueConfig> iterator = values.iterator();
      int i = 1;
      while (iterator.hasNext())
      {
         // récupère le premier
         ID2CreateValueConfig createValue = iterator.next();
         List<String> listValues = createValue.getDictionaryValues(); // Générales / Curatif / MS01 -> A
         String value = listValues.get(0); // Générales
         Map map = getMap(listValues);

         LOG.info("{} : {}", Integer.toString(i++), map);

         if (result.containsKey(value))
         {
            Map subMap = (Map) result.get(value);
            LOG.info("TODO {} ' ' {}", value, subMap);
            LOG.info(map.values().toString());
            LOG.debug("SUB {}", map.get(value));
            D2CreateConfig.mergeTree(result, map);
         }
         else
         {
            LOG.info("ADD {}", map);
            result.putAll(map);
         }
      }

      return result;
   }

   /**
    * Recursive: the first element becomes the only key and the rest of the list becomes its value.
    * Example: [X, Y] gives {X={Y=null}}, and a one-element list maps its key to null. A null or
    * empty list yields null. The sublist views are only read, never modified.
    */
   public Map getMap(final List list)
   {
      Map result = null;
      if (list != null)
      {
         int size = list.size();
         if (size != 0)
         {
            result = new HashMap();
            String key = (String) list.get(0);
            Map value = (size > 1) ? getMap(list.subList(1, size)) : null;
            result.put(key, value);
         }
      }
      return result;
   }

   /**
    * Search and return all valid extended creation configurations for a specific mode with empty id.
    * 
    * @param session
    * @param sMode
    * @param objectId
    * @return Collection of ID2ExtendedCreateConfig
    */
   private static final List<ID2ExtendedCreateConfig> findValidConfigs(final IDfSession session, final String sMode,
      final IDfId objectId) throws DfException
   {
      // Configurations flagged for linked documents are always excluded. Otherwise the mode picks
      // the flag to test: import, create, pasteSingle or pasteMulti. A mode containing ¬ is
      // checked against each listed mode, and null or any other mode falls back to the creation
      // flag. Example: mode "import¬create" keeps a config that has only the import flag set.
      List<ID2ExtendedCreateConfig> result = new ArrayList<ID2ExtendedCreateConfig>();

      // The names come from findValidConfigNames, which returns an empty list when its lookup
      // fails, so this method then returns an empty list.
      List<String> configNames = findValidConfigNames(session, objectId);
      for (String configName : configNames)
      {
         ID2ExtendedCreateConfig createConfig = getInstanceByName(session, configName);
         if (createConfig != null)
         {
            if (!createConfig.isForLinkedDocument())
            {
               boolean isValid = true;
               if (sMode != null && sMode.equals("import"))
               {
                  isValid = createConfig.isForImport();
               }
               else if (sMode != null && sMode.equals("create"))
               {
                  isValid = createConfig.isForCreation();
               }
               else if (sMode != null && sMode.equals("pasteSingle"))
               {
                  isValid = createConfig.isForPasteSingle();
               }
               else if (sMode != null && sMode.equals("pasteMulti"))
               {
                  isValid = createConfig.isForPasteMulti();
               }
               else if (sMode != null && sMode.indexOf("¬") > -1)
               {
                  isValid = matchForMultipleMode(createConfig, sMode);
               }
               else
               {
                  // the default path
                  isValid = createConfig.isForCreation();
               }

               if (isValid)
               {
                  result.add(createConfig);
               }
            }
         }
      }

      return result;
   }

   /**
    * Check if the configuration matches at least one of the modes separated in sMode.
    * 
    * @param createConfig
    * @param sMode
    * @return true if one mode matches
    */
   private static boolean matchForMultipleMode(final ID2ExtendedCreateConfig createConfig, final String sMode)
      throws DfException
   {
      // Example: "create¬import" matches when either the creation or the import flag is set. Only
      // create, import, pasteSingle and pasteMulti are recognized here; any other part never matches.
      String[] modes = sMode.split("¬");
      for (String mode : modes)
      {
         if (mode.equals("create") && createConfig.isForCreation())
         {
            return true;
         }
         if (mode.equals("import") && createConfig.isForImport())
         {
            return true;
         }
         if (mode.equals("pasteSingle") && createConfig.isForPasteSingle())
         {
            return true;
         }
         if (mode.equals("pasteMulti") && createConfig.isForPasteMulti())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Search and return all valid extended creation configurations for a specific mode with a selected object id.
    * 
    * @param session
    * @param sMode
    *           Possible values are "create", "pasteSingle", "import".
    * @param objectId
    * @param ids
    * @return Collection of ID2ExtendedCreateConfig
    */
   public static final List<ID2ExtendedCreateConfig> findValidConfigs(final IDfSession session, final String sMode,
      final IDfId objectId, List<String> ids) throws DfException
   {

      // ids is read as a path, last element first. A config is kept when isValidConfig finds its
      // name in one of its configured properties on that object. If none is kept and earlier ids
      // remain, the call repeats with the last id dropped. Example: [root, sub, leaf] tries leaf,
      // then sub, then root. A null or empty list, a last id that is not an object id, or no match
      // at any level returns all mode-valid configs.
      List<ID2ExtendedCreateConfig> result = new ArrayList<ID2ExtendedCreateConfig>();
      List<ID2ExtendedCreateConfig> validConfigs = findValidConfigs(session, sMode, objectId);
      if (ids != null)
      {
         int countId = ids.size();
         if (countId > 0)
         {
            String id = ids.get(ids.size() - 1);
            // A null id, or one that fails DfId.isObjectId, maps to the null id. Folder matching
            // is then skipped instead of walking further up the path.
            IDfId tmpObjectId = (id != null && DfId.isObjectId(id)) ? new DfId(id) : DfId.DF_NULLID;
            if (!tmpObjectId.equals(DfId.DF_NULLID))
            {
               IDfPersistentObject folder = session.getObject(tmpObjectId);

               for (ID2ExtendedCreateConfig config : validConfigs)
               {
                  if (isValidConfig(config, folder))
                  {
                     result.add(config);
                  }
               }

               if (result.size() == 0 && countId - 1 > 0)
               {
                  ids = ids.subList(0, countId - 1);
                  // The recursive call reruns the mode lookup for the shorter path. Because of its
                  // own fallback, it returns every mode-valid config when none matches higher up.
                  result = findValidConfigs(session, sMode, objectId, ids);
               }
            }
         }
      }

      if (result.isEmpty())
      {
         result = validConfigs;
      }

      return result;
   }

   /**
    * With a real object id, names are resolved against that object. With null or the null id, they
    * are resolved for the whole session. Both branches call overloads keyed by the type name. Any
    * exception from either branch is caught and leaves the list empty.
    */
   public static List<String> findValidConfigNames(final IDfSession session, final IDfId applyTo) throws DfException
   {
      List<String> result = new ArrayList<String>();
      try
      {
         if (applyTo != null && !DfId.DF_NULLID.equals(applyTo))
         {
            result = findValidConfigNames(session.getObject(applyTo), "d2_extended_create_config");
         }
         else
         {
            result = findValidConfigNames(session, "d2_extended_create_config");
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * A config applies to a folder when any property listed in its config_properties exists on the
    * folder and holds the config's own name, at any position for repeating properties. Comparison
    * is exact and case-sensitive, and properties the folder lacks are skipped. Example: config
    * "Invoices" listing property p matches a folder whose p is "Invoices".
    */
   private static boolean isValidConfig(final ID2ExtendedCreateConfig config, final IDfPersistentObject folder)
      throws DfException
   {
      List<String> configProperties = config.getConfigProperties();
      for (String property : configProperties)
      {
         if (folder.hasAttr(property))
         {
            boolean isRepeating = folder.isAttrRepeating(property);
            if (isRepeating)
            {
               for (int i = 0; i < folder.getValueCount(property); i++)
               {
                  if (folder.getRepeatingString(property, i).equals(config.getObjectName()))
                  {
                     return true;
                  }
               }
            }
            else
            {
               if (folder.getString(property).equals(config.getObjectName()))
               {
                  return true;
               }
            }
         }
      }
      return false;
   }

   @Override
   public XmlNode getXmlExport() throws DfException
   {
      XmlNode result = new XmlNodeImpl("d2_extended_create_config");

      String objectName = getObjectName();
      result.setAttribute(DfDocbaseConstants.OBJECT_NAME, objectName);

      String objectNameTitle = getTitle();
      result.setAttribute(DfDocbaseConstants.TITLE, objectNameTitle);

      result.setAttribute("lock_config", isLocked());

      List<String> parentsConfig = getParentsConfig();
      String strParentsConfig = ArrayUtil.join(parentsConfig, "\u00ac");
      result.setAttribute("parents_config", strParentsConfig);

      List<String> applicationList = getApplicationNames();
      String applications = ArrayUtil.join(applicationList, "\u00ac");
      result.setAttribute("application_names", applications);

      boolean isForLinkedDocument = isForLinkedDocument();
      result.setAttribute("for_linked_document", isForLinkedDocument);

      boolean forCreation = isForCreation();
      result.setAttribute("is_for_creation", forCreation);

      boolean forImport = isForImport();
      result.setAttribute("is_for_import", forImport);

      boolean forImportMobile = isForImportMobile();
      result.setAttribute("is_for_import_mobile", forImportMobile);

      boolean forPasteMulti = isForPasteMulti();
      result.setAttribute("for_paste_multi", forPasteMulti);

      boolean forPasteSingle = isForPasteSingle();
      result.setAttribute("for_paste_single", forPasteSingle);

      List<String> configPropertiesList = getConfigProperties();
      String configProperties = ArrayUtil.join(configPropertiesList, "\u00ac");
      result.setAttribute("config_properties", configProperties);

      result.setAttribute("skip_edit_content", isSkipEditContent());

      result.setAttribute("inheritance_hidden", isInheritanceHidden());

      result.setAttribute("inheritance_properties", isInheritanceProperties());

      result.setAttribute("inheritance_content", isInheritanceContent());

      result.setAttribute("inheritance_vd", isInheritanceVd());

      result.setAttribute("block_inheritance_mod", isBlockInheritanceModification());

      Map<String, String> labelValues = getLabelValues();
      for (Iterator<Map.Entry<String, String>> it = labelValues.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry<String, String> e = it.next();
         String locale = e.getKey();
         String value = e.getValue();
         result.setAttribute("label_" + locale, value);
      }

      // header row
      for (int i = 0; i < getDictionaryCount(); i++)
      {
         XmlNode dico = result.appendChildNode("header");
         dico.setAttribute("dictionary_name", getDictionaryName(i));
         dico.setAttribute("attr_name", getAttrName(i));
      }

      // One buffer is reused for all rows and emptied at the start of each row.
      StringBuffer concatDictValues = new StringBuffer();
      Set<ID2CreateValueConfig> values = getValues();
      Iterator<ID2CreateValueConfig> iterator = values.iterator();
      while (iterator.hasNext())
      {
         ID2CreateValueConfig valueConfig = iterator.next();

         XmlNode xmlRow = result.appendChildNode("row");

         xmlRow.setAttribute("type_name", valueConfig.getD2TypeName());
         xmlRow.setAttribute("property_config", valueConfig.getPropertyConfig());
         xmlRow.setAttribute("o2_config", valueConfig.getO2Config());
         xmlRow.setAttribute("start_version", valueConfig.getStartVersion());
         xmlRow.setAttribute("attr_inheritance", valueConfig.getAttrInheritance());
         xmlRow.setAttribute("lifecycle", valueConfig.getLifecycle());
         xmlRow.setAttribute("default_value", valueConfig.getDefaultValue());
         xmlRow.setAttribute("workflow", valueConfig.getWorkflow());

         concatDictValues.setLength(0);
         List<String> dictValues = valueConfig.getDictionaryValues();
         for (int i = 0; i < getDictionaryCount(); i++)
         {
            if (i != 0)
            {
               concatDictValues.append("\u00ac");
            }
            concatDictValues.append(dictValues.get(i));
         }
         xmlRow.setAttribute("dictionary_value", concatDictValues.toString());
      }

      return result;
   }

   @Override
   public void importXml(final XmlNode xmlImport) throws DfException
   {
      // Overwrites this object's settings from a node in the getXmlExport layout. A missing
      // boolean attribute imports as false.
      setString(DfDocbaseConstants.OBJECT_NAME, xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME));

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

      boolean atLeastOneModeIsChecked = false;
      setIsForCreation(xmlImport.getBooleanAttribute("is_for_creation", false));
      atLeastOneModeIsChecked = xmlImport.getBooleanAttribute("is_for_creation", false);

      setIsForImport(xmlImport.getBooleanAttribute("is_for_import", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked || xmlImport.getBooleanAttribute("is_for_import", false);

      setForLinkedDocument(xmlImport.getBooleanAttribute("for_linked_document", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked
         || xmlImport.getBooleanAttribute("for_linked_document", false);

      setForPasteSingle(xmlImport.getBooleanAttribute("for_paste_single", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked || xmlImport.getBooleanAttribute("for_paste_single", false);

      setForPasteMulti(xmlImport.getBooleanAttribute("for_paste_multi", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked || xmlImport.getBooleanAttribute("for_paste_multi", false);

      setIsForImportMobile(xmlImport.getBooleanAttribute("is_for_import_mobile", false));

      String configProperties = xmlImport.getStringAttribute("config_properties");
      List<String> configPropertiesList = StringUtil.split(configProperties, "\u00ac");
      setConfigProperties(configPropertiesList);

      setSkipEditContent(xmlImport.getBooleanAttribute("skip_edit_content", false));

      setInheritanceHidden(xmlImport.getBooleanAttribute("inheritance_hidden", false));

      setInheritanceProperties(xmlImport.getBooleanAttribute("inheritance_properties", false));

      setInheritanceContent(xmlImport.getBooleanAttribute("inheritance_content", false));

      setInheritanceVd(xmlImport.getBooleanAttribute("inheritance_vd", false));
      setBlockInheritanceModification(xmlImport.getBooleanAttribute("block_inheritance_mod", false));

      // copy labelValue attribute
      IDfTypedObject docbaseConfig = getSession().getDocbaseConfig();
      // Locales are taken from the repository config's dd_locales, not from the XML, so labels for
      // locales outside that list are not imported.
      int iCount = docbaseConfig.getValueCount("dd_locales");
      List<String> aLocale = new ArrayList<String>();
      List<String> aLabels = new ArrayList<String>();

      for (int i = 0; i < iCount; i++)
      {
         String locale = docbaseConfig.getRepeatingString("dd_locales", i);
         aLocale.add(locale);
         aLabels.add(xmlImport.getStringAttribute("label_" + locale));
      }

      setLabelValues(aLocale, aLabels);

      // Existing rows are indexed by their first N dictionary values joined with |, where N is the
      // header count in the XML. Incoming rows can then be matched to them and kept instead of
      // recreated.
      String parentId = this.getString(DfDocbaseConstants.R_OBJECT_ID);
      int dictionaryNamesLength = xmlImport.getChildNodesByName("header").size();
      Map<String, String> valueConfigs = getCreateConfigValue(parentId, dictionaryNamesLength);

      // With no existing rows, the full reset also runs the orphan relation cleanup and clears the
      // cache. Otherwise only the headers are cleared, so the rows survive for matching. The
      // headers are rebuilt from the XML in both cases.
      if (valueConfigs.keySet().size() == 0)
      {
         reset();
      }
      else
      {
         resetDictionary();
      }

      List<String> newValueConfigs = new ArrayList<String>();
      // Children are handled in document order: header nodes append columns, and every other child
      // is treated as a row.
      for (int i = 0; i < xmlImport.getChildNodeCount(); i++)
      {
         XmlNode xmlChild = xmlImport.getChildNode(i);
         if (xmlChild.getName().equals("header"))
         {
            addDictionary(xmlChild.getStringAttribute("dictionary_name"),
               xmlChild.getStringAttribute("attr_name"));
         }
         else
         {
            List<String> cellValues = StringUtil.split(xmlChild.getStringAttribute("dictionary_value"),
               "\u00ac");

            // complete cell values with empty strings up to the header count
            List<String> valueList = new ArrayList<String>();
            int nbCells = cellValues.size();

            // Row values are padded or cut to the header count. Example: with two headers,
            // dictionary_value "A" gives [A, ""] and "A¬B¬C" gives [A, B].
            for (int j = 0; j < dictionaryNamesLength; j++)
            {
               if (j < nbCells)
               {
                  valueList.add(cellValues.get(j));
               }
               else
               {
                  valueList.add("");
               }
            }

            String typeName = xmlChild.getStringAttribute("type_name");
            String o2Config = xmlChild.getStringAttribute("o2_config", "");
            String propertyConfig = xmlChild.getStringAttribute("property_config");
            String startVersion = xmlChild.getStringAttribute("start_version");
            String attrInherit = xmlChild.getStringAttribute("attr_inheritance");
            String lifeCycle = xmlChild.getStringAttribute("lifecycle");
            String defaultValue = xmlChild.getStringAttribute("default_value");
            String workflow = xmlChild.getStringAttribute("workflow");
            boolean blockInheritanceModification = xmlChild.getBooleanAttribute(
               "block_inheritance_mod", false);
            // Joined with | to match the keys built by getCreateConfigValue, and looked up
            // ignoring case. Example: values [Gen, MS01] look for the key "Gen|MS01".
            String dictionaryValue = valueList.stream().map(Object::toString)
               .collect(Collectors.joining("|"));

            // Yields the matching row id, or the empty string when no existing row matches.
            String createConfigValueId = valueConfigs.entrySet().stream()
               .filter(p -> p.getKey().equalsIgnoreCase(dictionaryValue)).map(entry -> entry.getValue())
               .collect(
                  Collectors.joining());

            // Matched ids are recorded so that the cleanup after the loop keeps those rows.
            if (!createConfigValueId.trim().isEmpty())
            {
               newValueConfigs.add(createConfigValueId);
            }

            try
            {
            // An unmatched row is passed as "newRecord", which makes addValues create and relate a
            // new row. A matched row passes its id, which skips the duplicate test.
            addValues(typeName, o2Config, propertyConfig, startVersion, attrInherit, lifeCycle,
               defaultValue, workflow, blockInheritanceModification, valueList,
               (createConfigValueId.trim().isEmpty()) ? "newRecord" : createConfigValueId);
            }
            catch (IllegalArgumentException e)
            {
               // Only IllegalArgumentException, which addValues raises for a bad type name, is
               // wrapped into D2ImportXmlException. A DfException from addValues propagates
               // unchanged.
               StringBuffer errorBuffer = new StringBuffer();
               errorBuffer.append("\n");
               errorBuffer.append("Error importing Creation Matrix '");
               errorBuffer.append(getObjectName());
               errorBuffer.append("' : ");
               errorBuffer.append(e.getMessage());
               errorBuffer.append(" is not a valid parameter.");
               Map<String, Object> attributes = new HashMap<String, Object>();
               attributes.put("error", errorBuffer.toString());

               throw new D2ImportXmlException(getSession(), attributes);
            }
         }
      }

      // Each pre-existing row whose id no incoming row matched is destroyed through removeChild,
      // so rows absent from the XML do not remain after the import.
      List<String> deletionList = valueConfigs.values().stream().filter(s -> !newValueConfigs.contains(s))
         .collect(Collectors.toList());

      for (String deletionId : deletionList)
      {
         this.removeChild(deletionId);
      }

   }

   @Override
   public void importXmlConfig(final XmlNode xmlImport) throws DfException
   {
      // Performs the same import as importXml for a different layout. Settings are read with
      // getFirstValueForXmlImport, labels come from the label_locale and label_value attribute
      // nodes, and the header and rows sit under the first child of the first content node.
      setString(DfDocbaseConstants.OBJECT_NAME,
         xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME));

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

      boolean atLeastOneModeIsChecked = false;
      setIsForCreation(xmlImport.getFirstValueForXmlImportBoolean("is_for_creation", false));
      atLeastOneModeIsChecked = xmlImport.getFirstValueForXmlImportBoolean("is_for_creation", false);

      setIsForImport(xmlImport.getFirstValueForXmlImportBoolean("is_for_import", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked
         || xmlImport.getFirstValueForXmlImportBoolean("is_for_import", false);

      setForLinkedDocument(xmlImport.getFirstValueForXmlImportBoolean("for_linked_document", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked
         || xmlImport.getFirstValueForXmlImportBoolean("for_linked_document", false);

      setForPasteSingle(xmlImport.getFirstValueForXmlImportBoolean("for_paste_single", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked
         || xmlImport.getFirstValueForXmlImportBoolean("for_paste_single", false);

      setForPasteMulti(xmlImport.getFirstValueForXmlImportBoolean("for_paste_multi", false));
      atLeastOneModeIsChecked = atLeastOneModeIsChecked
         || xmlImport.getFirstValueForXmlImportBoolean("for_paste_multi", false);

      setIsForImportMobile(xmlImport.getFirstValueForXmlImportBoolean("is_for_import_mobile", false));

      // no mode checked: default to creation and import
      if (!atLeastOneModeIsChecked)
      {
         // The linked-document flag counts as a checked mode in this test; the mobile import flag
         // does not.
         setIsForCreation(true);
         setIsForImport(true);
      }

      String configProperties = xmlImport.getFirstValueForXmlImport("config_properties");
      List<String> configPropertiesList = StringUtil.split(configProperties, "\u00ac");
      setConfigProperties(configPropertiesList);

      setSkipEditContent(xmlImport.getFirstValueForXmlImportBoolean("skip_edit_content", false));

      setInheritanceHidden(xmlImport.getFirstValueForXmlImportBoolean("inheritance_hidden", false));

      setInheritanceProperties(xmlImport.getFirstValueForXmlImportBoolean("inheritance_properties", false));

      setInheritanceContent(xmlImport.getFirstValueForXmlImportBoolean("inheritance_content", false));
      setInheritanceVd(xmlImport.getFirstValueForXmlImportBoolean("inheritance_vd", false));
      setBlockInheritanceModification(
         xmlImport.getFirstValueForXmlImportBoolean("block_inheritance_mod", false));

      // copy labelValue attribute
      List<String> aLocale = new ArrayList<String>();
      List<String> aLabels = new ArrayList<String>();

      List<XmlNode> localesArray = xmlImport.getChildXmlNodesByAttributeDescent("attribute", "name", "label_locale");
      List<XmlNode> valuesArray = xmlImport.getChildXmlNodesByAttributeDescent("attribute", "name", "label_value");

      // Locale and value children are paired by position, and a locale without a matching value
      // child gets an empty label. When either attribute node is missing, setLabelValues receives
      // empty lists, which clears the existing labels if the type has them.
      if (localesArray.size() > 0 && valuesArray.size() > 0)
      {
         XmlNode locales = localesArray.get(0);
         XmlNode values = valuesArray.get(0);

         for (int i = 0; i < locales.getChildNodeCount(); i++)
         {
            XmlNode locale = locales.getChildNode(i);
            String localeName = locale.getStringAttribute("value");

            String localeValue = "";
            if (values.getChildNodeCount() > i)
            {
               XmlNode value = values.getChildNode(i);
               localeValue = value.getStringAttribute("value");
            }

            aLocale.add(localeName);
            aLabels.add(localeValue);
         }
      }

      setLabelValues(aLocale, aLabels);

      List<XmlNode> contentNode = xmlImport.getChildNodesByName("content");

      List<String> newValueConfigs = new ArrayList<String>();

      // With no content node, or an empty one, the headers and rows are left as they are.
      if (contentNode.size() > 0)
      {
         XmlNode content = contentNode.get(0);

         List<XmlNode> xmlNode = content.getChildNodes();

         if (xmlNode.size() > 0)
         {
            // Rows and headers are siblings under the first child of content. The header count is
            // taken before the loop so every row is padded to it.
            List<XmlNode> rows = xmlNode.get(0).getChildNodes();
            int dictionaryNamesLength = xmlNode.get(0).getChildNodesByName("header").size();

            String parentId = this.getString(DfDocbaseConstants.R_OBJECT_ID);
            Map<String, String> valueConfigs = getCreateConfigValue(parentId, dictionaryNamesLength);

            if (valueConfigs.keySet().size() == 0)
            {
               reset();
            }
            else
            {
               resetDictionary();
            }

            for (int i = 0; i < rows.size(); i++)
            {
               XmlNode row = rows.get(i);
               // Header nodes are recognised by name ignoring case.
               if (row.getName().equalsIgnoreCase("header"))
               {
                  addDictionary(row.getStringAttribute("dictionary_name"),
                     row.getStringAttribute("attr_name"));
               }
               else
               {
                  List<String> cellValues = StringUtil.split(row.getStringAttribute("dictionary_value"),
                     "\u00ac");

                  // complete cell values with empty strings up to the header count
                  List<String> valueList = new ArrayList<String>();
                  int nbCells = cellValues.size();

                  for (int j = 0; j < dictionaryNamesLength; j++)
                  {
                     if (j < nbCells)
                     {
                        valueList.add(cellValues.get(j));
                     }
                     else
                     {
                        valueList.add("");
                     }
                  }

                  String typeName = row.getStringAttribute("type_name");
                  String o2Config = row.getStringAttribute("o2_config", "");
                  String propertyConfig = row.getStringAttribute("property_config");
                  String startVersion = row.getStringAttribute("start_version");
                  String attrInherit = row.getStringAttribute("attr_inheritance");
                  String lifeCycle = row.getStringAttribute("lifecycle");
                  String defaultValue = row.getStringAttribute("default_value");
                  String workflow = row.getStringAttribute("workflow");
                  boolean blockInheritanceModification = xmlImport
                     .getFirstValueForXmlImportBoolean("block_inheritance_mod", false);

                  String dictionaryValue = valueList.stream().map(Object::toString)
                     .collect(Collectors.joining("|"));

                  String createConfigValueId = valueConfigs.entrySet().stream()
                     .filter(p -> p.getKey().equalsIgnoreCase(dictionaryValue)).map(entry -> entry.getValue())
                     .collect(
                        Collectors.joining());

                  if (!createConfigValueId.trim().isEmpty())
                  {
                     newValueConfigs.add(createConfigValueId);
                  }

                  try
                  {
                  addValues(typeName, o2Config, propertyConfig, startVersion, attrInherit, lifeCycle,
                     defaultValue, workflow, blockInheritanceModification, valueList,
                     (createConfigValueId.trim().isEmpty()) ? "newRecord" : createConfigValueId);
                  }
                  catch (IllegalArgumentException e)
                  {
                     StringBuffer errorBuffer = new StringBuffer();
                     errorBuffer.append("\n");
                     errorBuffer.append("Error importing Creation Matrix '");
                     errorBuffer.append(getObjectName());
                     errorBuffer.append("' : ");
                     errorBuffer.append(e.getMessage());
                     errorBuffer.append(" is not a valid parameter.");
                     Map<String, Object> attributes = new HashMap<String, Object>();
                     attributes.put("error", errorBuffer.toString());

                     throw new D2ImportXmlException(getSession(), attributes);
                  }
               }
            }

            // Cleans up as importXml does: each existing row whose id no incoming row matched is
            // destroyed.
            List<String> deletionList = valueConfigs.values().stream()
               .filter(s -> !newValueConfigs.contains(s)).collect(Collectors.toList());

            for (String deletionId : deletionList)
            {
               this.removeChild(deletionId);
            }

         }
      }
   }

   /**
    * Get all Extended Creation Configuration name dependent on a specific object name.
    * 
    * @param session
    * @param attrName
    * @param valueObjectName
    * @param isRepeatingAttrName
    * @return Extended Creation Configuration dependencies.
    * @throws DfException
    */
   public static List<String> getCreateValueConfigDependencies(final IDfSession session, final String attrName,
      final String valueObjectName, final boolean isRepeatingAttrName)
      throws DfException
   {
      // A repeating attribute is queried with the DQL any prefix: attribute keywords becomes "any
      // keywords" before the query is built.
      if (isRepeatingAttrName)
      {
         return getCreateValueConfigDependencies(session, "any " + attrName, valueObjectName);
      }
      else
      {
         return getCreateValueConfigDependencies(session, attrName, valueObjectName);
      }
   }

   public static List<String> getCreateValueConfigDependencies(final IDfSession session, final String attrName,
      final String valueObjectName, final String dicoName,
      final boolean isRepeatingAttrName) throws DfException
   {
      if (isRepeatingAttrName)
      {
         return getCreateValueConfigDependencies(session, "any " + attrName, valueObjectName, dicoName);
      }
      else
      {
         return getCreateValueConfigDependencies(session, attrName, valueObjectName, dicoName);
      }
   }

   public static List<String> getCreateValueConfigDependencies(final IDfSession session, final String attrName,
      final String valueObjectName)
      throws DfException
   {
      // Returns an empty list when the d2_create_value_config type is not installed. Each result
      // row adds the name of its parent_id object if that object is an extended create config.
      // Several rows under one parent add its name several times, since a list is used.
      List<String> result = new ArrayList<String>();

      if (DfTypeUtil.isInstalled(session, "d2_create_value_config"))
      {
         // get d2 create value configs
         D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
         String dql = dqlManager.getExtendedCreateValueConfigByAttrName(attrName, valueObjectName);

         IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next())
            {
               IDfId parentId = col.getId(DfDocbaseConstants.PARENT_ID);
               IDfPersistentObject perObject = session.getObject(parentId);

               if (perObject instanceof ID2ExtendedCreateConfig)
               {
                  ID2ExtendedCreateConfig createConfig = (ID2ExtendedCreateConfig) perObject;
                  String objectName = createConfig.getObjectName();
                  result.add(objectName);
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

   public static List<String> getCreateValueConfigDependencies(final IDfSession session, final String attrName,
      final String valueObjectName, final String dicoName)
      throws DfException
   {
      List<String> result = new ArrayList<String>();

      if (DfTypeUtil.isInstalled(session, "d2_create_value_config"))
      {
         // get d2 create value configs
         D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
         String dql;

         // A non-empty dicoName narrows the query to that dictionary. Null or empty falls back to
         // the query by attribute alone, the same one the three-argument overload uses.
         if (dicoName != null && dicoName.length() != 0)
         {
            dql = dqlManager.getExtendedCreateValueConfigByAttrNameAndDico(attrName, valueObjectName,
               dicoName);
         }
         else
         {
            dql = dqlManager.getExtendedCreateValueConfigByAttrName(attrName, valueObjectName);
         }

         LOG.info("Check dependencies by dql : {}", dql);

         // check results
         IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next())
            {
               IDfId parentId = col.getId(DfDocbaseConstants.PARENT_ID);
               IDfPersistentObject perObject = session.getObject(parentId);

               if (perObject instanceof ID2ExtendedCreateConfig)
               {
                  ID2ExtendedCreateConfig createConfig = (ID2ExtendedCreateConfig) perObject;
                  String objectName = createConfig.getObjectName();
                  result.add(objectName);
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
    * This lookup queries the config type itself and reads object_name straight from the result
    * rows, with no object fetch per row.
    */
   public static List<String> getCreateConfigDependencies(final IDfSession session, final String attrName,
      final String valueObjectName)
      throws DfException
   {
      List<String> result = new ArrayList<String>();

      if (DfTypeUtil.isInstalled(session, "d2_extended_create_config"))
      {
         // get d2 extended create configs
         D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
         String dql = dqlManager.getExtendedCreateConfigByAttrName(attrName, valueObjectName);

         IDfQuery query = new DfQuery();
         IDfCollection col = null;
         try
         {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next())
            {
               String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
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
      }
      return result;
   }

   /**
    * Check after creation if content of document must be skipped.
    * 
    * @return {boolean} true if a content file is associated to current action and not usuable after.<br>
    * @throws DfException
    */
   @Override
   public boolean isSkipEditContent() throws DfException
   {
      // Flags stored as optional attributes read as false when the type lacks them, and their
      // setters then do nothing. The guarded flags below follow the same pattern.
      return hasAttr("skip_edit_content") ? getBoolean("skip_edit_content") : false;
   }

   @Override
   public void setSkipEditContent(final boolean state) throws DfException
   {
      if (hasAttr("skip_edit_content"))
      {
         setBoolean("skip_edit_content", state);
      }
   }

   /**
    * Check hidden attributes must inherit from parent folder.
    * 
    * @return {boolean} true if hidden attributes must inherit from parent folder.<br>
    * @throws DfException
    */
   @Override
   public boolean isInheritanceHidden() throws DfException
   {
      return hasAttr("inheritance_hidden") ? getBoolean("inheritance_hidden") : false;
   }

   @Override
   public void setInheritanceHidden(final boolean state) throws DfException
   {
      if (hasAttr("inheritance_hidden"))
      {
         setBoolean("inheritance_hidden", state);
      }
   }

   /**
    * Check properties inheritance from parent folder.
    * 
    * @return {boolean} true if properties inheritance must be processed at creation.<br>
    * @throws DfException
    */
   @Override
   public boolean isInheritanceProperties() throws DfException
   {
      return hasAttr("inheritance_properties") ? getBoolean("inheritance_properties") : false;
   }

   @Override
   public void setInheritanceProperties(final boolean state) throws DfException
   {
      if (hasAttr("inheritance_properties"))
      {
         setBoolean("inheritance_properties", state);
      }
   }

   /**
    * Check content inheritance from parent folder or source document.
    * 
    * @return {boolean} true if content inheritance must be processed at creation.<br>
    * @throws DfException
    */
   @Override
   public boolean isInheritanceContent() throws DfException
   {
      return hasAttr("inheritance_content") ? getBoolean("inheritance_content") : false;
   }

   @Override
   public void setInheritanceContent(final boolean state) throws DfException
   {
      if (hasAttr("inheritance_content"))
      {
         setBoolean("inheritance_content", state);
      }
   }

   @Override
   public boolean isForCreation() throws DfException
   {
      if (hasAttr("is_for_creation"))
      {
         return getBoolean("is_for_creation");
      }
      return false;
   }

   @Override
   public boolean isForImport() throws DfException
   {
      if (hasAttr("is_for_import"))
      {
         return getBoolean("is_for_import");
      }
      return false;
   }

   @Override
   public boolean isForImportMobile() throws DfException
   {
      if (hasAttr("is_for_import_mobile"))
      {
         return getBoolean("is_for_import_mobile");
      }
      return false;
   }

   @Override
   public void setIsForCreation(final boolean isForCreation) throws DfException
   {
      if (hasAttr("is_for_creation"))
      {
         setBoolean("is_for_creation", isForCreation);
      }
   }

   @Override
   public void setIsForImport(final boolean isForImport) throws DfException
   {
      if (hasAttr("is_for_import"))
      {
         setBoolean("is_for_import", isForImport);
      }
   }

   @Override
   public void setIsForImportMobile(final boolean isForImportMobile) throws DfException
   {
      if (hasAttr("is_for_import_mobile"))
      {
         setBoolean("is_for_import_mobile", isForImportMobile);
      }
   }

   @Override
   public boolean isForLinkedDocument() throws DfException
   {
      // Read and written without a hasAttr guard, so the type must define for_linked_document.
      // findValidConfigs calls this for every candidate.
      return getBoolean("for_linked_document");
   }

   @Override
   public void setForLinkedDocument(final boolean state) throws DfException
   {
      setBoolean("for_linked_document", state);
   }

   @Override
   public boolean isForPasteSingle() throws DfException
   {
      if (hasAttr("for_paste_single"))
      {
         return getBoolean("for_paste_single");
      }
      return false;
   }

   @Override
   public void setForPasteSingle(final boolean state) throws DfException
   {
      if (hasAttr("for_paste_single"))
      {
         setBoolean("for_paste_single", state);
      }
   }

   @Override
   public boolean isForPasteMulti() throws DfException
   {
      if (hasAttr("for_paste_multi"))
      {
         return getBoolean("for_paste_multi");
      }
      return false;
   }

   @Override
   public void setForPasteMulti(final boolean state) throws DfException
   {
      if (hasAttr("for_paste_multi"))
      {
         setBoolean("for_paste_multi", state);
      }
   }

   @Override
   public final List<String> getConfigProperties() throws DfException
   {
      // Returns a new list copied from the repeating attribute, empty when the type lacks it.
      // isValidConfig and the export both read it.
      List<String> result = new ArrayList<String>();

      if (hasAttr("config_properties"))
      {
         int count = getValueCount("config_properties");
         for (int i = 0; i < count; i++)
         {
            result.add(getRepeatingString("config_properties", i));
         }
      }

      return result;
   }

   @Override
   public final void setConfigProperties(final List<String> configProperties) throws DfException
   {
      // Replaces all values and does nothing when the type lacks the attribute. The list must not
      // be null.
      if (hasAttr("config_properties"))
      {
         // reset
         removeAll("config_properties");

         for (int i = 0; i < configProperties.size(); i++)
         {
            appendString("config_properties", configProperties.get(i));
         }
      }
   }

   @Override
   public boolean isInheritanceVd() throws DfException
   {
      return hasAttr("inheritance_vd") ? getBoolean("inheritance_vd") : false;
   }

   @Override
   public void setInheritanceVd(final boolean state) throws DfException
   {
      if (hasAttr("inheritance_vd"))
      {
         setBoolean("inheritance_vd", state);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isBlockInheritanceModification() throws DfException
   {
      return hasAttr("block_inheritance_mod") ? getBoolean("block_inheritance_mod") : false;
   }

   /**
    * Set block inheritance modification flag. Value can be true or false
    * 
    * @param state
    * @throws DfException
    */
   @Override
   public void setBlockInheritanceModification(final boolean state) throws DfException
   {
      if (hasAttr("block_inheritance_mod"))
      {
         setBoolean("block_inheritance_mod", state);
      }
   }

   /**
    * Return a new dm_sysobject. A transaction is started if none is active; it is committed when a document is
    * created and aborted when none is created or an error occurs.
    * 
    * @param params
    *           (list) can be null or contains all D2 Dictionary replacement values. The list must be ordered as the
    *           dictionary list form ID2ExtendedCreateConfig.
    */
   public static IDfSysObject importNewDocument(final IDfSession session,
      final ID2ExtendedCreateConfig createConfig,
      final List params, final Map attributes,
      final Map propertiesXmlValues, final File file, final String formatName,
      final boolean isNamingCreateEnable, final boolean isUniquenessCheckEnable) throws DfException
   {
      // A transaction is begun only if none is active. The commit or abort below acts on whatever
      // transaction is active, including one the caller began.
      IDfSessionManager sessionManager = session.getSessionManager();

      try
      {
         if ((sessionManager != null) && (!sessionManager.isTransactionActive()))
         {
            sessionManager.beginTransaction();
         }

         IDfSysObject sysObject = null;

         // A create config selects the row-driven path. Without one, the type and version labels
         // come from propertiesXmlValues.
         if (createConfig != null)
         {
            sysObject = createNewDocumentWithCreateConfig(session, createConfig, params, attributes,
               propertiesXmlValues, file, formatName, isNamingCreateEnable, isUniquenessCheckEnable);
         }
         else
         {
            sysObject = createNewDocument(session, attributes, propertiesXmlValues, file, formatName,
               isNamingCreateEnable, isUniquenessCheckEnable);
         }

         if (sysObject != null)
         {
            if ((sessionManager != null) && (sessionManager.isTransactionActive()))
            {
               sessionManager.commitTransaction();
            }
         }
         else
         {
            // A null result aborts any active transaction, for example from createNewDocument when
            // propertiesXmlValues or r_object_type is missing.
            if ((sessionManager != null) && (sessionManager.isTransactionActive()))
            {
               sessionManager.abortTransaction();
            }

         }

         return sysObject;
      }
      catch (DfException e)
      {
         // Only DfException is caught here; any active transaction is aborted before it is
         // rethrown.
         if ((sessionManager != null) && (sessionManager.isTransactionActive()))
         {
            sessionManager.abortTransaction();
         }
         throw e;
      }
   }

   /**
    * Return a new dm_sysobject created from the create value configuration matching the parameters.
    * 
    * @param params
    *           (list) can be null or contains all D2 Dictionary replacement values. The list must be ordered as the
    *           dictionary list form ID2ExtendedCreateConfig.
    */
   private static IDfSysObject createNewDocumentWithCreateConfig(final IDfSession session,
      final ID2ExtendedCreateConfig createConfig,
      final List params, Map attributes, final Map propertiesXmlValues, final File file, final String formatName,
      final boolean isNamingCreateEnable, final boolean isUniquenessCheckEnable) throws DfException
   {
      // Reached with null only by a direct call, because importNewDocument routes null configs to
      // createNewDocument.
      if (createConfig == null)
      {
         Map attr = new HashMap();
         attr.put("error", "Create Matrix Configuration not found");
         throw new D2ImportXmlException(session, attr);
      }
      else
      {
         // Precondition: params is non-null and holds exactly one value per header column.
         // Otherwise a D2ImportXmlException states the expected count.
         if (params != null && params.size() == createConfig.getDictionaryCount())
         {
            if (attributes == null)
            {
               attributes = new HashMap();
            }

            // Each parameter is stored under its header's attr_name, so it ends up as a document
            // attribute. Headers with an empty attr_name only take part in row matching. A
            // caller-supplied attributes map is modified in place.
            for (int i = 0; i < params.size(); i++)
            {
               if (createConfig.getAttrName(i) != null && createConfig.getAttrName(i).length() > 0)
               {
                  attributes.put(createConfig.getAttrName(i), params.get(i));
               }
            }

            // Rows are chosen by positional equality against their dictionary values; see
            // getCreateValueConfig.
            ID2CreateValueConfig createConfigValue = createConfig.getCreateValueConfig(params);

            if (createConfigValue == null)
            {
               Map attr = new HashMap();
               attr.put("error", "No Create Matrix Configuration Value matchs the parameter lists");
               throw new D2ImportXmlException(session, attr);
            }
            else
            {
               IDfSessionManager sessionManager = session.getSessionManager();

               // Any active transaction is committed before newObject and a new one is begun after
               // it. Work already done in the caller's transaction is therefore stored even if
               // this creation later fails.
               if ((sessionManager != null) && (sessionManager.isTransactionActive()))
               {
                  // commit the session before creating the document
                  sessionManager.commitTransaction();
               }

               // create
               IDfSysObject sysObject = (IDfSysObject) session.newObject(createConfigValue.getD2TypeName());

               if ((sessionManager != null) && (!sessionManager.isTransactionActive()))
               {
                  sessionManager.beginTransaction();
               }

               // version Label change
               String versionLabels = createConfigValue.getStartVersion();
               if (!StringUtil.isNullOrEmpty(versionLabels))
               {
                  List<String> listVersionLabels = StringUtil.split(versionLabels, ",");
                  int versionLabelsSize = listVersionLabels.size();
                  for (int i = 0; i < versionLabelsSize; i++)
                  {
                     String versionLabel = listVersionLabels.get(i);
                     sysObject.mark(versionLabel);
                  }
               }

               // saveLock stores the object and keeps it locked, so the later steps go on
               // modifying the same version.
               sysObject.saveLock();

               // default value processing: all attributes of the default value configuration are set
               IDfType type = sysObject.getType();
               String defaultValueConfigName = createConfigValue.getDefaultValue();

               // Default values override any parameter stored under the same attribute. Names not
               // defined on the type, and entries that evaluate to null, are skipped.
               if ((defaultValueConfigName != null) && (defaultValueConfigName.length() != 0))
               {
                  ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig.getInstanceByName(session,
                     defaultValueConfigName);

                  Map values = defaultValueConfig.getDefaultValues();

                  for (Iterator iterator = values.entrySet().iterator(); iterator.hasNext();)
                  {
                     Map.Entry e = (Map.Entry) iterator.next();

                     String attrName = (String) e.getKey();
                     String attrValue = (String) e.getValue();

                     // check if attribute is a valid docbase attr type
                     if (type.findTypeAttrIndex(attrName) == -1)
                     {
                        continue;
                     }

                     List tmpValues;

                     tmpValues = D2DefaultValueConfig.evalDefaultValue(session, null, type, attrName, attrValue);

                     // ignore this set
                     if (tmpValues == null)
                     {
                        continue;
                     }

                     // overwrite value from
                     if ((DfTypeUtil.isTypeAttrRepeating(type, attrName)) && (type.getTypeAttrDataType(attrName) != IDfType.DF_TIME))
                     {
                        attributes.put(attrName, tmpValues);
                     }
                     else
                     {
                        if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME)
                        {
                           String tmpValue = (String) tmpValues.get(0);
                           tmpValues.set(
                              0,
                              DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
                                 DfSessionUtil.getTimeZoneId(session)));
                        }
                        attributes.put(attrName, tmpValues.get(0));
                     }
                  }
               }

               // Import properties then override both defaults and parameters, and all collected
               // attributes are applied to the object; see commonCreateNewDocument.
               sysObject = commonCreateNewDocument(session, attributes, propertiesXmlValues, file, formatName, sysObject,
                  type, isUniquenessCheckEnable);
               if (sysObject == null)
               {
                  return null;
               }

               // validate dfc validator
               if (D2Options.getInstance(session).isDfcValidator())
               {
                  IDfValidator validator = sysObject.getValidator();
                  validator.validateAll(null, true);
               }
               sysObject.saveLock();

               // apply name transformation
               D2NamingConfig.apply(null, sysObject, isNamingCreateEnable);
               sysObject.saveLock();

               // apply a lifecycle to the document
               String lifecycle = createConfigValue.getLifecycle();

               // The lifecycle name is first looked up as a repository policy. When one is found,
               // any active transaction is committed and the policy is attached. Otherwise the
               // name must denote a D2 lifecycle configuration, whose start state name is written
               // to its state attribute when present.
               if ((lifecycle != null) && (lifecycle.length() != 0))
               {
                  IDfSysObject policy = DfPolicyEx.getInstanceByName(session, lifecycle);

                  if (policy != null)
                  {
                     if ((sessionManager != null) && (sessionManager.isTransactionActive()))
                     {
                        // commit the session before attaching the lifecycle
                        sessionManager.commitTransaction();
                     }
                     sysObject.attachPolicy(policy.getObjectId(), null, null);
                  }
                  else
                  {
                     ID2LifecycleConfig d2Lifecycle = D2LifecycleConfig.getInstanceByName(session, lifecycle);

                     if (d2Lifecycle.getStartStateName() != null)
                     {
                        sysObject.setString(d2Lifecycle.getStateAttribute(), d2Lifecycle.getStartStateName());
                        sysObject.saveLock();
                     }
                  }
               }

               // Commits the transaction begun after object creation, if it is still active at
               // this point.
               if ((sessionManager != null) && (sessionManager.isTransactionActive()))
               {
                  sessionManager.commitTransaction();
               }

               return sysObject;
            }
         }
         else
         {
            Map attr = new HashMap();
            attr.put("error", "List of parameters is wrong, Create Matrix Configuration needs "
               + createConfig.getDictionaryCount() + " arguments");
            throw new D2ImportXmlException(session, attr);
         }
      }
   }

   /**
    * Search the create value configuration matches a list of parameters value.
    * 
    * @param params
    *           (list) value from a D2 dictionary asociated to parameters names defined in the createConfig.
    * @return ID2CreateValueConfig
    */
   @Override
   public ID2CreateValueConfig getCreateValueConfig(final List params) throws DfException
   {
      // Rows are scanned in getValues order and the first match is returned. The result is null
      // when no row matches.
      List<ID2CreateValueConfig> lValues = new ArrayList<ID2CreateValueConfig>(getValues());

      for (int i = 0; i < lValues.size(); i++)
      {
         boolean bValid = true;
         ID2CreateValueConfig createConfigValue = lValues.get(i);

         // compare each parameter with the dictionary value at the same position
         for (int j = 0; j < params.size() && bValid; j++)
         {
            // a row with fewer dictionary values than parameters is compared on its own values only
            List<String> dicoValues = createConfigValue.getDictionaryValues();
            // A row matches when each of its values equals the parameter at the same position, up
            // to the shorter of the two lengths. Example: params [A, B] match rows [A, B] and [A],
            // but not [A, C]. An empty params list matches the first row.
            if (dicoValues.size() <= j)
            {
               break;
            }

            String sChoiceValue = dicoValues.get(j);
            String sParam = (String) params.get(j);
            // The identity test covers two nulls. Otherwise sParam is compared with equals, which
            // is case-sensitive.
            bValid = sParam == sChoiceValue || sParam.equals(sChoiceValue);
         }

         if (bValid)
         {
            return lValues.get(i);
         }
      }

      return null;
   }

   /**
    * Common process for new document creation. This method assume new sysObject is set with all features from createConfigValue.
    * 
    * @param session
    * @param attributes
    * @param propertiesXmlValues
    * @param file
    * @param formatName
    * @param sysObject
    *           cannot be null
    * @param type
    * @return assume sysObject was not linked
    */
   private static IDfSysObject commonCreateNewDocument(final IDfSession session, final Map attributes,
      final Map propertiesXmlValues, final File file, final String formatName, IDfSysObject sysObject,
      final IDfType type, final boolean isUniquenessCheckEnable) throws DfException
   {
      if (propertiesXmlValues != null)
      {
         for (Iterator iterator = propertiesXmlValues.entrySet().iterator(); iterator.hasNext();)
         {
            Map.Entry e = (Map.Entry) iterator.next();
            String attrName = (String) e.getKey();
            String attrValue = (String) e.getValue();

            // check if attribute is a valid docbase attr type
            if (type.findTypeAttrIndex(attrName) == -1)
            {
               continue;
            }

            List tmpValues;

            // repeating values are separated in the import value
            tmpValues = D2DefaultValueConfig.evalDefaultValue(session, null, type, attrName, attrValue,
               "\u00ac");

            // ignore this set
            if (tmpValues == null)
            {
               continue;
            }

            // overwrite value from
            if (DfTypeUtil.isTypeAttrRepeating(type, attrName))
            {
               if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME)
               {
                  for (int i = 0; i < tmpValues.size(); i++)
                  {
                     String tmpValue = (String) tmpValues.get(i);
                     // A time value may carry its own pattern under the key name.format, for
                     // example due.format for attribute due. A valid pattern parses the value with
                     // it; otherwise the session locale and time zone are used.
                     String formatValue = (String) propertiesXmlValues.get(new StringBuilder(attrName).append(".")
                        .append("format").toString());
                     if (formatValue != null && DfUtilEx.isValidDateFormat(formatValue))
                     {
                        tmpValues.set(i, new DfTime(tmpValue, formatValue));
                     }
                     else
                     {
                        tmpValues.set(
                           i,
                           DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
                              DfSessionUtil.getTimeZoneId(session)));
                     }
                  }
               }
               attributes.put(attrName, tmpValues);
            }
            else
            {
               if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME)
               {
                  String tmpValue = (String) tmpValues.get(0);
                  String formatValue = (String) propertiesXmlValues.get(new StringBuilder(attrName).append(".")
                     .append("format").toString());
                  if (formatValue != null && DfUtilEx.isValidDateFormat(formatValue))
                  {
                     tmpValues.set(0, new DfTime(tmpValue, formatValue));
                  }
                  else
                  {
                     tmpValues.set(
                        0,
                        DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
                           DfSessionUtil.getTimeZoneId(session)));
                  }
               }
               attributes.put(attrName, tmpValues.get(0));
            }
         }
      }

      // set document content type
      String contentType = null;
      // The content type comes from an a_content_type entry. Failing that, formatName must name a
      // format the session knows, or a D2ImportXmlException is thrown. Without a file, no content
      // is set and no format is needed.
      if (file != null)
      {
         contentType = (String) attributes.get("a_content_type");
      }

      if (contentType == null && file != null)
      {
         IDfFormat format = null;

         if (formatName != null)
         {
            format = session.getFormat(formatName);
         }

         if (format == null)
         {
            Map attr = new HashMap();
            attr.put("error", "Document content type or format is undetermined");
            throw new D2ImportXmlException(session, attr);
         }
         else
         {
            contentType = formatName;
         }
      }

      if (contentType != null && file != null)
      {
         sysObject.setContentType(contentType);
         sysObject.setFile(file.toString());
      }

      // The keys are copied into a list first; the map is not changed inside this loop.
      List listAttrName = new ArrayList(attributes.keySet());
      for (int i = 0; i < listAttrName.size(); i++)
      {
         String attrName = (String) listAttrName.get(i);
         if (sysObject.hasAttr(attrName))
         {
            // On an immutable object, only attributes whose type description has ignore_immutable
            // set are written; the others are skipped.
            if (sysObject.isImmutable())
            {
               IDfTypedObject attrDesc = session.getTypeDescription(sysObject.getTypeName(),
                  attrName, null, null);
               if (!attrDesc.getBoolean("ignore_immutable"))
               {
                  continue;
               }
            }

            // Of the r_ and i_ names, only r_frozen_flag and r_immutable_flag have any effect,
            // through freeze or unfreeze calls; other such names are ignored. A Boolean, or a
            // string read with Boolean.valueOf, is accepted: "TRUE" freezes, and any other value
            // counts as false.
            if ((attrName.startsWith("r_")) || (attrName.startsWith("i_")))
            {
               Object value = attributes.get(attrName);

               if (attrName.equals("r_frozen_flag"))
               {
                  boolean state = false;
                  if (value instanceof Boolean)
                  {
                     state = ((Boolean) value).booleanValue();
                  }
                  else if (value instanceof String)
                  {
                     state = Boolean.valueOf((String) value).booleanValue();
                  }

                  if (state && (!sysObject.isFrozen()))
                  {
                     sysObject.freeze(false);
                  }
                  else if ((!state) && (sysObject.isFrozen()))
                  {
                     sysObject.unfreeze(false);
                  }

               }
               else if (attrName.equals("r_immutable_flag"))
               {
                  boolean state = false;
                  if (value instanceof Boolean)
                  {
                     state = ((Boolean) value).booleanValue();
                  }
                  else if (value instanceof String)
                  {
                     state = Boolean.valueOf((String) value).booleanValue();
                  }

                  if (state && (!sysObject.isImmutable()))
                  {
                     sysObject.freeze(false);
                  }
                  else if ((!state) && (sysObject.isImmutable()))
                  {
                     sysObject.unfreeze(false);
                  }
               }
            }
            else
            {
               if (DfTypeUtil.isAttrRepeating(sysObject, attrName))
               {
                  sysObject.removeAll(attrName);
                  Object values = attributes.get(attrName);
                  List listValues = new ArrayList();
                  if (values instanceof List)
                  {
                     listValues = (List) values;
                  }
                  else if (values instanceof String)
                  {
                     listValues = StringUtil.split((String) values, "\u00ac");
                  }
                  else if (values instanceof IDfTime)
                  {
                     listValues.add(values);
                  }
                  int listValuesSize = listValues.size();
                  Object value;
                  int dataType = sysObject.getAttrDataType(attrName);
                  for (int v = 0; v < listValuesSize; v++)
                  {
                     value = listValues.get(v);
                     // Boolean attributes take a Boolean or a string. Time attributes take a
                     // string, parsed with the session locale and time zone, or an IDfTime. Every
                     // other data type takes only strings, wrapped in DfValue. Values of other
                     // classes are skipped.
                     switch (dataType)
                     {
                        case IDfType.DF_BOOLEAN:
                           if (value instanceof Boolean)
                           {
                              sysObject.appendBoolean(attrName, (Boolean) value);
                           }
                           else if (value instanceof String)
                           {
                              sysObject.appendBoolean(attrName, Boolean.valueOf((String) value));
                           }
                           break;
                        case IDfType.DF_TIME:
                           if (value instanceof String)
                           {
                              sysObject.appendTime(
                                 attrName,
                                 DfUtilEx.getDfTime((String) value, DfSessionUtil.getLocale(session),
                                    DfSessionUtil.getTimeZoneId(session)));
                           }
                           else if (value instanceof IDfTime)
                           {
                              sysObject.appendTime(attrName, (IDfTime) value);
                           }
                           break;
                        default:
                           if (value instanceof String)
                           {
                              IDfValue dfvalue = new DfValue((String) value);
                              sysObject.appendValue(attrName, dfvalue);
                           }
                           break;
                     }
                  }
               }
               else
               {
                  Object value = attributes.get(attrName);
                  // owner_name is changed only when the new value is non-empty and differs from
                  // the current owner. The value must be a string.
                  if (attrName.equals("owner_name"))
                  {
                     String strValue = (String) value;
                     if ((strValue.length() != 0) && (!sysObject.getOwnerName().equals(strValue)))
                     {
                        sysObject.setOwnerName(strValue);
                     }
                  }
                  else
                  {
                     switch (sysObject.getAttrDataType(attrName))
                     {
                        case IDfType.DF_BOOLEAN:
                           if (value instanceof Boolean)
                           {
                              sysObject.setBoolean(attrName, (Boolean) value);
                           }
                           else if (value instanceof String)
                           {
                              sysObject.setBoolean(attrName, Boolean.valueOf((String) value));
                           }
                           break;
                        case IDfType.DF_TIME:
                           if (value instanceof String)
                           {
                              sysObject.setTime(
                                 attrName,
                                 DfUtilEx.getDfTime((String) value, DfSessionUtil.getLocale(session),
                                    DfSessionUtil.getTimeZoneId(session)));
                           }
                           else if (value instanceof IDfTime)
                           {
                              sysObject.setTime(attrName, (IDfTime) value);
                           }
                           break;
                        default:
                           if (value instanceof String)
                           {
                              IDfValue dfvalue = new DfValue((String) value);
                              sysObject.setValue(attrName, dfvalue);
                           }
                           break;
                     }
                  }
               }
            }
         }
      }

      // The uniqueness check runs only when enabled. The d2_import audit entry is applied to every
      // object that reaches this point.
      if (isUniquenessCheckEnable)
      {
         D2UniquenessConfig.apply(sysObject);
      }
      D2AuditConfig.apply(sysObject, "d2_import", null, null, null, null, null);

      return sysObject;
   }

   /**
    * Return a new dm_sysobject created from the import property values, without create configuration.
    * 
    * @param propertiesXmlValues
    *           import property values; the object type is read from r_object_type.
    */
   private static IDfSysObject createNewDocument(final IDfSession session, Map attributes,
      final Map propertiesXmlValues,
      final File file, final String formatName, final boolean create, final boolean isUniquenessCheckEnable)
      throws DfException
   {
      // Without import properties or an r_object_type there is nothing to create, so null is
      // returned, and the caller then aborts any active transaction.
      if (propertiesXmlValues == null)
      {
         return null;
      }

      if (attributes == null)
      {
         attributes = new HashMap();
      }

      IDfSessionManager sessionManager = session.getSessionManager();

      // As in the create-config path, an active transaction is committed before newObject and
      // another is begun after it.
      if ((sessionManager != null) && (sessionManager.isTransactionActive()))
      {
         // commit the session before creating the document
         sessionManager.commitTransaction();
      }

      // create
      String typeName = (String) propertiesXmlValues.get("r_object_type");
      if (typeName == null)
      {
         return null;
      }

      IDfSysObject sysObject = (IDfSysObject) session.newObject(typeName);

      if ((sessionManager != null) && (!sessionManager.isTransactionActive()))
      {
         sessionManager.beginTransaction();
      }

      // version Label change
      String versionLabels = (String) propertiesXmlValues.get("r_version_label");
      if (!StringUtil.isNullOrEmpty(versionLabels))
      {
         List<String> listVersionLabels = StringUtil.split(versionLabels, "\u00ac");
         for (int i = 0; i < listVersionLabels.size(); i++)
         {
            String versionLabel = listVersionLabels.get(i);
            sysObject.mark(versionLabel);
         }
      }

      sysObject.saveLock();

      IDfType type = sysObject.getType();

      sysObject = commonCreateNewDocument(session, attributes, propertiesXmlValues, file, formatName, sysObject,
         type, isUniquenessCheckEnable);
      if (sysObject == null)
      {
         return null;
      }

      if (D2Options.getInstance(session).isDfcValidator())
      {
         IDfValidator validator = sysObject.getValidator();
         validator.validateAll(null, true);
      }

      sysObject.saveLock();

      // apply name transformation
      D2NamingConfig.apply(null, sysObject, create);
      sysObject.saveLock();

      // Status Change
      String status = (String) propertiesXmlValues.get("a_status");
      if (status != null)
      {
         sysObject.setStatus(status);
         sysObject.saveLock();
      }

      if ((sessionManager != null) && (sessionManager.isTransactionActive()))
      {
         sessionManager.commitTransaction();
      }

      return sysObject;
   }

   @Override
   public void renameTo(final String newObjectName) throws DfException
   {
   }

   public void setLocked(final boolean locked) throws DfException
   {
      // lock_config follows the guarded-flag pattern: writes are ignored and reads give false when
      // the type lacks the attribute.
      if (hasAttr("lock_config"))
      {
         setBoolean("lock_config", locked);
      }
   }

   public boolean isLocked() throws DfException
   {
      return hasAttr("lock_config") ? getBoolean("lock_config") : false;
   }

   public static Set<ID2ExtendedCreateConfig> getAllValuesFromServer(final IDfSession session)
      throws DfException
   {
      // Each result row becomes a config loaded by its object_name, with its in-memory ref id set
      // to the row's id and four mode flags copied onto it. Nothing is saved. The result is a
      // HashSet, so its order is unspecified.
      Set<ID2ExtendedCreateConfig> result = new HashSet<ID2ExtendedCreateConfig>();

      String dql = new StringBuilder("select p.r_object_id as parent_id, p.object_name as object_name, ") //
         .append(" p.is_for_creation as is_for_creation, p.is_for_import as is_for_import , ") //
         .append(" p.for_linked_document as for_linked_document, p.for_paste_single as for_paste_single ") //
         .append(" from d2_extended_create_config p ") //
         .append("  enable(row_based)").toString();

      IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try
      {
         query.setDQL(dql);
         col = query.execute(session, IDfQuery.DF_READ_QUERY);
         List<String> listValues = null;
         String curProfileId = null;
         IDfId profileId = null;
         String objectName = null;
         String curId = null;
         boolean forCreate = false;
         boolean forImport = false;
         boolean forLinked = false;
         boolean forSingle = false;
         while (col.next())
         {
            curProfileId = col.getString("parent_id");
            objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
            forCreate = col.getBoolean("is_for_creation");
            forImport = col.getBoolean("is_for_import");
            forLinked = col.getBoolean("for_linked_document");
            forSingle = col.getBoolean("for_paste_single");

            if (profileId == null || !profileId.equals(curProfileId))
            {
               ID2ExtendedCreateConfig createConfig = getInstanceByName(session, objectName);
               createConfig.setObjectRefId(curProfileId);
               createConfig.setIsForCreation(forCreate);
               createConfig.setIsForImport(forImport);
               createConfig.setForLinkedDocument(forLinked);
               createConfig.setForPasteSingle(forSingle);
               result.add(createConfig);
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

      LOG.debug("returning result size=" + result.size());
      return result;
   }

   @Override
   public boolean validateChange(final String newArtifactsHeader) throws DfException
   {
      int count = this.getDictionaryCount();
      StringBuilder sb = new StringBuilder();

      for (int idx = 0; idx < count; idx++)
      {
         if (idx == 0)
         {
            sb.append(this.getDictionaryName(idx)).append("\u00ac").append(this.getAttrName(idx));
         }
         else
         {
            sb.append("\u00a6").append(this.getDictionaryName(idx)).append("\u00ac").append(this.getAttrName(idx));
         }
      }
      return newArtifactsHeader.equalsIgnoreCase(sb.toString());
   }

   @Override
   public void removeChild(final String objectId) throws DfException
   {
      // objectId must be a valid object id. Both imports use this to delete rows that are no
      // longer present in the XML.
      IDfPersistentObject row = getSession().getObject(new DfId(objectId));
      row.destroy();
      DfObjectUtil.destroyOrphanRelations(row);
   }

   private Map<String, String> getCreateConfigValue(final String parentId, final int dictionarySize) throws DfException
   {
      // Maps each row related to parentId through D2_CREATE to its id, keyed by its first
      // dictionarySize dictionary values joined with |. When two rows share a key, only the one
      // read last is kept. Example: values [Gen, Curatif] with size 2 give the key "Gen|Curatif".
      Map<String, String> result = new HashMap<String, String>();

      IDfQuery query = new DfQuery();
      IDfCollection col = null;

      String dql = "select o.r_object_id as r_object_id from d2_create_value_config o,"
         + " dm_relation r where r.parent_id = '" + parentId + "'" + " and r.child_id = o.r_object_id"
         + " and r.relation_name = 'D2_CREATE'";

      try
      {
         query.setDQL(dql);
         col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

         while (col.next())
         {

            IDfId valueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
            IDfPersistentObject value = getSession().getObject(valueId);
            List<String> listDictionaryValues = new ArrayList<>();

            for (int idx = 0; idx < dictionarySize; idx++)
            {
               listDictionaryValues.add(value.getRepeatingString("dictionary_value", idx));
            }

            result.put(String.join("|", listDictionaryValues), valueId.getId());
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
   public D2CreateConfigValidate getClone() throws DfException
   {
      // Header columns are copied into new lists and rows are queried afresh. Later edits to this
      // object's header therefore do not change the lists passed to D2CreateConfigValidate.
      int ctDictionary = getDictionaryCount();
      List<String> dictionaryNames = new ArrayList<>();
      List<String> attributeNames = new ArrayList<>();
      for (int idx = 0; idx < ctDictionary; idx++)
      {
         dictionaryNames.add(getDictionaryName(idx));
         attributeNames.add(getAttrName(idx));
      }
      return new D2CreateConfigValidate(getObjectName(), getTitle(), isForCreation(),
         isForImport(), isForImportMobile(), isForLinkedDocument(), isForPasteSingle(), isForPasteMulti(),
         isSkipEditContent(), isInheritanceContent(), isInheritanceProperties(), isInheritanceHidden(),
         isInheritanceVd(), isBlockInheritanceModification(), getConfigProperties(), getApplicationNames(), null,
         getLabelValues(), getValues(), dictionaryNames, attributeNames, 1);
   }
}
