<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /scheduler: posts the command /scheduler.schedule (config/scheduler.xml), whose
     SchedulerProcess schedules the template writeSchedulerNote every minute; its licence error or
     the outcome comes back as a message. Its page config is WEB-INF/MM-INF/config/pages/scheduler.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Scheduler</title></head>
      <body>
        <h1>Scheduler</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_originpage" value="/scheduler"/>
          <button type="submit" name="_cmd" value="schedule">Write the note every minute</button>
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
