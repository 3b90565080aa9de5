<?xml version="1.0" encoding="UTF-8"?>
<!--
  Labels pass (English): copies the configuration XML and adds the texts of the page.
  The root gets a labels element with the page texts, and each configtype a label attribute
  (its type name when no label is known).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="no"/>

    <xsl:variable name="labels">
        <label key="title">Configuration specification</label>
        <label key="file">File</label>
        <label key="contents">Contents</label>
        <label key="types">Configuration types</label>
        <label key="elements">Elements</label>
        <label key="attribute">Attribute</label>
        <label key="value">Value</label>
        <label key="content">Content</label>
        <label key="binaryContent">Binary content, not shown</label>
        <label key="registeredTable">Registered table</label>
        <label key="empty">(empty)</label>
        <label key="objectId">Object ID</label>
        <label key="format">Format</label>
        <label key="noElement">This configuration holds no element.</label>
    </xsl:variable>

    <xsl:variable name="typeLabels">
        <label key="d2_options">Options</label>
        <label key="d2_application">Applications</label>
        <label key="d2_dictionary">Dictionaries</label>
        <label key="d2_taxonomy">Taxonomies</label>
        <label key="d2_register_config">Registered tables</label>
        <label key="d2_attribute_mapping_config">Attribute mappings</label>
        <label key="d2_default_value_config">Default values</label>
        <label key="d2_user_config">User configurations</label>
        <label key="d2_mail_config">Mail configuration</label>
        <label key="d2_mail_attachment_config">Mail attachments</label>
        <label key="d2_relation_config">Relations</label>
        <label key="d2_dctmaudit_config">Repository audit</label>
        <label key="d2_query_config">Search options</label>
        <label key="d2_font_config">Fonts</label>
        <label key="d2_image">Images</label>
        <label key="d2_specifications">Specifications</label>
        <label key="d2_documentset">Contexts</label>
        <label key="d2_documentset_switch">Matrix</label>
        <label key="d2_naming_config">Autonaming</label>
        <label key="d2_property_config">Property pages</label>
        <label key="d2_inheritance_config">Inheritance</label>
        <label key="d2_acl_config">Security</label>
        <label key="d2_link_config">Autolinking</label>
        <label key="d2_template_config">Templates</label>
        <label key="d2_vdtemplate_config">Virtual document templates</label>
        <label key="d2_structure_config">Structures</label>
        <label key="d2_convert_config">Conversions</label>
        <label key="d2_linked_document_config">Linked documents</label>
        <label key="d2_checkin_config">Check in</label>
        <label key="d2_checkout_config">Check out</label>
        <label key="d2_create_config">Creation profiles</label>
        <label key="d2_extended_create_config">Extended creation</label>
        <label key="d2_preset_config">Presets</label>
        <label key="d2_lifecycle_config">Lifecycles</label>
        <label key="d2_lifecycle_batch_config">Lifecycle batches</label>
        <label key="d2_workflow_config">Workflows</label>
        <label key="d2_menus_config">Menus</label>
        <label key="d2_portalmenus_config">Portal menus</label>
        <label key="u4_menus_config">Menus</label>
        <label key="d2_user_preferences_config">User preferences</label>
        <label key="d2_toolbars_config">Toolbars</label>
        <label key="d2_skin_config">Skins</label>
        <label key="d2_treeview_config">Tree views</label>
        <label key="d2_filter_config">Filters</label>
        <label key="d2_search_config">Searches</label>
        <label key="d2_queryform_config">Query forms</label>
        <label key="d2_mailing_config">Mailings</label>
        <label key="d2_sendmail_config">Send mail</label>
        <label key="d2_subscription_config">Subscriptions</label>
        <label key="d2_distribution_config">Distributions</label>
        <label key="d2_uniqueness_config">Uniqueness</label>
        <label key="d2_mass_update_config">Mass updates</label>
        <label key="d2_audit_config">Audit</label>
        <label key="d2_pdfrender_config">PDF renditions</label>
        <label key="d2_bocs_precache_config">Pre-caching</label>
        <label key="d2_plugin_config">Plug-ins</label>
        <label key="d2c_query">Saved searches</label>
        <label key="d2c_preferences">Preferences</label>
    </xsl:variable>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <labels>
                <xsl:copy-of select="$labels/label"/>
            </labels>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*/configtype">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <xsl:attribute name="label" select="($typeLabels/label[@key = current()/@value], current()/@value)[1]"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
