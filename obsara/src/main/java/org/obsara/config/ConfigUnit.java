package org.obsara.config;

import org.obsara.util.XString;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cached unit of configuration.
 *
 * @see org.obsara.servlet.SystemContext
 * @see org.obsara.config.ConfigCache
 * @see org.obsara.config.ConfigManager
 */
public class ConfigUnit {

  protected String name = null;
  protected String type = null;
  protected String pageName = null;
  protected String baseUnitName = null;
  protected ConfigUnit baseUnit = null;
  /**
   * Units parsed from the same file share this id, so they can be evicted together when the file
   * changes or is removed.
   */
  protected String refId = null; // string used to identify all units from the same configuration file
  protected int pathLength = -1; // length of pathname of config file from which this unit was parsed.
  protected Element elm = null;
  protected Object data = null;

  public ConfigUnit(Element elm, String refId) {
    this.elm = elm;
    this.refId = refId;
    type = elm.getTagName();
    name = elm.getAttribute("name");
    String s = elm.getAttribute("basedon");
    if (s.length() > 0) {
      baseUnitName = s;
    }
  }

  public Element getElement() {
    return this.elm;
  }

  public String getType() {
    return this.type;
  }

  protected void clear() {
    baseUnit = null;
    data = null;
  }

  public void setDataObject(Object data) {
    this.data = data;
  }

  public Object getDataObject() {
    return this.data;
  }

  public String getPageName() {
    return pageName;
  }

  /**
   * Returns true while the data object is missing, or while the base chain has not been linked or
   * has a base that is new.
   */
  public boolean isNew() {
    if (data == null) return true; // data object not initialized yet, therefore new
    if (baseUnitName == null) return false; // data object exists and no base unit, therefore no need to update
    if (baseUnit == null) return true; // data object exists and base unit not initialized yet, therefore new
    return baseUnit.isNew(); // data object exists and base unit exists, therefore return whether the base unit is new or not
  }

  public String getName() {
    return name;
  }

  public ConfigNodeList getConfigNodeList() throws ConfigurationException {
    ConfigNodeList nodelist = new ConfigNodeList();
    collectNodes(nodelist);
    return nodelist;
  }

  /**
   * Base nodes are added first and this unit's own nodes after them, so later entries come from
   * the more specific unit. The base is looked up once and then kept until clear().
   */
  private void collectNodes(ConfigNodeList nodelist) throws ConfigurationException {
    if (baseUnitName != null) {
      if (baseUnit == null) {
        baseUnit = ConfigCache.getUnit(type, baseUnitName);
        if (baseUnit == null) {
          // A missing base unit is an error and is not silently ignored.
          throw new ConfigurationException("BASE_CONFIG_UNIT_MISSING", new String[] { baseUnitName, name }, null);
        }
      }
      baseUnit.collectNodes(nodelist);
    }
    NodeList nlist = elm.getChildNodes();
    for (int i=0; i<nlist.getLength(); i++) {
      Node node = nlist.item(i);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        nodelist.addLast(node);
      }
    }
  }

  public String getBaseUnitName() {
    return baseUnitName;
  }

  public String getRefId() {
    return refId;
  }

  public String getRefIdPRefix() {
    return XString.before(refId, '_');
  }

}
