/*
 * Builds an SQL filter expression from record field values and stores it in a target symbol.
 * prepare reads the parameters and resolves the target symbol once. For each record, processRecord
 * maps field names to type-prefixed column names and drops excluded fields. It turns each
 * non-empty field value into a condition via parse and joins the conditions with the configured
 * operator. A non-empty result is bracketed and OR-ed onto expr, with count recording how many
 * records contributed. finalizeProcess wraps expr when more than one record contributed and writes
 * it to the target symbol.
 */
package org.obsara.mmcomp.reldb;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.StringParser;
import org.obsara.util.StringParserEx;
import org.obsara.util.XString;

/**
 * This process evaluates record attributes and builds a filter expression appropriate to SQL filtering.
 *
 * target parameter defines the symbol where the expression will be placed.
 * fields parameter is a list of scene attribute name-value pairs that correspond to table column names in db.
 *
 **/

public class BuildFilterProcess extends org.obsara.process.Process {
  private ConfigParameter fields;
  private ConfigParameter exclFields;
  private ConfigParameter operator;
  private ConfigParameter targetSymbol;

  /**
   * Optional pattern with "@" as the placeholder, applied only to fields typed 'u'.
   */
  private ConfigParameter upperFunc;

  // values
  private int count = 0;
  /**
   * Accumulates the bracketed per-record filters across all records until finalizeProcess.
   */
  private String expr = "";
  private String TargetSymbol = "";

  public void prepare () throws ProcessException {
    if(logger.LEVEL1) logger.printres("*PROCESS_STARTED", callDef.getStepName());

    try {
      fields = processConfig.getParameter("fields");      //member scene attrvalue pairs
      exclFields = processConfig.getParameter("exclfields");      //member scene attrvalue pairs

      operator = processConfig.getParameter("opr");  //relationship between pairs - OR/AND

      targetSymbol = processConfig.getParameter("tarsymbol");  //symbol where the generated filter expressions are placed  

      upperFunc = processConfig.getParameter("upperfunc");  //for string typed fields only
      
      // Only the target symbol is resolved once; the other parameters are resolved again per
      // record.
      TargetSymbol = targetSymbol.resolve(request).stringValue();
    }
    catch(ConfigParameterException ex) { throw new ProcessException(ex); }

    if(logger.LEVEL1) {
      logger.printres("*PROCESS_PARAMETERS_LINE");
      logger.printres("BUILD_FILTER_PROCESS_PARAMETERS", new String [] { fields+"", exclFields+"", operator+"", targetSymbol+"", upperFunc+"" });
    }
  }

  public void processRecord (ProcessRecord prec) throws ProcessException {
    String Fields;
    String ExclFields;
    String Operator;
    String UpperFunc;

    try {
      // The default "*" selects every field of the record's block.
      Fields = fields.resolve(request).stringValue("*");
      ExclFields = exclFields.resolve(request).stringValue("");
      Operator = operator.resolve(request).stringValue();

      UpperFunc = upperFunc.resolve(request).stringValue(null);
      // A bare function name gets "(@)" appended, e.g. "UPPER" becomes "UPPER(@)", so getUpper can
      // substitute into it.
      if(UpperFunc != null && UpperFunc.length()>0 && UpperFunc.indexOf("(") == -1) UpperFunc = UpperFunc + "(@)";

    }
    catch(ConfigParameterException ex) { throw new ProcessException(ex); }

    //may have variables ; show the resolved version in log if log detail is hi
    if(logger.LEVEL2 && (fields.hasMScript() || exclFields.hasMScript() || operator.hasMScript())) {
      logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");   
      logger.printres("BUILD_FILTER_PROCESS_PARAMETERS", new String [] { Fields, ExclFields, Operator, UpperFunc });
    }


    // Maps each field name, with any "%" markers, to one type character followed by the SQL column
    // name.
    HashMap fnames = new HashMap();
    StringParser sp = new StringParser(Fields, ',');
    sp.trimmed();
    while(sp.hasMore()) {
      String f = sp.nextItem();
      
      // An item "s:name/COL" gives type "s" and "name/COL"; without a colon the type is " ". Only
      // the first character is read back later, so the prefix is one character.
      String dt = XString.before(f, ':', " ");
      f = XString.after(f, ':', f);

      // "*" expands to every field of the block, each with the same type prefix and a column equal
      // to its field name.
      if(f.equals("*")) {
        String[] names = prec.getBlock().getFieldNames();
        for(int i=0; i<names.length; i++) {
          String fx = names[i];
          fnames.put(fx, dt+fx);
        }
      }
      else {
      //2 sql/scene name mapping "A/b" must be supported
      //SQL column name can be preceded by data type symbol   
        String sqlName = XString.after(f, '/');
        f = XString.before(f, '/');
        // The key keeps its "%" markers, which later request like matching, while the column name
        // has them stripped.
        fnames.put(f, dt+pureName(sqlName)); 
      }
    }

    // Exclusions must match the keys exactly, including any "%" markers.
    sp = new StringParser(ExclFields, ',');
    sp.trimmed();
    while(sp.hasMore()) {
      String f = sp.nextItem();
      fnames.remove(f);
    }


    StringBuffer filter = new StringBuffer(200);
    Iterator itr = fnames.entrySet().iterator();
    while(itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      
      String fname = (String)entry.getKey();

      String s = (String)entry.getValue();
      // Splits the stored value back into its type character and column name.
      String sqlName = s.substring(1);
      char dt = s.charAt(0);
      
      // The record field is read by its name without "%" markers; empty fields add no condition.
      String value = prec.getField(pureName(fname), "");
        
      if(value.length()>0) {
        // The operator is lowercased, so "AND" joins conditions as " and ".
        if(filter.length()>0) filter.append(" "+Operator.toLowerCase()+" ");      
        
        String likeL = "";
        String likeR = "";
        // A leading "%" on the field name requests a left wildcard; the length check keeps a lone
        // "%" intact.
        if(fname.length()>1 && fname.startsWith("%")) {
          likeL = "%";
          fname = fname.substring(1);
        }
        if(fname.length()>1 && fname.endsWith("%")) {
          likeR = "%";
          fname = fname.substring(0, fname.length()-1);
        }
        
        filter.append(parse(value, sqlName, likeL, likeR, dt, UpperFunc)) ;
      }
    }
    
    // Records where every field is empty add nothing to expr and are not counted.
    if(filter.length() > 0) {
      count++;
      // Two records yielding "(a = 1)" and "(b = 2)" give "(a = 1) or (b = 2)", which
      // finalizeProcess wraps into "((a = 1) or (b = 2))".
      if(expr.length()>0) expr += " or ";
      expr += ("("+filter.toString()+")");
    }
  }

  public void finalizeProcess () throws ProcessException {
    // A completion code of 8 or more leaves the target symbol unset.
    if(this.getCompletionCode() >= 8) return;   //do nothing in case of errors
    if(logger.LEVEL2) logger.printres("*PROCESS_FINALIZING", callDef.getStepCaption());

    if(count>1) expr = "("+expr+")";

    MMSymbolResolver mmsr = request.getSymbolResolver();
    try {
      mmsr.setValue(TargetSymbol, expr);
    }
    catch(SymbolResolvingException ex) { throw new ProcessException(ex); }
  }

//--------------------------------------------------------
//
// EXPRESSION PARSER FOR SQL FILTER
//
//--------------------------------------------------------
  private static final String[] operators = {"like ", "LIKE ", "<=", ">=", "<", ">", "="};

  /**
   * Strips at most one leading and one trailing "%".
   */
  private static String pureName(String str) {
    if(str.startsWith("%")) str = str.substring(1);
    if(str.endsWith("%")) str = str.substring(0, str.length()-1);
    return str;
  }

  /**
   * Splits the value at or/and delimiters. A bracketed item is parsed recursively; any other item
   * becomes "column operator value", with "=" unless the item starts with a comparison operator.
   */
  private static String parse(String expr, String name, String likeL, String likeR, char dt, String upperFunc) {
    StringBuffer buf = new StringBuffer();

    StringParserEx pbc = new StringParserEx(expr, new String[] { "or", "OR", "and", "AND" }, new char[] { ' ', '(' }, new char[] { ' ', ')' });
    pbc.trimmed();
    int count=0;
    while(pbc.hasMore()) {    //atomic value or bracketed sub-expression
      count++;
      String t = pbc.nextItem();

      if(t.startsWith("(") && t.endsWith(")")) {
        buf.append(" ("+parse(t.substring(1, t.length()-1), name, likeL, likeR, dt, upperFunc) + ")");
      } 
      else {
        String opr = "=";

        // "<=" and ">=" are tested before "<" and ">", so "<=5" is not cut into "<" and "=5";
        // "like " includes its space, so a value like "likely" is not taken as an operator.
        for(int i=0; i<operators.length; i++) {
          if(t.startsWith(operators[i])) {
            opr = operators[i].toLowerCase();
            t = t.substring(operators[i].length()).trim();
            break;
          }
        }
        // Wildcards taken from the field name force like matching.
        if((likeL+likeR).length()>0) opr = "like";
        // An unquoted value containing "%" carries its own wildcards, so like is used and the
        // name's wildcards are dropped; "ab%" gives "col like 'ab%'".
        if(! t.startsWith("'") && ! t.endsWith("'") && t.indexOf('%')>-1) {
          opr = "like";
          likeL = "";
          likeR = "";
        }

        if(buf.length()>0) buf.append(' ');

        String fn = name;
        String fv = getValue(t, likeL, likeR, dt);

        // With "UPPER(@)" and value abc this gives "UPPER(col) = UPPER('abc')".
        if(dt=='u' && upperFunc != null) {
          buf.append(getUpper(upperFunc, fn)+" "+opr+" "+getUpper(upperFunc, fv));
        } 
        else {
          buf.append( fn +" "+opr+" "+fv);
        }
        
      }

      // Appends the delimiter that ended this item, so "1 OR 2" becomes "col = 1 or col = 2", then
      // is bracketed below.
      String orand = pbc.getDelimiter().toLowerCase();
      if(orand.length()>0 && buf.length()>0) buf.append(" "+orand);
    }

    // A single item is returned without brackets.
    if(count>1) return "("+buf.toString()+")";
    else return buf.toString();
  }



  private static String getUpper(String upperFunc, String parm) {
    return org.obsara.util.XString.replace(upperFunc, "@", parm);
  }

  /**
   * Untyped (' ') values stay raw when numeric or boolean, otherwise they are quoted with the
   * wildcards added. 's' and 'u' values are always quoted. Any other type quotes only non-numeric,
   * non-boolean values and ignores the wildcards.
   */
  private static String getValue(String s, String likeL, String likeR, char dt) {
      if(dt == ' ') {
        if(EvalUtils.isNumber(s)) return s;
        else if(EvalUtils.isBoolean(s)) return s;

        //else string
        else if(s.startsWith("'") && s.endsWith("'")) return "'"+likeL+EvalUtils.doubleTheQuotes(s.substring(1, s.length()-1))+likeR+"'";
        else return "'"+likeL+EvalUtils.doubleTheQuotes(s)+likeR+"'";
      } 
      else if(dt == 's' || dt == 'u') {
        // Even numbers are quoted here, e.g. 42 becomes '42'.
        if(s.startsWith("'") && s.endsWith("'")) return "'"+likeL+EvalUtils.doubleTheQuotes(s.substring(1, s.length()-1))+likeR+"'";
        else return "'"+likeL+EvalUtils.doubleTheQuotes(s)+likeR+"'";
      } 
      else {
        // The length check keeps a lone "'" from being taken as an already-quoted value.
        if(EvalUtils.isNumber(s)) return s;
        else if(EvalUtils.isBoolean(s)) return s;
        else if(s.length()>1 && s.startsWith("'") && s.endsWith("'")) return "'"+EvalUtils.doubleTheQuotes(s.substring(1, s.length()-1))+"'";
        else return "'"+EvalUtils.doubleTheQuotes(s)+"'";
      }
  }

}
