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
		// Stays null until the first char that needs escaping; if it is still null at the end, the
		// input is returned as is.
		StringBuffer escaped = null;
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
					if( escaped == null )
					{
						// Copies the unescaped prefix before i once the buffer is made.
						escaped = new StringBuffer( str.length() + 10 );
						escaped.append( str.substring( 0, i ) );
					}
					escaped.append( "\\n" );
					break;
				case '\r':
					if( escaped == null )
					{
						escaped = new StringBuffer( str.length() + 10 );
						escaped.append( str.substring( 0, i ) );
					}
					// A CRLF pair gives one "\n", since the LF that follows writes it; a lone CR
					// becomes "\n".
					if( next != '\n' )
					{
						escaped.append( "\\n" );
					}
					break;
				case '\'':
					if( escaped == null )
					{
						escaped = new StringBuffer( str.length() + 10 );
						escaped.append( str.substring( 0, i ) );
					}
					escaped.append( "\\'" );
					break;
				case '\\':
					if( escaped == null )
					{
						escaped = new StringBuffer( str.length() + 10 );
						escaped.append( str.substring( 0, i ) );
					}
					escaped.append( "\\\\" );
					break;
				default:
					if( escaped != null )
					{
						escaped.append( c );
					}
					break;
			}
		}
		if( escaped == null )
		{
			return str;
		}
		else
		{
			return escaped.toString();
		}
	}
}
