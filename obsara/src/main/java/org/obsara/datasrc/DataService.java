package org.obsara.datasrc;

import org.obsara.adom.ADOM;
import org.obsara.servlet.ServiceException;

/**
 * Implementations are instantiated once per class name and shared across requests, so doService
 * must not hold per-request state in fields.
 */
public interface DataService {
    public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException;
}
