/*
 * Renders the pages named in an area list and copies selected areas of their DOM into an
 * AjaxResponse as serialized HTML. extractSourceAreas parses "page.area" entries, groups them by
 * page and assigns each area a style sequence. It then generates each page once and finds the area
 * elements by their mo:name. For pages other than the request's _targetpage it also passes on head
 * scripts, CSS links and class styles, renaming classes inside each area with the area's class
 * prefix and recording the prefixed styles in a map kept on the response. Request state (source
 * area names, current page) is set for each page before generation, and the current page is
 * cleared afterwards.
 */
package org.obsara.mmcomp.ajax;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obsara.page.PageGenerationException;
import org.obsara.page.PageGenerator;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RefreshAreas
{
	/**
	 * Keeps the list free of duplicates in first-seen order, using a linear scan.
	 */
	private static void putPage(ArrayList pages, String pageName)
	{
		for (int i = 0; i < pages.size(); i++)
		{
			if (pageName.equals(pages.get(i)))
				return;
		}

		pages.add(pageName);
	}

	public static void extractSourceAreas(String areaDefsStr, ObsaRaServletRequest request, AjaxResponse response)
		throws AjaxException
	{
		try
		{
			ArrayList areas = new ArrayList();
			ArrayList pages = new ArrayList();

			// For example, "main.header,edit.form,main.footer" gives three areas in that order and
			// pages [main, edit]. An entry lacking the page or the area part fails with
			// INVALID_SOURCE_DEFINITION.
			String[] areaDefs = XString.split(areaDefsStr, ',');
			for (int i = 0; i < areaDefs.length; i++)
			{
				String areaDef = areaDefs[i];
				String pageName = XString.before(areaDef, '.', null);
				String areaName = XString.after(areaDef, '.', null);
				
				if (pageName == null || areaName == null)
					throw new AjaxException("INVALID_SOURCE_DEFINITION", new String[] {areaDef}, null);
				
				SourceArea area = new SourceArea();
				area.setPageName(pageName);
				area.setAreaName(areaName);

				areas.add(area);

				putPage(pages, pageName);
			}

			// Sequences are assigned before any page is processed, because the style steps below
			// read each area's class prefix.
			assignSourceAreaSequences(request, areas);			

			String targetPage = request.getParameter("_targetpage", "");

			for (int p = 0; p < pages.size(); p++)
			{
				String pageName = (String) pages.get(p);

				// Comma-joined area names of this page, for example "header,footer" for main. They
				// are set on the request before its DOM is generated.
				String areaNames = null;
				for (int i = 0; i < areas.size(); i++)
				{
					SourceArea area = (SourceArea) areas.get(i);
					if (area.getPageName().equals(pageName))
					{
						if (areaNames == null)
							areaNames = area.getAreaName();
						else
							areaNames += "," + area.getAreaName();
					}
				}
				request.setSourceAreaNames(areaNames);

				// /////////////////////////////////////////////
				//  Generate the DOM tree for the page
				// /////////////////////////////////////////////

				PageGenerator pgen = new PageGenerator();
				// The third argument is true for every page except the request's _targetpage.
				Node node = pgen.generateDom(request, pageName, !pageName.equals(targetPage));
				
				// A null DOM means the page could not be produced; the whole refresh fails with
				// SOURCE_PAGE_NOT_FOUND.
				if (node == null)
					throw new AjaxException("SOURCE_PAGE_NOT_FOUND", new String[] {pageName}, null);
				
					// Area nodes must be found first, because style renaming and serialization
					// work on them; an area that is not found keeps a null node.
					collectSourceAreaNodes(node.getFirstChild(), areas, pageName);
					
					if (!pageName.equals(targetPage))
					{						
						extractJavaScripts(node.getFirstChild(), response);
						extractExternalCss(node.getFirstChild(), response);
						
                        extractStyles(node.getFirstChild(), areas, response, pageName);
                    }
                    
					processTextareas(node.getFirstChild());
					
					// HTML is added page by page, so the example above yields main.header,
					// main.footer, edit.form, while setAreas receives the list in its written
					// order. An area with no node adds an empty string, so each area still gets
					// exactly one entry.
					for (int i = 0; i < areas.size(); i++)
					{
						SourceArea area = (SourceArea) areas.get(i);
											
						if (area.getPageName().equals(pageName))
						{
							if (area.getNode() != null)
							{
							    response.addHtml(getXml(area.getNode()));
							}
							else
							{
								response.addHtml("");
							}
							
						}
					}
			      
			      // reset the current page of the request
					request.setCurrentPage(null);
			}

			response.setAreas(areas);				
		}
		catch (PageGenerationException ex)
		{
			throw new AjaxException(ex);
		}
		catch (TransformerConfigurationException ex)
		{
			throw new AjaxException(ex);
		}
		catch (TransformerException ex)
		{
			throw new AjaxException(ex);
		}
	}

	/**
	 * Reads _usedsourceareas, a ',' list of "page.area:seq" entries, copies each known sequence
	 * onto matching areas and tracks the highest. Areas still without a class prefix then get
	 * consecutive numbers above that highest. For example, with "main.a:3,main.b:7", area main.a
	 * gets 3, and a new area main.c with no prefix gets 8.
	 */
	private static void assignSourceAreaSequences(ObsaRaServletRequest request, ArrayList areas)
	{
		int maxSequence = 0;

		String usedSourceAreas = request.getParameter("_usedsourceareas");
		if(usedSourceAreas != null)
		{
			StringParser p = new StringParser(usedSourceAreas, ',');
			while(p.hasMore())
			{
				String def = p.nextItem();
				String sadef = XString.before(def, ':');
				String saseq = XString.after(def, ':');
				
				String pageName = XString.before(sadef, '.');
				String areaName = XString.after(sadef, '.');
				
				// A missing or non-numeric sequence becomes -1. It is still set on matching areas
				// but never raises maxSequence.
				int seq = -1;
				try
				{
					seq = Integer.parseInt(saseq);
				}
				catch(Exception ex) {}
				
				if(seq > maxSequence)
					maxSequence = seq;
					
				for(int i = 0; i < areas.size(); i++)
				{
					SourceArea area = (SourceArea) areas.get(i);
					if(area.equals(pageName, areaName))
					{
						area.setStyleSequence(seq);
					}
				}											
			}
		}

		for(int i = 0; i < areas.size(); i++)
		{
			SourceArea area = (SourceArea) areas.get(i);
			if(area.getClassPrefix() == null)
			{
				maxSequence++;
				area.setStyleSequence(maxSequence, true);
			}
		}
	}

	private static void collectSourceAreaNodes(Node rootNode, ArrayList areas, String pageName)
	{
		_collectSourceAreaNodes(rootNode, areas, pageName);		
	}

	/**
	 * Depth-first walk over the children. An element whose mo:type is SourceArea or
	 * RefreshableArea and whose mo:name matches an area of this page becomes that area's node;
	 * every list entry with the same page and name gets the same node.
	 */
	private static void _collectSourceAreaNodes(Node rootNode, ArrayList areas, String pageName)
	{
		NodeList nlist = rootNode.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++)
		{
			Node node = nlist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) node;
				String type = e.getAttribute("mo:type");
				if(type.equals("SourceArea") || type.equals("RefreshableArea"))
				{
					String name = e.getAttribute("mo:name");
					for(int j = 0; j < areas.size(); j++)
					{
						SourceArea area = (SourceArea) areas.get(j);
						if(area.equals(pageName, name))
						{
							area.setNode(node);
							
							// no more unassigned source areas for this page
							if(! hasUnassignedAreaOfPage(areas, pageName) )
								return;
						}
					}					
				}
			}
			
			// The walk descends into every child, including a matched area's own descendants.
			_collectSourceAreaNodes(node, areas, pageName);
		}
	}

	private static boolean hasUnassignedAreaOfPage(ArrayList areas, String pageName)
	{
		for(int i = 0; i < areas.size(); i++)
		{
			SourceArea area = (SourceArea) areas.get(i);
			if(area.getNode() == null && area.getPageName().equals(pageName))
				return true;
		}	
		
		return false;
	}

	private static NodeList extractJavaScripts(Node node, AjaxResponse response)
	{
		// The head is the first "head" node findNode reaches depth-first; every script element
		// below it is then visited in document order.
		Node headNode = findNode(node, "head");

		if (headNode != null)
		{
			NodeList scripts = ((Element) headNode).getElementsByTagName("script");
			
			if(scripts != null)
			{
				for (int i = 0; i < scripts.getLength(); i++)
				{
				    Element script = (Element) scripts.item(i);

					String src = script.getAttribute("src");
					if (src.length() > 0)
					{						
					    // Skips the framework's Common.js, Process.js and Ajax.js under
					    // obsara/face/; every other external script is passed on.
					    boolean doit = (src.indexOf("obsara/face/") == -1 || !(src.endsWith("/Common.js") || src.endsWith("/Process.js") || src.endsWith("/Ajax.js")));
					    
						if(doit)
					        response.addExternalScript(src);
					}
					else
					{
					    // A script without src has its body taken from the text of its first
					    // child.
					    String s = script.getFirstChild().getNodeValue();
					    response.addEmbededScript(s);
					}
				}
			}

		}

		return null;
	}

	private static NodeList extractExternalCss(Node node, AjaxResponse response)
	{
		Node headNode = findNode(node, "head");

		if (headNode != null)
		{
			NodeList links = ((Element) headNode).getElementsByTagName("link");
			
			if(links != null)
			{
				for (int i = 0; i < links.getLength(); i++)
				{
				    Element link = (Element) links.item(i);

					// The type is compared case-insensitively; links without type text/css, or
					// with an empty href, are skipped.
					if(link.getAttribute("type").equalsIgnoreCase("text/css"))
					{
						String href = link.getAttribute("href");
						if (href.length() > 0)
						{
							response.addExternalCss(href);
						}
					}
				}
			}

		}

		return null;
	}

	private static void processTextareas(Node node)
	{
		// Each textarea with no child gets the marker text as its only child, so it is not empty
		// when getXml serializes it.
		NodeList nlist = ((Element) node).getElementsByTagName("textarea");
		for (int i = 0; i < nlist.getLength(); i++)
		{

			Element ta = (Element) nlist.item(i);
			if (!ta.hasChildNodes())
			{
				ta.appendChild(ta.getOwnerDocument().createTextNode("$remove-this-from-textarea$"));						

			}
		}
	}


	private static void extractStyles(Node node, ArrayList areas, AjaxResponse response, String pageName)
	{
		// Styles are read from the page head once and then applied to every found area of this
		// page.
		HashMap styles = collectStyles(node);
		modifyClasses(styles, areas, response, pageName);
	}

	private static void modifyClasses(HashMap styles, ArrayList areas, AjaxResponse response, String pageName)
	{
		// usedStyles lives on the response, is shared by all pages in this call and is keyed by
		// prefixed class name.
		HashMap usedStyles = response.getStyles();
		if(usedStyles == null)
		{
			usedStyles = new HashMap();
			response.setStyles(usedStyles);
		}

		for(int i = 0; i < areas.size(); i++)
		{																			
			SourceArea area = (SourceArea) areas.get(i);
			if(area.getNode() == null)
				continue;
			if(! area.getPageName().equals(pageName))
				continue;
			_modifyClasses(area.getNode(), styles, usedStyles, area);
		}
		
		mergeClasses(styles, usedStyles, areas, pageName);
	}
	
	/**
	 * For each area of this page that is seeing styles for the first time, every class style of
	 * the page is added under the area's prefix unless already present. This way styles not
	 * referenced in the area's markup are included too.
	 */
	private static void mergeClasses(HashMap styles, HashMap usedStyles, ArrayList areas, String pageName)
	{
		// Merge the current styles HashMap into the used styles HashMap
		// (but only the styles of a given page)
		
		for(int i = 0; i < areas.size(); i++)
		{
			SourceArea area = (SourceArea) areas.get(i);
			if(! area.getPageName().equals(pageName))
				continue;
		
			if(area.firstTimeForStyles())
			{
			 	String pfx = area.getClassPrefix();
			 	Iterator si =  styles.entrySet().iterator();
			 	while(si.hasNext())
			 	{ 
			 		Map.Entry e = (Map.Entry) si.next();
			 		String s = pfx + (String) e.getKey();
			 		if(usedStyles.get(s) == null)
			 			usedStyles.put(s, e.getValue());
			 	}
			 }			
		}
	}
	
	/**
	 * Rewrites the class attribute of this element and its element descendants. With prefix "s3_",
	 * class "btn big" and a page style only for .btn, the attribute becomes "s3_btn big".
	 */
	private static void _modifyClasses(Node node, HashMap styles, HashMap usedStyles, SourceArea area)
	{
		Element e = (Element) node;
		Attr attr = e.getAttributeNode("class");
		if(attr != null)
		{
			StringParser classNames = new StringParser(attr.getValue(), ' ');
			StringBuffer buf = new StringBuffer();
			while(classNames.hasMore())
			{
				String className = classNames.nextItem();
				// A name already recorded with this prefix is always renamed. Otherwise it is
				// renamed only if the page defines a style for it, and that style is recorded only
				// on the area's first styles pass.
				if(usedStyles.get(area.getClassPrefix() + className) == null)
				{
					String style = (String) styles.get(className);
					if(style != null)
					{
						if(area.firstTimeForStyles())
						{
							usedStyles.put(area.getClassPrefix() + className, style);
						}
						className = area.getClassPrefix() + className;						
					}
				}
				else
				{
					className = area.getClassPrefix() + className;
				}
				if(buf.length() > 0)
					buf.append(' ');
				buf.append(className);				
			}
			attr.setValue(buf.toString());
		}
		if(node.hasChildNodes())
		{
			NodeList nlist = node.getChildNodes();
			for(int i = 0; i < nlist.getLength(); i++)
			{
				Node n = nlist.item(i);
				if(n.getNodeType() == Node.ELEMENT_NODE)
					_modifyClasses(n, styles, usedStyles, area);
			}
		}
	}

	private static HashMap collectStyles(Node node)
	{
		HashMap styles = new HashMap();
		Node headNode = findNode(node, "head");

		if (headNode != null)
		{
			NodeList styleNodes = ((Element) headNode).getElementsByTagName("style");
			
			if(styleNodes != null)
			{
				for (int i = 0; i < styleNodes.getLength(); i++)
				{
				    Element styleNode = (Element) styleNodes.item(i);
					parseStyles(styles, styleNode);
				}
			}

		}

		return styles;
	}

	/**
	 * Turns the style text into rule pieces: newlines become spaces, '{' becomes ':' and '}' ends
	 * a piece. For example, ".btn { color: red }" gives the entry btn -> "color: red".
	 */
	private static void parseStyles(HashMap styles, Node node)
	{
		String stylesText = node.getFirstChild().getNodeValue();
		StringBuffer buf = new StringBuffer(stylesText);
		for (int i = 0; i < buf.length(); i++)
		{
			char c = buf.charAt(i);
			if (c == '\n')
			{
				buf.setCharAt(i, ' ');
			}
			else if (c == '{')
			{
				buf.setCharAt(i, ':');
			}
			else if (c == '}')
			{
				buf.setCharAt(i, '^');
			}
		}

		StringParser p = new StringParser(buf.toString(), '^');

		while (p.hasMore())
		{
			String def = p.nextItem();
			int x = def.indexOf(':');
			if (x > -1)
			{
				String name = def.substring(0, x).trim();
				String style = def.substring(x + 1).trim();
				// Only selectors starting with '.' are kept, with the dot removed; a later rule
				// for the same name replaces an earlier one.
				if (name.length() > 0 && name.charAt(0) == '.') // take only the class styles
				{
					name = name.substring(1);
					styles.put(name, style);					
				}
			}
		}
		
	}

	/**
	 * Pre-order depth-first search that returns the first node whose name equals nodeName exactly,
	 * or null.
	 */
	private static Node findNode(Node rootNode, String nodeName)
	{
		NodeList nlist = rootNode.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++)
		{
			Node node = nlist.item(i);
			if (node.getNodeName().equals(nodeName))
				return node;
			Node result = findNode(node, nodeName);
			if (result != null)
				return result;
		}

		return null;
	}

	/**
	 * Serializes the node with an identity transformer and no XML declaration.
	 */
	private static String getXml(Node node) throws TransformerConfigurationException, TransformerException
	{
		Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sink = new StringWriter();
		trans.transform(new DOMSource(node), new StreamResult(sink));

		return sink.toString();
	}

}
