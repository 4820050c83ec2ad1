/*
 * Loads resource texts from an XML resource file into an ADOM, adding one item node with its id
 * attribute per item element under the root. The path comes from the resfile parameter via
 * resolveResourceFile. In multilingual mode, the request language does one of two things. It
 * either picks a language-suffixed sibling file when separateFiles is set, or it picks the
 * matching language child of each item in readItem. Parsing disables external entities and
 * external DTD loading. Parse and I/O failures become I18NException, carrying the absolute path of
 * the file last chosen.
 */
package com.dalneto.mmcomp.i18n;

import com.dalneto.mmas.LicenceManager;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResourceDataService implements DataService {

	public void doService(ADOM adom, DataServiceContext ctx) throws ServiceException {
		
		File fle = null;
		
		try {
			
			if (!LicenceManager.getInstance().isLicenceValid("mor.I18N", ctx.getRequest())) {
				throw new I18NException("NO_LICENCE_AVAILABLE", new String[] { "mor.I18N" }, null);
			}
						
			adom.clear();
			
			ObsaRaRequest req = ctx.getRequest();
			DataSourceConfig config = ctx.getDataSourceConfig();
			
			boolean multiLingual = config.getParameter("multiLingual").resolve(req).booleanValue(false);
			boolean separateFiles = config.getParameter("separateFiles").resolve(req).booleanValue(false);
			// lang stays null when not multilingual, and readItem takes a null lang to mean the
			// item's own text.
			String lang = multiLingual ? req.getLanguage() : null;
			
			String fileName = config.getParameter("resfile").resolve(req).stringValue();
			fle = resolveResourceFile(fileName);
			
			// eve? uygulama i?in ?ok dilli durumda ve ayr? dosya ayar? set edilmi?se, bu dosyay? kullan
			if(multiLingual && separateFiles) {
				String[] namParts = FileUtils.splitByExtension(fle.getName());	
				// The language goes between the two name parts, e.g. messages plus _tr plus the
				// extension part.
				fileName = namParts[0] + "_" + lang + namParts[1];
				File langFile = new File(fle.getParent(), fileName);
				// The language comes from the request, so a value with path separators or .. could
				// point elsewhere. Any candidate not directly in the original file's directory is
				// rejected as an IOException.
				if(!isInDirectory(fle.getParentFile(), langFile)) {
					throw new IOException("Invalid language for resource file: " + lang);
				}
				fle = langFile;
			}
			
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document d = dbf.newDocumentBuilder().parse(fle);
            
            NodeList nodes = d.getDocumentElement().getChildNodes();
            for(int i=0; i < nodes.getLength(); i++) {
            	 Node n = nodes.item(i);
            	 if(n.getNodeType() ==  Node.ELEMENT_NODE) {
            		// The language is passed only when all languages share one file. With separate
            		// files, the chosen file already holds that language, so the item text is read
            		// directly.
            		if(multiLingual && !separateFiles) {
            			readItem(adom, (Element)n, lang);            			
            		}
            		else {
            			readItem(adom, (Element)n, null);
            		}            		 
            	}
            }       
            
		}
		catch (SAXException ex) {
			throw new I18NException("CANNOT_LOAD_RESOURCE_FILE", new String[] { fle.getAbsolutePath() } , ex);
		}
		catch (IOException ex) {
			throw new I18NException("CANNOT_LOAD_RESOURCE_FILE", new String[] { fle.getAbsolutePath() } , ex);
		}
		catch (ParserConfigurationException ex) {
			throw new I18NException("CANNOT_LOAD_RESOURCE_FILE", new String[] { fle.getAbsolutePath() } , ex);
		}

	}
	
	/**
	 * Names starting with / or \ or ending in .res are taken as paths under the application root.
	 * Any other name is a bare resource name, e.g. labels becomes resources/labels.res under the
	 * mm home directory.
	 */
	private File resolveResourceFile(String fileName) {

		File fle = null;
		
		// hem baslangicta slash varsa yada sonda .res varsa full path vermis demektir. 
		if(fileName.startsWith("/") || fileName.startsWith("\\") || fileName.endsWith(".res")) {
			fle = new File(SystemConfig.applRootFile(), fileName);
		} 
		// aksi halde verdigi degeri bir resource file olarak dusunup ../mmhome/resources'a ekle
		else {			
			File resDir = new File(SystemConfig.mmHomeFile(), "resources");
			fle = new File(resDir, fileName + ".res");
		}
		
		return fle;
	}

    /**
     * Compares canonical forms, so .. segments are resolved first, and file's parent must equal
     * dir exactly. A file in a subdirectory fails, and a null dir gives false.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        if (dir == null) return false;
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Reads only the first child node's value; an element with no children gives an empty string.
     */
    private static String getNodeText(Node node) {
        Node txtNode = node.getFirstChild();
        if (txtNode == null) return "";
        return txtNode.getNodeValue();
    }
    
    /**
     * The item node is added before its value is set. With a lang, the trimmed text of the child
     * element named by that language becomes the value, the last one winning if repeated. An item
     * without such a child gets no value set.
     */
    private void readItem(ADOM adom, Element item, String lang) {
    	
    	if(!item.getNodeName().equals("item")) return;
    	
        ADOMNode node = new ADOMNode("item");
        node.addAttribute("id", item.getAttribute("id"));
        
        adom.addNode(node);
        
        if(lang == null) {
        	node.setValue(getNodeText(item).trim());
        }
        else {
        	NodeList nodes = item.getChildNodes();
        	for(int i=0; i < nodes.getLength(); i++) {
        		Node n = nodes.item(i);
        		if(n.getNodeType() != Node.ELEMENT_NODE) continue;
        		if(n.getNodeName().equals(lang)) {
        			node.setValue(getNodeText(n).trim());
        		}
        	}
        }
    }

	
}
