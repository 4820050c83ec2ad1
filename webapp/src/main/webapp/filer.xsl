<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /filer: the file jobs of module filer (config/filer.xml). Its page config is
     WEB-INF/MM-INF/config/pages/filer.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Files</title></head>
      <body>
        <h1>Files</h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="msf"/>
          <input type="hidden" name="_originpage" value="/filer"/>
          <button type="submit">Write, copy, zip, unzip and extract with the msf functions</button>
        </form>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="msfMissing"/>
          <input type="hidden" name="_originpage" value="/filer"/>
          <button type="submit">Copy a missing file with msf.Copy</button>
        </form>
        <xsl:call-template name="command"><xsl:with-param name="cmd" select="'fileQuery'"/><xsl:with-param name="text" select="'Query the data folder (FileQueryProcess)'"/></xsl:call-template>
        <xsl:call-template name="command"><xsl:with-param name="cmd" select="'recordQuery'"/><xsl:with-param name="text" select="'Read fixed.txt as rows (RecordQueryProcess)'"/></xsl:call-template>
        <xsl:call-template name="command"><xsl:with-param name="cmd" select="'loadText'"/><xsl:with-param name="text" select="'Load people.csv into an ADOM (LoadTextFileToADOMProcess)'"/></xsl:call-template>
        <form method="post" action="ProcessManager.doms">
          <input type="hidden" name="_cmd" value="createFile"/>
          <input type="hidden" name="_originpage" value="/filer"/>
          <input name="text"/>
          <button type="submit">Write the text to created.txt (CreateFileProcess)</button>
        </form>
        <xsl:call-template name="command"><xsl:with-param name="cmd" select="'fml'"/><xsl:with-param name="text" select="'Copy and zip with FML (FMLProcess)'"/></xsl:call-template>
        <ul>
          <li><a href="filer.files.mmpage">Directory query</a> (mor.Filer.Extra)</li>
          <li><a href="filer.records.mmpage">Text file query</a> (mor.Filer.Extra)</li>
          <li><a href="FileService.doms?dsname=filerDownload&amp;mt=text/plain">Download notes.txt</a> (mor.Filer.Extra)</li>
          <li><a href="filer.fmanager.mmpage">File manager</a> (mor.Filer.FManager)</li>
          <li><a href="filer.editor.mmpage">Editor instance</a> (mor.CKEditor)</li>
          <li><a href="PrepareFileManager.doms?type=1&amp;CKEditorFuncNum=1">CKEditor file browser</a> (mor.CKEditor)</li>
        </ul>
      </body>
    </html>
  </xsl:template>

  <!-- a button that posts the command $cmd of this page; these jobs need the licence mor.Filer.Extra -->
  <xsl:template name="command">
    <xsl:param name="cmd"/>
    <xsl:param name="text"/>
    <form method="post" action="ProcessManager.doms">
      <input type="hidden" name="_cmd" value="{$cmd}"/>
      <input type="hidden" name="_originpage" value="/filer"/>
      <button type="submit"><xsl:value-of select="$text"/></button>
    </form>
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
