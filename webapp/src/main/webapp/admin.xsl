<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /admin: user, role and check point administration; page config
     WEB-INF/MM-INF/config/pages/admin.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Administration</title></head>
      <body>
        <h1>Administration</h1>
        <xsl:call-template name="messages"/>
        <xsl:if test="string(vpool/accessurl)"><p>Access link: <a id="accessurl" href="{vpool/accessurl}"><xsl:value-of select="vpool/accessurl"/></a></p></xsl:if>

        <h2>Users</h2>
        <table id="users">
          <tr><th>User name</th><th>Full name</th><th>E-mail</th><th>Disabled</th></tr>
          <xsl:for-each select="users/item">
            <tr class="user" id="user-{username}"><td><a href="admin.mmpage?username={username}"><xsl:value-of select="username"/></a></td>
              <td><xsl:value-of select="fullname"/></td><td><xsl:value-of select="email"/></td><td><xsl:value-of select="disabled"/></td></tr>
          </xsl:for-each>
        </table>
        <form method="get" action="StartUserQueryService.doms">
          <input type="hidden" name="cmd" value="start"/><input type="hidden" name="nextpage" value="/admin"/>
          <label>Search <input type="text" name="sf_name"/></label> <button type="submit">Search</button>
        </form>

        <xsl:if test="details/*">
          <h2>Details</h2>
          <dl id="details">
            <xsl:for-each select="details/*[not(*)]"><dt><xsl:value-of select="name()"/></dt><dd><xsl:value-of select="."/></dd></xsl:for-each>
            <xsl:for-each select="details/roles/role | details/checkpoints/checkpoint"><dt><xsl:value-of select="name()"/></dt><dd class="{name()}"><xsl:value-of select="."/></dd></xsl:for-each>
          </dl>
        </xsl:if>

        <h2>Roles</h2>
        <ul id="roles"><xsl:for-each select="roles/item"><li class="role"><a href="admin.mmpage?rolename={name}"><xsl:value-of select="name"/></a> - <xsl:value-of select="desc"/></li></xsl:for-each></ul>
        <h2>Check points</h2>
        <ul id="checkpoints"><xsl:for-each select="checkpoints/item"><li class="checkpoint"><xsl:value-of select="name"/> - <xsl:value-of select="desc"/></li></xsl:for-each></ul>
        <h2>Signed in now</h2>
        <ul id="activeusers"><xsl:for-each select="activeusers/item"><li class="active"><xsl:value-of select="username"/></li></xsl:for-each></ul>

        <h2>Commands</h2>
        <xsl:call-template name="form"><xsl:with-param name="cmd">createUser</xsl:with-param><xsl:with-param name="fields">username password fullname email</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">updateUser</xsl:with-param><xsl:with-param name="fields">username fullname email disabled</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">removeUser</xsl:with-param><xsl:with-param name="fields">username</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">setRole</xsl:with-param><xsl:with-param name="fields">rolename roledescr</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">setCheckPoint</xsl:with-param><xsl:with-param name="fields">cpname cpdescr</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">addRoleToUser</xsl:with-param><xsl:with-param name="fields">username rolename</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">addCheckPointToRole</xsl:with-param><xsl:with-param name="fields">rolename cpname</xsl:with-param></xsl:call-template>
        <xsl:call-template name="form"><xsl:with-param name="cmd">accessUrl</xsl:with-param><xsl:with-param name="fields">username</xsl:with-param></xsl:call-template>
        <p><a href="members.mmpage">Members</a> | <a href="Logout.doms?nextpage=/login">Sign out</a></p>
      </body>
    </html>
  </xsl:template>

  <!-- one command form: a text field per name in $fields -->
  <xsl:template name="form">
    <xsl:param name="cmd"/>
    <xsl:param name="fields"/>
    <form method="post" action="ProcessManager.doms" id="{$cmd}">
      <input type="hidden" name="_cmd" value="{$cmd}"/>
      <input type="hidden" name="_originpage" value="/admin"/>
      <xsl:value-of select="$cmd"/>:
      <xsl:call-template name="fields"><xsl:with-param name="names" select="concat(normalize-space($fields), ' ')"/></xsl:call-template>
      <button type="submit">Run</button>
    </form>
  </xsl:template>

  <xsl:template name="fields">
    <xsl:param name="names"/>
    <xsl:if test="string-length($names) &gt; 0">
      <xsl:variable name="name" select="substring-before($names, ' ')"/>
      <label><xsl:value-of select="$name"/> <input type="text" name="{$name}"/></label>
      <xsl:call-template name="fields"><xsl:with-param name="names" select="substring-after($names, ' ')"/></xsl:call-template>
    </xsl:if>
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
