<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /item?id=N: one row of ITEM with its CLOB NOTES and its BLOB PHOTO (exported to a file);
     its page config is WEB-INF/MM-INF/config/pages/item.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <xsl:variable name="item" select="item/item"/>
    <html>
      <head><title>Item <xsl:value-of select="$item/NAME"/></title></head>
      <body>
        <h1>Item <xsl:value-of select="$item/NAME"/></h1>
        <xsl:call-template name="messages"/>
        <xsl:choose>
          <xsl:when test="$item">
            <dl>
              <dt>ID</dt><dd class="id"><xsl:value-of select="$item/ID"/></dd>
              <dt>Price</dt><dd class="price"><xsl:value-of select="$item/PRICE"/></dd>
              <dt>CRC32</dt><dd class="crc"><xsl:value-of select="$item/CRC"/></dd>
              <dt>Notes</dt><dd class="notes"><xsl:value-of select="$item/NOTES"/></dd>
              <dt>Photo</dt>
              <dd class="photo">
                <xsl:if test="string($item/PHOTO)"><img src="{$item/PHOTO}" alt="photo"/></xsl:if>
              </dd>
            </dl>

            <!-- the command save of /items, here with the ID: an update -->
            <form method="post" action="ProcessManager.doms" class="save">
              <input type="hidden" name="_cmd" value="save"/>
              <input type="hidden" name="_originpage" value="/items"/>
              <input type="hidden" name="_pbinfo" value="item;1;ID,NAME,PRICE"/>
              <input type="hidden" name="px_1_recstat" value="NAME PRICE"/>
              <input type="hidden" name="pf_1_ID" value="{$item/ID}"/>
              <p>Name <input name="pf_1_NAME" value="{$item/NAME}"/>
                Price <input name="pf_1_PRICE" value="{$item/PRICE}"/>
                <xsl:text> </xsl:text><button type="submit">Save</button></p>
            </form>
            <form method="post" action="ProcessManager.doms" class="photo">
              <input type="hidden" name="_cmd" value="photo"/>
              <input type="hidden" name="_originpage" value="/item"/>
              <input type="hidden" name="id" value="{$item/ID}"/>
              <p><button type="submit">Store the sample photo</button></p>
            </form>
          </xsl:when>
          <xsl:otherwise><p>No such item.</p></xsl:otherwise>
        </xsl:choose>
        <p><a href="items.mmpage">All items</a></p>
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
