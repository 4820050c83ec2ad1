/*
 * Reads back, in order, the comma-separated values StringSerializer writes; each next* call
 * consumes one token and moves position past its comma. A caret escapes the next character, and
 * depth counts unescaped braces so nested records stay whole.
 */
package com.dalneto.mmcomp.reporter.client;

public class StringDeserializer
{
	private String input;

	private int position;

	// opening brace { increases depth
	// closing brace } decreases depth
	private int depth;

	public StringDeserializer(String input)
	{
		this.input = input;
		// Starting at -1 makes the first token begin at index 0.
		this.position = -1;
		depth = 0;
	}

	public boolean hasMore()
	{
		// For "a,b", the first token leaves position at 1 and the second at 3, ending the input.
		return position < input.length();
	}

	private String readToken()
	{
		int start = position + 1;
		if( start > input.length() )
		{
			return "";
		}
		StringBuffer res = new StringBuffer();
		char c;
		char prev = ' ';
		for( int i = start; i < input.length(); i++ )
		{
			c = input.charAt( i );
			if( c == '^' )
			{
				if( prev == '^' )
				{
					res.append( '^' );
					prev = ' ';
				}
				else
				{
					prev = '^';
				}
			}
			else if( c == ',' || c == '{' || c == '}' )
			{
				if( prev == '^' )
				{
					res.append( c );
					c = 32;
				}
				else if( c == ',' )
				{
					// Only a comma outside every brace ends the token.
					if( depth == 0 )
					{
						position = i;
						return res.toString();
					}
					res.append( c );
				}
				else if( c == '{' )
				{
					depth++;
					res.append( c );
				}
				else if( c == '}' )
				{
					depth--;
					res.append( c );
				}
				prev = c;
			}
			else
			{
				res.append( c );
				prev = c;
			}
		}
		position = input.length();
		return res.toString();
	}

	public String nextString()
	{
		return readToken();
	}

	public int nextInt()
	{
		try
		{
			return Integer.parseInt( readToken() );
		}
		catch( Exception e )
		{
			// Any parse failure, including an empty token, gives -1.
			return -1;
		}
	}

	public boolean nextBoolean()
	{
		return readToken().equals( "true" );
	}

	public StringDeserializer nextDeserializer()
	{
		String token = readToken();
		// Strips the outer braces that wrap a nested record.
		return new StringDeserializer( token.substring( 1, token.length() - 1 ) );
	}
}
