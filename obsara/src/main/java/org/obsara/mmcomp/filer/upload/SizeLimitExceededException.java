/*
 * Checked exception holding just a message, with no cause or other fields.
 */
package org.obsara.mmcomp.filer.upload;

public class SizeLimitExceededException extends Exception {
  public SizeLimitExceededException(String messsage) {
    super(messsage);
  }
}
