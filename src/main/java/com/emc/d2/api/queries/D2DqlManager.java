/*
 * Declares DQL query templates for repository configuration objects: creation and preset profiles,
 * dictionaries and taxonomies, document sets, relations, notes and retention data. Each method
 * returns a String and carries its query text in @DefaultDql. Each parameter's @DqlReplace name
 * matches a $value(name) placeholder in that text. Quoted placeholders such as '$value(parent_id)'
 * take a value. Unquoted ones such as $value(attr_name) or $value(order_no) insert an attribute
 * name, table name or number directly. Some templates begin with a type name and a where clause
 * instead of select, which is the form of a DFC qualification rather than a full query.
 */
package com.emc.d2.api.queries;

import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.annotations.DefaultDql;
import com.emc.common.dctm.annotations.DqlReplace;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;

public interface D2DqlManager {

    /**
     * Joins each creation value config to its D2_CREATE relation from the given parent. Ordering
     * by object id, then by i_position descending, keeps the rows of each config together.
     */
    @DefaultDql("select o.r_object_id as r_object_id, o.dictionary_value as dictionary_value, o.i_position as i_position from d2_create_value_config o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_CREATE' order by o.r_object_id asc, o.i_position desc")
    String getAllCreationValueConfigsWithObjectIdAndDictionariesByProfileId(@DqlReplace("parent_id") IDfId parentId);

    /**
     * object_name is inserted unquoted after dm_dbo., so it must be a registered table name; order
     * by 1 sorts on that table's first column.
     */
    @DefaultDql("select * from dm_dbo.$value(object_name) order by 1")
    String getRegisterTableValues(@DqlReplace("object_name") String object_name);

    /**
     * any compares the name with each value of the repeating levels attribute, so a taxonomy
     * matches if any one of its levels equals the name.
     */
    @DefaultDql("select r_object_id, object_name from d2_taxonomy where any levels = '$value(object_name)' order by object_name")
    String getDictionaryTaxonomiesNames(@DqlReplace("object_name") String object_name);

    /**
     * order by 3 sorts on the third select item, upper(object_name), which gives a
     * case-insensitive order by name; relation_id returns the linking dm_relation id with each
     * value.
     */
    @DefaultDql("select o.r_object_id as r_object_id, r.r_object_id as relation_id, upper(object_name), object_name, is_enabled from d2_dictionary_value o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_DICTIONARY' order by 3")
    String getDictionaryOldAllValues(@DqlReplace("parent_id") IDfId parent_id);

    /**
     * Same as getTaxonomyOldChildren with an extra filter on the relation's order_no. That value
     * is inserted unquoted and must be a number: for 2 the clause reads r.order_no = 2.
     * description goes through like, so a % in it acts as a wildcard.
     */
    @DefaultDql("select o.r_object_id as r_object_id, r.r_object_id as relation_id, upper(object_name), object_name, is_enabled from d2_dictionary_value o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_TAXONOMY' and r.description like '$value(description)' and r.order_no = $value(order_no) order by o.order_no, 3")
    String getTaxonomyNewChildren(@DqlReplace("parent_id") IDfId parent_id, @DqlReplace("description") String description,
            @DqlReplace("order_no") Integer order_no);

    /**
     * Rows sort by each value's own order_no, then by the third item, upper(object_name).
     */
    @DefaultDql("select o.r_object_id as r_object_id, r.r_object_id as relation_id, upper(object_name), object_name, is_enabled from d2_dictionary_value o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_TAXONOMY' and r.description like '$value(description)' order by o.order_no, 3")
    String getTaxonomyOldChildren(@DqlReplace("parent_id") IDfId parent_id, @DqlReplace("description") String description);

    /**
     * A qualification for one D2_TAXONOMY relation between a given parent and child, also matched
     * on description (through like) and on order_no.
     */
    @DefaultDql("dm_relation where relation_name = 'D2_TAXONOMY' and parent_id = '$value(parent_id)' and child_id = '$value(child_id)' and description like '$value(description)' and order_no = $value(order_no)")
    String getTaxonomyRelation(@DqlReplace("parent_id") IDfId parent_id, @DqlReplace("child_id") IDfId child_id,
            @DqlReplace("description") String description, @DqlReplace("order_no") Integer order_no);

    /**
     * order by order_no, 2, 1 means order_no, then upper(object_name), then r_object_id;
     * i_position desc then orders the repeating locale_value and alias_value entries within each
     * value.
     */
    @DefaultDql("select r_object_id, upper(object_name), order_no, object_name, is_enabled, locale_value, alias_value from d2_dictionary_value where dictionary_name = '$value(dictionary_name)' order by order_no, 2, 1, i_position desc")
    String getDictionaryNewAllValuesEx(@DqlReplace("dictionary_name") String dictionary_name);

    /**
     * The narrower form of getDictionaryNewAllValuesEx without the locale and alias columns,
     * sorted by order_no, then upper(object_name).
     */
    @DefaultDql("select r_object_id, upper(object_name), object_name, is_enabled from d2_dictionary_value where dictionary_name = '$value(dictionary_name)' order by order_no, 2")
    String getDictionaryNewAllValues(@DqlReplace("dictionary_name") String dictionary_name);

    /**
     * A qualification for a single value, found by its dictionary name and its own object_name.
     */
    @DefaultDql("d2_dictionary_value where dictionary_name = '$value(dictionary_name)' and object_name = '$value(object_name)'")
    String getDictionaryValueByName(@DqlReplace("dictionary_name") String dictionary_name, @DqlReplace("object_name") String value);

    /**
     * upper(object_name) is selected first, so order by order_no, 1 sorts sets that share an
     * order_no case-insensitively by name.
     */
    @DefaultDql("select upper(object_name), r_object_id, object_name from d2_documentset order by order_no, 1")
    String getDocumentsetList();

    /**
     * for_type is a DqlRepeatingValuesList placed unquoted inside in (...), so the whole list
     * stands in as the in-list.
     */
    @DefaultDql("select r_object_id, for_type from d2_property_config where for_type in ($value(for_type)) order by object_name")
    String getPropertyForType(@DqlReplace("for_type") DqlRepeatingValuesList for_type);

    @DefaultDql("select o.r_object_id as r_object_id from d2_create_value_config o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_CREATE'")
    String getCreateAllValues(@DqlReplace("parent_id") IDfId parent_id);

    /**
     * dm_sysobject(all) searches every version. The child is matched by chronicle id, and
     * child_label picks the version: 'all' selects the CURRENT version, and any other label
     * selects the version that carries that label.
     */
    @DefaultDql("select o.r_object_id, o.object_name from dm_sysobject(all) o, dm_relation r where (r.parent_id = '$value(parent_id)') and (o.i_chronicle_id = r.child_id) and (r.relation_name = '$value(relation_name)') and ((r.child_label = 'all' and any o.r_version_label = 'CURRENT') or any o.r_version_label = r.child_label)")
    String getChildRelation(@DqlReplace("parent_id") IDfId parent_id, @DqlReplace("relation_name") String relation_name);

    /**
     * The first half returns children, as in getChildRelation. The UNION adds parents that point
     * at this object, limited to relation types whose direction_kind is '2'. The same object_id
     * acts as parent in the first half and as child in the second.
     */
    @DefaultDql("select o.r_object_id, o.object_name from dm_sysobject(all) o, dm_relation r where (r.parent_id = '$value(object_id)') and (o.i_chronicle_id = r.child_id) and (r.relation_name = '$value(relation_name)') and ((r.child_label = 'all' and any o.r_version_label = 'CURRENT') or any o.r_version_label = r.child_label) UNION  select o.r_object_id, o.object_name from dm_sysobject(all) o, dm_relation r, dm_relation_type rt where (r.child_id = '$value(object_id)') and (o.r_object_id = r.parent_id) and (r.relation_name = '$value(relation_name)') and (r.relation_name = rt.relation_name and rt.direction_kind = '2')")
    String getRelation(@DqlReplace("object_id") IDfId object_id, @DqlReplace("relation_name") String relation_name);

    /**
     * Finds parents that point at a chronicle id. A non-permanent link accepts any parent version,
     * while a permanent one accepts only the CURRENT version. child_label must be 'all' or one of
     * the given version labels.
     */
    @DefaultDql("select o.r_object_id, o.object_name from dm_sysobject(all) o, dm_relation r where (r.child_id = '$value(i_chronicle_id)') and (o.r_object_id = r.parent_id) and (r.relation_name = '$value(relation_name)') and ((r.permanent_link = false) or (r.permanent_link = true and any o.r_version_label = 'CURRENT')) and (r.child_label = 'all' or r.child_label in ($value(r_version_label)))")
    String getParentRelation(@DqlReplace("i_chronicle_id") IDfId i_chronicle_id, @DqlReplace("relation_name") String relation_name,
            @DqlReplace("r_version_label") DqlRepeatingValuesList r_version_label);

    /**
     * attr_name is inserted unquoted as a repeating attribute name after any: for attr_name a and
     * attr_value v, the clause reads any a = 'v'.
     */
    @DefaultDql("select distinct o.object_name from d2_create_config o where any $value(attr_name) = '$value(attr_value)'")
    String getCreateConfigByAttrName(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value);

    /**
     * Returns parent ids of D2_CREATE relations whose value config has the given attribute value;
     * attr_name is an unquoted attribute name.
     */
    @DefaultDql("select distinct r.parent_id from d2_create_value_config o, dm_relation r,d2_create_config c where $value(attr_name) = '$value(attr_value)' and r.child_id = o.r_object_id and r.relation_name = 'D2_CREATE'")
    String getCreateValueConfigByAttrName(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value);

    /**
     * Adds c.r_object_id = r.parent_id and a match of dictionary_name through any to the
     * conditions of getCreateValueConfigByAttrName.
     */
    @DefaultDql("select distinct r.parent_id from d2_create_value_config o, dm_relation r,d2_create_config c where $value(attr_name) = '$value(attr_value)' and r.child_id = o.r_object_id and c.r_object_id = r.parent_id and any dictionary_name = '$value(dictionary_name)' and  r.relation_name = 'D2_CREATE'")
    String getCreateValueConfigByAttrNameAndDico(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value,
            @DqlReplace("dictionary_name") String dictionary_name);

    /**
     * Fetches one named value config under a preset: the same columns and order as
     * getPresetValueConfigsByPresetName, plus a filter on object_name.
     */
    @DefaultDql("select o.r_object_id as r_object_id, o.allow_edit as allow_edit, o.object_name as object_name, o.creation_profile_name as creation_profile_name, o.creation_profile_dict_vals as creation_profile_dict_vals, o.label_value as label_value, o.label_locale as label_locale, o.profile_type as profile_type, o.i_position as i_position, o.selection_mode as selection_mode, o.template as template, o.no_content_authorized as no_content_authorized from d2_preset_value_config o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_PRESET' and o.object_name = '$value(object_name)' order by o.r_object_id asc, o.i_position desc")
    String getPresetValueConfigByPresetIdAndValueConfigName(@DqlReplace("parent_id") IDfId presetId, @DqlReplace("object_name") String valueConfigName);

    /**
     * The parameter is bound to parent_id and quoted as an object id, so it must hold the preset's
     * id, for example one from getPresetObjectIdByName, rather than its name.
     */
    @DefaultDql("select o.r_object_id as r_object_id, o.allow_edit as allow_edit, o.object_name as object_name, o.creation_profile_name as creation_profile_name, o.creation_profile_dict_vals as creation_profile_dict_vals, o.label_value as label_value, o.label_locale as label_locale, o.profile_type as profile_type, o.i_position as i_position, o.selection_mode as selection_mode, o.template as template, o.no_content_authorized as no_content_authorized from d2_preset_value_config o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_PRESET' order by o.r_object_id asc, o.i_position desc")
    String getPresetValueConfigsByPresetName(@DqlReplace("parent_id") IDfId presetName);

    @DefaultDql("select o.no_content_authorized as no_content_authorized from d2_preset_value_config o where o.r_object_id = '$value(object_id)'")
    String getNoContentAuthorizedForPresetValueConfig(@DqlReplace("object_id") IDfId value_config_id);

    @DefaultDql("select r_object_id from d2_preset_config where object_name = '$value(object_name)'")
    String getPresetObjectIdByName(@DqlReplace("object_name") String profileName);

    @DefaultDql("select o.r_object_id as r_object_id from d2_preset_value_config o, dm_relation r where r.parent_id = '$value(parent_id)' and r.child_id = o.r_object_id and r.relation_name = 'D2_PRESET'")
    String getPresetAllValues(@DqlReplace("parent_id") IDfId parent_id);

    @DefaultDql("select r_object_id from d2_linked_document_config")
    String getLinkedDocumentConfigIds();

    /**
     * $value(filter) stands for a whole where condition. Groups whose names begin with grp_wf are
     * excluded, and each group name is returned twice, as name and as label.
     */
    @DefaultDql("select group_name as name, group_name as label from dm_group where $value(filter) and group_name not like 'grp_wf%' order by 1")
    String getConfigGroupSourceDql();

    /**
     * Same as getCreateConfigByAttrName, but over d2_extended_create_config.
     */
    @DefaultDql("select distinct o.object_name from d2_extended_create_config o where any $value(attr_name) = '$value(attr_value)'")
    String getExtendedCreateConfigByAttrName(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value);

    /**
     * Same as getCreateValueConfigByAttrName, with d2_extended_create_config in place of
     * d2_create_config.
     */
    @DefaultDql("select distinct r.parent_id from d2_create_value_config o, dm_relation r,d2_extended_create_config c where $value(attr_name) = '$value(attr_value)' and r.child_id = o.r_object_id and r.relation_name = 'D2_CREATE'")
    String getExtendedCreateValueConfigByAttrName(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value);

    /**
     * Same as getCreateValueConfigByAttrNameAndDico, with the extended config type as the parent.
     */
    @DefaultDql("select distinct r.parent_id from d2_create_value_config o, dm_relation r,d2_extended_create_config c where $value(attr_name) = '$value(attr_value)' and r.child_id = o.r_object_id and c.r_object_id = r.parent_id and any dictionary_name = '$value(dictionary_name)' and  r.relation_name = 'D2_CREATE'")
    String getExtendedCreateValueConfigByAttrNameAndDico(@DqlReplace("attr_name") String attr_name, @DqlReplace("attr_value") String attr_value,
            @DqlReplace("dictionary_name") String dictionary_name);

    /**
     * Finds notes whose chronicle id is not the child of any D2_ANNOTATE relation.
     */
    @DefaultDql("select r_object_id from d2c_note where not i_chronicle_id in (select child_id from dm_relation where relation_name = 'D2_ANNOTATE')")
    String getOrphanD2cNote();

    /**
     * Unlike the other templates, this one is an update statement. order_no is unquoted and must
     * be a number.
     */
    @DefaultDql("update d2_documentset object set order_no = $value(order_no) where object_name = '$value(object_name)'")
    String getUpdateDocumentsetOrderNo(@DqlReplace("object_name") String object_name, @DqlReplace("order_no") Integer order_no);

    /**
     * A qualification for document set switches whose object_name equals the given type and that
     * name the set as a config, as the default config or as one of the default configs.
     */
    @DefaultDql("d2_documentset_switch where object_name = '$value(r_object_type)' and (any config_name = '$value(object_name)' or default_config_name = '$value(object_name)' or any default_config_names = '$value(object_name)')")
    String getTestDocumentsetDependencies(@DqlReplace("r_object_type") String r_object_type, @DqlReplace("object_name") String object_name);

    @DefaultDql("d2_documentset_switch where any documentset_name = '$value(object_name)'")
    String getTestModuleDependencies(@DqlReplace("object_name") String object_name);

    /**
     * Takes the id as a String rather than an IDfId and reads the object's r_aspect_name values.
     */
    @DefaultDql("select r_aspect_name from dm_sysobject where r_object_id = '$value(r_object_id)'")
    String getAspectsById(@DqlReplace("r_object_id") String object_id);

    @DefaultDql("select i_retainer_id from dm_sysobject where r_object_id = '$value(r_object_id)'")
    public String getRetainerById(@DqlReplace("r_object_id") String object_id);

    /**
     * aspectName is unquoted and prefixes the attribute, so for aspect a the column reads
     * a.markup_retainer_id, aliased as markupRetainerId.
     */
    @DefaultDql("select $value(aspectName).markup_retainer_id as markupRetainerId, r_object_id from dm_sysobject where r_object_id = '$value(r_object_id)'")
    public String getMarkupRetainerById(@DqlReplace("aspectName") String aspectName, @DqlReplace("r_object_id") String object_id);

}
