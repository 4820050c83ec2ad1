package com.dalneto.mmcomp.reporter.client;

public class StringSerializer
{
	private StringBuffer buffer;
	private boolean empty = true;

	public StringSerializer( int capacity )
	{
		buffer = new StringBuffer( capacity );
	}

	public void _add( String s )
	{
		char c;
		for( int i = 0; i < s.length(); i++ )
		{
			c = s.charAt( i );
			// Each special char gets a caret before it, so "a,b" is written as "a^,b".
			if( c == ',' || c == '^' || c == '{' || c == '}' )
			{
				buffer.append( '^' );
			}
			buffer.append( c );
		}
	}

	private void appendSeparator()
	{
		// No comma before the first value, so n values give n-1 separators.
		if( !empty )
		{
			buffer.append( ',' );
		}
		empty = false;
	}

	public void add( String s )
	{
		appendSeparator();
		_add( s );
	}

	public void add( int i )
	{
		appendSeparator();
		_add( i + "" );
	}

	public void add( boolean b )
	{
		appendSeparator();
		_add( b + "" );
	}

	public void add( StringSerializer ss )
	{
		appendSeparator();
		// The nested record, braces included, is escaped again like any value, so it reads back as
		// one token "{...}" that nextDeserializer strips and reads.
		_add( '{' + ss.toString() + '}' );
	}

	public String toString()
	{
		return buffer.toString();
	}
}
