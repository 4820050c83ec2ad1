/*
 * A ServiceException subtype built from a cause, a message, or a message with arguments and a
 * cause.
 */
package org.obsara.mmcomp.reldb;

import org.obsara.servlet.ServiceException;

public class ReldbException extends ServiceException {

  public ReldbException(Exception rootCause) {
    super(rootCause);
  }

  public ReldbException(String messsage) {
    super(messsage);
  }

  public ReldbException(String messsage, String arguments[], Exception rootCause) {
    super(messsage, arguments, rootCause);
    // Only this constructor calls setResBundleName, naming mor_reldb.
    setResBundleName("mor_reldb");
  }
}
