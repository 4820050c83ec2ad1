/*
 * Clears the document and fills it with a request-dependent number of empty "item" nodes, taking
 * the count from the data source's "nodeAmount" parameter resolved against the current request.
 */
package org.obsara.mmcomp.utils;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class EmptyNodesDataService implements DataService
{

   public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException
   {
      adom.clear();
      
      ObsaRaRequest request = dsc.getRequest();

      int count = dsc.getDataSourceConfig().getParameter("nodeAmount").resolve(request).intValue(0);
      ADOMNode rootNode = adom;
      // A count of zero or less leaves the cleared document with no nodes.
      for(int i = 0; i < count; i++)
      {
         rootNode.addNode(new ADOMNode("item"));
      }
   }

}
