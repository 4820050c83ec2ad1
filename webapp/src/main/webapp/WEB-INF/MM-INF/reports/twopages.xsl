<?xml version="1.0" encoding="UTF-8"?>
<!-- An XSL-FO document of two pages (not a stylesheet: FopService and FopProcess find their
     templates as page files, <name>.xsl). FopService.doms?foFile=WEB-INF/MM-INF/reports/twopages
     returns it as PDF; sample.pdf beside it is this document rendered by FOP. -->
<fo:root xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <fo:layout-master-set>
    <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
      <fo:region-body/>
    </fo:simple-page-master>
  </fo:layout-master-set>
  <fo:page-sequence master-reference="A4">
    <fo:flow flow-name="xsl-region-body">
      <fo:block font-size="18pt" font-weight="bold">ObsaRa report, first page</fo:block>
      <fo:block space-before="1em">Rendered by FOP 0.20.5.</fo:block>
      <fo:block break-before="page" font-size="18pt" font-weight="bold">ObsaRa report, second page</fo:block>
      <fo:block space-before="1em">The end.</fo:block>
    </fo:flow>
  </fo:page-sequence>
</fo:root>
