/*
 * EvaluationException subtype that adds no state: each of its three constructors forwards its
 * arguments unchanged to the matching superclass constructor.
 */
package org.obsara.evaluator;

public class ParsingException extends EvaluationException
{
	public ParsingException(Exception rootCause)
    {
        super(rootCause);		
    }

    public ParsingException(String messsage)
    {
        super(messsage);
    }

	public ParsingException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }
}
