package org.obsara.config;

import java.util.HashMap;

/**
 *  A <code>Config</code> object is a utility class that encapsulates access to 
 *  the parameters and attributes of a configuration object. The constructor
 *  can be called with <code>parse = false</code> to prevent the parameters
 *  of the configuration unit from being parsed.
 */
public class Config
{
  private String type = null;   // The type of configuration object (task, service etc..)
  private String name = null;   // The name of the configuration
  
  private Object data = null;   // Object-based data if part of this configuration
  
  private ConfigUnit configUnit = null; // The configuration object we're operating on
  
  protected HashMap params = null;     // Holds the parameters of the configuration unit

  /**
   *  Contructs a new Config object. If the parse argument is set to true the
   *  parameters of the unit will be parsed. If set to false, no parsing will occur
   *  and no parameters can be retrieved.
   *
   *  @param unit   The config unit to determine the configuration object to parse.
   *  @param parse  If set to true, the parameters will be parsed. No parse will
   *                occur if set to false.
   */
  public Config(ConfigUnit unit, boolean parse) throws ConfigurationException
  {
    // With a null unit every field stays null and getParameter returns parameters with a null
    // value.
    if(unit == null) return;
    configUnit = unit;
    // Name and type are copied here; setName later changes only this object.
    name = unit.getName();
    type = unit.getType();
    if(parse)
    {
      // Without parsing, params stays null.
      parse(unit.getConfigNodeList());
    }
  }
  
  
  /**
   *  Returns the name of this configuration unit.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   *  Sets the name of this config object. This operation does not affect the
   *  name of the 'source' ConfigUnit.
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   *  Returns the name of this configuration units type. That is <code>task</code>
   *  type or something else.
   */
  public String getType()
  {
    return type;
  }
  
  /**
   *  Returns the ConfigUnit object for this Config object.
   */
  public ConfigUnit getConfigUnit()
  {
    return configUnit;
  }
  
    
  /**
   *  Associates the supplied object with this Config object.
   */  
  public void setDataObject(Object data)
  {
    this.data = data;
  }
  
  /**
   *  Returns the object associated with this Config object. If none,
   *  null will be returned.
   */
  public Object getDataObject()
  {
    return data;
  }
  
  /**
   *  Parses the parameters of the configuration object. This must be called before
   *  parameters can be retrieved.
   */
  private void parse(ConfigNodeList nodelist) throws ConfigParameterException
  {
    for(int i=0; i < nodelist.size(); i++)
    {
      ConfigNode node = nodelist.get(i);
      // Created lazily, so a unit with no nodes leaves params null; getParameters can then return
      // null.
      if(params == null) params = new HashMap();
      // Duplicate node names: the last one wins.
      params.put(node.getName(), new ConfigParameter(node.getName(), node.getValue()));
    }
  }


  
  /**
   *  Returns the value of a parameter. This value is a specially
   *  encapsuslated type and can be easily validated. If the 
   *  named parameter does not exists, a { @link ConfigParameter }
   *  object is still returned but it contains a null value for
   *  the parameter.
   */
  public ConfigParameter getParameter(String name) throws ConfigParameterException
  {
    if(params == null)
    {
      // Never returns null; a missing parameter comes back as a ConfigParameter with a null value.
      return new ConfigParameter(name, null);
    }
    ConfigParameter param = (ConfigParameter)params.get(name);
    return param == null?
          new ConfigParameter(name, null): param;
  }
  
  
  /**
   *  Returns a reference to all parameters. The reference to the HashMap
   *  is returned so this really should not be used unless necessary.
   *  The hashmap contains ConfigParameter objects.
   */
  public HashMap getParameters()
  {
    // The live map or null; changes made by callers affect this Config.
    return params;
  }
  
  
}
