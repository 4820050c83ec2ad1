package org.obsara.resource;

import java.util.Properties;

import javax.servlet.ServletContext;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMManager;
import org.obsara.adom.ADOMNode;

/**
 * Holds one bundle's texts, either from a Properties map or, when dsres is set, from an
 * application ADOM.
 */
public class ResourceBundle {
  private String      name=null;
  private Properties  source=null;
  private long        lastModified;
  private ADOM        resadom=null;
  private boolean     dsres=false;

  /**
  *  Creates new resource bundle
  *
  *  @param source         Properties object containing ResourceId and Message pairs
  *  @param lastModified   Modification time of the resource source
  */
  public ResourceBundle(Properties source,long lastModified) {
    this.source=source;
    this.lastModified=lastModified;
  }

  public ResourceBundle(String dsname,ServletContext context,String language) {
    // For ADOM-backed bundles source stays null, so getResources() returns null and every lookup
    // goes to the ADOM.
    dsres=true;
    resadom=ADOMManager.getApplicationADOM(context,dsname+"_"+language);
  }

  protected Properties getResources() {
    return source;
  }

  public void setName(String name) {
    this.name=name;
  }

  public String getName() {
    return name;
  }

  private String getResourceFromDataSource(String resourceId) {
    // A missing ADOM or node gives "", unlike the Properties path, which gives back the id.
    if (resadom==null) return "";
    ADOMNode node=resadom.findNode(resourceId);
    return (node==null)? "" : node.getValue();
  }

  /**
  *  Gets localized text with given resourceId from the this resource bundle.
  *
  *  If resource is not found from this bundle, then English (en) bundle with same name will be used instead.
  */
  public String getResourceText(String resourceId) {
    if (dsres) {
      return getResourceFromDataSource(resourceId);
    }
    String result=source.getProperty(resourceId);
    if(result==null) {
      try {
        // Falls back to the "en" bundle of the same name. _getResourceText does no further
        // fallback, so this cannot recurse.
        ResourceBundle defaultBundle=ResourceManager.getResourceBundle(name,"en");
        return defaultBundle._getResourceText(resourceId);
      }
      catch (ResourceException ex) {}
    }
    // An unknown id comes back unchanged; Resource.format compares the result with the id to
    // detect a miss.
    return ((result==null)? resourceId : result);
  }

  // For internal use
  private String _getResourceText(String resourceId) {
    String result=source.getProperty(resourceId);
    return ((result==null)? resourceId : result);
  }

  public boolean isModified(long lastModified) {
    // Only a strictly newer time counts as modified.
    return (lastModified>this.lastModified);
  }

  public static void main(String[] args) throws Exception {
  }

}
