<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /filer/msf: what the command /filer.msf left in WEB-INF/filer/work, read back with the
     msf functions by the page command (config/pages/filer/msf.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Files written by msf</title></head>
      <body>
        <h1>Files written by msf</h1>
        <xsl:call-template name="messages"/>
        <dl>
          <dt>in/note.txt</dt><dd id="note"><xsl:value-of select="var/note"/></dd>
          <dt>extracted.txt</dt><dd id="extracted"><xsl:value-of select="var/extracted"/></dd>
          <dt>extracted.txt modification time</dt><dd id="modtime"><xsl:value-of select="var/modtime"/></dd>
          <dt>out/renamed.txt exists</dt><dd id="renamed"><xsl:value-of select="var/renamed"/></dd>
          <dt>out/in/copy.txt exists</dt><dd id="copied"><xsl:value-of select="var/copied"/></dd>
        </dl>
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
