package org.obsara.mmcomp.reldb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.obsara.servlet.ObsaRaRequest;

/**
 * Extract blob from ResultSet and save it to temp file.
 **/

public class BlobExporter {

  // each entry will have a lastModified field and blob entry will be refreshed only if the record is modified since last access

  protected final static Hashtable blobpool = new Hashtable();


  /**
   * Registered for deletion at JVM exit before writing. Missing parent directories are created,
   * and the blob is copied in chunks of about 1 MB.
   */
  private static void createFile(File file, Blob blob) throws SQLException, FileNotFoundException, IOException {
            file.deleteOnExit();
            file.getParentFile().mkdirs();

            //get resulted blob and write to temp file
            InputStream is = blob.getBinaryStream();
            FileOutputStream fos = new FileOutputStream(file);
            int len = 0;
            byte buff[] = new byte[1024000];
            while((len=is.read(buff)) != -1) fos.write(buff, 0, len);
            fos.flush();
            fos.close();
  }


  /**
   * Returns the exported file's path relative to the request, or "" when the blob is null or
   * empty. Pool hits need the same key and an equal lastModified.
   */
  public static String exportBlob(ObsaRaRequest request, ResultSet rs, int ci, BlobExportDefinition bed) throws BlobExportException {
    try {
      BlobPoolEntry bpe = new BlobPoolEntry(request, rs, ci, bed);
      BlobPoolEntry e = (BlobPoolEntry) blobpool.get(bpe.key);

      if(e != null && e.lastModified.equals(bpe.lastModified)) { //old same file; return

        //safety : check file in every 10 seconds
        long diff = System.currentTimeMillis() - e.lastChecked;
        // The disk is rechecked at most every 10000 ms per entry; between checks the cached path
        // is returned without touching the file.
        if(diff > 10000) {
          // The lock serialises file recreation for threads sharing the static pool.
          synchronized(blobpool) {
            e.lastChecked = System.currentTimeMillis();

            boolean create = e.lastModified.length()==0; //first attempted extract fail; recover mode ?
            if(!create) create = ! e.exportFile.exists();  //file was deleted accidentally, recover ?
            if(create) {
              Blob blob = rs.getBlob(ci);
              if(blob.length() > 0L) createFile(e.exportFile, blob);
            }  //else pool hit
          }

        }

        return request.getRelativePath(e.exportFile);
      }
      else {

        synchronized(blobpool) {
          Blob blob = rs.getBlob(ci);
          if(blob == null || blob.length()==0L) { //no attachment  

            // A stale file from an earlier export is removed. No pool entry is stored, so the next
            // call reads the blob again.
            if(bpe.exportFile.exists()) bpe.exportFile.delete();
            return "";
          }
          else {              //attachment present, save in pool
            createFile(bpe.exportFile, blob);
            // The entry is pooled only after the file is written; a failed write throws before
            // this put.
            blobpool.put(bpe.key, bpe);
            return request.getRelativePath(bpe.exportFile);
          }
        }
      }
    }
    catch(Exception ex) { throw new BlobExportException(ex); }
  }



}
