<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /ftp: the FTP jobs of module ftp (config/ftp.xml), against the ftpConnection localFtp
     on localhost. Its page config is WEB-INF/MM-INF/config/pages/ftp.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>FTP</title></head>
      <body>
        <h1>FTP</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="list"/>
          <input type="hidden" name="_originpage" value="/ftp"/>
          <button type="submit">List the remote folder as rows (licence mor.Net)</button>
        </form>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="script"/>
          <input type="hidden" name="_originpage" value="/ftp"/>
          <button type="submit">Put, rename, get and delete a file with an Ftpl script (licence mor.Net)</button>
        </form>
        <ul>
          <li><a href="ftp.files.mmpage">Remote folder</a> (mor.Net)</li>
        </ul>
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
