/*
 * Builds an ADOM from a configured data source once per processed record. prepare reads dsname,
 * adomName and force from the process configuration and collects every other parameter into
 * dsparams, except those named dsname, adomName, scope or force. processRecord resolves all of
 * them against the current request, hands the extra ones to an ADOMBuilder as call parameters and
 * runs the build. prepare must run first, since processRecord reads the fields it fills.
 * finalizeProcess does nothing.
 */
package org.obsara.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.evaluator.ADOMName;
import org.obsara.util.XString;

/**
 * Creates ADOM from DataSource.
 */
public class InvokeDataSourceProcess extends Process {

	ConfigParameter dsname;
  ConfigParameter adomName;
  ConfigParameter force;
  ConfigParameter[] dsparams;

	public void prepare() throws ProcessException {
    try {
      if (logger.LEVEL1) {
        logger.printres("PROCESS_STARTED", callDef.getStepCaption() );
      }
      dsname=processConfig.getParameter("dsname");
      adomName=processConfig.getParameter("adomName");
      force=processConfig.getParameter("force");

      ArrayList al=new ArrayList();
      Iterator itr=processConfig.getParameters().entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry me=(Map.Entry)itr.next();
        String name=(String)me.getKey();
        // Padding with spaces makes the lookup match whole names only. For "dsname" the probe "
        // dsname " is found, while for "ds" the probe " ds " is not, so "ds" stays a data-source
        // parameter.
        if (" dsname adomName scope force ".indexOf(" "+name+" ")==-1) {
          al.add(me.getValue());
        }
      }
      // The parameters keep the order in which the configuration map's entry iterator returned
      // them.
      dsparams= new ConfigParameter[al.size()];
      al.toArray(dsparams);

      if (logger.LEVEL2) {
        String logstr="\n dsname    : "+dsname
            +"\n adomName  : "+adomName
            +"\n force     : "+force;

        for (int i=0; i<dsparams.length; i++) {
          ConfigParameter cp=dsparams[i];
          logstr+="\n "+XString.fixed(cp.getName(),20)
              +" : "+cp.toString();
        }

        logger.printres("PROCESS_PARAMETERS", logstr );
      }

    }
    catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }

	}

	public void processRecord(ProcessRecord prec) throws ProcessException {
    try {
      String dsName=dsname.resolve(request).stringValue();
      // adomName may be absent, and stringValue(null) then yields null. The null check further
      // down uses this to choose between naming the ADOM and calling saveAdom.
      String adomNameValue=adomName.resolve(request).stringValue(null);
      ADOMName adom=new ADOMName(adomNameValue);
      boolean forceValue=force.resolve(request).booleanValue(false);

      String logstr="";
      HashMap callParams=new HashMap();
      for (int i=0; i<dsparams.length; i++) {
        ConfigParameter cp=dsparams[i];
        // An unresolved extra parameter is passed as "" rather than left out, so the builder
        // receives every key collected in prepare.
        String value=cp.resolve(request).stringValue("");
        if (logger.LEVEL2) {
          logstr+="\n "+XString.fixed(cp.getName(),20)
              +" : "+value;
        }
        callParams.put(cp.getName(), value);
      }
      if (logger.LEVEL2) {
        // The fixed parameters are put in front of the extra ones so they lead the log entry.
        logstr="\n dsname    : "+dsName
            +"\n adomName  : "+adom.getName()
            +"\n scope     : "+adom.getScope()
            +"\n force     : "+forceValue
            +logstr;
        logger.printres("PROCESS_PARAMETERS_LINE_RESOLVED", logstr);
      }

      DataSourceConfig dsconfig=DataSourceManager.getDataSourceConfig(request, dsName);
      ADOMBuilder builder=new ADOMBuilder(request, dsconfig, logger);
      // With an explicit name, the builder gets the name and scope parsed by ADOMName; otherwise
      // saveAdom is called.
      if (adomNameValue!=null) {
        builder.setAdomName(adom.getName());
        builder.setScope(adom.getScope());
      }
      else {
        builder.saveAdom();
      }
      // This applies to both branches, so a parsed scope other than ' ' is also set after
      // saveAdom.
      if (adom.getScope()!=' ') {
        builder.setScope(adom.getScope());
      }

      if (logger.LEVEL2) {
        logger.printres("BUILDING_ADOM_FROM_DATASOURCE", dsName, adomNameValue);
      }

      builder.setCallParameters(callParams);
      try {
        builder.build(forceValue);
      }
      catch (Exception ex) {
        throw new ProcessException(ex);
      }

      if (logger.LEVEL2) {
        logger.printres("BUILDING_ADOM_FROM_DATASOURCE_COMPLETED", dsName);
      }
    }
    catch (Exception ex) {
      throw new ProcessException(ex);
    }
	}

	public void finalizeProcess() throws ProcessException {
	}

}
