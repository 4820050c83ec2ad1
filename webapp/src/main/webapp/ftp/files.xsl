<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /ftp/files: the data source ftpFiles (FtpDataService) of config/ftp.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Remote folder</title></head>
      <body>
        <h1>Remote folder</h1>
        <xsl:call-template name="messages"/>
        <table>
          <tr><th>Name</th><th>Bytes</th><th>Folder</th><th>Modified (ms)</th></tr>
          <xsl:for-each select="files/item">
            <tr><td><xsl:value-of select="NAME"/></td><td><xsl:value-of select="SIZE"/></td><td><xsl:value-of select="ISDIR"/></td><td><xsl:value-of select="LMDATE"/></td></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

  <!-- the messages of the page: every <name>_messages block that ObsaRaRequest.createMessage adds -->
  <xsl:template name="messages">
    <xsl:variable name="messages" select="/root/*[substring(name(), string-length(name()) - 8) = '_messages']/message"/>
    <xsl:if test="$messages">
      <ul class="messages">
        <xsl:for-each select="$messages">
          <li class="message" id="{@id}">
            <xsl:value-of select="text"/>
            <xsl:if test="string(details)">
              <details><summary>Details</summary><pre><xsl:value-of select="details"/></pre></details>
            </xsl:if>
          </li>
        </xsl:for-each>
      </ul>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
