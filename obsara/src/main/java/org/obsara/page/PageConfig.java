/*
 * Parses a page configuration XML document into settings that are resolved per request: language,
 * encoding, caching, access control, protection flag, data requests, command definitions, process
 * commands and template calls. Everything is read once in the constructor by a single pass over
 * the root's direct child elements, so the getters only return stored values or resolve stored
 * ConfigParameter objects against a request. Collections for absent element types stay null, so
 * callers must check getDataRequests, getCommandDefinitions, getProcessCommandInfos and
 * getProcessTemplateCalls for null. Every element carrying a non-empty name attribute is also
 * recorded as a PageConfigEntry, in document order.
 */
package org.obsara.page;

import java.util.ArrayList;

import org.obsara.config.ConditionalList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessCommandInfo;
import org.obsara.security.AccessControlConfigParameter;
import org.obsara.security.AccessControlDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents page configuration information such
 * as the data requests, commands and template calls of a page.
 */ 

public class PageConfig {

    /**
     * Page path without extension; it is also the prefix of every process command key built in
     * parse.
     */
    private String name = null;         // e.g. a/b/page
    private String language = "en";
    private boolean protectedPage = false;
    private ConfigParameter encoding = null;
    private ConfigParameter avoidCaching = null;
    private AccessControlConfigParameter accessControl = null;
    private PageDataRequestList dataRequests = null;
    private ConditionalList commandDefs = null;
    private ConditionalList templateCalls = null;
    private ArrayList processCommandInfos = null;
    /**
     * Filled for every child element with a non-empty name attribute, whatever its element name,
     * including element names that parse does not otherwise handle.
     */
    private ArrayList entries = new ArrayList(20); // PageConfigEntry instances

    
    protected PageConfig(String pageName, Document doc)
                                  throws PageGenerationException {
        name = pageName;
        // Any failure while parsing, including a null pointer from an element with no text child,
        // reaches the caller only as a PageGenerationException wrapping the original exception.
        try {
            parse(doc);
        }
        catch (Exception e) {
            throw new PageGenerationException(e);
        }
    }

    /**
     * Returns the page or template name.
     */
    public String getName() { return name; }

    /**
     * Returns true if the page is configured as protected.
     */
    public boolean isProtectedPage() { return protectedPage; }
    
    // Get the config entries.
    private void parse(Document doc)
                throws Exception {

        // Only direct children of the root are examined; text, comment and nested elements are
        // skipped by the node type check.
        NodeList nlist = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nlist.getLength(); i++) {
            Node node = nlist.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {  // element
                String nodeName = node.getNodeName();
                if (nodeName.equals("language")) {
                    // The element must contain text; "applicationLanguage" is a keyword that is
                    // replaced by the system-wide application language instead of being stored
                    // literally.
                    this.language = node.getFirstChild().getNodeValue();
                    if (language.equals("applicationLanguage")) {
                        // Take the application language
                        this.language = SystemConfig.applicationLanguage();
                    }
                }
                else if (nodeName.equals("encoding")) {
                    // Stored unresolved so that the value can depend on the request; it is
                    // resolved in getEncoding.
                    this.encoding = new ConfigParameter("encoding",
                       node.getFirstChild().getNodeValue());
                }
                else if (nodeName.equals("avoidCaching")) {
                    this.avoidCaching = new ConfigParameter("avoidCaching",
                       node.getFirstChild().getNodeValue());
                }
                else if (nodeName.equals("accessControl")) {
                    this.accessControl = new AccessControlConfigParameter(
                                             (Element)node);
                }  // <ajaxSourcePage> is treated like <protectedPage>
                else if (nodeName.equals("ajaxSourcePage") || nodeName.equals("protectedPage")) {
                    // Any text other than "true" in any letter case clears the flag, and a later
                    // such element overrides an earlier one.
                    this.protectedPage = node.getFirstChild().getNodeValue().equalsIgnoreCase("true");
                }
                else if (nodeName.equals("dataRequest")) {
                    if (dataRequests == null) {
                        dataRequests = new PageDataRequestList();
                    }
                    // Each data request keeps a back reference to this configuration.
                    dataRequests.add(new PageDataRequest(this, (Element)node));
                }
                else if (nodeName.equals("command")) {
                    if (commandDefs == null) {
                        commandDefs = new ConditionalList();
                    }
                    commandDefs.add(new CommandDefinition((Element)node));
                }
                else if (nodeName.equals("processCommand") || nodeName.equals("ajaxProcessCommand")) {
                    // The list is created as soon as one such element appears, even if its name is
                    // then skipped, so the getter can return an empty list rather than null.
                    if (processCommandInfos == null) {
                        processCommandInfos = new ArrayList();
                    }
                    String s = ((Element)node).getAttribute("name"); // form.command name
                    // Names that are empty or begin with a slash are ignored here.
                    if (s.length() > 0 && s.charAt(0) != '/') {
                        ProcessCommandInfo pci = new ProcessCommandInfo();
                        pci.formName = XString.before(s, '.', null);
                        pci.commandName = XString.after(s, '.', s);
                        // The key joins the page name and the full name, e.g. page "a/b/page" with
                        // name "f.save" gives "/a/b/page.f.save".
                        pci.key = '/' + name + '.' + s;
                        // Records which of the two element names produced the entry, so plain and
                        // Ajax process commands stay distinguishable.
                        pci.type = nodeName;
                        processCommandInfos.add(pci);
                    }
                }
                else if (nodeName.equals("processTemplateCall")) {
                    if (templateCalls == null) {
                        templateCalls = new ConditionalList();
                    }
                    templateCalls.add(new TemplateCall((Element)node, this.name));
                }
                
                // DOM returns an empty string for a missing attribute, so the length check is what
                // excludes unnamed elements.
                String entryName = ((Element)node).getAttribute("name");
                if (entryName != null && entryName.length() > 0) {
                    entries.add(new PageConfigEntry(nodeName, entryName));
                }
            }
        }
    }

    /**
     * Returns all named config entries.
     */
    public PageConfigEntry[] getEntries() {
        // Returns a fresh array each time, so callers cannot change the internal list through it.
        PageConfigEntry[] result = new PageConfigEntry[entries.size()];
        entries.toArray(result);
        return result;
    }

    /**
     * Returns the named config entries of the given type, e.g.
     * "dataRequest".
     */
    public PageConfigEntry[] getEntries(String type) {
        // Matches the entry type against the element name exactly, case-sensitively; no match
        // gives an empty array, never null.
        ArrayList list = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            PageConfigEntry pce = (PageConfigEntry)entries.get(i);
            if (pce.getType().equals(type)) {
                list.add(pce);
            }
        }
        PageConfigEntry[] result = new PageConfigEntry[list.size()];
        list.toArray(result);
        return result;
    }
    /**
     * List of PageDataRequest instances.
     */
    public PageDataRequestList getDataRequests() { return dataRequests; }

    /**
     * List of TemplateCall objects.
     */
    public ConditionalList getProcessTemplateCalls() { return templateCalls; }

    /*
     * Get access control definition.
     */
    public AccessControlDefinition getAccessControlDefinition(ObsaRaRequest request)
                  throws ConfigParameterException {
        return this.accessControl == null ?
                null :
                accessControl.getAccessControlDefinition(request);
    }


    /**
     * An empty language text falls back to "en", the same value used when no language element
     * exists.
     */
    public String getLanguage() { return (language.length() == 0 ? "en" : language); }

    public String getEncoding(ObsaRaRequest request)
                  throws ConfigParameterException {
        // "iso-8859-1" is used both when no encoding element exists and when the parameter
        // resolves to no value.
        return this.encoding == null ?
               "iso-8859-1" :
               encoding.resolve(request).stringValue("iso-8859-1");
    }

    public boolean getAvoidCaching(ObsaRaRequest request)
                  throws ConfigParameterException {
        // Defaults to false both without an avoidCaching element and when the resolved value gives
        // no boolean.
        return this.avoidCaching == null ?
               false :
               avoidCaching.resolve(request).booleanValue(false);
    }

    /**
     * Null when the page defines no command element.
     */
    public ConditionalList getCommandDefinitions() throws PageGenerationException {
        return commandDefs;
    }

    public ArrayList getProcessCommandInfos() throws PageGenerationException {
        return processCommandInfos;
    }

}
