<?xml version="1.0" encoding="UTF-8"?>
<!-- Test page /sectest/editors (see config/pages/sectest/editors.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8"/>
  <xsl:template match="/root">
    <html><body><h1>Editors</h1></body></html>
  </xsl:template>
</xsl:stylesheet>
