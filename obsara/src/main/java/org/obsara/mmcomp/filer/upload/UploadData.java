package org.obsara.mmcomp.filer.upload;

/**
 * One field of an upload form. For a file field the value is the file name the browser sent.
 */
public class UploadData {
  /**
   * For a file field this is the name without the client's directories. It is empty when no file
   * was chosen.
   */
  public String value;

  public UploadData(String value) {
    this.value = value;
  }
}
