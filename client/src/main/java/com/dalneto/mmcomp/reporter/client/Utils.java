package com.dalneto.mmcomp.reporter.client;

public class Utils
{
	/*
	 * newlines, apostrophes and backslashes must be escaped
	 * newlines are \n
	 * apostrophes are \'
	 * backslashes are \\
	 */
	public static String escape( String str )
	{
		// Stays null until the first char that needs escaping, and then the input is returned as
		// is.
		StringBuffer temp = null;
		int len = str.length();
		char c;
		char next;
		for( int i = 0; i < len; i++ )
		{
			c = str.charAt( i );
			if( i + 1 < len )
			{
				next = str.charAt( i + 1 );
			}
			else
			{
				next = ' ';
			}
			switch( c )
			{
				case '\n':
					if( temp == null )
					{
						// Copies the unescaped prefix before i once the buffer is made.
						temp = new StringBuffer( str.length() + 10 );
						temp.append( str.substring( 0, i ) );
					}
					temp.append( "\\n" );
					break;
				case '\r':
					if( temp == null )
					{
						temp = new StringBuffer( str.length() + 10 );
						temp.append( str.substring( 0, i ) );
					}
					// A CRLF pair gives one "\n", since the LF that follows writes it; a lone CR
					// becomes "\n".
					if( next != '\n' )
					{
						temp.append( "\\n" );
					}
					break;
				case '\'':
					if( temp == null )
					{
						temp = new StringBuffer( str.length() + 10 );
						temp.append( str.substring( 0, i ) );
					}
					temp.append( "\\'" );
					break;
				case '\\':
					if( temp == null )
					{
						temp = new StringBuffer( str.length() + 10 );
						temp.append( str.substring( 0, i ) );
					}
					temp.append( "\\\\" );
					break;
				default:
					if( temp != null )
					{
						temp.append( c );
					}
					break;
			}
		}
		if( temp == null )
		{
			return str;
		}
		else
		{
			return temp.toString();
		}
	}
}
