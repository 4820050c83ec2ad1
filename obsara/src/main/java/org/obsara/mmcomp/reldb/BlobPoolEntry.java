/*
 * Describes one exported blob for BlobExporter's pool: a lookup key, a change marker and the
 * target file. The constructor reads the ResultSet's current row. The key joins the blob column's
 * label with the key column values, the table name, the database url and the export directory.
 * lastModified concatenates the last-modified columns. The extension comes from the matching
 * blobCols entry, and the export file is placed according to exportDir.
 */
package org.obsara.mmcomp.reldb;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;

class BlobPoolEntry {

  /** buffer key convenient for pool ; not unique for each create request  */
  protected String key;

  /** compilation of the values of the last-modified columns of the source entry */
  protected String lastModified;

  /** exported file */
  protected File exportFile = null;

  /**
   * Set at construction; BlobExporter rechecks a pooled entry's file only when more than 10
   * seconds have passed since this time.
   */
  protected long lastChecked;

  public BlobPoolEntry(ObsaRaRequest request, ResultSet rs, int ci, BlobExportDefinition bed) throws SQLException {
    ResultSetMetaData rsmd = rs.getMetaData();

    lastChecked = System.currentTimeMillis();

    // The label is preferred so that two aliases of one column yield different keys.
    String blobColName = rsmd.getColumnLabel(ci);     //alias is important
    if(blobColName == null || blobColName.trim().length()==0) blobColName= rsmd.getColumnName(ci);
    key = new String(blobColName);

    //compile key
    for(int i=0; i<bed.keyCols.length; i++) {
      String colName = bed.keyCols[i];
      String colValue = rs.getString(colName);
      // A null column value is appended as the text "null".
      key = key+colValue;
    }
    key += rsmd.getTableName(ci);
    key += bed.dburl + bed.exportDir;

    //compile blob entry
    lastModified = "";
    for(int i=0; i<bed.lmCols.length; i++) {
      String colName = bed.lmCols[i];
      String colValue = rs.getString(colName);

      lastModified = lastModified+colValue;
    }

    // The default when the column is not among blobCols.
    String ext = "jpg";
    for(int i=0; i<bed.blobCols.length; i++) {
      if(blobColName.equals(bed.blobCols[i])) {
        ext = bed.exts[i];
        break;
      }
    }

    if(bed.exportDir.equals("~tempfiles")) { 
      // The first call only supplies a fresh name; the second requests the file with that name
      // plus the extension.
      exportFile = SystemContext.getWebTempFileManager().getTempFile(3600);
      exportFile = SystemContext.getWebTempFileManager().getTempFile(exportFile.getName()+"."+ext);
    }
    else if(bed.exportDir.equals("WEB-INF/MM-INF/~tempfiles")) {
      exportFile = SystemContext.getTempFileManager().getTempFile(60*10);
      exportFile = SystemContext.getTempFileManager().getTempFile(exportFile.getName()+"."+ext);

    }
    else {
      // The file is named by the key's hash, so the same key maps to the same file; a negative
      // hash gives names like "-123.jpg".
      exportFile = request.getRealFile(bed.exportDir + "/" + key.hashCode() + "." + ext);
    }
  }
}
