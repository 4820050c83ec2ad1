package org.obsara.page;

import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.evaluator.Conventions;
import org.obsara.resource.Resource;
import org.obsara.resource.ResourceBundle;
import org.obsara.resource.ResourceException;
import org.obsara.resource.ResourceManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;

/**
 * This class converts the data in the ADOM to XML enclosed in a root tag.
 * The class must be created either with the constructor with PageDataRequest parameter
 * or with both rootTagName and bundleName. Extra nodes can be added before and after
 * the data in the following way :
 * <item extra="before"/> ... data nodes ... <item extra="after"/>
 * and <item extra="empty"/> if there is no data.
 * @see PageDataRequest
*/
public class ADOMFormatter {
    /** ADOM with raw data*/
    private ADOM adom;
    /** Name of the root tag for the ADOM */
    private String rootTagName;
    /** Request associated with the data */
    private ObsaRaRequest request;
    /** Configuration of the data source */
    private DataSourceConfig dsconfig=null;
    /** User request to format the data */
    private PageDataRequest pdr=null;
    /** current expected language of the user request*/
    private String language=null;
    /** Flag indicating if the node values must be resolved as MScripts */
    private boolean resolveMScripts=false;
    /** Flag indicating if the ADOM origin is a resource datasource */
    private boolean resourceADOM=false;
    /** Buffer holding the formatted XML */
    private StringBuffer buffer = new StringBuffer(100);
    /** Name of the ResourceBundle to be used for resource pharases */
    private String resBundleName = null;
    /** ResourceBundle object to be used for resource pharases */
    private ResourceBundle resBundle = null;
    /** NodeSelector object associated with the request*/
    private NodeSelector nodeSelector = null;

    /**
     * Constructor.
     * The order of execution to prepare the data is : 1) create the object 
     * 2) call format() method to execute actually the formating.
     * @param adom - ADOM object with raw data
     * @param request - ObsaRaRequest that points current request
     * @param pdr - PageDataRequest describing the user data request
    */
    public ADOMFormatter(ADOM adom, ObsaRaRequest request,PageDataRequest pdr){
        // Only this constructor sets pdr, so only objects built with it run prepare(), add extra
        // items or apply a NodeSelector; pdr must not be null here.
        this.pdr = pdr;
        this.adom = adom;
        this.request = request;
        this.rootTagName = pdr.getName();
    }

    /**
     * Constructor - use this constructor if no PageDataRequest is available
     * @param adom ADOM Structure with raw data
     * @param request Request associated with the data
     * @param rootTagName - name of the root tag
     * @param resBundleName - name of the resourcebundle to be used with resource messages
    */
    public ADOMFormatter(ADOM adom, ObsaRaRequest request,String rootTagName, String resBundleName){
        // With no PageDataRequest, dsconfig stays null, so values are never resolved as MScripts
        // and the ADOM is never formatted as a resource datasource.
        this.adom = adom;
        this.request = request;
        this.rootTagName = rootTagName;
        this.resBundleName = resBundleName;
    }

    /**
     * Retrieves the ResourceBundle object for the language of the request
     * if a resource bundle name is set.
     * @throws ADOMFormatingException
     * @see ObsaRaRequest
    */
    private void setResourceBundle() throws ADOMFormatingException{
        language = request.getLanguage();
        try{
            // resBundle stays null when no bundle name is set; replaceResourceMessages then
            // returns input unchanged because it checks resBundleName first.
            if(resBundleName != null && resBundleName.length() >0) resBundle = ResourceManager.getResourceBundle(resBundleName,language);
        }catch(ResourceException re){
            throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},re);
        }
    }

    /**
     * Prepare the Adom object for formatting
     * @throws ConfigurationException
    */
    private void prepare() throws ConfigurationException{
        // resBundleName is overwritten with the ADOM's own bundle name, so on this path the ADOM
        // decides which bundle is used.
        dsconfig = DataSourceManager.getDataSourceConfig(request,pdr.getDataSourceName(request));
        resBundleName = adom.getResBundleName();
        if(dsconfig != null){
            ConfigParameter cp = dsconfig.getParameter("isResourceDS");
            // A missing isResourceDS parameter counts as false.
            resourceADOM  = ( cp==null) ? false : cp.resolve(request).booleanValue(false);
            resolveMScripts=false;
            // A defined "MScript" switches resolution on without reading resolveMScripts;
            // otherwise that parameter is read, and a missing one counts as false.
            if(dsconfig.hasDefine(request, "MScript")) resolveMScripts=true; else {
                cp = dsconfig.getParameter("resolveMScripts");
                if(cp.resolve(request).booleanValue(false))resolveMScripts = true;
            }
        }
        nodeSelector = pdr.getNodeSelector(request);
    }

    /** Format data
     * @throws ADOMFormatingException
     * @return A string with formated XML
    */
    public String format() throws ADOMFormatingException{
        try{
            // prepare() must run before setResourceBundle(), because it sets resBundleName, which
            // the bundle lookup reads.
            if(pdr != null) prepare();
            setResourceBundle();
        
            // An ADOM carrying explicit XML is emitted as text without walking nodes, so the
            // NodeSelector and MScript resolution do not apply to it.
            if(adom.hasXmlExplicit()){
                buffer.append("<" + rootTagName + ">");
                appendExtraItems(buffer,true);
                String xml = adom.getXmlExplicit();
                if(resBundle != null){
                    buffer.append(replaceResourceMessages(adom.getXmlExplicit()));
                }else
                buffer.append(xml);
                appendExtraItems(buffer,false);

                // Only a blank explicit XML string counts as empty here, so the empty marker
                // follows the after items, as on the node path.
                if(xml.trim().length() == 0 && pdr != null && pdr.getAddItemIfEmpty(request)){
                    buffer.append("<item extra=\"empty\"/>");
                }
                buffer.append("</" + rootTagName + ">");
                return buffer.toString();
            }
        
            // Checked after explicit XML, so explicit XML wins even for a resource datasource;
            // that branch adds no extra items.
            if(resourceADOM) return formatResourceADOM();
        
            buffer.append("<" + rootTagName+">");
            appendExtraItems(buffer,true);
        
            boolean empty=true;
            Iterator it = adom.getNodes();
            while(it.hasNext()){
                ADOMNode node = (ADOMNode) it.next();
                buffer.append(nodeToXml(node));
                empty=false;
            }

            appendExtraItems(buffer,false);

            // The empty marker is added only when the ADOM has no top nodes; nodes dropped later
            // by the selector still count as data.
            if(empty && pdr != null && pdr.getAddItemIfEmpty(request)) buffer.append("<item extra=\"empty\"/>");
            buffer.append("</" + rootTagName + ">");
            return buffer.toString();
        }catch(ConfigurationException e){
            throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},e);
        }
    }

    /**
      * Append to buffer extra nodes either before or after the data
     * @param buf buffer to append prefix or suffix to
     * @param before flag indicating that preffix need to be appended
     * @throws ConfigParameterException
    */
    private void appendExtraItems(StringBuffer buf, boolean before)
    throws ConfigParameterException{
        if(pdr == null) return;

        int amount=0;
        // Counts come from the PageDataRequest; zero or negative means no extra items.
        if(before)amount = pdr.getExtraItemsBefore(request);else amount= pdr.getExtraItemsAfter(request);
        if(amount <1) return;

        for(int i=0;i<amount;i++){
            if(before) buf.append("<item extra=\"before\"/>"); else  buf.append("<item extra=\"after\"/>");
        }
    }

    /**
     * Return String with formated XML for a given node.
     * @param node Node to be converted to XML format
     * @return String with formated XML
     * @throws ADOMFormatingException
    */
    private String nodeToXml(ADOMNode node) throws ADOMFormatingException{
        StringBuffer buf = new StringBuffer();
        ADOMNode selectedNode;

        try{
            // Nodes named "item" skip the selector, so they are always emitted as they are.
            if(nodeSelector == null || node.getName().equals("item"))
            selectedNode = node;
            else
            selectedNode = nodeSelector.processNode(node);
        }catch(ConfigParameterException e){
            throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},e);
        }

        // A null from the selector drops the node together with its children.
        if(selectedNode == null) return "";
        // The tag name and value come from the selected node, but attributes and children below
        // are read from the original node.
        String nodeName = Conventions.safeXmlNodeName(selectedNode.getName());
        buf.append("<" + nodeName);

        String  value  = selectedNode.getValueForXML();

        if(node.getAttributes() != null){
        //append attributes of the node
            Iterator it = node.getAttributes().keySet().iterator();
            while(it.hasNext()){
                buf.append(" ");
                String name = (String)it.next();
                buf.append(name + "=\""+PageUtils.encodeXMLAttributeValue(replaceResourceMessages(node.getAttribute(name)))+"\"");
            }
        }

        if(value != null){
            // A value already wrapped as CDATA is flagged with cdata="true" for the page.
            if(value.startsWith("<![CDATA[")) buf.append(" cdata=\"true\"");
        }

        boolean emptyValue = (value==null || value.length()==0);
        Iterator children = node.getNodes();
        // A node with no value and no children becomes a self-closing tag, for example <name/>.
        if(emptyValue && (children==null || !children.hasNext())) {
            buf.append("/>");
            return buf.toString();
        }
        buf.append(">");

        if(!emptyValue){
            // MScripts are resolved before $res() replacement and XML encoding, so a script may
            // produce $res() calls that are then replaced.
            if(resolveMScripts){
                try{
                    value = request.resolve(value);
                }catch(Exception e){
                throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},e);
                }
            }
            buf.append(PageUtils.encodeXMLElementValue(
                replaceResourceMessages(value)
                )
            );
        }

        Iterator it = node.getNodes();
        while(it.hasNext()){
            ADOMNode an = (ADOMNode)it.next();
            buf.append(nodeToXml(an));
        }

        buf.append("</" + nodeName + ">");

        return buf.toString();
    }

    /**
     * Produce formatted data for a recordset with resource message.
     * @throws ADOMFormatingException
    */
    private String formatResourceADOM() throws ADOMFormatingException{
        buffer.append("<" + rootTagName + ">");
        Iterator itr = adom.getNodes();
        ADOMNode an,nan;
        String av;
        while(itr.hasNext()){
            an = (ADOMNode) itr.next();
            if(an.getName().equals("item")){
                av = an.getAttribute("id");
                if(av == null) continue;
                // A resource item is renamed to its id attribute, so item id="title" becomes
                // <title>value</title>; items without an id are skipped.
                an = new ADOMNode(av,an.getValue());
                nan=null;
                try{
                    nan = nodeSelector ==null ? an : nodeSelector.processNode(an);
                }catch(ConfigParameterException e){
                    throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},e);
                }
                if(nan != null){
                    // The selected name is written without safeXmlNodeName, so ids must already be
                    // valid XML names.
                    buffer.append("<" + nan.getName() + ">");
                    buffer.append(PageUtils.encodeXMLElementValue(nan.getValue()));
                    buffer.append("</" + nan.getName() + ">");
                }
            }
        }
        buffer.append("</" + rootTagName + ">");
        return buffer.toString();
    }

    /**
     * Parses string in search for $res() function and each function substitutes with actual resource message
     * @param str - string that might contain $res() functions
     * @throws ADOMFormatingException
     * @return String with all $res() substituted
    */
    private String replaceResourceMessages(String str) throws ADOMFormatingException{
        if(str == null) return "";
        if(resBundleName == null) return str;
        int start,end;
        // Replacement works from the last $res( to the first, so text already replaced to the
        // right is not scanned again.
        start = str.lastIndexOf("$res(");
        if(start == -1) return str;

        end=0;
        while(start != -1){
            end = StringParser.locateChar(str,start+"$res(".length(),')');

            if(end < 0) {
                String def;
                // The message shows at most 100 characters from the unclosed $res( onward.
                if(str.length()-start > 100)def = str.substring(start,start+100);else def = str.substring(start);
                throw new ADOMFormatingException("INVALID_RES_FUNCTION:MISSING_RIGTH_PARANTHESIS",new String[]{def},null);
            }
            end ++;
            String             resmsg = str.substring(start,end),result=null;
            Resource resource=null;
            try{
                resource = Resource.parse(resmsg);
            }catch(ResourceException re){
                throw new ADOMFormatingException(re);
            }
            // A $res() without its own bundle takes the formatter's bundle; this needs resBundle,
            // which is null if the lookup set nothing.
            if(!resource.bundleAssigned()) resource.setBundleName(resBundle.getName());

            try{
                result = resource.format(language);
            }catch(ResourceException re){
                throw new ADOMFormatingException("ADOM_FORMATTING_ERROR",new String[]{rootTagName},re);
            }
            // Result text to the right of start is not searched again, since the next search
            // begins at start minus one.
            str = str.substring(0,start) + result + str.substring(end);
            //go to the first $res( found in left direction
            start--;
            start = str.lastIndexOf("$res(",start);
            end=0;
        }

        return str;
    }
}
