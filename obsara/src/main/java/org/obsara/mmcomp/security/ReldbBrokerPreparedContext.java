/*
 * Runs named SQL patterns of a ReldbSecurityBroker over one JDBC connection. The object also
 * serves as the symbol resolver that fills the patterns' placeholders. Callers set parameters
 * through setProperty or setValue, then call exec or execQ with a pattern name. Both push this
 * object as an assistant resolver and push the connection as "current.jdbc.connection" on the
 * request, run the pattern's SQL, then pop both again in a finally block. During resolution,
 * getValue answers from the local parameters first and otherwise from the broker's security
 * configuration.
 */
package org.obsara.mmcomp.security;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.evaluator.SymbolResolver;
import org.obsara.exception.ExceptionUtils;
import org.obsara.exception.ObsaRaException;
import org.obsara.log.ConsoleLogger;
import org.obsara.log.Logger;
import org.obsara.security.broker.BrokerCommunicationContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;
import org.obsara.util.JdbcUtils;
import org.obsara.util.XString;

class ReldbBrokerPreparedContext extends BrokerCommunicationContext implements SymbolResolver
{
  protected ReldbSecurityBroker			broker;
  protected ObsaRaRequest				request;
  protected Connection							con; 
  
  /**
   * Values that getValue consults before the broker configuration; setProperty and setValue fill
   * them and clearProperties empties them.
   */
  protected Properties							params	= new Properties();
  protected Logger									logger;
  
  
  protected void exec(String pattern) throws Exception
  {
    SqlPattern	spat	= (SqlPattern)broker.patterns.get( pattern );
    if (spat == null) throw new Exception("reldb broker > Pattern '"+pattern+"' is missing");
    // SqlPattern stores a blank SQL body as null, so a pattern defined with an empty body runs
    // nothing and is not an error.
    if (spat.getSql() == null) return; // nothing to do

    if (logger.LEVEL2) logger.print("Execute Pattern '"+pattern+"' with parameters "+spat.printParameters(params));
    // The pops in the finally block mirror these pushes, so the request's resolver stack and
    // connection entry are restored even when the query throws.
    request.getSymbolResolver().pushAssistant( this );
    request.push("current.jdbc.connection", con);
    try
    {
      executeReldbQuery(spat.getSql());
    }
    finally
    {
      request.getSymbolResolver().popAssistant();
      request.pop("current.jdbc.connection");
    }
  }
  /**
   * Works like exec but returns the ResultSet of the last plain SELECT or SHOW statement. It
   * returns null when the pattern has no SQL or when no statement of that kind runs.
   */
  protected ResultSet execQ(String pattern) throws Exception
  {
    SqlPattern	spat	= (SqlPattern)broker.patterns.get( pattern );
    if (spat == null) throw new Exception("reldb broker > Pattern '"+pattern+"' is missing");
    if (spat.getSql() == null) return null; // nothing to do

    if (logger.LEVEL2) logger.print("Execute Pattern '"+pattern+"' with parameters "+spat.printParameters(params));
    request.getSymbolResolver().pushAssistant( this );
    request.push("current.jdbc.connection", con);
    try
    {
      return executeReldbQuery(spat.getSql());
    }
    finally
    {
      request.getSymbolResolver().popAssistant();
      request.pop("current.jdbc.connection");
    }
  }
  
  
  /**
   * Splits the resolved pattern into statements through MScriptResolver, which uses the request's
   * resolver stack, now including this object. The statements run in order on one Statement,
   * created when the first one needs it. On any failure the statement is closed, the message,
   * stack trace and failing part are logged, and the error is rethrown as ObsaRaException.
   */
  private ResultSet executeReldbQuery(String query) throws ObsaRaException
  {
    Statement statement	= null;
    ResultSet resultSet	= null;
    String	querypart	= null;
    try
    {
      MScriptResolver	resolver	= new MScriptResolver( query, request.getSymbolResolver(), ';' );
      resolver.setSqlInjectionCheck(true);
      querypart	= resolver.nextStatement();
      while (querypart != null)
      {
        if (logger.LEVEL2) logger.print("Query part : "+querypart);
        // Case matters: only the exact prefix "selecT" takes this branch, which copies the row
        // fields into the request. "SELECT" and "select" take the next branch instead.
        if (querypart.startsWith("selecT"))
        {
          // special select: its fields are copied into the request
          querypart	= JdbcUtils.arrangeSpecialSQL(querypart);
          querypart	= querypart.replaceAll("vpool:", "vpool_");
          if (statement == null) statement	= con.createStatement();
          ResultSet		rs	= statement.executeQuery( querypart );
          if (rs != null) JdbcUtils.setFields( rs, null, request, new ConsoleLogger("",0) );
        }
        else if (querypart.startsWith("SELECT") || querypart.startsWith("select") || querypart.startsWith("SHOW") || querypart.startsWith("show"))
        {
          if (statement == null) statement	= con.createStatement();
          // All queries share one Statement and each result replaces the last, so with two such
          // queries only the second result is returned.
          resultSet	= statement.executeQuery( querypart );
        }
        else
        {
          if (statement == null) statement	= con.createStatement(); 
          statement.execute( querypart );
        }
        querypart	= resolver.nextStatement();
      }
      resolver.setSqlInjectionCheck(false);
      // A returned ResultSet keeps its Statement open, because JDBC closes a statement's result
      // set when the statement is closed. The statement is closed here only when nothing is
      // returned.
      if (resultSet != null) return resultSet;
      statement.close();
      return null;
    }
    catch (Exception ex)
    {
      try { if (statement != null) statement.close(); }
      catch (SQLException sqle){ sqle.printStackTrace(); }
      SystemContext.logger().print("reldb broker > ERROR! ----- \n"+ex.getMessage() +"\n---------\n"+  ExceptionUtils.getStackTrace(ex)+"\n---------\n"+ querypart+"\n---------\n"  );
      throw new ObsaRaException( ex );
    }
  }
  
  
  
  @Override
  public void setProperty( String name, String value )
  {
    // Values pass through XString.safe before storage, whereas setValue stores its value
    // unchanged.
    params.setProperty(name, XString.safe(value) );
  }
  public boolean hasProperty( String name )
  {
    return params.getProperty(name) != null;
  }
  @Override
  public void clearProperties(  )
  {
    params.clear();
  }
  
  
  public int getType( String symbol ) throws EvaluationException
  {
    return 0;
  }

  /**
   * Looks the symbol up in params first. Only when it is absent is the symbol resolved as a
   * parameter of the broker's security configuration against the current request, with null as the
   * string default. A configuration failure surfaces as EvaluationException.
   */
  public String getValue( String symbol ) throws EvaluationException
  {
    String    value   = params.getProperty(symbol, null);

    // if not available, resolve via the def.
    if (value == null)
    {
      try
      {
        value = broker.sbconfig.getParameter(symbol).resolve(request).stringValue(null);
      }
      catch (ConfigParameterException ex)
      {
        throw new EvaluationException( ex );
      }
    }
    return value;
  }
  public String getStringValue( String symbol ) throws EvaluationException
  {
    return getValue(symbol);
  }

  public double getNumberValue( String symbol ) throws EvaluationException { throw new UnsupportedOperationException("Not supported yet."); }

  public boolean getBoolValue( String symbol ) throws EvaluationException { throw new UnsupportedOperationException("Not supported yet."); }

  public void setValue( String symbol, String value ) throws EvaluationException
  {
    params.setProperty(symbol, value);
  }


}// class ReldbBrokerPreparedContext
