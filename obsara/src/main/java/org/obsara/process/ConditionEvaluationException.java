/*
 * Subtype of ObsaRaException whose three constructors hand a root cause, a message, or a message
 * with arguments and cause unchanged to the superclass.
 */
package org.obsara.process;

import org.obsara.exception.ObsaRaException;

public class ConditionEvaluationException extends ObsaRaException {

  public ConditionEvaluationException(Exception rootCause) {
    super(rootCause);
  }

  public ConditionEvaluationException(String messsage) {
    super(messsage);
  }

  public ConditionEvaluationException(String messsage, String[] arguments,
      Exception rootCause) {
    super(messsage, arguments, rootCause);
  }

}
