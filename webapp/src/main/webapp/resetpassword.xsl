<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /resetpassword: the new password, twice; page config
     WEB-INF/MM-INF/config/pages/resetpassword.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>New password</title></head>
      <body>
        <h1>Choose a new password</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="reset"/>
          <input type="hidden" name="_originpage" value="/resetpassword"/>
          <p><label>New password <input type="password" name="newpassword"/></label></p>
          <p><label>Again <input type="password" name="newpassword2"/></label></p>
          <p><button type="submit">Save</button></p>
        </form>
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
