package org.obsara.datasrc;

import org.obsara.adom.ADOM;
import org.obsara.servlet.ServiceException;

/**
 * DataSourceManager.runDataService creates a new instance on every run, so fields are not shared
 * across requests.
 */
public interface DataService {
    public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException;
}
