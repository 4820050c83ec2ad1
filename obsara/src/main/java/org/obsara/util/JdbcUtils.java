package org.obsara.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.obsara.cache.VariablePool;
import org.obsara.evaluator.Vars;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;

/**
* Jdbc SQL statement utilities.
*/
public class JdbcUtils
{

  /**
   * Rewrites the special column aliases of a select statement so that
   * setFields can assign the selected values. An alias written as
   * <code>as v:name</code>, <code>as p:name</code>, <code>as s:name</code>
   * or <code>as f:name</code> becomes <code>vpool_name</code>,
   * <code>ppool_name</code>, <code>spool_name</code> or
   * <code>fpool_name</code>. Only the part before the <code>from</code>
   * keyword is examined; quoted text and parenthesized subqueries are
   * left untouched.
   * The prefixes are assigned as follows:
   * Process Fields          -> pool_ or fpool_
   * Page Pool Variables     -> vpool_
   * Page Variables          -> ppool_
   * Session Variables       -> spool_
   */
  public static String arrangeSpecialSQL(String sql)
  {
    // q is true inside single quotes; level is the current parenthesis depth. Both suppress
    // rewriting.
    boolean q=false; int level=0;
    StringBuffer buf=null;
    int len=sql.length();
    for(int i=0;i<len;i++)
    {
      char c=sql.charAt(i);
      if(q)
      {
        //we are in quotes
      }
      else if(level!=0)
      {
        //we are in braces of a subquery
      }
      else
      {
        // The i>9 bound keeps the look-back indexes i-2 through j-2 in range; aliases in the first
        // ten characters are not rewritten.
        if(c==':'&&i>9)
        {
          char p=sql.charAt(i-1);
          if(p=='v'||p=='p'||p=='s'||p=='f')
          {
            int j=i-2;
            if(sql.charAt(j)<=' ')//spaced
            {
              j--;
              while(j>9&&sql.charAt(j)<=' ')j--;
              if(j>9&&sql.charAt(j-2)<=' ')//space before the as keyword
              {
                char c1=Character.toLowerCase(sql.charAt(j-1));
                char c2=Character.toLowerCase(sql.charAt(j));
                if(c1=='a'&&c2=='s')
                {
                  if(buf==null)
                  {
                    // buf is created lazily with the text before the ':'. The prefix letter
                    // already copied stays, so "as v:x" becomes "as vpool_x".
                    buf=new StringBuffer(sql.substring(0,i));
                  }
                  buf.append("pool_");
                  // The ':' itself is skipped and not appended.
                  continue;
                }
              }
            }
          }
        }

        // The "from" check needs whitespace on both sides; the rest of the text after it is copied
        // without examination.
        if((c=='m'||c=='M')&&i+1<len&&i>10&&sql.charAt(i+1)<=' ')
        {
          //we are at "m" of from keyword
          char x=sql.charAt(i-1);
          if(x=='o'||x=='O')
          {
            x=sql.charAt(i-2);
            if(x=='r'||x=='R')
            {
              x=sql.charAt(i-3);
              if(x=='f'||x=='F')
              {
                x=sql.charAt(i-4);
                if(x<=' ')
                {
                  //if buf is null there is no change on string
                  if(buf==null)return sql;
                  buf.append(sql.substring(i));
                  return buf.toString();
                }
              }
            }
          }
        }
      }
      // An unchanged statement returns the original string, because buf is null until the first
      // rewrite.
      if(buf!=null)buf.append(c);
      if(c=='\'')
      {
        q=!q;
      }
      else if (c=='(')
      {
        level++;
      }
      else if(c==')')
      {
        level--;
      }
    }
    if(buf==null)return sql;
    return buf.toString();
  }


  /**
   * Assigns each column of the first row to a process field, pool, page or session variable
   * according to its alias prefix; with no row every target gets "". The prefix match ignores case
   * but the remaining name keeps its case. Columns without a known prefix are ignored.
   */
  public static void setFields(ResultSet rs, ProcessRecord prec,
      ObsaRaRequest request,org.obsara.log.Logger logger)
      throws Exception
  {
    ResultSetMetaData rsmd = rs.getMetaData();
    // The cursor is advanced once; only the first row is ever read.
    boolean hasResult = rs.next();//fields are set from the first row of the
    //result set
    int cc = rsmd.getColumnCount();
    VariablePool vpool=request.getVPool();
    Vars vars=request.getVars();
    for (int ci = 1; ci <= cc; ci++)
    {
      String colName = rsmd.getColumnLabel(ci);
      if (colName == null || colName.trim().length() == 0)
      {
        colName = rsmd.getColumnName(ci);
      }
      String colValue = "";
      if (hasResult)
      {
        colValue = rs.getString(ci);
        if (colValue == null)
        {
          colValue = "";
        }
      }
      String colname = colName.toLowerCase();
      // fpool_ must be tested before pool_ would matter, but since "fpool_" does not start with
      // "pool_" the order only affects readability.
      if (colname.startsWith("fpool_"))
      {
        colName = colName.substring(6);
        // prec and logger are dereferenced only for a matching prefix, so callers passing null (as
        // executeSQL does) must not produce fpool_ or pool_ columns, and must not produce any
        // prefixed column when logger is null.
        prec.setField(colName, colValue);
        if (logger.LEVEL2)
        {
          logger.printres("PROCESS_FIELD_SET_TO", colName, colValue);
        }
      }
      else if (colname.startsWith("vpool_"))
      {
        colName = colName.substring(6);
        vpool.put(colName, colValue);
        if (logger.LEVEL2)
        {
          logger.printres("POOL_VARIABLE_SET_TO", colName, colValue);
        }
      }
      else if (colname.startsWith("ppool_"))
      {
        colName = colName.substring(6);
        vars.setPageVar(colName, colValue);
        if (logger.LEVEL2)
        {
          logger.printres("PAGE_VARIABLE_SET_TO", colName, colValue);
        }
      }
      else if (colname.startsWith("spool_"))
      {
        colName = colName.substring(6);
        vars.setSessionVar(colName, colValue);
        if (logger.LEVEL2)
        {
          logger.printres("SESSION_VARIABLE_SET_TO", colName, colValue);
        }
      }
      else if (colname.startsWith("pool_"))
      {
        colName = colName.substring(5);
        prec.setField(colName, colValue);
        if (logger.LEVEL2)
        {
          logger.printres("PROCESS_FIELD_SET_TO", colName, colValue);
        }
      }
    }
  }

  public static String trimSQLComments(String query)
  {
    int start=-1;
    char q=' ';
    boolean inLineComment=false;
    boolean inBlockComment=false;
    for(int i=0;i<query.length();i++)
    {
      char c=query.charAt(i);
      // For i=0 the previous character counts as a space, so a comment opener cannot match at the
      // start.
      char pc=i>0?query.charAt(i-1):' ';
      if(inBlockComment||inLineComment)
      {
        if(inBlockComment&&(c=='/'&&pc=='*'))
        {
          return cutComment(query,start,i+1);
        }
        else if(inLineComment&&(c=='\n'))
        {
          return cutComment(query,start,i);
        }
      }
      else if(c=='\'')
      {
        if(q=='\'')
        {
          q=' ';
        }
        else
        {
          q='\'';
        }
      }
      else if(q==' '&&c=='*'&&pc=='/')
      {
        inBlockComment=true;
        start=i-1;
      }
      else if(q==' '&&c=='-'&&pc=='-')
      {
        inLineComment=true;
        start=i-1;
      }
    }
    // A line comment running to the end of the text is cut off as well.
    if(inLineComment)
    {
      return cutComment(query,start,query.length());
    }
    return query;
  }

  private static String cutComment(String str,int start,int end)
  {
    return trimSQLComments(str.substring(0,start)+str.substring(end)).trim();
  }

  public static void main(String[] args)
  {
    System.out.println(trimSQLComments(
        " /* EXPORT SKJH SK JS \nKJH -- S KJS KJS KSJ K*/        \n   SELECT AA,BB \n WHERE --X = 'A/*A*/'"));
  }

}
