/*
 * Evaluator exception subclass whose three constructors pass their arguments unchanged to
 * ObsaRaException, adding no fields.
 */
package org.obsara.evaluator;

import org.obsara.exception.ObsaRaException;

public class MScriptException extends ObsaRaException {
  public MScriptException(Exception rootCause) {
    super(rootCause);
  }

  public MScriptException(String messsage) {
    super(messsage);
  }

  /**
   * Combines message, its arguments and a cause.
   */
  public MScriptException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause);
  }
}
