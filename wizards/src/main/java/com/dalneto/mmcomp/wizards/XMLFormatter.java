/*
 * A flow process that pretty-prints an XML string. prepare fetches the unresolved "xml" and "out"
 * parameters. processRecord resolves both against the request, parses the XML into a DOM with
 * external entities and DTD loading off, serializes the document element with two-space
 * indentation and stores the text through MMSymbolResolver in the variable named by "out". Checked
 * failures in prepare or processRecord are logged at SEVERE and not rethrown, so the flow
 * continues.
 */
package com.dalneto.mmcomp.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLFormatter extends org.obsara.process.Process {
    
  /**
   * Held unresolved between prepare and processRecord; each record resolves them again against its
   * own request.
   */
  private ConfigParameter xmlParameter;
  private ConfigParameter outParameter;

  /**
   * Prepare the process
   * @throws org.obsara.process.ProcessException
   */
  public void prepare() throws ProcessException {
    try {
      xmlParameter = processConfig.getParameter("xml");
      outParameter = processConfig.getParameter("out");
      if (logger.LEVEL2) {
        logger.print("Parameters (before resolving):  \n Output Variable : " + outParameter
                + " \n Input XML       :\n " + xmlParameter);
      }
    } catch (ConfigParameterException ex) {
      // If a parameter cannot be fetched, the failure is only logged and the fields may stay null.
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Process the incoming flow records
   * @param rcd
   * @throws org.obsara.process.ProcessException
   */
  public void processRecord(ProcessRecord rcd) throws ProcessException {
    try {
      String xmlData = xmlParameter.resolve(request).stringValue(null);
      String outVar= outParameter.resolve(request).stringValue(null);
      if (logger.LEVEL2) {
        logger.print("Parameters (After resolving):  \n Output Variable : " + outVar
                + " \n Input XML       :\n " + xmlData);
      }
      MMSymbolResolver resolver = new MMSymbolResolver(request);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs of the input XML
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      resolver.setValue(outVar,
        serialize(factory
          .newDocumentBuilder()
          .parse( new ByteArrayInputStream(xmlData.getBytes("UTF-8")))
          .getDocumentElement()));      
    } catch (SAXException ex) {
      // Each catch logs the exception with a null message and swallows it, leaving the output
      // variable unassigned for that record.
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (ParserConfigurationException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SymbolResolvingException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (TransformerConfigurationException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (TransformerException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    } catch (ConfigParameterException ex) {
      Logger.getLogger(XMLFormatter.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Finalize the process
   * @throws org.obsara.process.ProcessException
   */
  public void finalizeProcess() throws ProcessException {
  }

  /**
   * Serializes the given node to a string with the default JAXP identity transformer.
   */
  private static String serialize(Node el)
    throws TransformerConfigurationException, TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // INDENT only turns indentation on; the vendor property below fixes its width at two spaces.
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    StringWriter sw = new StringWriter();
    // The transformer's output properties leave the XML declaration on by default, so it is
    // written at the start of the result.
    transformer.transform(new DOMSource(el), new StreamResult(sw));
    return sw.toString();
  }
}
