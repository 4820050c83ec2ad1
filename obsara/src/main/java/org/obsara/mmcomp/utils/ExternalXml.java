package org.obsara.mmcomp.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obsara.cache.XslTransformer;
import org.obsara.config.Config;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemContext;
import org.obsara.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches XML from a file or an http URL, optionally runs it through an XSL file, and returns it
 * serialized without an XML declaration. A url without "://" is a file: relative paths go through
 * request.getRealFile, those starting with "/" are taken as they are. External entities and
 * external DTDs are turned off on the parser, and that parser also reads the params XML. For GET
 * the query string is URL encoded and appended after "?", or after "&" when the url already has a
 * query; for POST it is sent as a form body without encoding. Content-Length uses the character
 * count, which equals the byte count only for single byte text. Basic authorization is sent only
 * when both username and password are set. With an XSL file, the output is wrapped under a "root"
 * element. makeQueryString returns "" for exactly "<params></params>"; each "param" element gives
 * name=value from its first child, or "name=" for a param with no text.
 */
public class ExternalXml { ObsaRaRequest request; Config config; Logger logger; public ExternalXml (Config config, ObsaRaRequest request, Logger logger) { this.config = config; this.request = request; this.logger = logger; } public String getXml ()throws ServiceException, TransformerConfigurationException, TransformerException,ParserConfigurationException, SAXException, IOException,Exception { String method = config.getParameter("method").resolve (request).stringValue("GET"); boolean post = method.equalsIgnoreCase ("POST"); /* get the data from the given url */ DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); /* no external entities or DTDs are loaded */ factory.setFeature ("http://xml.org/sax/features/external-general-entities", false); factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false); factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); DocumentBuilder builder = factory.newDocumentBuilder(); /* prepare the query params */ String params = config.getParameter("params").resolve(request).stringValue (null); String queryString = (params != null)? makeQueryString (params, builder, !post) : ""; if (logger.LEVEL2) logger.print ("Query String : \n" + queryString); /* get the resource, a file or a url */ InputStream is; String urlStr = config.getParameter("url").resolve(request).stringValue(); if (urlStr.indexOf ("://") == -1) { File f; if (!urlStr.startsWith ("/")) f = request.getRealFile (urlStr); else f = new File (urlStr); is = new FileInputStream (f); } else { String qm = ""; if (queryString.length() > 0) { if (urlStr.indexOf ('?') == -1) qm = "?"; else qm = "&"; } String username = config.getParameter("username").resolve(request).stringValue (null); String password = null; if (username != null) { password = config.getParameter("password").resolve(request).passwordValue (null); } if (!post) { urlStr += qm + queryString; } URL url = new URL (urlStr); HttpURLConnection urlconn = (HttpURLConnection) url.openConnection(); urlconn.setInstanceFollowRedirects (true); urlconn.setRequestMethod (method); if (password != null) { urlconn.setRequestProperty ("Authorization", "Basic " + Base64.encode ((username+":"+password).getBytes())); } urlconn.setDoOutput (true); if (!post) { urlconn.connect(); } else { urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); urlconn.setRequestProperty("Content-Length", queryString.length()+""); DataOutputStream stream = new DataOutputStream (urlconn.getOutputStream()); stream.writeBytes (queryString); stream.flush(); stream.close(); } is = urlconn.getInputStream(); } Document doc = builder.parse (is); Document outdoc = builder.newDocument(); /* now transform the XML using the XSL file */ String xslFileName = config.getParameter("xslfile").resolve(request).stringValue(null); if (xslFileName != null) { File xslFile; if (!xslFileName.startsWith ("/")) xslFile = request.getRealFile (xslFileName); else xslFile = new File (xslFileName); XslTransformer xslt = SystemContext.getXSLTransformerCache().getTransformer (xslFile); Element elm = outdoc.createElement ("root"); Node node = outdoc.appendChild (elm); xslt.transform (doc, node); } else { outdoc = doc; } /* serialize the document without xml declaration */ Transformer trans = TransformerFactory.newInstance().newTransformer (); trans.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes"); StringWriter sink = new StringWriter (); trans.transform (new DOMSource (outdoc), new StreamResult (sink)); return sink.toString(); } private String makeQueryString (String params, DocumentBuilder builder, boolean encode) throws SAXException,IOException { if (params.equals ("<params></params>")) return ""; StringBuffer buf = new StringBuffer(); Document doc = builder.parse (new org.xml.sax.InputSource (new java.io.StringReader (params))); NodeList nlist = doc.getElementsByTagName ("param"); for (int i = 0; i < nlist.getLength(); i++) { Node node = nlist.item (i); String name = ((Element)node).getAttribute ("name"); Node first = ((Element)node).getFirstChild(); String value = first == null ? "" : first.getNodeValue(); if (buf.length() > 0) buf.append ('&'); buf.append (name); buf.append ('='); if (encode) { try { value = URLEncoder.encode (value, "UTF-8"); } catch (Exception e) {} } buf.append (value); } return buf.toString(); } } // END OF CLASS
