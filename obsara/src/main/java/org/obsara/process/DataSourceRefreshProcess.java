/*
 * Rebuilds named data sources. prepare reads the dataSources parameter once, and processRecord
 * resolves it against the request for every record and builds each listed source through an
 * ADOMBuilder.
 */
package org.obsara.process;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.util.StringParser;

public class DataSourceRefreshProcess extends Process {

	
	ConfigParameter dataSources; // comma separated list of "name language force" data source definitions
	
	public void prepare() throws ProcessException {

		try {
			if (logger.LEVEL1)
				logger.printres("PROCESS_STARTED", callDef.getStepCaption());
			
			dataSources = processConfig.getParameter("dataSources");
			
			if (logger.LEVEL2)
				logger.printres("PROCESS_PARAMETERS", "\n dataSources    : " + dataSources);
			
		} catch (ConfigParameterException ex) {
			throw new ProcessException(ex);
		}
	}

	
	public void processRecord(ProcessRecord prec) throws ProcessException {
		
		// Any failure, whether in the lookup or in the build, is wrapped in a ProcessException and
		// stops the remaining entries.
		try {
			String DsNames = dataSources.resolve(request).stringValue();
			
			if (dataSources.hasMScript() && logger.LEVEL2) {
				logger.printres("PROCESS_PARAMETERS_LINE_RESOLVED", "\n dataSources    : " + DsNames);
			}
			
			// Entries are comma separated, and each holds a space-separated name, language and
			// force flag; for example, "customers en true" names the source customers, the
			// language en and a forced rebuild.
			StringParser parser = new StringParser(DsNames, ',');
			parser.trimmed();
			while (parser.hasMore()) {
				StringParser defpar = new StringParser(parser.nextItem(), ' ');
				String dsname = defpar.nextItem();
				String lang = defpar.nextItem();
				boolean force = defpar.nextItemAsBoolean();
				
				DataSourceConfig dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);
				
				ADOMBuilder builder = new ADOMBuilder(request, dsconfig, logger);
				String adomName = dsname;
				// Only a language-sensitive source whose scope isn't 'r' gets a per-language ADOM
				// name, for example customers_en; otherwise the source name is used.
				if (dsconfig.getScope() != 'r' && dsconfig.isLanguageSensitive()) {
					adomName = dsname + "_" + lang;
					builder.setAdomName(adomName);
	                            if (logger.LEVEL2) logger.print("  ADOM Name : " + adomName);
				}

	                        if (logger.LEVEL2) logger.printres("REFRESHING_DATASOURCE",dsname, adomName, (force+""));
				
				builder.build(force);

	                        if (logger.LEVEL2) logger.printres("REFRESHING_DATASOURCE_COMPLETED");
			}
		} catch (Exception ex) { throw new ProcessException(ex); }

	}

	
	public void finalizeProcess() throws ProcessException {}
}
