package com.dalneto.mmcomp.reporter.client;

/**
 * Writes the print request attributes of a job: the language first, then the name and value of
 * each attribute that has one, e.g. "en,Copies,2,JobName,Invoices". PrintJob reads them back into
 * an attribute set.
 */
public class PRASerializer
{
	private StringSerializer serializer;

	public PRASerializer( String lang )
	{
		// Name and value are always written as a pair, so PrintJob can read the tokens two at a
		// time after the language.
		serializer = new StringSerializer( 256 );
		// The language gives the locale of the text attributes (JobName, RequestingUserName).
		serializer.add( lang );
	}

	public void add( String name, String value )
	{
		// An attribute without a value is left out, so the printer's default applies.
		if( value != null )
		{
			serializer.add( name );
			serializer.add( value );
		}
	}

	public String toString()
	{
		return serializer.toString();
	}
}
