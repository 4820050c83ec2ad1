package com.dalneto.mmcomp.reporter.fop;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transform xml documents to a target representation using an xslt stylesheet.
 */
public class XslFoTransformer {

  /**
   * Templates is the compiled stylesheet; it is shared, and a new Transformer is created for each
   * call.
   */
  private Templates templates;

  /**
   * Constructs a transformer object using the given stylesheet.
   * @param stylesheetFile An xslt stylesheet.
   * @exception TransformerConfigurationException
   *
   */
  public XslFoTransformer(File stylesheetFile) throws Exception {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    templates = transformerFactory.newTemplates(
            new StreamSource(stylesheetFile));
  }
  /**
   * Constructs a transformer object using the given stylesheet.
   * @param stylesheet An xslt stylesheet content.
   * @exception TransformerConfigurationException
   *
   */
  public XslFoTransformer(String stylesheet) throws Exception {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    StringReader reader = new StringReader(stylesheet);
    templates = transformerFactory.newTemplates(
            new StreamSource(reader));
  }
  /**
   * Transforms the supplied XML String.
   * @param xmlData The XML data to be transformed.
   * @return The transformation result, or error text if <code>TransformerException</code>
   * is thrown by the processor.
   */
  public String transform(String xmlData) {
    StringWriter writer = null;
    String result = "";
    try {
        StringReader reader = new StringReader(xmlData);        
        writer = new StringWriter();
        Transformer tr = templates.newTransformer();
        tr.transform(new StreamSource(reader), new StreamResult(writer));
        result = writer.toString();
    } 
    catch (TransformerConfigurationException error) {
      result = errorToString(error);
    } 
    catch (TransformerException error) {
      result = errorToString(error);
    }
    return result;
  }
  /**
   * Transforms the supplied XML file.
   * @param xmlFile The XML file to be transformed.
   * @return The transformation result, or error text if <code>TransformerException</code>
   * is thrown by the processor.
   */
  public String transform(File xmlFile) {
    StringWriter writer = null;
    String result = "";
    try {
        writer = new StringWriter();
        Transformer tr = templates.newTransformer();
        tr.transform(new StreamSource(xmlFile), new StreamResult(writer));
        result = writer.toString();
    } 
    catch (TransformerConfigurationException error) {
      result = errorToString(error);
    } 
    catch (TransformerException error) {
      result = errorToString(error);
    }
    return result;
  }

  // Transformation error is wrapped into the HTML
  private static String errorToString(Exception error) {

    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    printWriter.println("<PRE>");
    error.printStackTrace(printWriter);
    printWriter.println("</PRE>");
    printWriter.flush();
    return writer.toString();
  }
}
