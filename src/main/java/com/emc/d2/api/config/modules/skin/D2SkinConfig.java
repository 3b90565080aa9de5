/*
 * Exposes a skin configuration object's attributes through typed getters and setters, each bound
 * to one attribute name. getStyle and setStyle give access by name, turning boolean attributes to
 * and from strings. getAllStyles flattens every string and boolean attribute into one map and adds
 * three gradient flags. Icon mappings live in paired repeating attributes: a label list and an
 * image list matched by position. The set*IconValues methods rewrite both lists together, and the
 * find methods return positions into them. save links a new object before it persists.
 */
package com.emc.d2.api.config.modules.skin;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D2SkinConfig extends D2ModuleConfig implements ID2SkinConfig
{
  /**
   * Each getter in this group reads one single-valued string attribute. Colors, gradient ends and
   * orientations are stored as plain text and are not checked here.
   */
  public String getDialogBackgroundColor()
    throws DfException
  {
    return getString("dialog_color");
  }

  public String getDialogBackgroundGradientEnd()
    throws DfException
  {
    return getString("dialog_gradient_end");
  }

  public String getDialogBackgroundGradientOrientation()
    throws DfException
  {
    return getString("dialog_gradient_orientation");
  }

  public String getDialogBackgroundGradientStart()
    throws DfException
  {
    return getString("dialog_gradient_start");
  }

  public String getDialogBorderType()
    throws DfException
  {
    return getString("dialog_border_type");
  }

  public String getDialogTabType()
    throws DfException
  {
    return getString("dialog_tab_type");
  }

  public String getDoclistHeaderColor()
    throws DfException
  {
    return getString("header_color");
  }

  public String getDoclistHeaderGradientEnd()
    throws DfException
  {
    return getString("header_gradient_end");
  }

  public String getDoclistHeaderGradientOrientation()
    throws DfException
  {
    return getString("header_gradient_orientation");
  }

  public String getDoclistHeaderGradientStart()
    throws DfException
  {
    return getString("header_gradient_start");
  }

  public String getDoclistHeaderImage()
    throws DfException
  {
    return getString("header_background_image");
  }

  public String getDoclistHeaderLogo()
    throws DfException
  {
    return getString("header_logo_image");
  }

  public String getMenuColor()
    throws DfException
  {
    return getString("menu_color");
  }

  public String getMenuGradientEnd()
    throws DfException
  {
    return getString("menu_gradient_end");
  }

  public String getMenuGradientOrientation()
    throws DfException
  {
    return getString("menu_gradient_orientation");
  }

  public String getMenuGradientStart()
    throws DfException
  {
    return getString("menu_gradient_start");
  }

  public String getSelectionBlurColor()
    throws DfException
  {
    return getString("selection_blur_color");
  }

  public String getSelectionBorderColor()
    throws DfException
  {
    return getString("selection_border_color");
  }

  public String getSelectionColor()
    throws DfException
  {
    return getString("selection_color");
  }

  /**
   * Boolean attributes come back as "true" or "false" through String.valueOf. All other types are
   * read with getString.
   */
  public String getStyle(String attribute)
    throws DfException
  {
    if(getAttrDataType(attribute) == IDfAttr.DM_BOOLEAN) {
      return String.valueOf(getBoolean(attribute));
    }
    return getString(attribute);
  }

  /**
   * Boolean.parseBoolean stores true only for "true" in any case. Any other text, including null,
   * stores false.
   */
  public void setStyle(String attribute, String value)
    throws DfException
  {
    if(getAttrDataType(attribute) == IDfAttr.DM_BOOLEAN) {
      setBoolean(attribute, Boolean.parseBoolean(value));
    } else
      setString(attribute, value);
  }

  /**
   * Walks every attribute by index. A single-valued attribute keeps its own name as the key. A
   * repeating one gets one key per value, with an index suffix. Attributes of other data types are
   * left out.
   */
  public Map<String, Serializable> getAllStyles()
    throws DfException
  {
    Map result = new HashMap();
    int attrCount = getAttrCount();
    for(int i = 0; i < attrCount; i++) {
      IDfAttr attr = getAttr(i);
      String attrName = attr.getName();
      Serializable value = null;
      // Only string and boolean attributes are collected; image values get a ":" prefix
      if(!attr.isRepeating()) {
        if(attr.getDataType() == IDfAttr.DM_STRING) {
          // For a single-valued attribute, the value at index i is read directly rather than by
          // name.
          value = getValueAt(i).toString();
        }
        if(attr.getDataType() == IDfAttr.DM_BOOLEAN) {
          value = getValueAt(i).asBoolean();
        }
        if(null != value) {
          // For example, header_logo_image holding "logo.png" is stored as ":logo.png".
          if(attrName
            .endsWith("_image"))
            value = ":" + value;
          result.put(attrName, value);
        }
      } else {
        // A repeating attribute with two values, such as icon_type_label, yields the keys
        // icon_type_label_0 and icon_type_label_1. An attribute with no values adds nothing.
        for(int j = 0; j < getValueCount(attrName); j++) {
          if(attr.getDataType() == IDfAttr.DM_STRING) {
            value = getRepeatingString(attrName, j);
          }
          if(attr.getDataType() == IDfAttr.DM_BOOLEAN) {
            value = Boolean.valueOf(getRepeatingBoolean(attrName, j));
          }
          if(null != value) {
            if(attrName
              .endsWith("_image"))
              value = ":" + value;
            result.put(attrName + "_" + j, value);
          }
        }
      }
    }

    // These derived flags are put after the loop, so they replace any attribute of the same name.
    // Each is true only when its color type is exactly "gradient".
    result.put("dialog_gradient", 
      "gradient".equals(getDialogBackgroundColorType()));
    result.put("header_gradient", 
      "gradient".equals(getDoclistHeaderColorType()));
    result.put("menu_gradient", 
      "gradient".equals(getMenuColorType()));

    return result;
  }

  /**
   * Each setter writes one string attribute in memory. The change reaches the repository when save
   * is called.
   */
  public void setDialogBackgroundColor(String value)
    throws DfException
  {
    setString("dialog_color", value);
  }

  public void setDialogBackgroundGradientEnd(String value)
    throws DfException
  {
    setString("dialog_gradient_end", value);
  }

  public void setDialogBackgroundGradientOrientation(String value)
    throws DfException
  {
    setString("dialog_gradient_orientation", value);
  }

  public void setDialogBackgroundGradientStart(String value)
    throws DfException
  {
    setString("dialog_gradient_start", value);
  }

  public void setDialogBorderType(String value)
    throws DfException
  {
    setString("dialog_border_type", value);
  }

  public void setDialogTabType(String value)
    throws DfException
  {
    setString("dialog_tab_type", value);
  }

  public void setDoclistHeaderColor(String value)
    throws DfException
  {
    setString("header_color", value);
  }

  public void setDoclistHeaderGradientEnd(String value)
    throws DfException
  {
    setString("header_gradient_end", value);
  }

  public void setDoclistHeaderGradientOrientation(String value)
    throws DfException
  {
    setString("header_gradient_orientation", value);
  }

  public void setDoclistHeaderGradientStart(String value)
    throws DfException
  {
    setString("header_gradient_start", value);
  }

  public void setDoclistHeaderImage(String value)
    throws DfException
  {
    setString("header_background_image", value);
  }

  public void setDoclistHeaderLogo(String value)
    throws DfException
  {
    setString("header_logo_image", value);
  }

  public void setMenuColor(String value)
    throws DfException
  {
    setString("menu_color", value);
  }

  public void setMenuGradientEnd(String value)
    throws DfException
  {
    setString("menu_gradient_end", value);
  }

  public void setMenuGradientOrientation(String value)
    throws DfException
  {
    setString("menu_gradient_orientation", value);
  }

  public void setMenuGradientStart(String value)
    throws DfException
  {
    setString("menu_gradient_start", value);
  }

  public void setSelectionBlurColor(String value)
    throws DfException
  {
    setString("selection_blur_color", value);
  }

  public void setSelectionBorderColor(String value)
    throws DfException
  {
    setString("selection_border_color", value);
  }

  public void setSelectionColor(String value)
    throws DfException
  {
    setString("selection_color", value);
  }

  /**
   * Loads the d2_skin_config object with this name through DfSessionUtil and casts it to the
   * interface.
   */
  public static ID2SkinConfig getInstanceByName(IDfSession session, String objectName)
    throws DfException, C6ObjectNotFoundByNameException
  {
    return (ID2SkinConfig)DfSessionUtil.getObjectByName(session, "d2_skin_config", objectName);
  }
  public static ID2SkinConfig newObject(IDfSession session, String objectName)
    throws DfException
  {
    return (ID2SkinConfig)D2ModuleConfig.newObject(session, "d2_skin_config", objectName);
  }
  /**
   * Only the type name is given as a criterion; the other three arguments are passed as null.
   */
  public static String findValidConfigName(IDfSession session)
    throws DfException
  {
    return findValidConfigName(session, null, "d2_skin_config", null, null);
  }

  /**
   * These color-type values feed the gradient flags built in getAllStyles.
   */
  public String getDialogBackgroundColorType()
    throws DfException
  {
    return getString("dialog_color_type");
  }

  public String getDoclistHeaderColorType()
    throws DfException
  {
    return getString("header_color_type");
  }

  public String getMenuColorType()
    throws DfException
  {
    return getString("menu_color_type");
  }

  public void setDialogBackgroundColorType(String value)
    throws DfException
  {
    setString("dialog_color_type", value);
  }

  public void setDoclistHeaderColorType(String value)
    throws DfException
  {
    setString("header_color_type", value);
  }

  public void setMenuColorType(String value)
    throws DfException
  {
    setString("menu_color_type", value);
  }

  /**
   * The five priority colors are plain single-valued string attributes, read and written like the
   * other colors.
   */
  public String getPriorityColorHigh()
    throws DfException
  {
    return getString("priority_color_high");
  }

  public String getPriorityColorHighest()
    throws DfException
  {
    return getString("priority_color_highest");
  }

  public String getPriorityColorLow()
    throws DfException
  {
    return getString("priority_color_low");
  }

  public String getPriorityColorLowest()
    throws DfException
  {
    return getString("priority_color_lowest");
  }

  public String getPriorityColorNormal()
    throws DfException
  {
    return getString("priority_color_normal");
  }

  public void setPriorityColorHigh(String value)
    throws DfException
  {
    setString("priority_color_high", value);
  }

  public void setPriorityColorHighest(String value)
    throws DfException
  {
    setString("priority_color_highest", value);
  }

  public void setPriorityColorLow(String value)
    throws DfException
  {
    setString("priority_color_low", value);
  }

  public void setPriorityColorLowest(String value)
    throws DfException
  {
    setString("priority_color_lowest", value);
  }

  public void setPriorityColorNormal(String value)
    throws DfException
  {
    setString("priority_color_normal", value);
  }

  /**
   * Count and get pairs cover the four repeating icon attributes. Valid positions run from 0 to
   * count minus 1.
   */
  public int getIconFormatImageCount()
    throws DfException
  {
    return getValueCount("icon_format_image");
  }

  public String getIconFormatImage(int pos)
    throws DfException
  {
    return getRepeatingString("icon_format_image", pos);
  }

  public int getIconFormatLabelCount()
    throws DfException
  {
    return getValueCount("icon_format_label");
  }

  public String getIconFormatLabel(int pos)
    throws DfException
  {
    return getRepeatingString("icon_format_label", pos);
  }

  public int getIconTypeImageCount()
    throws DfException
  {
    return getValueCount("icon_type_image");
  }

  public String getIconTypeImage(int pos)
    throws DfException
  {
    return getRepeatingString("icon_type_image", pos);
  }

  public int getIconTypeLabelCount()
    throws DfException
  {
    return getValueCount("icon_type_label");
  }

  public String getIconTypeLabel(int pos)
    throws DfException
  {
    return getRepeatingString("icon_type_label", pos);
  }

  /**
   * Returns the position of the value in the repeating attribute. Because labels and images are
   * written in lockstep, the same position indexes the paired entry.
   */
  public int findFormatImage(String imageName)
    throws DfException
  {
    return findString("icon_format_image", imageName);
  }

  public int findFormatLabel(String label)
    throws DfException
  {
    return findString("icon_format_label", label);
  }

  public int findTypeImage(String imageName)
    throws DfException
  {
    return findString("icon_type_image", imageName);
  }

  public int findTypeLabel(String label)
    throws DfException
  {
    return findString("icon_type_label", label);
  }

  /**
   * Both lists are cleared and then refilled in lockstep, so label i pairs with image i. images
   * needs at least labels.size() entries, and any extra images are ignored. An empty labels list
   * clears both attributes. Every element is cast to String.
   */
  public void setFormatIconValues(List labels, List images)
    throws DfException
  {
    removeAll("icon_format_label");
    removeAll("icon_format_image");
    for(int i = 0; i < labels.size(); i++) {
      this.appendString("icon_format_label", (String)labels.get(i));
      this.appendString("icon_format_image", (String)images.get(i));
    }
  }

  /**
   * Same contract as setFormatIconValues, applied to the type icon label and image attributes.
   */
  public void setTypeIconValues(List labels, List images)
    throws DfException
  {
    removeAll("icon_type_label");
    removeAll("icon_type_image");
    for(int i = 0; i < labels.size(); i++) {
      this.appendString("icon_type_label", (String)labels.get(i));
      this.appendString("icon_type_image", (String)images.get(i));
    }
  }

  public void save()
    throws DfException
  {
    // linkIfNew is called with the type name ahead of the inherited save, so any linking it does
    // is part of the same save.
    linkIfNew("d2_skin_config");
    super.save();
  }
}
