<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /menu: the DHTML menu of the rows of the table MENU. GenerateMenu.doms?config=main (tree
     by H) or ?config=tree (tree by ID/PARENT_ID, with the rows the user may not open disabled)
     writes the function mor_dhtml_menu_<config>(menu); the script below gives it a menu object
     that builds nested lists. Page config: WEB-INF/MM-INF/config/pages/menu.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <xsl:variable name="config">
      <xsl:choose>
        <xsl:when test="request/config = 'tree'">tree</xsl:when>
        <xsl:otherwise>main</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <html>
      <head>
        <title>Menu</title>
        <script src="GenerateMenu.doms?config={$config}&amp;_enc=utf-8"></script>
      </head>
      <body>
        <h1>Menu</h1>
        <p><a href="menu.mmpage?config=main">By hierarchy</a> | <a href="menu.mmpage?config=tree">By parent</a></p>
        <div id="menu"></div>
        <script>
          var lists = [document.getElementById('menu')];
          var menu = {
            open: function(level) { var ul = document.createElement('ul'); lists[lists.length - 1].appendChild(ul); lists.push(ul); },
            item: function(level, text, href, hasChildren, disabled) {
              var li = document.createElement('li');
              var a = document.createElement(disabled || !href ? 'span' : 'a');
              if (a.tagName == 'A') a.href = href;
              a.appendChild(document.createTextNode(text));
              li.appendChild(a);
              lists[lists.length - 1].appendChild(li);
              if (hasChildren) lists.push(li);
            },
            close: function() { lists.pop(); if (lists.length > 1 &amp;&amp; lists[lists.length - 1].tagName == 'LI') lists.pop(); }
          };
          if (window['mor_dhtml_menu_<xsl:value-of select="$config"/>']) window['mor_dhtml_menu_<xsl:value-of select="$config"/>'](menu);
        </script>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
