package org.obsara.cache;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class is a wrapper of the Transformer API
 * in the JAXP specification to provide easy
 * and reusable transformation on the XSL template
 * and XML.
 * Users
 * can create a XslTransformer instance with a XSL template
 * either as a File object or a String. It provides methods
 * to transform a String representation of an XML configuration to 
 * either a String representation of the configuration or a Dom
 * document.
 */
public class XslTransformer {
	
	/**
	 * The reference to the compiled stylesheet,
	 * which is represented as a Templates object
	 */
	private Templates templates;
	
	/***
	 * Constructs a new instance of the XslTransformer with the
	 * XSL source being a File object
	 * @param xsl The File object for the XSL source
	 */
	public XslTransformer(File xsl) 
		throws Exception{
		TransformerFactory factory = TransformerFactory.newInstance();
		// Compiles once. The Templates object can then make any number of Transformers.
		templates=factory.newTemplates(new StreamSource(xsl));
	}
	
	/**
	 * Construcs a new instance of XslTransformer with the
	 * XSL source being the String representation of the
	 * XSL source. 
	 * @param xsl The String representation of the XSL
	 */
	public XslTransformer(String xsl)
		throws Exception{
		TransformerFactory factory = TransformerFactory.newInstance();
		StringReader sr = new StringReader(xsl);
		templates=factory.newTemplates(new StreamSource(sr));
	}
	
	/**
	 * Transforms an XML from its String representation and return its String representation.
	 * @param xml in the original String representation
	 * @return The transformed XML in a String representation
	 */
	public String transform(String xml)
	throws TransformerConfigurationException, TransformerException{
		StringReader src=new StringReader(xml);
		StringWriter sink = new StringWriter();
		// Each call makes a new Transformer, because Transformer instances are not meant for
		// concurrent use while Templates can be shared.
		templates.newTransformer().transform(new StreamSource(src), new StreamResult(sink));
		return sink.toString();
	}
	
	/**
	 * Transforms an XML from its String representation and return its Dom representation.
	 * @param xml in a String representation
	 * @return The Dom object representing the transformed XML object.
	 */
	public Node transformToDom(String xml)
	throws TransformerConfigurationException, TransformerException{
		StringReader src=new StringReader(xml);
		DOMResult result=new DOMResult();
		Transformer transformer=templates.newTransformer();
		// Force XML as the output method
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.transform(new StreamSource(src), result);
		// With no node given, DOMResult builds a new Document to hold the result.
		return result.getNode();
	}
	
	/**
	 * Transforms a Dom object to another Dom object 
	 * that represents the transformed XML. This allows
   * user to post-process the transformed XML.
	 * @param xml The original XML in a Dom object
	 * @param node The node where the transformed XML
	 * will be placed. 
	 */
	public void transform(Document xml, Node node)
		throws TransformerConfigurationException, TransformerException{
		// The output is added under the given node, which has to accept the result's nodes.
		DOMResult domResult = new DOMResult(node);
		templates.newTransformer().transform(new DOMSource(xml), domResult);
	}

	/**
	 * Wraps the trace in PRE tags for HTML display.
	 */
	private static String stackTrace(Exception e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("<PRE>");
		e.printStackTrace(pw);
		pw.println("</PRE>");
		pw.flush();
		return sw.toString();
	}
}
