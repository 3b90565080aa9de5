<?xml version="1.0" encoding="UTF-8"?>
<!--
  Included by xml-specification.xsl: shows the content of a configuration element.
  A registered table is shown as a table, other XML content as indented markup; other content
  (compressed, base64) is only named.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:spec="urn:specification" exclude-result-prefixes="spec">

    <xsl:template match="content">
        <h4><xsl:value-of select="spec:label($labels, 'content')"/><xsl:text> </xsl:text><span class="type"> [<xsl:value-of select="spec:label($labels, 'format')"/> : <xsl:value-of select="@format"/>]</span></h4>
        <xsl:choose>
            <xsl:when test="registered_table">
                <xsl:apply-templates select="registered_table"/>
            </xsl:when>
            <xsl:when test="@isxmlcontent = 'true'">
                <pre class="xml"><xsl:apply-templates select="*" mode="xml-text"/></pre>
            </xsl:when>
            <xsl:otherwise>
                <p class="empty"><xsl:value-of select="spec:label($labels, 'binaryContent')"/></p>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="*" mode="xml-text">
        <xsl:param name="indent" select="''"/>
        <xsl:value-of select="$indent"/>
        <span class="tag">&lt;<xsl:value-of select="name()"/></span>
        <xsl:for-each select="@*">
            <xsl:text> </xsl:text><span class="attr"><xsl:value-of select="name()"/></span>="<span class="val"><xsl:value-of select="."/></span>"</xsl:for-each>
        <xsl:choose>
            <xsl:when test="not(node())"><span class="tag">/&gt;</span><xsl:text>&#10;</xsl:text></xsl:when>
            <xsl:when test="not(*)">
                <span class="tag">&gt;</span><xsl:value-of select="normalize-space(.)"/><span class="tag">&lt;/<xsl:value-of select="name()"/>&gt;</span><xsl:text>&#10;</xsl:text>
            </xsl:when>
            <xsl:otherwise>
                <span class="tag">&gt;</span><xsl:text>&#10;</xsl:text>
                <xsl:for-each select="node()">
                    <xsl:choose>
                        <xsl:when test="self::*">
                            <xsl:apply-templates select="." mode="xml-text"><xsl:with-param name="indent" select="concat($indent, '  ')"/></xsl:apply-templates>
                        </xsl:when>
                        <xsl:when test="self::text()[normalize-space() != '']">
                            <xsl:value-of select="concat($indent, '  ', normalize-space(.))"/><xsl:text>&#10;</xsl:text>
                        </xsl:when>
                    </xsl:choose>
                </xsl:for-each>
                <xsl:value-of select="$indent"/><span class="tag">&lt;/<xsl:value-of select="name()"/>&gt;</span><xsl:text>&#10;</xsl:text>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
