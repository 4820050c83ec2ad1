<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /mail: a form block "mails" of two records (EMAIL, NAME) posted to the command /mail.send
     (or /mail.sendhtml), which sends one mail per record (config/mail.xml); the send status of each record comes back
     as a message. Its page config is WEB-INF/MM-INF/config/pages/mail.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Mail</title></head>
      <body>
        <h1>Mail</h1>
        <xsl:call-template name="messages"/>
        <!-- block "mails", sequence 1: fields pf_1_<field>, one px_1_recstat per record -->
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_originpage" value="/mail"/>
          <input type="hidden" name="_pbinfo" value="mails;1;EMAIL,NAME"/>
          <table>
            <tr><th>Address</th><th>Name</th></tr>
            <tr>
              <td><input type="hidden" name="px_1_recstat" value=""/><input name="pf_1_EMAIL"/></td>
              <td><input name="pf_1_NAME"/></td>
            </tr>
            <tr>
              <td><input type="hidden" name="px_1_recstat" value=""/><input name="pf_1_EMAIL"/></td>
              <td><input name="pf_1_NAME"/></td>
            </tr>
          </table>
          <label><input type="checkbox" name="send" value="2"/> send in the background</label>
          <button type="submit" name="_cmd" value="send">Send</button>
          <button type="submit" name="_cmd" value="sendhtml">Send as HTML</button>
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
