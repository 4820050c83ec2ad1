<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /filer/fdialog: dialog page of OpenFileManager (its dialogPage): the folder, access and
     extensions of the chosen file manager. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>File manager dialog</title></head>
      <body>
        <h1>File manager dialog</h1>
        <xsl:call-template name="messages"/>
        <dl>
          <dt>Folder</dt><dd id="root"><xsl:value-of select="var/FMAN_DOC_ROOT"/></dd>
          <dt>Access</dt><dd id="access"><xsl:value-of select="var/FMAN_ACCESS"/></dd>
          <dt>Extensions</dt><dd id="extensions"><xsl:value-of select="var/FMAN_EXTENSIONS"/></dd>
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
