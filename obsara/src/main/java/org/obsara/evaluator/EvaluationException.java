/*
 * Exception thrown by Evaluable.evaluate whose three constructors pass a root cause, a message, or
 * a message with arguments and cause straight to ObsaRaException.
 */
package org.obsara.evaluator;

import org.obsara.exception.ObsaRaException;

public class EvaluationException extends ObsaRaException
{
  public EvaluationException(Exception rootCause)
  {
    super(rootCause);
  }
  public EvaluationException(String messsage)
  {
    super(messsage);
  }
  public EvaluationException(String messsage, String[] arguments, Exception rootCause)
  {
    super(messsage, arguments, rootCause);
  }
}
