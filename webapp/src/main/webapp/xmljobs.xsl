<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /xmljobs: forms for the XML jobs of modules wizards and xmlservices and their
     results (config: WEB-INF/MM-INF/config/xml.xml and pages/xmljobs.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>XML jobs</title></head>
      <body>
        <h1>XML jobs</h1>

        <h2>Test a JDBC connection</h2>
        <form method="post" action="ProcessManager.doms">
          <xsl:call-template name="command"><xsl:with-param name="cmd" select="'connTest'"/></xsl:call-template>
          <input name="driver" value="org.h2.Driver"/>
          <input name="dburl" size="80" value="jdbc:h2:mem:appdb;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/appdb.sql'"/>
          <input name="user" value="sa"/>
          <input name="password" type="password" value=""/>
          <button>Test</button>
        </form>
        <p id="connTest"><xsl:value-of select="vpool/connTest"/></p>

        <h2>Container nodes and XPath result nodes</h2>
        <form method="post" action="ProcessManager.doms">
          <select name="_cmd">
            <option value="containers">Container nodes</option>
            <option value="xpathNodes">Nodes under the XPath</option>
          </select>
          <input type="hidden" name="_originpage" value="/xmljobs"/>
          <select name="sourceType">
            <option value="1">File</option>
            <option value="2">URL</option>
            <option value="3">Text</option>
          </select>
          <textarea name="source">xml/shop.xml</textarea>
          <input name="xpath" value="/shop/order"/>
          <button>Show</button>
        </form>
        <ul id="containers">
          <xsl:for-each select="containers/item">
            <li id="{ID}" parent="{PARENT_ID}"><xsl:value-of select="NODE_NAME"/>
              <xsl:for-each select="attribute"> @<xsl:value-of select="NAME"/></xsl:for-each></li>
          </xsl:for-each>
        </ul>
        <ul id="xpathNodes">
          <xsl:for-each select="xpathNodes/item">
            <li><xsl:value-of select="NODE_NAME"/>
              <xsl:for-each select="attribute"> @<xsl:value-of select="NAME"/></xsl:for-each></li>
          </xsl:for-each>
        </ul>

        <h2>Format, query and tailor XML</h2>
        <form method="post" action="ProcessManager.doms">
          <select name="_cmd">
            <option value="format">Indent</option>
            <option value="rows">Rows of /shop/order/item</option>
            <option value="tailor">Order of the rows with more than 1</option>
          </select>
          <input type="hidden" name="_originpage" value="/xmljobs"/>
          <textarea name="xml">&lt;shop&gt;&lt;order id="1"&gt;&lt;item sku="a1"&gt;&lt;name&gt;apple&lt;/name&gt;&lt;qty&gt;3&lt;/qty&gt;&lt;/item&gt;&lt;/order&gt;&lt;/shop&gt;</textarea>
          <input name="customer" value=""/>
          <button>Run</button>
        </form>
        <pre id="formatted"><xsl:value-of select="vpool/formatted"/></pre>
        <table id="rows">
          <xsl:for-each select="rows/item">
            <tr><td><xsl:value-of select="SKU"/></td><td><xsl:value-of select="NAME"/></td><td><xsl:value-of select="QTY"/></td></tr>
          </xsl:for-each>
        </table>
        <pre id="tailored"><xsl:value-of select="vpool/tailored"/></pre>

        <h2>Text answers</h2>
        <form method="post" action="ProcessManager.doms">
          <select name="_cmd">
            <option value="write">The text</option>
            <option value="uniqueId">@UniqueId(text)</option>
            <option value="base64">@Base64Encode(text)</option>
            <option value="base64Decode">@Base64Decode(text)</option>
          </select>
          <input type="hidden" name="_originpage" value="/xmljobs"/>
          <input name="text" value="hello"/>
          <button>Answer</button>
        </form>

        <h2>Licensed jobs</h2>
        <form method="post" action="ProcessManager.doms">
          <select name="_cmd">
            <option value="soap">SOAP call</option>
            <option value="rest">REST call</option>
            <option value="oauth">OAuth request token</option>
          </select>
          <input type="hidden" name="_originpage" value="/xmljobs"/>
          <button>Call</button>
        </form>
        <p>
          <a href="xmljobs.mmpage?show=metadata">Tables of appdb</a>
          <a href="xmljobs.mmpage?show=soapQuery">SOAP query</a>
          <a href="xmljobs.mmpage?show=restQuery">REST query</a>
        </p>
        <pre id="soapReply"><xsl:value-of select="vpool/soapReply"/></pre>
        <pre id="restReply"><xsl:value-of select="vpool/restReply"/></pre>
        <p id="authorizeUrl"><xsl:value-of select="vpool/authorizeUrl"/></p>
        <xsl:copy-of select="metadata|soapQuery|restQuery"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="command">
    <xsl:param name="cmd"/>
    <input type="hidden" name="_cmd" value="{$cmd}"/>
    <input type="hidden" name="_originpage" value="/xmljobs"/>
  </xsl:template>
</xsl:stylesheet>
