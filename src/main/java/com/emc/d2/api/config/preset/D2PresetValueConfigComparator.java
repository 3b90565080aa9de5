/*
 * Orders preset value configs by their init values: create profile first, then create value
 * profile, then parameter name, each compared with String.compareTo.
 */
package com.emc.d2.api.config.preset;

import java.util.Comparator;

/**
 *****************************************************************************************************************************************
 * Helper class.<br>
 * Compare two ID2PresetValueConfig objects.
 *******************************************************************************************************************************************/
public class D2PresetValueConfigComparator implements Comparator
{
  /**
   * See interface.
   **/
  public int compare(Object object1, Object object2)
  {
    int result = 0;
    ID2PresetValueConfig createValue1 = (ID2PresetValueConfig) object1;
    ID2PresetValueConfig createValue2 = (ID2PresetValueConfig) object2;
    // init must have run on both objects, since a null field throws NullPointerException; an
    // argument that is not an ID2PresetValueConfig throws ClassCastException.
    result = createValue1.getInitCreateProfile().compareTo(createValue2.getInitCreateProfile());
    if (result != 0)
      return result;
    result = createValue1.getInitCreateValueProfile().compareTo(createValue2.getInitCreateValueProfile());
    if (result != 0)
      return result;
    return createValue1.getInitParameterName().compareTo(createValue2.getInitParameterName());
  }
}
