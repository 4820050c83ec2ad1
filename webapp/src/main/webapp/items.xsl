<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /items: the rows of ITEM, page by page, and a form that adds a row (command save);
     its page config is WEB-INF/MM-INF/config/pages/items.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <xsl:variable name="pi" select="items/paging-info"/>
    <html>
      <head><title>Items</title></head>
      <body>
        <h1>Items</h1>
        <xsl:call-template name="messages"/>

        <xsl:if test="saved/item">
          <p class="saved">Saved: #<xsl:value-of select="saved/item/ID"/>
            <xsl:text> </xsl:text><xsl:value-of select="saved/item/NAME"/></p>
          <!-- the same row as XML, from the symbol v:savedXml -->
          <pre class="savedXml"><xsl:value-of select="vpool/savedXml"/></pre>
        </xsl:if>

        <table class="items">
          <tr>
            <th><a href="items.mmpage?items_orderby=ID,d">ID</a></th>
            <th><a href="items.mmpage?items_orderby=NAME,a">Name</a></th>
            <th><a href="items.mmpage?items_orderby=PRICE,a">Price</a></th>
          </tr>
          <xsl:for-each select="items/item">
            <tr class="item">
              <td><xsl:value-of select="ID"/></td>
              <td><a href="item.mmpage?id={ID}"><xsl:value-of select="NAME"/></a></td>
              <td><xsl:value-of select="PRICE"/></td>
            </tr>
          </xsl:for-each>
        </table>

        <!-- the paging info of the data request: current page (cp), more pages (mp) -->
        <p class="paging">
          <xsl:text>Page </xsl:text><xsl:value-of select="$pi/@cp"/>
          <xsl:if test="$pi/@cp &gt; 1">
            <xsl:text> </xsl:text>
            <a class="previous" href="items.mmpage?_refreshds=ds:items%3Bcp:{$pi/@cp - 1}">Previous page</a>
          </xsl:if>
          <xsl:if test="$pi/@mp = 'true'">
            <xsl:text> </xsl:text>
            <a class="next" href="items.mmpage?_refreshds=ds:items%3Bcp:{$pi/@cp + 1}">Next page</a>
          </xsl:if>
        </p>

        <!-- v:itemCount comes from the stored procedure ITEM_COUNT, v:ITEMTABLE from
             @reldb.tableExists('ITEM') -->
        <form method="get" action="items.mmpage" class="count">
          <p>Items whose name starts with <input name="prefix" value="{request/prefix}"/>
            <xsl:text> </xsl:text><button type="submit">Count</button>
            <xsl:text>: </xsl:text><span class="count"><xsl:value-of select="vpool/itemCount"/></span>
            <xsl:text> (table ITEM exists: </xsl:text><xsl:value-of select="vpool/ITEMTABLE"/>)</p>
        </form>

        <h2>New item</h2>
        <!-- the record block "item": _pbinfo names it (sequence 1, fields ID, NAME, PRICE),
             px_1_recstat makes one record, pf_1_<field> are its fields; an empty ID inserts -->
        <form method="post" action="ProcessManager.doms" class="save">
          <input type="hidden" name="_cmd" value="save"/>
          <input type="hidden" name="_originpage" value="/items"/>
          <input type="hidden" name="_pbinfo" value="item;1;ID,NAME,PRICE"/>
          <input type="hidden" name="px_1_recstat" value="NAME PRICE"/>
          <input type="hidden" name="pf_1_ID" value=""/>
          <p>Name <input name="pf_1_NAME"/> Price <input name="pf_1_PRICE"/>
            <xsl:text> </xsl:text><button type="submit">Add</button></p>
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
