package org.obsara.mmcomp.reldb;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.exception.ExceptionUtils;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;
import org.obsara.util.JdbcUtils;

/**
 * Runs the query for each record. The last select or stored procedure call leaves a result set
 * open that getNextResultRecord reads row by row.
 */
public class ReldbQueryProcess extends QueryProcess
{ private ConfigParameter conName, query;
  private Connection con = null;
  private Statement stmt = null;
  private CallableStatement cstmt = null;
  private String Dburl;
  private boolean doublebs; //will double backslash all single ones in query string
  private String ignoreChars;
  private boolean ignoreCR, ignoreLF; 
  private String Query;
  private String querypart = null;
  private ResultSet rs;
  private FastMetaData fmd;
  private String []fieldNames;
  private int rsRecordCounter = 0;
  private int fieldCount = 0;
  private BlobExportDefinition bed = null; //set when a select or stored procedure query is executed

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
     logger.printres("QUERY_PROCESS_PARAMETERS",conName.toString(),query.toString());
   }
   
  try {
   String ConName = conName.resolve(request).stringValue();
   //get relevant JDBC connection config and establish JDBC connection
   Config conConfig;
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

   Dburl = conConfig.getParameter("dburl").resolve(request).stringValue("");
   //mysql handled as special case
   String Driver = conConfig.getParameter("driver").resolve(request).stringValue();
   // MySQL drivers, or a true doubleBS parameter, turn on backslash doubling.
   doublebs = (Driver.indexOf("mysql")>-1) || conConfig.getParameter("doubleBS").resolve(request).booleanValue(false);
   ignoreChars = conConfig.getParameter("ignoreChars").resolve(request).stringValue(null);
   ignoreCR = (ignoreChars!=null) && ignoreChars.equalsIgnoreCase("cr");
   ignoreLF = (ignoreChars!=null) && ignoreChars.equalsIgnoreCase("lf");

   //query pre-processing will be done at later stage - just store the string for now.
   Query = query.stringValue();
   }
  catch (ConfigParameterException ex)
   { throw new ProcessException(ex); }
}//prepare

//deals with a single process record
//may have multiple selecT or select statements. 
//the last select statement or stored procedure call provides
//the result set
public void processRecord(ProcessRecord prec)
       throws ProcessException
{ try {
   if (logger.LEVEL2) logger.printres("*PROCESSING_RECORD",""+prec.getIndex());
   MScriptResolver resolver = new MScriptResolver(Query, 
                                                  request.getSymbolResolver(),
                                                  ';');
   resolver.setSqlInjectionCheck(true);
   //resolve server side functions and transform the query
   //sequentially feed the query parts to the server.
   if (doublebs) resolver.setDoubleBackSlashes(true);

   querypart = resolver.nextStatement();
   while (querypart != null)
    { boolean selectQueryAlreadyProcessed = false;
      // Only one of CR or LF is removed, and CR wins when both could apply.
      if (ignoreCR) querypart = querypart.replaceAll("\r",""); //ignore carrage returns
      else
      if (ignoreLF) querypart = querypart.replaceAll("\n",""); //ignore line feeds
      if (logger.LEVEL2) logger.printres("QUERY_PART",querypart);

      int ln = querypart.length();
      // This case-sensitive test must come before the case-insensitive select test, which would
      // also match "selecT".
      if (querypart.startsWith("selecT"))
       { querypart = JdbcUtils.arrangeSpecialSQL(querypart);
         querypart = querypart.replaceAll("vpool:","vpool_"); //replace vpool:field_name with vpool_field_name
         // One statement is reused across parts and records. JDBC closes a statement's earlier
         // result set on re-execution, so the last statement run through stmt decides which result
         // set stays readable.
         if (stmt == null)
          { stmt = con.createStatement(); if (logger.LEVEL2) logger.printres("STATEMENT_PREPARED_FOR_selecT_QUERY"); }
         ResultSet Rs = stmt.executeQuery(querypart);
         if (Rs!=null) JdbcUtils.setFields(Rs,prec,request,logger);
       }
      else
      if ((ln>6) && (querypart.substring(0,6).equalsIgnoreCase("select")))
       { if (stmt == null)
          { stmt = con.createStatement(); if (logger.LEVEL2) logger.printres("STATEMENT_PREPARED"); }
         rs = stmt.executeQuery(querypart);
         if (logger.LEVEL2) logger.printres("SELECT_QUERY_EXECUTED_SUCCESSFULLY");
         if (BlobExportDefinition.hasBlobExportDefinition(querypart))
          bed = new BlobExportDefinition(querypart,Dburl);
         fmd = new FastMetaData(rs);
         selectQueryAlreadyProcessed = true;
         //!!! after this we will leave the result set OPEN
       }
      else
      if (querypart.startsWith("{") && querypart.endsWith("}"))
       { if (logger.LEVEL2) logger.printres("STORED_PROCEDURE_CALL_REQUESTED");
         if (selectQueryAlreadyProcessed)
           { if (logger.LEVEL2) logger.printres("MULTIPLE_SELECT_QUERY_WARNING"); }   
         else
          { if (cstmt!=null) cstmt.close();
            cstmt = con.prepareCall(querypart);
            if (logger.LEVEL2) logger.printres("CALLABLE_STATEMENT_PREPARED");
            rs = cstmt.executeQuery();
            if (logger.LEVEL2) logger.printres("STORED_PROCEDURE_EXECUTED_SUCCESSFULLY");
            if (BlobExportDefinition.hasBlobExportDefinition(querypart))
            bed = new BlobExportDefinition(querypart,Dburl);
            fmd = new FastMetaData(rs);
            selectQueryAlreadyProcessed = true;
          } //!!! after this we will leave the result set OPEN
       } 
      else //quietly by-pass the non-select queries 
      if (logger.LEVEL1) logger.printres("NOT_A_SELECT_QUERY");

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
     logger.printres("SQL_EXECUTION_ERROR_IN_PROCESS",callDef.getStepCaption(),ExceptionUtils.getStackTrace(ex),querypart);
     throw new ProcessException(ex);
   }  
}

public void finalizeProcess() throws ProcessException
{ if (logger.LEVEL2) logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
  try { 
        //the result set and the connection are not closed here
        if (stmt!=null) { stmt.close(); stmt=null; }
        if (cstmt!=null) { cstmt.close(); cstmt=null; }
      }
  catch (SQLException e)
   { throw new ProcessException(e); }
}

private void setFieldNames() throws ProcessException
{ if (fieldNames != null) return;
  if (fmd==null) return;
  if (logger.LEVEL3) logger.printres("EXTRACTING_FIELD_NAMES_FROM_RS");
  ArrayList colNames = new ArrayList();
  //important - col from 1 to colCount (jdbc col in sql start from 1 !!!)
  for (int i=1; i<=fmd.columnCount(); i++)
   { String colName = fmd.name(i);
     colNames.add(colName);
     if (logger.LEVEL3) logger.printres("FIELD_NAME"," ",colName);
   }
  fieldCount = colNames.size();
  fieldNames = new String[fieldCount];
  colNames.toArray(fieldNames);
}//setFieldNames

public String[] getFieldNames() throws ProcessException
{ setFieldNames();
  return fieldNames;
}

//reads the result set record by record
public MemoryProcessRecord getNextResultRecord() 
                           throws ProcessException
{ if (rs == null) return null;
  try {
       boolean hasMore = rs.next();
       if (!hasMore) 
        { if (logger.LEVEL2) logger.printres("COMPLETED_PROCESSING_RS"); 
          //result set is not closed here
          return null; }
       else
       { if (logger.LEVEL3) logger.printres("RESULT_RECORD_NUM",""+(++rsRecordCounter));        
         // This also sets fieldCount, which sizes the record.
         setFieldNames(); //explicit field names
         MemoryProcessRecord result = new MemoryProcessRecord();
         result.fields = new String[fieldCount];
         //run col by col !!! extract data as x.rs col starts from 1 
         for (int ci=1; ci<=fmd.columnCount(); ci++)
          { String colValue="", colName=fmd.name(ci);
            //columns defined as blobs in the query are exported
            if ((bed!=null) && bed.isDefinedAsBlob(colName))
             colValue = BlobExporter.exportBlob(request,rs,ci,bed);
            else if (fmd.goodForXml(ci))
          { if (fmd.isClob(ci))
             { Clob clob = rs.getClob(ci);
               if (clob==null) colValue = "";
               else
                { colValue = clob.getSubString(1, (int) clob.length());
                }
             }
            else colValue = rs.getString(ci);
          }//get for writing to xml
           else colValue = "{"+fmd.type(ci)+"_DATA}";
          // JDBC columns start at 1, while the array starts at 0.
          result.fields[ci-1] = colValue;
          if (logger.LEVEL3) logger.print("  "+fixedWidth(colName)+" : "+colValue);
         }//for
       return result; 
     }//hasMore
  }//try
  catch (SQLException  ex)
    { throw new ProcessException(ex); }
  catch (BlobExportException be)
    { throw new ProcessException(be); }
}

/**
 * Pads to 19 spaces and then cuts to 20 characters, so log columns line up.
 */
private String fixedWidth(String s)
{ return (s+"                   ").substring(0,20);
}

}
