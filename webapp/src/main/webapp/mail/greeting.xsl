<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail template /mail/greeting of the command /mail.sendhtml (config/mail.xml): turns the record
     XML <root><EMAIL/><NAME/></root> into the HTML of the mail. Not a page to display. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8"/>

  <xsl:template match="/root">
    <html>
      <body>
        <p>Dear <b><xsl:value-of select="NAME"/></b>,</p>
        <p>welcome. This mail went to <xsl:value-of select="EMAIL"/>.</p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
