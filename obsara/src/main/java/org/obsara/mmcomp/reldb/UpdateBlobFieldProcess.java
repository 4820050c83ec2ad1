/*
 * Sets BLOB columns from files. prepare opens the named JDBC connection and pushes it on the
 * request under "current.jdbc.connection", and finalizeProcess pops it again. For each record the
 * query and the field assignments are resolved anew, and each assignment "column = expression" is
 * evaluated to a path that is mapped to a file. The query's rows are then opened updatable, and
 * every row gets each listed column replaced with the full contents of its file before updateRow.
 * A bad assignment or a NULL BLOB column stops the record with completion code 12 and a message
 * instead of an exception.
 */
package org.obsara.mmcomp.reldb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Blob;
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
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.Resource;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;

public class UpdateBlobFieldProcess extends org.obsara.process.Process
{
  /**
   * Kept unresolved so that any script in it is resolved again for every record.
   */
  private ConfigParameter sql;
  private ConfigParameter fields;
  /**
   * Opened once in prepare and shared by every record.
   */
  private Connection con;

  public UpdateBlobFieldProcess()
  {
  }

  /**
   * "conn" is resolved once here, while "query" and "fields" are only read here and are resolved
   * per record.
   */
  public void prepare() throws ProcessException
  {
    if(logger.LEVEL1) logger.printres("*PROCESS_STARTED", callDef.getStepName());

    try
    {
      String conName = processConfig.getParameter("conn").resolve(request).stringValue();

      sql = processConfig.getParameter("query");
      fields = processConfig.getParameter("fields");

      if(logger.LEVEL2)
      {
		logger.printres("*PROCESS_PARAMETERS_LINE");

		logger.printres("UPDATE_BLOB_PROCESS_PARAMETERS" ,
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

      // Resolved against the current request, so the query can differ from record to record.
      String Sql = sql.resolve(request).stringValue();

      if(logger.LEVEL1 && sql.hasMScript())
        logger.printres("QUERY_PART", Sql);

      String Fields = fields.resolve(request).stringValue();

      if(logger.LEVEL1 && fields.hasMScript())
        logger.printres("BLOB_ASSIGNMENTS_RESOLVED", Fields);

      processRecord(prec, con, Sql, Fields);

    }
    catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }
  }

  /**
   * All assignments are checked and evaluated before the query runs, so a bad one returns before
   * any row of this record is touched.
   */
  private void processRecord(ProcessRecord prec, Connection con, String sql, String fields ) throws ProcessException {

	try
	{
      Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

	  MMSymbolResolver mmsr = request.getSymbolResolver();
      HashMap h = new HashMap();

	  // Commas and semicolons both become line breaks, so every one of them separates assignments,
	  // including one inside an expression.
	  fields = fields.replaceAll(",", "\n");  // Normalize
	  fields = fields.replaceAll(";", "\n");  // Normalize

	  StringTokenizer st = new StringTokenizer(fields, "\n");

	  while(st.hasMoreTokens())
	  {
		String line = st.nextToken().trim();

		if(line.length() == 0) continue;

		String fn = null;
		String fv = null;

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
		fv = line.substring(pos+1).trim();

		if(!MScriptResolver.isSymbol(fn))
		{
	      String details = ""+new Resource("INVALID_FIELD_VALUE_DETAILS" , new String[]{fields});
	      createMessage("INVALID_FIELD_NAME", new String[]{fn, line}, details);
	      setCompletionCode(12);

          if(logger.LEVEL1)
			 logger.printres("INVALID_FIELD_NAME_LOG");
		  return;
		}

		try
		{
		  Expression exp = new Expression(fv, mmsr);
		  fv = exp.eval();
		}
		catch(Exception e)
		{
	      String details = e.getMessage()+"\n"+new Resource("INVALID_FIELD_VALUE_DETAILS" , new String[]{fields});
	      createMessage("INVALID_FIELD_VALUE", new String[]{fn, line}, details);
	      setCompletionCode(12);

          if(logger.LEVEL1)
			 logger.printres("INVALID_FIELD_VALUE_LOG");
		  return;

		}

		if(logger.LEVEL3) logger.print(fixedWidth(fn)+" : "+fv );

		// The evaluated value is a path that the request resolves to a file. A later assignment to
		// the same column replaces an earlier one in the map.
		File f = request.getRealFile(fv);
		h.put(fn, f);
	  }

      // perform blob update here
      ResultSet rs = stmt.executeQuery(sql);

	  // Every row the query returns is updated with the same files, and the columns are visited in
	  // HashMap order.
	  while(rs.next())
	  {
        Iterator itr = h.entrySet().iterator();

        while(itr.hasNext())
	    {
		  Map.Entry entry = (Map.Entry)itr.next();

          String fn = (String)entry.getKey();
          File   f  = (File)entry.getValue();

		  Blob b = rs.getBlob(fn);

		  // A NULL BLOB column ends the record with code 12, and rows already passed to updateRow
		  // are not undone here.
		  if(b==null)
		  {
			createMessage("BLOB_COLUMN_IS_NULL", new String[]{fn}, null);
            setCompletionCode(12);
		  	return;
		  }

		  // The whole file is read into memory in 1024-byte chunks. A 2500-byte file gives reads
		  // of 1024, 1024 and 452 bytes, then -1, so total is 2500. A missing file raises
		  // FileNotFoundException, which is rethrown as ProcessException.
		  FileInputStream fis = new FileInputStream(f);
          ByteArrayOutputStream content = new ByteArrayOutputStream();
          byte[] bytes = new byte[1024];
          int bytesread = fis.read(bytes);
          int pos = 1;
		  int total = 0;
          while(bytesread>-1)
          {
  			content.write(bytes, 0, bytesread);
            pos += bytesread;
			total += bytesread;
  	        bytesread = fis.read(bytes);
          }
          fis.close();

          if(logger.LEVEL3) logger.printres("BLOB_FIELD_IS_SET", fn, ""+total, f.getAbsolutePath());

	      rs.updateBytes(fn, content.toByteArray());  // the whole new value, without writing through the locator
        }

 	    rs.updateRow();
      }

      rs.close();
      stmt.close();

	}
	catch (FileNotFoundException ex)
	{
		throw new ProcessException(ex);
	}
	catch (SQLException ex)
	{
		throw new ProcessException(ex);
	}
	catch (IOException ex)
	{
		throw new ProcessException(ex);
	}

  }

  /**
   * Pads a name to 20 characters for aligned log lines and cuts longer names to 20. For example,
   * "DOC" plus 19 spaces is cut back to 20 characters.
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
