<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /mmastest/ftp (MmasWebTest): the FTP listing of ftp, licensed unit mor.Net. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="utf-8"/>
  <xsl:template match="/"><page><xsl:copy-of select="."/></page></xsl:template>
</xsl:stylesheet>
