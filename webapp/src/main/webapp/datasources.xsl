<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /datasources (config: WEB-INF/MM-INF/config/datasources.xml and pages/datasources.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Data sources</title></head>
      <body>
        <h1>Data sources</h1>
        <p id="emptyRows"><xsl:value-of select="count(emptyRows/item)"/> empty rows</p>
        <p id="rows"><xsl:value-of select="count(rows/item)"/> rows</p>
        <p id="PAGE_NOT_FOUND"><xsl:value-of select="systemResources/PAGE_NOT_FOUND"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
