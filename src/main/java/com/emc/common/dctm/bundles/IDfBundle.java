package com.emc.common.dctm.bundles;

/**
 * Display labels of repository names (types, attributes, formats...) in the session's locale.
 */
public interface IDfBundle {
    /**
     * The label of the key, or the default value when there is none.
     */
    String getLabel(String key, String defaultValue);

    /**
     * The label of a name within another ("type", "attr" for an attribute of a type).
     */
    String getLabel(String key, String subKey, String defaultValue);
}
