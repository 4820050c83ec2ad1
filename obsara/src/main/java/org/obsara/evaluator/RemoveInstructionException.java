/*
 * Adds no fields or behaviour to EvaluationException, so callers can catch this case on its own;
 * every constructor simply delegates to the superclass.
 */
package org.obsara.evaluator;

public class RemoveInstructionException extends EvaluationException
{
	public RemoveInstructionException(Exception rootCause)
    {
        super(rootCause);		
    }

    public RemoveInstructionException(String messsage)
    {
        super(messsage);
    }

	/**
	 * The message, its arguments array and the root cause pass through together, so any handling
	 * of them is up to EvaluationException.
	 */
	public RemoveInstructionException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }
}
