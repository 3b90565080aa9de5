<?xml version="1.0" encoding="UTF-8"?>
<!--
  Specification pass: renders the labelled configuration XML as one HTML page.
  Input: root / configtype[@value, @label] / element[@elementid] with attribute, repeating,
  r_object_id, registered_table and content children, plus the labels added by strings.xsl.
  Parameters: css and js (embedded in the page) and file (the name of the configuration file).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:spec="urn:specification" exclude-result-prefixes="spec">
    <xsl:include href="xml-specification-content.xsl"/>

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="css" select="''"/>
    <xsl:param name="js" select="''"/>
    <xsl:param name="file" select="''"/>

    <xsl:variable name="labels" select="/*/labels/label"/>

    <xsl:function name="spec:label">
        <xsl:param name="labels"/>
        <xsl:param name="key"/>
        <xsl:sequence select="string(($labels[@key = $key], $key)[1])"/>
    </xsl:function>

    <xsl:template match="/">
        <html>
            <head>
                <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
                <title><xsl:value-of select="spec:label($labels, 'title')"/></title>
                <style type="text/css"><xsl:value-of select="$css" disable-output-escaping="yes"/></style>
            </head>
            <body>
                <h1><xsl:value-of select="spec:label($labels, 'title')"/></h1>
                <xsl:if test="$file != ''">
                    <p class="file"><xsl:value-of select="spec:label($labels, 'file')"/> : <xsl:value-of select="$file"/></p>
                </xsl:if>
                <xsl:apply-templates select="/*" mode="toc"/>
                <xsl:apply-templates select="/*/configtype"/>
                <xsl:if test="not(/*/configtype)">
                    <p><xsl:value-of select="spec:label($labels, 'noElement')"/></p>
                </xsl:if>
                <script type="text/javascript"><xsl:value-of select="$js" disable-output-escaping="yes"/></script>
            </body>
        </html>
    </xsl:template>

    <!-- Table of contents: one entry per configuration type, with its elements. -->
    <xsl:template match="*" mode="toc">
        <div class="toc">
            <h2><xsl:value-of select="spec:label($labels, 'contents')"/></h2>
            <ul>
                <xsl:for-each select="configtype">
                    <li>
                        <a href="#{generate-id()}"><xsl:value-of select="(@label, @value)[1]"/></a>
                        <xsl:text> (</xsl:text><xsl:value-of select="count(element)"/><xsl:text>)</xsl:text>
                        <ul>
                            <xsl:for-each select="element">
                                <li><a href="#{generate-id()}"><xsl:value-of select="spec:elementName(.)"/></a></li>
                            </xsl:for-each>
                        </ul>
                    </li>
                </xsl:for-each>
            </ul>
        </div>
    </xsl:template>

    <xsl:function name="spec:elementName">
        <xsl:param name="element"/>
        <xsl:sequence select="string(($element/attribute[@name = 'object_name']/@value, substring-after($element/@elementid, '/'), $element/../@value)[. != ''][1])"/>
    </xsl:function>

    <xsl:template match="configtype">
        <div class="configtype" id="{generate-id()}">
            <h2 class="toggle"><xsl:value-of select="(@label, @value)[1]"/><xsl:text> </xsl:text><span class="type"> [<xsl:value-of select="@value"/>]</span></h2>
            <div class="body">
                <xsl:apply-templates select="element"/>
            </div>
        </div>
    </xsl:template>

    <xsl:template match="element">
        <div class="element" id="{generate-id()}">
            <h3 class="toggle"><xsl:value-of select="spec:elementName(.)"/></h3>
            <div class="body">
                <table class="attributes">
                    <tr>
                        <th><xsl:value-of select="spec:label($labels, 'attribute')"/></th>
                        <th><xsl:value-of select="spec:label($labels, 'value')"/></th>
                    </tr>
                    <xsl:for-each select="r_object_id">
                        <tr>
                            <td class="name"><xsl:value-of select="spec:label($labels, 'objectId')"/></td>
                            <td><xsl:value-of select="@value"/></td>
                        </tr>
                    </xsl:for-each>
                    <xsl:apply-templates select="attribute"/>
                </table>
                <xsl:apply-templates select="registered_table | content"/>
            </div>
        </div>
    </xsl:template>

    <xsl:template match="attribute">
        <tr>
            <td class="name"><xsl:value-of select="@name"/></td>
            <td>
                <xsl:choose>
                    <xsl:when test="repeating">
                        <ul class="repeating">
                            <xsl:for-each select="repeating">
                                <li><xsl:value-of select="@value"/></li>
                            </xsl:for-each>
                        </ul>
                    </xsl:when>
                    <xsl:when test="@value and @value != ''"><xsl:value-of select="@value"/></xsl:when>
                    <xsl:otherwise><span class="empty"><xsl:value-of select="spec:label($labels, 'empty')"/></span></xsl:otherwise>
                </xsl:choose>
            </td>
        </tr>
    </xsl:template>

    <xsl:template match="registered_table">
        <h4><xsl:value-of select="spec:label($labels, 'registeredTable')"/></h4>
        <xsl:variable name="columns" select="distinct-values(row/@*/name())"/>
        <table class="registered">
            <tr>
                <xsl:for-each select="$columns"><th><xsl:value-of select="."/></th></xsl:for-each>
            </tr>
            <xsl:for-each select="row">
                <xsl:variable name="row" select="."/>
                <tr>
                    <xsl:for-each select="$columns"><td><xsl:value-of select="$row/@*[name() = current()]"/></td></xsl:for-each>
                </tr>
            </xsl:for-each>
        </table>
    </xsl:template>
</xsl:stylesheet>
