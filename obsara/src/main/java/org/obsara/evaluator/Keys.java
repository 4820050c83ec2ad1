package org.obsara.evaluator;

import java.util.ArrayList;
import java.util.HashMap;

import org.obsara.util.StringParser;

/**
 * A set of space separated, case-insensitive key tokens matched against a field.
 * Tokens prefixed with '+' must all be contained in the field, tokens prefixed
 * with '-' must not be contained in it; when neither kind is given, any one
 * of the plain tokens must be contained in the field.
 */

public class Keys
{
	/*	
	 *	Caching of keys
	 */
	private static HashMap keysList;
	
	/**
	 * Keys are cached by the exact token string, so "a b" and "a  b" are separate entries.
	 */
	static
	{
		keysList = new HashMap();
	}

	//---------------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------------
	private Keys(String tokens)
	{
		StringParser p = new StringParser(tokens, ' ');
		p.trimmed();
		while (p.hasMore())
		{
			// Tokens are upper-cased, and includedIn() upper-cases the field, which makes matching
			// case-insensitive.
			String s = p.nextItem().toUpperCase();
			if (s.length() > 0)
			{
				// A lone "+" adds an empty token that every field contains. A lone "-" excludes
				// every field.
				if (s.charAt(0) == '+')
					in.add(s.substring(1));
				else
				if (s.charAt(0) == '-')
					out.add(s.substring(1));
				else
					or.add(s);
			}
		}
	}

	private boolean includes(String fld, String val)
	{
		// This is a substring match, not a whole-word match. "CAT" matches "CATALOG".
		return fld.indexOf(val) > -1;
	}

	//---------------------------------------------------------------
	//	The "included" method
	//---------------------------------------------------------------
	public boolean includedIn(String field)
	{
		field = field.toUpperCase();
		
		// Plain tokens count only when there are no '+' or '-' tokens. In "+a b", b is ignored.
		if (in.size() == 0 && out.size() == 0)
		{
			if (or.size() == 0)
				return false;
			for (int i=0; i<or.size(); i++)
				if (includes(field, (String)or.get(i)))
					return true;
			return false;
		}
		
		for (int i=0; i<in.size(); i++)
			if (!includes(field, (String)in.get(i)))
				return false;
		
		for (int i=0; i<out.size(); i++)
			if (includes(field, (String)out.get(i)))
				return false;
		
		return true;
	}
	
	/**
	 * These field initializers run before the constructor body, even though they are declared
	 * later.
	 */
	ArrayList or = new ArrayList();
	ArrayList in = new ArrayList();
	ArrayList out = new ArrayList();
	
	//---------------------------------------------------------------
	//	The "keys" factory
	//---------------------------------------------------------------
	public static synchronized Keys keys(String tokens)
	{
		Keys keys = (Keys)keysList.get(tokens);
		if (keys != null)
			return keys;
		keys = new Keys(tokens);
		keysList.put(tokens, keys);
		
		// Past 200 entries, the whole cache is emptied, including the entry just added. The
		// instance returned here stays usable.
		if (keysList.size() > 200)
			keysList.clear();
		
		return keys;
	}
}
