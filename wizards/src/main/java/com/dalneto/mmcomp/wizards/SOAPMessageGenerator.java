/*
 * Builds a sample SOAP request envelope as text, wrapped in a CDATA section, for one named
 * declaration found in an XML Schema taken from a WSDL document. A generate method finds the
 * declaration by name, writes the envelope header from the WSDL definitions element, then walks
 * the declaration's type recursively: complex types lead to model groups, model groups lead to
 * element lists, and each element is written as a leaf or as a wrapper around its own type. Every
 * writer appends to the shared output field and uses indentLevel for indentation, raising it
 * before a nested tag and lowering it afterwards. The prefix, schema and targetNamespace fields
 * are replaced while imported schemas are followed, so later writes use the prefixes of the schema
 * visited last.
 */
package com.dalneto.mmcomp.wizards;

import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.schema.SchemaImportImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.extensions.schema.Schema;

import org.apache.woden.XMLElement;
import org.obsara.util.XString;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPMessageGenerator {

	/**
	 * Set once by the constructor; its attributes, mostly namespace declarations, are copied onto
	 * the generated Envelope element.
	 */
	private Element definitionsElement;

	/**
	 * Root of the schema being searched; hasComplexType and writeNamedType look for named types
	 * among all of its descendants.
	 */
	private Element schemaElement;

	/**
	 * Supplies the XML Schema prefix, which already ends with a colon as buildPrefix stores it,
	 * and the target namespace prefix, stored without one, so callers append ":" themselves.
	 */
	private Prefix prefix;

	private boolean compact;

	/**
	 * When false, writeFacet returns at once, so no type or facet comments appear.
	 */
	private boolean withComments;

	/**
	 * Reset by writeEnvelopeHeader and appended to by every writer; generate returns it once the
	 * envelope is closed.
	 */
	private String output;

	/**
	 * Namespace URI of the import being followed; buildPrefix compares attribute values against it
	 * to find the target namespace prefix.
	 */
	private String targetNamespace;

	/**
	 * Each level adds two spaces; it starts at 1 so the header comment and Body line sit one level
	 * inside Envelope.
	 */
	private int indentLevel = 1;

	/**
	 * Source of the imports map and of the top-level children that writeNamedElement and
	 * writeTypeFromSchema search.
	 */
	private Schema schema;

	private boolean soap12;

	public SOAPMessageGenerator(Element definitionsElement) {
		super();
		this.definitionsElement = definitionsElement;
	}

	public String generate(Schema schema, String publicName,
			String tagName, Prefix prefix, boolean compact,
			boolean withComments, boolean soap12) throws Exception {
		this.prefix = prefix;
		this.compact = compact;
		this.withComments = withComments;
		schemaElement = schema.getElement();
		this.schema = schema;
		this.soap12 = soap12;
		boolean notFoundHere = true;
		// getElementsByTagName compares the qualified name literally, so with prefix "xsd:" and
		// tagName "element" it matches only "xsd:element"; the unprefixed retry covers schemas
		// that use the default namespace.
		NodeList nodeList = schemaElement.getElementsByTagName(this.prefix
				.getXMLSchemaPrefix()
				+ tagName);
		if (nodeList.getLength() == 0) {
			nodeList = schemaElement.getElementsByTagName(tagName);
		}
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				String name = element.getAttribute("name");
				if (name != null && name.equalsIgnoreCase(publicName)) {
					// Must come first: it replaces output, so anything appended earlier would be
					// lost.
					writeEnvelopeHeader(soap12);
					notFoundHere = false;
					// Puts the wrapper element one level inside Body; the decrement before closing
					// Body brings the level back to where the header left it.
					indentLevel++;
					// The wrapper declares the target prefix itself, e.g. prefix "ns1" and value
					// "urn:q" give <ns1:getQuote xmlns:ns1="urn:q">, so the envelope root does not
					// need that declaration.
					output += indent() + "<" + this.prefix.getTnsPrefix() + ":"
							+ publicName + " xmlns:"
							+ this.prefix.getTnsPrefix() + "=\""
							+ this.prefix.getTnsValue() + "\">\n";
					writeTypeContent(element);
					output += indent() + "</" + this.prefix.getTnsPrefix()
							+ ":" + publicName + ">\n";
					indentLevel--;
					// Closes the CDATA section that writeEnvelopeHeader opened.
					output += indent() + "</SOAP-ENV:Body>\n"
							+ "</SOAP-ENV:Envelope>]]>";
					return output;
				}
			}
		}
		if (notFoundHere) {
			// Not found here: continue with the first imported schema
			Map mapImport = schema.getImports();
			// Each map value is cast to a Vector of SchemaImportImpl entries.
			Iterator mapImportIterator = mapImport.values().iterator();
			while (mapImportIterator.hasNext()) {
				Vector vector = (Vector) mapImportIterator.next();
				for (int i = 0; i < vector.size(); i++) {
					SchemaImportImpl schemaImport = (SchemaImportImpl) vector
							.elementAt(i);
					Schema importedSchema = schemaImport.getReferencedSchema();
					// Set before buildPrefix runs so that the import's namespace can be matched to
					// its declared prefix.
					this.targetNamespace = schemaImport.getNamespaceURI();
					Element schemaElement = importedSchema.getElement();
					// The referenced schema's own prefixes replace the caller's, because an
					// imported schema may bind different prefixes.
					this.prefix = buildPrefix(schemaElement);
					// Returning inside both loops means only the first entry of the first map
					// value is followed; the recursive call overwrites schema, schemaElement and
					// prefix, and may follow that schema's first import in turn.
					return (generate(importedSchema, publicName, tagName,
							this.prefix, compact, withComments, soap12));
				}
			}
		}
		// Reached when no declaration matches here and there is no import to follow.
		return null;
	}

	
	/**
	 * Works like the Schema variant, but the DOM element comes from a Woden XMLElement's source.
	 * If nothing matches, it returns null without following any imports, and it leaves the soap12
	 * field unchanged.
	 */
	public String generate(XMLElement xmlElement,	String publicName,
			String tagName, Prefix prefix, boolean compact,
			boolean withComments, boolean soap12) throws Exception {
		this.prefix = prefix;
		this.compact = compact;
		this.withComments = withComments;
		schemaElement = (Element) xmlElement.getSource();
		// the named types and imports are looked up in the schema field
		schema = new SchemaImpl();
		schema.setElement(schemaElement);
		NodeList nodeList = schemaElement.getElementsByTagName(this.prefix
				.getXMLSchemaPrefix()
				+ tagName);
		if (nodeList.getLength() == 0) {
			nodeList = schemaElement.getElementsByTagName(tagName);
		}
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				String name = element.getAttribute("name");
				if (name != null && name.equalsIgnoreCase(publicName)) {
					writeEnvelopeHeader(soap12);
					indentLevel++;
					output += indent() + "<" + this.prefix.getTnsPrefix() + ":" + publicName + " xmlns:" + this.prefix.getTnsPrefix() + "=\"" + this.prefix.getTnsValue() + "\">\n";
					writeTypeContent(element);
					output += indent() + "</" + this.prefix.getTnsPrefix()	+ ":" + publicName + ">\n";
					indentLevel--;
					output += indent() + "</SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>]]>";
					return output;
				}
			}
		}
		return null;
	}	
	
	/**
	 * The SOAP version selects only the envelope and encoding namespace URIs; the prefixes stay
	 * SOAP-ENV and SOAP-ENC either way. The text is written at the current indentLevel, which is 1
	 * on a fresh instance.
	 */
	private void writeEnvelopeHeader(boolean soap12) {
		NamedNodeMap definitionsAttributes = definitionsElement.getAttributes();
		String xmlnsENV, xmlnsENC;
		if (soap12) {
			xmlnsENV = "http://www.w3.org/2003/05/soap-envelope";
			xmlnsENC = "http://www.w3.org/2003/05/soap-encoding";
		} else {
			xmlnsENV = "http://schemas.xmlsoap.org/soap/envelope/";
			xmlnsENC = "http://schemas.xmlsoap.org/soap/encoding/";
		}
		output = "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + xmlnsENV + "\" "
				+ "xmlns:SOAP-ENC=\"" + xmlnsENC + "\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ";
		for (int i = 0; i < definitionsAttributes.getLength(); i++) {
			Node attributeNode = definitionsAttributes.item(i);
			String attributeName = attributeNode.getNodeName();
			String attributeValue = attributeNode.getNodeValue();
			// These names are skipped, ignoring case, because the four namespace declarations are
			// already written above and repeating an attribute would make the Envelope element
			// malformed; targetNamespace belongs to the WSDL, not to the envelope.
			if (attributeName.equalsIgnoreCase("targetNamespace")
					|| attributeName.equalsIgnoreCase("xmlns:SOAP-ENV")
					|| attributeName.equalsIgnoreCase("xmlns:SOAP-ENC")
					|| attributeName.equalsIgnoreCase("xmlns:xsi")
					|| attributeName.equalsIgnoreCase("xmlns:xsd")) {
				continue;
			}
			// Attribute values are copied verbatim, with no escaping of quotes or ampersands.
			output += attributeName + "=" + "\"" + attributeValue + "\" ";	
		}
		output += ">\n";
		output += indent() + "<!-- SOAP_HEADER -->\n";
		output += indent() + "<SOAP-ENV:Body>\n";
	}

	/**
	 * Level 3 gives six spaces; zero or a negative level gives an empty string.
	 */
	private String indent() {
		String ind = "";
		for (int i = 0; i < indentLevel; i++) {
			ind = ind + "  ";
		}
		return ind;
	}

	/**
	 * Only the first inline complexType or simpleType child is written, then the method returns;
	 * an element that names its type in a type attribute writes nothing here.
	 */
	private void writeTypeContent(Element element) throws Exception {
		NodeList nodeList = element.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(element)) {
					String localName = childNode.getLocalName();
					if ((localName != null)
							&& localName.equalsIgnoreCase("complextype")) {
						processComplexType(childNode);
						return;
					} else if ((localName != null)
							&& localName.equalsIgnoreCase("simpletype")) {
						processSimpleType(childNode);
						return;
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the first restriction, list or union child, and the break stops the scan after
	 * it.
	 */
	private void processSimpleType(Node node) {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("restriction")) {
							processRestriction(childNode);
							break;
						} else if (localName.equalsIgnoreCase("list")) {
							processList(childNode);
							break;
						} else if (localName.equalsIgnoreCase("union")) {
							processUnion(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Handles only the first content-model child it recognises; attribute declarations and
	 * annotations match no branch and are passed over.
	 */
	private void processComplexType(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("simplecontent")) {
							processSimpleContent(childNode);
							break;
						} else if (localName
								.equalsIgnoreCase("complexcontent")) {
							processComplexContent(childNode);
							break;
						} else if (localName.equalsIgnoreCase("sequence")) {
							processSequence(childNode);
							break;
						} else if (localName.equalsIgnoreCase("all")) {
							processAll(childNode);
							break;
						} else if (localName.equalsIgnoreCase("choice")) {
							processChoice(childNode);
							break;
						} else if (localName.equalsIgnoreCase("group")) {
							processModelGroup(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Facet branches hand writeFacet the restriction node itself, not the facet, and writeFacet
	 * gathers every facet of that name; e.g. three enumeration children produce one comment
	 * listing all three values. A branch that ends in break stops the scan, so later facet kinds
	 * are not written.
	 */
	private void processRestriction(Node node) {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null)
						if (localName.equalsIgnoreCase("simpletype")) {
							processSimpleType(childNode);
							break;
						} else if (localName.equalsIgnoreCase("enumeration")) {
							writeFacet(node, "enumeration");
							break;
						} else if (localName.equalsIgnoreCase("minexclusive")) {
							writeFacet(node, "minExclusive");
							break;
						} else if (localName.equalsIgnoreCase("mininclusive")) {
							writeFacet(node, "minInclusive");
							break;
						} else if (localName.equalsIgnoreCase("maxexclusive")) {
							writeFacet(node, "maxExclusive");
							break;
						} else if (localName.equalsIgnoreCase("maxinclusive")) {
							writeFacet(node, "maxInclusive");
							break;
						} else if (localName.equalsIgnoreCase("totaldigits")) {
							writeFacet(node, "totalDigits");
							break;
						} else if (localName
								.equalsIgnoreCase("fractiondigits")) {
							writeFacet(node, "fractionDigits");
							break;
						} else if (localName.equalsIgnoreCase("length")) {
							writeFacet(node, "length");
							break;
						} else if (localName.equalsIgnoreCase("minlength")) {
							writeFacet(node, "minLength");
							break;
						} else if (localName.equalsIgnoreCase("maxlength")) {
							writeFacet(node, "maxLength");
						} else if (localName.equalsIgnoreCase("whitespace")) {
							writeFacet(node, "whiteSpace");
							break;
						} else if (localName.equalsIgnoreCase("pattern")) {
							writeFacet(node, "pattern");
							break;
						}
				}
			}
		}
	}

	/**
	 * Only an inline simpleType item is followed; a list defined by an itemType attribute adds
	 * nothing to output.
	 */
	private void processList(Node node) {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("simpletype")) {
							processSimpleType(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Only the first inline simpleType member is followed; member types named in an attribute are
	 * not looked up.
	 */
	private void processUnion(Node node) {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("simpletype")) {
							processSimpleType(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the restriction's base type and then every value of one facet kind.
	 * getElementsByTagName searches all descendants, so facets inside nested inline types are
	 * gathered as well. In compact mode, base "xsd:string" with enumerations A and B gives <!--
	 * type="xsd:string" --><!-- A; B; -->.
	 */
	private void writeFacet(Node node, String name) {
		if (!withComments) {
			return;
		}
		Element element = (Element) node;
		String base = element.getAttribute("base");
		NodeList nl = element.getElementsByTagName(prefix.getXMLSchemaPrefix()
				+ name);
		if (nl.getLength() == 0) {
			nl = element.getElementsByTagName(name);
		}
		if (nl.getLength() > 0) {
			if (compact) {
				output += "<!-- type=\"" + base + "\" -->" + "<!-- ";
			} else {
				output += indent() + "<!-- type=\"" + base + "\" -->\n"
						+ indent() + "<!-- ";
			}
			for (int i = 0; i < nl.getLength(); i++) {
				Element facet = (Element) nl.item(i);
				String facetValue = facet.getAttribute("value");
				output += facetValue + "; ";
			}
			if (compact) {
				output += "-->";
			} else {
				output += "-->\n";
			}
		}
	}

	/**
	 * Handles the first restriction or extension child and then stops.
	 */
	private void processSimpleContent(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("restriction")) {
							processRestriction(childNode);
							break;
						} else if (localName.equalsIgnoreCase("extension")) {
							processExtension(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The base type's own content is written before the extension's additions. The base is reduced
	 * with XString.after and looked up in the current schema element, as a complexType if one of
	 * that name exists and as a simpleType otherwise. After that, only the first particle of the
	 * extension is written.
	 */
	private void processExtension(Node node) throws Exception {
		String base = ((Element) node).getAttribute("base");
		base = XString.after(base, ":");
		if (hasComplexType(base)) {
			writeNamedType(base, "complexType");
		} else {
			writeNamedType(base, "simpleType");
		}
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("sequence")) {
							processSequence(childNode);
							break;
						} else if (localName.equalsIgnoreCase("all")) {
							processAll(childNode);
							break;
						} else if (localName.equalsIgnoreCase("choice")) {
							processChoice(childNode);
							break;
						} else if (localName.equalsIgnoreCase("group")) {
							processModelGroup(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the first type of the given kind whose name attribute matches typeName, ignoring
	 * case, searching anywhere in the current schema element.
	 */
	private void writeNamedType(String typeName, String kind) throws Exception {
		// No output when no type of that kind and name exists; a complexType match recurses back
		// through processComplexType.
		NodeList nodeList = schemaElement
				.getElementsByTagName(prefix.getXMLSchemaPrefix() + kind);
		if (nodeList.getLength() == 0) {
			nodeList = schemaElement.getElementsByTagName(kind);
		}
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				String elementname = element.getAttribute("name");
				if (typeName.equalsIgnoreCase(elementname)) {
					if (kind.equalsIgnoreCase("complexType")) {
						processComplexType(element);
					} else if (kind.equalsIgnoreCase("simpleType")) {
						processSimpleType(element);
					}
					break;
				}
			}
		}
	}

	/**
	 * For an element child, the sequence node itself goes to writeElements, which writes every
	 * direct element child. The break then ends the scan, so group, choice or nested sequence
	 * siblings that follow are not visited. An any child throws only when no handled child comes
	 * before it.
	 */
	private void processSequence(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("element")) {
							writeElements(node);
							break;
						} else if (localName.equalsIgnoreCase("group")) {
							processModelGroup(childNode);
							break;
						} else if (localName.equalsIgnoreCase("choice")) {
							processChoice(childNode);
							break;
						} else if (localName.equalsIgnoreCase("sequence")) {
							processSequence(childNode);
							break;
						} else if (localName.equalsIgnoreCase("any")) {
							throw new Exception("Unsupported Type : 'any' !");
						}
					}
				}
			}
		}
	}

	/**
	 * getElementsByTagName returns all descendants, and the parent test keeps only direct
	 * children, so elements inside anonymous types are not written twice. Each element is
	 * classified by its type attribute: built-in schema prefix, target prefix, no type, another
	 * prefix, or no prefix. The built-in test is checked first, which matters when the two
	 * prefixes overlap.
	 */
	private void writeElements(Node node) throws Exception {
		NodeList nodeList = (((Element) node).getElementsByTagName(prefix
				.getXMLSchemaPrefix()
				+ "element"));
		if (nodeList.getLength() == 0) {
			nodeList = ((Element) node).getElementsByTagName("element");	
		}
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element.getParentNode().equals(node)) {
					String name = element.getAttribute("name");
					String type = element.getAttribute("type");
					// With "xsd:" as the schema prefix, type "xsd:int" and name qty, compact mode
					// writes <ns1:qty>@vof(qty)</ns1:qty> and the default mode writes <ns1:qty/>.
					if (type.startsWith(prefix.getXMLSchemaPrefix())) {
						indentLevel++;
						// Basic type
						if (!compact) {
							output += indent() + "<" + prefix.getTnsPrefix()
									+ ":" + name + "/>\n";
						} else {
							output += indent() + "<" + prefix.getTnsPrefix()
									+ ":" + name + ">";
							output += "@vof(" + name + ")";
							output += "</" + prefix.getTnsPrefix() + ":" + name
									+ ">\n";
						}
						indentLevel--;
					} else if (type.startsWith(prefix.getTnsPrefix() + ":")) {
						// Target namespace
						indentLevel++;
						// A complex target type becomes a wrapper around its content; a simple one
						// stays a leaf, with facet comments added through writeNamedType only when
						// withComments is set.
						String typeName = XString.after(type, ":");
						if (hasComplexType(typeName)) {
							output += indent() + "<" + prefix.getTnsPrefix()
									+ ":" + name + ">\n";
							writeNamedType(typeName, "complexType");
							output += indent() + "</" + prefix.getTnsPrefix()
									+ ":" + name + ">\n";
						} else {
							if (compact) {
								if (withComments) {
									output += indent() + "<"
											+ prefix.getTnsPrefix() + ":"
											+ name + ">";
									output += "@vof(" + name + ")";
									// In compact mode the facet comment goes between the
									// placeholder and the closing tag, so the whole element stays
									// on one line.
									writeNamedType(typeName, "simpleType");
									output += "</" + prefix.getTnsPrefix()
											+ ":" + name + ">\n";
								} else {
									output += indent() + "<"
											+ prefix.getTnsPrefix() + ":"
											+ name + ">";
									output += "@vof(" + name + ")";
									output += "</" + prefix.getTnsPrefix()
											+ ":" + name + ">\n";
								}
							} else {
								if (withComments) {
									output += indent() + "<"
											+ prefix.getTnsPrefix() + ":"
											+ name + ">\n";
									writeNamedType(typeName, "simpleType");
									output += indent() + "</"
											+ prefix.getTnsPrefix() + ":"
											+ name + ">\n";
								} else {
									output += indent() + "<"
											+ prefix.getTnsPrefix() + ":"
											+ name + "/>\n";
								}
							}
						}
						indentLevel--;
					} else if (type.equalsIgnoreCase("")) {
						// Anonymous type
						indentLevel++;
						output += indent() + "<" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						// A missing type attribute reads as an empty string in DOM, which means
						// the element carries its type inline.
						writeTypeContent(element);
						output += indent() + "</" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						indentLevel--;
					} else if (type.indexOf(':') > -1) {
						// External type
						indentLevel++;
						output += indent() + "<" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						String localName = XString.after(type, ':');
						// Searches every imported schema for the local name. writeTypeFromSchema
						// replaces prefix, and may replace schema, so sibling elements written
						// afterwards use the tags and lookups of the import visited last.
						writeElementByName(localName);
						output += indent() + "</" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						indentLevel--;
					} else {
						// Named type
						indentLevel++;
						output += indent() + "<" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						// An unprefixed type name is compared with the name attributes of the
						// schema root's direct children.
						writeNamedElement(type);
						output += indent() + "</" + prefix.getTnsPrefix() + ":"
								+ name + ">\n";
						indentLevel--;
					}
				}
			}
		}
	}

	/**
	 * Only a group with an inline all, choice or sequence produces output; a group that merely
	 * references another by attribute has no such child and writes nothing.
	 */
	private void processModelGroup(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("all")) {
							processAll(childNode);
							break;
						} else if (localName.equalsIgnoreCase("choice")) {
							processChoice(childNode);
							break;
						} else if (localName.equalsIgnoreCase("sequence")) {
							processSequence(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * As with a sequence, the all node itself goes to writeElements, so each direct element child
	 * is written.
	 */
	private void processAll(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("element")) {
							writeElements(node);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every alternative of a choice is written, not only one, because writeElements receives the
	 * choice node and emits each of its direct element children.
	 */
	private void processChoice(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("element")) {
							writeElements(node);
							break;
						} else if (localName.equalsIgnoreCase("group")) {
							processModelGroup(childNode);
							break;
						} else if (localName.equalsIgnoreCase("choice")) {
							processChoice(childNode);
							break;
						} else if (localName.equalsIgnoreCase("sequence")) {
							processSequence(childNode);
							break;
						} else if (localName.equalsIgnoreCase("any")) {
							throw new Exception("Unsupported Type : 'any' !");
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors processSimpleContent: the first restriction or extension child is handled and the
	 * scan stops.
	 */
	private void processComplexContent(Node node) throws Exception {
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				if (childNode != null
						&& childNode.getParentNode().equals(node)) {
					String localName = childNode.getLocalName();
					if (localName != null) {
						if (localName.equalsIgnoreCase("restriction")) {
							processRestriction(childNode);
							break;
						} else if (localName.equalsIgnoreCase("extension")) {
							processExtension(childNode);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the namespace declarations on a schema root; for xmlns:xsd, the local name "xsd"
	 * becomes the schema prefix "xsd:". Values are compared ignoring case, and when several
	 * attributes match one case, the one met last in the map wins.
	 */
	private Prefix buildPrefix(Element element) {
		NamedNodeMap namedNodeMap = element.getAttributes();
		Prefix prefix = new Prefix();
		for (int i = 0; i < namedNodeMap.getLength(); i++) {
			Node attribute = namedNodeMap.item(i);
			String namespaceUri = attribute.getNodeValue();
			if (namespaceUri != null) {
				if (namespaceUri.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema")) {
					prefix.setXMLSchemaPrefix(attribute.getLocalName() + ":");
					prefix.setXMLSchemaPrefix_(prefix.getXMLSchemaPrefix());
				} else if (namespaceUri
						.equalsIgnoreCase("http://schemas.xmlsoap.org/wsdl/soap/")) {
					prefix.setSoapPrefix(attribute.getLocalName() + ":");
				} else if (namespaceUri
						.equalsIgnoreCase("http://schemas.xmlsoap.org/wsdl/soap12/")) {
					prefix.setSoap12Prefix(attribute.getLocalName() + ":");
				} else if (namespaceUri.equalsIgnoreCase(targetNamespace)) {
					prefix.setTnsValue(targetNamespace);
					prefix.setTnsPrefix(attribute.getLocalName());
				}
			}
		}
		return prefix;
	}

	/**
	 * Matches names ignoring case anywhere under schemaElement, which writeTypeFromSchema never
	 * changes, so types found only in an import are not seen here.
	 */
	private boolean hasComplexType(String nodeName) {
		NodeList nodeList = schemaElement
				.getElementsByTagName(prefix.getXMLSchemaPrefix()
						+ "complexType");
		if (nodeList.getLength() == 0) {
			nodeList = schemaElement.getElementsByTagName("complexType");
		}
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				String name = element.getAttribute("name");
				if (nodeName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Visits every import of every namespace, setting targetNamespace each time, so a name defined
	 * in two imports is written twice. The imports map is taken once, before the loop, so a change
	 * of the schema field during the loop does not affect which imports are visited.
	 */
	private void writeElementByName(String localName) throws Exception {
		Map mapImport = schema.getImports();
		Iterator mapImportIterator = mapImport.values().iterator();
		while (mapImportIterator.hasNext()) {
			Vector vector = (Vector) mapImportIterator.next();
			for (int i = 0; i < vector.size(); i++) {
				SchemaImportImpl schemaImport = (SchemaImportImpl) vector
						.elementAt(i);
				Schema schema = schemaImport.getReferencedSchema();
				this.targetNamespace = schemaImport.getNamespaceURI();
				writeTypeFromSchema(schema, localName);
			}
		}
	}

	private void writeTypeFromSchema(Schema schema, String localName)
			throws Exception {
		Element element = schema.getElement();
		// The prefix is rebuilt from the import's root even when that schema has no match, so the
		// change outlasts this call.
		prefix = buildPrefix(element);
		NodeList nodeList = element.getChildNodes();
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				// Text and comment children have no attribute map, so they yield null and are
				// skipped.
				String nodeName = getAttributeValue(childNode, "name");
				if (nodeName != null && nodeName.equalsIgnoreCase(localName)) {
					// Switching schema makes unprefixed type lookups inside this declaration
					// search the imported schema.
					this.schema = schema;
					processNamedNode(childNode);
				}
			}
		}
	}

	/**
	 * Compares attribute names ignoring case; returns null for nodes without attributes or without
	 * a match.
	 */
	private String getAttributeValue(Node node, String attributeName) {
		NamedNodeMap namedNodeMap = node.getAttributes();
		if (namedNodeMap != null && namedNodeMap.getLength() > 0) {
			for (int i = 0; i < namedNodeMap.getLength(); i++) {
				Node attribute = namedNodeMap.item(i);
				if (attribute.getNodeName().equalsIgnoreCase(attributeName)) {
					return attribute.getNodeValue();
				}
			}
		}
		return null;
	}

	/**
	 * Only complexType and simpleType declarations produce output; a top-level element declaration
	 * with a matching name writes nothing.
	 */
	private void processNamedNode(Node node) throws Exception {
		String nodeName = node.getLocalName();
		if (nodeName.equalsIgnoreCase("complextype")) {
			processComplexType(node);
		} else if (nodeName.equalsIgnoreCase("simpletype")) {
			processSimpleType(node);
		}
	}

	/**
	 * The whole type string is compared, so this branch only finds names without a prefix, and
	 * every matching top-level child is written.
	 */
	private void writeNamedElement(String type) throws Exception {
		NodeList nodeList = schema.getElement().getChildNodes();
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				String nodeName = getAttributeValue(childNode, "name");
				if (nodeName != null && nodeName.equalsIgnoreCase(type)) {
					processNamedNode(childNode);
				}
			}
		}
	}
}
