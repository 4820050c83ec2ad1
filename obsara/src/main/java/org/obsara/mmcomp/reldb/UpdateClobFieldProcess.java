/*
 * Sets CLOB columns from evaluated text. prepare opens the named JDBC connection and pushes it on
 * the request, each record resolves the query and the assignment list anew, and finalizeProcess
 * pops the connection. Every assignment "column = expression" is evaluated against the request's
 * symbols. Every row of the updatable query then gets each column replaced by that text before
 * updateRow. Invalid assignments and a NULL CLOB column end the record with completion code 12,
 * while evaluation and SQL errors are rethrown as ProcessException.
 */
package org.obsara.mmcomp.reldb;

import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.Resource;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;
import org.obsara.util.StringParser;

public class UpdateClobFieldProcess extends org.obsara.process.Process
{
  /**
   * Read but not resolved in prepare, so scripts in the query are resolved again for each record.
   */
  private ConfigParameter sql;
  private ConfigParameter fields;
  private Connection con;

  public UpdateClobFieldProcess()
  {
  }

  public void prepare() throws ProcessException
  {
    if(logger.LEVEL1) logger.printres("*PROCESS_STARTED", callDef.getStepName());

    try
    {
      // Only the connection name is resolved once; the connection then serves every record.
      String conName = processConfig.getParameter("conn").resolve(request).stringValue();

      sql = processConfig.getParameter("query");
      fields = processConfig.getParameter("fields");

      if(logger.LEVEL2)
      {
		logger.printres("*PROCESS_PARAMETERS_LINE");

		logger.printres("UPDATE_CLOB_PROCESS_PARAMETERS" ,
						conName.toString(), sql.toString(), fields.toString());

      }

      con = JdbcConnection.getConnection(request, conName);
	  request.push("current.jdbc.connection", con);

      if(logger.LEVEL1) logger.printres("JDBC_CONNECTION_ESTABLISHED", new String[]{conName});
    }
    catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }
    catch (JdbcConnectionException ex) {
      throw new ProcessException(ex);
    }
  }

  public void processRecord(ProcessRecord prec) throws ProcessException
  {
    try
    {
      if(logger.LEVEL2)
        logger.printres("*PROCESSING_RECORD", "" + prec.getIndex());

      String Sql = sql.resolve(request).stringValue();

      if(logger.LEVEL1 && sql.hasMScript())
        logger.printres("QUERY_PART", Sql);

      String Fields = fields.resolve(request).stringValue();

      if(logger.LEVEL1 && fields.hasMScript())
        logger.printres("CLOB_ASSIGNMENTS_RESOLVED", Fields);

      processRecord(prec, con, Sql, Fields);

    }
    catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }
  }

  /**
   * Splits on the delimiter with StringParser and joins the pieces with line breaks, so "a=x,b=y"
   * with ',' becomes "a=x" and "b=y" on two lines.
   */
  private String normalize(String str, char dlm)
  {
	StringBuffer buf = new StringBuffer(str.length()+2);

	StringParser parser = new StringParser(str, dlm);
	while(parser.hasMore())
	{
      if(buf.length()>0) buf.append("\n");
	  buf.append(parser.nextItem());
	}

	return buf.toString();
  }

  private void processRecord(ProcessRecord prec, Connection con, String sql, String fields ) throws ProcessException {

	try
	{
      Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

	  MMSymbolResolver mmsr = request.getSymbolResolver();
      HashMap h = new HashMap();

	  // Commas are split first and semicolons second, so both end up as line separators for the
	  // tokenizer below.
	  fields = normalize(fields, ',');  // Normalize
	  fields = normalize(fields, ';');  // Normalize

	  StringTokenizer st = new StringTokenizer(fields, "\n");

	  while(st.hasMoreTokens())
	  {
		String line = st.nextToken().trim();

		if(line.length() == 0) continue;

		String fn = null;
		String fv = null;
		String sn = null;

		// Only the first '=' splits the name from the expression, so the expression may itself
		// contain '='.
		int pos = line.indexOf('=');

		if(pos == -1)
		{
	      String details = ""+new Resource("INVALID_FIELD_VALUE_DETAILS" , new String[]{fields});
	      createMessage("INVALID_FIELD_ASSIGNMENT", new String[]{line}, details);
	      setCompletionCode(12);

          if(logger.LEVEL1)
			 logger.printres("INVALID_FIELD_ASSIGNMENT_LOG");

		  return;
		}

		fn = line.substring(0, pos).trim();
		sn = line.substring(pos+1).trim();

		if(!MScriptResolver.isSymbol(fn))
		{
	      String details = ""+new Resource("INVALID_FIELD_VALUE_DETAILS" , new String[]{fields});
	      createMessage("INVALID_FIELD_NAME", new String[]{fn, line}, details);
	      setCompletionCode(12);

          if(logger.LEVEL1)
			 logger.printres("INVALID_FIELD_NAME_LOG");
		  return;
		}

		// An evaluation failure here is not turned into a message; the EvaluationException leaves
		// the method as a ProcessException.
		fv = new Expression(sn).eval(mmsr);

		if(logger.LEVEL3) logger.print(fixedWidth(fn)+" : "+fv );

		// A repeated column name keeps only its last value.
		h.put(fn, fv);
	  }

      // perform clob update here
      ResultSet rs = stmt.executeQuery(sql);

	  // Every returned row gets the same values, and the columns follow HashMap iteration order.
	  while(rs.next())
	  {
        Iterator itr = h.entrySet().iterator();

        while(itr.hasNext())
	    {
		  Map.Entry entry = (Map.Entry)itr.next();

          String fn = (String)entry.getKey();
          String fv = (String)entry.getValue();

		  Clob c = rs.getClob(fn);

		  // A NULL CLOB column ends the record with code 12, and rows already passed to updateRow
		  // are not undone here.
		  if(c==null)
		  {
			createMessage("CLOB_COLUMN_IS_NULL", new String[]{fn}, null);
            setCompletionCode(12);
		  	return;
		  }
			  
	      rs.updateClob(fn, new StringReader(fv));  // the whole new value, without writing through the locator

          // Logs the text whole up to 30 characters; longer text shows its first 30 characters
          // followed by " ...".
          if(logger.LEVEL3) logger.printres("CLOB_FIELD_IS_SET", fn, (fv.length() < 31 ? fv : (fv.substring(0,30) + " ...")) );

        }

 	    rs.updateRow();
      }

      rs.close();
      stmt.close();

	}
	catch (EvaluationException ex)
	{
		throw new ProcessException(ex);
	}
    catch(SQLException ex)
    {
		throw new ProcessException(ex);
    }

  }

  /**
   * Pads a name to 20 characters for aligned log lines and cuts longer names to 20.
   */
  private String fixedWidth(String s)
  {
	return (s + "                   ").substring(0, 20);
  }

  /**
   * Pairs with the push in prepare, so the connection entry does not outlive this step.
   */
  public void finalizeProcess() throws ProcessException
  {
	request.pop("current.jdbc.connection");
  }
}
