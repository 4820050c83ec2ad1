/*
 * Thin EvaluationException subclass: a cause, a message, or a message with arguments and a cause
 * all go straight to the superclass.
 */
package org.obsara.evaluator;

public class SymbolResolvingException extends EvaluationException
{
	public SymbolResolvingException(Exception rootCause)
    {
        super(rootCause);		
    }

    public SymbolResolvingException(String messsage)
    {
        super(messsage);
    }

	/**
	 * Same three-part form as the superclass constructor, with nothing checked or changed here.
	 */
	public SymbolResolvingException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }
}
