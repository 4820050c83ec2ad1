<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /filer/records: the data source filerRecords (RecordQueryDataService) of config/filer.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>People</title></head>
      <body>
        <h1>People</h1>
        <xsl:call-template name="messages"/>
        <table>
          <tr><th>ID</th><th>Name</th><th>City</th></tr>
          <xsl:for-each select="people/item">
            <tr><td><xsl:value-of select="ID"/></td><td><xsl:value-of select="NAME"/></td><td><xsl:value-of select="CITY"/></td></tr>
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
