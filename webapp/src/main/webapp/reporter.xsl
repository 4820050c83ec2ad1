<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /reporter: reports and printing of module reporter (config/reporter.xml). Its page
     config is WEB-INF/MM-INF/config/pages/reporter.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Reports and printing</title></head>
      <body>
        <h1>Reports and printing</h1>
        <xsl:call-template name="messages"/>
        <h2>Printers</h2>
        <table id="printers">
          <tr><th>Id</th><th>Name</th><th>Default</th></tr>
          <xsl:for-each select="printers/item">
            <tr><td><xsl:value-of select="id"/></td><td class="name"><xsl:value-of select="name"/></td><td><xsl:value-of select="isDefault"/></td></tr>
          </xsl:for-each>
        </table>
        <h2>Print a PDF</h2>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_originpage" value="/reporter"/>
          <input name="file" value="WEB-INF/MM-INF/reports/sample.pdf" size="50"/>
          <select name="printerId">
            <option value="-1">Default printer</option>
            <xsl:for-each select="printers/item">
              <option value="{id}"><xsl:value-of select="name"/></option>
            </xsl:for-each>
          </select>
          <button type="submit" name="_cmd" value="print">Print on the server (PrintProcess)</button>
          <button type="submit" name="_cmd" value="queue">Queue for a client printer (PrintProcess)</button>
        </form>
        <h2>FO to PDF (FopService)</h2>
        <ul>
          <li><a href="FopService.doms?foFile=WEB-INF/MM-INF/reports/twopages">Two pages of FO as PDF</a></li>
          <li><a href="FopService.doms?foFile=WEB-INF/MM-INF/reports/letter&amp;foInType=xsl&amp;foFields=name,city&amp;name=Ann&amp;city=Oslo">A letter from an XSL-FO template as PDF</a></li>
          <li><a href="FopService.doms?foFile=WEB-INF/MM-INF/reports/twopages&amp;foOutType=print&amp;foPrinterID=-1&amp;nextpage=/reporter">Print the two pages on the default printer</a></li>
        </ul>
        <h2>Licensed reports (mor.Reporter)</h2>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_originpage" value="/reporter"/>
          <input type="hidden" name="name" value="Ann"/>
          <input type="hidden" name="city" value="Oslo"/>
          <input type="hidden" name="printerId" value="-1"/>
          <button type="submit" name="_cmd" value="fop">Letter to a PDF file (FopProcess)</button>
          <button type="submit" name="_cmd" value="jasperCompile">Compile items.jrxml (JasperCompiler)</button>
          <button type="submit" name="_cmd" value="jasperJdbc">Items as PDF (JasperJdbcProcess)</button>
          <button type="submit" name="_cmd" value="jasperMerge">Two fills merged (JasperFillProcess, JasperMergeProcess)</button>
          <button type="submit" name="_cmd" value="jasperPrint">Fill and print (JasperFillProcess, JasperPrintProcess)</button>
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
