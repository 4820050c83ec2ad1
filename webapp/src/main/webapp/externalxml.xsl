<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /externalxml: XML read by ExternalXmlDataService and ExternalXmlProcess
     (config: WEB-INF/MM-INF/config/externalxml.xml and pages/externalxml.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>External XML</title></head>
      <body>
        <h1>External XML</h1>
        <xsl:copy-of select="fileFruits|fileFruitNames|remoteFruits"/>
        <pre id="fruitsXml"><xsl:value-of select="vpool/fruitsXml"/></pre>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
