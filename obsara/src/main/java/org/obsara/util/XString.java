/*
 * String helpers: static functions that cut text before or after the first or last occurrence of a
 * delimiter, join arrays, split on delimiters, replace substrings and fill '?' placeholders, plus
 * a mutable wrapper around one string. Wrapper cutting methods return new wrappers, while appendL,
 * appendR, encloseWith, replace and trimEnclosers overwrite the held text and return this so calls
 * can be chained. The wrapper ends a chain with s() or converts its text to int, boolean or
 * double, falling back to a default when parsing fails.
 */
package org.obsara.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XString {

    /**
     * Current text; cutting methods leave it as is, mutating methods replace it, and most instance
     * methods call methods on it, so it is expected to be non-null.
     */
    private String s = null;
    private int loc = -1;

    public XString(String s){
	this.s = s;
    }

    
  /**
   * Returns the text following the first dlm, or all of s when dlm is absent; null stays null.
   * Example: after("key=val", "=") is "val".
   */
  public static String after(String s, String dlm){
    if (s == null)
	return null;
    int x = s.indexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(x+dlm.length());
  }
  
  /**
   * Yields def instead of s when s is null or dlm does not occur, so a caller can tell a missing
   * delimiter from a present one.
   */
  public static String after(String s, String dlm, String def){
    if (s == null)
	return def;
    int x = s.indexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(x+dlm.length());
  }

  /**
   * The cut starts one position past the match because the delimiter here is a single character.
   */
  public static String after(String s, char dlm){
    if (s == null)
	return null;
    int x = s.indexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(x+1);
  }

  public static String after(String s, char dlm, String def){
    if (s == null)
	return def;
    int x = s.indexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(x+1);
  }
  
  
  /**
   * Cuts after the last occurrence: afterLast("a.b.c", ".") is "c", where after would give "b.c".
   */
  public static String afterLast(String s, String dlm){
    if (s == null)
	return null;
    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return s;
        
    return s.substring(x+dlm.length());
  }

  public static String afterLast(String s, String dlm, String def){
    if (s == null)
	return def;
    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(x+dlm.length());
  }
  
  public static String afterLast(String s, char dlm){
    if (s == null)
	return null;
    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(x+1);
  }

  public static String afterLast(String s, char dlm, String def){
    if (s == null)
	return def;
    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(x+1);
  }
  
  /**
   * Returns the text preceding the first dlm; "a.b.c" with "." gives "a".
   */
  public static String before(String s, String dlm){
    if (s == null)
	return null;

    int x = s.indexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(0, x);
  }

  public static String before(String s, String dlm, String def){
    if (s == null)
	return def;

    int x = s.indexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(0, x);
  }

  public static String before(String s, char dlm){
    if (s == null)
	return null;

    int x = s.indexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(0, x);
  }


  public static String before(String s, char dlm, String def){
    if (s == null)
	return def;

    int x = s.indexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(0, x);
  }


  /**
   * beforeLast("a.b.c", ".") is "a.b"; s comes back whole when dlm is missing, whereas the
   * def-taking overloads return def.
   */
  public static String beforeLast(String s, String dlm){
    if (s == null)
      return null;

    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(0, x);
  }    
  
  public static String beforeLast(String s, String dlm, String def){
    if (s == null)
      return def;

    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(0, x);
  }    

  public static String beforeLast(String s, char dlm){
    if (s == null)
      return null;

    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return s;
    return s.substring(0, x);
  }    


  public static String beforeLast(String s, char dlm, String def){
    if (s == null)
      return def;

    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return def;
    return s.substring(0, x);
  }    


  /**
   * Maps null to the empty string so the result can be concatenated or measured without a null
   * check.
   */
  public static String safe(String s){
    return s == null ? "" : s;
  }

  public static boolean hasValue(String s){
      return s != null && s.length() > 0;
  }

  /**
   * Pads s with a run of spaces, then cuts to width, so shorter text is left-aligned and longer
   * text truncated; a width beyond the length of s plus that padding throws
   * StringIndexOutOfBoundsException.
   */
  public static String fixed(String s, int width){
      return (s + "                                                               ").substring(0, width);
  }
  
  /**
   * setLength fills the new positions with null characters, so each is overwritten with a space.
   */
  public static String space(int width){
      StringBuffer buf = new StringBuffer(width);
      buf.setLength(width);
      for (int i = 0; i < width; i++)
	  buf.setCharAt(i, ' ');
      return buf.toString();
  }

  /**
   * Null becomes an empty wrapper, so instance methods that call methods on the text can run on
   * the result.
   */
  public static XString create(String s){
      return new XString(s == null ? "" : s);
  }

  /**
   * Puts dlm only between neighbours: {"a","b","c"} with ", " gives "a, b, c"; a null or empty
   * array yields an empty wrapper.
   */
  public static XString create(String[] sa, String dlm){
      if (sa == null || sa.length == 0)
	  return new XString("");
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < sa.length; i++){
	  if (i > 0)
	      buf.append(dlm);
	  buf.append(sa[i]);
      }
      return new XString(buf.toString());
  }
  
  public static XString create(String[] sa, char dlm){
      if (sa == null || sa.length == 0)
	  return new XString("");
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < sa.length; i++){
	  if (i > 0)
	      buf.append(dlm);
	  buf.append(sa[i]);
      }
      return new XString(buf.toString());
  }
  
  /**
   * Replaces each non-overlapping occurrence, resuming the search at the end of the previous
   * match. Example: "a'b'" with "'" to "''" matches at 1 and 3 and gives "a''b''". The buffer
   * starts at 1.5 times the input length and grows as needed.
   */
  public static String replace(String s, String from, String to){
      if (s.length() == 0 || from.length() == 0)  // it returns original String
       return s;

      int x = s.indexOf(from);
      if (x == -1)  // it returns original String
       return s;

      StringBuffer buf = new StringBuffer(s.length() + (s.length()/2));
      int cp = 0;
      while (x > -1){
	    buf.append(s.substring(cp, x));
	    buf.append(to);
	    cp = x + from.length();
	    x = s.indexOf(from, cp);
      }
      buf.append(s.substring(cp));
      
      return buf.toString();
  }

  public static String replace(String s, char from, char to){
      return s.replace(from, to);
  }

  
  /**
   * Returns this rather than a copy when dlm is null or absent, so a later mutating call on the
   * result also changes this object.
   */
  public XString after(String dlm){
      if (dlm == null)
	  return this;
      int x = s.indexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(x+dlm.length()));
  }

  public XString after(char dlm){
      int x = s.indexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(x+1));
  }
  
  public XString afterLast(String dlm){
      if (dlm == null)
	  return this;
    int x = s.lastIndexOf(dlm);
    if (x == -1)
	return this;
    return new XString(s.substring(x+dlm.length()));
  }
  
  public XString afterLast(char dlm){
      int x = s.lastIndexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(x+1));
  }

  public XString before(String dlm){
      if (dlm == null)
	  return this;
      int x = s.indexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(0, x));
  }
  
  public XString before(char dlm){
      int x = s.indexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(0, x));
  }
  
  public XString beforeLast(String dlm){
      if (dlm == null)
	  return this;
      int x = s.lastIndexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(0, x));
  }
  
  public XString beforeLast(char dlm){
      int x = s.lastIndexOf(dlm);
      if (x == -1)
	  return this;
      return new XString(s.substring(0, x));
  }
  
  /**
   * Prepends c to the held text, replacing it.
   */
  public XString appendL(char c){
      s = c + s;
      return this;
  }
  
  public XString appendR(char c){
      s = s + c;
      return this;
  }
  
  /**
   * Calls the instance replace, so the held text itself gets each single quote doubled: it's
   * becomes it''s.
   */
  public XString doubleTheQuotes(){
      replace("'", "''");
      return this;
  }

  public XString encloseWith(char l, char r){
      s = l + s + r;
      return this;
  }
  
  /**
   * Applied after doubleTheQuotes, this turns it's into 'it''s'.
   */
  public XString encloseWithQuotes(){
      encloseWith('\'', '\'');
      return this;
  }
  
  public String s(){
      return s;
  }

  /**
   * Returns def only for an empty text; a null text throws here.
   */
  public String s(String def){
      return s.length() == 0 ? def : s;
  }
  
    /**
     * A one-character delimiter is handed to the char split; otherwise each pass cuts off the
     * token before the next match and keeps the rest. Empty tokens between adjacent delimiters are
     * kept: "a::::b" with "::" gives a, "", b.
     */
    public static String[] split(String s, String dlm){
				 // special process for one character delimiters
	if (dlm.length() == 1)
	    return split(s, dlm.charAt(0));

				// if string has nothing, return empty tokens
	if (s.length() == 0)
	    return new String[0];

				// an index to the place where the deliminer is located
	ArrayList a = new ArrayList();
	int i = s.indexOf(dlm);
	while(i > -1){
	    a.add(s.substring(0, i));
	    s = s.substring(i+dlm.length());
	    i = s.indexOf(dlm);
	}
	// Only a non-empty remainder becomes the last token, so "a::b::" gives just a and b.
	if (s.length() > 0)
	    a.add(s);

	String[] result = new String[0];
	if (a.size() != 0){
	    result = new String[a.size()];
	    a.toArray(result);
	}

	return result;
    }
    
    public static String[] split(String s, char dlm){
	return split(s, dlm, false);
    }

    /**
     * Empty input returns an empty array before any parser is built; otherwise the tokens from
     * splitToArrayList are copied into an array.
     */
    public static String[] split(String s, char dlm, boolean trimmed){
				// if string has nothing, return empty tokens
	if (s.length() == 0)
	    return new String[0];

	ArrayList a = splitToArrayList(s, dlm, trimmed);
				// now put it in string array
	if (a.size() > 0){
	    String[] result = new String[a.size()];
	    a.toArray(result);

	    return result;

	}
	else 
	    return new String[0];
    }
    
    /**
     * The tokenizer returns each '?' as its own token, which is replaced by the next parameter in
     * order, including a '?' inside quotes; surplus '?' stay literal and surplus parameters are
     * ignored. Example from main: "AAA ? (ABBB, '?')" with bir, iki gives "AAA bir (ABBB, 'iki')".
     */
    public static String format(String str, String[] params){
	StringBuffer buf = new StringBuffer(str.length() * 2);
	int x = 0;
	StringTokenizer tok = new StringTokenizer(str, "?", true);
	while(tok.hasMoreElements()){
	    String t = (String) tok.nextElement();
	    if (t.equals("?")){
		if (x < params.length)
		    buf.append(params[x++]);
		else
		    buf.append("?");
	    }
	    else
		buf.append(t);
	}
	return buf.toString();
    }


    public static String format(String str, String param1){
	return format(str, new String[] {(param1)});
    }
    public static String format(String str, String param1, String param2){
	return format(str, new String[] {(param1), (param2)});
    }
    public static String format(String str, String param1, String param2, String param3){
	return format(str, new String[] {(param1), (param2), (param3)});
    }

    /**
     * Switches the StringParser to trimmed mode before any item is read, then drains it into the
     * list.
     */
    public static ArrayList splitToArrayList(String s, char dlm, boolean trimmed){
	ArrayList a = new ArrayList();
				// if string has nothing, return empty tokens
	if (s.length() == 0)
	    return a;

	StringParser parser = new StringParser(s, dlm);
	if (trimmed)
	    parser.trimmed();
				// collect tokens first
	while(parser.hasMore())
	    a.add(parser.nextItem());

	return a;
    }

    /**
     * Trims whitespace, then drops the first and last characters whenever at least three remain,
     * without checking what they are: "'a'" gives a, while "''" comes back unchanged.
     */
    public static String trimEnclosers(String s){
	s = s.trim();
	int lpos = s.length() - 1;
	if (lpos > 1)
	    s = s.substring(1, lpos);
	return s;
    }
    
    public XString trimEnclosers(){
	s = s.trim();
	int lpos = s.length() - 1;
	if (lpos > 1)
	    s = s.substring(1, lpos);
	return this;
    }
    
    public String[] split(char dlm){
	return split(s, dlm);
    }
    
    public String[] split(char dlm, boolean trimmed){
	return split(s, dlm, trimmed);
    }
    
    public StringParser getParser(char dlm){
	return new StringParser(s, dlm);
    }

    public XString replace(String from, String to){
	s = replace(s, from, to);
	return this;
    }  

    public XString replace(char from, char to){
	s = replace(s, from, to);
	return this;
    }  
      
    /**
     * Parses the text as a decimal int; any failure, including null text or overflow, yields 0.
     */
    public int i(){
	try{
	    return Integer.parseInt(s);
	}
	catch(Exception e){}
	return 0;
    }    

    public int i(int def){
	try{
	    return Integer.parseInt(s);
	}
	catch(Exception e){}
	return def;
    }    

    /**
     * Only a case-insensitive "true" gives true; "yes" or "1" give false.
     */
    public boolean b(){
	if (s.equalsIgnoreCase("true"))
	    return true;
	return false;
    }    

    /**
     * Returns def for any text other than true or false, ignoring case.
     */
    public boolean b(boolean def){
	if (s.equalsIgnoreCase("true"))
	    return true;
	if (s.equalsIgnoreCase("false"))
	    return false;
	return def;
    }    

    /**
     * Null or unparsable text yields 0; parseDouble also accepts forms such as "1e3" and "NaN".
     */
    public double d(){
	try{
	    return Double.parseDouble(s);
	}
	catch(Exception e){}
	return 0;
    }    

    public double d(double def){
	try{
	    return Double.parseDouble(s);
	}
	catch(Exception e){}
	return def;
    }    

    

    /**
     * Demonstrates format with two parameters filling both question marks.
     */
    public static void main(String[] args)
	throws Exception{
	String s = "AAA ? (ABBB, '?')";

	s = format(s, new String[] {"bir", "iki"});

	System.out.println(s);

    }
    

}
