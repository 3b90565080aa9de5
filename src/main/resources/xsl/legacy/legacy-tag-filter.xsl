<?xml version="1.0" encoding="UTF-8"?>
<!--
  Filter run over a configuration XML before it is compared, merged or rendered.
  The configurations written by this library hold no legacy tags, so every node is copied as it is.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="no"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
