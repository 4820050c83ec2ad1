/*
 * An ADOMException subtype built from a cause, a message, or a message with arguments and a cause.
 */
package org.obsara.mmcomp.reldb;

import org.obsara.adom.ADOMException;

public class ReldbADOMException extends ADOMException {

  public ReldbADOMException(Exception rootCause) {
    super(rootCause);
  }

  public ReldbADOMException(String messsage) {
    super(messsage);
  }

  public ReldbADOMException(String messsage, String arguments[], Exception rootCause) {
    super(messsage, arguments, rootCause);
    // Only this constructor calls setResBundleName, naming mor_reldb.
    setResBundleName("mor_reldb");
  }
}
