package com.emc.d2.api.config.modules.menus;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class implementing the ID2CommonMenusConfig interface.<br>
 * This class empower by inherit all children object deleting on destroy call and contain static
 * methods on findValidConfigName.
 */
public abstract class D2CommonMenusConfig extends D2ModuleConfig
    implements ID2CommonMenusConfig {

  public static ID2CommonMenusConfig getInstanceByName(IDfSession session, String objectType,
      String objectName) throws DfException {
    return (ID2CommonMenusConfig) DfSessionUtil.getObjectByName(session, objectType, objectName);
  }

  public static ID2CommonMenusConfig newObject(IDfSession session, String objectType,
      String objectName) throws DfException {
    return (ID2CommonMenusConfig) D2ModuleConfig.newObject(session, objectType, objectName);
  }

  /**
   * Returns the name of the first valid config object for the given object.
   *
   * @param session    IDfSession
   * @param configType d2_<xx>_menu_config
   * @param ps         IDfPersistentObject to extract more information (sql query, attribute, ...)
   * @return String - name of the config
   * @throws DfException occurs if there is a failure in Documentum Foundation Classes (DFC)
   */
  public static String findValidConfigName(IDfSession session, String configType,
      IDfPersistentObject ps) throws DfException {
    // This delegates to the full overload with the last two arguments set to null.
    return findValidConfigName(session, ps, configType, null, null);
  }

  public void destroy() throws DfException {
    // Sub-items are found by this object's name, so they are deleted while this object still
    // exists and before super.destroy().
    reset(); // Destroy all sub-items included in the config
    super.destroy();
  }

  public void reset() throws DfException {
    reset(getSession(), getChildTypeName(), getObjectName());
  }

  /**
   * Reset all "child_type" associated with "object_name" for value in "parent_name".
   */
  public static void reset(IDfSession session, String childTypeName, String objectName)
      throws DfException {
    // This builds "delete <child type> objects where parent_name = '<name>'". It removes every
    // object of the child type whose parent_name equals the name, whichever config created it.
    StringBuffer dql = new StringBuffer(128);
    dql.append("delete ");
    dql.append(childTypeName);
    dql.append(" objects");
    dql.append(" where parent_name = ");
    dql.append('\'');
    dql.append(StringUtil.escapeQuote(objectName));
    dql.append('\'');

    IDfQuery query = new DfQuery();
    IDfCollection col = null;

    try {
      query.setDQL(dql.toString());
      // The delete returns a collection holding the result row, and next() reads it. The finally
      // block closes the collection even when the query fails.
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
      col.next();
    } finally {
      if (col != null) col.close();
    }
  }

  /**
   * @return List of default Click
   * @throws DfException occurs if there is a failure in Documentum Foundation Classes (DFC)
   */
  public List<String> getDefaultClick() throws DfException {
    List<String> result = new ArrayList<String>();
    // If the type has no default_action attribute, the result is an empty list.
    if (hasAttr(SV_DEFAULT_CLICK_ACTION)) {
      int count = getValueCount(SV_DEFAULT_CLICK_ACTION);
      for (int i = 0; i < count; i++)
        result.add(getRepeatingString(SV_DEFAULT_CLICK_ACTION, i));
    }
    return result;
  }

  /**
   * @param defaultClick List
   * @throws DfException occurs if there is a failure in Documentum Foundation Classes (DFC)
   */
  public void setDefaultClick(List<String> defaultClick) throws DfException {
    // If the type has no default_action attribute, this call does nothing.
    if (hasAttr(SV_DEFAULT_CLICK_ACTION)) {
      // This replaces all values, keeping the list order. An empty list clears the attribute, and
      // a null list throws NullPointerException.
      removeAll(SV_DEFAULT_CLICK_ACTION);
      for (int i = 0; i < defaultClick.size(); i++)
        appendString(SV_DEFAULT_CLICK_ACTION, defaultClick.get(i));
    }
  }

  /**
   * Returns the default Click action values.
   *
   * @return Xml default actions
   * @throws DfException can be thrown by the services
   */
  public XmlNode getXmlDefaultClick() throws DfException {
    // This builds a default_action element with one option child per value, in stored order.
    XmlNode xmlDefaultClick = new XmlNodeImpl(SV_DEFAULT_CLICK_ACTION);
    List deflis = getDefaultClick();
    for (int i = 0; i < deflis.size(); i++) {
      XmlOption xmlOption = new XmlOption((String) deflis.get(i));
      xmlDefaultClick.appendXmlNode(xmlOption);
    }
    return xmlDefaultClick;
  }

}
