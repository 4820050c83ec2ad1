<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /ldap/login: the login form of the security domain ldap; its page config is
     WEB-INF/MM-INF/config/pages/ldap/login.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Sign in (directory)</title></head>
      <body>
        <h1>Sign in with your directory account</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="login"/>
          <input type="hidden" name="_originpage" value="/ldap/login"/>
          <p><label>User name <input type="text" name="username"/></label></p>
          <p><label>Password <input type="password" name="password"/></label></p>
          <p><button type="submit">Sign in</button></p>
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
