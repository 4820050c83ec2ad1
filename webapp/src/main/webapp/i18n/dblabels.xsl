<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /i18n/dblabels: the texts of the table I18N_RES in the language of the request
     (_lang=de), one node a row named by its ID. Page config:
     WEB-INF/MM-INF/config/pages/i18n/dblabels.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html lang="{pageinfo/@lang}">
      <head><title>Resource texts of the database</title></head>
      <body>
        <h1>Resource texts of the database (<xsl:value-of select="pageinfo/@lang"/>)</h1>
        <dl>
          <xsl:for-each select="labels/*">
            <dt><xsl:value-of select="name()"/></dt><dd id="{name()}"><xsl:value-of select="."/></dd>
          </xsl:for-each>
        </dl>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
