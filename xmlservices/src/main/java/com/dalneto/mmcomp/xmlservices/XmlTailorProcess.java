/*
 * Builds an output XML tree from a template document in which mm: elements drive conditions,
 * scripts, templates, calls and repetition, and stores the result as indented XML text in a target
 * symbol. prepare parses the template once. Each processRecord starts a fresh condition stack and
 * template table, walks the template from its root element through processNode into an ADOM tree,
 * and serializes that tree. processNode handles the control tags among an element's children.
 * processElement decides whether an element becomes an output node, a wrapper whose content flows
 * into the current parent, or a text value. Values are resolved through the request and the symbol
 * resolver, which also carries template arguments and loop records pushed around nested
 * processing.
 */
package com.dalneto.mmcomp.xmlservices;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptException;
import org.obsara.process.ProcessBlock;
import org.obsara.process.ProcessBlockPool;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessManagingException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.MutableInt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlTailorProcess extends org.obsara.process.Process {

	/**
	 * The parsed template: built in prepare, reused for every record and released in
	 * finalizeProcess.
	 */
	private Document document = null;
  private ConfigParameter targetSymbolParam = null;

  /**
   * Holds one condition state per active processNode level, pushed on entry and popped in that
   * call's finally block.
   */
  private Stack stack = null;
  /**
   * Maps a template name to its mm:template element. It is filled during the walk, so a template
   * must appear before any mm:call-template that uses it.
   */
  private HashMap templates = null;
  private MMSymbolResolver symbolResolver = null;

  public void prepare()
    throws ProcessException
  {
		try {

      symbolResolver = request.getSymbolResolver();

      targetSymbolParam = processConfig.getParameter("targetSymbol");

      ConfigParameter xmlInputParam = processConfig.getParameter("xmlInput");
      ConfigParameter xmlFileParam = processConfig.getParameter("xmlInputFile");

      // Inline xmlInput is taken unresolved and takes precedence over xmlInputFile. The file is
      // read only when no inline XML is given, with its path mapped by the request.
      String xml = xmlInputParam.stringValue(null);
      String xmlFile = xmlFileParam.resolve(request).stringValue(null);

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();

      if (xml == null) {
        document = builder.parse(request.getRealFile(xmlFile));
      } else {
        document = builder.parse(new InputSource(new StringReader(xml)));
      }

		} catch (Exception e) {
			throw new ProcessException(e);
		}
  }

	public void processRecord(ProcessRecord record)
    throws ProcessException
  {
		try {

      this.stack = new Stack();
      this.templates = new HashMap();
  		// The template's root element is not copied itself; its children go under a synthetic
  		// "root" node, so exactly one top-level output element must result.
  		ADOMNode node = buildTree();

      if (node.getNodeCount() != 1)
        throw new ProcessManagingException("" +
        "Output may contain only one root element");

      // Only that single child is serialized, and the symbol named by targetSymbol receives the
      // text.
      String nodeString = node.getFirstChild().toXmlWithIndent();
      String name = targetSymbolParam.resolve(request).stringValue();
      symbolResolver.setValue(name, nodeString);

    } catch (Exception e) {
			throw new ProcessException(e);
		}
  }

	public void finalizeProcess()
    throws ProcessException
  {
    document = null;
  }

  private ADOMNode buildTree()
    throws ParseException
  {
    try {

      Element rootElement = document.getDocumentElement();
      ADOMNode adomRoot = new ADOMNode("root");

      processNode(rootElement,adomRoot);

      return adomRoot;

    } catch (Exception e) {
      // Any failure while walking is rethrown as a ParseException, which processRecord in turn
      // wraps in a ProcessException.
      throw new ParseException(e);
    }
  }

  private void processNode(Node node, ADOMNode targetNode)
    throws MScriptException, EvaluationException, ProcessManagingException, ConfigParameterException
  {
    
    try {

      // condState tracks the if chain among this element's children: 0 means no open chain, 1
      // means a branch was already taken, and 2 means every test so far was false.
      MutableInt condState = new MutableInt(0);
      stack.push(condState);

      // Attributes of the walked element go on targetNode; an mm: element, such as a template
      // body, adds none.
      addAttributes((Element)node, targetNode);

      NodeList list = ((Element)node).getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {

        Node chNode = list.item(i);

        // Nodes that are not elements, such as text or comments, are skipped here and do not break
        // an if chain; text is handled by processElement.
        if (chNode.getNodeType() == Node.ELEMENT_NODE) {

          Element el = (Element)chNode;
          String tag = el.getTagName();
                    
          if (tag.equals("mm:if") || tag.equals("mm:elseif")
            || tag.equals("mm:else"))
          {
        
            // for all conditional tags
            // first check the state of condition
            if (tag.equals("mm:if")) {

              String test = request.resolve(el.getAttribute("test"));
              // An empty test counts as true, so an mm:if without a test always processes its
              // body.
              Expression expression = test.length() == 0 ?
                null : new Expression(test);
              if (expression != null && !expression.evalBool(symbolResolver)) {
                condState.value = 2;
              } else {
                condState.value = 1;
                processElement(el, targetNode);
              }

            } else if (tag.equals("mm:elseif")) {

              // An elseif with no open chain throws. In the chain if false then elseif true then
              // else, the if sets 2, the elseif sets 1 and outputs its body, and the else is
              // skipped.
              if (condState.value == 0)
                throw new ProcessManagingException(""+
                  "Invalid order of mm:elseif");

              if (condState.value != 1) {
                String test = request.resolve(el.getAttribute("test"));
                Expression expression = test.length() == 0 ?
                  null : new Expression(test);
                if (expression != null && !expression.evalBool(symbolResolver)) {
                  condState.value = 2;
                } else {
                  condState.value = 1;
                  processElement(el, targetNode);
                }
              }

            } else if (tag.equals("mm:else")) {

              if (condState.value == 0)
                throw new ProcessManagingException(""+
                  "Invalid order of mm:else");

              // The else runs only when no earlier branch ran, and it then closes the chain with
              // 0, so a following mm:elseif or mm:else is rejected.
              if (condState.value != 1) {
                condState.value = 0;
                processElement(el, targetNode);
              }
            }

            // for all other tags reset the state to zero
            //
          } else {
            
              // MMP and other tags
              //
              condState.value = 0;
            
              // The first child's text, when it is a text node, is resolved through the request
              // only for its side effects; the result is discarded and nothing is output.
              if (tag.equals("mm:mscript")) {

                Node mmscriptTextNode = el.getFirstChild();
                if (mmscriptTextNode != null) {
                  if (mmscriptTextNode.getNodeType() == Node.TEXT_NODE) {
                    String mmscript = mmscriptTextNode.getNodeValue();
                    request.resolve(mmscript);
                  }
                }

              } else if (tag.equals("mm:template")) {

                String name = el.getAttribute("name");
                // The first mm:template with a given name is stored and emits nothing. A later one
                // with a name already stored does not replace it; it is processed in place like a
                // wrapper.
                if (templates.get(name) == null) {
                  templates.put(name, el);
                }
                else {
                  processElement(el, targetNode);
                }

              } else if (tag.equals("mm:call-template")) {

                String name = el.getAttribute("name");
                if (name.length() == 0) {
                  throw new ProcessManagingException(""+
                    "Template name missing in mm:call-template instruction");
                }

                Element templateNode = (Element)templates.get(name);
                if (templateNode == null) {
                  throw new ProcessManagingException(""+
                    "Template '"+name+"' referred by mm:call-template instruction"+
                    " not found");
                }

                // when no arguments call the processNode() directly
                if (!el.hasChildNodes()) {
                  processNode(templateNode, targetNode);
                }
                else {
                  // Arguments are pushed on the symbol resolver for the duration of the template
                  // body and popped in finally, so they are removed even if processing fails.
                  HashMap args = collectTemplateArgs(el);
                  symbolResolver.pushTCall(args);
                  try {
                    processNode(templateNode, targetNode);
                  } finally {
                    symbolResolver.popTCall();
                  }
                }

              } else if (tag.equals("mm:repeat")) {

                String adomName = request.resolve(el.getAttribute("adom"));
                String blockName = request.resolve(el.getAttribute("block"));

                // block takes precedence over adom; when neither is set, mm:repeat produces
                // nothing.
                if (blockName.length() > 0) {

                  String sfilter = request.resolve(el.getAttribute("filter"));
                  Expression filter = sfilter.length() == 0 ?
                    null : new Expression(sfilter);

                  ProcessBlock block =
                    ProcessBlockPool.getPool(request).getBlock(blockName);

                  if (block != null) {

                    // One ProcessRecord is reused and moved through the block's rows by index. It
                    // is pushed so the filter and the body can read the current row's fields.
                    ProcessRecord rec = new ProcessRecord(block);
                 
                    for (int i2 = 0; i2 < block.getRecordCount(); i2++) {
                    
                      rec.setIndex(i2);

                      symbolResolver.pushProcessRecord(rec);

                      // Rows that fail the filter are skipped; with no filter, a block of three
                      // records repeats the body three times.
                      if (filter == null
                        || filter.evalBool(symbolResolver) ) {
                        processElement(el, targetNode);
                      }

                      symbolResolver.popProcessRecord();
                    }
                  }

                } else if (adomName.length() > 0) {

                  String sfilter = request.resolve(el.getAttribute("filter"));
                  Expression filter = sfilter.length() == 0 ?
                    null : new Expression(sfilter);
                  
                  ADOM adom = ADOMUtils.findADOM(request, adomName);
                  
                  if (adom != null) {
                  
                    Iterator it = adom.getRootNode().getNodes();
                  
                    while (it.hasNext()) {
                      ADOMNode entry = (ADOMNode)it.next();
                      // Only direct children of the ADOM root named "item" are iterated, and each
                      // is pushed as the current node for the filter and the body.
                      if (entry.getName().equals("item")) {

                        symbolResolver.pushADOMNode(entry);

                        if (filter == null
                          || filter.evalBool(symbolResolver) ) {
                          processElement(el, targetNode);
                        }

                        symbolResolver.popADOMNode();
                      }
                    }
                  }
                }

              } else if (!tag.startsWith("mm:")) {

                // Ordinary elements are copied; an mm: tag not handled above falls through and is ignored.
                processElement(el, targetNode);
              }

          }

        } /* end if on Node.ELEMENT_NODE */

      } /* end for on children */

    } finally {
      stack.pop();
    }

  }

  /**
   * Maps each child element's name attribute to its resolved text. Children whose first child is
   * not text are skipped, and a repeated name keeps the last value.
   */
  private HashMap collectTemplateArgs(Element templateCallElement)
    throws MScriptException
  {
      HashMap args = new HashMap();
      NodeList list = templateCallElement.getChildNodes();
      for (int j = 0; j < list.getLength(); j++) {
        Node child = list.item(j);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          Element ch = (Element)child;
          String name = ch.getAttribute("name");
          Node firstChild = ch.getFirstChild();
          if (firstChild != null
            && firstChild.getNodeType() == Node.TEXT_NODE)
          {
            String mmpText = firstChild.getNodeValue();
            args.put(name,request.resolve(mmpText));
          }
        }
      }

      return args;
  }

  /**
   * Returns true on the first element child; whitespace text alone does not count.
   */
  private boolean hasChildElements(Element el) {
    NodeList list = el.getChildNodes();
    for (int i2 = 0; i2 < list.getLength(); i2++) {
      Node node = list.item(i2);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
    }
    return false;
  }

  private boolean hasCdata(Element el) {
    NodeList list = el.getChildNodes();
    for (int i2 = 0; i2 < list.getLength(); i2++) {
      Node node = list.item(i2);
      if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
        return true;
      }
    }
    return false;
  }

  /**
   * An mm:tagName attribute, after resolution, renames the output element; a blank result falls
   * back to the template tag, so an empty resolved value keeps the element's own name.
   */
  private String elementName(Element el)
    throws MScriptException
  {
    String str = el.getAttribute("mm:tagName");
    str = request.resolve(str);
    if (str.trim().length() == 0)
      str = el.getTagName();

    return str;
  }


  private void processElement(Element el, ADOMNode targetNode)
    throws MScriptException, EvaluationException, ProcessManagingException,
    ConfigParameterException
  {
    // Elements with child elements are walked. An mm: element is transparent, with its children
    // going into the current parent; any other element becomes a new output node under targetNode.
    if (hasChildElements(el)) {
      if (el.getTagName().startsWith("mm:")) {
        processNode(el,targetNode);
      } else {
        ADOMNode elChildNode = new ADOMNode(elementName(el));
        targetNode.addNode(elChildNode);
        processNode(el,elChildNode);
      }
    } else {
      
      NodeList list = el.getChildNodes();
      
      // Without child elements, only the first non-blank text or CDATA child decides the output
      // value; later ones are not read.
      for (int i = 0; i < list.getLength(); i++) {
        Node child = list.item(i);

        if (child.getNodeType() == Node.TEXT_NODE) {
          
          String txt = child.getNodeValue();
    
          if (txt != null && txt.trim().length() > 0) {
            // An mm: wrapper adds its text to the current parent, after any text already there.
            if (el.getTagName().startsWith("mm:")) {
              // The text is appended: a parent holding "a" followed by an mm: wrapper with text
              // "b" ends with the value "ab".
              String before = targetNode.getValue();
              targetNode.setValue((before == null ? "" : before) + request.resolve(txt));
              return;
            }
            ADOMNode tagNode = new ADOMNode(elementName(el));
            txt = request.resolve(txt);
        
            tagNode.setValue(txt);
            targetNode.addNode(tagNode);
            addAttributes(el, tagNode);
            return;
          }
        } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {

          String cdata = child.getNodeValue();

          if (cdata != null && cdata.trim().length() > 0) {
            if (el.getTagName().startsWith("mm:")) {
              // Unlike text, CDATA in an mm: wrapper replaces the parent's value, wrapped in CDATA
              // markers.
              targetNode.setValue("<![CDATA["+request.resolve(cdata)+"]]>");
              return;
            }
            ADOMNode tagNode = new ADOMNode(elementName(el));
            cdata = request.resolve(cdata);

            // The resolved CDATA content is wrapped again in CDATA markers and stored as the
            // node's value.
            tagNode.setValue("<![CDATA["+cdata+"]]>");
            targetNode.addNode(tagNode);
            addAttributes(el, tagNode);
            return;
          }
        }
      }

      // With no non-blank text, an empty element is still produced, attributes included, unless
      // it is an mm: wrapper.
      if (!el.getTagName().startsWith("mm:")) {
        ADOMNode tagNode = new ADOMNode(elementName(el));
        targetNode.addNode(tagNode);
        addAttributes(el, tagNode);
      }
    }
  }

  private void addAttributes(Element node, ADOMNode adomNode)
    throws MScriptException
  {
    String tag = node.getTagName();
    
    // mm: elements contribute no attributes, and mm:-prefixed attributes on ordinary elements,
    // such as mm:tagName, are not copied.
    if (tag.startsWith("mm:")) {
      return;
    }

    NamedNodeMap attributes = node.getAttributes();
    
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attrNode = attributes.item(i);
      String attrName = attrNode.getNodeName();
      if (!attrName.startsWith("mm:")) {
        String attrValue = request.resolve(attrNode.getNodeValue());
        // An attribute whose value resolves to an empty string is left out of the output.
        if (attrValue.length() > 0) {
          adomNode.addAttribute(attrName,attrValue);
        }
      }
    }
  }

}
