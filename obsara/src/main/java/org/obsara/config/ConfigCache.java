package org.obsara.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obsara.servlet.SystemContext;

/**
 *  Holds a list of all deployed configuration units.
 */
public class ConfigCache
{
  /**
   * Keyed by "type:name" from getKey; access goes through synchronized methods.
   */
  private static HashMap cache = new HashMap(1024);
  

  /**
   *  Adds a ConfigUnit to the deployment cache. An existing unit
   *  with the same key is cleared and replaced.
   */
  public static synchronized boolean addUnit(String type, String name, ConfigUnit unit)
  {
    String key = getKey(type, name);

    ConfigUnit oldUnit = (ConfigUnit)cache.get(key);
    if(oldUnit != null)
    {
      // A unit without page name is only replaced by a unit with an equal or shorter path
      if((oldUnit.pageName != null && oldUnit.pageName.length() > 0) || unit.pathLength <= oldUnit.pathLength)
      {
        // The old unit is cleared before it is replaced.
        oldUnit.clear();
      }
      else
      {
        SystemContext.logger().printres("CONFIG_UNIT_NOT_LOADED", name);
        return false;
      }
    }
    
    cache.put(key, unit);
    return true;   
  }
  
  
  /**
   *   Returns the ConfigUnit object in cache. Returns null if
   *   the object is not in the cache.
   */
  public static synchronized ConfigUnit getUnit(String type, String name)
  {
    // Synchronized like the methods that change the cache.
    return (ConfigUnit)cache.get(getKey(type, name));
  }
  
  
  /**
   *  Returns all cached objects of the specified type. If an error occurs,
   *  an empty array is returned.
   */      
  public static synchronized ConfigUnit[] getUnits(String type)
  {
    try {
      ArrayList list = new ArrayList();
      Iterator itr = cache.entrySet().iterator();
      while(itr.hasNext())
      {
        Map.Entry entry = (Map.Entry)itr.next();
        
        ConfigUnit unit = (ConfigUnit)entry.getValue();
        if(unit.getType().equals(type))
          list.add(unit);
      }
  
      ConfigUnit[] result = new ConfigUnit[list.size()];
      list.toArray(result);
      return result;
    } catch(Exception ex) {
      // Any failure, such as a unit with a null type, yields an empty array instead of an
      // exception.
      return new ConfigUnit[0];
    }
  }
  
  
  /**
   *  Returns the key for the ConfigUnit. It is basically the concatenation
   *  of the configtype, a colon and the name. 
   *
   *  ConfigType:ConfigName -> Task:SurveyData
   *
   *  If the name already contains a colon, the name is returned unchanged.
   */
  private static String getKey(String type, String name)
  {
    // A name that already contains a colon is used as the key as it is, so its type is ignored.
    if(name.indexOf(':') > -1) return name;
    return type+":"+name;
  }
  
  
  
  /**
   *  Removes all objects of the specified reference id from the cache. This is used
   *  to remove artifacts from the cache after updates.
   */
  public static synchronized void removeIdleUnits(String refId)
  {
    Iterator itr = cache.entrySet().iterator();
    while(itr.hasNext())
    {
      Map.Entry entry = (Map.Entry)itr.next();
      ConfigUnit unit = (ConfigUnit) entry.getValue();
      if(refId.equals(unit.getRefId()))
      {
        unit.clear();
        // Removed through the iterator so the map is changed safely during the iteration.
        itr.remove();
      }    
    }
  }
  
}
