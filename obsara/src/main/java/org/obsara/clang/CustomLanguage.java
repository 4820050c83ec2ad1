package org.obsara.clang;

import java.util.ArrayList;

import org.obsara.evaluator.ADOMName;
import org.obsara.evaluator.Constant;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.evaluator.RemoveInstructionException;
import org.obsara.evaluator.Symbol;
import org.obsara.log.Logger;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

/**
 *  Implements the interpretation of a custom language.
 *  <br/>
 *  The syntax of a custom language is supplied by {@link #getSyntax()}.
 *  When a function call is found, its parameters are parsed and
 *  {@link #executeFunction(int, Object[])} is called.
 */
public abstract class CustomLanguage
{
  /**
   * Statement delimiter handed to MScriptResolver when the script is split into statements.
   */
  private char dlm = ' ';
  private LanguageSyntax lang;
  /**
   * Not referenced in the code shown; the statement delimiter used is dlm.
   */
  private static final String DLM = "'\"+-%/(),;* =";

  protected MMSymbolResolver sr;
  protected ObsaRaRequest request;

  public abstract LanguageSyntax getSyntax();
  public abstract int executeFunction(int functionId, Object[] parms) throws CLException;

  protected Logger logger = null;

  protected ProcessRecord prec = null;
  
  
  public CustomLanguage(ObsaRaRequest request, Logger parent)
  {
    this.request = request;
    sr = request.getSymbolResolver();
    // getSyntax() is called from the constructor, before any subclass field initializers have run,
    // so an override must not depend on subclass instance state.
    lang = getSyntax();
    logger = parent;
  }

  public void setProcessRecord(ProcessRecord prec)
  {
    this.prec = prec;
  }
    
  /**
   *  Executes the statements of the supplied script one by one. Execution
   *  stops when a statement returns a code greater than 4. Any exception
   *  is wrapped in a CLException.
   *  @return The highest execution code of the executed statements. Returns 0 if everything ok.
   */
  public int execute(String s) throws CLException
  {
    int maxcc = 0;
    try 
    {
      MScriptResolver resolver = new MScriptResolver(s, sr, dlm);
      String line = resolver.nextStatement();
      // A code above 4 stops the script after the current statement; codes up to 4 let it
      // continue, and the highest code seen is returned.
      while(line != null && maxcc <= 4)
      {
        if(logger.LEVEL2) logger.printres("STATEMENT", line);
        int cc = _execute(line);
        if(cc > maxcc) maxcc = cc;  
        if(logger.LEVEL3) logger.printres("STATEMENT_EXECUTED", cc+"");  
        line = resolver.nextStatement();
      }
      
      return maxcc;
    }
    catch(RemoveInstructionException rie) // If RemoveInstructionException then no error
    {
      // A RemoveInstructionException from any statement ends the whole script with code 0;
      // statements after it are not executed.
      return 0;
    }
    catch(Exception e)
    {
      throw new CLException(e);
    }
  }
  
  
  
  /**
   *  Executes the provided instruction. Instructions must be provided one at a time
   *  and may not contain multiple instructions in a single string.<br/><br/>
   *  This function determines what function should be executed, parses all of it's
   *  parameters and calls executeFunction() to perform the actual execution of the 
   *  function.
   *
   *  @param s    The instruction to execute. This may have any symbols or expressions.
   *
   *  @return     The execution code returned by executeFunction(), or 0 for an empty instruction.
   */
  public int _execute(String s) throws CLException, RemoveInstructionException
  {
    // Starts at -1 so the search loop ends at the first matching function; a match whose
    // executeFunction returns a negative code lets later functions be tried too.
    int cc = -1;
    
    s = s.trim();  // Trim away leading/trailing spaces and crlf
    
    if(s.length() == 0) return 0;

    boolean found = false;
    // Locate the function we want to execute
    for(int i=0; i<lang.functions.length && cc<0; i++)
    {
      // The opening parenthesis is part of the match, so a name that is a prefix of another name
      // only matches when it is directly followed by "(". For "print(" the input must begin
      // exactly with that text, without spaces before the parenthesis.
      String func = lang.functions[i].name + "(";
      if(s.startsWith(func))
      {
        // We found a function
        found = true;
        // Locate the closing parenthesis (Use locateChar so we ignore any paranthesis and quotes within strings).
        int k = StringParser.locateChar(s, func.length(), ')');
        if(k <= -1)
        {  // A parantheses is missing...
          throw new CLException("CL_ERROR_MISSING_CLOSING_PARANTHESIS", new String[]{lang.name, func+")"}, null);
        }
        String parmsstr = s.substring(func.length(), k);
        try
        {
          Object[] parms = getParameters(parmsstr, i);
          if(logger.LEVEL2) debugParameters(parms, i);
          cc = executeFunction(lang.functions[i].id, parms);
        }
        catch(RemoveInstructionException rie)
        {
          // Rethrown unchanged so it is not wrapped as a CL_ERROR and can reach execute(), which
          // treats it as no error.
          throw rie;
        }
        catch(Exception e)
        {
         throw new CLException("CL_ERROR", new String[]{lang.name, s}, e);
        }
      }
    }
    if(!found)
    {
      throw new CLException("CL_ERROR_UNKNOWN_FUNCTION", new String[]{lang.name, s}, null);
    }
    return cc;
  }
  
  
  
  /**
   *  Returns true if the supplied string is a constant; otherwise false. A constant can be true/false, a number or a quoted string.
   *  An empty string is not a constant.
   */
  public static boolean isConstant(String s)
  {
    // Checked first because charAt(0) below would fail on an empty string.
    if(s.length() == 0) return false;
    if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return true;
    try
    {
      // Anything Double.parseDouble accepts counts as numeric, so "1e3", "NaN" and "Infinity" are
      // constants too.
      Double.parseDouble(s);
      // This is a numeric constant.
      return true;
    }
    catch(Exception ignore)
    {
      // Test quoted string
      if(s.charAt(0) == '\'')
      {
        // Locate the next quote
        int i = StringParser.locateChar(s, 0, '\'');
        // locateChar skips quoted sections, so this is the first quote outside a quoted part; with
        // a quote at index 0 that is normally the closing quote.
        if(i == -1) return false;    // No terminating quote; this means s is not a constant
        // The closing quote must be the last character: "'a'b" is not a constant.
        if(i+1 != s.length())  return false;
        return true;
      }
      return false;
    }
  }
  
  
  
  //==========================================================================================

  private String displayValue(Object o)
  {
    if(o == null) return "{null}";
    return o.toString();
  }
  
  /**
   * Pads with spaces and cuts to exactly 15 characters; longer names are truncated.
   */
  private static String fixed(String s)  { s = s + "                       "; return s.substring(0, 15); }
  
  
//==================================================================================================

  private void debugParameters(Object[] parms, int fi)
  {
    ParameterSyntax[] pss = lang.functions[fi].parameters;
    logger.printres("SML_FUNCTION", lang.functions[fi].name);
    for(int i=0; i<pss.length; i++)
    {
      ParameterSyntax ps = pss[i];
      Object o = parms[i];
      // PT_PASSWORD values are masked in the log; only null is shown for them.
      if(o != null && ps.type == ParameterSyntax.PT_PASSWORD)
      {
        // Values of this parameter type are not shown
        logger.print("  " + fixed(ps.name) + " : ***");
      }
      else if(o != null && (ps.type == ParameterSyntax.PT_LIST || ps.type == ParameterSyntax.PT_RESOLVED_LIST))
      {
        // PT_LIST and PT_RESOLVED_LIST hold the Object[] built by getList.
        logger.print("  " + fixed(ps.name) + " : " + debugList((Object[])o));
      }
      else
      {
        logger.print("  " + fixed(ps.name) + " : " + displayValue(o));
      }
    }
  }
  
  
  //==================================================================================================
  
  private String debugList(Object[] sl)
  {  
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if(sl != null)
    {
      for(int i=0; i<sl.length; i++)
      {
        if(i > 0) sb.append(", ");
        // Each element is shown quoted with inner quotes doubled; a null element would fail in
        // toString().
        sb.append(XString.create(sl[i].toString()).doubleTheQuotes().encloseWithQuotes().s());
      }
    }
    sb.append(")");
    
    return sb.toString();
  }
  
  
  /**
   *  Creates an array of objects from the supplied parameter. First,
   *  an attempt is made to convert the value of every parameter in str
   *  to the corresponding data type in the functions parameter type array.
   *  If it does not succeed an error is thrown. If successful a new array
   *  of objects containing all the converted values are returned, sorted 
   *  in the same order as the parameters are declared in the syntax.
   *
   *  @param str  A command line containing all the parameters of the function. The parameter string
   *              is without the initial function name or closing parantheses. That is; the string
   *              begins with the first character after the leading parantheses and stops just before the
   *              ending parantheses.
   *  @param fi   The index of the function to process.
   */
  private Object[] getParameters(String str, int fi) throws CLException, RemoveInstructionException
  {
    ArrayList values = new ArrayList(8);
    
    // Remove newlines
    str = str.replace('\n', ' ');
    
    StringParser sp = new StringParser(str, ',');
    ParameterSyntax[] pss = lang.functions[fi].parameters;
    for(int i=0; i<pss.length; i++)
    {
      ParameterSyntax ps = pss[i];
      // Parameters are taken in the order declared in the syntax; when fewer are supplied,
      // nextItem is expected to yield empty items that are treated as missing.
      String s = sp.nextItem().trim();
      if(s.length() == 0)
      {
        if(ps.mandatory)
        {
          throw new CLException("CL_REQUIRED_PARM_MISSING", new String[]{lang.functions[fi].name, ps.name}, null);
        } 
        else
        {
          // A null entry keeps every later parameter at its declared index.
          values.add(null);   // Add null to indicate that this optional parameter was not submitted
        }
      }
      else
      {
        // PT_ADOM is added here and then also goes through the else branch below, where no case in
        // the switch matches it, so it is added only once.
        if(ps.type == ParameterSyntax.PT_ADOM)
        {
          if(!EvalUtils.isADOMName(s))
          {
            throw new CLException("CL_INVALID_PARM_TYPE", new String[]{ps.name, s, ParameterSyntax.getTypeText(ps.type)}, null);
          }
          values.add(new ADOMName(s));
        }
        
        // Symbols are stored unresolved; the function receives the Symbol itself, not its value.
        if(ps.type == ParameterSyntax.PT_SYMBOL)
        {
          if(!EvalUtils.isSymbol(s))
          {
            throw new CLException("CL_INVALID_PARM_TYPE", new String[]{ps.name, s, ParameterSyntax.getTypeText(ps.type)}, null);
          }
          values.add(new Symbol(s));
        }
        else
        {  
          try
          {
            // A type that no case matches adds nothing, which moves every later value one index
            // down.
            switch(ps.type)
            {
              case ParameterSyntax.PT_STRING:
                values.add(getValue(s));
                break;
                
              case ParameterSyntax.PT_INT:
                // The Integer, Long and Double constructors throw NumberFormatException for text
                // that is not a number, e.g. "1.5" for PT_INT; the catch below reports it as
                // CL_INVALID_PARM_TYPE.
                values.add(new Integer(getValue(s)));
                break;
  
              case ParameterSyntax.PT_LONG:
                values.add(new Long(getValue(s)));
                break;
              
              case ParameterSyntax.PT_DOUBLE:
                values.add(new Double(getValue(s)));
                break;
                
              case ParameterSyntax.PT_BOOLEAN:
                values.add(new Boolean(getBooleanValue(s)));
                break;
                
              case ParameterSyntax.PT_PASSWORD:
                values.add(getValue(s));
                break;

              case ParameterSyntax.PT_LIST:
                values.add(getList(s, false));
                break;

              case ParameterSyntax.PT_RESOLVED_LIST:
                values.add(getList(s, true));
                break;

              case ParameterSyntax.PT_TEST_EXPRESSION:
                // Stored unevaluated so the function can evaluate it later.
                values.add(new Expression(s));
                break;
            }
          }
          catch(RemoveInstructionException rie)
          {
            throw rie;
          }
          catch(Exception e)
          {
            throw new CLException("CL_INVALID_PARM_TYPE", new String[]{ps.name, s, ParameterSyntax.getTypeText(ps.type)}, e);
          }
        }
      }
    }
    // Any non-blank text after the last declared parameter is rejected.
    if(sp.nextItem().trim().length() > 0)
    {
      throw new CLException("CL_EXCESSIVE_PARAMETERS", new String[]{lang.functions[fi].name}, null);
    }
    Object[] result = new Object[values.size()];
    values.toArray(result);
    return result;
  }
  
    
  /**
   *  Returns the value of the provided string. If the string is
   *  a constant it returns the value of the constant. If it is a symbol
   *  it returns the value of the symbol. Otherwise an expression
   *  is analyszed and evaluated. Throws an exception if it is invalid.
   *  
   *  @param s string to determine the value of
   *  
   *  @return the value of the string, or the constant string. 
   */
  private String getValue(String s) throws Exception
  {
    // Constants are checked first, so a quoted string or a number is never looked up as a symbol.
    if (isConstant(s)) 
    {
      s = getConstant(s);
    } 
    else if(EvalUtils.isSymbol(s))
    {
      s = sr.getValue(s);
    }
    else
    {
      Expression e = new Expression(s);
      s =  e.eval(sr);
    }
    
    return s;
  }

  
  
  /**
   *  Returns a Boolean value from the provided string. The string can be
   *  true/false, a symbol or a boolean expression.
   */
  private boolean getBooleanValue(String s) throws Exception
  {
    // Unlike isConstant, these tests are case sensitive; "TRUE" goes to the expression path.
    if(s.equals("true")) return true;
    if(s.equals("false")) return false;
    if(EvalUtils.looksLikeSymbol(s))
    {
      // A symbol whose value is not exactly "true" or "false" falls through, and the original
      // symbol text, not its value, is then evaluated as an expression.
      s = sr.getValue(s);
      if(s.equals("true")) return true;
      if(s.equals("false")) return false;
    }
    // Handle other types of expressions
    Expression e = new Expression(s);
    return e.evalBool(sr);
  }




//============================================================================
  /**
   *  If str is a string value enclosed in quotes the value of the string
   *  without enclosing quotes and with doubled quotes reduced is returned. If not an exception is thrown.
   *  This function does not validate the string content of the supplied string.
   *  <br/><br/>
   *  Supply the string delimited with quotes to enclose the string, i.e "abc"
   *  or '21re'.
   */
  private static String getValueOfStringConstant(String str, char quote) throws CLException
  {
    if(str == null || str.length() < 2 
       || str.charAt(0) != quote || str.charAt(str.length()-1) != quote)
    {
      throw new CLException("INVALID_STRING_CONSTANT");
    }
    else
    {
      String result = str.substring(1, str.length()-1);
      // Example with quote ': "it''s" becomes "it's"; a single quote that is not doubled is
      // rejected.
      if(result.indexOf(quote) > -1)
      {
        StringBuffer buf = new StringBuffer(result.length());
        int lengthMinusOne = result.length()-1;
        for(int i=0; i<result.length(); i++)
        {
          char c = result.charAt(i);
          buf.append(c);
          if(c == quote)
          {
            // A quote at the end, or one not followed by a second quote, is an unencoded quote.
            if(i==lengthMinusOne || result.charAt(i+1) != quote)
            {
              // This is an unencoded quote -- Stop
              throw new CLException("INVALID_STRING_CONSTANT");
            }
            else
            {
              i++;   // Skip over encoded quotes
            }
          }
        }
        return buf.toString();
      }
      else
      {
        return result;
      }
    }
  }
  
  
  
  /**
   *  Extracts the value of a constant. This can be a string, numeric or boolean value.
   *  The constant will be stripped for identifiers like quotes
   */
  private static String getConstant(String str) throws CLException
  {
    if(str == null || str.length() == 0) 
    {
      throw new CLException("INVALID_CONSTANT");
    }
    if(str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) 
    {
      // Returned with its original case, e.g. "TRUE".
      return str;
    }
    
    if(str.charAt(0) == '\'')
    {  // String constant
      return getValueOfStringConstant(str, '\'');
    }
    
    try
    {
      // Numeric text is returned unchanged, so "1.50" stays "1.50".
      Double.parseDouble(str);
      // This is a numeric constant
      return str;
    }
    catch (Exception ignore) {   // Not numeric
      throw new CLException("INVALID_CONSTANT");
    }
  }
//============================================================================================







  
  /**
   *  Locates the specified character in the supplied string buffer. This routine
   *  ignores instances of the character <code>c</code> if located within quotes (single or double).
   *  <p>
   *  @param buffer    the buffer to search for the occurence of character <code>c</code>
   *  @param startPos  the position to start the search at.
   *  @param c         the character to search for.
   *
   *  @return the position of the first un-quoted occurrence of <code>c</code>, or -1 if there is none.
   */
  private static int locateCharOutsideQuotes(StringBuffer buffer, int startPos, char c)
  {
    int i = startPos;
    // A start beyond the end yields -1; a start equal to the length skips the loop and also
    // returns -1.
    if(i > buffer.length()) return -1;
    char quote = ' ';
    
    while(i<buffer.length())
    {
      char cc = buffer.charAt(i);
      char ch = ' ';
        
      // Only matches outside quotes; the quote that opened a quoted part closes it.
      if(cc == c && quote == ' ') { // We found the character --> return it.. noe matter what it is
        return i;
      }
      if(quote == ' ')  // we're not in quote-mode
      {
        if (cc=='\'' || cc=='"') 
        {
          quote = cc;
        }
      } 
      else 
      {
        if (quote==cc) 
        {
          quote = ' ';
        }
      }
      if(ch != ' ') ch = ' ';
      i++;
    }
    return -1;
  }
  
  
  
  /**
   *  Returns a list of objects decoded from the supplied parameter. Each element
   *  becomes a Symbol, an ADOMName, a Constant or an Expression. An enclosing
   *  pair of brackets is removed.
   *
   *  @param str      The list formatted as a string.
   *  @param resolve  true = every element is resolved to its value before it is classified.
   */
  private Object[] getList(String str, boolean resolve) throws Exception
  {
    Object[] result;
          
    
    // An empty list text yields null, not an empty array.
    if (str.length() == 0) return null;
    if (str.charAt(0) == '[') {
      // Removes the last character whatever it is; the closing bracket is assumed.
      str = str.substring(1, str.length()-1);    // Remove the starting and ending bracket
    }

    StringParser p = new StringParser(str, ',');
    p.trimmed();
    ArrayList list = new ArrayList();
    while (!p.eos())
    {
      String s = p.nextItem();
      // With resolve, the resolved value is classified, so a value that looks like a symbol or
      // ADOM name is again stored as a reference.
      if(resolve) s = getValue(s);
      // "*" and "a:*" are kept as symbols although they may not pass the symbol test.
      if(s.equals("*")) {
        list.add(new Symbol(s));
      } else if(s.equals("a:*")) {
        list.add(new Symbol(s));
      } else if(EvalUtils.looksLikeSymbol(s)) {
        list.add(new Symbol(s));
      } else {
        if(EvalUtils.isADOMName(s)) 
        {
          list.add(new ADOMName(s));
        }
        else if(EvalUtils.isNumber(s)) 
        {
          list.add(new Constant(new Double(s)));
        }
        else if(EvalUtils.isBoolean(s)) 
        {
          list.add(new Constant(new Boolean(s)));
        }
        else if(EvalUtils.isString(s)) 
        {
          // EvalUtils' own string-constant decoder, not the private one in this class.
          list.add(new Constant(EvalUtils.getValueOfStringConstant(s, '\'')));
        }
        else 
        {
          Expression expr = new Expression(s);
          list.add(expr);
        }
      }
    }
    result = new Object[list.size()];
    list.toArray(result);
    return result;
  }


}
