/*
 * Writes one uploaded file at a time into a working directory under the web application root.
 * setWorkingPath must run before openFile. After that, writeFile is called for each chunk, and the
 * upload ends with closeFile to keep the file or eraseFile to delete it.
 */
package org.obsara.mmcomp.filer.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;

/**
 * This class is used to control file upload ...
 */

public class UploadManager  {
  private File webapplRoot;
  private File workingPath;
  private File file; // the file being created for writing
  private HttpServletRequest request = null;
  private FileOutputStream fos = null;

  public String formatMessage(String message, String[] args, String lang) throws ResourceException {
    Resource res = new Resource(message, args,  "mor_filer");
    return res.format(lang);
  }

  /**
   * Returns false without opening a stream when the file exists and overwrite is off. Names that
   * resolve outside the working directory, such as "../x", raise an IOException.
   */
  public boolean openFile(String filename, boolean overwrite) throws Exception {
    File base = getWorkingPath();
    file = new File(base, filename);
    if (!isWithin(base == null ? new File("") : base, file)) {
      throw new IOException("Invalid file name: " + filename);
    }
    if (file.exists() == true) {
      if (overwrite == false) {
        return false;
      }
    }
    file.createNewFile();
    fos = new FileOutputStream(file);
    return true;
  }

  /**
   * Both paths are canonicalized so ".." segments are resolved before comparing. The separator is
   * appended so a sibling such as /data/up2 does not pass as being inside /data/up.
   */
  private static boolean isWithin(File base, File target) throws IOException {
    String basePath = base.getAbsoluteFile().getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return target.getAbsoluteFile().getCanonicalPath().startsWith(basePath);
  }

  public void writeFile(byte[] data, int len) throws IOException {
    fos.write(data, 0, len);
  }

  public void eraseFile() throws IOException {
    fos.flush();
    fos.close();
    file.delete();
  }

  public void closeFile(String serverFileName) throws IOException {
    fos.flush();
    fos.close();
    fos = null;
  }

  public UploadManager(HttpServletRequest request, String root) {
    this.request = request;
    webapplRoot =  new File(root);
  }

  private boolean absoluteDefinition(String name) {
    return (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >-1);
  }

  /**
   * An empty path means the root itself. A path that starts with '/' or '\' or contains ':' (as in
   * C:\data) is taken as absolute; any other path is relative to the root. The directory is
   * created if missing.
   */
  public void setWorkingPath(String path)  {
    if (path.length() == 0) {
      workingPath = webapplRoot;
    }
    else {
      if (absoluteDefinition(path)) {
        workingPath = new File(path);
      }
      else {
        workingPath = new File(webapplRoot, path);
      }
    }
    workingPath.mkdirs();
  }

  public File getWorkingPath() {
    return workingPath;
  }
}
