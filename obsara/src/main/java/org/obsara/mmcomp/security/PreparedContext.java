/*
 * Runs SQL text on one JDBC connection after replacing each @{name} symbol with a value from a
 * Properties pool. exec splits the text on ';' and runs each part that is not blank through one
 * Statement. execQ runs a single query and returns its ResultSet. Both call resolve first, and
 * resolve doubles single quotes in every value it inserts.
 */
package org.obsara.mmcomp.security;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.obsara.security.broker.SecurityBrokerException;
import org.obsara.util.StringParser;

class PreparedContext
{
  protected BrokerInitialContext c;
  protected Connection con;
  protected Properties pool;

  protected PreparedContext(BrokerInitialContext c, Connection con, Properties pool)
  {
    this.c = c;
    this.con = con;
    this.pool = pool;
  }

  protected void exec(String sql)
    throws Exception
  {
    Statement stmt = con.createStatement();

    // Execute each ';' separated statement
    StringParser sp = new StringParser(sql, ';');
    while (!sp.eos())
    {
      String s = resolve(sp.nextItem());
      // Pieces that are blank after resolving are skipped, so empty fragments between semicolons
      // never reach the driver.
      if (s.trim().length()>0)
      {
        if (c.debug)
          System.out.println("Update SQL :"+s);
        stmt.execute(s);
      }
    }

    stmt.close();
  }

  protected ResultSet execQ(String sql)
    throws Exception
  {
    Statement stmt = con.createStatement();

    String resolvedSql = resolve(sql);
    resolvedSql = resolvedSql.trim();
    if (resolvedSql.endsWith(";"))
      resolvedSql = resolvedSql.substring(0, resolvedSql.length()-1);

    if (c.debug)
      System.out.println("Select SQL :"+resolvedSql);

    // The Statement is left open because closing it would also close the returned ResultSet.
    return stmt.executeQuery(resolvedSql);
  }

  private String safeval(String s)
  {
    if (s==null)
      return "";
    return s;
  }

  private static String quoteval(String s)
  {
    return s.replace("'", "''");
  }

  // Replaces each @{name} symbol in the sql with its value from the pool
  private String resolve(String sql)
  throws SecurityBrokerException
  {
    int i = sql.indexOf("@{");
    while (i>-1)
    {
      int j = sql.indexOf("}", i+2);
      if (j>-1)
      {
        String sym = sql.substring(i+2, j);
        String val;
        // For example, with userid=5 and _setvar_userid=7 in the pool, @{userid} becomes 5, but
        // @{x} with _setvar_x=a and x=b becomes a.
        if (" userid username email fullname password disabled roleid rolename roledescr cpid cpname cpdescr ".indexOf(" "+sym+" ")>-1)
        {
          // built-in symbols prefer the plain value over the "_setvar_" one
          val = pool.getProperty(sym);
          if (val==null)
          {
            val = safeval(pool.getProperty("_setvar_"+sym));
          }
        }
        else
        {
          val = pool.getProperty("_setvar_"+sym);
          if (val==null)
            val = safeval(pool.getProperty(sym));
        }
        val = quoteval(val);
        sql = sql.substring(0, i)+val+sql.substring(j+1);
        // The next search starts after the inserted value, so an @{...} inside a value is never
        // expanded again.
        i = sql.indexOf("@{", i+val.length());
      }
      else
        throw new SecurityBrokerException("Corrupt sql pattern. '}' is missing");
    }
    return sql;
  }
}
