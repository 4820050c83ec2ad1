/*
 * Serves configuration data as UTF-8 XML, and only when the JVM system property running.for.mmas
 * is "true". doService reads the "type" and "name" request parameters. A type of "list" returns
 * the names of the units that ConfigCache holds for the group given by name. Any other type
 * returns the resolved parameters of the Config that ConfigManager finds for that type and name.
 * Both paths end in writeXml, and both helpers depend on the request field that doService sets
 * first.
 */
package com.dalneto.mmas;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.config.Config;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigUnit;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * ConfigService.
 * service class for config server pages.
 */
public class ConfigService implements ActionService {
    /**
     * Holds the request of the current doService call. configXml resolves parameters against it
     * and writeXml writes to its response.
     */
    private ObsaRaRequest request;

    public void doService(ActionServiceContext context) throws ServiceException, IOException {
        // With the property missing or set to anything but "true", the call returns without
        // writing any response body.
        if(!System.getProperty("running.for.mmas","false").equals("true")) return;

        request = context.getRequest();

        String type = request.getPlainParameter("type", null);
        // name falls back to "?", so the helpers never receive null for it.
        String name = request.getPlainParameter("name", "?");

        // A request without a type also ends here with nothing written.
        if(type == null) return;

        if(type.equals("list")) {
            String xml = listUnitsXml(name);

            writeXml(xml);
        }
        else {
            String xml = configXml(type, name);

            writeXml(xml);
        }
    }

    /**
     * Adds one "item" node per unit, each with its NAME value, under a root element named "root".
     * An empty unit array gives a root with no items.
     */
    private String listUnitsXml(String groupName) {
        ADOM adom = new ADOM();
        ConfigUnit[] units = ConfigCache.getUnits(groupName);
        for(int i=0; i < units.length; i++) {
            ConfigUnit unit = units[i];
            adom.addNode("item").setNodeValue("NAME", unit.getName());
        }
        return adom.toXml("root");
    }

    private String configXml(String type, String name) {
        try {
            Config config = ConfigManager.getConfig(type, name);
            // An unknown config and any exception below (see the catch) both yield "", so the
            // client gets an empty text/xml body.
            if(config == null) return "";
            ADOM adom = new ADOM();
            adom.addAttribute("name", name);
            Iterator iter = config.getParameters().entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String pname = (String) entry.getKey();
                ConfigParameter param = (ConfigParameter) entry.getValue();

                // Each parameter is resolved against the current request, and "" is passed to
                // stringValue as its fallback.
                adom.setNodeValue(pname, param.resolve(request).stringValue(""));
            }
            // The root element is named after the type string and carries a name attribute; for
            // example type "db" with name "main" gives a "db" root with name="main".
            return adom.toXml(type);
        }
        catch (Exception e) {
            return "";
        }
    }

    private void writeXml(String xml)  throws UnsupportedEncodingException, IOException {
        HttpServletResponse response = request.getResponse();
        // Caching is turned off and the content type is set before the output stream is taken. The
        // writer's UTF-8 encoding matches the charset declared in the header.
        request.setNoCache();
        response.setContentType("text/xml; charset=UTF-8");
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
            response.getOutputStream(), "UTF-8"));

        out.write(xml);
        out.flush();
        out.close();
    }
}
