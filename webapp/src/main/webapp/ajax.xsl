<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /ajax: its areas are refreshed by the AJAX services (config: WEB-INF/MM-INF/config/pages/ajax.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:mo="http://www.obsara.org/mo">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>AJAX</title></head>
      <body>
        <div mo:type="RefreshableArea" mo:name="greeting">Hello <xsl:value-of select="request/name"/>!</div>
        <ul mo:type="RefreshableArea" mo:name="fruits">
          <xsl:for-each select="fruits/item"><li><xsl:value-of select="NAME"/></li></xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
