<?xml version="1.0" encoding="UTF-8"?>
<!-- XSLT template that makes XSL-FO from the fields of FopService (foInType=xsl, foFields=name,city)
     or FopProcess (templateType XSL-Fo, xmlContent): <root><name>..</name><city>..</city></root>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/root">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="18pt">Dear <xsl:value-of select="name"/>,</fo:block>
          <fo:block space-before="1em">greetings to <xsl:value-of select="city"/>.</fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
