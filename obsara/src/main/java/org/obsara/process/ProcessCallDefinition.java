/*
 * Call definition built from a DOM element. The process configuration is prepared right after the
 * base constructor runs, and getProcessCallParams exposes the inherited parameters. execute always
 * throws UnsupportedOperationException.
 */
package org.obsara.process;

import java.util.HashMap;

import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

public class ProcessCallDefinition extends CallDefinition {
    public ProcessCallDefinition(Element elm, Object parent) throws ConfigurationException {
        super(elm, parent);
        prepareProcessConfig();
    }

    public HashMap getProcessCallParams() {
        return getParams();
    }

    public void execute(ObsaRaRequest request, CallInstance ci, ProcessRecord prec) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
