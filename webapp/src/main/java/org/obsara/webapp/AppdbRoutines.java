package org.obsara.webapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stored procedures of the embedded database appdb, made known to H2 with CREATE ALIAS in
 * db/appdb.sql. H2 returns the OUT parameters of a call as the columns of the routine's result:
 * the value of parameter n is column n of its first row.
 */
public class AppdbRoutines
{
  /**
   * ITEM_COUNT(prefix IN, count OUT): the number of items whose name starts with prefix (all items
   * for an empty prefix). The second argument only holds the place of the OUT parameter.
   */
  public static ResultSet itemCount(Connection conn,String prefix,String count)
      throws SQLException
  {
    // The columns follow the OUT parameters in order. Column 1 echoes prefix and column 2 holds
    // the count as text, so both are VARCHAR.
    SimpleResultSet result=new SimpleResultSet();
    result.addColumn("PREFIX",Types.VARCHAR,64,0);
    result.addColumn("COUNT",Types.VARCHAR,16,0);
    // H2 first calls the routine only to learn its columns
    if(conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))return result;
    PreparedStatement stmt=conn.prepareStatement("SELECT COUNT(*) FROM ITEM WHERE NAME LIKE ?");
    try
    {
      // A null prefix counts like an empty one and matches every name. Prefix "ab" becomes the
      // pattern "ab%". A % or _ inside prefix also acts as a LIKE wildcard.
      stmt.setString(1,(prefix==null?"":prefix)+"%");
      ResultSet rs=stmt.executeQuery();
      // COUNT(*) always gives exactly one row, so the result of next() is not checked.
      rs.next();
      // The row carries prefix as it was given, null included, and not the LIKE pattern.
      result.addRow(prefix,rs.getString(1));
    }
    finally
    {
      // Closing the statement also closes rs.
      stmt.close();
    }
    return result;
  }

  /**
   * PKG_USER_CONTEXT.SET_ATTRIBUTE(name IN, value IN): stand-in of the Oracle package that sets an
   * attribute of the application context. The attribute goes into PKG_USER_CONTEXT.ATTRIBUTES, a
   * temporary table of the connection's own session, so that it lasts as long as the session as a
   * context attribute does; a second call for the same name replaces the value.
   */
  public static void setAttribute(Connection conn,String name,String value)
      throws SQLException
  {
    // KEY (NAME) makes MERGE update the row of an existing name and insert a new row otherwise.
    PreparedStatement stmt=conn.prepareStatement("MERGE INTO PKG_USER_CONTEXT.ATTRIBUTES KEY (NAME) VALUES (?, ?)");
    try
    {
      stmt.setString(1,name);
      stmt.setString(2,value);
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }
}
