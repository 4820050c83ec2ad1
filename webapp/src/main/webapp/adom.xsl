<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /adom: the session ADOM cart and the request ADOMs built from it
     (config: WEB-INF/MM-INF/config/pages/adom.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>ADOM</title></head>
      <body>
        <h1>ADOM</h1>
        <xsl:for-each select="cart|copy|names|ids">
          <ul id="{name()}">
            <xsl:for-each select="item"><li><xsl:value-of select="NAME"/></li></xsl:for-each>
          </ul>
        </xsl:for-each>
        <p id="note"><xsl:value-of select="cart/note"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
