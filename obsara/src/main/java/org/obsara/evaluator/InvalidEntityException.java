package org.obsara.evaluator;

/**
 * Parsing exception thrown for an invalid entity.
 */
public class InvalidEntityException extends ParsingException
{
	/**
	*	Construct a new InvalidEntityException with the given Exception wrapped as a root cause
	*	for this exception.
	*	@param rootCause The root cause
	**/
	public InvalidEntityException(Exception rootCause)
	{
		// All three constructors only delegate to ParsingException and add no state.
		super(rootCause);
	}

	/**
	*	Construct a new InvalidEntityException with the given message
	*	@param message the message for this exception
	**/
	public InvalidEntityException(String message)
	{
		super(message);
	}

	/**
	*	Construct a new InvalidEntityException with the given message and the attached rootCause
	*	@param message the message for the exception
	*	@param arguments the arguments to the message
	*	@param rootCause the root cause of this exception
	**/
	public InvalidEntityException(String message, String[] arguments, Exception rootCause)
	{
		super(message, arguments, rootCause);
	}	
}
