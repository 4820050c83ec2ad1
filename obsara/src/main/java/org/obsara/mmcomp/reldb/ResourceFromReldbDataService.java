/*
 * Runs a configured SQL query on a named JDBC connection and rebuilds the given ADOM from the
 * rows, adding one child node per row. Optional settings read column 2 as a Clob and resolve its
 * text as MScript. SQL and configuration failures are rethrown as ReldbException with distinct
 * codes.
 */
package org.obsara.mmcomp.reldb;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.JdbcConnection;

//loads text resources from a relational database:
//the first column holds the resource code, the second one the text
public class ResourceFromReldbDataService implements DataService
{ 

  public void doService(ADOM adom, DataServiceContext dsc)
         throws ServiceException
  { try {
    
        // Clearing first means a repeated call replaces the earlier nodes instead of appending to
        // them.
        adom.clear();

        ObsaRaRequest request = dsc.getRequest();
        DataSourceConfig dsconfig = dsc.getDataSourceConfig();
        String conName = dsconfig.getParameter("conn").resolve(request).stringValue();
        String sql = dsconfig.getParameter("SQL").resolve(request).stringValue();
        // MScript and Clob both default to false when they are not configured.
        boolean mscript = dsconfig.getParameter("MScript").resolve(request).booleanValue(false);
        boolean isClob = dsconfig.getParameter("Clob").resolve(request).booleanValue(false);

        ADOMNode rootNode = adom;

        Connection con;
        try { con = JdbcConnection.getConnection(request,conName); }
        catch (Exception e)
         { throw new ReldbException("UNABLE_TO_CONNECT_WITH_CON", 
                                    new String[] {conName}, e);
         } 

        //loop, split to codes and text
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        String rcode, rtext;
        while (rs.next())
         { rcode = rs.getString(1);
           // The whole Clob is read through its 1-based getSubString. A null Clob yields "".
           if (isClob)
           { Clob clob = rs.getClob(2);
             if (clob==null) { rtext = ""; }
             else {      
             rtext = clob.getSubString(1, (int) clob.length());
             }
            }
           else
            rtext = rs.getString(2); 
           // A resolution failure reports the unresolved text in the error.
           if (mscript) try { rtext = request.resolve(rtext); }
                        catch (Exception e)
                         { throw new ReldbException("RESOURCE_TEXT_MSCRIPT_ERROR", new String[] { rtext }, e); }
           // Rows whose code is null or empty are skipped, and a null text is stored as "".
           if ((rcode!=null) && (rcode.length() > 0))
            { ADOMNode node = new ADOMNode(rcode, safe(rtext));
              rootNode.addNode(node);
            }
         } //while
         // These are reached only after every row has been read. The connection is not closed
         // here.
         rs.close();
         stmt.close();
         }
    catch (SQLException e)
     { throw new ReldbException("RESOURCE_FROM_RELDB_SQL_ERROR", null, e); }
    catch (ConfigParameterException e) {
            throw new ReldbException("RESOURCE_FROM_RELDB_CONFIGURATION_ERROR", null, e); }   

  }//doService

  private String safe(String s) 
   { return (s==null)?"":s; }

}
