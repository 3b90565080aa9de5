/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

/** Attribute, type and label names. */
public final class DfDocbaseConstants {
    private DfDocbaseConstants() {}
    public static final String R_OBJECT_ID = "r_object_id", R_OBJECT_TYPE = "r_object_type", OBJECT_NAME = "object_name",
        TITLE = "title", OWNER_NAME = "owner_name", DESCRIPTION = "description", A_CONTENT_TYPE = "a_content_type",
        I_CHRONICLE_ID = "i_chronicle_id", I_FOLDER_ID = "i_folder_id", R_FOLDER_PATH = "r_folder_path",
        R_VERSION_LABEL = "r_version_label", R_IMMUTABLE_FLAG = "r_immutable_flag", CHILD_ID = "child_id",
        PARENT_ID = "parent_id", RELATION_NAME = "relation_name", COMPONENT_ID = "component_id",
        COMPONENT_CHRON_ID = "component_chron_id", DEPTH_NO = "depth_no",
        DM_SYSOBJECT = "dm_sysobject", DM_DOCUMENT = "dm_document", DM_FOLDER = "dm_folder", DM_CABINET = "dm_cabinet",
        DM_ASSEMBLY = "dm_assembly", CURRENT = "CURRENT";
}
