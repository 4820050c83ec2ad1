<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /forgot: asks for the user name and mails a reset link; page config
     WEB-INF/MM-INF/config/pages/forgot.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Forgot your password?</title></head>
      <body>
        <h1>Forgot your password?</h1>
        <xsl:call-template name="messages"/>
        <xsl:if test="request/sent = 'true'"><p id="sent">A mail with a link to choose a new password is on its way.</p></xsl:if>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="send"/>
          <input type="hidden" name="_originpage" value="/forgot"/>
          <p><label>User name <input type="text" name="username"/></label></p>
          <p><button type="submit">Send the mail</button></p>
        </form>
        <p><a href="login.mmpage">Sign in</a></p>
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
