/*
 * Runs an XPath query over an XML input and serves each matched node as one result record, with
 * fields taken from further XPath expressions. prepare only looks up the configuration parameters.
 * processRecord obtains a DOM, either a Node already held in a symbol or one parsed from text,
 * evaluates the main query into resultNodes, resets the cursor and compiles the field expressions.
 * getNextResultRecord then walks resultNodes one node at a time until it returns null. The
 * namespace context built in processRecord is shared with parseFields, so the fields must be
 * compiled after that context is set.
 */
package com.dalneto.mmcomp.xmlservices;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.NSContext;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathQueryProcess extends QueryProcess {

	ConfigParameter xmlInputParam;
	ConfigParameter encodingParam;
	ConfigParameter xpathParam;
	ConfigParameter fieldsParam;

  /**
   * Built in processRecord from the input's root element when the query contains ':', and given to
   * each XPath compiled in parseFields; it is null until then.
   */
  NSContext namespaceContext = null;

	NodeList resultNodes;

	/**
	 * Cursor into resultNodes for getNextResultRecord; each processRecord call sets it back to 0.
	 */
	int resultIndex = 0;

	/**
	 * Parallel arrays with one slot per token of the fields parameter; parseFields sizes and fills
	 * all three together.
	 */
	XPathExpression compiledExpressions[];
  String fieldNames[];
  QName fieldTypes[];

	public void prepare() throws ProcessException {

		try {

      // process start banner
      if (logger.LEVEL1) {
        logger.printres("*PROCESS_STARTED",callDef.getStepName());
      }

			// The parameters are only looked up here. They are resolved against the request later,
			// in processRecord and parseFields, so their values can differ per request.
			xmlInputParam = processConfig.getParameter("xmlInput");
			encodingParam = processConfig.getParameter("encoding");
			xpathParam = processConfig.getParameter("xpath");
			fieldsParam = processConfig.getParameter("fields");

      // print parameters
      if (logger.LEVEL2) {
        logger.printres("*PROCESS_PARAMETERS_LINE");
        logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_PARAMETERS",
          new String[] { xmlInputParam+"",xpathParam+"",fieldsParam+"" });
      }
			
		}
		catch (Exception e) {
			throw new ProcessException(e);
		}
	}

 	private void parseFields()
    throws ConfigParameterException, XPathExpressionException
  {
    if (logger.LEVEL3) {
      logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_PARSING_FIELDS");
    }

		// The fields parameter is a comma-separated list of name:xpath pairs, e.g.
		// "id:@id,body*:child::body" yields two fields.
		String tokens[] = org.obsara.util.XString.split(
      fieldsParam.resolve(request).stringValue(), ',');

    fieldNames = new String[tokens.length];
  	compiledExpressions = new XPathExpression[tokens.length];
    fieldTypes = new QName[tokens.length];

    for (int i = 0; i < tokens.length; i++) {

      // The name is the text before ':' and the expression is the text after it, both trimmed.
      String fieldName = XString.before(tokens[i], ':').trim();

      // a trailing "*" marks a node field
      if (fieldName.endsWith("*")) {
        // A trailing "*" makes the field NODE-typed, so "body*" becomes field "body" and holds a
        // DOM node instead of a string.
        fieldName = fieldName.substring(0,fieldName.length()-1);
        fieldTypes[i] = XPathConstants.NODE;
      } else {
        fieldTypes[i] = XPathConstants.STRING;
      }

      fieldNames[i] = fieldName;
      String xpathExpr = XString.after(tokens[i], ':').trim();

      // Each field gets its own XPath, so each compiled expression carries the namespace context
      // that is current at compile time.
      XPath xpath = XPathFactory.newInstance().newXPath();

      // set the ns context, if any
      if (namespaceContext != null) {
        xpath.setNamespaceContext(namespaceContext);
      }

      compiledExpressions[i] = xpath.compile(xpathExpr);

      if (logger.LEVEL3) {
        logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_" +
          ( fieldTypes[i] == XPathConstants.STRING ? "STRING" : "NODE") +
          "_FIELD_DEF",
        new String[] { fieldName+"", xpathExpr+"" });
      }

    }
  }

  
	public void processRecord(ProcessRecord record)
    throws ProcessException
  {
		try {

			Node xmlNode = null;
			Object xmlObject = null;
			MMSymbolResolver symbolResolver = request.getSymbolResolver();
			String xsource = xmlInputParam.resolve(request).stringValue();

			// A symbol may hold a DOM Node that is already built, which is then queried directly;
			// otherwise the symbol's string value is used as the XML text. A value that is not a
			// symbol is parsed as literal XML.
			if (EvalUtils.isSymbol(xsource)) {
				xmlObject = symbolResolver.getObjectValue(xsource);
				if (xmlObject != null && xmlObject instanceof Node) {
					xmlNode = (Node)xmlObject;
          if (logger.LEVEL2) {
            logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_XML_INPUT_IS_DOM",
              new String[] { xsource+"" });
          }
				}
				else {
          String oldxsource = new String(xsource);
					xsource = symbolResolver.getValue(xsource);
          if (logger.LEVEL2) {
            logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_PARSING_THE_XML",
              new String[] { oldxsource+"" });
          }
				}
			}

      // is there any ":" character in the XPath expression
			String xquery = xpathParam.resolve(request).stringValue();
      // Any ':' in the query switches on namespace-aware parsing and a namespace context; a query
      // without one is evaluated without namespaces.
      boolean isNS = xquery.indexOf(":") > -1 ;
		
      // if there is no dom as input build a dom	
			//
			if (xmlNode == null) {

				// The XML text is turned into bytes with this encoding, UTF-8 when the parameter
				// has no value, and the parser reads those bytes.
				String encoding = encodingParam.resolve(request).stringValue("UTF-8");

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
				factory.setNamespaceAware(isNS);

				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder builder = factory.newDocumentBuilder();

				Document document = builder.parse(
          new ByteArrayInputStream(xsource.getBytes(encoding)));


				xmlNode = document;

        if (logger.LEVEL2) {
          logger.printres("mor_xmlservices*XPATH_QUERY_PROCESS_"+
            "THE_XML_PARSED_WITH_SUCCESS");
        }
			}

			XPath xpath = XPathFactory.newInstance().newXPath();
      if (isNS) {
        Element nsElement = null;
        // Namespace prefixes come from the document element when the input is a Document; a node
        // supplied directly is used as the Element itself.
        if (xmlNode instanceof Document) {
          nsElement = ((Document)xmlNode).getDocumentElement();
        }  else {
          nsElement = (Element)xmlNode;
        }
        namespaceContext = new NSContext(nsElement);
        xpath.setNamespaceContext(namespaceContext);
      }

      if (logger.LEVEL2) {
        logger.printres("mor_xmlservices*"+
          "XPATH_QUERY_PROCESS_QUERYING_WITH_XPATH",
        new String[] { xquery+"" });
      }

			// The main query must yield a node-set, and each node in it becomes one result record.
			resultNodes = (NodeList)xpath.evaluate(xquery, xmlNode, XPathConstants.NODESET);

      if (logger.LEVEL2) {
        logger.printres("mor_xmlservices*"+
          "XPATH_QUERY_PROCESS_FOUND_RESULTS",
        new String[] { resultNodes.getLength()+"" });
      }

      // Resetting the cursor lets the same instance serve a new result set for each processed
      // record.
      resultIndex = 0;

      // Fields are compiled here, after the namespace context is set, so prefixed field
      // expressions resolve against the same namespaces as the main query.
      parseFields();

		}
		catch (Exception e) {
			throw new ProcessException(e);
		}
	}

	public String[] getFieldNames()
    throws ProcessException
  {
    return fieldNames;
	}

	/**
	 * @see org.obsara.process.QueryProcess#getNextResultRecord()
	 */
	public MemoryProcessRecord getNextResultRecord()
		throws ProcessException {
      
		// Returns null once all nodes are used up, and with zero matches the first call already
		// returns null. processRecord must run first to set resultNodes.
		if (resultIndex == resultNodes.getLength()) {
			return null;
		}

    if (logger.LEVEL3) {
      logger.printres("mor_xmlservices*"+
        "XPATH_QUERY_PROCESS_OUTPUT_RECORD_NUMBER",
      new String[] { resultIndex+"" });
    }


		Object values[] = new Object[fieldNames.length];

		Node node = resultNodes.item(resultIndex);

		for (int i = 0; i < compiledExpressions.length; i++) {
			try {
        // Each field expression is evaluated relative to the current result node, so "@id" reads
        // that node's attribute. STRING fields yield text and NODE fields yield the matching node.
        values[i] = compiledExpressions[i].evaluate(node, fieldTypes[i]);
        if (logger.LEVEL3) {
          if (fieldTypes[i] == XPathConstants.STRING)
            logger.print("  " + padName(fieldNames[i])+" : "+values[i].toString());
          else
            logger.print("  " + padName(fieldNames[i])+" : *nodeset ");
        }
			}
			catch (XPathExpressionException e) {
				throw new ProcessException(e);
			}
		}

		MemoryProcessRecord record = new MemoryProcessRecord();
		record.fields = values;

		// The cursor moves only after all fields evaluate, so a failing field leaves the index on
		// the same node.
		resultIndex++;

		return record;
	}

	public void finalizeProcess()
		throws ProcessException {
	}

  private String padName(String name) {
    // Pads with spaces and cuts to 20 characters to form a log column. For example, "id" gets 18
    // trailing spaces, and longer names are truncated.
    return (name+"                   ").substring(0,20);
  }

}
