/*
 * Fills an ADOM with resource texts read from a relational database. After a licence check, it
 * resolves the conn, query and Clob parameters from the data source configuration and runs the
 * query on the named JDBC connection. It adds one node per row, named by column 1, with column 2
 * as its value. Connection, SQL and configuration failures are rethrown as I18NException with a
 * message code.
 */
package com.dalneto.mmcomp.i18n;

import com.dalneto.mmas.LicenceManager;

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
import org.obsara.util.JdbcConnectionException;

public class ReldbResourceDataService implements DataService {

	public void doService(ADOM adom, DataServiceContext ctx) throws ServiceException {

		try {

			if (!LicenceManager.getInstance().isLicenceValid("mor.I18N", ctx.getRequest())) {
				throw new I18NException("NO_LICENCE_AVAILABLE", new String[] { "mor.I18N" }, null);
			}

			// The ADOM is cleared before filling, so only this query's rows end up in it.
			adom.clear();

			ObsaRaRequest req = ctx.getRequest();
			DataSourceConfig config = ctx.getDataSourceConfig();
			
			String connName = config.getParameter("conn").resolve(req).stringValue();
			String query = config.getParameter("query").resolve(req).stringValue();
			boolean clob = config.getParameter("Clob").resolve(req).booleanValue(false);
			
			Connection conn = JdbcConnection.getConnection(req, connName);

			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(query);

			while (rs.next()) {
				String id = rs.getString(1);
				String text;
				if(clob){
					Clob dbClob = rs.getClob(2);
					// A null Clob gives an empty text; getSubString is 1-based, so (1, length)
					// reads the whole value.
					text = null == dbClob ? "" : dbClob.getSubString(1, new Long(dbClob.length()).intValue());
				} else {
					text = rs.getString(2);
				}
				// Rows with a null or empty id are skipped, and a null text becomes an empty
				// value.
				if(id != null && id.length() > 0) {
					adom.addNode(new ADOMNode(id, emptyIfNull(text)));
				}
			}

			rs.close();
			st.close();
			
		}
		catch (JdbcConnectionException ex) {
			throw new I18NException("CONNECTION_ERROR", null, ex);
		}
		catch (SQLException ex) {
			throw new I18NException("SQL_ERROR", null, ex);
		}
		catch (ConfigParameterException ex) {
			throw new I18NException("CONFIGURATION_ERROR", null, ex);
		}


	}
	
	private String emptyIfNull(String s) {
	  return s == null ? "" : s;
	}
	

}
