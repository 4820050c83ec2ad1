<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /members: the protected page; its page config is WEB-INF/MM-INF/config/pages/members.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Members</title></head>
      <body>
        <h1>Members</h1>
        <p id="signedin">Signed in as <span id="username"><xsl:value-of select="userinfo/username"/></span>
          (<span id="fullname"><xsl:value-of select="var/whofull"/></span>, id <span id="userid"><xsl:value-of select="var/whoid"/></span>).</p>
        <p>userName(): <span id="fn-username"><xsl:value-of select="var/who"/></span>,
          hasAuthority('USER_ADMIN'): <span id="fn-isadmin"><xsl:value-of select="var/isadmin"/></span></p>
        <xsl:choose>
          <xsl:when test="users/item">
            <h2>Users</h2>
            <ul id="users">
              <xsl:for-each select="users/item"><li><xsl:value-of select="username"/></li></xsl:for-each>
            </ul>
            <p><a href="admin.mmpage">Administration</a></p>
          </xsl:when>
          <xsl:otherwise><p id="nouserlist">The user list is for administrators.</p></xsl:otherwise>
        </xsl:choose>
        <p><a id="logout" href="Logout.doms?nextpage=/login">Sign out</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
