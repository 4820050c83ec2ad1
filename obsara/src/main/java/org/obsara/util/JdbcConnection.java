/*
 * Opens JDBC connections described by named configuration entries. It tries a JNDI data source
 * first and uses DriverManager with the configured driver class and URL when no JNDI name is set
 * or that attempt yields no connection. When a request is given, each parameter is resolved
 * against it and the connection is kept in a per-request pool stored as a request attribute, so
 * later calls in the same request reuse the open connection. A newly pooled connection runs its
 * firstSQL script through executeSQL. releaseRequestConnections later runs each stored lastSQL and
 * closes the pooled connections. Without a request nothing is pooled, and the caller closes the
 * connection with releaseConnection.
 */
package org.obsara.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.sql.DataSource;

import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;

/**
* Helper class for jdbc connection tasks.
*/
public class JdbcConnection
{
  /**
   * Request attribute name under which the per-request connection pool is stored.
   */
  private final static String REQUEST_CONNECTION_POOL="obsara.jdbc.connection.pool";
  /**
   * Without a request, parameters are read unresolved and the connection is not pooled.
   */
  public static Connection getConnection(String conName)
      throws JdbcConnectionException
  {
    return getConnection(null,conName);
  }
  /**
   * Both a configuration error and a missing entry become JdbcConnectionException, with different
   * message keys but both carrying conName.
   */
  public static Connection getConnection(ObsaRaRequest request,String conName)
      throws JdbcConnectionException
  {
    Config config=null;
    try
    {
      config=ConfigManager.getConfig("jdbcConnection",conName);
    }
    catch(ConfigurationException ex)
    {
      throw new JdbcConnectionException("DATASOURCE_HAS_INVALID_PARAMS",
          new String[] {conName},ex);
    }
    if(config==null)
    {
      throw new JdbcConnectionException("JDBC_CON_CONFIG_HAS_INVALID_PARAMS",
          new String[] {conName},null);
    }
    return getConnection(request,config);

  }

  private static String safe(String str)
  {
    if(str==null)return "";
    return str;
  }

  public static Connection getConnection(ObsaRaRequest request,Config config)
      throws JdbcConnectionException
  {
    try
    {
      String conName=null,jndiName=null,jdbcDriver=null,databaseURL=null;
      String userName=null,password=null;
      boolean autoCommit=true;
      String firstSQL=null,lastSQL=null;
      // With a request, each parameter is resolved against it before being read. The password
      // defaults to "" and autoCommit defaults to true.
      if(request!=null)
      {
        jndiName=config.getParameter("jndids").resolve(request)
            .stringValue(null);
        jdbcDriver=config.getParameter("driver").resolve(request)
            .stringValue(null);
        databaseURL=config.getParameter("dburl").resolve(request)
            .stringValue(null);
        userName=config.getParameter("user").resolve(request).stringValue(null);
        password=config.getParameter("password").resolve(request)
            .passwordValue("");
        autoCommit=config.getParameter("autoCommit").resolve(request)
            .booleanValue(true);
        firstSQL=config.getParameter("firstSQL").resolve(request)
            .stringValue(null);
      }
      else
      {
        jndiName=config.getParameter("jndids").stringValue(null);
        jdbcDriver=config.getParameter("driver").stringValue(null);
        databaseURL=config.getParameter("dburl").stringValue(null);
        userName=config.getParameter("user").stringValue(null);
        password=config.getParameter("password").passwordValue("");
        autoCommit=config.getParameter("autoCommit").booleanValue(true);
        firstSQL=config.getParameter("firstSQL").stringValue(null);
      }
      // lastSQL is kept unresolved here; releaseRequestConnections resolves it against the request
      // when the connection is released.
      lastSQL=config.getParameter("lastSQL").stringValue(null);
      // Nulls become "" through safe, so the key is plain concatenation; for example name "db", no
      // JNDI name, driver "d", URL "u", user "x" and password "p" give "dbduxp".
      String conKey=config.getName()+safe(jndiName)+safe(jdbcDriver)
          +safe(databaseURL)+safe(userName)+safe(password);
      RequestConnectionPool rcpool=null;
      if(request!=null)
      {
        // A pooled connection that has since been closed is not returned; a new one is created and
        // added under the same key.
        rcpool=getRequestConnectionPool(request);
        Connection conn=rcpool.getConnection(conKey);
        if(conn!=null&&!conn.isClosed())
        {
          return conn;//found in request pool
        }
      }
      //if not found in pool try to create
      Connection result=null;
      // Any exception in this block is printed and swallowed, and a null connection also leaves
      // the block, so both cases continue to the DriverManager path below.
      if(jndiName!=null)
      {
        try
        {
          Context context=SystemContext.getInitialContext();
          DataSource jndids=(DataSource)context.lookup(jndiName);
          // Without a user name, the data source's own credentials are used.
          if(userName==null)
          {
            result=jndids.getConnection();
          }
          else
          {
            result=jndids.getConnection(userName,password);
          }
          if(result!=null)
          {
            result.setAutoCommit(autoCommit);
            if(request!=null)
            {
              // The connection is added to the pool before firstSQL runs, so it is already
              // registered for release by releaseRequestConnections.
              rcpool.add(conKey,result,lastSQL);
              if(firstSQL!=null&&firstSQL.trim().length()>0)
              {
                executeSQL(request,result,firstSQL);
                return result;
              }
            }
            return result;
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          result=null;
        }
      }
      // Loads the driver class so DriverManager can find it; failures here are wrapped in
      // JdbcConnectionException by the outer catch.
      Class.forName(jdbcDriver);
      if(userName!=null&&password!=null)
      {
        result=DriverManager.getConnection(databaseURL,userName,password);
      }
      else
      {
        result=DriverManager.getConnection(databaseURL);
      }
      if(result!=null)
      {
        result.setAutoCommit(autoCommit);
        if(request!=null)
        {
          rcpool.add(conKey,result,lastSQL);
          if(firstSQL!=null&&firstSQL.trim().length()>0)
          {
            executeSQL(request,result,firstSQL);
            return result;
          }
        }
      }
      return result;
    }
    catch(Exception ex)
    {
      // Every failure in this method, including SQL and class-loading errors, reaches the caller
      // as JdbcConnectionException.
      throw new JdbcConnectionException(ex);
    }
  }

  /**
   * Splits sql into ';'-separated parts and runs each part on conn. A part beginning with exactly
   * "selecT" is a special select: its aliases are rewritten and the first row of its result is
   * copied into request variables. A part wrapped in braces is run as a CallableStatement, and any
   * other part is run through a plain Statement.
   */
  private static void executeSQL(
      ObsaRaRequest request,Connection conn,String sql)
      throws Exception
  {
    MScriptResolver resolver=new MScriptResolver(
        sql,request.getSymbolResolver(),';');
    resolver.setSqlInjectionCheck(true);
    Statement stmt=null;
    CallableStatement cstmt=null;
    try
    {
      String querypart=resolver.nextStatement();
      while(querypart!=null)
      {
        // A part holding only a separator is skipped.
        if(querypart.trim().equals(";"))
        {
          querypart=resolver.nextStatement();
          continue;
        }
        // The prefix match is case-sensitive, so an ordinary "select" goes to the plain execute
        // branch and its results are not read.
        if(querypart.startsWith("selecT"))
        {
          querypart=JdbcUtils.arrangeSpecialSQL(querypart);
          // Turns aliases written as "vpool:" into the "vpool_" prefix that setFields recognises.
          querypart=querypart.replaceAll("vpool:","vpool_");
          // A single Statement is created lazily and reused for every non-callable part.
          if(stmt==null)stmt=conn.createStatement();
          ResultSet specialRs=stmt.executeQuery(querypart);
          if(specialRs!=null)
          {
            JdbcUtils.setFields(specialRs,null,request,null);
          }
        }
        else if(querypart.startsWith("{")&&querypart.endsWith("}"))
        {
          // Only one CallableStatement is open at a time; the previous one is closed before the
          // next is prepared.
          if(cstmt!=null)
          {
            cstmt.close();
          }
          cstmt=conn.prepareCall(querypart);
          cstmt.execute();
        }
        else
        {
          if(stmt==null)stmt=conn.createStatement();
          stmt.execute(querypart);
        }
        querypart=resolver.nextStatement();
      }
      resolver.setSqlInjectionCheck(false);
    }
    finally
    {
      // Errors while closing are printed rather than thrown, so they do not replace an exception
      // from the loop.
      try
      {
        if(stmt!=null)stmt.close();
        if(cstmt!=null)cstmt.close();
      }
      catch(SQLException sqle)
      {
        sqle.printStackTrace();
      }
    }
  }

  /**
   * Closes conn if it is still open. Any exception, including one from a null conn, is printed and
   * not rethrown.
   */
  public static void releaseConnection(Connection conn)
  {
    try
    {
      if(!conn.isClosed())
      {
        conn.close();
      }
    }
    catch(Exception e) {e.printStackTrace();}
  }

  /**
   * Creates the pool and stores it on first use, so every call in the same request shares one
   * pool.
   */
  private static RequestConnectionPool getRequestConnectionPool(ObsaRaRequest request)
  {
    RequestConnectionPool rcpool=(RequestConnectionPool)request.getAttribute(REQUEST_CONNECTION_POOL);
    if(rcpool==null)
    {
      rcpool=new RequestConnectionPool();
      request.setAttribute(REQUEST_CONNECTION_POOL,rcpool);
    }
    return rcpool;
  }

  /**
   * Runs each pooled connection's lastSQL, resolved against the request, and then closes the
   * connection. The finally block closes it even when lastSQL fails; the loop goes on with the
   * later connections, and the first such exception is rethrown after all have been released.
   */
  public static void releaseRequestConnections(ObsaRaRequest request)
      throws Exception
  {
    RequestConnectionPool rcpool=(RequestConnectionPool)
        request.getAttribute(REQUEST_CONNECTION_POOL);
    if(rcpool==null)return;
    rcpool.top();
    Exception failure=null;
    while (rcpool.next())
    {
      Connection conn=rcpool.getConnection();
      String sql=rcpool.getSQL();
      try
      {
        if(sql!=null)
        {
          executeSQL(request,conn,request.resolve(sql));
        }
      }
      catch(Exception e)
      {
        if(failure==null)failure=e;
      }
      finally
      {
        if(conn!=null)releaseConnection(conn);
      }
    }
    if(failure!=null)throw failure;
  }

}
