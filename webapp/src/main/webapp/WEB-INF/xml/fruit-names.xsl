<?xml version="1.0" encoding="UTF-8"?>
<!-- Optional XSL of ExternalXml (parameter xslfile): keeps the names of the fruits. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/fruits">
    <names><xsl:for-each select="fruit"><name><xsl:value-of select="."/></name></xsl:for-each></names>
  </xsl:template>
</xsl:stylesheet>
