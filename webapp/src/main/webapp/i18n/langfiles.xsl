<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /i18n/langfiles: the items of the .res file of the request language (_lang=de) beside
     /WEB-INF/i18n/labels.res, and the texts of ResourceJavaScript.doms as JavaScript
     arrays. Page config: WEB-INF/MM-INF/config/pages/i18n/langfiles.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html lang="{pageinfo/@lang}">
      <head>
        <title>Resource texts</title>
        <script>var I18Nres = {};</script>
        <script src="ResourceJavaScript.doms?_lang={pageinfo/@lang}"></script>
      </head>
      <body>
        <h1>Resource texts (<xsl:value-of select="pageinfo/@lang"/>)</h1>
        <dl>
          <xsl:for-each select="labels/item">
            <dt><xsl:value-of select="@id"/></dt><dd id="{@id}"><xsl:value-of select="."/></dd>
          </xsl:for-each>
        </dl>
        <p id="days"></p>
        <script>if (I18Nres.array_day) document.getElementById('days').textContent = I18Nres.array_day.join(', ');</script>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
