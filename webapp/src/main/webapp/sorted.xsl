<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /sorted: the items ordered by the column clicked last; a second click on it flips the
     direction. Each heading links sortedItems_order_by=<column>,<flag>, the flag being the one
     @orderBy left in the variable pool for that column (empty: ascending, 2: descending, 1:
     ascending). Page config: WEB-INF/MM-INF/config/pages/sorted.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Sorted items</title></head>
      <body>
        <h1>Sorted items</h1>
        <table class="items">
          <tr>
            <th><a class="ID" href="sorted.mmpage?sortedItems_order_by=ID,{vpool/sortedItems_order_dir_ID}">ID</a></th>
            <th><a class="NAME" href="sorted.mmpage?sortedItems_order_by=NAME,{vpool/sortedItems_order_dir_NAME}">Name</a></th>
            <th><a class="PRICE" href="sorted.mmpage?sortedItems_order_by=PRICE,{vpool/sortedItems_order_dir_PRICE}">Price</a></th>
          </tr>
          <xsl:for-each select="items/item">
            <tr class="item">
              <td><xsl:value-of select="ID"/></td>
              <td class="name"><xsl:value-of select="NAME"/></td>
              <td class="price"><xsl:value-of select="PRICE"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
