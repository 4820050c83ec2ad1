<?xml version="1.0" encoding="UTF-8"?>
<!-- Page /upload: posts a file to the upload service (FileUpload.doms, config/services.xml). The
     fields path and overwrite must come before the file field; the answer is the stored file name
     or "ERROR:..." -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>Upload</title></head>
      <body>
        <h1>Upload</h1>
        <form method="post" enctype="multipart/form-data" action="FileUpload.doms">
          <input type="hidden" name="path" value="uploads"/>
          <label>Replace an existing file <input type="checkbox" name="overwrite" value="true"/></label>
          <input type="file" name="file"/>
          <input type="submit" value="Upload"/>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
