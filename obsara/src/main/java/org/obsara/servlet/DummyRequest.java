/*
 * Implements ObsaRaRequest with no servlet behind it. Scope, method, paths and cookies give fixed
 * empty strings and language is "en". The response-building and cache methods do nothing, and
 * attributes live in an in-memory map.
 */
package org.obsara.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class DummyRequest extends ObsaRaRequest
{
   /**
    * Parameter values are read from this package-visible map, which this class never fills itself.
    */
   HashMap parms = new HashMap();
   HashMap attrs = new HashMap();


   public String getConfigurationScope() 
   {
      return "";
   }


   public String getMethod()
   {
      return "";
   }


   public String getLanguage()
   {
      return "en";
   }


   public String getPlainParameter(String parmName)
   {
      return (String)parms.get(parmName);
   }

   public String getPlainParameter(String parmName, String defValue)
   {
      String value = (String)parms.get(parmName);
      // A missing name, or one mapped to null, yields defValue.
      return (value == null ? defValue : value);
   }


   public String getParameter(String parmName)
   {
      return getPlainParameter(parmName);
   }


   public String getParameter(String parmName, String defValue)
   {
      return getPlainParameter(parmName, defValue);
   }


   /**
    * Always empty, even when parms holds entries.
    */
   public Enumeration getParameterNames()
   {
      Vector v = new Vector();
      return v.elements();
   }

   public void setNoCache()
   {
   }

 
   /**
    * Always a one-element array; for an unknown name that element is null.
    */
   public String[] getParameterValues(String parmName)
   {
      return new String[] {getParameter(parmName)};
   }


   public String getRequestInfo(String info)
   {
      return null;
   }


   public void buildResponse(String name) throws ResponseBuildingException
   {
   }

   public void buildErrorResponse(String name) throws ResponseBuildingException
   {
   }

   public void buildingErrorResponse()
   {
   }

   public String getContextPath()
   {
      return "";
   }
    public String getApplicationPath()
   {
      return "";
   }


   public void setAttribute(String name, Object value)
   {
      attrs.put(name, value);
   }


   public Object getAttribute(String name)
   {
      return attrs.get(name);
   }


   public void removeAttribute(String name)
   {
      attrs.remove(name);
   }


   public void setCookieValue(String cookieName, String cookieValue, int maxAge) 
   {
   }


   /**
    * Returns an empty string for every cookie name and keeps nothing passed to setCookieValue.
    */
   public String getCookieValue(String cookieName)
   {
      return "";
   }
}
