/*
 * Runs a configured list of SQL statements once per process record against a JDBC connection
 * opened in prepare. prepare resolves the "conn" parameter to a jdbcConnection config, opens the
 * connection and reads the driver, doubleBS and ignoreChars settings, keeping the query text
 * unresolved. processRecord splits that text on ';' and sends each part to the server in order:
 * parts starting with "selecT" fill the record's fields, brace-enclosed parts run as callable
 * statements, and all others run through a plain Statement. The Statement and callable statement
 * are shared across records, so the call order is prepare, then processRecord for each record,
 * then finalizeProcess.
 */
package org.obsara.mmcomp.reldb;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.exception.ExceptionUtils;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;
import org.obsara.util.JdbcUtils;

public class ReldbUpdateProcess extends org.obsara.process.Process
{ private ConfigParameter conName, query;
  private Connection con = null;
  private Statement stmt = null;
  private CallableStatement cstmt = null;
  /**
   * True for any driver class name containing lowercase "mysql", or when the connection config
   * sets doubleBS.
   */
  private boolean doublebs; //will double backslash all single ones in query string
  private String ignoreChars;
  /**
   * At most one of these is true, because ignoreChars is compared against "cr" or "lf". Both stay
   * false when ignoreChars is not configured.
   */
  private boolean ignoreCR, ignoreLF;
  /**
   * Kept as raw text, because each processRecord call resolves it again against the request's
   * symbols.
   */
  private String Query;
  private String querypart = null;

  /**
   * Must run before processRecord, which relies on con and the flags set here.
   */
  public void prepare() throws ProcessException
{ if (logger.LEVEL1)
   logger.printres("*PROCESS_STARTED",callDef.getStepName());
  try {
   //extract process parameters 
   conName = processConfig.getParameter("conn");
   query = processConfig.getParameter("query");
   }
  catch (ConfigParameterException ex)
   { throw new ProcessException(ex); }

  if (logger.LEVEL2)
   { logger.printres("*PROCESS_PARAMETERS_LINE");
     logger.printres("UPDATE_PROCESS_PARAMETERS",conName.toString(),query.toString());
   }

  try {
   String ConName = conName.resolve(request).stringValue();
   //get relevant JDBC connection config and establish JDBC connection
   Config conConfig;
   // A missing config and an unreadable config are reported under different error codes, both
   // naming the connection.
   try { conConfig = ConfigManager.getConfig("jdbcConnection",ConName);
         if (conConfig==null) throw new ProcessException(this,
                                        "CONNECTION_CONFIG_MISSING",
                                        new String[] {ConName}, null);
       }
   catch (ConfigurationException ce)
    { throw new ProcessException(this, 
                                 "CONNECTION_CONFIG_INVALID",
                                        new String[] {ConName}, ce);
    }  
   try { con = JdbcConnection.getConnection(request, conConfig); }
   catch (JdbcConnectionException ce)
    { throw new ProcessException(this, 
                                 "UNABLE_TO_CONNECT_WITH_CON",
                                        new String[] {ConName}, ce);
    }  
   if (logger.LEVEL1) logger.printres("JDBC_CONNECTION_ESTABLISHED",new String[] {ConName});

   //mysql handled as special case
   String Driver = conConfig.getParameter("driver").resolve(request).stringValue();
   // The match is case-sensitive: "com.mysql.jdbc.Driver" sets the flag, but a name spelled only
   // "MySQL" needs doubleBS set to true.
   doublebs = (Driver.indexOf("mysql")>-1) || conConfig.getParameter("doubleBS").resolve(request).booleanValue(false);
   ignoreChars = conConfig.getParameter("ignoreChars").resolve(request).stringValue(null);
   // Case-insensitive, so "CR" also matches, while a combined value such as "crlf" matches neither
   // flag.
   ignoreCR = (ignoreChars!=null) && ignoreChars.equalsIgnoreCase("cr");
   ignoreLF = (ignoreChars!=null) && ignoreChars.equalsIgnoreCase("lf");

   //query pre-processing will be done at later stage - just store the string for now.
   Query = query.stringValue();
   }
  catch (ConfigParameterException ex)
   { throw new ProcessException(ex); }
}//prepare

//deals with a single process record
public void processRecord(ProcessRecord prec)
       throws ProcessException
{ try {
   if (logger.LEVEL2) logger.printres("*PROCESSING_RECORD",""+prec.getIndex());

   // A fresh resolver per record, with ';' as the statement separator, so symbol values are taken
   // from the current request state.
   MScriptResolver resolver = new MScriptResolver(Query, 
                                                  request.getSymbolResolver(),
                                                  ';');
   // Injection checking covers the statement resolution done in the loop below.
   resolver.setSqlInjectionCheck(true);
   //resolve server side functions and transform the query
   //sequentially feed the query parts to the server.
   if (doublebs) resolver.setDoubleBackSlashes(true);
   querypart = resolver.nextStatement();
   // nextStatement returns null once all parts are consumed. Each part loses either its CR or its
   // LF characters before it is classified.
   while (querypart != null)
    { if (ignoreCR) querypart = querypart.replaceAll("\r",""); //ignore carrage returns
      else
      if (ignoreLF) querypart = querypart.replaceAll("\n",""); //ignore line feeds
      if (logger.LEVEL2) logger.printres("QUERY_PART",querypart);

      // The prefix test is case-sensitive, so only the exact "selecT" marker takes this branch. An
      // ordinary "select" falls through to the generic execute branch. Here "vpool:name" becomes
      // "vpool_name", and the first result row is copied into the record's fields.
      if (querypart.startsWith("selecT")) 
       { querypart = JdbcUtils.arrangeSpecialSQL(querypart);
         querypart = querypart.replaceAll("vpool:","vpool_"); //replace vpool:field_name with vpool_field_name
         // One Statement is created lazily and reused by this branch and the generic branch,
         // across all records, until finalizeProcess.
         if (stmt == null)
          { stmt = con.createStatement(); if (logger.LEVEL2) logger.printres("STATEMENT_PREPARED_FOR_selecT_QUERY"); }
         ResultSet Rs = stmt.executeQuery(querypart);
         if (Rs!=null) JdbcUtils.setFields(Rs,prec,request,logger);
       }
      else
      if (querypart.startsWith("{") && querypart.endsWith("}"))
       { if (logger.LEVEL2) logger.printres("STORED_PROCEDURE_CALL_REQUESTED");
         // The previous callable statement is closed first, so at most one is held at a time.
         if (cstmt!=null) cstmt.close();
         cstmt = con.prepareCall(querypart);
         if (logger.LEVEL2) logger.printres("CALLABLE_STATEMENT_PREPARED");
         // Any result or output parameters of the call are not read.
         cstmt.execute();
       }
       else 
       { if (stmt == null)
          { stmt = con.createStatement(); if (logger.LEVEL2) logger.printres("STATEMENT_PREPARED"); }
         // Updates, DDL and lowercase selects all run here, and their results are ignored.
         stmt.execute(querypart);
         if (logger.LEVEL2) logger.printres("QUERY_EXECUTED_SUCCESSFULLY");
       } 
      querypart = resolver.nextStatement();
    } //while
   resolver.setSqlInjectionCheck(false);
  }
  catch (Exception ex)
   { try { if (stmt!=null) stmt.close();
           if (cstmt!=null) cstmt.close();
         }
     catch (SQLException sqle)
       { sqle.printStackTrace(); }
     if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
     // querypart still holds the statement that was running when the failure occurred, so it is
     // logged alongside the stack trace before the exception is rethrown.
     logger.printres("SQL_EXECUTION_ERROR_IN_PROCESS",callDef.getStepCaption(),ExceptionUtils.getStackTrace(ex),querypart);
     throw new ProcessException(ex);
   }  
}

/**
 * Closes and clears both statements so that a later run starts fresh. The connection itself is
 * left open.
 */
public void finalizeProcess() throws ProcessException
{ if (logger.LEVEL2) logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
  try { if (stmt!=null) { stmt.close(); stmt=null; }
        if (cstmt!=null) { cstmt.close(); cstmt=null; }
      }
  catch (SQLException e)
   { throw new ProcessException(e); }
}

}
