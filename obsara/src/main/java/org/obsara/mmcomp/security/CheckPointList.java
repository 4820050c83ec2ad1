package org.obsara.mmcomp.security;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.security.CheckPoint;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class CheckPointList implements DataService
{
  /**
    <p>This method is called by ObsaRa in order to query from the data source.</p>
  
    @param  adom           The ADOM object in which the data should be inserted.
    @param  dsc            The <code>DataServiceContext</code> giving access to the request and configuration.
  */
  public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException
  {
    try
    {
      // Clearing first makes the result hold only this request's checkpoints, with no nodes left
      // from earlier use of the ADOM.
      adom.clear();
      ObsaRaRequest request = dsc.getRequest();
      DataSourceConfig dsconfig = dsc.getDataSourceConfig();

      // The order is fixed: the domain name selects the domain config, which is needed to obtain
      // the security context.
      String secdom = Utils.getSecurityDomainName(request, dsconfig);
      Config sdconfig = Utils.getSecurityDomainConfig(secdom);
      SecurityContext sctx = Utils.getSecurityContext(request, sdconfig); 
      CheckPoint[] checkPoints = sctx.getCheckPoints();

      // An empty checkpoint array leaves the ADOM empty.
      for (int i=0; i<checkPoints.length; i++)
      {
        CheckPoint checkPoint = checkPoints[i];

        // Create a node for this checkpoint
        ADOMNode node = new ADOMNode("item");
        node.setNodeValue("id", checkPoint.getId());
        node.setNodeValue("name", checkPoint.getName());
        node.setNodeValue("desc", checkPoint.getDescription());

        // Add the attributes as properties to the node
        Properties attrs = checkPoint.getAttributes();
        if (attrs!=null)
        {
          // propertyNames also lists keys that are only present in the defaults.
          Enumeration en = attrs.propertyNames();
          while (en.hasMoreElements())
          {
            String attrName = (String)en.nextElement();
            // A missing value becomes "", so every listed attribute still gets a node value.
            String attrValue = safeval(attrs.getProperty(attrName));
            node.setNodeValue(attrName, attrValue);
          }
        }

        // Add the node to the ADOM
        adom.addNode(node);
      }
    }
    catch(SecurityContextException ex)
    {
      // Security failures reach the caller as a ServiceException that wraps the cause.
      throw new ServiceException(ex);
    }
    catch(SecurityException ex)
    {
      throw new ServiceException(ex);
    }
  }
  
  /**
   * Maps null to "" and returns any other string unchanged.
   */
  private String safeval(String s)
  {
    if (s==null)
      return "";
    return s;
  }
}
