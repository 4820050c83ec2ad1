/*
 * Reads a security broker's configuration unit into public fields and a log setting. Known node
 * names set the broker class, root user name, admin role name and logging. Every other node is
 * stored as a generic parameter in the inherited params map.
 */
package org.obsara.security.broker;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;

public class SecurityBrokerConfig extends Config
{
   public SecurityBroker broker = null;
   private LogConfigParameter logConfig = null;
   /**
    * Defaults used when the configuration has no rootUserName or adminRoleName node.
    */
   public String rootUserName = "sa";
   public String adminRoleName = "SYS_ADM";
   public String className = null;
   public boolean debug = false;

   public SecurityBrokerConfig(ConfigUnit configUnit) throws ConfigurationException
   {
      super(configUnit, false);
      parse(configUnit.getConfigNodeList());
   }


   private void parse(ConfigNodeList nodelist) throws ConfigParameterException
   {
      for(int i = 0; i < nodelist.size(); i++)
      {
         ConfigNode node = nodelist.get(i);
         String name = node.getName();

         // Both debug and log replace logConfig, so when both appear the later node wins; debug
         // uses its value as the level for DefaultLogger.
         if(name.equals("debug"))
         {
            logConfig = new LogConfigParameter(new ConfigParameter("loggerName", "DefaultLogger"), 
                                               new ConfigParameter("logLevel", node.getValue()));
         }
         else if(name.equals("log"))
         {
            logConfig = new LogConfigParameter(node.getElement());
         }
         else if(name.equals("class"))
         {
            className = node.getValue();
         }
         else if(name.equals("rootUserName"))
         {
            rootUserName = node.getValue();
         }
         else if(name.equals("adminRoleName"))
         {
            adminRoleName = node.getValue();
         }
         else
         {
            // params is created on first use, and a repeated name keeps only its last value.
            if(params == null)
              params = new HashMap();

            params.put(name, new ConfigParameter(name, node.getValue()));
         }
      }
   }


   // logging related methods
   public LogDefinition getLogDefinition() throws ConfigParameterException
   {
      // Without a debug or log node, logging falls back to DefaultLogger at level 0.
      return logConfig == null ? new LogDefinition("DefaultLogger", 0) 
                               : logConfig.getLogDefinition(null);
   }

   
   // misc methods
   public String getClassName() { return className; }
}
