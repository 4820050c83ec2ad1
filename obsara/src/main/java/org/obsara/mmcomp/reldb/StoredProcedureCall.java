/*
 * Turns a JDBC escape call such as "{call proc(*a, **b)}" into a statement string with "?"
 * placeholders, and remembers which request symbol feeds or receives each placeholder. The
 * constructor parses once. A caller then prepares getCallString(), calls registerParams before
 * executing, and after executing calls retrieveOutputValues and, when hasResultSetOutput() is
 * true, retrieveResultSet. All three of these methods walk the same callParams list, whose index
 * fields are the 1-based placeholder positions assigned during parsing. A cursor parameter is
 * registered with the Oracle CURSOR type.
 */
package org.obsara.mmcomp.reldb;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Symbol;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class StoredProcedureCall
{
  /**
   * Holds CallParameter entries in placeholder order. It stays null when the call has no
   * recognised parameters, which makes the register and retrieve methods return at once.
   */
  ArrayList callParams = null;
  /**
   * Starts as the raw call and is replaced by the rebuilt string only when parse reaches a
   * parenthesised argument list.
   */
  String callString = null;
  Logger logger;

  /**
   * The single cursor-returning parameter, taken from either a leading "? :=" or the first bare
   * "?" argument.
   */
  private CallParameter resultSetParameter = null;

  public StoredProcedureCall(String call, Logger logger) throws SQLException
  {
	this.logger = logger;

	callString = call;
	parse(call);

	if(logger.LEVEL3)
      logger.printres("Input for Prepare Call : \n" + callString);
  }

  public String getCallString()
  {
    return callString;
  }

  public boolean hasResultSetOutput()
  {
    return resultSetParameter != null;
  }

  /**
   * Text that is not wrapped in braces, or whose content does not begin with "call " in any case,
   * is left untouched: callString stays the input and no parameters are kept.
   */
  private void parse(String call) throws SQLException
  {
    int index = 0;
    StringBuffer buf = new StringBuffer(100);

    if (!call.startsWith("{") || !call.endsWith("}")) return;

    String str = call.substring(1, call.length()-1).trim();

    String sx = str.substring(0, 5).toLowerCase();
    if (!sx.equals("call ")) return;

    str = str.substring(5).trim();

    // A leading "? :=" marks a function that returns a cursor. It takes placeholder index 1, so
    // the argument indices start at 2.
    if (str.startsWith("?"))
    {
      str = str.substring(1).trim();

      if (str.startsWith(":="))
      {
        str = str.substring(2).trim();

        callParams= new ArrayList();
        CallParameter op = new CallParameter();
        op.index = ++index;
        op.resultSet = true;
        callParams.add(op);

        resultSetParameter = op;
      }
    }

    // Arguments are rewritten only when a '(' exists and the text ends with ')'. The procedure
    // name before the parenthesis is copied as it is.
    int xx = str.indexOf('(');
    if (xx > -1 && str.endsWith(")")) {

      if(resultSetParameter!=null)
        buf.append("{" + sx + " ? := " + str.substring(0, xx + 1));
      else
        buf.append("{" + sx + " " + str.substring(0, xx + 1));

      str = str.substring(xx + 1, str.length() - 1).trim();

      StringParser parser = new StringParser(str, ',');
      parser.trimmed();

      xx = 0;
      while (parser.hasMore()) {

        String s = parser.nextItem();

        if (s.equals("?") ) {

          // A result set parameter is taken only once
          if(resultSetParameter == null){

            if (xx > 0) buf.append(',');
            buf.append("?");

            if (callParams == null) callParams = new ArrayList();

            CallParameter op = new CallParameter();
            op.index = ++index;
            op.resultSet = true;
            callParams.add(op);

            resultSetParameter = op;
          }

        } else {

          // The star prefix sets the direction: "*" is input only (type 1), "**" is output only
          // (type 2) and "***" is input and output (type 3). registerParams registers an out
          // parameter for types above 1 and binds a value for every type except 2. Example: "(*a,
          // **b, 'x')" becomes "(?,?,'x')", with a at index 1 as type 1 and b at index 2 as type
          // 2.
          int type = 0;
          if (s.startsWith("***")) {
            type = 3;
            s = s.substring(3);
          } else if (s.startsWith("**")) {
            type = 2;
            s = s.substring(2);
          } else if (s.startsWith("*")) {
            type = 1;
            s = s.substring(1);
          }

          boolean param = false;
          if (type > 0) {
            Symbol sym = new Symbol(s);

            // An input symbol is accepted if either check reports no error, while output symbols
            // need a valid target symbol. A rejected argument is written back without its stars
            // and gets no placeholder.
            if ( (type == 1 && sym.getError() == null) ||
                sym.getErrorForTargetSymbol() == null) {

              CallParameter op = new CallParameter();
              op.index = ++index;
              op.symbol = sym;
              op.type = type;

              if (callParams == null) {
                callParams = new ArrayList();
              }

              param = true;

              callParams.add(op);
            }
          }

          if (xx > 0) buf.append(',');
          buf.append(param ? "?" : s);
        }

        xx++;
      }

      buf.append(")}");
      callString = buf.toString();

    }
  }

  /**
   * Must run before the statement executes. Symbols of data type 'n' bind as DOUBLE, 'b' symbols
   * bind as BOOLEAN and all others bind as VARCHAR, each value being read as text from the
   * request's symbol resolver.
   */
  public void registerParams(CallableStatement stmt, ObsaRaRequest request) throws SQLException, EvaluationException
  {
    if (callParams == null) return;

    for (int i = 0; i < callParams.size(); i++) {

      CallParameter op = (CallParameter)callParams.get(i);

      if (op.resultSet) {
        stmt.registerOutParameter(op.index, oracle.jdbc.OracleTypes.CURSOR);
        continue;
      }

      if (op.symbol.getDataType() == 'n')
      {
        if (op.type > 1)
          stmt.registerOutParameter(op.index, java.sql.Types.DOUBLE);

        if (op.type != 2) {
          String s = request.getSymbolResolver().getValue(op.symbol.toString());

          // Text that does not parse as a number, null included, is bound as 0.
          double value = 0;
          try { value = Double.parseDouble(s); }
          catch (Exception ex) {
          }

          stmt.setDouble(op.index, value);
        }
      }
      else if (op.symbol.getDataType() == 'b')
      {
        if (op.type > 1)
          stmt.registerOutParameter(op.index, java.sql.Types.BOOLEAN);

        if (op.type != 2) {
          String s = request.getSymbolResolver().getValue(op.symbol.toString());

          // Boolean.parseBoolean does not throw, and anything other than "true" in any case binds
          // false.
          boolean value = false;
          try { value = Boolean.parseBoolean(s); }
          catch (Exception ex) {
          }

          stmt.setBoolean(op.index, value);
        }
      }
      else
      {
        if (op.type > 1)
          stmt.registerOutParameter(op.index, java.sql.Types.VARCHAR);

        if (op.type != 2) {
          String value = request.getSymbolResolver().getValue(op.symbol.toString());
          stmt.setString(op.index, value);
        }
      }
    }
  }

  /**
   * Runs after execution and copies each output or in-out parameter back into its symbol as text,
   * so a numeric result of 5 is stored as "5.0".
   */
  public void retrieveOutputValues(CallableStatement stmt, ObsaRaRequest request) throws SQLException, SymbolResolvingException
  {
    if (callParams == null) return;

    for (int i = 0; i < callParams.size(); i++) {

      CallParameter op = (CallParameter)callParams.get(i);

      if (op.type > 1 && op.symbol != null) {
        String value = "";

        if (op.symbol.getDataType() == 'n')
        {
          value = stmt.getDouble(op.index) + "";
        }
        else if (op.symbol.getDataType() == 'b')
        {
          value = stmt.getBoolean(op.index) + "";
        }
        else
        {
          value = stmt.getString(op.index);
        }

        if(logger != null && logger.LEVEL2)
			logger.printres("SP_CALL_OUTPUT_PARAMETER",new String[]{op.symbol.toString(), value} );

        request.getSymbolResolver().setValue(op.symbol.toString(), XString.safe(value));
      }
    }
  }

  /**
   * Returns the object of the first parameter flagged resultSet, or null when there is none.
   */
  public ResultSet retrieveResultSet(CallableStatement stmt) throws SQLException
  {
    if (callParams == null) return null;

    for (int i = 0; i < callParams.size(); i++) {

      CallParameter op = (CallParameter)callParams.get(i);
      if(op.resultSet) {
    	  return (ResultSet)stmt.getObject(op.index);
      }
    }

    return null;
  }

}
