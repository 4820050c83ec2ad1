/*
 * Reads a WSDL 2.0 document with Apache Woden and records what it finds in an ADOM, in one of two
 * modes. In full mode (the two-argument parse) it walks every service and endpoint and adds
 * SERVICE and PORT nodes, with one item per binding operation carrying its name and SOAP action.
 * In the other mode it follows only the service, endpoint and interface operation whose names
 * match the given ones, ignoring case. There it records the SOAP action, decides between SOAP 1.1
 * and 1.2, and asks SOAPMessageGenerator for an envelope for each XML Schema element a message
 * references. State moves through fields rather than parameters, so parse must set them before
 * processDescription runs.
 */
package com.dalneto.mmcomp.wizards;

import java.net.URI;

import org.apache.woden.WSDLFactory;
import org.apache.woden.WSDLReader;
import org.apache.woden.schema.Schema;
import org.apache.woden.wsdl20.Binding;
import org.apache.woden.wsdl20.BindingOperation;
import org.apache.woden.wsdl20.Description;
import org.apache.woden.wsdl20.ElementDeclaration;
import org.apache.woden.wsdl20.Endpoint;
import org.apache.woden.wsdl20.Interface;
import org.apache.woden.wsdl20.InterfaceMessageReference;
import org.apache.woden.wsdl20.InterfaceOperation;
import org.apache.woden.wsdl20.Service;
import org.apache.woden.wsdl20.enumeration.Direction;
import org.apache.woden.wsdl20.xml.BindingOperationElement;
import org.apache.woden.wsdl20.xml.DescriptionElement;
import org.apache.woden.wsdl20.xml.TypesElement;
import org.apache.woden.xml.XMLAttr;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

public class WodenParser {
	
	private Element rootElement = null;
	private Prefix prefixes = null;
	private final String xsdNamespace="http://www.w3.org/2001/XMLSchema";
	private final String soap11Namespace="http://schemas.xmlsoap.org/wsdl/soap/";
	private final String wsdl20SoapNamespace="http://www.w3.org/ns/wsdl/soap";
	private final String soap12Namespace="http://schemas.xmlsoap.org/wsdl/soap12/";
	private final String wsdl20Soap12Namespace="http://www.w3.org/ns/wsdl/soap12";
	private DescriptionElement descriptionElement;
	/**
	 * Created in the six-argument parse from rootElement; only the filtered path uses it, through
	 * addSchemaNode.
	 */
	private SOAPMessageGenerator messageGenerator;
	/**
	 * Passed through to the generator on every envelope request; the six-argument parse overwrites
	 * it from createEnvelopes.
	 */
	private boolean envelopeFlag = true;
	/**
	 * Selects the walk: true lists every service, port and operation, false follows only the named
	 * service, port and operation.
	 */
	private boolean fullMode = false;
	/**
	 * Set by readOperationActions before any envelope is generated; it keeps its last value if the
	 * binding and operation declare no version.
	 */
	private boolean soap12;
	private String operationName;
	private String portName;
	private String serviceName;
	private ADOM targetAdom;
	/**
	 * Current parent nodes during the full-mode walk: processService adds each PORT to
	 * serviceNode, and addBindingOperations adds operation items to portNode.
	 */
	private ADOMNode serviceNode;
	private ADOMNode portNode;
	
	
	// Request object
	private ObsaRaRequest request;
	
	// WSDL Utilities
	private WSDLParserUtilities wsdlUtilities;
	
	/**
	 * Constructor
	 * @param rootElement
	 * @param request
	 */
	public WodenParser(Element rootElement, ObsaRaRequest request) {
		super();
		
		// Save references
		this.rootElement = rootElement;
		this.request = request;
	}
	
	/**
	 * Parse a given WSDL
	 * @param location
	 * @param createEnvelopes
	 * @param operationName
	 * @param portName
	 * @param serviceName
	 * @param adom
	 * @throws Exception
	 */
	public void parse(String location, boolean createEnvelopes, String operationName, String portName, String serviceName, ADOM adom) throws Exception {
		// Read
		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();
		// Woden's validation feature is switched off before reading, so the description is loaded
		// without that check.
		reader.setFeature("http://ws.apache.org/woden/features/validation",false);
		wsdlUtilities = new WSDLParserUtilities(request);
		// The path from getFilePath is handed to the reader as a URI string, so each space is
		// escaped; for example "my service.wsdl" becomes "my%20service.wsdl".
		Description description = reader.readWSDL(wsdlUtilities.getFilePath(location).replaceAll(" ", "%20"));
		descriptionElement = description.toElement();
		messageGenerator = new SOAPMessageGenerator(rootElement);

		// Get WSDL parameters and set flag
		this.envelopeFlag = createEnvelopes;
		this.operationName = operationName;
		this.portName = portName;
		this.serviceName = serviceName;
		this.targetAdom = adom;
		// A fresh Prefix per call keeps prefixes from an earlier WSDL read by this instance from
		// leaking into this one.
		prefixes = new Prefix();
		fullMode = false;
		
		// Process
		setPrefixes();
		processDescription(description);
	}
	
	/**
	 * Parse a given WSDL and fill in target ADOM with the info
	 * @param wsdlLocation
	 * @param adom
	 * @throws Exception
	 */
	public void parse(String wsdlLocation, ADOM adom) throws Exception {
		// Read
		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();
		reader.setFeature("http://ws.apache.org/woden/features/validation",false);
		wsdlUtilities = new WSDLParserUtilities(request);
		Description description = reader.readWSDL(wsdlUtilities.getFilePath(wsdlLocation).replaceAll(" ", "%20"));
		// Full mode never reaches setPrefixes or addSchemaNode, so this path leaves
		// descriptionElement, prefixes and messageGenerator as they were.
		this.targetAdom = adom;
		fullMode = true;
		
		// Process
		processDescription(description);
	}

	/**
	 * Process services in the WSDL description
	 * @param description
	 * @throws Exception 
	 */
	private void processDescription(Description description) throws Exception {
		// Loop through services
		Service[] services = description.getServices();
		for (int idx=0;idx<services.length;idx++){
			Service svc = services[idx];
			String serviceName = svc.getName().getLocalPart();
			// If set then don't print ADOMS if not needed
			if( fullMode ){
				// serviceNode must be assigned before processService, which attaches PORT nodes to
				// this field; the SERVICE node joins the target ADOM only after its ports are
				// filled in.
				serviceNode = new ADOMNode("SERVICE");
				serviceNode.setNodeValue("NAME", serviceName);
				processService(svc);
				targetAdom.addNode(serviceNode);
			}else{
				// equalsIgnoreCase returns false for a null name, so then no service matches;
				// every service whose name matches, ignoring case, is processed.
				if( serviceName.equalsIgnoreCase(this.serviceName) ){
					// Process service namespace
					processService(svc);
				}
			}
		}
	}	

	/**
	 * @param service
	 * @throws Exception 
	 */
	private void processService(Service service) throws Exception {
		// Loop through ports
		Endpoint[] ports = service.getEndpoints();
		for (int idx=0;idx<ports.length;idx++){
			Endpoint port = ports[idx];
			String portName = port.getName().toString();
			URI portUri = port.getAddress();
			// An endpoint without an address yields an empty URI value rather than a failure.
			String portUriString = "";
			if( portUri!=null ){
				portUriString = portUri.toString();
			}
			// If set then don't print ADOMS if not needed
			if( fullMode ){
				portNode = new ADOMNode("PORT");
				portNode.setNodeValue("NAME", portName);
				portNode.setNodeValue("URI", portUriString);
				processEndpoint(port);
				serviceNode.addNode(portNode);
			}else{
				if( portName.equalsIgnoreCase(this.portName) ){
					// Process 
					processEndpoint(port);
				}
			}
		}
	}

	/**
	 * @param port
	 * @throws Exception 
	 */
	private void processEndpoint(final Endpoint port) throws Exception {
		// Pars binding
		Binding binding = port.getBinding();
		URI bindingType = binding.getType();
		String bindingTypeString = "";
		if( bindingType!=null ){
			bindingTypeString = bindingType.toString();
		}
		// Bindings whose type is the WSDL 2.0 HTTP binding are skipped in both modes; a binding
		// with no type becomes "" and is processed.
		if( fullMode && (!bindingTypeString.equalsIgnoreCase("http://www.w3.org/ns/wsdl/http")) ){
			addBindingOperations(binding);
		} else if( !bindingTypeString.equalsIgnoreCase("http://www.w3.org/ns/wsdl/http") ){
			// Process operation actions 
			readOperationActions(binding, operationName);
			// Process bindings
			processBinding(binding);
		}
	}

	/**
	 * @param binding
	 * @throws Exception 
	 */
	private void processBinding(Binding binding) throws Exception {
		Interface interf = binding.getInterface();
		processInterface(interf);
	}

	/**
	 * @param interf
	 * @throws Exception 
	 */
	private void processInterface(Interface interf) throws Exception {
		InterfaceOperation[] operations = interf.getAllInterfaceOperations();
		for (int idx=0;idx<operations.length;idx++){
			InterfaceOperation operation = operations[idx];
			String opName = operation.getName().getLocalPart();
			// Operations are matched by local name, ignoring case; each match is processed, not
			// only the first.
			if( opName.equalsIgnoreCase(this.operationName) ){
				processOperation(operation);
			}
		}
	}

	/**
	 * @param operation
	 * @throws Exception 
	 */
	private void processOperation(InterfaceOperation operation) throws Exception {
		// Every message reference of the operation is handled, in and out alike; the direction
		// passed on decides between REQUEST and RESPONSE.
		InterfaceMessageReference[] inputMsgRefs = operation.getInterfaceMessageReferences();
		for (int idx=0;idx<inputMsgRefs.length;idx++){
			InterfaceMessageReference ref = inputMsgRefs[idx];
			Direction direction = ref.getDirection();
			processMessageReference(ref, direction);
		}
	}

	/**
	 * @param ref
	 * @param direction 
	 * @throws Exception 
	 */
	private void processMessageReference(InterfaceMessageReference ref, Direction direction) throws Exception {
		ElementDeclaration elem = ref.getElementDeclaration();
		// A reference with no element declaration adds nothing.
		if( elem!=null ){
			String elementName = elem.getName().getLocalPart();
			String elementSystem = elem.getSystem().toString();
			// Any direction other than IN, such as OUT, is tagged RESPONSE.
			boolean inFlag = direction.equals(Direction.IN);
			// Check if it is an XML Schema element
			if( elementSystem.equalsIgnoreCase(this.xsdNamespace) ){
				ADOMNode item = new ADOMNode("item");
				item.setNodeValue("TYPE", inFlag?"REQUEST":"RESPONSE");
				item.setNodeValue("NAME", elementName);
				addSchemaNode(elementName, inFlag, item);
			} else {
				// Unknown
				throw new Exception("Unsupported XML Schema ! '" + elementSystem + "'" );
			}
		}
	}


	/**
	 * Set prefixes
	 * @throws Exception 
	 */
	private void setPrefixes() throws Exception {
		// Target Namespace
		prefixes.setTnsValue(descriptionElement.getTargetNamespace().toString());
		// The target namespace prefix is found by looking up the prefix declared for the target
		// namespace URI.
		prefixes.setTnsPrefix(descriptionElement.getNamespacePrefix(new URI(prefixes.getTnsValue())));

		// SOAP Namespace
		String p = descriptionElement.getNamespacePrefix(new URI(soap11Namespace));
		// Falls back from the WSDL 1.1 SOAP namespace to the WSDL 2.0 SOAP namespace; the SOAP 1.2
		// lookup below follows the same pattern.
		if( p==null ){
			p = descriptionElement.getNamespacePrefix(new URI(wsdl20SoapNamespace));
		}
		// The colon is appended here so callers can put the prefix straight before a local name,
		// e.g. "soap" becomes "soap:".
		prefixes.setSoapPrefix(p+":");

		// SOAP12 Namespace
		p = descriptionElement.getNamespacePrefix(new URI(soap12Namespace));
		if( p==null ){
			p = descriptionElement.getNamespacePrefix(new URI(wsdl20Soap12Namespace));
		}
		prefixes.setSoap12Prefix(p+":");
		
		// The XML Schema Namespace
		p = descriptionElement.getNamespacePrefix(new URI(xsdNamespace));
		// The schema namespace is accepted with or without a trailing slash; if neither is
		// declared the parse fails, since envelopes need this prefix.
		if( p==null ){
			p = descriptionElement.getNamespacePrefix(new URI(xsdNamespace+"/"));
			if( p==null ){
				throw new Exception("XML Schema namespace '" + xsdNamespace + "' missing!");
			}
		}
		prefixes.setXMLSchemaPrefix(p+":");
		prefixes.setXMLSchemaPrefix_(prefixes.getXMLSchemaPrefix());
	}
	
	/**
	 * Add new xml schema node under given parent node
	 * @param elementName element name
	 * @param inputOrOutput indicate if request|response
	 * @param parentNode ADOM node
	 * @throws Exception 
	 */
	private void addSchemaNode(String elementName, boolean inputOrOutput, ADOMNode parentNode) throws Exception {
		// Loop through schemas
		TypesElement typesElement = descriptionElement.getTypesElement();
		// Schemas are tried in document order; the first one for which the generator returns a
		// non-null envelope wins and the loop stops.
		Schema[] schemas = typesElement.getSchemas();
		for (int s=0;s<schemas.length;s++){
			Schema schema = schemas[s];
			// Generate envelope
			String tagName = "element";
			String envelope = messageGenerator.generate( schema.getXMLElement(), elementName, tagName, prefixes, inputOrOutput, envelopeFlag, soap12 );
			if( envelope!=null ){
				// Create node and add to operation node
				parentNode.setNodeValue("ENVELOPE", envelope);
				break;
			}
		}
		// The item is added even when no schema produced an envelope, so an item can lack
		// ENVELOPE.
		targetAdom.addNode(parentNode);
	}
	
	/**
	 * Add binding operations
	 * @param binding
	 */
	private void addBindingOperations(final Binding binding) {
		
		BindingOperation[] bindingOperations = binding.getBindingOperations();
		for (int idx=0;idx<bindingOperations.length;idx++){
			BindingOperation bindingOperation = bindingOperations[idx];
			ADOMNode operationNode = new ADOMNode("item");
			// One item per binding operation, named after its interface operation's local name and
			// attached to the current portNode.
			String operationName = bindingOperation.getInterfaceOperation().getName().getLocalPart();
			operationNode.setNodeValue("OPERATION_NAME", operationName);
			BindingOperationElement toElement = bindingOperation.toElement();
			XMLAttr[] extensionAttributes = toElement.getExtensionAttributes();
			for (int a=0;a<extensionAttributes.length;a++){
				XMLAttr attribute = extensionAttributes[a];
				String name = attribute.getAttributeType().getLocalPart();
				// Any extension attribute whose local name is "action", in any namespace, is taken
				// as the SOAP action.
				if( name.equalsIgnoreCase("action") ){
					String value = attribute.toExternalForm();
					operationNode.setNodeValue("SOAP_ACTION_URI", value);
				}
			}
			portNode.addNode(operationNode);
		}		
	}
	
	/**
	 * Read operation actions
	 * @param binding 
	 * @param operationName 
	 */
	private void readOperationActions(Binding binding, String operationName) {
		XMLAttr[] bindingAttributes = binding.toElement().getExtensionAttributes();
		for (int b=0;b<bindingAttributes.length;b++){
			// A binding-level version attribute sets soap12 for any value other than "1.1"; for
			// example "1.2" gives true and "1.1" gives false.
			if( bindingAttributes[b].getAttributeType().getLocalPart().equalsIgnoreCase("version") ){
				soap12 = !bindingAttributes[b].toExternalForm().equalsIgnoreCase("1.1");
			}
		}
		BindingOperation[] bindingOperations = binding.getBindingOperations();
		for (int idx=0;idx<bindingOperations.length;idx++){
			BindingOperation bindingOperation = bindingOperations[idx];
			String name = bindingOperation.getInterfaceOperation().getName().getLocalPart();
			// Only the named operation is read; its own version attribute is checked after the
			// binding's, so it overrides it.
			if( operationName.equalsIgnoreCase(name) ){
				BindingOperationElement toElement = bindingOperation.toElement();
				XMLAttr[] extensionAttributes = toElement.getExtensionAttributes();
				for (int a=0;a<extensionAttributes.length;a++){
					XMLAttr attribute = extensionAttributes[a];
					name = attribute.getAttributeType().getLocalPart();
					if( name.equalsIgnoreCase("action") ){
						// Each matching action attribute adds its own "info" node directly to the
						// target ADOM.
						ADOMNode operationNode = new ADOMNode("info");
						String value = attribute.toExternalForm();
						operationNode.setNodeValue("SOAP_ACTION_URI", value);
						targetAdom.addNode(operationNode);
					} else if( name.equalsIgnoreCase("version") ){
						String value = attribute.toExternalForm();
						soap12 = true;
						if( value.equalsIgnoreCase("1.1") ){
							soap12 = false;
						}
					}
				}
			}
		}		
	}

}
