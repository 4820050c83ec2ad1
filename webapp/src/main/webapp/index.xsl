<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /index: page file of the welcome page; its page config is WEB-INF/MM-INF/config/pages/index.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>ObsaRa</title></head>
      <body>
        <h1>ObsaRa</h1>
        <p>The web application is running. This is the page <xsl:value-of select="pageinfo/@name"/>.</p>
        <ul>
          <li><a href="items.mmpage">Database: list, paging and form</a></li>
          <li><a href="sorted.mmpage">Database: sorting with orderBy</a></li>
          <li><a href="context.mmpage">Database: setDbContextAttr</a></li>
          <li><a href="login.mmpage">Sign in</a></li>
          <li><a href="members.mmpage">Members (signed in)</a></li>
          <li><a href="admin.mmpage">User administration</a></li>
          <li><a href="forgot.mmpage">Forgotten password</a></li>
          <li><a href="ldap.login.mmpage">LDAP security domain</a></li>
          <li><a href="ldap.people.mmpage">LDAP query</a></li>
          <li><a href="mail.mmpage">Mail</a></li>
          <li><a href="ajax.mmpage">AJAX</a></li>
          <li><a href="upload.mmpage">Upload</a></li>
          <li><a href="adom.mmpage">ADOM services</a></li>
          <li><a href="externalxml.mmpage">External XML</a></li>
          <li><a href="datasources.mmpage">Data sources</a></li>
          <li><a href="filer.mmpage">Files (003)</a></li>
          <li><a href="ftp.mmpage">FTP (006)</a></li>
          <li><a href="reporter.mmpage">Reports and printing (007)</a></li>
          <li><a href="scheduler.mmpage">Scheduler (009)</a></li>
          <li><a href="xmljobs.mmpage">XML, SOAP and REST (011, 012)</a></li>
          <li><a href="menu.mmpage">DHTML menu (002)</a></li>
          <li><a href="i18n.labels.mmpage">I18N resources (004)</a></li>
        </ul>
        <xsl:call-template name="messages"/>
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
