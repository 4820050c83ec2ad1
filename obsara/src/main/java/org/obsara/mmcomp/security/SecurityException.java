/*
 * An ObsaRaException subtype whose constructors only delegate to the superclass; its simple name
 * matches java.lang.SecurityException, so other packages must import it explicitly.
 */
package org.obsara.mmcomp.security;

import org.obsara.exception.ObsaRaException;

public class SecurityException extends ObsaRaException {

  public SecurityException(Exception rootCause) {
    super(rootCause);
  }

  public SecurityException(String messsage) {
    super(messsage);
  }

  /**
   * Only this constructor adds the fixed "mor_security" argument.
   */
  public SecurityException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause, "mor_security");
  }

}
