<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /login: the login form; its page config is WEB-INF/MM-INF/config/pages/login.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Sign in</title></head>
      <body>
        <h1>Sign in</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="login"/>
          <input type="hidden" name="_originpage" value="/login"/>
          <p><label>User name <input type="text" name="username" value="{userinfo/username}"/></label></p>
          <p><label>Password <input type="password" name="password"/></label></p>
          <p><label><input type="checkbox" name="rememberme" value="true"/> Keep me signed in on this computer</label></p>
          <p><button type="submit">Sign in</button></p>
        </form>
        <p><a href="forgot.mmpage">Forgot your password?</a></p>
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
