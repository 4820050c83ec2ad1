/*
 * Boots the web application's runtime, then keeps the configured startables in step with the
 * configuration. init finds the home directory (WEB-INF/MM-INF) and the application root, and
 * loads config/sysinfo.xml through SystemConfig. It then builds the system logger, the JNDI
 * context, the XSLT transformer cache, the temp file managers, the zip deployer and the config
 * manager, and starts a daemon thread. In run, that thread polls the cached "startable" config
 * units; when their summed hash codes change, it stops every running startable and starts one per
 * unit. The shared objects live in static fields that SystemContext and SystemConfig read, so they
 * are null until init has run.
 */
package org.obsara.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obsara.cache.FileChangeDetector;
import org.obsara.cache.FileChangeNotification;
import org.obsara.cache.TempFileManager;
import org.obsara.cache.XslTransformerCache;
import org.obsara.cache.ZipDeployer;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;
import org.obsara.page.UserAgentAnalyzer;
import org.obsara.security.Encryptor;
import org.obsara.startable.Startable;
import org.obsara.startable.StartableConfig;
import org.obsara.startable.StartableContext;
import org.obsara.startable.StartableManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Startup Servlet for ObsaRa system. This servlet also contains startable activator.
 */
public class StartupServlet extends HttpServlet implements Runnable, FileChangeNotification {
      /**
       * Printed in the startup log message.
       */
      protected static String VERSION = "5.3.0 $Rev: 821 $";
      
      
      /**
       * Real path of /WEB-INF/MM-INF, set in init; jndi.properties, sysinfo.xml, the config
       * directory and one temp directory are resolved under it.
       */
      protected static String mmHomePath = null;       //home directory Path - controls the whole ObsaRa system
      protected static File mmHomeFile;                    //home directory File
      protected static ServletContext servletContext;
      /**
       * Set by each successful initInitialContext call; if building a new context fails, the last
       * value stays.
       */
      protected static InitialContext initialContext = null; //JNDI context - set by jndi.properties file
      /**
       * The same File object is registered with the change detector and compared by identity in
       * doChange.
       */
      private File jndiProps;
      private static String contextPath;
      
      protected static ConfigManager configManager;
      protected static TempFileManager tempFileManager;
      protected static TempFileManager tempWebFileManager; 
      protected static ZipDeployer zipDeployer;
      
      protected static XslTransformerCache transformerCache;
      
      protected static String serviceExtension = "doms";
      protected static boolean iSymbolFirst = false;
      protected static boolean disableDebug = false;
      protected static boolean enableParameterConversion = true;
      protected static String serverEncoding = "iso-8859-1";  
      protected static File applRootFile = null;
      protected static Encryptor encryptor = null;
      protected static Logger logger = null;
      /**
       * Background scan thread; stop is set by destroy and checked at the top of each pass of the
       * run loop.
       */
      private Thread t = null;
      private boolean stop = false;
      
      
      @Override
      public void init(ServletConfig config) throws ServletException 
      {
            // super.init must come first, because getServletContext below relies on the stored
            // config.
            super.init(config);
            servletContext = getServletContext();
            mmHomePath = getServletContext().getRealPath("/WEB-INF/MM-INF");
            mmHomeFile = new File(mmHomePath);
            // Two levels up from the home directory, e.g. /app/WEB-INF/MM-INF gives /app, the web
            // application root.
            applRootFile = mmHomeFile.getParentFile().getParentFile(); //this gives upper of ../WEB-INF/MM-INF
            // Runs before the logger exists, so any failure here only prints a stack trace and the
            // Sysparams defaults stay in effect.
            loadSystemParameters();
            try
            {
               logger = LoggerManager.getLogger("SystemLogger");
            }
            catch(LoggerException ex)
            {
              ex.printStackTrace();
              // If no logger can be created, init stops here, and neither the managers below nor
              // the scan thread are created.
              return;
            }
            logger.setResourceBundleName("obsara");
            logger.setId("ObsaRa", 10);
            logger.printres("OBSARA_STARTED", getServletContext().getRealPath("/"), VERSION);
            
            jndiProps = new File(mmHomeFile, "jndi.properties" ) ;
            // initInitialContext logs through logger, so it must run after the logger is set.
            initInitialContext(jndiProps);
             
            transformerCache = new XslTransformerCache(10); 
            FileChangeDetector.getInstance();
            // Changes to jndi.properties are reported back to doChange on this servlet.
            FileChangeDetector.getInstance().addFile(jndiProps, this);
            // One temp directory sits under the home directory and one under the web root.
            tempFileManager = new TempFileManager(new File(mmHomeFile, "/~tempfiles"));
            tempWebFileManager = new TempFileManager(new File(applRootFile, "~tempfiles"));
            zipDeployer = new ZipDeployer();
            
            // run calls configManager.busy() on every pass, so the manager must exist before the
            // thread below is started.
            configManager = new ConfigManager(new File(mmHomeFile, "config"));
            
            t = new Thread(this);
            // Daemon, so the thread does not keep the JVM alive; it is started last, once every
            // field it reads is set.
            t.setDaemon(true);
            t.start();   
      }


      
      /**
       * Reads config/sysinfo.xml and takes the children of the first root element. Each
       * systemParameters child goes to SystemConfig.parse, with the unit's ref id prefix as the
       * refId that tags its extra parameters. Other element children are wrapped in a ConfigUnit
       * but otherwise unused. Any failure, such as a missing file or no root element, is printed
       * and leaves the current parameters in place.
       */
      private void loadSystemParameters() 
      {
            try 
            {
                File f = new File(mmHomeFile, "config" + File.separator + "sysinfo.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                //external entities are not resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();   
                Document document = builder.parse(f);
                NodeList nlist = document.getElementsByTagName("root").item(0).getChildNodes();                
                for(int i = 0; i < nlist.getLength(); i++) 
                {
                    Node node = nlist.item(i);
                    // Skips text, whitespace and comment nodes between the elements.
                    if(node.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    String tagName = node.getNodeName();
                    ConfigUnit unit = new ConfigUnit((Element) node, "*");
                    
                    if(tagName.equals("systemParameters"))
                    {
                        SystemConfig.parse(unit.getConfigNodeList(), unit.getRefIdPRefix() );
                    }
                }
            }
            catch(Exception ex) 
            {
                ex.printStackTrace();
            } 
      }

      /**
       * Initializes the initial JNDI context. A context already stored in the servlet context
       * is reused; otherwise a new one is created from jndi.properties, if that file exists.
      */
     private void initInitialContext(File jndiProps) {

         InitialContext ic = null;
         try {
             ic= (InitialContext) getServletContext().getAttribute("JDNI.Naming.InitialContext");
             if ((ic != null) && (ic instanceof InitialContext)) {
                 //It is already registered
                 logger.printres("INITIAL_CONTEXT_ATTRIBUTE_PRESENT", "");
             } 
             else 
             {
                 // Without jndi.properties, the no-argument constructor is used, which reads the
                 // standard JNDI environment sources such as system properties.
                 Properties props = null; 
                 if(jndiProps.exists())
                 {
                   props = new Properties();
                   try (FileInputStream in = new FileInputStream(jndiProps))
                   {
                     props.load(in);
                   }
                   logger.printres("LOADING_JNDI_PROPERTIES", jndiProps.getAbsolutePath());
                 }
                 
                 if(props == null)
                       ic = new InitialContext();
                 else 
                       ic = new InitialContext(props);
                 // Storing the context lets later calls reuse it; a reload after a file change
                 // builds a new one.
                 getServletContext().setAttribute("JDNI.Naming.InitialContext", ic);
             }
             initialContext = ic;
         } catch (Exception e) {
             logger.print("INITIAL_CONTEXT_ERROR", "");
             e.printStackTrace();
         }
     }


      
      /**
       * Applies the settings that live outside Sysparams after SystemConfig.refresh reparses the
       * master sysinfo.xml. It reloads the user agent list, builds a new encryptor from
       * encryptorClassName through its no-argument constructor, and resizes the transformer cache.
       * If the encryptor class cannot be loaded, instantiated or cast, the previous encryptor
       * stays. It uses logger and transformerCache, so init must have run first.
       */
      public static void systemConfigChanged()
      {
            UserAgentAnalyzer.init(); //initialize agent list
            
            String s = SystemConfig.encryptorClassName();
            try
            {
               encryptor = (Encryptor)Class.forName(s).newInstance();
            }
            catch(Exception e) 
            {
                  logger.printres("ENCRYPTOR_CLASS_LOAD_ERROR", s);
                  e.printStackTrace();
            } 
            transformerCache.setCapacity(SystemConfig.xsltTransformerCacheCapacity());
      }
      
      /**
       * This is callback function of file change detector 
       */
      public void doChange(File retFile)
      {
            // Identity comparison: this matches only when the detector passes back the very File
            // object registered in init.
            if(retFile == jndiProps)
            {
                  // Removing the attribute makes initInitialContext build a fresh context instead
                  // of reusing the stored one.
                  getServletContext().removeAttribute("JDNI.Naming.InitialContext");
                  initInitialContext(retFile);
            }
      } 
      
      /**
       * Deletion of jndi.properties is ignored; the current context stays.
       */
      public void doDelete(File f){}

      /**
       * Stops the detector, config manager, temp managers and zip deployer, sets stop so run
       * leaves its loop, then stops every startable and empties the list.
       */
      public void destroy() 
      {
          FileChangeDetector.getInstance().stop();
          configManager.stop();
          tempFileManager.stop();
          tempWebFileManager.stop();
          zipDeployer.stop();
          stop = true;
          stopStartables();
      }

      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            processRequest(request, response);
      }
      
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            processRequest(request, response);
      }
      
      /**
       * Answers every GET and POST with a small HTML page showing the current home path.
       */
      protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>ObsaRa Startup Servlet</title>");  
        out.println("</head>");
        out.println("<body>");
        out.println("Current ObsaRa home is: " + mmHomePath);
        out.println("</body>");
        out.println("</html>");          
        out.close();
      }

      /**
       * Loops until destroy sets stop. Each pass reads the startable units and restarts all of
       * them when the summed hash changes since the last restart.
       */
      public void run() 
      {
            while(!stop)
            {
                  try 
                  {
                        // Scans only when the config manager is not busy; otherwise it checks
                        // again after one second.
                        if(!configManager.busy()) 
                        {  
                           ConfigUnit[] units = ConfigCache.getUnits("startable"); 
                           boolean restart = false;
                           // A change to any unit, or a unit added or removed, normally changes
                           // this sum and so triggers a restart.
                           long hcode = getHashCode(units);
                           if(hcode != lastHashCode)
                           {
                              lastHashCode = hcode;
                              restart = true;
                           }
                           if(restart)
                                 restart(units);
                           
                           // Waits twice the scan interval; with the default of 5 seconds that is
                           // 1000 * 5 * 2 = 10000 ms.
                           Thread.sleep(1000L * SystemConfig.configurationScanIntervalInSeconds() * 2L);
                        } 
                        else 
                           Thread.sleep(1000L); 
                  } 
                  catch(Exception ex) 
                  {
                        ex.printStackTrace();
                  } 
            }
      }

      /**
       * Starts at -1, so the first scan whose sum differs from -1 starts the startables.
       */
      private long lastHashCode = -1;

      private long getHashCode(ConfigUnit[] units) 
      {
            long result = 0;
            for(int i = 0; i < units.length; i++)
                  result += units[i].hashCode();
            return result;
      }

      /**
       * Every running startable is stopped and every unit started again, including units that did
       * not change.
       */
      private void restart(ConfigUnit[] units) 
      {
            stopStartables();
            for(int i = 0; i < units.length; i++)
                  startStartable(units[i]);
      }

      /**
       * Calls doStop on each startable in start order, then replaces the list. If a doStop throws,
       * the rest are not stopped and the list is kept.
       */
      private void stopStartables() 
      {
            for(int i = 0; i < starteds.size(); i++) {
                  Startable startable = (Startable) starteds.get(i);
                  startable.doStop();
            }
            starteds = new ArrayList();
      }
      
      /**
       * Builds the startable by reflection from the configured class name with a no-argument
       * constructor. It is added to starteds before doStart runs, so the next restart or destroy
       * stops it even if doStart throws. A bad unit or class is printed and skipped.
       */
      private void startStartable(ConfigUnit unit) 
      {
            try 
            {
                  StartableConfig startableConfig = new StartableConfig(unit);
                  String className = startableConfig.getClassName();
                  try 
                  {
                        Startable startable = (Startable) Class.forName(className).newInstance();
                        starteds.add(startable);
                        StartableContext startableContext = StartableManager.getStartableContext(startableConfig);
                        logger.printres("STARTING_STARTABLE", startableConfig.getName());
                        startable.doStart(startableContext);
                  } 
                  catch(Exception ex) 
                  {
                        ex.printStackTrace();
                  }
            }
            catch(ConfigurationException ex) 
            {
                  ex.printStackTrace();
            }
      }      
              
      /**
       * Static, so it is shared by every instance of this servlet; holds the started startables in
       * start order.
       */
      private static ArrayList starteds = new ArrayList();
      
}
