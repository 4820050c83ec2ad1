/*
 * Holds one set of parsed system parameters: fixed fields with their defaults, plus a map of every
 * parameter by name. Each map entry is tagged with the refId of its source, so one source's
 * entries can be dropped on reload. SystemConfig creates a fresh instance for each master parse,
 * so any field the file does not set keeps the default given here.
 */
package org.obsara.servlet;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Sysparams
{
     String actionServiceExtension = "doms";
     String serverEncoding = "iso-8859-1";
     boolean iSymbolFirst = false;
     boolean disableDebug = false;
     boolean disableLogging = false;
     boolean enableParameterConversion = true;
     boolean enableSubSessions = true;
     /**
      * The time at which this instance was created.
      */
     long bootTime = new Date().getTime();
     
     String enabledUtilityServices = "";
     String encryptorClassName = "org.obsara.security.DefaultEncryptor";
     String requestParametersEncryptionKey = "*";
     String systemChallenge = "";     
     
     String loggerClassName = null;
     String logFileName = null;
     
     int xsltTransformerCacheCapacity = 10;
     int configurationScanIntervalInSeconds = 5;
     int loginDuration = 30;
     
     String applicationLanguage = "en";
     boolean generatePageInfo = true;
     
     /**
      * Parameter name to Sysparam; every value put here is a Sysparam.
      */
     HashMap others = new HashMap(); 
     
     /**
      * Deletes through the iterator, which lets entries be removed while iterating without a
      * ConcurrentModificationException. Every entry must carry a non-null refId; SystemConfig sets
      * it right after addOtherParam.
      */
     void removeIdleParams(String refId)
     {
         //removes the other params that were loaded with the given refId
         Iterator itr = others.entrySet().iterator();
         while(itr.hasNext())
         {
            Map.Entry entry = (Map.Entry)itr.next();
            Sysparam sp = (Sysparam) entry.getValue();
            if( sp.refId.equals(refId) )
                   itr.remove();
         }
     }

     HashMap cloneOthers()
     {
         // HashMap.clone is shallow: the new map shares the same Sysparam objects.
         return (HashMap)others.clone();
     }
     
     /**
      * The refId is left null for the caller to set. A second put of the same name replaces the
      * earlier entry, whatever source that entry came from.
      */
     Sysparam addOtherParam(String name, String value)
     {
        Sysparam p = new Sysparam();
        p.value = value;
        others.put(name, p);
        return p;
     }
     
}
