/*
 * Answers a data-service call by running a ReldbQuery built from the context's request,
 * data-source config, paging and logger, which writes its results into the given ADOM.
 */
package org.obsara.mmcomp.reldb;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class ReldbQueryDataService implements DataService {

  public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException {

    // Drops any earlier content before the query writes into the ADOM.
    adom.clear();

    ObsaRaRequest request = dsc.getRequest();
    DataSourceConfig dsconfig = dsc.getDataSourceConfig();
    Paging paging = dsc.getPaging();

    ReldbQuery reldbQuery = 
      new ReldbQuery(request, dsconfig, paging, dsc.logger);

    try {
      reldbQuery.execute(adom);
    } catch (ADOMException e) {
      // Wraps ADOM failures so that the method throws only ServiceException.
      throw new ServiceException(e);
    }
  }
}
