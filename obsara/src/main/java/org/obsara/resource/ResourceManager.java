package org.obsara.resource;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.cache.FileChangeDetector;
import org.obsara.cache.FileChangeNotification;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  ResourceManager takes care of physical resource retrieval and caching.
 *
 *  System and application resource bundles are retrieved through this class.
 *
 *  Physical recource file content is parsed into a ResourceBundle object.
 *
 *  This class is not intended to be user in application programming.
 *  The preffered way to use resources in application is using $res(-function in templates.
 *  Here's an example of application template resource:
 *
 *  <p>
 *  <pre>
 *    $res(AppResourceId)
 *    $res(AppResourceId, %1, %2, %3)
 *    $res(#another_mybundle, AnotherAppResourceId)
 *  </pre>
 *  <p>
 *
 *  @see ResourceBundle
 */

public class ResourceManager implements FileChangeNotification {
  /**
   * Created on first lookup and registered as the change listener for every bundle file read.
   */
  private static ResourceManager    Instance=null;
  private static Hashtable  cache=new Hashtable();


  private ResourceManager() {
    super();
  }

  public void doChange(File f) {
    // Any change to a watched file drops the whole cache, not just that file's bundles. Bundles
    // are then reread on their next request.
    cache=new Hashtable();
    SystemContext.logger().printres("RELOADING_RESOURCES", f.getName());
  }

  public void doDelete(File f) {
    cache=new Hashtable();
    SystemContext.logger().printres("RELOADING_RESOURCES_FILE_DELETED", f.getName());
  }

  /**
  *  Retrives localized application resource bundle.
  *
  *  Resource bundle XML file is retrieved from <pre>${obsara_home}/resources</pre> directory.
  *
  *  First the path ${obsara_home}/resources/[language]/[bundleName].res is checked.
  *  If that file does not exist, ${obsara_home}/resources/[bundleName].res is read and for each
  *  item the child element named after the language is used.
  *
  *  Bundle names starting with "/" and containing no "." are read from the application ADOM
  *  named [bundleName]_[language].
  *
  *  If requested resource bundle is not found at all, an empty resource bundle is returned.
  *  Read resource bundles are kept in cache.
  *
  *  @param bundleName   Bundle name
  *  @param language     Language in which resource bundle is wanted to present.
  */
  public static ResourceBundle getResourceBundle(String bundleName,String language) throws ResourceException {
    if (Instance==null) {
      Instance=new ResourceManager();
    }
    if (bundleName==null) return emptyResourceBundle();

    // A name like "/labels" with language "fi" reads the ADOM "labels_fi". These bundles are built
    // fresh on every call and never cached.
    if (bundleName.startsWith("/") && bundleName.indexOf(".")==-1) {
      String name=bundleName.substring(1);
      return new ResourceBundle(name,SystemContext.servletContext(),language);
    }

    // The cache key holds both parts, e.g. "obsara@fi", so each language is cached separately.
    String key=bundleName+"@"+language;
    ResourceBundle bundle=(ResourceBundle)cache.get(key);
    if (bundle!=null) return bundle;
    synchronized (key) {
    	File f=new File(SystemConfig.mmHomeFile(),"resources"+File.separator+bundleName+".res");
      File lf=new File(SystemConfig.mmHomeFile(),"resources"+File.separator+language+File.separator+bundleName+".res");
      // A per-language file holds plain values, hence the null language. Otherwise the shared file
      // is read and each item's child element named after the language is used.
      if (lf.exists()) {
        bundle=getResourceBundle(lf,null);
      }
      else {
      	bundle=getResourceBundle(f,language);
      }
    	bundle.setName(bundleName);
      if (bundle==null) return emptyResourceBundle();
      cache.put(key,bundle);
    }
    return bundle;
  }

  /**
  *  Retrieves localized ObsaRa system resource bundle ("obsara").
  *
  *  @param language     Language in which resource bundle is wanted to present; application language if null.
  */
  public static ResourceBundle getSystemResourceBundle(String language) throws ResourceException {
    if (language==null) {
      language=SystemConfig.applicationLanguage();
  	}
    return getResourceBundle("obsara",language);
  }

  /**
  *  Finds and replaces all ResourceId -words in buffer by localized message resource.
  *
  *  Format of ResourceId -words must be $res([ResourceId]).
  *
  *  If ResourceId is not found from bundle, then the ResourceId value itself is outputed.
  *
  *  @param inBuffer   String buffer that is searched and partially replaced
  *  @param language   String describing language of wanted localized messageas; example: "en", "fi", "en_us", ...
  *  @return String    String buffer with replaced ResourceId references
  */
  public static String replaceResDefinitions(String inBuffer,String language) throws ResourceException {
    if (inBuffer==null) {
      return "";
    }
    int start=inBuffer.indexOf(Resource.RES);
    if (start==-1) return inBuffer;
    // Sized at 1.5 times the input, e.g. 200 chars gives 300, since replacements may be longer
    // than the $res(...) text.
    StringBuffer outBuffer=new StringBuffer(inBuffer.length()+inBuffer.length()/2);
    int end=0;
    int sl=inBuffer.length();
    while (start!=-1) {
      outBuffer.append(inBuffer.substring(end,start));
      // The search for ')' starts after the opening "$res(".
      end=StringParser.locateChar(inBuffer,start+Resource.RES.length(),')');
      if (end==-1) {
        String def;
        // The error quotes at most 100 characters starting at "$res(".
        if (sl-start>100) {
          def=inBuffer.substring(start,start+100);
        }
        else {
          def=inBuffer.substring(start);
        }
        throw new ResourceException("INVALID_RES_FUNCTION:MISSING_RIGTH_PARANTHESIS", new String[] {def}, null);
      }
      // Moves past ')' so the substring ends with it, which Resource.parse requires.
      end++;
      String resmsg=inBuffer.substring(start,end);
      Resource msg=Resource.parse(resmsg);
      String result=msg.format(language);
      outBuffer.append(result);
      start=inBuffer.indexOf(Resource.RES,end);
    }
    // Appends the text after the last function.
    outBuffer.append(inBuffer.substring(end));
    return outBuffer.toString();
  }

  private static ResourceBundle emptyResourceBundle() {
    return (new ResourceBundle(new Properties(),-1));
  }


  /**
  *  Read resource file and create bundle instance from it.
  *
  *  @param f   Resource file
  */
  private static ResourceBundle getResourceBundle(File f,String language) throws ResourceException {
    // A missing file yields an empty bundle with lastModified -1 and is not registered for change
    // detection.
    if (!f.exists()) return emptyResourceBundle();

    // Registered before parsing, so a later edit to a file that failed to parse still clears the
    // cache.
    FileChangeDetector.getInstance().addFile(f,Instance);
    try {
      Properties source=parseResourceFile(f,language);
      return new ResourceBundle(source,f.lastModified());
    }
    catch (Exception ex) {
      throw new ResourceException(ex);
    }
  }

  private static Properties parseResourceFile(File f,String language) throws ParserConfigurationException,SAXException,IOException {
    DocumentBuilderFactory	factory=DocumentBuilderFactory.newInstance();
    // Do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    DocumentBuilder				builder=factory.newDocumentBuilder();
    Document							document=builder.parse(f);
    Properties 						result=new Properties();
    Node									rootNode=document.getElementsByTagName("root").item(0);
    processElement(result,rootNode,language);
    return result;
  }

  private static String getValue(Node node) {
    Node n=node.getFirstChild();
    // An empty element gives "". Only the first child node is read, so text split by a comment or
    // CDATA keeps just its first part.
    if (n==null) return "";
    return n.getNodeValue();
  }

  private static Element getChildElement(Element elm,String tagName) {
    // Searches all descendants, not only direct children, and returns the first match or null.
    NodeList nlist=elm.getElementsByTagName(tagName);
    return (Element)nlist.item(0);
  }


	private static void processElement(Properties result,Node root,String language) {
    NodeList nlist=root.getChildNodes();
    for(int i=0;i<nlist.getLength();i++) {
      Node node=nlist.item(i);
      if (node.getNodeType()==Node.ELEMENT_NODE) {
        Element currElm=(Element)node;
        if (currElm.getNodeName().equals("item")) {
          String id=currElm.getAttribute("id");
          Element theElement=currElm;
          if (language!=null) {
            theElement=getChildElement(currElm,language);
          }
          // Items without an element for the language are skipped, so lookups fall back to "en" or
          // to the id.
          if (theElement!=null) {
            String value=getValue(theElement);
            value=value.trim();
            // A leading ".\n" marker is stripped after trimming, e.g. ".\nHello" becomes "Hello".
            if (value.startsWith(".\n")) {
              value=value.substring(2);
            }
            // With duplicate ids, the later item wins.
            result.setProperty(id,value);
          }
        }
      }
    }
  }


}
