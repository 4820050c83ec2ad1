<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /denied: access refused; its page config is WEB-INF/MM-INF/config/pages/denied.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Access denied</title></head>
      <body>
        <h1>Access denied</h1>
        <p>You are not allowed to open this page or to run this command.</p>
        <xsl:call-template name="messages"/>
        <p><a href="members.mmpage">Members</a> | <a href="Logout.doms?nextpage=/login">Sign out</a></p>
      </body>
    </html>
  </xsl:template>

  <!-- the messages of the page: every <name>_messages block that ObsaRaRequest.createMessage adds -->
  <xsl:template name="messages">
    <xsl:variable name="messages" select="/root/*[substring(name(), string-length(name()) - 8) = '_messages']/message"/>
    <xsl:if test="$messages">
      <ul class="messages">
        <xsl:for-each select="$messages">
          <li class="message" id="{@id}"><xsl:value-of select="text"/></li>
        </xsl:for-each>
      </ul>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
