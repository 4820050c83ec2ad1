<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /context?color=...: the context attributes of the database session after
     @setDbContextAttr('COLOR', i:color) ran in the query of the data source userContext.
     Page config: WEB-INF/MM-INF/config/pages/context.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Context attributes</title></head>
      <body>
        <h1>Context attributes</h1>
        <form method="get" action="context.mmpage">
          <p>Color <input name="color"/><xsl:text> </xsl:text><button type="submit">Set</button></p>
        </form>
        <dl>
          <xsl:for-each select="attributes/item">
            <dt><xsl:value-of select="NAME"/></dt><dd id="{NAME}"><xsl:value-of select="ATTR_VALUE"/></dd>
          </xsl:for-each>
        </dl>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
