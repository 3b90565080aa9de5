/*
 * Declares qualification templates that DqlManager turns into strings. Each method's DefaultDql
 * text has every $value(name) marker replaced by the argument whose DqlReplace carries that name,
 * with quotes in string arguments doubled.
 */
package com.emc.common.dctm.queries;

import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.annotations.DefaultDql;
import com.emc.common.dctm.annotations.DqlReplace;

/**
 * Qualifications used by the common classes, built by DqlManager.
 */
public interface C6DqlManager {

    @DefaultDql("$value(object_type) where object_name = '$value(object_name)'")
    String getObjectByName(@DqlReplace("object_type") String objectType, @DqlReplace("object_name") String objectName);

    @DefaultDql("$value(object_type)")
    String getUniqueObject(@DqlReplace("object_type") String objectType);

    /**
     * The parent id fills the i_folder_id test through its toString, so the folder is matched by
     * name under that one parent.
     */
    @DefaultDql("dm_folder where object_name = '$value(object_name)' and any i_folder_id = '$value(parent_id)'")
    String getFolderByPath(@DqlReplace("parent_id") IDfId parentId, @DqlReplace("object_name") String objectName);

    /**
     * Only queue items whose delete_flag is false can match.
     */
    @DefaultDql("dmi_queue_item where item_id = '$value(item_id)' and name = '$value(name)' and event = '$value(event)' and delete_flag = false")
    String getTestQueue(@DqlReplace("item_id") IDfId itemId, @DqlReplace("name") String queueName, @DqlReplace("event") String eventName);
}
