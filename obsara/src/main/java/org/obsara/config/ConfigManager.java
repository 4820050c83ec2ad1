/*
 * Keeps an in-memory view of the XML configuration files under a root directory in step with the
 * disk, and answers lookups of parsed configuration by type and name. A daemon thread, started
 * from either constructor, runs passes in a loop. Each pass clears every known file's processed
 * flag, walks the tree for .xml files and queues new or changed ones. It then parses each enabled
 * element directly under the first root element into a ConfigUnit for ConfigCache or SystemConfig,
 * drops files this pass did not see, and sleeps for the configured interval. The static getConfig
 * methods read from that cache, or straight from a named file or remote source, and build each
 * Config lazily on first use. All DOM parsing shares one static DocumentBuilder, created on first
 * need.
 */
package org.obsara.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ConfigManager scans, parses and refreshes configuration files.
 *
 * @see org.obsara.servlet.SystemContext
 * @see org.obsara.config.ConfigCache
 * @see org.obsara.config.Config
 */
public class ConfigManager implements Runnable {

  /**
   * Known config files keyed by absolute path; each ConfigFile's processed flag records whether
   * the current pass has seen it.
   */
  private HashMap cfList = new HashMap();
  private Thread t;
  /**
   * Checked once per pass, so setting it ends the loop only after the current pass, including its
   * sleep, finishes.
   */
  private boolean stop = false;
  private File root = null;
  /**
   * Absolute path prefix that marks page metadata files; units from files under it get
   * page-relative names and a page name.
   */
  private String pagePath = null;
  /**
   * Files found new or changed in the current pass; rebuilt at the start of each pass.
   */
  private LinkedList processQueue = null;

  /**
   * A name of the form unit::source reads the unit directly from the source and never caches it;
   * without '::' the source part is empty and the whole name is looked up in ConfigCache. For
   * example 'menu::conf/extra.xml' looks for a 'menu' element of the given type in conf/extra.xml
   * under the application root. Returns null when no unit is found.
   */
  public static Config getConfig(String type, String name) throws ConfigurationException {
    ConfigUnit unit = null;
    String fileName = XString.after(name, "::", "");
    name = XString.before(name, "::", name);
    if (fileName.length() > 0) { /* if fileName is not blank, read config unit from somewhere other than config caches and don't cache the unit after reading it */
      // Sources starting with the HTTP scheme prefix are fetched remotely; anything else is
      // treated as a file path.
      if (fileName.startsWith("http://")) {
        unit = fetchConfigUnitFromOtherContext(fileName, type, name);
      } else {  /* otherwise read the config unit from a local file */
        File cf = getRealFile(fileName);
        unit = extractConfigUnit(cf, type, name);
      }
    } else {
      unit = ConfigCache.getUnit(type, name);
    }
    if (unit == null) {
      return null;
    } else {
      // A unit is new when it has no Config yet or its base unit chain is unresolved or new, so
      // the Config is built, or rebuilt, on the first lookup after loading.
      if (unit.isNew()) {
        parse(unit);
      }
      return (Config)unit.getDataObject();
    }
  }

  /**
   * For example '/etc/a.xml', '\\share\\a.xml' and 'D:/cfg/a.xml' are used as they are, while
   * 'conf/a.xml' is resolved under the servlet context's real root path.
   */
  private static File getRealFile(String fileName) {
    if (fileName.startsWith("/") || fileName.startsWith("\\")) { // if fileName starts with path separator char, it's assumed it's a full path to a file (under or outside the app context)
      return new File(fileName);
    } else if ((fileName.length() > 2) && (fileName.charAt(1) == ':') && ("/\\".indexOf(fileName.charAt(2)) > -1)) { // if fileName looks like a windows absolute path
      return new File(fileName);
    } else {
      return new File(SystemContext.servletContext().getRealPath("/"), fileName); // otherwise resolve it relative to the application root
    }
  }

  /**
   * Names not starting with '/' are taken as relative to the origin page, the same form
   * parseConfigFile gives relative names in page files; e.g. page '/shop/cart' and name 'list'
   * give '/shop/cart.list'. A null or empty originPage leaves the name unchanged.
   */
  public static Config getConfig(String type, String name, String originPage) throws ConfigurationException {
    String cfgname = name;
    if (!cfgname.startsWith("/") && (originPage != null) && (originPage.length() > 0)) {
      cfgname = originPage + "." + cfgname;
    }
    return getConfig(type, cfgname);
  }

  /**
   * Synchronized on the class so only one Config is being built at a time; the result is stored on
   * the unit for later lookups.
   */
  private static synchronized void parse(ConfigUnit unit) throws ConfigurationException {
    Config config = new Config(unit, true);
    unit.setDataObject(config);
  }

  /**
   * Page metadata is expected in a 'pages' subdirectory of root; the scan thread starts at once,
   * and busy() stays true until its first pass completes.
   */
  public ConfigManager(File root) {
    this.root = root;
    pagePath = new File(root, "pages").getAbsolutePath();
    start();
  }

  /**
   * When true, collectFiles accepts an .xml file only if a sibling .xsl file with the same base
   * name exists.
   */
  private boolean assistingToMMAS = false;

  /**
   * Constructor for MMAS and related modules.
   *
   * @param root the root path for mainconf files.
   * @param pageRoot the root directory for page metadata files.
   * @param assistingToMMAS is true in MMAS context, and false in other contexts.
   */
  public ConfigManager(File root, String pageRoot, boolean assistingToMMAS) {
    this.root = root;
    // Assigned before start() so the very first pass already applies the .xsl filter.
    this.assistingToMMAS = assistingToMMAS;
    pagePath = pageRoot;
    start();
  }

  public void start() {
    t = new Thread(this);
    // A daemon thread does not keep the JVM alive when the application shuts down.
    t.setDaemon(true);
    t.start();
  }

  /**
   * True while a pass is running, false while the loop sleeps between passes.
   */
  public boolean busy() {
    return busy;
  }

  private boolean busy = true;

  public void run() {
    while (!stop) {
      try {
        synchronized (this) { // only one thread can be performing the refresh process at a time
          // Clearing every flag first lets processRemovedFiles treat any file not flagged during
          // this pass as gone.
          resetFlags();
          processQueue = new LinkedList();
          List files = getFileListing(root);
          if (files != null) {
            for (int i=0; i<files.size(); i++) {
              File f = (File)files.get(i);
              // needsProcessing also flags known files as seen even when unchanged, which keeps
              // them from being removed at the end of the pass.
              if (needsProcessing(f)) {
                processQueue.addLast(f);
              }
            }
          }
          for (int i=0; i<processQueue.size(); i++) {
            try {
              // A failure on one file is printed and the pass goes on; a new file that fails is
              // never stored in cfList, so it is tried again on the next pass.
              processFile((File)processQueue.get(i));
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          // Runs after every queued file is processed, so newly loaded files are already flagged.
          processRemovedFiles();
          busy = false;
          // The interval is given in seconds; e.g. 30 gives a 30000 ms sleep.
          Thread.sleep(1000L * SystemConfig.configurationScanIntervalInSeconds()); // wait for the configured scan interval
          busy = true;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void stop() {
    stop = true;
  }

  public void finalize() {
    stop();
  }

  public List getFileListing(File startDir) {
      ArrayList list = new ArrayList();
      collectFiles(startDir, list);
      return list;
  }

  /**
   * Recursively scan directory structure for config files.
   */
  void collectFiles(File dir, ArrayList list) {
    // A missing directory, or an empty or unreadable one (listFiles returns null), adds nothing.
    if (!dir.exists()) return;
    File[] files = dir.listFiles();
    if (files == null || files.length == 0)
      return;
    File f = null;
    for (int i=0; i<files.length; i++) {
      f = files[i];
      if (f.isFile() && f.getName().endsWith(".xml")) { // add config file to list
        if (assistingToMMAS) { // in MMAS context check there is a corresponding .xsl file
          String fn = f.getAbsolutePath();
          // For example /conf/menu.xml is kept only if /conf/menu.xsl exists.
          fn = XString.beforeLast(fn, ".") + ".xsl";
          if (new File(fn).exists()) {
            list.add(f);
          }
        } else {
          list.add(f);
        }
      }
      if (f.isDirectory()) {  // recurse into subdirectory
        collectFiles(f, list);
      }
    }
  }

  /**
   * Looks the file up by absolute path among files already loaded by the scan.
   */
  public String getRefId(File f) {
    ConfigFile cf = (ConfigFile)cfList.get(f.getAbsolutePath());
    return cf.getRefId();
  }

  /**
   * Returns true for a file not yet known or one ConfigFile.isNewer reports as changed; the
   * processed flag is set before the change check.
   */
  private boolean needsProcessing(File f) throws ConfigurationException {
    ConfigFile cf = (ConfigFile)cfList.get(f.getAbsolutePath());
    if (cf != null) {
      cf.processed = true;
    }
    return (cf == null || cf.isNewer(f));
  }

  /**
   * Used in log messages; e.g. root /app/conf and file /app/conf/a/b.xml give a/b.xml on a
   * slash-separated system.
   */
  private String getRelativeName(File f) {
    return XString.after(f.getAbsolutePath(), root.getAbsolutePath() + File.separator);
  }

  private void processFile(File f) throws ConfigurationException {
    String key = f.getAbsolutePath();
    ConfigFile cf = (ConfigFile)cfList.get(key);
    if (cf == null) {
      SystemContext.logger().printres("LOADING_CONFIG_FILE", getRelativeName(f));
      cf = new ConfigFile(f);
      cf.processed = true;
      parseConfigFile(cf);
      cfList.put(key, cf);
    } else {
      cf.processed = true;
      SystemContext.logger().printres("RELOADING_CONFIG_FILE", getRelativeName(f));
      // Captured before update, which can change the reference id; the old units are removed only
      // after the new parse has added its own.
      String oldRefId = cf.getRefId(); // remember old reference id
      cf.update(f);
      parseConfigFile(cf);
      ConfigCache.removeIdleUnits(oldRefId); // remove old entries with previous reference id
    }
  }

  private void resetFlags() {
    Iterator itr = cfList.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry)itr.next();
      ConfigFile cf = (ConfigFile)entry.getValue();
      cf.processed = false;
    }
  }

  /**
   * Files still unflagged were not found by this pass: their cached units are dropped, a
   * sysinfo.xml also withdraws its system parameters under its short reference id, and the entry
   * is removed through the iterator so the map can change during iteration.
   */
  private void processRemovedFiles() {
    Iterator itr = cfList.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry)itr.next();
      ConfigFile cf = (ConfigFile)entry.getValue();
      if (!cf.processed) {
        ConfigCache.removeIdleUnits(cf.getRefId());
        if (cf.getFile().getName().equals("sysinfo.xml")) {
          SystemConfig.removeIdleParams(cf.getRefIdShort());
        }
        itr.remove();
      }
    }
  }

  /**
   * A single builder is shared by every parse. The static entry points and parseConfigFile all
   * use it under the class lock.
   */
  private static DocumentBuilderFactory factory = null;
  private static DocumentBuilder builder = null;

  // keep the parser from resolving external entities and DTDs
  private static void disableExternalEntities(DocumentBuilderFactory dbf) {
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
    dbf.setExpandEntityReferences(false);
  }

  /**
   * Strips the pagePath prefix and the extension, turns backslashes into slashes and adds a
   * trailing dot; e.g. pagePath /p and file /p/shop/cart.xml give '/shop/cart.'. Files outside
   * pagePath give an empty string.
   */
  private String getPageName(File f) {
    String s = XString.after(f.getAbsolutePath(), pagePath, null);
    return s == null ? "" : XString.beforeLast(s, '.', s).replace('\\', '/') + ".";
  }

  /**
   * systemParameters elements refresh SystemConfig; every other enabled element goes to
   * ConfigCache under its tag and name. Any failure, including a file with no root element, is
   * wrapped in ConfigurationException.
   */
  private void parseConfigFile(ConfigFile cf) throws ConfigurationException {
    boolean pageConfig = cf.getFile().getAbsolutePath().startsWith(pagePath);
    int pathLength = cf.getFile().getParentFile().getAbsolutePath().length();
    try {
      Document document;
      synchronized (ConfigManager.class) {
        if (builder == null) {
          factory = DocumentBuilderFactory.newInstance();
          disableExternalEntities(factory);
          builder = factory.newDocumentBuilder();
        }
        // Only the parse needs the lock; the returned Document belongs to this call, so it is
        // walked outside it.
        document = builder.parse(cf.getFile());
      }
      NodeList nlist = document.getElementsByTagName("root").item(0).getChildNodes();
      for (int i=0; i<nlist.getLength(); i++) {
        Node node = nlist.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tagName = node.getNodeName();
          String name = ((Element)node).getAttribute("name");
          if (pageConfig && (name.length() > 0) && (name.charAt(0) != '/')) { // if this is a config element from a page metadata file and the element name is relative
            XString xs = new XString(cf.getFile().getAbsolutePath());
            // For pagePath /p, file /p/shop/cart.xml and name 'list' this gives '/shop/cart.list';
            // names starting with '/' are left as they are.
            name = xs.after(pagePath).beforeLast('.').replace('\\', '/').s() + '.' + name;
          }
          // Only the exact value 'true' disables an element, which is then skipped entirely.
          boolean disabled = ((Element)node).getAttribute("disabled").equals("true");
          if (!disabled) {
            ConfigUnit unit = new ConfigUnit((Element)node, cf.getRefId());
            unit.pageName = getPageName(cf.getFile());
            unit.pathLength = pathLength;
            if (tagName.equals("systemParameters")) {
              SystemConfig.refresh(unit);
            } else {
              ConfigCache.addUnit(tagName, name, unit);
            }
          }
        }
      }
    } catch (Exception e) {
      throw new ConfigurationException(e);
    }
  }

  /**
   * Parses the file on every call and returns the first element under root whose tag is unitType
   * and, for a non-null unitName, whose name attribute matches; a null unitName takes the first
   * element of that type. The unit gets an empty reference id, is not cached, and null means no
   * match.
   */
  public static synchronized ConfigUnit extractConfigUnit(File cf, String unitType, String unitName) throws ConfigurationException {
    try {
      if (builder == null) {
        factory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(factory);
        builder = factory.newDocumentBuilder();
      }
      Document document = builder.parse(cf);
      NodeList nlist = document.getElementsByTagName("root").item(0).getChildNodes();
      for (int i=0; i<nlist.getLength(); i++) {
        Node node = nlist.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tagName = node.getNodeName();
          if (tagName.equals(unitType)) {
            String name = null;
            name = (unitName == null) ? null : ((Element)node).getAttribute("name");
            if ((name == null) || name.equals(unitName)) {
              return new ConfigUnit((Element)node, "");
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      throw new ConfigurationException(e);
    }
  }

  /**
   * Parses the document at uri with type and name appended as query parameters, e.g. type menu and
   * name main give '?type=menu&name=main', and wraps the first unitType element found. If there is
   * none, the ConfigUnit constructor fails on the null element and the failure surfaces as
   * FETCH_CONFIG_UNIT_FAILED.
   */
  public static synchronized ConfigUnit fetchConfigUnitFromOtherContext(String uri, String unitType, String unitName) throws ConfigurationException {
    try {
      if (builder == null) {
        factory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(factory);
        builder = factory.newDocumentBuilder();
      }
      Document document = builder.parse(uri+"?type="+unitType+"&name="+unitName);
      Element elm = (Element)document.getElementsByTagName(unitType).item(0);
      return new ConfigUnit(elm, "");
    } catch (Exception ex) {
      throw new ConfigurationException("FETCH_CONFIG_UNIT_FAILED", new String[] { unitType, unitName }, ex);
    }
  }

}
