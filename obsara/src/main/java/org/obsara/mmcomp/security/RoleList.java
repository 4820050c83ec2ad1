/*
 * Fills the given ADOM with one "item" node per role of the security context. The request and the
 * data source configuration select that context. Each node gets id, name and desc values, an
 * ext="true" attribute for external roles, and one value per role attribute. The ADOM is cleared
 * first, so earlier content is replaced, and any failure is rethrown as ServiceException.
 */
package org.obsara.mmcomp.security;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.security.Role;
import org.obsara.security.SecurityContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/// Populates an ADOM with the roles of the security domain.

public class RoleList implements DataService
{
  public void doService( ADOM adom, DataServiceContext dsc ) throws ServiceException
  {
    try
    {
      adom.clear();
      
      ObsaRaRequest request	= dsc.getRequest();

        // resolve securitydomain path and its secconfig
			String 	secdom	= Utils.getSecurityDomainName(request, dsc.getDataSourceConfig());
      SecurityContext		sctx	= Utils.getSecurityContext(request, Utils.getSecurityDomainConfig(secdom) );
      
      Role[]	roles	= sctx.getRoles();
      for (int i=0; i < roles.length; i++)
      {
        Role		role	= roles[i];
        
        ADOMNode	node	= new ADOMNode("item");
        node.setNodeValue("id", role.getId());
        node.setNodeValue("name", role.getName());
        node.setNodeValue("desc", role.getDescription());
        if (role.isExternal()) node.addAttribute("ext", "true");
        
        Properties	attrs	= role.getAttributes();
        if (attrs != null)
        {
          String			attrName;
          String			attrValue;
          Enumeration	en	= attrs.propertyNames();
          while (en.hasMoreElements())
          {
            attrName				= (String)en.nextElement();
            attrValue				= safeval(attrs.getProperty(attrName));
            // Attribute names are used directly as node value names, so they share one namespace
            // with id, name and desc.
            node.setNodeValue(attrName, attrValue);
          }
        }
        
        adom.addNode(node);
      }
    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
	}

  /**
   * Turns a null attribute value into "" so that every attribute still produces a node value.
   */
  private String safeval(String s)
  {
    if (s==null) return "";
    return s;
  }
}
