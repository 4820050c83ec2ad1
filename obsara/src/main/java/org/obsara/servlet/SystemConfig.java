/*
 * Exposes the system parameters through static getters over one Sysparams instance, and reloads
 * them from configuration. parse rebuilds the whole set for the master sysinfo.xml, while
 * parseSubConfig merges another file's values into the extra-parameter map only. refresh chooses
 * between the two by matching the unit's refId against a hash of the master file's path. Both
 * reloads fill a copy and swap it in at the end, so an exception partway leaves the old parameters
 * visible. The path getters read StartupServlet's static fields and return null before its init.
 */
package org.obsara.servlet;

import java.io.File;

import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.util.Encryption;
import org.obsara.util.XString;

/**
 * System configuration wrapper class
 */
public class SystemConfig 
{
      /**
       * Replaced as a whole by parse; parseSubConfig and removeIdleParams swap only its others
       * map.
       */
      private static Sysparams params = new Sysparams();

//===========================================================================       
      public static String mmHomePath() {
            return StartupServlet.mmHomePath;
      }
      
      public static File mmHomeFile() 
      {
            return StartupServlet.mmHomeFile;
      }
      
      public static File applRootFile() 
      {
            return StartupServlet.applRootFile;
      }
      

      public static String actionServiceExtension() 
      {
            return params.actionServiceExtension;
      }
      
      public static String displayService() 
      {
            // With the default extension this gives "display.doms".
            return "display." + params.actionServiceExtension;
      }
      
      public static String serverEncoding() 
      {
            return params.serverEncoding;
      }      

      public static String enabledUtilityServices() 
      {
            return params.enabledUtilityServices;
      }
      
      public static String encryptorClassName()
      {
           return params.encryptorClassName;
      }
      
      public static String requestParametersEncryptionKey()
      {
           return params.requestParametersEncryptionKey;
      }
      
      public static String systemChallenge()
      {
           return params.systemChallenge;
      }
      
      public static boolean iSymbolFirst() 
      {
            return params.iSymbolFirst;
      }

      public static boolean disableDebug() 
      {
            return params.disableLogging;
      }

      public static boolean loggingDisabled() 
      {
            return params.disableLogging;
      }
      
      public static boolean enableParameterConversion() 
      {
            return params.enableParameterConversion;
      }
      
      public static int xsltTransformerCacheCapacity() 
      {
            return params.xsltTransformerCacheCapacity;
      }      
      
      /**
       * Reads the extra map, which holds every parsed name, including the ones also stored in
       * fixed fields. A missing name or an empty value gives defValue.
       */
      public static String getParameter(String name, String defValue) 
      {
            Sysparam p = (Sysparam)params.others.get(name);
            if(p == null || p.value.length() == 0)
                  return defValue;
            return p.value;
      }      
      
      public static int configurationScanIntervalInSeconds()
      {
        return params == null ? 5 : params.configurationScanIntervalInSeconds;
      }

      public static String applicationLanguage()
      {
        return params.applicationLanguage;
      }
      
      public static String loggerClassName()
      {
         return params.loggerClassName;   
      }
      
      public static String logFileName()
      {
         return params.logFileName;
      }
      
      public static long bootTime()
      {
         return params.bootTime;
      }
      
      public static boolean generatePageInfo()
      {
          return params.generatePageInfo;
      }
      
      public static boolean enableSubSessions()
      {
          return params.enableSubSessions;
      }
      
//===========================================================================      
      private static boolean isMasterSysinfo(String refId)
      {
          File f = new File(SystemConfig.mmHomeFile(), "config" + File.separator + "sysinfo.xml");
          return (f.getAbsolutePath().hashCode()+"").equals(refId);          
      }
      
      /**
       * The master file replaces all parameters and then calls StartupServlet.systemConfigChanged;
       * any other file only merges its extra parameters and system properties.
       */
      public static void refresh(ConfigUnit unit) throws ConfigurationException
      {
         if( isMasterSysinfo(unit.getRefIdPRefix()) )
        {
             parse(unit.getConfigNodeList(), unit.getRefIdPRefix());
             StartupServlet.systemConfigChanged();
         }else
             parseSubConfig(unit.getConfigNodeList(), unit.getRefIdPRefix());
      }
      
      public static void parse(ConfigNodeList nodelist, String refId) throws ConfigParameterException 
      {            
            // Work on a copy, params is replaced only after parsing completes. Entries from an
            // earlier load of this refId are dropped, so parameters removed from the file do not
            // remain.
            Sysparams tmp = copyWithoutIdleParams(params, refId);
            // Tracks whether the file sets the XSLT factory itself, so the default below is not
            // forced over it.
            boolean transformerFactoryDefined = false;
            
            for(int i = 0; i < nodelist.size(); i++) 
            {
                  ConfigNode node = nodelist.get(i);
                  String name = node.getName();
                  String value = node.getValue();
                  String type = node.getElement().getAttribute("type");
                  
                  //process encrypted value
                  if(type.equals("password") && Encryption.isEncrypted(value, 10, 52845, 11719, 133)) 
                  {
                      value = Encryption.decrypt(value, 10, 52845, 11719, 133);
                  }
                  
                  if(name.equals("actionServiceExtension")) 
                  {
                      tmp.actionServiceExtension = value;
                  } 
                  else if (name.equals("applicationLanguage")) 
                  {
                      tmp.applicationLanguage = value;
                  } 
                  else if (name.equals("serverEncoding")) 
                  {
                      tmp.serverEncoding = value;
                  } 
                  else if(name.equals("iSymbolFirst")) 
                  {
                      // Any text other than "true" in any case gives false, e.g. "yes" gives
                      // false.
                      tmp.iSymbolFirst = value.equalsIgnoreCase("true");
                  } 
                  else if(name.equals("generatePageInfo")) 
                  {
                      tmp.generatePageInfo = value.equalsIgnoreCase("true");
                  } 
                  else if(name.equals("disableDebug")) 
                  {
                      tmp.disableLogging = value.equalsIgnoreCase("true");
                  } 
                  else if(name.equals("disableLogging")) 
                  {
                      tmp.disableLogging = value.equalsIgnoreCase("true");
                  } 
                  else if(name.equals("enableParameterConversion")) 
                  {
                      tmp.enableParameterConversion = value.equalsIgnoreCase("true");
                  }
                  else if(name.equals("enableSubSessions")) 
                  {
                      tmp.enableSubSessions = value.equalsIgnoreCase("true");
                  }
                  else if(name.equals("encryptorClassName")) 
                  {
                      tmp.encryptorClassName = value;
                  }
                  else if(name.equals("requestParametersEncryptionKey")) 
                  {
                      tmp.requestParametersEncryptionKey = value;
                  }
                  else if(name.equals("systemChallenge")) 
                  {
                      tmp.systemChallenge = value;
                  }
                  else if(name.equals("enabledUtilityServices")) 
                  {
                      tmp.enabledUtilityServices = value;
                  }
                  else if(name.equals("xsltTransformerCacheCapacity")) 
                  {
                      try
                      {
                        // A non-numeric value throws before params is swapped, so this reload is
                        // dropped; system properties already set by earlier nodes stay set.
                        tmp.xsltTransformerCacheCapacity = Integer.parseInt(value);
                      }
                      catch(Exception e)
                      {
                        throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[]{name, value}, null );
                      }
     
                  }
                  else if(name.equals("configurationScanIntervalInSeconds")) 
                  {
                      try
                      {
                         tmp.configurationScanIntervalInSeconds = Integer.parseInt(value);
                      }
                      catch(Exception ex)
                      {
                        throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[]{name, value}, null );
                      }
                  }
                  else if(name.equals("javax.xml.transform.TransformerFactory"))
                  {
                      transformerFactoryDefined = true;
                  }
                  else if(name.equals("systemLogger"))
                  {
                      // XString.before and XString.after split the value at ';', e.g.
                      // "a.b.MyLogger; app.log" gives class "a.b.MyLogger" and file "app.log".
                      tmp.loggerClassName = XString.before(value, ';').trim();
                      tmp.logFileName = XString.after(value, ';', "").trim();
                  }
                  
                  // A System.property-typed node also sets a JVM-wide system property, and it is
                  // still recorded in the extra map below.
                  if(type.equals("System.property"))
                     System.setProperty(name, value);
                  
                  // Every node, known or not, goes into the extra map tagged with this refId, so
                  // getParameter can read it and a later reload can remove it.
                  tmp.addOtherParam(name, value).refId = refId; 
            }
            // If the file names no factory and the JDK's built-in XSLTC factory class can be
            // loaded, that class is set as the system property; otherwise nothing is set.
            if (!transformerFactoryDefined) 
            {
               try
               {
                 Class.forName("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
                 System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
               }catch(Exception ex){}
            }
            
            // An empty key is replaced by "*", the same value as the Sysparams default.
            if( tmp.requestParametersEncryptionKey.length() == 0 )
                tmp.requestParametersEncryptionKey = "*";
            if( tmp.applicationLanguage == null || tmp.applicationLanguage.trim().length() == 0 )
               tmp.applicationLanguage = "en";
            
            // One reference assignment, so readers see either the old set or the new one, never a
            // mix.
            params = tmp; //assign tmp to params
      }
      
      /**
       * Touches only the extra map and system properties. Fixed fields such as serverEncoding
       * cannot be changed from a sub-configuration file.
       */
      public static void parseSubConfig(ConfigNodeList nodelist, String refId) throws ConfigParameterException 
      {            
            // Like parse, this works on a copy of the map and swaps it in only once it is complete.
            Sysparams cur = params;
            Sysparams tmp = copyWithoutIdleParams(cur, refId);
            for(int i = 0; i < nodelist.size(); i++) 
            {
                  ConfigNode node = nodelist.get(i);
                  String name = node.getName();
                  String value = node.getValue();

                  String type = node.getElement().getAttribute("type");
                  
                  //process encrypted value
                  if(type.equals("password") && Encryption.isEncrypted(value, 10, 52845, 11719, 133)) 
                  {
                      value = Encryption.decrypt(value, 10, 52845, 11719, 133);
                  }
                  
                  if(type.equals("System.property"))
                     System.setProperty(name, value);
                  
                  tmp.addOtherParam(name, value).refId = refId; 
            }
            // Swaps only the map into the current params; its fixed fields stay as the master file
            // left them.
            cur.others = tmp.others;
      }
      
      public static void removeIdleParams(String refId)
      {
         Sysparams cur = params;
         // Drops every extra parameter tagged with refId, through the same copy-and-swap as the
         // reloads.
         cur.others = copyWithoutIdleParams(cur, refId).others;
      }

      /**
       * A new Sysparams whose extra parameters are a copy of those of from, less the ones loaded
       * with refId; the callers change the copy and swap it in whole.
       */
      private static Sysparams copyWithoutIdleParams(Sysparams from, String refId)
      {
         // Only others is carried over; every fixed field of the new instance starts at its
         // Sysparams default.
         Sysparams tmp = new Sysparams();
         tmp.others = from.cloneOthers();
         tmp.removeIdleParams(refId);
         return tmp;
      }
}
