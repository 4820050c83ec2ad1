/*
 * Fills an ADOM by running a configured process template instead of Java code. It marks the ADOM
 * with "*fetch.again" so that ADOMBuilder re-reads the ADOM from its scope after the process runs.
 * The ADOM's name and scope are passed to the process as call parameters.
 */
package org.obsara.datasrc;

import java.util.HashMap;

import org.obsara.adom.ADOM;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.process.ExecutionManager;
import org.obsara.process.ProcessManagingException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * An example data source class which runs a process to generate
 * an ADOM, instead of coding the data service in Java.
 */
public class DataSourceTemplate implements DataService {

  public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException {
    try {
      adom.setValue("*fetch.again");

      DataSourceConfig dsconfig = dsc.getDataSourceConfig();
      ObsaRaRequest request = dsc.getRequest();

      String adomName = adom.getName();
      String scope = dsconfig.getScope() + "";

      String templateName = dsconfig.getParameter("processTemplate").resolve(request).stringValue();

      HashMap params = new HashMap();
      params.put("ADOMNAME", adomName);
      params.put("ADOMSCOPE", scope);
      // For example, a session-scoped ADOM named orders gives ADOMSCOPE "s" and ADOM "s:orders".
      params.put("ADOM", scope + ":" + adomName);

      MMSymbolResolver mmsr = request.getSymbolResolver();
      mmsr.pushTCall(params);

      try {
        ExecutionManager em = ExecutionManager.getExecutionManager(templateName, null, request, dsconfig.getLogDefinition(request));
        em.execute();
      }
      finally {
        // Popping in finally keeps the resolver's call stack balanced even when the process fails.
        mmsr.popTCall();
      }
      return;
    } catch (ProcessManagingException ex) {
      throw new ServiceException(ex);
    }
  }
}
