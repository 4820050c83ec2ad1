/*
 * Defines an ObsaRaException subtype whose constructors all forward straight to the superclass,
 * adding no state.
 */
package org.obsara.mmcomp.security;

import org.obsara.exception.ObsaRaException;

public class SMLException extends ObsaRaException {

  public SMLException(Exception rootCause) {
    super(rootCause);
  }

  public SMLException(String messsage) {
    super(messsage);
  }

  /**
   * Unlike the other two constructors, this one also passes the fixed "mor_security" value.
   */
  public SMLException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause, "mor_security");
  }

}
